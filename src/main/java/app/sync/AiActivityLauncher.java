/*
 * Runnable that opens one of two AI screens for a result from the tablet main activity. Both
 * screens get the same extras: the running type under ai_running_type, need_show_ai_input set to
 * false, and the muse flag.
 */
package app.sync;

import android.os.Bundle;

import app.ui2.BaseActivity;

import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class AiActivityLauncher implements Runnable {

    public final int mode;
    public final wm_Tablet_MainActivity activity;
    public final String runningType;
    public final boolean muse;

    public AiActivityLauncher(wm_Tablet_MainActivity activity, String runningType, boolean muse, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.runningType = runningType;
        this.muse = muse;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean muse = this.muse;
        String runningType = this.runningType;
        BaseActivity launcher = this.activity;
        // Mode 0 opens wm_AIBindPhoneActivity with request code 7001. Every other mode value,
        // negative ones included, opens wm_AIPrivacyActivity with request code 7002. The activity
        // is both the caller and the context passed to startScreenWithBundle.
        switch (mode) {
            case 0:
                Bundle bundle = new Bundle();
                bundle.putString("ai_running_type", runningType);
                bundle.putBoolean("need_show_ai_input", false);
                bundle.putBoolean("muse", muse);
                launcher.startScreenWithBundle(launcher, wm_AIBindPhoneActivity.class, bundle, 7001);
                return;
            default:
                Bundle privacyBundle = new Bundle();
                privacyBundle.putString("ai_running_type", runningType);
                privacyBundle.putBoolean("need_show_ai_input", false);
                privacyBundle.putBoolean("muse", muse);
                launcher.startScreenWithBundle(launcher, wm_AIPrivacyActivity.class, privacyBundle, 7002);
                return;

        }


    }
}
