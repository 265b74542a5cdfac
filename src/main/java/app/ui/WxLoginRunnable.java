/*
 * Reports the outcome of a lock or lock-removal request on the main activity. On success, both
 * modes push items into GroupManager; mode 0 stays silent on success, while any other mode
 * confirms with a dialog. Each failure path first zeroes SyncScheduler's lastMetadataSyncTime when
 * clearLock is true, then shows a themed dialog. Because run() builds and shows AlertDialogs, it
 * belongs on the activity's UI thread.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import app.editor2.GroupManager;
import app.sync.SyncScheduler;
import app.theme.ThemeManager;
import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;
import java.util.Objects;

public final class WxLoginRunnable implements Runnable
{
    /**
     * Supplies the dialog context and the string resources.
     */
    public final wm_MainActivity activity;
    public final boolean success;
    /**
     * Passed unchanged to GroupManager.updateGroups on success, with the other two arguments null.
     */
    public final ArrayList items;
    public final boolean clearLock;

    /**
     * kind is stored as mode: 0 selects the branch that shows lock_failed, and any other value
     * selects the branch that uses the removelock messages.
     */
    public WxLoginRunnable(wm_MainActivity activity, boolean success, ArrayList items, boolean clearLock, int kind)
    {
        this.mode = kind;
        this.activity = activity;
        this.success = success;
        this.items = items;
        this.clearLock = clearLock;
    }

    public final int mode;

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
                boolean success = this.success;
                ArrayList items = this.items;
                boolean clearLock = this.clearLock;
                int i = wm_MainActivity.NO_REQUEST_CODE;

                if (success)
                {
                    GroupManager.getInstance().updateGroups(items, null, null);
                }
                else
                {
                    // lastMetadataSyncTime is zeroed only on failure and only when clearLock is set.
                    // Success never touches it.
                    if (clearLock)
                    {
                        SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                    }

                    // Each dialog uses alert_dialog_theme and an OK button. Its
                    // DialogDismissListener and DialogShowListener carry an index that differs per
                    // branch, and its window background comes from the current theme's
                    // dialogBackgroundColor.
                    AlertDialog.Builder loginFailedBuilder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    loginFailedBuilder.setMessage(activity.getString(R.string.lock_failed));
                    loginFailedBuilder.setPositiveButton(activity.getString(R.string.ok), new DialogDismissListener(14));

                    AlertDialog loginFailedDialog = loginFailedBuilder.create();
                    loginFailedDialog.setOnShowListener(new DialogShowListener(loginFailedDialog, 5));

                    Window loginFailedWindow = loginFailedDialog.getWindow();
                    // requireNonNull throws NullPointerException before show() if the dialog has
                    // no window.
                    Objects.requireNonNull(loginFailedWindow);
                    loginFailedWindow.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    loginFailedDialog.show();
                }
                break;
            default:
                success = this.success;
                items = this.items;
                clearLock = this.clearLock;
                i = wm_MainActivity.NO_REQUEST_CODE;

                // Unlike mode 0, success here both updates the groups and shows the
                // removelock_succ dialog.
                if (success)
                {
                    GroupManager.getInstance().updateGroups(items, null, null);

                    AlertDialog.Builder loginFailedBuilder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    loginFailedBuilder.setMessage(activity.getString(R.string.removelock_succ));
                    loginFailedBuilder.setPositiveButton(activity.getString(R.string.ok), new DialogDismissListener(15));

                    AlertDialog loginFailedDialog = loginFailedBuilder.create();
                    loginFailedDialog.setOnShowListener(new DialogShowListener(loginFailedDialog, 6));

                    Window loginFailedWindow = loginFailedDialog.getWindow();
                    Objects.requireNonNull(loginFailedWindow);
                    loginFailedWindow.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    loginFailedDialog.show();
                }
                else
                {
                    // The same conditional reset as in mode 0 runs before the failure dialog.
                    if (clearLock)
                    {
                        SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                    }

                    AlertDialog.Builder loginFailedBuilder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    loginFailedBuilder.setMessage(activity.getString(R.string.removelock_failed));
                    loginFailedBuilder.setPositiveButton(activity.getString(R.string.ok), new DialogDismissListener(16));

                    AlertDialog loginFailedDialog = loginFailedBuilder.create();
                    loginFailedDialog.setOnShowListener(new DialogShowListener(loginFailedDialog, 7));

                    Window loginFailedWindow = loginFailedDialog.getWindow();
                    Objects.requireNonNull(loginFailedWindow);
                    loginFailedWindow.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    loginFailedDialog.show();
                }
                break;
        }
    }
}
