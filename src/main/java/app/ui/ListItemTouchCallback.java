/*
 * Drives drag and drop in the main activity's group list through ItemTouchHelper, keeping all drag
 * state on the activity: swipedHolder for a dragged tag row, pendingHolder for the last row
 * hovered, lastPosition for the dragged row's y, plus dragState and tagsDirty. Drags start by long
 * press, only in tag select mode and only vertically; swiping is never enabled. Tag rows are
 * reordered with swapTags, and tag order is synced when their drag ends. Other groups move in
 * GroupManager.items while hovering, and on release onChildDraw calls reparent or moveGroup
 * depending on how close the dragged row was to the hovered one.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.constraintlayout.core.state.b;
import androidx.recyclerview.widget.ItemTouchHelper.Callback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ItemAnimator;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.List;
import java.util.Objects;

public final class ListItemTouchCallback extends Callback {
    public final wm_MainActivity activity;

    public ListItemTouchCallback(wm_MainActivity activity) {
        this.activity = activity;
    }

    /**
     * For a dragged tag row, the only valid targets are rows whose id starts with 'tag:'. Any
     * other drag accepts only existing groups that are not hidden, not tags and not one of the
     * listed reserved ids.
     */
    public final boolean canDropOver(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder viewHolder2) {
        Group itemAt = GroupManager.getInstance().getItemAt(viewHolder2.getAdapterPosition());
        if (this.activity.swipedHolder == viewHolder) {
            if (itemAt != null && itemAt.getGuid().startsWith("tag:")) {
                return true;
            }
            return false;
        }
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();
        if (itemAt != null
                && (!itemAt.getGuid().equals("1") || hasUnsyncedSheets)
                && !GroupManager.getInstance().isHidden(itemAt.getGuid())
                && !itemAt.getGuid().equals("all")
                && !itemAt.getGuid().equals("-")
                && !itemAt.getGuid().equals("2")
                && !itemAt.getGuid().equals("fav")
                && !itemAt.getGuid().equals("1")
                && !itemAt.getGuid().equals("0")
                && !itemAt.getGuid().equals("muse")
                && !itemAt.isTag()) {
            return true;
        } else {
            return false;
        }
    }

    public final ViewHolder chooseDropTarget(ViewHolder viewHolder, List<ViewHolder> list, int i, int i2) {
        // i2 is the dragged row's top y; it is kept so onMove and onChildDraw can measure its
        // distance to the hovered row.
        this.activity.lastPosition = i2;
        return super.chooseDropTarget(viewHolder, list, i, i2);
    }

    public final void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
        // Runs once a drag ends and repaints every visible row. Dirty groups get the theme
        // highlight, except tag rows while tag select mode is on; all other rows get the
        // selectable background.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View childAt = recyclerView.getChildAt(i);
            Group itemAt = GroupManager.getInstance().getItemAt(recyclerView.getChildAdapterPosition(childAt));
            if (itemAt == null || !itemAt.dirty || (this.activity.tagSelectMode && itemAt.getGuid().startsWith("tag:"))) {
                childAt.setBackgroundResource(wm_MainActivity.getSelectableBackgroundRes(this.activity));
            } else {
                childAt.setBackgroundColor(ThemeManager.getInstance().theme.highlightColor());
            }
        }
        super.clearView(recyclerView, viewHolder);
        // When the finished drag was the tag row, the reordered tags are synced if onMove changed
        // them.
        if (this.activity.swipedHolder == viewHolder) {
            this.activity.syncTagsIfDirty();
        }
    }

    public final int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
        // Outside tag select mode nothing can be dragged.
        if (this.activity.tagSelectMode) {
            Group itemAt = GroupManager.getInstance().getItemAt(viewHolder.getAdapterPosition());
            boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();
            if (itemAt == null) {
                return 0;
            }
            if (itemAt.getGuid().startsWith("tag:")) {
                if (UserAccount.getInstance().isSubscribed()) {
                    // 3 is UP | DOWN, so rows drag vertically; tag rows move only for subscribed
                    // accounts.
                    return Callback.makeMovementFlags(3, 0);
                }
                return 0;
            } else if ((!itemAt.getGuid().equals("1") || hasUnsyncedSheets)
                    && !GroupManager.getInstance().isHidden(itemAt.getGuid())
                    && !itemAt.getGuid().equals("all")
                    && !itemAt.getGuid().equals("-")
                    && !itemAt.getGuid().equals("2")
                    && !itemAt.getGuid().equals("fav")
                    && !itemAt.getGuid().equals("1")
                    && !itemAt.getGuid().equals("0")
                    && !itemAt.getGuid().equals("muse")
                    && !itemAt.isTag()
                    && !GroupManager.getInstance().canExpand(itemAt.getGuid())) {
                // An expanded group is collapsed as its drag begins. Its row is rebound with
                // change animations on, and the insert and remove changes from applyTreeChanges
                // are applied; requireNonNull throws if the list has no item animator.
                if (itemAt.expanded) {
                    itemAt.setExpanded(false);
                    ItemAnimator itemAnimator = this.activity.groupList.getItemAnimator();
                    Objects.requireNonNull(itemAnimator);
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(true);
                    this.activity.groupAdapter.notifyItemChanged(viewHolder.getAdapterPosition());
                    wm_MainActivity.applyInsertRemoveChanges(this.activity, GroupManager.getInstance().applyTreeChanges());
                }
                return Callback.makeMovementFlags(3, 0);
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Long press starts a drag only in tag select mode, matching getMovementFlags, which returns 0
     * otherwise.
     */
    public final boolean isLongPressDragEnabled() {
        return this.activity.tagSelectMode;
    }

    public final void onChildDraw(Canvas canvas, RecyclerView recyclerView, ViewHolder viewHolder, float f, float f2, int i, boolean z) {
        Object tag = viewHolder.itemView.getTag(R.id.group_item_title);
        // Tag rows are marked by a view tag starting with 'tag:' and get default drawing only.
        if ((tag instanceof String) && ((String) tag).startsWith("tag:")) {
            super.onChildDraw(canvas, recyclerView, viewHolder, f, f2, i, z);
        } else if (z || this.activity.dragState != 0 || this.activity.pendingHolder == null) {
            if (i == 2) {
                RecyclerView.ViewHolder pending = this.activity.pendingHolder;
                if (pending != null) {
                    int y = (int) pending.itemView.getY();
                    // During a drag the hovered row is highlighted only within 50 px. With
                    // lastPosition 300, a row at y 270 (distance 30) is highlighted if it has a
                    // view tag and its group cannot expand, while a row at y 220 (distance 80) is
                    // reset.
                    if (Math.abs(this.activity.lastPosition - y) < 50) {
                        if (this.activity.pendingHolder.itemView.getTag() != null) {
                            Group itemAt2 = GroupManager.getInstance().getItemAt(this.activity.pendingHolder.getAdapterPosition());
                            if (itemAt2 == null || GroupManager.getInstance().canExpand(itemAt2.getGuid())) {
                                this.activity.pendingHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundRes(this.activity));
                            } else {
                                this.activity.pendingHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().theme.highlightColor()));
                            }
                        } else {
                            this.activity.pendingHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundRes(this.activity));
                        }
                    } else {
                        this.activity.pendingHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundRes(this.activity));
                    }
                }
            } else {
                RecyclerView.ViewHolder pending = this.activity.pendingHolder;
                if (pending != null) {
                    pending.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().theme.highlightColor()));
                }
            }
            super.onChildDraw(canvas, recyclerView, viewHolder, f, f2, i, z);
        } else {
            int y2 = (int) this.activity.pendingHolder.itemView.getY();
            // True when the hovered row sits at or above the dragged row; the value is handed to
            // moveGroup.
            boolean targetAbove = this.activity.pendingHolder.itemView.getY() - viewHolder.itemView.getY() <= 0.0F;
            int abs = Math.abs(this.activity.lastPosition - y2);
            int adapterPosition = viewHolder.getAdapterPosition();
            int adapterPosition2 = this.activity.pendingHolder.getAdapterPosition();
            // Released within 50 px of a group that cannot expand, reparent is called with the
            // dragged id, the hovered id and the hovered position. This is skipped if either row
            // is gone, if either group can expand, or if the dragged group is already the hovered
            // group's parent folder.
            if (abs < 50) {
                Group itemAt3 = GroupManager.getInstance().getItemAt(this.activity.pendingHolder.getAdapterPosition());
                if (itemAt3 == null || GroupManager.getInstance().canExpand(itemAt3.getGuid())) {
                    this.activity.pendingHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundRes(this.activity));
                    super.onChildDraw(canvas, recyclerView, viewHolder, f, f2, i, z);
                } else {
                    this.activity.pendingHolder.itemView.setBackground(new ColorDrawable(ThemeManager.getInstance().theme.highlightColor()));
                    Group itemAt4 = GroupManager.getInstance().getItemAt(adapterPosition);
                    Group itemAt5 = GroupManager.getInstance().getItemAt(adapterPosition2);
                    if (itemAt4 == null || itemAt5 == null || itemAt4.getGuid().equals(itemAt5.getParentFolder()) || GroupManager.getInstance().canExpand(itemAt4.getGuid()) || GroupManager.getInstance().canExpand(itemAt5.getGuid())) {
                        super.onChildDraw(canvas, recyclerView, viewHolder, f, f2, i, z);
                    } else {
                        GroupManager.getInstance().reparent(itemAt4.getGuid(), itemAt5.getGuid(), adapterPosition2, new b(16));
                        super.onChildDraw(canvas, recyclerView, viewHolder, f, f2, i, z);
                    }
                }
            } else {
                // Released farther away, the hovered row is reset and moveGroup runs, unless
                // either row is missing or the dragged group can expand.
                this.activity.pendingHolder.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundRes(this.activity));
                Group itemAt6 = GroupManager.getInstance().getItemAt(adapterPosition);
                Group itemAt7 = GroupManager.getInstance().getItemAt(adapterPosition2);
                if (itemAt6 == null || itemAt7 == null || GroupManager.getInstance().canExpand(itemAt6.getGuid())) {
                    super.onChildDraw(canvas, recyclerView, viewHolder, f, f2, i, z);
                } else {
                    GroupManager.getInstance().moveGroup(itemAt6.getGuid(), itemAt7.getGuid(), adapterPosition, targetAbove, new b(17));
                    super.onChildDraw(canvas, recyclerView, viewHolder, f, f2, i, z);
                }
            }
            // Clearing the pending row makes this release work run once, since later draw calls
            // fall into the branch above.
            this.activity.pendingHolder = null;
        }
    }

    public final boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder viewHolder2) {
        // A dragged tag row swaps with its target by binding position. A refused swap returns
        // false, so ItemTouchHelper keeps the row in place; a successful one marks tags dirty for
        // the sync at drag end.
        if (this.activity.swipedHolder == viewHolder) {
            int bindingAdapterPosition = viewHolder.getBindingAdapterPosition();
            int bindingAdapterPosition2 = viewHolder2.getBindingAdapterPosition();
            if (!GroupManager.getInstance().swapTags(bindingAdapterPosition, bindingAdapterPosition2)) {
                return false;
            }
            this.activity.tagsDirty = true;
            this.activity.groupAdapter.notifyItemMoved(bindingAdapterPosition, bindingAdapterPosition2);
            return true;
        }
        int adapterPosition = viewHolder2.getAdapterPosition();
        Group itemAt = GroupManager.getInstance().getItemAt(viewHolder2.getAdapterPosition());
        boolean hasUnsyncedSheets = GroupManager.getInstance().hasUnsyncedSheets();
        int adapterPosition2 = viewHolder.getAdapterPosition();
        // The previous hover row loses its highlight before the target becomes the new
        // pendingHolder.
        RecyclerView.ViewHolder pending = this.activity.pendingHolder;
        if (pending != null) {
            pending.itemView.setBackgroundResource(wm_MainActivity.getSelectableBackgroundRes(this.activity));
        }
        this.activity.pendingHolder = viewHolder2;
        // The dragged row is moved in the backing list only when the pointer is at least 50 px from the target row
        // and the target is eligible. Nearer than that the row stays put, so a release can
        // reparent instead. The method still returns true.
        if (Math.abs(this.activity.lastPosition - ((int) viewHolder2.itemView.getY())) >= 50
                && itemAt != null
                && (!itemAt.getGuid().equals("1") || hasUnsyncedSheets)
                && !GroupManager.getInstance().isHidden(itemAt.getGuid())
                && !itemAt.getGuid().equals("all")
                && !itemAt.getGuid().equals("-")
                && !itemAt.getGuid().equals("2")
                && !itemAt.getGuid().equals("fav")
                && !itemAt.getGuid().equals("1")
                && !itemAt.getGuid().equals("0")
                && !itemAt.getGuid().equals("muse")
                && !itemAt.isTag()) {
            // Remove then add shifts the rows in between: moving from 2 to 5 in [a,b,c,d,e,f]
            // gives [a,b,d,e,f,c].
            GroupManager.getInstance().items.add(adapterPosition, GroupManager.getInstance().items.remove(adapterPosition2));
            this.activity.groupAdapter.notifyItemMoved(adapterPosition2, adapterPosition);
        }
        return true;
    }

    public final void onSelectedChanged(ViewHolder viewHolder, int i) {
        // State 2 is a drag start; starting another row while a tag row is still recorded syncs
        // its pending tag order first.
        if (!(viewHolder == null || i != 2 || this.activity.swipedHolder == null || this.activity.swipedHolder == viewHolder)) {
            this.activity.syncTagsIfDirty();
        }
        // A newly dragged tag row becomes swipedHolder with a clean dirty flag and no pending
        // hover row.
        if (!(viewHolder == null || i != 2 || GroupManager.getInstance().getItemAt(viewHolder.getBindingAdapterPosition()) == null || !GroupManager.getInstance().getItemAt(viewHolder.getBindingAdapterPosition()).getGuid().startsWith("tag:"))) {
            this.activity.swipedHolder = viewHolder;
            this.activity.tagsDirty = false;
            this.activity.pendingHolder = null;
        }
        // Recorded before super so that onChildDraw can tell a release (state 0) from an active
        // drag.
        this.activity.dragState = i;
        super.onSelectedChanged(viewHolder, i);
    }

    public final void onSwiped(ViewHolder viewHolder, int i) {
    }
}
