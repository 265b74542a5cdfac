/*
 * Handles clicks on rows of the group and tag list. kind chooses the behaviour. Every path first
 * turns the holder's current adapter position into a Group through GroupManager.getItemAt, so
 * adapter positions must match GroupManager item indices. Kind 0 expands a parent group or opens a
 * leaf. Kind 1 also toggles tag selection while the host GroupFragment is in select mode. Any
 * other kind opens the group menu.
 */
package app.ui2;

import android.view.View;

import app.editor2.Group;
import app.editor2.GroupManager;

import java.util.ArrayList;

public final class TagItemClickListener implements View.OnClickListener {
    /**
     * 0 is a group row, 1 a tag-aware row, and any other value the row's menu button.
     */
    public final int kind;
    public final GroupListAdapter owner;
    public final GroupViewHolder item;

    public TagItemClickListener(GroupListAdapter owner, GroupViewHolder item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Position -1 means the holder is no longer bound, such as during removal. Each branch
        // returns at once in that case.
        switch (this.kind) {
            case 0: {
                GroupListAdapter groupListAdapter = this.owner;
                groupListAdapter.getClass();
                GroupViewHolder groupViewHolder = this.item;
                int bindingAdapterPosition = groupViewHolder.getBindingAdapterPosition();
                if (bindingAdapterPosition == -1) {
                    return;
                }
                // Uses the position at click time, not at bind time, so clicks stay right after
                // items above are added or removed.
                Group itemAt = GroupManager.getInstance().getItemAt(bindingAdapterPosition);
                if (itemAt == null) {
                    return;
                }
                ArrayList arrayList = itemAt.children;
                // A null or empty children list counts as a leaf and opens the item. A group with
                // children only expands or collapses.
                if (arrayList == null || arrayList.isEmpty()) {
                    GroupFragment.onItemClick(groupListAdapter.host, bindingAdapterPosition);
                } else {
                    groupListAdapter.toggleGroupExpanded(bindingAdapterPosition, groupViewHolder.moreButton);
                }
                return;
            }
            case 1: {
                GroupListAdapter groupListAdapter2 = this.owner;
                GroupFragment host = groupListAdapter2.host;
                GroupViewHolder groupViewHolder2 = this.item;
                int bindingAdapterPosition2 = groupViewHolder2.getBindingAdapterPosition();
                if (bindingAdapterPosition2 == -1) {
                    return;
                }
                // Outside select mode every row just opens. Inside it, only the tags root and rows
                // whose guid starts with "tag:" react.
                if (host.selectMode) {
                    Group itemAt2 = GroupManager.getInstance().getItemAt(bindingAdapterPosition2);
                    // The tags root toggles its children in select mode instead of being selected.
                    if (itemAt2 == null || !"tags_root".equals(itemAt2.getGuid())) {
                        if (itemAt2 == null || !itemAt2.getGuid().startsWith("tag:")) {
                            return;
                        }
                        // Drops the 4-character prefix, so the guid "tag:work" stores "work" in
                        // selectedTags.
                        String substring = itemAt2.getGuid().substring(4);
                        // If add reports nothing new, the tag was already selected, so this click
                        // deselects it. dirty follows the selection so the row can redraw its
                        // state.
                        if (host.selectedTags.add(substring)) {
                            itemAt2.dirty = true;
                        } else {
                            host.selectedTags.remove(substring);
                            itemAt2.dirty = false;
                        }
                        host.adapter.notifyItemChanged(bindingAdapterPosition2);
                        host.updateSelectionBar();
                        return;
                    }
                    groupListAdapter2.toggleGroupExpanded(bindingAdapterPosition2, groupViewHolder2.moreButton);
                    return;
                }
                GroupFragment.onItemClick(host, bindingAdapterPosition2);
                return;
            }
            // The menu gets the group's guid along with its position.
            default: {
                GroupListAdapter groupListAdapter3 = this.owner;
                groupListAdapter3.getClass();
                int bindingAdapterPosition3 = this.item.getBindingAdapterPosition();
                if (bindingAdapterPosition3 == -1) {
                    return;
                }
                Group itemAt3 = GroupManager.getInstance().getItemAt(bindingAdapterPosition3);
                if (itemAt3 != null) {
                    GroupFragment.showGroupMenu(groupListAdapter3.host, itemAt3.getGuid(), bindingAdapterPosition3);
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
