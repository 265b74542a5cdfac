/*
 * Lets the user long-press and drag editable tag rows up or down to reorder them; swiping is off.
 * Each move shifts the tag within the fragment's visibleTags list, tells its adapter and sets
 * pendingSave. The order is saved when the drag ends, or earlier when a different row starts
 * dragging. A refresh flagged during the drag runs once the dragged row is released.
 */
package app.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Tag;

public final class DragReorderCallback extends ItemTouchHelper.SimpleCallback {

    public final TagDialogFragment adapter;

    public DragReorderCallback(TagDialogFragment adapter) {
        // Drag directions are up and down; the swipe directions are 0.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getBindingAdapterPosition();
        // Rows that fail isEditableTagAt return no flags, so they can't be picked up.
        if (TagDialogFragment.isEditableTagAt(adapter, position)) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }
        return 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        int fromPos = from.getBindingAdapterPosition();
        int toPos = to.getBindingAdapterPosition();

        // Both positions must be editable, so a tag never lands on a non-editable row's position.
        // Example: visibleTags [a, b, c] moved from 0 to 2 becomes [b, c, a].
        if (TagDialogFragment.isEditableTagAt(adapter, fromPos) && TagDialogFragment.isEditableTagAt(adapter, toPos)) {
            Tag removed = (Tag) adapter.visibleTags.remove(fromPos);
            adapter.visibleTags.add(toPos, removed);
            adapter.adapter.notifyItemMoved(fromPos, toPos);
            adapter.pendingSave = true;
            return true;
        }
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // No-op — swipe is disabled
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // If another holder is still recorded when a new drag starts, its order is saved
            // first.
            if (adapter.activeHolder != null && adapter.activeHolder != viewHolder) {
                adapter.saveTagOrder();
            }
            adapter.activeHolder = viewHolder;
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Only the recorded holder triggers the save. refreshPending is reset before
        // refreshTagList runs, so the refresh happens once.
        if (adapter.activeHolder == viewHolder) {
            adapter.activeHolder = null;
            adapter.saveTagOrder();
            if (adapter.refreshPending) {
                adapter.refreshPending = false;
                adapter.refreshTagList();
            }
        }
    }
}
