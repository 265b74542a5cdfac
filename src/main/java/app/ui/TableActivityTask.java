/*
 * Runs one of three actions on a table screen: reveal its content, ask whether to keep or discard
 * unsaved changes, or close the screen.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_TableActivity;

/** UI action on a {@link wm_TableActivity}, selected by {@code action}. */
public final class TableActivityTask implements Runnable {
  public final int action;

  public final wm_TableActivity activity;

  public TableActivityTask(wm_TableActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  public final void run() {
    int action = this.action;
    wm_TableActivity activity = this.activity;
    switch (action) {
      case 0:
        activity.contentView.setVisibility(View.VISIBLE);
        break;
      case 1:
        // Keep is the negative button and discard the positive one; the empty title leaves only
        // the warning message.
        new AlertDialog.Builder(activity).setTitle("").setMessage(
            activity.getString(R.string.table_save_warn))
            .setNegativeButton(
                R.string.table_btn_keep, new DialogDismissListener2(3)
            )
            .setPositiveButton(
                R.string.table_btn_discard, new DialogClickListener3(4, activity)
            )
            .show();
        break;
      // Any action other than 0 or 1 finishes the activity.
      default:
        activity.finish();
    }
  }
}
