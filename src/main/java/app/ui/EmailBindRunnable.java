/*
 * Deferred UI action for the email-binding screen: mode 0 shows the keyboard for the email field,
 * and any other mode re-enables the get-code button.
 */
package app.ui;

import co.renbevio.android.activities.wm_EmailBindActivity;

public final class EmailBindRunnable implements Runnable {
    public final int mode;
    public final wm_EmailBindActivity activity;

    public EmailBindRunnable(wm_EmailBindActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.show_keyboard(activity.emailLayout);
                return;
            default:
                activity.getCodeButton.setEnabled(true);
                return;
        }
    }


}
