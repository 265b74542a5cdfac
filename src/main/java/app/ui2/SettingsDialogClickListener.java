/*
 * Dialog button listener for the settings screen. In mode 0 it posts a mode-1 SettingsRunnable to
 * the main thread, which sets a logout result and closes the activity. In any other mode it opens
 * the password edit screen with request code 500.
 */
package app.ui2;

import android.content.DialogInterface;

import app.sync.ExecutorUtil;
import co.renbevio.android.activities.wm_PasswordEditActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

public final class SettingsDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final wm_Tablet_SettingsActivity activity;

    public SettingsDialogClickListener(wm_Tablet_SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(mode == 0){
            int unused = wm_Tablet_SettingsActivity.initialMode ;
            ExecutorUtil.runOnMain(new SettingsRunnable(this.activity, 1));
        }else{
            final wm_Tablet_SettingsActivity ma = this.activity;
            int unused = wm_Tablet_SettingsActivity.initialMode ;
            ma.startScreen(ma, wm_PasswordEditActivity.class, 500);
        }
        
    }
}
