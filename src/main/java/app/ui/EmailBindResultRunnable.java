/*
 * Applies the result of an email-bind request to the activity, with type choosing which step it
 * concerns. Type 0 handles sending the code: it disables the code button for 60 seconds and shows
 * errors on the email field. Every other type handles checking the code: it updates the shared
 * DownloadState failure counters and replaces the email view with the password panel inflated from
 * a stub. Each branch first clears the loading state, so failures with other status codes only end
 * the spinner.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import app.sync.DownloadState;
import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EmailBindActivity;

/**
 * Handles UI updates after the verification code has been sent (type 0)
 * or checked (other types).
 */
public final class EmailBindResultRunnable implements Runnable {

    public final wm_EmailBindActivity host;
    public final boolean success;
    public final int statusCode;
    public final int type;

    public EmailBindResultRunnable(wm_EmailBindActivity host, boolean success, int statusCode, int type) {
        this.type = type;
        this.host = host;
        this.success = success;
        this.statusCode = statusCode;
    }

    @Override
    public void run() {
        // Any type other than 0 is treated as the code-check result.
        switch (type) {
            case 0:
                host.setLoading(false);

                if (success) {
                    host.emailLayout.setHelperText(null);
                    host.getCodeButton.setEnabled(false);
                    // 60000 ms equals 60 seconds. After that delay EmailBindRunnable runs with
                    // type 1 on the button's handler.
                    host.getCodeButton.postDelayed(new EmailBindRunnable(host, 1),
                            60000L);
                    Toast.makeText(host, R.string.send_tips, Toast.LENGTH_SHORT).show();
                } else if (statusCode == 400) {
                    host.emailLayout.setHelperText(
                            host.getString(R.string.request_more_times)
                    );
                } else if (statusCode == 401) {
                    host.emailLayout.setHelperText(
                            host.getString(R.string.email_used)
                    );
                }
                break;

            default:
                host.setLoading(false);

                if (success) {
                    // A successful check resets the shared failure count and timestamp to zero. A
                    // 400 below increments the count and stamps the current time instead.
                    DownloadState downloadState = DownloadState.getInstance();
                    downloadState.failureCount = 0;
                    downloadState.lastFailureTime = 0L;

                    host.emailView.setVisibility(View.GONE);

                    try {
                        // passwordPanel is assigned before initPasswordPanel runs. A ViewStub can
                        // be inflated only once, so a second inflate lands in the catch block
                        // below.
                        host.passwordPanel = host.passwordStub.inflate();
                        host.initPasswordPanel();
                    } catch (Exception e) {
                        // Stub inflation failed; make the stub itself visible as a fallback.
                        host.passwordStub.setVisibility(View.VISIBLE);
                    }
                } else if (statusCode == 400) {
                    DownloadState downloadState = DownloadState.getInstance();
                    downloadState.failureCount++;
                    downloadState.lastFailureTime = System.currentTimeMillis();

                    host.codeLayout.setHelperText(
                            host.getString(R.string.verification_error)
                    );
                }
                break;
        }
    }
}
