/*
 * Holds the icon and check-mark image views of one list item, looked up by id once when the holder
 * is created.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class ItemViewHolder2 extends RecyclerView.ViewHolder {
    public final ImageView checkIcon;

    public final ImageView icon;

    public ItemViewHolder2(View view) {
        super(view);
        icon = (ImageView) view.findViewById(R.id.icon_item);
        checkIcon = (ImageView) view.findViewById(R.id.icon_check_item);
    }
}
