/*
 * Reacts to scrolling of a SheetListFragment list: it asks the hosting wm_SheetsActivity to update
 * its add button, hides the search input when a drag starts and hides the keyboard on large scroll
 * steps.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.activities.wm_SheetsActivity;

public final class SheetsScrollListener extends RecyclerView.OnScrollListener {
  public final SheetListFragment fragment;

  public SheetsScrollListener(SheetListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      SheetListFragment fragment = this.fragment;
      // The update runs when scrolling becomes idle (state 0) or the list is at offset 0, and only
      // outside the action menu and selection mode and when the host is a wm_SheetsActivity.
      if ((newState == 0 || recyclerView.computeVerticalScrollOffset() == 0)
          && !fragment.actionMenuOpen
          && !fragment.selectionMode
          && fragment.getActivity() instanceof wm_SheetsActivity) {
        wm_SheetsActivity activity = (wm_SheetsActivity) fragment.getActivity();
        activity.updateFabVisibility();
      }
      // State 1 is a drag by the user; settling and idle states leave the search input alone.
      if (newState == 1) {
        fragment.hideSearchInput();
      }
      super.onScrollStateChanged(recyclerView, newState);
  }

  @Override
  public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    super.onScrolled(recyclerView, dx, dy);
    // Steps larger than 50 pixels in either direction hide the keyboard: dy of -60 does, dy of 30
    // does not.
    if (Math.abs(dy) > 50) {
      fragment.hideKeyboard();
    }
  }
}
