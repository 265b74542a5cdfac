/*
 * Looks up the title text view and image view of a RecyclerView item by ID once, when the holder
 * is created, and keeps them in final fields.
 */
package app.editor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
	public final TextView titleView;
	public final ImageView imageView;
	public ItemViewHolder(View itemView) {
		super(itemView);
		titleView = itemView.findViewById(R.id.item_title);
		imageView = itemView.findViewById(R.id.item_image_view);
	}
}
