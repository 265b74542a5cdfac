/*
 * Handles taps in the table activity: mode 0 asks for the table data, and any other mode finishes
 * the activity.
 */
package app.ui;

import android.view.View;

import co.renbevio.android.activities.wm_TableActivity;

/** Click handler for the table activity: requests the table data, or closes the activity. */
public final class TableClickListener implements View.OnClickListener {
  public final int mode;
  public final wm_TableActivity activity;

  public TableClickListener(wm_TableActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      case 0:
        // Nothing is requested before the page has loaded. The request is an ActionRunnable in
        // mode 4 whose TableDataCallback holds a DISMISS-mode focus listener.
        if (this.activity.pageLoaded) {
          this.activity.runOnUiThread(new ActionRunnable(this.activity, TableBridge.READ_TABLE, new TableDataCallback(this.activity, new TableFocusChangeListener(this.activity, TableFocusChangeListener.DISMISS), 0), 4));
        }
        return;
      default:
        this.activity.finish();
        return;
    }
  }
}
