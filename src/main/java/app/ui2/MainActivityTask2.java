/*
 * A Runnable bound to the main activity that runs one session or message action, chosen by kind.
 * Kinds 0 and 5 empty the in-memory groups, sheet maps, attachment cache, display settings and
 * sync state, then open login. Kind 5 also logs out and clears the database, while only kind 0
 * resets the download state. Kind 1 applies pending sheets, kinds 3 and 4 report a failed export,
 * and kind 2 and the default show themed alert dialogs.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.AttachmentCache;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DownloadState;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.Objects;

public final class MainActivityTask2 implements Runnable {
    public final wm_Tablet_MainActivity activity;
    /**
     * Chooses the branch in run; any value outside 0 to 5 shows the storage-full dialog.
     */
    public final int kind;

    public MainActivityTask2(wm_Tablet_MainActivity targetActivity, int type) {
        this.kind = type;
        this.activity = targetActivity;
    }

    @Override
    public final void run() {
        wm_Tablet_MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
                // The shared stores are emptied before resetSheetsAndEditor and openLogin run, so
                // the activity's reset happens after the data is gone.
                GroupManager.getInstance().reset();
                SheetStore.getInstance().sheets.clear();
                SheetStore.getInstance().sheetsByGuid.clear();
                SheetStore.getInstance().pendingSheets.clear();
                AttachmentCache.getInstance().clearAll();
                DisplaySettings.getInstance().reset();
                SyncScheduler.getInstance().resetState();
                DownloadState.getInstance().reset();
                // The flag is set before resetSheetsAndEditor, which receives false here and true
                // in kind 5.
                activity.deleteAccount = false;
                activity.resetSheetsAndEditor(false);
                activity.openLogin();
                break;
            }
            case 1: {
                int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
                activity.applyPendingSheets();
                break;
            }
            case 2: {
                int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
                wm_Tablet_MainActivity mainActivity = activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.alert_dialog_theme);
                builder.setMessage(mainActivity.getString(R.string.reset_folder_password));
                // Login-now is handled by MainDialogClickListener with kind 3, while cancel only
                // dismisses.
                builder.setPositiveButton(mainActivity.getString(R.string.login_now), new MainDialogClickListener(mainActivity, 3));
                builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogDismissListener(4));
                AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogButtonColorizer(alert, 10));
                Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                activity.showDialog(alert);
                break;
            }
            case 3: {
                int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
                // Kind 3 also hides the loading indicator and builds the toast directly; kind 4
                // only shows the message through the activity's own showToast.
                activity.display_loading(false);
                Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show();
                break;
            }
            case 4: {
                int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
                activity.showToast(R.string.export_failed);
                break;
            }
            case 5: {
                int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
                // Logout comes first, before the database and the in-memory stores are cleared.
                UserAccount.getInstance().logout();
                Database.getInstance().clearAll();
                GroupManager.getInstance().reset();
                SheetStore.getInstance().sheets.clear();
                SheetStore.getInstance().sheetsByGuid.clear();
                SheetStore.getInstance().pendingSheets.clear();
                AttachmentCache.getInstance().clearAll();
                DisplaySettings.getInstance().reset();
                SyncScheduler.getInstance().resetState();
                // Unlike kind 0, this kind leaves DownloadState as it is and sets deleteAccount to
                // true.
                activity.deleteAccount = true;
                activity.resetSheetsAndEditor(true);
                activity.openLogin();
                break;
            }
            default: {
                int i = wm_Tablet_MainActivity.DEFAULT_FLAG;
                wm_Tablet_MainActivity mainActivity = activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.alert_dialog_theme);
                builder.setMessage(R.string.import_renbevio_space_full);
                // The only button is OK, and it just dismisses.
                builder.setPositiveButton(R.string.ok, new DialogDismissListener(9));
                AlertDialog alert = builder.create();
                alert.setOnShowListener(new DialogButtonColorizer(alert, 14));
                Objects.requireNonNull(alert.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                activity.showDialog(alert);
                break;
            }
        }
    }
}
