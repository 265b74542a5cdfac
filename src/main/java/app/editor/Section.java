package app.editor;

/**
 * Bounds of an AI card in the editor, keyed by the card key in wm_Editor.blockCache. The first
 * group is what is painted (box, footer divider, title); start and end cover the card's text and
 * its span, row is where the card block starts, endPosition is the end of the card span, and
 * textStart..textEnd is the editable card text, which is held in text.
 */
public final class Section {
    public final String key;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int textLeft;
    public final int dividerY;
    public final int textRight;
    public final int textBottom;
    public final int lineStartX;
    public final int lineEndX;
    public final boolean inline;
    public final int start;
    public final int end;
    public final int row;
    public final int endPosition;
    public final int textStart;
    public final int textEnd;
    public String text;
    public final String title;
    public final String params;

    public Section(String key, int left, int top, int right, int bottom, int textLeft, int dividerY, int textRight,
                   int textBottom, int lineStartX, int lineEndX, boolean inline, int start, int end, int row,
                   int endPosition, int textStart, int textEnd, String text, String title, String params) {
        this.key = key;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.textLeft = textLeft;
        this.dividerY = dividerY;
        this.textRight = textRight;
        this.textBottom = textBottom;
        this.lineStartX = lineStartX;
        this.lineEndX = lineEndX;
        this.inline = inline;
        this.start = start;
        this.end = end;
        this.row = row;
        this.endPosition = endPosition;
        this.textStart = textStart;
        this.textEnd = textEnd;
        this.text = text;
        this.title = title;
        this.params = params;
    }
}
