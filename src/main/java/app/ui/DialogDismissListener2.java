/*
 * Serves as the button click handler for alert dialogs, with one class shared by many screens; the
 * action number decides whether a click cancels the dialog, dismisses it or leaves it alone.
 * Cancel differs from dismiss in that it first runs the dialog's cancel listener, if one is set,
 * and then closes. Any action above 28 or below 0 falls to the default and cancels.
 */
package app.ui;

import android.content.DialogInterface;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_AccountDeleteActivity;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.activities.wm_TableActivity;

import app.sync.AttachmentCache;

public final class DialogDismissListener2 implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction; ClickableLinkSpan passes 11 for its reset-folder-password dialog.
     */
    public final int action;

    public DialogDismissListener2(int action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The which argument i is not read, so one instance behaves the same on a positive,
        // negative or neutral button.
        switch(this.action) {
            case 0:
                // Action 0 closes without notifying a cancel listener.
                dialogInterface.dismiss();
                return;
            case 1: {
                int flag = wm_SheetsActivity.NO_FLAGS;
                // Actions 1, 2, 4, 5 and 7 through 16 all cancel, so a cancel listener on the
                // dialog runs for each of them.
                dialogInterface.cancel();
                return;
            }
            case 2: {
                int flag = wm_SheetsActivity.NO_FLAGS;
                dialogInterface.cancel();
                return;
            }
            case 3: {
                // Action 3 dismisses, like action 0.
                int flag = wm_TableActivity.DEFAULT_FLAG;
                dialogInterface.dismiss();
                return;
            }
            case 4: {
                int flag = wm_AccountActivity.NONE;
                dialogInterface.cancel();
                return;
            }
            case 5: {
                int flag = wm_AccountActivity.NONE;
                dialogInterface.cancel();
                return;
            }
            // Actions 6, 17 and 18 leave the dialog alone; a button added through
            // AlertDialog.Builder still closes its dialog after this method returns, without
            // calling the cancel listener.
            case 6: {
                int flag = wm_AccountActivity.NONE;
                return;
            }
            case 7: {
                int flag = wm_AccountActivity.NONE;
                dialogInterface.cancel();
                return;
            }
            case 8: {
                int flag = wm_AccountDeleteActivity.NONE;
                dialogInterface.cancel();
                return;
            }
            case 9: {
                int flag = wm_AccountDeleteActivity.NONE;
                dialogInterface.cancel();
                return;
            }
            case 10: {
                int flag = wm_AccountMoreActivity.NONE;
                dialogInterface.cancel();
                return;
            }
            case 11: {
                int flag = wm_ChangeLockPasswordActivity.NONE;
                dialogInterface.cancel();
                return;
            }
            case 12: {
                int flag = wm_ChangeLockPasswordActivity.NONE;
                dialogInterface.cancel();
                return;
            }
            case 13: {
                int flag = wm_InviteActivity.requestCode;
                dialogInterface.cancel();
                return;
            }
            case 14: {
                int flag = wm_ShowActivity.requestCode;
                dialogInterface.cancel();
                return;
            }
            case 15: {
                int flag = wm_ShowActivity.requestCode;
                dialogInterface.cancel();
                return;
            }
            case 16: {
                int flag = wm_SubscribeActivity.defaultCode;
                dialogInterface.cancel();
                return;
            }
            case 17: {
                int flag = wm_SubscribeActivity.defaultCode;
                return;
            }
            case 18: {
                // Only reads the AttachmentCache singleton; the dialog closes on its own, as with
                // action 6.
                AttachmentCache cache = AttachmentCache.instance;
                return;
            }
            // Actions 19, 20 and 22 through 28 dismiss; 21 is the only one in this range that
            // cancels.
            case 19:
                dialogInterface.dismiss();
                return;
            case 20:
                dialogInterface.dismiss();
                return;
            case 21:
                dialogInterface.cancel();
                return;
            case 22:
                dialogInterface.dismiss();
                return;
            case 23:
                dialogInterface.dismiss();
                return;
            case 24:
                dialogInterface.dismiss();
                return;
            case 25:
                dialogInterface.dismiss();
                return;
            case 26:
                dialogInterface.dismiss();
                return;
            case 27:
                dialogInterface.dismiss();
                return;
            case 28:
                dialogInterface.dismiss();
                return;
            default:
                // Any action without its own case cancels.
                dialogInterface.cancel();
        }
    }
}
