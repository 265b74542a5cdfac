/*
 * Shows the string entries of a GroupPopupMenu as rows in a RecyclerView. The item count comes
 * straight from the menu's items list, each row shows one string in the current theme's text
 * colour, and each row gets a click handler built from this adapter and that row's position.
 */
package app.ui2;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.util.ArrayList;

public final class GroupMenuAdapter extends RecyclerView.Adapter {
    public final GroupPopupMenu menuSource;

    public GroupMenuAdapter(GroupPopupMenu groupPopupMenu) {
        this.menuSource = groupPopupMenu;
    }

    @Override
    public final int getItemCount() {
        GroupPopupMenu groupPopupMenu = this.menuSource;
        // Reads menuSource.items on every call, so the row count follows whatever the list holds
        // at layout time.
        return groupPopupMenu.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        MenuItemHolder menuItemHolder = (MenuItemHolder) viewHolder;
        GroupPopupMenu groupPopupMenu = this.menuSource;
        ArrayList arrayList = groupPopupMenu.items;
        if (arrayList != null) {
            String str = (String) arrayList.get(i);
            menuItemHolder.titleView.setText(str);
        }
        // The colour is set on every bind, so a recycled row picks up the current theme rather
        // than keeping the colour from its earlier use.
        menuItemHolder.titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        // The listener keeps the position from bind time. If items are inserted or removed without
        // a rebind, it holds an old index.
        menuItemHolder.itemView.setOnClickListener(new androidx.navigation.h_2(this, i, 12));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every view type gets the same menu item layout. The parent goes to a_2.o along with the
        // layout id and false.
        return new MenuItemHolder(com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_tablet_layout_group_menu_item, viewGroup, false));
    }
}
