package app.ui2;

import android.view.View;

public final class ListRowModel {

    public static final int TYPE_ROW = 2;

    public final int type;
    public final ActionOption leftOption;
    public final ActionOption rightOption;
    public final View.OnClickListener listener;

    public ListRowModel(int status, ActionOption left, ActionOption right, View.OnClickListener listener) {
        this.type = status;
        this.leftOption = left;
        this.rightOption = right;
        this.listener = listener;
    }

    public static ListRowModel createRow(
            ActionOption left,
            ActionOption right,
            View.OnClickListener listener
    ) {
        return new ListRowModel(
                TYPE_ROW, left, right, listener);
    }
}
