/*
 * Routes a tap on a row of the main group list according to a type code. Both branches turn the
 * holder's current adapter position into a Group through GroupManager, then hand off to
 * wm_MainActivity or the adapter. Type 0 prompts for unlock, toggles expansion of a group with
 * children, or opens the group. The other type first handles tag selection and action mode, then
 * applies the same unlock and open steps.
 */
package app.ui;

import android.view.View;

import app.editor2.Group;
import app.editor2.GroupManager;

import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;

public final class MainItemClickListener implements View.OnClickListener {
    public final int type;
    public final GroupListAdapter adapter;
    public final GroupViewHolder3 viewHolder;

    public MainItemClickListener(GroupListAdapter groupListAdapter, GroupViewHolder3 groupViewHolder, int i) {
        this.type = i;
        this.adapter = groupListAdapter;
        this.viewHolder = groupViewHolder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                GroupListAdapter listAdapter = this.adapter;
                wm_MainActivity activity = listAdapter.activity;
                int bindingAdapterPosition = this.viewHolder.getBindingAdapterPosition();
                // -1 is RecyclerView's NO_POSITION, returned while the holder has no bound
                // position, so such taps are ignored.
                if (bindingAdapterPosition != -1) {
                    Group item = GroupManager.getInstance().getItemAt(bindingAdapterPosition);
                    if (item != null) {
                        // This check comes first, so a group for which canExpand is true prompts
                        // for unlock even when it has children.
                        if (GroupManager.getInstance().canExpand(item.getGuid())) {
                            wm_MainActivity.promptUnlockForPosition(activity, bindingAdapterPosition);
                            return;
                        }
                        ArrayList children = item.children;
                        // A null or empty children list marks a leaf, which is opened rather than
                        // toggled.
                        if (children != null && !children.isEmpty()) {
                            listAdapter.toggleGroupExpanded(bindingAdapterPosition);
                            return;
                        } else {
                            wm_MainActivity.onGroupClicked(activity, bindingAdapterPosition);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            default: {
                GroupListAdapter listAdapter = this.adapter;
                wm_MainActivity activity = listAdapter.activity;
                int bindingAdapterPosition = this.viewHolder.getBindingAdapterPosition();
                if (bindingAdapterPosition != -1) {
                    Group item = GroupManager.getInstance().getItemAt(bindingAdapterPosition);
                    if (item == null) {
                        return;
                    }
                    // In tag select mode, only the "tags_root" row and rows whose guid starts with
                    // "tag:" react. Every other row ignores the tap.
                    if (activity.tagSelectMode) {
                        if ("tags_root".equals(item.getGuid())) {
                            listAdapter.toggleGroupExpanded(bindingAdapterPosition);
                            return;
                        }
                        if (item.getGuid().startsWith("tag:")) {
                            // Toggle the tag's selection.
                            String tagName = item.getGuid().substring(4);
                            // add returns false when the tag is already selected, so one call both
                            // tests and inserts. The dirty flag is set to match the new selection
                            // before the row is redrawn.
                            if (!activity.selectedTags.add(tagName)) {
                                activity.selectedTags.remove(tagName);
                                item.dirty = false;
                            } else {
                                item.dirty = true;
                            }
                            activity.groupAdapter.notifyItemChanged(bindingAdapterPosition);
                            activity.updateTagFilterBar();
                            return;
                        }
                        return;
                    }
                    // Unlike type 0, this branch never toggles expansion for groups with children.
                    // Action mode also takes precedence over the unlock prompt.
                    if (activity.actionMode) {
                        wm_MainActivity.setupGroupMenu(bindingAdapterPosition, activity, item.getGuid());
                        return;
                    } else if (GroupManager.getInstance().canExpand(item.getGuid())) {
                        wm_MainActivity.promptUnlockForPosition(activity, bindingAdapterPosition);
                        return;
                    } else {
                        wm_MainActivity.onGroupClicked(activity, bindingAdapterPosition);
                        return;
                    }
                }
                return;
            }
        }
    }
}
