/*
 * Holds the title TextView of one menu row for an adapter to fill on bind.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

public final class MenuItemHolder extends RecyclerView.ViewHolder {

    public final TextView titleView;

    public MenuItemHolder(View view) {
        super(view);
        // findViewById returns null here if the inflated layout has no menu_item_title id.
        this.titleView = (TextView) view.findViewById(R.id.menu_item_title);
        ImageView iconView = (ImageView) view.findViewById(R.id.menu_item_icon);
    }
}
