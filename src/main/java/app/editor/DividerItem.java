package app.editor;

/**
 * Band the editor paints over a divider line: top..bottom is covered, and a line is drawn at
 * lineY.
 */
public final class DividerItem {
    public final int lineY;
    public final int top;
    public final int bottom;

    public DividerItem(int lineY, int top, int bottom) {
        this.lineY = lineY;
        this.top = top;
        this.bottom = bottom;
    }
}
