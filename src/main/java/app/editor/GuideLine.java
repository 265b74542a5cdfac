package app.editor;

/**
 * Vertical guide the editor draws between nested list items; x values are offsets from the start
 * padding and y values are view coordinates.
 */
public final class GuideLine {
    public final int startX;
    public final int startY;
    public final int endX;
    public final int endY;

    public GuideLine(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }
}
