/*
 * Adjusts the table activity's layout when the keyboard height changes. The activity resizes for a
 * nonzero height, and the bottom panel collapses when the height drops to zero.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import app.editor.KeyboardHeightListener;

import co.renbevio.android.activities.wm_TableActivity;

/** Reacts to keyboard height changes in the table activity. */
public final class TableFocusChangeListener implements KeyboardHeightListener {
  /** Mode used when the table data is requested. */
  public static final int DISMISS = 2;

  public final int mode;
  public final wm_TableActivity activity;

  public TableFocusChangeListener(wm_TableActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public void onHeightChanged(int heightPx, boolean keyboardVisible) {
    if (keyboardVisible && activity.webView.isFocused()) {
      activity.adjustForKeyboard(heightPx);
    } else if (heightPx == 0) {
      if (activity.bottomPanel != null) {
        activity.bottomPanel.setVisibility(View.GONE);
        LinearLayout.LayoutParams ctl = (LinearLayout.LayoutParams) activity.bottomPanel.getLayoutParams();
        // The params are reapplied only when the height isn't already 0, but the root layout is
        // asked to lay out again in every case.
        if (ctl.height != 0) {
          ctl.height = 0;
          activity.bottomPanel.setLayoutParams(ctl);
        }
      }
      activity.rootLayout.requestLayout();
    } else {
      // Any nonzero height that missed the first branch, because the keyboard flag is false or the
      // web view lacks focus, is also passed to adjustForKeyboard.
      activity.adjustForKeyboard(heightPx);
    }
  }
}
