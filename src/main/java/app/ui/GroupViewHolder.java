/*
 * Holds the five child views of one group row, looked up by id once when the holder is created.
 * GroupSelectorAdapter can then rebind them without searching again.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class GroupViewHolder extends RecyclerView.ViewHolder {
  public final TextView title;
  public final TextView count;
  public final ImageView moreIcon;
  /**
   * The adapter enables this view only for groups that have children.
   */
  public final View accessView;
  public final ImageView downloadIcon;

  public GroupViewHolder(View itemView) {
    super(itemView);
    title = itemView.findViewById(R.id.group_item_title);
    count = itemView.findViewById(R.id.group_item_count);
    moreIcon = itemView.findViewById(R.id.group_item_more);
    accessView = itemView.findViewById(R.id.group_access_view);
    downloadIcon = itemView.findViewById(R.id.group_download_view);
  }
}
