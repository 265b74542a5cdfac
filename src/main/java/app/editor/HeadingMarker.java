package app.editor;

/**
 * Marker the editor draws at x, y beside a heading; tag names the heading and lineStart is where
 * its line starts in the text.
 */
public final class HeadingMarker {
    public final String tag;
    public final int lineStart;
    public final int x;
    public final int y;

    public HeadingMarker(String tag, int lineStart, int x, int y) {
        this.tag = tag;
        this.lineStart = lineStart;
        this.x = x;
        this.y = y;
    }
}
