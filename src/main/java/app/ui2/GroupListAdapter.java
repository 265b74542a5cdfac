/*
 * A RecyclerView adapter that renders the sidebar group tree. Rows are taken by position from
 * GroupManager's shared items list, with the "-" guid giving a divider row (type 2) and every
 * other row being a group (type 1). Binding a group row sets its title, icon and indent, then
 * shows different controls in the host fragment's selectMode than in normal mode. These include
 * drag handles or lock icons, tag checkboxes, remove icons, selection marks, an expand arrow, and
 * a download status icon on the "all" row. toggleGroupExpanded flips a group's expanded flag and
 * asks GroupManager for the resulting removed and inserted positions. It then sends per-item or
 * full notifications so the list tracks the manager's items. The host's selectMode,
 * draggingHolder, dragState and selectedTags steer both binding and toggling.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.res.ResourcesCompat;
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
import app.ui.ItemLongClickListener;
import app.ui.TouchDragListener;

import co.renbevio.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

    public final class GroupListAdapter extends RecyclerView.Adapter {
        public final GroupFragment host;

        public GroupListAdapter(GroupFragment host) {
            this.host = host;
        }

        /**
         * A null group is not reorderable. A "tag:" group is reorderable only for subscribers,
         * because that check returns before the isTag rejection below. Fixed ids and other tags
         * never are. Any remaining group is reorderable unless it is hidden.
         */
        public static boolean isReorderable(int position) {
            GroupManager groupManager = GroupManager.getInstance();
            Group group = groupManager.getItemAt(position);
            if (group != null) {
                if (group.getGuid().startsWith("tag:")) {
                    return UserAccount.getInstance().isSubscribed();
                }
                if (group.getGuid().equals("all") || group.getGuid().equals("search") || group.getGuid().equals("-") || group.getGuid().equals("2") || group.getGuid().equals("1") || group.getGuid().equals("0") || group.getGuid().equals("fav") || group.getGuid().equals("muse") || group.isTag()) {
                    return false;
                }
                return !GroupManager.getInstance().isHidden(group.getGuid());
            } else {
                return false;
            }
        }

        public void toggleGroupExpanded(int position, View view) {
            GroupManager groupManager = GroupManager.getInstance();
            Group group = groupManager.getItemAt(position);
            if (group != null) {
                GroupFragment fragment = host;
                // Toggling needs children, no drag in progress, and either normal mode or the
                // "tags_root" group, which can toggle even in select mode.
                if ((!fragment.selectMode || "tags_root".equals(group.getGuid())) && fragment.draggingHolder == null && group.children != null && !group.children.isEmpty()) {
                    if (group.expanded) {
                        // rotation animates to an absolute angle: -90 when collapsing and 90 when
                        // expanding. The old expanded value decides which, so the flag is flipped
                        // only afterwards.
                        animateRotation(view, -90.0F);
                    } else {
                        animateRotation(view, 90.0F);
                    }
                    group.setExpanded(!group.expanded);
                    RecyclerView.ItemAnimator animator = fragment.groupList.getItemAnimator();
                    ((SimpleItemAnimator) Objects.requireNonNull(animator)).setSupportsChangeAnimations(true);
                    fragment.adapter.notifyItemChanged(position);
                    // The returned map holds position lists under "del" and "ins". A null map
                    // leads to a full refresh below.
                    HashMap<String, ArrayList> map = GroupManager.getInstance().applyTreeChanges();
                    // With dragState 2 the method stops after the changed-row notice and sends no
                    // insert or remove notices.
                    if (fragment.dragState == 2) {
                        return;
                    }
                    if (map != null) {
                        fragment.groupList.getRecycledViewPool().clear();
                        ArrayList<Integer> removed = map.get("del");
                        ArrayList<Integer> inserted = map.get("ins");
                        // Large diffs fall back to a full refresh
                        int count = (removed != null ? removed.size() : 0) + (inserted != null ? inserted.size() : 0);
                        // For example, 60 removals plus 50 insertions give 110, so the whole list
                        // is refreshed. A total of exactly 100 still goes item by item.
                        if (count > 100) {
                            fragment.adapter.notifyDataSetChanged();
                            return;
                        }
                        if (removed != null && !removed.isEmpty()) {
                            // Removals are notified from the highest index down, so each notice
                            // leaves the lower indexes still to be sent unchanged. For example, 5
                            // is sent before 3.
                            Collections.sort(removed, Collections.reverseOrder());
                            for (int i = 0; i < removed.size(); ++i) {
                                int index = removed.get(i);
                                fragment.adapter.notifyItemRemoved(index);
                            }
                        }
                        if (inserted != null && !inserted.isEmpty()) {
                            // Insertions are notified in ascending order, so each index is valid
                            // once the earlier inserts are in place.
                            Collections.sort(inserted);
                            for (int i = 0; i < inserted.size(); ++i) {
                                int index = inserted.get(i);
                                fragment.adapter.notifyItemInserted(index);
                            }
                        }

                    } else {
                        fragment.adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        public void animateRotation(View icon, float degrees) {
            // Cancelling first lets a quick second tap start from the arrow's current angle
            // instead of queuing behind the old animation.
            icon.animate().cancel();
            icon.animate().rotation(degrees).setDuration(100);
            icon.animate().setListener(new ChangeAnimationListener(this));
        }

        @Override
        public int getItemCount() {
            // The count reads the shared manager list directly, so the manager must change before
            // the matching notify calls.
            return GroupManager.getInstance().items.size();
        }

        @Override
        public int getItemViewType(int position) {
            GroupManager groupManager = GroupManager.getInstance();
            Group group = groupManager.getItemAt(position);
            // Only the "-" guid is a divider. A null group is reported as type 1.
            if (group != null && group.getGuid().equals("-")) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;
            if (getItemViewType(position) == 1) {
                GroupManager groupManager = GroupManager.getInstance();
                Group group = groupManager.getItemAt(position);
                String title = group.getDisplayTitle();
                boolean hasChildren = group.children != null && !group.children.isEmpty();
                TextView titleView = viewHolder.titleView;
                View editView = viewHolder.editView;
                View checkView = viewHolder.checkView;
                View accessView = viewHolder.accessView;
                AppCompatCheckBox selectMode = viewHolder.tagSelectCheckBox;
                ImageView crossIcon = viewHolder.menuView;
                View backDropIcon = viewHolder.selectView;
                TextView subtitleView = viewHolder.countView;
                ImageView callback = viewHolder.moreButton;
                ImageView downloadIcon = viewHolder.downloadView;
                ImageView longListener = viewHolder.sortView;
                titleView.setText(title);
                // The count text is cleared on every bind. The view is kept only to carry the lock
                // drawable.
                subtitleView.setText("");
                // Lockable groups get a 15 dp lock tinted with the accent colour. Other rows clear
                // the drawables, so a recycled row does not keep an old lock.
                if (GroupManager.getInstance().canExpand(group.getGuid())) {
                    Drawable drawable = AppCompatResources.getDrawable(subtitleView.getContext(), R.mipmap.lock);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, DisplayUtils.dp(15.0F, true), DisplayUtils.dp(15.0F, true));
                        subtitleView.setCompoundDrawables(drawable, null, null, null);
                        TextViewCompat.setCompoundDrawableTintList(subtitleView, ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
                    }
                } else {
                    subtitleView.setCompoundDrawables(null, null, null, null);
                }
                Drawable icon;
                boolean isTagGroup = group.getGuid().startsWith("tag:");
                if (isTagGroup) {
                    TagManager tagManager = TagManager.getInstance();
                    // substring(4) drops the four-character "tag:" prefix, so "tag:work" looks up
                    // "work".
                    Tag tag = tagManager.findTag(group.getGuid().substring(4));
                    GradientDrawable swatch = new GradientDrawable();
                    swatch.setShape(GradientDrawable.OVAL);
                    // A tag that cannot be found falls back to the theme's primary colour. The
                    // swatch is an 11 dp circle.
                    swatch.setColor(tag == null ? ThemeManager.getInstance().theme.primaryColor() : Tag.parseColorOrDefault(tag.color));
                    swatch.setBounds(0, 0, DisplayUtils.dp(11.0F, true), DisplayUtils.dp(11.0F, true));
                    icon = swatch;
                } else {
                    // Non-tag icons are loaded by their key and sized to 17 dp. When the load
                    // returns null, the title has no leading drawable.
                    icon = host.loadDrawableByName(group.getIconKey());
                    if (icon != null) {
                        icon.setBounds(0, 0, DisplayUtils.dp(17.0F, true), DisplayUtils.dp(17.0F, true));
                    }
                }
                titleView.setCompoundDrawables(icon, null, null, null);
                ViewGroup.LayoutParams params = titleView.getLayoutParams();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
                // Indent is cachedIndex × 50 px, e.g. 2 gives 100 px. The margin replaces the old
                // value rather than adding to it.
                layoutParams.leftMargin = group.cachedIndex * 50;
                titleView.setLayoutParams(layoutParams);
                // The row keeps its adapter position as the plain tag and the group guid under the
                // group_item_title key.
                viewHolder.itemView.setTag(position);
                viewHolder.itemView.setTag(R.id.group_item_title, group.getGuid());
                // The backdrop's background is cast to GradientDrawable and recoloured only when
                // present.
                GradientDrawable background = (GradientDrawable) backDropIcon.getBackground();
                if (background != null) {
                    background.setColor(ThemeManager.getInstance().theme.sidebarBackgroundColor());
                }
                if (host.selectMode) {
                    checkView.setVisibility(View.GONE);
                    backDropIcon.setVisibility(View.GONE);
                    editView.setVisibility(View.VISIBLE);
                    accessView.setVisibility(View.GONE);
                    // Only groups that pass isReorderable show the handle in select mode.
                    if (isReorderable(position)) {
                        longListener.setVisibility(View.VISIBLE);
                    } else {
                        longListener.setVisibility(View.GONE);
                    }
                    // Selectable groups show a primary-tinted remove icon and normal text. Others
                    // are disabled and greyed.
                    if (GroupFragment.isSelectableGroup(group.getGuid())) {
                        crossIcon.setVisibility(View.VISIBLE);
                        crossIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.primaryColor()));
                        titleView.setEnabled(true);
                        titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
                        TextViewCompat.setCompoundDrawableTintList(titleView, isTagGroup ? null : ColorStateList.valueOf(ThemeManager.getInstance().theme.primaryColor()));
                    } else {
                        crossIcon.setVisibility(View.GONE);
                        titleView.setEnabled(false);
                        titleView.setTextColor(ThemeManager.getInstance().theme.foregroundDisabledColor());
                        TextViewCompat.setCompoundDrawableTintList(titleView, isTagGroup ? null : ColorStateList.valueOf(ThemeManager.getInstance().theme.foregroundDisabledColor()));
                    }
                    // The same image view serves as a lock for lockable groups and as a drag
                    // handle for the rest. The sizes are 15 dp plus a 13 dp margin and 20 dp plus
                    // an 8 dp margin, so both take 28 dp.
                    LinearLayout.LayoutParams lockParams = (LinearLayout.LayoutParams) longListener.getLayoutParams();
                    if (GroupManager.getInstance().canExpand(group.getGuid())) {
                        longListener.setImageResource(R.mipmap.lock);
                        lockParams.width = DisplayUtils.dp(15.0F, true);
                        lockParams.height = DisplayUtils.dp(15.0F, true);
                        lockParams.leftMargin = DisplayUtils.dp(13.0F, true);
                        longListener.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        longListener.setColorFilter(ThemeManager.getInstance().theme.accentColor());
                    } else {
                        longListener.setImageResource(R.drawable.ic_baseline_drag_handle_24);
                        lockParams.width = DisplayUtils.dp(20.0F, true);
                        lockParams.height = DisplayUtils.dp(20.0F, true);
                        lockParams.leftMargin = DisplayUtils.dp(8.0F, true);
                        longListener.setScaleType(ImageView.ScaleType.CENTER);
                        longListener.setColorFilter(ThemeManager.getInstance().theme.primaryColor());
                    }
                    longListener.setLayoutParams(lockParams);
                    // This runs after the selectable branch, so tag rows always end up enabled,
                    // untinted and without the remove icon.
                    if (isTagGroup) {
                        crossIcon.setVisibility(View.GONE);
                        titleView.setEnabled(true);
                        titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
                        TextViewCompat.setCompoundDrawableTintList(titleView, null);
                    }
                    // "tags_root" shows the access view in place of the edit view.
                    if ("tags_root".equals(group.getGuid())) {
                        editView.setVisibility(View.GONE);
                        accessView.setVisibility(View.VISIBLE);
                    }
                } else {
                    accessView.setVisibility(View.VISIBLE);
                    editView.setVisibility(View.GONE);
                    // A dirty group shows the check mark and hides the selection backdrop, even
                    // when it is selected.
                    if (group.dirty) {
                        checkView.setVisibility(View.VISIBLE);
                        backDropIcon.setVisibility(View.GONE);
                    } else {
                        checkView.setVisibility(View.GONE);
                        if (group.selected) {
                            backDropIcon.setVisibility(View.VISIBLE);
                        } else {
                            backDropIcon.setVisibility(View.GONE);
                        }
                    }
                    titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
                    TextViewCompat.setCompoundDrawableTintList(titleView, isTagGroup ? null : ColorStateList.valueOf(ThemeManager.getInstance().theme.primaryColor()));
                }
                // The checkbox shows only for tags in select mode. It is checked when selectedTags
                // holds the bare tag id. Outside select mode it is forced unchecked, so recycled
                // rows carry no old state.
                boolean inSelect = host.selectMode && isTagGroup;
                selectMode.setVisibility(inSelect ? View.VISIBLE : View.GONE);
                selectMode.setChecked(inSelect && host.selectedTags.contains(group.getGuid().substring(4)));
                selectMode.setContentDescription(group.getDisplayTitle());
                // States are matched in order: checked rows use the checkmark colour, and the
                // empty state set matches all other rows with the accent colour.
                ColorStateList stateList = new ColorStateList(new int[][]{
                        {android.R.attr.state_checked},
                        {}
                }, new int[]{
                        ThemeManager.getInstance().theme.checkmarkColor(),
                        ThemeManager.getInstance().theme.accentColor()
                });
                selectMode.setSupportButtonTintList(stateList);
                selectMode.setOnClickListener(new androidx.navigation.g_2(20, viewHolder));
                // A row recycled while animateRotation is running would otherwise keep a partial
                // angle.
                callback.clearAnimation();
                callback.animate().cancel();
                callback.setRotation(0.0F);
                // The arrow image is chosen from the expanded state rather than from a stored
                // rotation, because the animation and rotation above have been reset.
                if (hasChildren) {
                    callback.setVisibility(View.VISIBLE);
                    if (group.expanded) {
                        callback.setImageDrawable(ResourcesCompat.getDrawable(host.getResources(), R.drawable.ic_baseline_into_t, null));
                    } else {
                        callback.setImageDrawable(ResourcesCompat.getDrawable(host.getResources(), R.drawable.ic_baseline_into_to, null));
                    }
                } else {
                    callback.setVisibility(View.GONE);
                }
                callback.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.sidebarIconColor()));
                // Each control gets a listener built from this adapter, the holder and a mode
                // code: access 0, row 1, remove icon 2, row long-press 2, handle touch 3.
                accessView.setOnClickListener(new TagItemClickListener(this, viewHolder, 0));
                longListener.setContentDescription(host.getString(R.string.tag_drag_to_reorder));
                longListener.setOnTouchListener(new TouchDragListener(this, viewHolder, 3));
                viewHolder.itemView.setOnClickListener(new TagItemClickListener(this, viewHolder, 1));
                viewHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, viewHolder, 2));
                crossIcon.setOnClickListener(new TagItemClickListener(this, viewHolder, 2));
                // Only the "all" row shows download status. The failure icon takes precedence over
                // the downloading icon, and the icon is hidden when neither flag is set.
                if (group.getGuid().equals("all")) {
                    DownloadState downloadState = DownloadState.getInstance();
                    if (downloadState.downloadFailed || downloadState.downloading) {
                        if (downloadIcon.getVisibility() == View.GONE) {
                            downloadIcon.setVisibility(View.VISIBLE);
                        }
                        if (downloadState.downloadFailed) {
                            downloadIcon.setImageDrawable(ResourcesCompat.getDrawable(host.getResources(), R.drawable.wm_download_err, null));
                        } else {
                            downloadIcon.setImageDrawable(ResourcesCompat.getDrawable(host.getResources(), R.drawable.wm_download_icon, null));
                        }
                        downloadIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.primaryColor()));
                    } else {
                        downloadIcon.setVisibility(View.GONE);
                    }
                } else {
                    downloadIcon.setVisibility(View.GONE);
                }
            } else {
                // Divider rows are bound with nothing but the page background colour.
                viewHolder.dividerView.set_bgcolor(ThemeManager.getInstance().theme.pageBackgroundColor());
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Type 2 uses the divider layout and every other type uses the group item layout. Both
            // are wrapped in GroupViewHolder.
            if (viewType == 2) {
                view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_tablet_layout_divider_item, parent, false);
            } else {
                view = com.tencent.mm.opensdk.modelbiz.a_2.o(parent, R.layout.wm_tablet_layout_group_item, parent, false);
            }
            return new GroupViewHolder(view);
        }
    }
