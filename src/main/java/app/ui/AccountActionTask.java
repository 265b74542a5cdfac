/*
 * Applies the outcome of an account request to the screen that made it, or restores a text
 * selection in the editor. The kind field picks one of four branches in run(), and target is cast
 * to that branch's type, so a mismatched pair throws ClassCastException. The phone-binding branch
 * saves the number to UserAccount and Database and returns a result to the caller. The two
 * lock-password branches store the password on success, or else show inline help text or an error
 * dialog. run() touches views, so it must run on the main thread.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.settings.adapters.ChangeLockPasswordClickListener;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import app.ui2.DialogDismissListener;
import app.ui2.FolderPasswordDialogListener;
import app.ui2.LockPasswordFragment;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/** Handles a finished request on its target; {@code kind} selects the target type. */
public final class AccountActionTask implements Runnable {
  /**
   * 0 is phone binding, 1 the change-lock-password activity and 2 the editor selection; any other
   * value is treated as a lock-password fragment.
   */
  public final int kind;

  public final Object target;

  public final boolean success;

  /**
   * Bound phone number in kind 0, new lock password in kind 1 and the default branch, and inserted
   * text in kind 2, where it must not be null.
   */
  public final String text;

  /**
   * Server result code for the request branches; in kind 2 it holds the selection start offset.
   */
  public final int code;

  public AccountActionTask(Object target, boolean success, String text, int code, int kind) {
    this.kind = kind;
    this.target = target;
    this.success = success;
    this.text = text;
    this.code = code;
  }

  /**
   * Editor form: kind is fixed to 2, the selection start goes into code and the scroll flag into
   * success, which run() copies to isPasting.
   */
  public AccountActionTask(wm_Editor editor, int selBasic, String text, boolean scrollAligned) {
    this.kind = 2;
    this.target = editor;
    this.code = selBasic;
    this.text = text;
    this.success = scrollAligned;
  }

