package androidx.core.content.res;

import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import app.export.ImageExporter;
import app.sync.CountListener;
import app.ui.LoginEmailTask;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_LoginEmailActivity;

/**
 * Main-thread runnable chosen by {@code id}: 3 answers the e-mail check of the login screen, 4
 * hands a count to its listener, 5 marks the image-export page as ready.
 */
public final class MainThreadAnswer implements Runnable {
    public final Object target;
    public final int value;
    public final int id;

    public MainThreadAnswer(Object target, int value, int id) {
        this.target = target;
        this.value = value;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 3: {
                // value is the status of "mail/register/<email>": 200 means the address is new and a
                // registration code was mailed, 409 that it already has an account.
                wm_LoginEmailActivity activity = (wm_LoginEmailActivity) this.target;
                int code = this.value;
                activity.showLoading(false);
                if (code == 200) {
                    activity.emailRegistered = true;
                    activity.passwordMode = false;
                    activity.codeLayout.setHint(activity.getString(R.string.code));
                    activity.codeLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                    activity.codeLayout.setVisibility(View.VISIBLE);
                    activity.getCodeButton.setVisibility(View.VISIBLE);
                    // As after any sent code, the button may ask again only after 60 s.
                    activity.getCodeButton.setEnabled(false);
                    activity.getCodeButton.postDelayed(new LoginEmailTask(activity, 1), 60000L);
                    activity.loginButton.setText(activity.getString(R.string.login_now));
                    Toast.makeText(activity, activity.getString(R.string.send_tips), Toast.LENGTH_SHORT).show();
                    new LoginEmailTask(activity, 0).run();
                } else if (code == 409) {
                    activity.emailRegistered = true;
                    activity.passwordMode = true;
                    activity.codeLayout.setHint(activity.getString(R.string.password_place2));
                    activity.codeLayout.getEditText().setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    activity.codeLayout.setVisibility(View.VISIBLE);
                    activity.forgetPasswordView.setVisibility(View.VISIBLE);
                    activity.loginButton.setText(activity.getString(R.string.login_now));
                    new LoginEmailTask(activity, 0).run();
                } else {
                    activity.emailLayout.setHelperText(activity.getString(R.string.auth_err));
                }
                return;
            }
            case 4:
                ((CountListener) this.target).onCount(this.value);
                return;
            default: {
                // 5: the export page reported it is ready. Only the current WebView generation
                // counts; its load timeout is no longer needed.
                ImageExporter exporter = (ImageExporter) this.target;
                if (exporter.destroyed.get() || this.value != exporter.webViewGeneration) {
                    return;
                }
                exporter.pageLoaded = true;
                exporter.cancelTimeout();
                exporter.progressBar.setVisibility(View.GONE);
                exporter.pushSubscriptionState();
                return;
            }
        }
    }
}
