/*
 * Applies the result of a password-forgot request to the activity, with operationType choosing the
 * step. Type 0 handles the code check: on success it resets the shared DownloadState failure
 * counters and swaps the form for a panel inflated from a stub. Any other type handles sending the
 * code: on success it disables the send button for 60 seconds. In both steps, status codes 400 and
 * 401 become helper text on the code field. Loading is cleared first in every case.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import app.sync.DownloadState;
import co.renbevio.android.R;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

/**
 * Handles UI changes for password forgot and email verification round-trips.
 */
public final class PasswordForgotResultRunnable implements Runnable {

    public final boolean success;
    public final wm_PasswordForgotActivity host;
    public final int statusCode;
    public final int operationType;

    public PasswordForgotResultRunnable(
            wm_PasswordForgotActivity host,
            boolean success,
            int statusCode,
            int operationType
    ) {
        this.host = host;
        this.operationType = operationType;
        this.success = success;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        switch (operationType) {
            case 0:
                host.setLoading(false);
                if (success) {
                    // A successful check zeroes the shared failure count and time, and a 400 below
                    // increments the count and records the current time.
                    DownloadState downloadState = DownloadState.getInstance();
                    downloadState.failureCount = 0;
                    downloadState.lastFailureTime = 0L;
                    host.formLayout.setVisibility(View.GONE);
                    try {
                        // The panel is stored before initPasswordPanel runs. The action bar title
                        // is then set only if an action bar exists.
                        host.resultPanel = host.resultStub.inflate();
                        host.initPasswordPanel();

                        if (host.getSupportActionBar() != null) {
                            host.getSupportActionBar().setTitle(host.getTitleText());
                        }
                    } catch (Exception e) {
                        // Any exception from inflating, initialising or setting the title falls
                        // back to making the stub visible. A ViewStub that is already inflated
                        // throws when inflate is called again.
                        host.resultStub.setVisibility(View.VISIBLE);
                    }
                } else if (statusCode == 400) {
                    DownloadState downloadState = DownloadState.getInstance();
                    downloadState.failureCount++;
                    downloadState.lastFailureTime = System.currentTimeMillis();
                    host.codeLayout.setHelperText(
                            host.getResources().getString(R.string.verification_error)
                    );
                }
                break;

            // Every operationType other than 0 is treated as the result of sending the code.
            default:
                host.setLoading(false);
                if (success) {
                    host.sendButton.setEnabled(false);
                    // After 60000 ms, which is 60 seconds, PasswordForgotRunnable with type 0 runs
                    // on the button's handler.
                    host.sendButton.postDelayed(
                            new PasswordForgotRunnable(host, 0),
                            60000L);
                    Toast.makeText(
                            host,
                            host.getResources().getString(R.string.send_tips),
                            Toast.LENGTH_SHORT
                    ).show();
                } else if (statusCode == 400) {
                    host.codeLayout.setHelperText(
                            host.getResources().getString(R.string.request_more_times)
                    );
                } else if (statusCode == 401) {
                    host.codeLayout.setHelperText(
                            host.getResources().getString(R.string.email_used)
                    );
                }
                break;
        }
    }
}
