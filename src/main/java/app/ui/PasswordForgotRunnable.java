/*
 * Deferred UI step for the password-reset screen: mode 0 re-enables the get-code button, mode 1
 * shows the keyboard for the email input, and any other mode shows it for the code input.
 */
package app.ui;

import co.renbevio.android.activities.wm_PasswordForgotActivity;

public final class PasswordForgotRunnable implements Runnable {
    public final int mode;
    public final wm_PasswordForgotActivity activity;

    public PasswordForgotRunnable(wm_PasswordForgotActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0:
                activity.getCodeButton.setEnabled(true);
                return;
            case 1:
                activity.show_keyboard(activity.emailInput);
                return;
            default:
                activity.show_keyboard(activity.codeInput);
                return;
        }
    }


}
