package app.editor;

/**
 * Marker the editor draws at x, y beside a table; position is where the table span starts and
 * text is the table's title.
 */
public final class TableMarker {
    public final String text;
    public final int position;
    public final int x;
    public final int y;

    public TableMarker(String text, int position, int x, int y) {
        this.text = text;
        this.position = position;
        this.x = x;
        this.y = y;
    }
}
