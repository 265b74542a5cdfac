package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of the tag dialog's list, built in code by TagListAdapter: colour dot, title, sheet
 * count, check column and drag handle.
 */
public final class TagViewHolder extends RecyclerView.ViewHolder {
    public final View colorView;
    public final TextView titleView;
    public final TextView countView;
    public final TextView checkView;
    public final ImageView dragHandle;

    public TagViewHolder(LinearLayout row, View colorView, TextView titleView, TextView countView, TextView checkView, ImageView dragHandle) {
        super(row);
        this.colorView = colorView;
        this.titleView = titleView;
        this.countView = countView;
        this.checkView = checkView;
        this.dragHandle = dragHandle;
    }
}
