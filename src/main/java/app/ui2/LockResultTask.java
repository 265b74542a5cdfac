/*
 * Applies the outcome of a lock or remove-lock request in the tablet main activity: mode 0 handles
 * a lock result and any other mode a remove-lock result. On success the returned items go to
 * GroupManager; on failure an optional reset of the sync timer comes before an error dialog, and
 * the remove-lock path also confirms success with a dialog. Every dialog is built the same way:
 * themed builder, OK button, button colorizer on show, window background from the current theme,
 * then shown through the activity.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import app.editor2.GroupManager;
import app.sync.SyncScheduler;
import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Objects;

public final class LockResultTask implements Runnable {

    /**
     * Selects the branch in run: 0 for lock, any other value, negatives included, for remove-lock.
     */
    public final int mode;

    public final wm_Tablet_MainActivity activity;

    public final boolean success;

    /**
     * Passed unchanged to GroupManager.updateGroups on success and not read on failure.
     */
    public final ArrayList items;

    public final boolean resetTimer;

    public LockResultTask(wm_Tablet_MainActivity activity, boolean success, ArrayList items, boolean resetTimer, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.success = success;
        this.items = items;
        this.resetTimer = resetTimer;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                wm_Tablet_MainActivity activity = this.activity;
                boolean success = this.success;
                ArrayList items = this.items;
                boolean resetTimer = this.resetTimer;
                int requestCode = wm_Tablet_MainActivity.NO_PERMISSION_ACTION;
                // A successful lock updates the groups and shows nothing; only a failure reaches
                // the dialog below.
                if (success) {
                    GroupManager.getInstance().updateGroups(items, null, null);
                    return;
                }
                // lastMetadataSyncTime is reset only on failure, and only when the caller asked for it. A
                // success never touches it.
                if (resetTimer) {
                    SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                builder.setMessage(activity.getString(R.string.lock_failed));
                builder.setPositiveButton(activity.getString(R.string.ok), new DialogDismissListener(8));
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogButtonColorizer(dialog, 12));
                Window window = dialog.getWindow();
                // requireNonNull throws NullPointerException before any background is set if the
                // dialog has no window.
                Objects.requireNonNull(window);
                // The color is read once, when the dialog is built, so a later theme change does
                // not recolor a dialog that is already open.
                window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                activity.showDialog(dialog);
                return;
            default:
                wm_Tablet_MainActivity activity2 = this.activity;
                boolean success2 = this.success;
                ArrayList items2 = this.items;
                boolean resetTimer2 = this.resetTimer;
                int requestCode2 = wm_Tablet_MainActivity.NO_PERMISSION_ACTION;
                // Unlike the lock path, a successful remove-lock both updates the groups and tells
                // the user with its own dialog.
                if (success2) {
                    GroupManager.getInstance().updateGroups(items2, null, null);
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(activity2, R.style.alert_dialog_theme);
                    builder2.setMessage(activity2.getString(R.string.removelock_succ));
                    builder2.setPositiveButton(activity2.getString(R.string.ok), new DialogDismissListener(10));
                    AlertDialog dialog2 = builder2.create();
                    dialog2.setOnShowListener(new DialogButtonColorizer(dialog2, 15));
                    Window window2 = dialog2.getWindow();
                    Objects.requireNonNull(window2);
                    window2.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    activity2.showDialog(dialog2);
                    return;
                }
                // Same conditional timer reset as the lock failure branch, skipped when resetTimer
                // is false.
                if (resetTimer2) {
                    SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                }
                AlertDialog.Builder builder3 = new AlertDialog.Builder(activity2, R.style.alert_dialog_theme);
                builder3.setMessage(activity2.getString(R.string.removelock_failed));
                builder3.setPositiveButton(activity2.getString(R.string.ok), new DialogDismissListener(11));
                AlertDialog dialog3 = builder3.create();
                dialog3.setOnShowListener(new DialogButtonColorizer(dialog3, 16));
                Window window3 = dialog3.getWindow();
                Objects.requireNonNull(window3);
                window3.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                activity2.showDialog(dialog3);
                return;
        }
    }
}
