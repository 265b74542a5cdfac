/*
 * Toggles the main screen's extended add button with scrolling: any vertical movement shrinks it,
 * and it extends again only when scrolling stops with the list at its very top.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.wm_MainActivity;

public final class MainScrollListener extends RecyclerView.OnScrollListener {
  public final wm_MainActivity activity;

  public MainScrollListener(wm_MainActivity activity) {
    this.activity = activity;
  }

  // Extends the add button again once the list is idle at the top
  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
    if (newState == RecyclerView.SCROLL_STATE_IDLE
        && !activity.addButton.isExtended()) {
      // An offset of exactly 0 means the list is at its top; stopping at offset 1 or more leaves
      // the button shrunk.
      if (recyclerView.computeVerticalScrollOffset() == 0) {
        activity.addButton.extend();
      }
    }
    super.onScrollStateChanged(recyclerView, newState);
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    if (dy != 0 && activity.addButton.isExtended()) {
      activity.addButton.shrink();
    }
    super.onScrolled(recyclerView, dx, dy);
  }
}
