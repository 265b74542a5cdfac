/*
 * The adapter keeps no list of its own and reads GroupManager's shared visibleItems at bind time,
 * so the count and positions always follow that list. Each bind recolours the title, count, icon
 * and arrow from the current theme. It also installs new click listeners that carry the bound
 * position. Any change to visibleItems needs a RecyclerView notification, or getItemCount and
 * getVisibleAt will no longer match the rows on screen.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import co.renbevio.android.R;

/**
 * The group rows of the import sheet (GroupSelectorSheet), as on the group selector screen:
 * positions index GroupManager's visibleItems. The arrow expands a group, a tap imports the file
 * into it.
 */
public final class GroupListAdapter2 extends RecyclerView.Adapter {
    /**
     * The hosting sheet's activity supplies the group icons, and its resources supply the arrow
     * drawables.
     */
    public final GroupSelectorSheet fragment;

    public GroupListAdapter2(GroupSelectorSheet fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_group_item, parent, false);
        return new GroupViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GroupViewHolder holder = (GroupViewHolder) viewHolder;
        // The position indexes visibleItems directly, so it must be valid for GroupManager's list
        // at this moment.
        Group group = GroupManager.getInstance().getVisibleAt(position);
        // A null or empty child list counts as a leaf, which disables the arrow view and shows the
        // plain icon.
        boolean hasChildren = group.children != null && !group.children.isEmpty();
        TextView labelView = holder.title;
        labelView.setText(group.getDisplayTitle());
        labelView.setTextColor(ThemeManager.getInstance().theme.textColor());
        holder.accessView.setEnabled(hasChildren);
        // The count text is whatever SheetStore returns for the group's guid.
        holder.count.setText(String.valueOf(SheetStore.getInstance().getSheetPosition(group.getGuid())));
        holder.count.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        // The host activity must be a BaseActivity, and the icon must not be null, because its
        // bounds are set next.
        Drawable icon = ((BaseActivity) fragment.requireActivity()).getDrawableByName(group.getIconKey());
        // setCompoundDrawables uses these bounds as given, so the icon is drawn 20 dp square,
        // converted to pixels, whatever its intrinsic size.
        icon.setBounds(0, 0, DisplayUtils.dpToPx(20f, true), DisplayUtils.dpToPx(20f, true));
        labelView.setCompoundDrawables(icon, null, null, null);
        TextViewCompat.setCompoundDrawableTintList(labelView, ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        // Indent is 50 px per level.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        // For example, a cachedIndex of 2 starts the title 100 px in.
        params.leftMargin = group.cachedIndex * 50;
        labelView.setLayoutParams(params);
        holder.itemView.setTag(position);
        holder.downloadIcon.setVisibility(View.GONE);
        int arrow = !hasChildren ? R.drawable.ic_baseline_into_o
                : group.expanded ? R.drawable.ic_baseline_into_t : R.drawable.ic_baseline_into_to;
        Drawable moreIcon = ResourcesCompat.getDrawable(fragment.getResources(), arrow, null);
        if (moreIcon != null) {
            DrawableCompat.setTint(moreIcon, ThemeManager.getInstance().theme.mutedForegroundColor());
        }
        // A recycled row may still be running a rotation from an earlier bind. Cancelling it and
        // resetting the rotation to 0 stops a stale angle from showing.
        holder.moreIcon.animate().cancel();
        holder.moreIcon.setRotation(0.0F);
        holder.moreIcon.setImageDrawable(moreIcon);
        // Both listeners are replaced on every bind, so a recycled row acts on its new position
        // and not its old one.
        holder.accessView.setOnClickListener(new OptionClickListener(this, position, holder, 1));
        holder.itemView.setOnClickListener(new androidx.navigation.h_2(this, position, 7));
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it changes as soon as GroupManager
        // changes that list.
        return GroupManager.getInstance().visibleItems.size();
    }
}
