package app.editor;

/**
 * Rounded background the editor paints behind a comment, code or quote block, or behind a
 * highlighted run; bottom grows while the following lines belong to the same block.
 */
public final class BlockRect {
    public final int color;
    public final int left;
    public final int top;
    public final int right;
    public int bottom;
    public final int radius;

    public BlockRect(int color, int left, int top, int right, int bottom, int radius) {
        this.color = color;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.radius = radius;
    }
}
