/*
 * ItemTouchHelper callback for reordering the sheet list by dragging up or down; swiping does
 * nothing and long-press dragging is off. Each accepted move swaps two entries directly in
 * SheetStore's sheets list and notifies the fragment's adapter. Once the drag returns to the idle
 * state after a move, the new order is saved through SheetStore.saveSheetRanks.
 */
package app.ui;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.UserAccount;

import java.util.Collections;

public final class ReorderTouchCallback extends ItemTouchHelper.Callback {
  public final SheetListFragment adapter;

  public ReorderTouchCallback(SheetListFragment adapter) {
    this.adapter=adapter;

  }

  @Override public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // Returning 0 disables dragging whenever the fragment reports that sorting is not possible.
    if(!adapter.canSort()) return 0;

    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
  }

  @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    int from = viewHolder.getAdapterPosition();
    int to = target.getAdapterPosition();

    Sheet m2 = SheetStore.getInstance().getSheetAt(from);
    Sheet mS1 = SheetStore.getInstance().getSheetAt(to);
    // For subscribed users, a move is refused if either sheet is missing or exactly one of the two
    // is pinned. So pinned to unpinned returns false, while pinned to pinned proceeds; for other
    // users no such check applies.
    if((UserAccount.getInstance().isSubscribed())){
      if((((m2 == null) || (mS1 == null)) || (!(m2.pinned && mS1.pinned)) && ((m2.pinned || mS1.pinned)))) {
        return false;
      }
    }
    // Remembers the last drop target so onChildDraw knows a move happened and the ranks need
    // saving.
    adapter.viewHolder= target;
    Collections.swap(SheetStore.getInstance().sheets, from, to);
    adapter.adapter.notifyItemMoved(from, to);
    return true;
  }

  @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

  }

  @Override public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    // Stores the action state; 0 is ItemTouchHelper.ACTION_STATE_IDLE, which onChildDraw treats as
    // the end of the drag.
    adapter.position = actionState;
    super.onSelectedChanged(viewHolder, actionState);
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    // Saves only once the drag is idle and a move was recorded; clearing viewHolder afterwards
    // stops later draws from saving again.
    if(!isCurrentlyActive&&adapter.position==0) {
      if(adapter.viewHolder!=null) {
        int mId = adapter.viewHolder.getAdapterPosition();
        int mS = viewHolder.getAdapterPosition();
        SheetStore.getInstance().saveSheetRanks(new androidx.constraintlayout.core.state.b(19));
        adapter.viewHolder=null;
      }
    }
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }
}