  public final void run() {
    switch (kind) {
      case 0: {
        wm_AIBindPhoneActivity bindPhoneActivity = (wm_AIBindPhoneActivity) target;
        // Progress is hidden and both buttons are re-enabled on success and failure alike, so a
        // failed attempt can be retried.
        bindPhoneActivity.setProgressVisible(false);
        bindPhoneActivity.submitButton.setEnabled(true);
        bindPhoneActivity.getCodeButton.setEnabled(true);
        if (success) {
          UserAccount account = UserAccount.getInstance();
          // TextUtils.isEmpty treats null and empty alike, so a null number is stored as an empty
          // string rather than null.
          if (!TextUtils.isEmpty(text)) {
            account.mobile = text;
          } else {
            account.mobile = "";
          }
          Database.getInstance().updateField(account.mobile, "mobile");
          // When changing an existing number, the result goes back to the account screen.
          // Otherwise the intent targets the tablet main screen or the editor and carries the AI
          // running type and input flag. -1 is Activity.RESULT_OK, and setResult must come before
          // finish() for the caller to receive it.
          if (bindPhoneActivity.isChangePhone) {
            Intent intent = new Intent(bindPhoneActivity, wm_AccountActivity.class);
            bindPhoneActivity.setResult(-1, intent);
          } else {
            Intent intent;
            if (DisplayUtils.isTablet()) {
              intent = new Intent(bindPhoneActivity, wm_Tablet_MainActivity.class);
            } else {
              intent = new Intent(bindPhoneActivity, wm_EditorActivity.class);
            }

            Bundle bundle = new Bundle();
            bundle.putString("ai_running_type", bindPhoneActivity.runningType);
            bundle.putBoolean("need_show_ai_input", bindPhoneActivity.needShowAiInput);
            intent.putExtras(bundle);
            bindPhoneActivity.setResult(-1, intent);
          }

          bindPhoneActivity.finish();
          Toast.makeText(bindPhoneActivity, bindPhoneActivity.getResources().getString(R.string.phone_bind_succ), Toast.LENGTH_SHORT).show();
        } else if (code == 400) {
          bindPhoneActivity.codeField.setHelperText(bindPhoneActivity.getResources().getString(R.string.verification_error));
        } else if (code == 420) {
          bindPhoneActivity.codeField.setHelperText(bindPhoneActivity.getResources().getString(R.string.phone_has_bind));
        } else {
          bindPhoneActivity.codeField.setHelperText(bindPhoneActivity.getResources().getString(R.string.phone_bind_err));
        }
        break;
      }
      case 1: {
        wm_ChangeLockPasswordActivity changeLockPasswordActivity = (wm_ChangeLockPasswordActivity) target;
        changeLockPasswordActivity.loadingView.setVisibility(View.INVISIBLE);
        if (success) {
          UserAccount.getInstance().setLockPassword(text);
          changeLockPasswordActivity.finish();
        } else if (code == 405) {
          changeLockPasswordActivity.verificationLayout.setHelperText(changeLockPasswordActivity.getString(R.string.password_error3));
        } else {
          // Any failure other than 405 sets backupPaused on the shared SyncScheduler, then opens a
          // dialog whose message depends on hasPassword.
          SyncScheduler.getInstance().backupPaused = true;
          String errMsg2;
          if (changeLockPasswordActivity.hasPassword) {
            errMsg2 = changeLockPasswordActivity.getString(R.string.set_lock_password_err);
          } else {
            errMsg2 = changeLockPasswordActivity.getString(R.string.change_password_err);
          }

          AlertDialog.Builder builder = new AlertDialog.Builder(changeLockPasswordActivity, R.style.alert_dialog_theme);
          builder.setMessage(errMsg2);
          builder.setPositiveButton(changeLockPasswordActivity.getResources().getString(R.string.ok), new ChangeLockPasswordClickListener(changeLockPasswordActivity, 1));
          builder.setNegativeButton(changeLockPasswordActivity.getResources().getString(R.string.cancel), new DialogDismissListener2(12));
          builder.show();
        }
        break;
      }
      case 2: {
        wm_Editor editor = (wm_Editor) target;
        // Selects the inserted text from code to code plus its length; for example, code 10 and
        // text "abc" select 10 to 13.
        editor.setSafeSelection(code, code + text.length());
        editor.requestFocus();
        editor.isPasting = success;
        editor.scrollToSelection(true);
        break;
      }
      // Same flow as kind 1 but on a fragment: success returns to the previous screen instead of
      // finishing an activity. The dialog uses requireContext(), which throws if the fragment is
      // detached.
      default: {
        LockPasswordFragment lockPasswordFragment = (LockPasswordFragment) target;
        lockPasswordFragment.loadingView.setVisibility(View.INVISIBLE);
        int errorMessageResId;
        if (success) {
          UserAccount.getInstance().setLockPassword(text);
          lockPasswordFragment.returnToPrevious();
        } else if (code == 405) {
          lockPasswordFragment.verificationLayout.setHelperText(lockPasswordFragment.getString(R.string.password_error3));
        } else {
          SyncScheduler.getInstance().backupPaused = true;
          if (lockPasswordFragment.hasPassword) {
            errorMessageResId = R.string.set_lock_password_err;
          } else {
            errorMessageResId = R.string.change_password_err;
          }

          String errMsg = lockPasswordFragment.getString(errorMessageResId);
          AlertDialog.Builder builder = new AlertDialog.Builder(lockPasswordFragment.requireContext(), R.style.alert_dialog_theme);
          builder.setMessage(errMsg);
          builder.setPositiveButton(lockPasswordFragment.getResources().getString(R.string.ok), new FolderPasswordDialogListener(lockPasswordFragment, 1));
          builder.setNegativeButton(lockPasswordFragment.getResources().getString(R.string.cancel), new DialogDismissListener(20));
          builder.show();
        }
        break;
      }
    }
  }
}
