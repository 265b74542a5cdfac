/*
 * Holds the views of one sheet row in the list. Each view is looked up by id once, when the holder
 * is created, so binding code can set them without repeated searches.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.card.MaterialCardView;

public final class SheetViewHolder extends RecyclerView.ViewHolder {
	public final ImageView		checkView;
	public final View			metaView;
	public final ImageView		readyView;
	public final ImageView		pinView;
	public final ImageView		favView;
	public final ImageView		sortView;
	public final TextView		creationDateView;
	public final TextView		titleView;
	public final TextView		tagOverflowView;
	public final LinearLayout	tagDotsLayout;
	public final MaterialCardView	cardView;

	/**
	 * Every field is final and assigned here. findViewById returns null for an id that is absent
	 * from the inflated row layout, so such a field would be null.
	 */
	public SheetViewHolder(View itemView) {
		super(itemView);
		cardView = itemView.findViewById(R.id.card_view);
		titleView = itemView.findViewById(R.id.sheet_title_item);
		sortView = itemView.findViewById(R.id.sheet_sort_view);
		readyView = itemView.findViewById(R.id.ready_item);
		checkView = itemView.findViewById(R.id.sheet_check_view);
		favView = itemView.findViewById(R.id.sheet_fav);
		pinView = itemView.findViewById(R.id.sheet_pin);
		metaView = itemView.findViewById(R.id.sheet_meta);
		creationDateView = itemView.findViewById(R.id.sheet_creation_date);
		tagDotsLayout = itemView.findViewById(R.id.sheet_tag_dots);
		tagOverflowView = itemView.findViewById(R.id.sheet_tag_overflow);
	}
}
