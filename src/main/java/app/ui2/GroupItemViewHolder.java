/*
 * Holds the views of one group row: title, lock indicator, expand arrow, the tap area that expands
 * the row, and the download status icon.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class GroupItemViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;
    public final TextView countView;
    public final ImageView moreButton;

    /**
     * GroupSelectorAdapter enables this only for groups that have children and gives it the expand
     * click listener.
     */
    public final View accessView;

    /**
     * This is shown only on the "all" row, while downloading or after a failed download.
     */
    public final ImageView downloadView;

    public GroupItemViewHolder(View view) {
        super(view);
        titleView = view.findViewById(R.id.group_item_title);
        countView = view.findViewById(R.id.group_item_count);
        moreButton = view.findViewById(R.id.group_item_more);
        accessView = view.findViewById(R.id.group_access_view);
        downloadView = view.findViewById(R.id.group_download_view);
    }
}
