/*
 * Binds the icon names held by GroupIconFragment into a grid. Each cell shows its icon tinted with
 * the theme's icon colour, and a check mark appears on the entry equal to selectedIcon. The list
 * and the selection belong to the fragment, so the adapter reads both on every bind.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.navigation.h_2;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;

import co.renbevio.android.R;

public final class GroupIconAdapter extends RecyclerView.Adapter {
    public final GroupIconFragment fragment;

    public GroupIconAdapter(GroupIconFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public int getItemCount() {
        return this.fragment.icons.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        IconViewHolder iconHolder = (IconViewHolder) viewHolder;

        GroupIconFragment fragment = this.fragment;
        String iconName = (String) fragment.icons.get(i);
        Drawable drawable = fragment.loadDrawable(iconName);
        ImageView iconImage = iconHolder.icon;
        ImageView checkImage = iconHolder.checkIcon;

        iconImage.setImageDrawable(drawable);
        iconHolder.icon.setColorFilter(ThemeManager.getInstance().theme.iconColor());

        // Both branches set visibility because holders are recycled. A null or empty selectedIcon
        // leaves every check hidden.
        if (iconName.equals(fragment.selectedIcon)) {
            checkImage.setVisibility(View.VISIBLE);
        } else {
            checkImage.setVisibility(View.GONE);
        }
        checkImage.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.primaryColor()));
        // A new listener is created on each bind, capturing the bind-time position i.
        iconHolder.itemView.setOnClickListener(new h_2(this, i, 8));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new IconViewHolder(com.tencent.mm.opensdk.modelbiz.a_2.o(viewGroup, R.layout.wm_tablet_layout_group_icon_item, viewGroup, false));
    }
}
