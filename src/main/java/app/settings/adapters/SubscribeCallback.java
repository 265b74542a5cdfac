/*
 * Receives both payment status and loaded order results for the subscribe screen. After a load,
 * mode selects what is posted to the executor named main.
 */
package app.settings.adapters;

import android.widget.Toast;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import app.sync.ExecutorUtil;
import app.sync.MapListener;
import app.sync.StatusListener;

import java.util.HashMap;

public final class SubscribeCallback implements StatusListener, MapListener {
    public final int mode;
    public final wm_SubscribeActivity activity;

    public SubscribeCallback(wm_SubscribeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onStatus(int status) {
        wm_SubscribeActivity activity = this.activity;
        // Status 0 completes the purchase and closes the screen; -2 shows the cancel text; any
        // other value shows the payment error.
        if (status == 0) {
            activity.onPaySuccess();
            activity.finish();
            return;
        }
        if (status == -2) {
            Toast.makeText(activity, activity.getResources().getString(R.string.cancel), 0).show();
            return;
        }
        Toast.makeText(activity, activity.getResources().getString(R.string.pay_error), 0).show();
    }

    @Override
    public void onLoaded(boolean success, HashMap result) {
        wm_SubscribeActivity activity = this.activity;
        // Mode 2 is the poll started by RefreshTask and does nothing on failure. Modes 3 and 4
        // become SubscribeResultTask modes 1 and 2. Any other mode, including 0 and 1, becomes
        // mode 0, which reads an orderStr field.
        switch (this.mode) {
            case 2: {
                if (success) {
                    ExecutorUtil.execute2("main", new androidx.browser.trusted.TrustedTaskRunnable(15, activity, result));
                }
                break;
            }
            case 3: {
                ExecutorUtil.execute2("main", new SubscribeResultTask(activity, success, result, 1));
                break;
            }
            case 4: {
                ExecutorUtil.execute2("main", new SubscribeResultTask(activity, success, result, 2));
                break;
            }
            default: {
                ExecutorUtil.execute2("main", new SubscribeResultTask(activity, success, result, 0));
                break;
            }
        }
    }
}
