/*
 * Adds drag-to-reorder to the sheet list. Long-press dragging is disabled, and items move only
 * while the owner allows removing the current item. onMove swaps entries in SheetStore's shared
 * list and in the adapter and records the target holder on the owner. onSelectedChanged records
 * the action state, and onChildDraw detects the end of a drag and saves the ranks once.
 */
package app.ui2;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.UserAccount;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.Collections;

public final class SheetDragCallback extends ItemTouchHelper.Callback {
	public final SheetFragment	owner;

	public SheetDragCallback(SheetFragment owner) { this.owner = owner; }

	@Override public boolean isLongPressDragEnabled() { return false; }

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		if (!owner.canRemoveCurrent()) return 0;
		// Allows vertical moves only. The swipe flags are 0, so onSwiped is never triggered.
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView,
			RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// Adapter positions are used directly as indices into SheetStore's sheets list, so the two
		// must stay aligned.
		int fromPos = source.getAdapterPosition(), toPos = target.getAdapterPosition();
		Sheet fromItem = SheetStore.getInstance().getSheetAt(fromPos);
		Sheet toItem = SheetStore.getInstance().getSheetAt(toPos);
		boolean subscribed = UserAccount.getInstance().isSubscribed();
		// Without a subscription, any two sheets can swap, including across the pinned boundary.
		if (!subscribed) {
			owner.selectedHolder = target;
			Collections.swap(SheetStore.getInstance().sheets, fromPos, toPos);
			owner.adapter.notifyItemMoved(fromPos, toPos);
			return true;
		}
		// subscribers may only reorder within the pinned or the unpinned sheets
		if (fromItem != null && toItem != null
				&& ((fromItem.pinned && toItem.pinned)
					|| (!fromItem.pinned && !toItem.pinned))) {
			owner.selectedHolder = target;
			Collections.swap(SheetStore.getInstance().sheets, fromPos, toPos);
			owner.adapter.notifyItemMoved(fromPos, toPos);
			return true;
		}
		// A pinned/unpinned mix or a missing sheet refuses the move, so the dragged row stays
		// where it is.
		return false;
	}

	@Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int dir) {}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		owner.dragState = actionState;
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
			float dX, float dY, int actionState, boolean isCurrentlyActive) {
		// a finished drag: save the new order
		if (!isCurrentlyActive && owner.dragState == ItemTouchHelper.ACTION_STATE_IDLE
				&& owner.selectedHolder != null) {
			owner.selectedHolder.getAdapterPosition();
			viewHolder.getAdapterPosition();
			// Ranks are saved only when the owner is attached and its activity reports ready.
			// selectedHolder is cleared either way, so one drag leads to at most one save attempt.
			if (owner.isAdded() && ((wm_Tablet_MainActivity) owner.requireActivity()).isReady())
				SheetStore.getInstance().saveSheetRanks(new SettingsItem(21));
			owner.selectedHolder = null;
		}
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}
}
