/*
 * Runnable that acts on the email-login activity: action 0 passes the code field's EditText to
 * show_keyboard, and any other code enables the code button again.
 */
package app.ui;

import co.renbevio.android.activities.wm_LoginEmailActivity;

public final class LoginEmailTask implements Runnable {
    // 0: show the keyboard for the code field, otherwise re-enable the code button
    public final int action;
    public final wm_LoginEmailActivity activity;

    public LoginEmailTask(wm_LoginEmailActivity wm_loginemailactivity, int i) {
        this.action = i;
        this.activity = wm_loginemailactivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                wm_LoginEmailActivity wm_loginemailactivity = this.activity;
                wm_loginemailactivity.show_keyboard(wm_loginemailactivity.codeLayout.getEditText());
                return;
            default:
                this.activity.getCodeButton.setEnabled(true);
                return;
        }
    }
}
