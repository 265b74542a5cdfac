/*
 * Shows the AiMenuPopup's currentItems as rows. The adapter keeps no list of its own and reads the
 * popup's list on every count and bind, so a list swapped by the popup only appears once the
 * adapter is notified. Each bind takes its colours from the current theme, so a rebind picks up
 * theme changes.
 */
package app.editor;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ai.AiMenuItem;
import app.theme.ThemeManager;
import co.renbevio.android.R;

/**
 * Rows of the AI menu popup: the popup's current list, each with its icon and, for a sub-list, the
 * arrow.
 */
public final class AiMenuAdapter extends RecyclerView.Adapter {
    public final AiMenuPopup popup;

    public AiMenuAdapter(AiMenuPopup popup) {
        this.popup = popup;
    }

    @Override
    public final int getItemCount() {
        // A null list gives an empty menu rather than an exception.
        return this.popup.currentItems == null ? 0 : this.popup.currentItems.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        View view = viewHolder.itemView;
        // The cast is needed because currentItems is read as a raw list; position is always below
        // getItemCount, so the list must not shrink between counting and binding.
        AiMenuItem item = (AiMenuItem) this.popup.currentItems.get(position);
        TextView title = view.findViewById(R.id.menu_title);
        ImageView icon = view.findViewById(R.id.menu_icon);
        ImageView arrow = view.findViewById(R.id.menu_arraw);
        title.setText(item.title);
        title.setTextColor(ThemeManager.getInstance().theme.menuTextColor());
        // An iconRes of 0 means the item has no icon; GONE removes the icon from the layout, so
        // the title moves into its place.
        if (item.iconRes != 0) {
            icon.setImageResource(item.iconRes);
            icon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuIconColor()));
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        // The arrow shows whenever children is non-null, even for an empty sub-list.
        arrow.setVisibility(item.children != null ? View.VISIBLE : View.GONE);
        // A new listener is built on every bind from this adapter, the bound position and the
        // constant 4, replacing the one left by an earlier bind of a recycled row.
        view.setOnClickListener(new androidx.navigation.h_2(this, position, 4));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_layout_ai_menu_item, viewGroup, false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the list's width and is
        // as tall as its content.
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new RecyclerView.ViewHolder(view) {
        };
    }
}
