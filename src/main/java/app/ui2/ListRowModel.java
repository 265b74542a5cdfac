/*
 * Describes one list row as an immutable value: an integer type, suppliers for left and right
 * text, and a click listener. createRow is a shortcut that fixes the type to TYPE_ROW.
 */
package app.ui2;

import android.view.View;

public final class ListRowModel {

    public static final int TYPE_ROW = 2;

    public final int type;
    public final TextSupplier leftOption;
    public final TextSupplier rightOption;
    public final View.OnClickListener listener;

    /**
     * The status argument is stored unchanged as type; no range check is made here.
     */
    public ListRowModel(int status, TextSupplier left, TextSupplier right, View.OnClickListener listener) {
        this.type = status;
        this.leftOption = left;
        this.rightOption = right;
        this.listener = listener;
    }

    public static ListRowModel createRow(
            TextSupplier left,
            TextSupplier right,
            View.OnClickListener listener
    ) {
        return new ListRowModel(
                TYPE_ROW, left, right, listener);
    }
}
