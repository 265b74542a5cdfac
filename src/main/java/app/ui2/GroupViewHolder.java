/*
 * Caches the child views of one group row by id when the holder is built, so binding code reaches
 * the title, count, selection, menu, edit and divider views directly. findViewById returns null
 * for ids absent from the inflated layout, so any field here can be null for a row that omits that
 * view.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.controls.wm_SepView;

public final class GroupViewHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;
    public final TextView countView;

    public final View accessView;
    public final ImageView moreButton;
    public final ImageView sortView;

    public final AppCompatCheckBox tagSelectCheckBox;
    public final ImageView downloadView;

    public final View selectView;
    public final View checkView;
    public final ImageView menuView;
    public final View editView;

    public final wm_SepView dividerView;

    public GroupViewHolder(View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.group_item_title);
        countView = itemView.findViewById(R.id.group_item_count);
        moreButton = (ImageView) itemView.findViewById(R.id.group_item_more);

        accessView = itemView.findViewById(R.id.group_access_view);
        sortView = itemView.findViewById(R.id.group_sort_view);

        tagSelectCheckBox = itemView.findViewById(R.id.group_tag_select_view);
        downloadView = itemView.findViewById(R.id.group_download_view);

        selectView = itemView.findViewById(R.id.group_select_view);
        checkView = itemView.findViewById(R.id.group_check_view);
        menuView = itemView.findViewById(R.id.group_menu_view);
        editView = itemView.findViewById(R.id.group_edit_view);
        
        // The divider id is shared with the account and settings row holders in this package.
        dividerView = itemView.findViewById(R.id.diver_view);
    }

}
