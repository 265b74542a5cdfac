/*
 * Reports a payment outcome on the subscribe screen after hiding its progress indicator.
 */
package app.settings.adapters;

import android.widget.Toast;

import app.sync.SyncScheduler;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

public final class PaymentSuccessTask implements Runnable {
    public final wm_SubscribeActivity activity;
    public final boolean paid;
    public final boolean invalidCode;

    public PaymentSuccessTask(wm_SubscribeActivity activity, boolean paid, boolean invalidCode) {
        this.activity = activity;
        this.paid = paid;
        this.invalidCode = invalidCode;
    }

    @Override
    public final void run() {
        wm_SubscribeActivity activity = this.activity;
        activity.showProgress(false);
        // A paid result sets both SyncScheduler pause flags and shows the success toast; the
        // invalid-code flag is then not checked.
        if (this.paid) {
            SyncScheduler.getInstance().backupPaused = true;
            SyncScheduler.getInstance().lockedPaused = true;
            Toast.makeText(activity, R.string.paysucc, 0).show();
            return;
        }
        // With neither flag set, the only effect is the hidden progress indicator; no toast is
        // shown.
        if (this.invalidCode) {
            Toast.makeText(activity, R.string.invalid_payment_code, 0).show();
        }
    }
}
