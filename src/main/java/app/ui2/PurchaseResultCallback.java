/*
 * Receives payment results for the subscription settings screen. onStatus reacts to a payment
 * status code. onLoaded posts the loaded result map to the "main" executor as a task chosen by
 * mode.
 */
package app.ui2;

import android.widget.Toast;

import app.sync.ExportRunnable;
import app.sync.ExecutorUtil;
import app.sync.MapListener;
import app.sync.StatusListener;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.HashMap;

public final class PurchaseResultCallback implements MapListener, StatusListener {
	public final int	mode;
	public final wm_Tablet_SettingsSubscribeActivity	activity;
	
	public PurchaseResultCallback(wm_Tablet_SettingsSubscribeActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	
	// -----------------------------------------------------------------

	@Override public void onStatus(int status) {
		// Only 0 counts as success and triggers both the success handling and the reveal
		// animation. Every code other than 0 and -2 shows the generic error toast.
		if (status == 0) {
			activity.onPaySuccess();
			activity.animateReveal();
		} else if (status == -2) {
			// payment cancelled by the user
			Toast.makeText(activity, R.string.cancel, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, R.string.pay_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override public void onLoaded(boolean success, HashMap map) {
		switch (mode) {
			case 0: ExecutorUtil.execute("main", new PayResultTask(activity, success, map, 0)); break;
			// Mode 2 does nothing when loading fails, while the other modes pass the success flag
			// on to PayResultTask. Mode 1 and any unlisted mode share task variant 1.
			case 2: if (success) ExecutorUtil.execute("main", new ExportRunnable(25, activity, map)); break;
			case 3: ExecutorUtil.execute("main", new PayResultTask(activity, success, map, 2)); break;
			default: ExecutorUtil.execute("main", new PayResultTask(activity, success, map, 1)); break;
		}
	}
}
