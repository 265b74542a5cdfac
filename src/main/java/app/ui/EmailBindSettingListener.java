/*
 * Receives a state change with a code and a clear flag and forwards both to an
 * EmailBindResultRunnable posted on the main executor, so the activity's response runs there
 * rather than in the caller.
 */
package app.ui;

import co.renbevio.android.activities.wm_EmailBindActivity;
import app.sync.StateListener;
import app.sync.ExecutorUtil;

public final class EmailBindSettingListener implements StateListener {
    public final int mode;

    public final wm_EmailBindActivity activity;

    public EmailBindSettingListener(wm_EmailBindActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onStateChanged(int code, boolean isClear) {
        wm_EmailBindActivity activity = this.activity;
        switch (mode) {
            case 0: {
                // Mode 0 maps to result mode 0 and every other mode to result mode 1; the runnable
                // takes isClear before code.
                EmailBindResultRunnable task = new EmailBindResultRunnable(activity, isClear, code, 0);
                ExecutorUtil.runOn("main", task);
                return;
            }
            default: {
                EmailBindResultRunnable task = new EmailBindResultRunnable(activity, isClear, code, 1);
                ExecutorUtil.runOn("main", task);
                return;
            }
        }
    }


}
