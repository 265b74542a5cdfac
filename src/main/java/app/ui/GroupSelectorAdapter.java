/*
 * RecyclerView adapter listing the groups that GroupManager currently marks visible; the item
 * count and each bound row are read from GroupManager on every call, and no copy is held here.
 * Each bind sets the title, icon and theme colours and indents the title by the group's
 * cachedIndex. The count view shows either a lock icon or the group's sheet position from
 * SheetStore. The more icon reflects whether the group has children and whether it is expanded.
 * Click listeners on the access view and on the row are recreated on every bind with the current
 * position.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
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
import co.renbevio.android.activities.wm_GroupSelectorActivity;

public final class GroupSelectorAdapter extends
  RecyclerView.Adapter {
  public final wm_GroupSelectorActivity activity;

  public GroupSelectorAdapter(wm_GroupSelectorActivity context) {
    this.activity=context;

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
    View itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(
      parent,
      R.layout.wm_layout_group_item,
      parent,
      false);
    // Child views are looked up once in GroupViewHolder and reused on every later bind.
    return new GroupViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder vholder,
                               int position) {
    GroupViewHolder holder = (GroupViewHolder) vholder;
    Group group =
      GroupManager.getInstance().getVisibleAt(position);
    String displayTitle = group.getDisplayTitle();
    // A null children list counts as no children, which disables the access view and selects the
    // childless more icon.
    boolean hasChildren = group.children != null && !group.children.isEmpty();
    TextView labelView = holder.title;
    View accessView = holder.accessView;
    TextView count = holder.count;
    labelView.setText(displayTitle);
    accessView.setEnabled(hasChildren);
    String countLabel = String.valueOf(
      SheetStore.getInstance()
        .getSheetPosition(group.getGuid()));
    // When canExpand is true, the count text is cleared and a lock icon takes its place; otherwise
    // the position text is shown and the compound drawables are removed. The removal matters
    // because a recycled row may still carry a lock from an earlier group.
    if (GroupManager.getInstance()
      .canExpand(group.getGuid())) {
      Drawable lockDrawable = AppCompatResources.getDrawable(
        count.getContext(),
        R.mipmap.lock);
      if (lockDrawable != null) {
        // setCompoundDrawables uses the drawable's own bounds, so the 15 dp square must be set
        // before the call.
        lockDrawable.setBounds(
          0,
          0,
          DisplayUtils.dpToPx(15f, true),
          DisplayUtils.dpToPx(15f, true));
        TextViewCompat.setCompoundDrawableTintList(
          count,
          ColorStateList.valueOf(
            ThemeManager.getInstance().theme.iconColor()));
        count.setCompoundDrawables(
          lockDrawable,
          null,
          null,
          null);
      }
      count.setText("");
    } else {
      count.setText(countLabel);
      count.setCompoundDrawables(
        null,
        null,
        null,
        null);

    }
    count.setTextColor(
      ThemeManager.getInstance().theme.secondaryTextColor());
    Drawable icon = activity.getDrawableByName(group.getIconKey());
    icon.setBounds(0, 0, DisplayUtils.dpToPx(20f, true), DisplayUtils.dpToPx(20f, true));
    labelView.setCompoundDrawables(icon, null, null, null);
    TextViewCompat.setCompoundDrawableTintList(labelView,
                                               ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
    labelView.setTextColor(
      ThemeManager.getInstance().theme.textColor());
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
    // The indent is 50 pixels per cachedIndex step; for example, cachedIndex 2 gives a 100 px left
    // margin. The params are set back on the view so the new margin takes effect.
    params.leftMargin = group.cachedIndex * 50;
    labelView.setLayoutParams(params);
    // Tags the row view with the position it was bound at.
    holder.itemView.setTag(position);
    holder.downloadIcon.setVisibility(View.GONE);
    Drawable moreIcon;
    if (hasChildren) {

      if (group.expanded) {
        moreIcon =
          ResourcesCompat.getDrawable(activity.getResources(),
                                      R.drawable.ic_baseline_into_t,
                                      null);
      } else {
        moreIcon =
          ResourcesCompat.getDrawable(activity.getResources(),
                                      R.drawable.ic_baseline_into_to,
                                      null);

      }
    } else {

      moreIcon =
        ResourcesCompat.getDrawable(activity.getResources(),
                                    R.drawable.ic_baseline_into_o,
                                    null);
    }
    if (moreIcon != null) {
      DrawableCompat.setTint(moreIcon, ThemeManager.getInstance().theme.mutedForegroundColor()
      );
    }

    // Cancelling any running animation and resetting the rotation to 0 keeps a recycled row from
    // showing an icon left part-turned by its previous group.
    holder.moreIcon.animate().cancel();
    holder.moreIcon.setRotation(0.0F);
    holder.moreIcon.setImageDrawable(moreIcon);
    // Both listeners capture the position at bind time; OptionClickListener also gets the holder
    // and mode 0.
    accessView.setOnClickListener(new OptionClickListener(this, position, holder, 0
    ));
    holder.itemView.setOnClickListener(new androidx.navigation.h_2(this, position,3));
  }

  @Override
  public int getItemCount() {
    // The count follows GroupManager.visibleItems, so the adapter must be notified whenever that
    // list changes.
    return GroupManager.getInstance().visibleItems.size();
  }
}
