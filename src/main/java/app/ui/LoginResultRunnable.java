/*
 * Delivers the result of a login or verification request to one of three screens, chosen by kind.
 * It changes views and shows dialogs, so it must run on the UI thread. Kind 1 casts the activity
 * to the password screen, kind 0 to the email login screen and any other kind to the
 * forgot-password screen; a mismatched activity throws ClassCastException. On success each path
 * returns an Intent with RESULT_OK and finishes the activity. On failure it shows the device-limit
 * dialog or sets helper text, depending on deviceOver and code.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_LoginEmailActivity;
import co.renbevio.android.activities.wm_PasswordActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

public final class LoginResultRunnable implements Runnable {
    public final BaseActivity activity;
    public final boolean success;
    public final String token, userId;
    /**
     * Read in two places: kind 0 and the default kind show the device-limit dialog on failure when
     * this is true, and kind 1 copies it into the "device_over" extra on success.
     */
    public final boolean deviceOver;
    /**
     * Checked only on failure. Kind 1 reacts to 403, kind 0 to 401 and 403, and the default kind
     * to 400.
     */
    public final int code;
    public final int kind;

    public LoginResultRunnable(BaseActivity activity, boolean success, String token, String userId, boolean deviceOver, int code, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.success = success;
        this.token = token;
        this.userId = userId;
        this.deviceOver = deviceOver;
        this.code = code;
    }
    @Override
    public void run() {

        // Flags go into the extras as the strings "1" and "0", not as booleans, so the receiver
        // has to compare strings.
        final String yes = "1";
        final boolean success = this.success;
        final boolean deviceOver = this.deviceOver;
        final String token = this.token;
        final String userId = this.userId;
        final int code = this.code;
        final BaseActivity activity = this.activity;
        final AlertDialog.Builder builder;

        switch (this.kind) {
        case 1:
            final wm_PasswordActivity pwActivity = (wm_PasswordActivity) activity;
            // The spinner is hidden before the branch, so it goes away on both success and
            // failure.
            pwActivity.loadingView.setVisibility(View.INVISIBLE);
            // On failure only code 403 changes this screen. Any other code leaves the form as it
            // was, with just the spinner hidden.
            if (success) {
                Intent data = new Intent(activity, wm_LoginEmailActivity.class);
                data.putExtra("succ", yes);
                data.putExtra("token", token);
                data.putExtra("user_id", userId);
                // Only this path forwards device_over. The email path below puts "from" instead.
                data.putExtra("device_over", deviceOver ? yes : "0");
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } else {
                // Token Verification Failed
                if (code == 403)
                    pwActivity.verificationLayout.setHelperText(activity.getResources().getString(R.string.verification_expired));
            }
            break;
        case 0:
            // The braces after the cast only group the statements; they add no condition.
            final wm_LoginEmailActivity loginActivity = (wm_LoginEmailActivity) activity; {
                loginActivity.showLoading(false);
                if (success) {
                    Intent i = new Intent(activity, wm_LoginActivity.class);
                    i.putExtra("succ", yes);
                    i.putExtra("token", token);
                    i.putExtra("from", "email");
                    i.putExtra("user_id", userId);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                } else {
                    // deviceOver wins over code. For example, deviceOver true with code 401 shows
                    // the dialog and leaves the email helper text untouched.
                    if (deviceOver) {
                        // Codes map to fields: 401 marks the email field, 403 marks the code
                        // field, and any other code puts the generic auth error on the code field.
                        AlertDialog.Builder errDialog = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                        errDialog.setMessage(R.string.device_over);
                        errDialog.setPositiveButton(R.string.device_over_mgr, new DialogClickListener3(1, activity));
                        errDialog.setNegativeButton(R.string.cancel, new DialogDismissListener(12));
                        errDialog.show();
                    } else
                    if (code == 401)
                        loginActivity.emailLayout.setHelperText(activity.getResources().getString(R.string.email_error2));
                    else
                    if (code == 403)
                        loginActivity.codeLayout.setHelperText(activity.getResources().getString(R.string.password_error4));
                    else
                        loginActivity.codeLayout.setHelperText(activity.getResources().getString(R.string.auth_err));
                }
            }
            break;
        default:
            // Any kind other than 0 or 1 lands here, so a new kind needs its own case or it will
            // be cast to the forgot-password screen.
            final wm_PasswordForgotActivity forgotActivity = (wm_PasswordForgotActivity) activity;
            forgotActivity.showLoading(false);
            if (success) {
                Intent data;
                // fromLogin picks the result. When true, the credentials go back with a succ flag;
                // when false, an Intent with no extras is returned.
                if (forgotActivity.fromLogin) {
                    data = new Intent(activity, wm_LoginEmailActivity.class);
                    data.putExtra("succ", yes);
                    data.putExtra("token", token);
                    data.putExtra("user_id", userId);
                } else {
                    data = new Intent(activity, wm_PasswordEditActivity.class);
                }
                // setResult only hands this Intent back to the caller; the class named in it is
                // not started here.
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } else {
                if (deviceOver) {
                    builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                    builder.setMessage(R.string.device_over);
                    builder.setPositiveButton(R.string.device_over_mgr, new DialogClickListener3(3, activity));
                    builder.setNegativeButton(R.string.cancel, new DialogDismissListener(28));
                    builder.show();
                } else
                if (code == 400) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.verification_expired), Toast.LENGTH_SHORT).show();
                    forgotActivity.passwordLayout.setHelperText(null);
                    forgotActivity.confirmPasswordLayout.setHelperText(null);
                    // getEditText can return null when the layout holds no EditText, so each clear
                    // is guarded.
                    if (forgotActivity.passwordLayout.getEditText() != null)
                        forgotActivity.passwordLayout.getEditText().setText(null);
                    if (forgotActivity.confirmPasswordLayout.getEditText() != null)
                        forgotActivity.confirmPasswordLayout.getEditText().setText(null);
                    forgotActivity.passwordPanel.setVisibility(View.GONE);
                    if (forgotActivity.codeLayout.getEditText() != null)
                        forgotActivity.codeLayout.getEditText().setText(null);
                    forgotActivity.codeLayout.setHelperText(null);
                    forgotActivity.codePanel.setVisibility(View.VISIBLE);
                    if (forgotActivity.getSupportActionBar() != null)
                        forgotActivity.getSupportActionBar().setTitle(forgotActivity.getScreenTitle());
                    // The loading view is looked up again from the activity's layout after the
                    // panels are switched.
                    forgotActivity.loadingView = (ProgressBar) activity.findViewById(R.id.loading_view);
                }
            }
            break;
        }
    }
}
