/*
 * Handles button clicks on dialogs of wm_MainActivity, choosing one of fourteen handlers by kind.
 * Most close action mode and then open the subscribe screen, dismiss or cancel the dialog, or open
 * settings. Kind 1 calls removeAll("1") inside a database transaction, kind 9 chains a second
 * dialog about the folder password, and that dialog's positive button uses kind 13, which stores a
 * flag and opens the reset page in a custom tab.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.wm_MainActivity;

import app.editor2.GroupManager;
import app.sync.Database;
import app.theme.ThemeManager;

import java.util.Objects;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final wm_MainActivity activity;

  public MainDialogClickListener(wm_MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  private void onClickInternal(DialogInterface dialog, int which) {
    int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
    activity.setActionMode(false);
    activity.openSubscribe();
  }

  private void onClickInternal2(DialogInterface dialog, int which) {
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.setActionMode(false);
      GroupManager manager = GroupManager.getInstance();
      androidx.constraintlayout.core.state.b cb = 
        new androidx.constraintlayout.core.state.b(13);
      // runs the removal inside a database transaction
      Database db = Database.getInstance();
      // If removeAll throws, the transaction ends with false and the error is rethrown, so
      // notifyChanged is reached only after endTransaction(true).
      db.beginTransaction();
      try {
        db.removeAll("1");
      } catch (Throwable e) {
        db.endTransaction(false);
        throw e;
      }
      db.endTransaction(true);
      manager.notifyChanged(cb);
  }

  private void onClickInternal3(DialogInterface dialog, int which) {
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.setActionMode(false);
      dialog.dismiss();
  }

  private void onClickInternal4(DialogInterface dialog, int which) {
      wm_MainActivity activity = this.activity;
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      BaseActivity.hideFabAnimated(activity.addButton);
      activity.launchActivity(activity, wm_SettingsActivity.class, 802);
  }

  private void onClickInternal5(DialogInterface dialog, int which) {
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.openSubscribe();
  }

  private void onClickInternal6(DialogInterface dialog, int which) {
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.setActionMode(false);
      // cancel rather than dismiss, so a cancel listener set on the dialog also runs before it
      // closes.
      dialog.cancel();
  }

  private void onClickInternal7(DialogInterface dialog, int which) {
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.openSubscribe();
  }

  private void onClickInternal8(DialogInterface dialog, int which) {
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.setActionMode(false);
      activity.openSubscribe();
  }

  private void onClickInternal9(DialogInterface dialog, int which) {
    // Each mode is left only when it is active, so the subscribe screen opens from either mode or
    // from neither.
    if (activity.actionMode) {
      activity.setActionMode(false);
    }
    if (activity.tagSelectMode) {
      activity.setTagSelectMode(false);
    }
    activity.openSubscribe();
  }

  private void onClickInternal10(DialogInterface dialog, int which) {
      wm_MainActivity activity = this.activity;
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.postToMainLooper();
      AlertDialog.Builder builder = 
      new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
      String msg = activity.getString(R.string.reset_folder_password);
      builder.setMessage(msg);
      String loginNow = activity.getString(R.string.login_now);
      // The positive button gets kind 13, which no case lists, so onClick routes it to the default
      // handler that opens the password reset page.
      MainDialogClickListener listener = 
        new MainDialogClickListener(activity, 13);
      builder.setPositiveButton(loginNow, listener);
      builder.setNegativeButton(activity.getString(R.string.cancel), new DialogDismissListener(25));
      AlertDialog alertDialog = builder.create();
      // The show listener and window background are set before show(), so the dialog appears
      // already themed; requireNonNull makes a missing window fail here with NullPointerException.
      DialogShowListener showListener = new DialogShowListener(alertDialog, 13);
      alertDialog.setOnShowListener(showListener);
      Window window = alertDialog.getWindow();
      Objects.requireNonNull(window);
      ColorDrawable drawable = new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor());
      window.setBackgroundDrawable(drawable);
      alertDialog.show();
  }

  private void onClickInternal11(DialogInterface dialog, int which) {
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.setActionMode(false);
      dialog.dismiss();
  }

  private void onClickInternal12(DialogInterface dialog, int which) {
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      activity.setActionMode(false);
      dialog.dismiss();
  }

  private void onClickInternal13(DialogInterface dialog, int which) {
    int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
    activity.openSubscribe();
  }

  // Opens the folder password reset page
  private void onClickInternal14(DialogInterface dialog, int which) {
      wm_MainActivity activity = this.activity;
      int defaultFlag = wm_MainActivity.NO_REQUEST_CODE;
      // The flag "1" is stored under forget_folder_password before the page opens, and
      // FLAG_ACTIVITY_NEW_TASK on the wrapped intent starts the tab as its own task.
      Database.getInstance().setValue("1", "forget_folder_password");
      CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
      intent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri = Uri.parse("https://account.example/reset-folder-password");
      intent.launchUrl(activity, uri);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Kinds 0 to 12 map one to one; 13 and any other value reach the reset-page handler.
    switch (kind) {
      case 0:
      this.onClickInternal(dialog, which);
      break;
      case 1:
      this.onClickInternal2(dialog, which);
      break;
      case 2:
      this.onClickInternal3(dialog, which);
      break;
      case 3:
      this.onClickInternal4(dialog, which);
      break;
      case 4:
      this.onClickInternal5(dialog, which);
      break;
      case 5:
      this.onClickInternal6(dialog, which);
      break;
      case 6:
      this.onClickInternal7(dialog, which);
      break;
      case 7:
      this.onClickInternal8(dialog, which);
      break;
      case 8:
      this.onClickInternal9(dialog, which);
      break;
      case 9:
      this.onClickInternal10(dialog, which);
      break;
      case 10:
      this.onClickInternal11(dialog, which);          
      break;
      case 11:
      this.onClickInternal12(dialog, which);
      break;
      case 12:
      this.onClickInternal13(dialog, which);
      break;
      default:
      this.onClickInternal14(dialog, which);
    }
  }
}
