/*
 * This Runnable applies the outcome of a request to an account screen, given a success flag and a
 * status code. Kind 0 treats the target as the login-email screen: it stops the loading state, and
 * on success disables the get-code button, clears the email hint and shows a toast. Any other kind
 * treats the target as the password-edit screen and, on success, returns RESULT_OK and finishes.
 * On failure, both screens show a helper message only for status 400; any other code just ends the
 * loading state.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.wm_LoginEmailActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;

/**
 * Applies the result of a request to the login-email screen or the password-edit screen.
 * Accepts the target Activity reference via constructor.
 */
public final class DatabaseHelper implements Runnable {

    public final int kind;
    public final BaseActivity target;
    public final boolean success;
    public final int statusCode;

    public DatabaseHelper(BaseActivity target, boolean success, int statusCode, int kind) {
        this.kind = kind; this.target = target;
        this.success = success; this.statusCode = statusCode;
    }

    /**
     * The casts follow kind, so a target of the wrong screen class throws ClassCastException.
     */
    @Override public final void run() {
        switch (kind) {
            case 0:
                wm_LoginEmailActivity le = (wm_LoginEmailActivity) target;
                le.showLoading(false);
                if (success) {
                    le.getCodeButton.setEnabled(false);
                    // A LoginEmailTask kind 1 is posted on the button to run after 60000 ms, which
                    // is 60 seconds, while the button stays disabled.
                    le.getCodeButton.postDelayed(new LoginEmailTask(le, 1), 60000);
                    le.emailLayout.setHelperText(null);
                    Toast.makeText(le, le.getResources().getString(R.string.send_tips), Toast.LENGTH_SHORT).show();
                } else if (statusCode == 400) le.emailLayout.setHelperText(le.getResources().getString(R.string.request_more_times));
                break;
            default:
                wm_PasswordEditActivity pe = (wm_PasswordEditActivity) target;
                pe.loadingView.setVisibility(View.INVISIBLE);
                if (success) {
                    // The returned intent names the account screen as its component.
                    pe.setResult(Activity.RESULT_OK, new Intent(pe, wm_AccountActivity.class));
                    pe.finish();
                } else if (statusCode == 400) pe.passwordLayout.setHelperText(pe.getString(R.string.password_error3));
                break;
        }
    }
}
