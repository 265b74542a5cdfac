/*
 * View holder for one sheet card, resolving its ten child views by id once at creation so a list
 * adapter can rebind them cheaply.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.card.MaterialCardView;

public final class SheetViewHolder extends RecyclerView.ViewHolder {
  public final MaterialCardView card;
  public final TextView title;
  public final ImageView sortIcon;
  public final ImageView favIcon;
  public final ImageView readyIcon;
  public final ImageView pinIcon;
  public final View meta;
  public final TextView creationDate;
  public final LinearLayout tagDots;
  public final TextView tagOverflow;

  /**
   * findViewById returns null when the inflated layout lacks an id, and the matching field then
   * stays null for the life of the holder.
   */
  public SheetViewHolder(View itemView) {
    super(itemView);

    card = itemView.findViewById(R.id.card_view);
    title = itemView.findViewById(R.id.sheet_title_item);
    sortIcon = itemView.findViewById(R.id.sheet_sort_view);

    readyIcon = itemView.findViewById(R.id.ready_item);
    favIcon=itemView.findViewById(R.id.sheet_fav);
    pinIcon=itemView.findViewById(R.id.sheet_pin);
    meta = itemView.findViewById(R.id.sheet_meta);
    creationDate= itemView.findViewById(R.id.sheet_creation_date);
    // The tag dots container and the tagOverflow text are separate views, so each must be set on
    // its own when binding.
    tagDots = itemView.findViewById(R.id.sheet_tag_dots);
    tagOverflow = itemView.findViewById(R.id.sheet_tag_overflow);
  }

}
