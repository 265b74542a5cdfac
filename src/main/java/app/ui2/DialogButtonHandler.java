/*
 * Responds to button clicks in the group list's dialogs and picks the action by kind. Kinds 0 and
 * 2 both open the subscription page. Kind 1 builds a second, stronger confirmation for emptying
 * the trash, and any other kind is that confirmation's positive action. The two steps chain: the
 * kind 1 click creates a new handler with kind 3, which the second dialog's button then uses.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AlertDialog;

import app.ui.DialogDismissListener2;
import app.editor2.GroupManager;
import app.sync.Database;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.Objects;

/**
 * Consolidated DialogInterface.OnClickListener for dialog button callbacks.
 */
public final class DialogButtonHandler implements DialogInterface.OnClickListener {
    public final GroupFragment owner;
    public final int kind;

    public DialogButtonHandler(GroupFragment targetFragment, int type) {
        this.kind = type;
        this.owner = targetFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) owner.requireActivity();
                activity.openSubscribePage();
                dialog.dismiss();
                break;
            }
            case 1: {
                //clean trash dialog
                GroupFragment f = owner;
                AlertDialog.Builder builder = new AlertDialog.Builder(f.requireActivity());
                builder.setTitle(R.string.clean_trash);
                builder.setMessage(R.string.empty_trash_warning2);
                // Kind 3 reaches the default branch, which does the actual clearing.
                builder.setPositiveButton(R.string.empty_trash_confirm, new DialogButtonHandler(f, 3));
                builder.setNegativeButton(R.string.cancel, new DialogDismissListener2(26));
                AlertDialog dialog_clean = builder.create();
                dialog_clean.setOnShowListener(new DialogButtonColorizer(dialog_clean, 4));
                Objects.requireNonNull(dialog_clean.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                f.showDialog(dialog_clean);
                dialog.dismiss();
                break;
            }
            case 2: {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) owner.requireActivity();
                activity.openSubscribePage();
                dialog.dismiss();
                break;
            }
            default: {
                //perform clean trash action inside a transaction, then reload the groups
                GroupFragment f = owner;
                // When the activity is not ready, nothing is cleared and the click has no effect.
                if (f.isActivityReady()) {
                    GroupManager manager = GroupManager.getInstance();
                    MainFragmentListener listener = new MainFragmentListener(f, 5);
                    Database db = Database.getInstance();
                    db.beginTransaction();
                    // If clearGroup throws, the transaction is ended with false and the error is
                    // rethrown. This means endTransaction(true) and the notify step run only after
                    // a normal return.
                    try {
                        db.clearGroup("1");
                    } catch (Throwable e) {
                        db.endTransaction(false);
                        throw e;
                    }
                    db.endTransaction(true);
                    // MainFragmentListener kind 5 is notified only after the transaction has ended
                    // with true.
                    manager.notifyChanged(listener);
                }
                break;
            }
        }
    }
}
