/*
 * Pre-draw hook that unregisters itself on its first call, then posts a PreferenceUpdateTask in
 * mode 1 to the group list, to run after 5000 ms.
 */
package app.ui;

import android.view.ViewTreeObserver;

import co.renbevio.android.activities.wm_MainActivity;

public final class PreDrawOnceListener implements ViewTreeObserver.OnPreDrawListener {

  public final wm_MainActivity activity;
  public final ViewTreeObserver observer;

  public PreDrawOnceListener(wm_MainActivity activity, ViewTreeObserver observer) {
    this.activity=activity;
    this.observer=observer;

  }

  @Override
  public boolean onPreDraw() {
    ViewTreeObserver tree = observer;
    // Removing a listener from a dead observer throws, hence the isAlive check.
    if(tree.isAlive()) {
      tree.removeOnPreDrawListener(this);
    }
    activity.groupList.postDelayed(new PreferenceUpdateTask(1), 5000);
    // Returning true lets the current draw go ahead.
    return true;
  }
}
