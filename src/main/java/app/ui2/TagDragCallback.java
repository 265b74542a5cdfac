/*
 * Drives drag-and-drop on a GroupFragment's group list, keeping all drag state on the host
 * fragment. Rows whose guid starts with "tag:" are reordered live through GroupManager.swapTags,
 * and host.persistTags saves the order when that drag ends or another begins. Other groups use a
 * hover scheme: chooseDropTarget records the dragged row's top in pendingIndex, and onMove
 * remembers the target in pendingHolder and reorders when the two tops are 50 px or more apart. On
 * release, onChildDraw then either reparents the dragged group into the target or moves it beside
 * it.
 */
package app.ui2;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.settings.adapters.SettingsDelegate;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class TagDragCallback extends ItemTouchHelper.Callback {
    public final GroupFragment host;

    public TagDragCallback(GroupFragment host) {
        this.host = host;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Outside select mode every row gets 0, so nothing can be dragged; swipe flags are always
        // 0.
        if (host.selectMode) {
            Group group = GroupManager.getInstance().getItemAt(viewHolder.getAdapterPosition());
            // Holds the result of hasUnsyncedSheets and only feeds the guid "1" test below.
            boolean isAllSynced = GroupManager.getInstance().hasUnsyncedSheets();
            if (group != null) {
                // Tag rows are draggable only for subscribers. Any other group must not be hidden,
                // must be none of the listed special guids, must not be a tag, and canExpand must
                // be false for it.
                if (group.getGuid().startsWith("tag:")) {
                    if (UserAccount.getInstance().isSubscribed())
                        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                } else if ((!group.getGuid().equals("1") || isAllSynced) &&
                        !GroupManager.getInstance().isHidden(group.getGuid()) &&
                        !group.getGuid().equals("all") &&
                        !group.getGuid().equals("-") &&
                        !group.getGuid().equals("2") &&
                        !group.getGuid().equals("1") &&
                        !group.getGuid().equals("0") &&
                        !group.getGuid().equals("fav") &&
                        !group.getGuid().equals("search") &&
                        !group.getGuid().equals("muse") &&
                        !group.isTag() &&
                        !GroupManager.getInstance().canExpand(group.getGuid())
                ) {
                    // An expanded group is collapsed as its drag starts, and the adapter is told
                    // about both the changed row and the rows the tree diff adds or removes.
                    if (group.expanded) {
                        group.setExpanded(false);
                        host.adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                        HashMap<String, ArrayList<Integer>> diff =
                                GroupManager.getInstance().applyTreeChanges();
                        if (diff != null) {
                            // Discarding pooled holders makes RecyclerView create fresh ones after
                            // this structural change.
                            host.groupList.getRecycledViewPool().clear();
                            ArrayList<Integer> deletions = diff.get("del");
                            ArrayList<Integer> insertions = diff.get("ins");
                            // More than 100 combined removals and insertions falls back to one
                            // full refresh; for example, 80 deletions plus 30 insertions gives
                            // 110.
                            int totalChanges = (deletions == null ? 0 : deletions.size()) + (insertions == null ? 0 : insertions.size());
                            if (totalChanges > 100)
                                host.adapter.notifyDataSetChanged();
                            else {
                                if (deletions != null && !deletions.isEmpty()) {
                                    // Removals are notified from the highest position down, so
                                    // each one leaves the lower pending positions valid: deletions
                                    // [3, 5, 4] are sent as 5, 4, 3.
                                    Collections.sort(deletions, Collections.reverseOrder());
                                    for (int i = 0; i < deletions.size(); i++) {
                                        int position = deletions.get(i);
                                        host.adapter.notifyItemRemoved(position);
                                    }
                                }
                                if (insertions != null && !insertions.isEmpty()) {
                                    // Insertions go lowest first, so each position counts the
                                    // earlier inserts as already in place.
                                    Collections.sort(insertions);
                                    for (int i = 0; i < insertions.size(); i++) {
                                        int position = insertions.get(i);
                                        host.adapter.notifyItemInserted(position);
                                    }
                                }
                            }
                        } else {
                            // When applyTreeChanges returns no diff, the whole list is refreshed.
                            host.adapter.notifyDataSetChanged();
                        }
                    }
                    // Reached for every group that passes the filter, whether or not it was
                    // expanded.
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }
            }
        }
        return 0;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Tag drag: rows swap in the model as the pointer crosses them.
        if (host.draggingHolder == viewHolder) {
            int from = viewHolder.getBindingAdapterPosition();
            int to = target.getBindingAdapterPosition();
            // A rejected swap returns false, which tells ItemTouchHelper the move did not happen,
            // so the row stays put.
            if (!GroupManager.getInstance().swapTags(from, to)) return false;
            // Marks that the tag order now differs from the order at drag start.
            host.tagsChanged = true;
            host.adapter.notifyItemMoved(from, to);
            return true;
        }
        int currentPosition = target.getAdapterPosition();
        Group group = GroupManager.getInstance().getItemAt(currentPosition);
        boolean isAllSynced = GroupManager.getInstance().hasUnsyncedSheets();
        int previousPosition = viewHolder.getAdapterPosition();
        // Clears the previous hover highlight because the target is about to change.
        if (host.pendingHolder != null) {
            host.pendingHolder.itemView.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
        }
        host.pendingHolder = target;
        // Compares the dragged row's top, stored by chooseDropTarget, with the target's top in
        // pixels. For example, 230 against 200 differs by 30, under 50, so nothing moves and the
        // target stays a drop-into candidate; 300 against 200 differs by 100 and the rows are
        // reordered.
        int targetIndex = (int) target.itemView.getY();
        int difference = Math.abs(host.pendingIndex - targetIndex);
        if (!(difference < 50)) {
            if (group != null) {
                if ((!group.getGuid().equals("1") || isAllSynced) &&
                        !GroupManager.getInstance().isHidden(group.getGuid()) &&
                        !group.getGuid().equals("all") &&
                        !group.getGuid().equals("-") &&
                        !group.getGuid().equals("2") &&
                        !group.getGuid().equals("1") &&
                        !group.getGuid().equals("0") &&
                        !group.getGuid().equals("fav") &&
                        !group.getGuid().equals("search") &&
                        !group.getGuid().equals("muse") &&
                        !group.isTag()) {
                    // The row is moved in the backing list before the adapter is notified, so model
                    // and view agree.
                    GroupManager.getInstance().items.add(currentPosition, GroupManager.getInstance().items.remove(previousPosition));
                    host.adapter.notifyItemMoved(previousPosition, currentPosition);
                }
            }
        }
        // Returns true even when no row was moved.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press starts a drag only in select mode.
        return host.selectMode;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // Action state 2 is ItemTouchHelper.ACTION_STATE_DRAG.
        if (viewHolder != null && actionState == 2) {
            // Starting a drag on a different holder first saves the order left by the previous tag
            // drag.
            if (host.draggingHolder != null && host.draggingHolder != viewHolder)
                host.persistTags();
            Group group = GroupManager.getInstance().getItemAt(viewHolder.getBindingAdapterPosition());
            // draggingHolder is set only for tag rows; it selects the swap path in onMove,
            // canDropOver and clearView.
            if (group != null && group.getGuid().startsWith("tag:")) {
                host.draggingHolder = viewHolder;
                host.tagsChanged = false;
                host.pendingHolder = null;
            }
        }
        // Stored on every state change, including idle (0) at release, which onChildDraw checks.
        host.dragState = actionState;
        super.onSelectedChanged(viewHolder, actionState);
    }

    /**
     * getMovementFlags allows no swipe directions, so there is nothing to handle here.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Tag rows get only the default drag drawing; their guid is read from the view tag stored
        // under the title id.
        Object tag = viewHolder.itemView.getTag(R.id.group_item_title);
        if (tag instanceof String && ((String) tag).startsWith("tag:")) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        // Runs after release, when the row is not active, the state is idle and a target is
        // pending; pendingHolder is cleared at the end, so later frames skip this branch.
        if (!isCurrentlyActive && host.dragState == 0 && host.pendingHolder != null) {
            int targetIndex = (int) host.pendingHolder.itemView.getY();
            // True when the target's top is at or above the dragged row's top, meaning the drop
            // goes upward.
            boolean isUpDirection = ((host.pendingHolder.itemView.getY() - viewHolder.itemView.getY()) <= 0);
            int difference = Math.abs(host.pendingIndex - targetIndex);
            // Within 50 px the drop means placing the dragged group inside the target, provided
            // the target cannot expand; that target is highlighted.
            if (difference < 50) {
                Group group = GroupManager.getInstance().getItemAt(host.pendingHolder.getAdapterPosition());
                if (group != null && !GroupManager.getInstance().canExpand(group.getGuid())) {
                    host.pendingHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().theme.hoverColor()));
                    int fromPosition = viewHolder.getAdapterPosition();
                    int toPosition = host.pendingHolder.getAdapterPosition();
                    Group fromGroup = GroupManager.getInstance().getItemAt(fromPosition);
                    Group toGroup = GroupManager.getInstance().getItemAt(toPosition);
                    // The reparent is skipped when the target's parent folder is the dragged group
                    // itself, or when either group is locked and closed.
                    if (fromGroup != null && toGroup != null &&
                            ((!fromGroup.getGuid().equals(toGroup.getParentFolder()) &&
                                    (!(GroupManager.getInstance().canExpand(fromGroup.getGuid()) ||
                                            GroupManager.getInstance().canExpand(toGroup.getGuid()))))))
                        GroupManager.getInstance().reparent(fromGroup.getGuid(), toGroup.getGuid(), toPosition, new SettingsDelegate(21));
                } else {
                    host.pendingHolder.itemView.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
                }
            } else {
                // At 50 px or more apart the drop is a reorder: colours are reset, and the group
                // moves beside the target in the direction found above unless the dragged group
                // can expand.
                host.pendingHolder.itemView.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = host.pendingHolder.getAdapterPosition();
                Group fromGroup = GroupManager.getInstance().getItemAt(fromPosition);
                Group toGroup = GroupManager.getInstance().getItemAt(toPosition);
                if (fromGroup != null && toGroup != null && (!GroupManager.getInstance().canExpand(fromGroup.getGuid())))
                    GroupManager.getInstance().moveGroup(fromGroup.getGuid(), toGroup.getGuid(), fromPosition, isUpDirection, new SettingsDelegate(22));
            }
            host.pendingHolder = null;
        } else if (actionState == 2) {
            // While dragging, the target is highlighted only when it is within 50 px, carries a
            // view tag and cannot expand; every other case shows the plain list colour.
            if (host.pendingHolder != null) {
                int targetIndex = (int) host.pendingHolder.itemView.getY();
                int difference = Math.abs(host.pendingIndex - targetIndex);
                if (difference < 50) {
                    if (host.pendingHolder.itemView.getTag() != null) {
                        Group group = GroupManager.getInstance().getItemAt(host.pendingHolder.getAdapterPosition());
                        if (group != null && !(GroupManager.getInstance().canExpand(group.getGuid()))) {
                            host.pendingHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().theme.hoverColor()));
                        } else {
                            host.pendingHolder.itemView.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
                        }
                    } else {
                        host.pendingHolder.itemView.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
                    }
                } else {
                    host.pendingHolder.itemView.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
                }
            }
        } else {
            // In any other state the pending target keeps the hover highlight.
            if (host.pendingHolder != null)
                host.pendingHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().theme.hoverColor()));
        }
        // Default drawing applies the drag translation to the dragged row.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
        Group group = GroupManager.getInstance().getItemAt(target.getAdapterPosition());
        // Tag drags may only drop onto other tag rows.
        if (host.draggingHolder == current) {
            return (group != null && group.getGuid().startsWith("tag:"));
        } else {
            // Other drags accept the same groups that onMove will reorder.
            boolean isAllSynced = GroupManager.getInstance().hasUnsyncedSheets();
            return (group != null &&
                    (!group.getGuid().equals("1") || isAllSynced) &&
                    !GroupManager.getInstance().isHidden(group.getGuid()) &&
                    !group.getGuid().equals("all") &&
                    !group.getGuid().equals("-") &&
                    !group.getGuid().equals("2") &&
                    !group.getGuid().equals("1") &&
                    !group.getGuid().equals("0") &&
                    !group.getGuid().equals("fav") &&
                    !group.getGuid().equals("search") &&
                    !group.getGuid().equals("muse") &&
                    !group.isTag());
        }
    }

    @Nullable
    @Override
    public RecyclerView.ViewHolder chooseDropTarget(@NonNull RecyclerView.ViewHolder selected, @NonNull List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        // curY is the dragged row's current top; onMove and onChildDraw compare it with the
        // target's top.
        host.pendingIndex = curY;
        return super.chooseDropTarget(selected, dropTargets, curX, curY);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Resets every attached row to the list colour, removing any hover highlight left by the
        // drag.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
        }
        super.clearView(recyclerView, viewHolder);
        // The order is saved only when the finished drag was a tag drag.
        if (host.draggingHolder == viewHolder)
            host.persistTags();
    }
}
