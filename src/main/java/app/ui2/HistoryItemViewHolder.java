/*
 * Holds the views of a history-style row: a header title, an item title, a detail line, a button
 * and a divider. findViewById returns null for any id missing from the inflated layout, so a
 * caller must null-check the views that a given row type does not contain.
 */
package app.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class HistoryItemViewHolder extends RecyclerView.ViewHolder {

    public final TextView headerTitle;
    public final TextView itemTitle;
    public final TextView itemDetail;
    public final Button button;
    public final View divider;

    public HistoryItemViewHolder(View itemView) {
        super(itemView);
        headerTitle = itemView.findViewById(R.id.header_title);
        itemTitle = itemView.findViewById(R.id.show_item_title);
        itemDetail = itemView.findViewById(R.id.show_item_detail);
        button = itemView.findViewById(R.id.button);
        divider = itemView.findViewById(R.id.diver_view);
    }
}
