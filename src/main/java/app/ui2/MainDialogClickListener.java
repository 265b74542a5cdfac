/*
 * Handles button clicks in the main activity's dialogs, with an integer mode fixed at
 * construction; the clicked button index is ignored. Depending on the mode, it opens the
 * subscription page, runs a background action and then a delayed UI task, opens a browser page to
 * reset the folder password, or opens the settings screen.
 */
package app.ui2;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.mindmap.layout.ActionTask;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.UiHandler;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

/**
 * Dialog button handling for {@code wm_Tablet_MainActivity}.
 */
public final class MainDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final wm_Tablet_MainActivity activity;

    public MainDialogClickListener(wm_Tablet_MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override public void onClick(android.content.DialogInterface dialog, int which) {
        switch (mode) {
            case 0: activity.openSubscribePage(); break;
            case 1:
                // Queues an ActionTask on the "main" executor and, separately, schedules a
                // MainActivityTask2 through UiHandler 100 ms later.
                ExecutorUtil.execute("main", new ActionTask(7, activity));
                UiHandler.postDelayed(new MainActivityTask2(activity, 2), 100L);
                break;
            case 2: activity.openSubscribePage(); break;
            case 3: { // reset the folder password in the browser
                // The setting is stored before the browser opens, so it is recorded whether or not
                // the page is ever completed.
                Database.getInstance().putSetting("1", "forget_folder_password");
                CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
                // FLAG_ACTIVITY_NEW_TASK lets the custom tab launch as its own task from this
                // activity context.
                intent.intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.launchUrl(activity, Uri.parse(
                        "https://account.notes.example/reset-folder-password"));
                break;
            }
            default:
                // Any mode other than 0 to 3 opens settings with request code 802.
                activity.startScreen(activity, wm_Tablet_SettingsActivity.class, 802);
                break;
        }
    }
}
