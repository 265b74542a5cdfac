package app.editor;

/**
 * Box of an AI thinking block as the editor paints it. inline boxes start at the span's x and
 * draw their text from left; the others draw it from textStart. done is set once the block has
 * text, after which only the outline is drawn.
 */
public final class AiBlockBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int textStart;
    public final int textEnd;
    public final boolean inline;
    public final boolean done;

    public AiBlockBounds(int left, int top, int right, int bottom, int textStart, int textEnd, boolean inline, boolean done) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.textStart = textStart;
        this.textEnd = textEnd;
        this.inline = inline;
        this.done = done;
    }
}
