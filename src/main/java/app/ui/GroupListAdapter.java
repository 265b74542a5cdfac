/*
 * Binds the sidebar list of groups, tags and separators held in GroupManager's flat items list,
 * where a guid of "-" marks a separator row and every other row uses the group layout. Binding
 * reads the activity's mode flags and selected tags plus ThemeManager colors. It also attaches
 * click, long-click and drag listeners that refer back to this adapter and the holder.
 * toggleGroupExpanded flips a group's expanded flag, rebinds its row and applies the insertions
 * and removals GroupManager computes for the tree. isDraggable decides which rows get a drag
 * handle in tag select mode.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Tag;
import app.editor2.TagManager;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.UserAccount;
import app.theme.ThemeColors;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.Objects;

public final class GroupListAdapter extends RecyclerView.Adapter {
  /**
   * Source of the mode flags and selected tags read while binding, and owner of the groupList and
   * groupAdapter used when expanding.
   */
  public final wm_MainActivity activity;

  public GroupListAdapter(wm_MainActivity activity) {
    this.activity = activity;
  }

  /**
   * A missing item returns false. A guid starting with "tag:" is draggable only for subscribed
   * accounts. Any other row is draggable unless its guid is one of the fixed ones listed, it is a
   * tag, or GroupManager hides it. For example, "tag:work" follows isSubscribed, and "all" is
   * never draggable.
   */
  public static boolean isDraggable(int index) {
    Group group = GroupManager.getInstance().getItemAt(index);
    if (group != null) {
      if (group.getGuid().startsWith("tag:")) {
        return UserAccount.getInstance().isSubscribed();
      }

      return !group.getGuid().equals("all")
          && !group.getGuid().equals("-")
          && !group.getGuid().equals("2")
          && !group.getGuid().equals("fav")
          && !group.getGuid().equals("1")
          && !group.getGuid().equals("0")
          && !group.getGuid().equals("muse")
          && !group.isTag()
          && !GroupManager.getInstance().isHidden(group.getGuid());
    }

    return false;
  }

  public void toggleGroupExpanded(int index) {
    Group group = GroupManager.getInstance().getItemAt(index);
    // Expansion is ignored in action mode and while a row is swiped. In tag select mode it is
    // ignored for every row except "tags_root". Groups without children never toggle.
    if (group != null && !activity.actionMode && (!activity.tagSelectMode || "tags_root".equals(group.getGuid())) && activity.swipedHolder == null) {
      if (group.children != null && !group.children.isEmpty()) {
        group.setExpanded(!group.expanded);
        RecyclerView.ItemAnimator animator = activity.groupList.getItemAnimator();
        // Throws NullPointerException if the list has no item animator; change animations are
        // turned on so that rebinding this row is animated.
        Objects.requireNonNull(animator);
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
        activity.groupAdapter.notifyItemChanged(index);
        // GroupManager recomputes the visible rows from the new expanded flag, and the activity
        // applies the resulting insertions and removals.
        wm_MainActivity.applyInsertRemoveChanges(activity, GroupManager.getInstance().applyTreeChanges());
      }
    }
  }

  @Override
  public int getItemCount() {
    // Counts every flattened row, separators included.
    return GroupManager.getInstance().items.size();
  }

  @Override
  public int getItemViewType(int position) {
    Group group = GroupManager.getInstance().getItemAt(position);
    // A missing item falls back to type 1, and onBindViewHolder then leaves the row unbound.
    return group != null && group.getGuid().equals("-") ? 2 : 1;
  }

  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    GroupViewHolder3 holder = (GroupViewHolder3) viewHolder;
    // Separator rows need no binding.
    if (getItemViewType(position) == 1) {
      Group group = GroupManager.getInstance().getItemAt(position);
      if (group != null) {
        boolean hasChildren = group.children != null && !group.children.isEmpty();
        TextView titleText = holder.titleText;
        ImageView moreButton = holder.moreButton;
        View titleContainer = holder.titleContainer;
        View accessView = holder.accessView;
        ImageView downloadView = holder.downloadView;
        AppCompatCheckBox tagSelectBox = holder.tagSelectBox;
        TextView countText = holder.countText;
        ImageView sortView = holder.sortView;
        titleText.setText(group.getDisplayTitle());
        // Rows that GroupManager reports through canExpand show an accent-tinted lock icon and no
        // count. setCompoundDrawables uses the bounds set here, so the 15 dp size is what gives
        // the icon a visible area.
        if (GroupManager.getInstance().canExpand(group.getGuid())) {
          Drawable lockIcon = AppCompatResources.getDrawable(countText.getContext(), R.mipmap.lock);
          if (lockIcon != null) {
            lockIcon.setBounds(0, 0, DisplayUtils.dp(15.0F, true), DisplayUtils.dp(15.0F, true));
            TextViewCompat.setCompoundDrawableTintList(countText, ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            countText.setCompoundDrawables(lockIcon, null, null, null);
          }

          countText.setText("");
        } else {
          // The "muse" row shows no count; every other row shows its sortIndex.
          if (group.getGuid().equals("muse")) {
            countText.setText("");
          } else {
            countText.setText(String.valueOf(group.sortIndex));
          }

          // Holders are reused, so the lock icon must be cleared here, or a recycled row would
          // keep it.
          countText.setCompoundDrawables(null, null, null, null);
        }

        countText.setTextColor(ThemeManager.getInstance().theme.sidebarCountColor());
        boolean isTagItem = group.getGuid().startsWith("tag:");
        Drawable iconDrawable;
        if (isTagItem) {
          // substring(4) drops the "tag:" prefix, so "tag:work" looks up "work"; an unknown tag is
          // drawn in the accent color.
          Tag tagEntry = TagManager.getInstance().findTag(group.getGuid().substring(4));
          GradientDrawable tagOval = new GradientDrawable();
          iconDrawable = tagOval;
          // Shape 1 is GradientDrawable.OVAL, giving a 12 dp colored dot.
          tagOval.setShape(1);
          tagOval.setColor(tagEntry != null ? Tag.parseColorOrDefault(tagEntry.color) : ThemeManager.getInstance().theme.accentColor());
          iconDrawable.setBounds(0, 0, DisplayUtils.dp(12.0F, true), DisplayUtils.dp(12.0F, true));
        } else {
          iconDrawable = activity.getDrawableByName(group.getIconKey());
          if (iconDrawable != null) {
            iconDrawable.setBounds(0, 0, DisplayUtils.dp(20.0F, true), DisplayUtils.dp(20.0F, true));
          }
        }

        titleText.setCompoundDrawables(iconDrawable, null, null, null);
        // Tag dots get no tint so they keep their own color; other icons are tinted with the
        // accent color.
        TextViewCompat.setCompoundDrawableTintList(titleText, isTagItem ? null : ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        titleText.setTextColor(ThemeManager.getInstance().theme.sidebarTextColor());
        ViewGroup.LayoutParams genericParams = titleText.getLayoutParams();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) genericParams;
        // Indents by 50 pixels per level, not dp; a cachedIndex of 2 gives a left margin of 100
        // px.
        params.leftMargin = group.cachedIndex * 50;
        titleText.setLayoutParams(params);
        holder.itemView.setTag(position);
        holder.itemView.setTag(R.id.group_item_title, group.getGuid());
        // Dirty rows get the selection color, except tag rows in tag select mode.
        if (group.dirty && (!activity.tagSelectMode || !isTagItem)) {
          holder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().theme.selectionColor()));
        } else {
          holder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundRes(activity));
        }

        if (activity.tagSelectMode) {
          if (isDraggable(position)) {
            sortView.setVisibility(View.VISIBLE);
          } else {
            sortView.setVisibility(View.GONE);
          }

          // INVISIBLE, unlike GONE, keeps the view's layout space.
          accessView.setVisibility("tags_root".equals(group.getGuid()) ? View.VISIBLE : View.INVISIBLE);
          RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) sortView.getLayoutParams();
          // Locked rows show the lock at 15 dp, fit to center, in place of the 20 dp drag handle.
          // Both paths set the size and scale type, so a recycled holder does not keep the other
          // look.
          if (GroupManager.getInstance().canExpand(group.getGuid())) {
            Drawable lockDrawable2 = AppCompatResources.getDrawable(sortView.getContext(), R.mipmap.lock);
            if (lockDrawable2 != null) {
              sortView.setImageDrawable(lockDrawable2);
            }

            lp2.width = DisplayUtils.dp(15.0F, true);
            lp2.height = DisplayUtils.dp(15.0F, true);
            sortView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            sortView.setColorFilter(ThemeManager.getInstance().theme.accentColor());
          } else {
            lp2.width = DisplayUtils.dp(20.0F, true);
            lp2.height = DisplayUtils.dp(20.0F, true);
            sortView.setScaleType(ImageView.ScaleType.CENTER);
            sortView.setColorFilter(ThemeManager.getInstance().theme.accentColor());
            sortView.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_drag_handle_24, null));
          }

          sortView.setLayoutParams(lp2);
        } else {
          accessView.setVisibility(View.VISIBLE);
          sortView.setVisibility(View.INVISIBLE);
        }

        // The && keeps substring(4) from running on non-tag guids; the box is checked when the tag
        // name without its prefix is in selectedTags.
        boolean isTagSelect = activity.tagSelectMode && isTagItem;
        tagSelectBox.setVisibility(isTagSelect ? View.VISIBLE : View.GONE);
        tagSelectBox.setChecked(isTagSelect && activity.selectedTags.contains(group.getGuid().substring(4)));
        tagSelectBox.setContentDescription(group.getDisplayTitle());
        // A ColorStateList uses the first matching state set: checked gets checkmarkColor, and the
        // empty set matches everything else with the muted color.
        int[][] states2 = new int[][] {new int[] {android.R.attr.state_checked}, new int[0]};
        int[] colors2 = new int[] {ThemeManager.getInstance().theme.checkmarkColor(), ThemeManager.getInstance().theme.mutedForegroundColor()};
        tagSelectBox.setSupportButtonTintList(new ColorStateList(states2, colors2));
        tagSelectBox.setOnClickListener(new androidx.navigation.g_2(5, holder));
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
        // Rule 16 is RelativeLayout.START_OF: the title ends before the checkbox in tag select
        // mode and before the access view otherwise.
        lp3.addRule(16, isTagSelect ? R.id.group_tag_select_view : R.id.group_access_view);
        titleContainer.setLayoutParams(lp3);
        sortView.setContentDescription(activity.getString(R.string.tag_drag_to_reorder));
        sortView.setOnTouchListener(new TouchDragListener(this, holder, 0));
        moreButton.clearAnimation();
        Drawable moreIcon;
        // The arrow icon has three forms: expanded, collapsed, or no children.
        if (hasChildren) {
          if (group.expanded) {
            moreIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_into_t, null);
          } else {
            moreIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_into_to, null);
          }
        } else {
          moreIcon = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_into_o, null);
        }

        if (moreIcon != null) {
          DrawableCompat.setTint(moreIcon, ThemeManager.getInstance().theme.sidebarIconColor());
        }

        moreButton.setImageDrawable(moreIcon);
        accessView.setOnClickListener(new MainItemClickListener(this, holder, 0));
        holder.itemView.setOnClickListener(new MainItemClickListener(this, holder, 1));
        holder.itemView.setOnLongClickListener(new ItemLongClickListener(this, holder, 0));
        if (group.getGuid().equals("all")) {
          // Only the "all" row shows download status; when both flags are set, downloading takes
          // precedence over failed.
          if (DownloadState.getInstance().downloadFailed || DownloadState.getInstance().downloading) {
            int iconResId = DownloadState.getInstance().downloading ? R.drawable.wm_download_icon : R.drawable.wm_download_err;
            downloadView.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), iconResId, null));
            downloadView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            downloadView.setVisibility(View.VISIBLE);
          } else {
            downloadView.setVisibility(View.INVISIBLE);
          }
        } else {
          downloadView.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView;
    if (viewType == 2) {
      // Separator and group layouts both become GroupViewHolder3, which keeps the cast in
      // onBindViewHolder valid for either type.
      itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_sep_item, parent, false);
    } else {
      itemView = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_layout_group_item, parent, false);
    }

    return new GroupViewHolder3(itemView);
  }
}
