/*
 * Finishes a sheet-list refresh only if the fragment is still attached and the refresh is still
 * the latest one for the current query.
 */
package app.ui;

import android.text.TextUtils;

import app.editor2.ActionCallback;
import app.sync.SyncScheduler;
import app.ui2.SheetFragment;

/** Refreshes a {@link SheetFragment} when the request it was made for is still the current one. */
public final class FragmentRefreshCallback implements ActionCallback {
  public final Object target;

  public final long requestId;

  public final String tag;

  public FragmentRefreshCallback(Object target, long requestId, String tag) {
    this.target = target;
    this.requestId = requestId;
    this.tag = tag;
  }

  @Override
  public void onDone() {
    SheetFragment frag = (SheetFragment) target;
    // refreshSeq and currentQuery guard against stale results; TextUtils.equals treats two nulls
    // as equal.
    if (frag.isAdded() && requestId == frag.refreshSeq && TextUtils.equals(tag, frag.currentQuery)) {
      frag.scrollToCurrent();
      if (frag.openDefaultSheet()) {
        frag.hideLoading();
      }

      frag.updateSearchBar();
      frag.updateSettingsMenu();
      frag.updateEditMenu();
      frag.updateListMargins();
    }
  }

  public boolean isStillValid() {
    // Casts target to SyncScheduler, while onDone casts it to SheetFragment, so one instance can
    // serve only one of the two.
    return ((SyncScheduler) target).isCurrentSession(requestId, tag);
  }
}
