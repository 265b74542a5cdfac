/*
 * Mutable holder for a row and a column int. Both fields can be changed after construction.
 */
package app.editor;

public final class RowColumnPair {
    public int row;
    public int column;

    public RowColumnPair(int row, int column) {
        this.row = row;
        this.column = column;
    }
}
