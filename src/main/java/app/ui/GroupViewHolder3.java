/*
 * Caches the views of one group row so the list code can fill the title, count and icons without
 * searching the row's layout on every bind. Each view is looked up once, when the holder is
 * created, and kept in a final field. ItemLongClickListener casts its holder to this type in its
 * LIST mode.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

/** Holds references to the views inside a single group row in the folder list. */
public final class GroupViewHolder3 extends RecyclerView.ViewHolder {
    public final TextView titleText;
    public final TextView countText;
    public final ImageView moreButton;
    public final View accessView;
    public final ImageView sortView;
    public final AppCompatCheckBox tagSelectBox;
    public final View titleContainer;
    public final ImageView downloadView;
    public final View dividerView;

    /**
     * Each lookup searches the row view that was passed in. A field is null if the inflated layout
     * has no view with that id, so code that uses these fields relies on the layout containing all
     * nine ids.
     */
    public GroupViewHolder3(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.group_item_title);
        countText = itemView.findViewById(R.id.group_item_count);
        moreButton = itemView.findViewById(R.id.group_item_more);
        accessView = itemView.findViewById(R.id.group_access_view);
        sortView = itemView.findViewById(R.id.group_sort_view);
        tagSelectBox = itemView.findViewById(R.id.group_tag_select_view);
        titleContainer = itemView.findViewById(R.id.group_title_container);
        downloadView = itemView.findViewById(R.id.group_download_view);
        dividerView = itemView.findViewById(R.id.diver_view);
    }
}
