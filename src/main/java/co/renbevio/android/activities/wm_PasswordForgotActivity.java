/*
 * Runs two steps. First a code is sent to the address through ApiClient.bindMail and checked with
 * verifyMail; both answer to a PasswordForgotCallback. Then the new-password step, inflated from
 * resultStub into resultPanel, posts the address, code and password to "mail/password".
 * initContent must run before any click. initPasswordPanel must run only after resultPanel is set,
 * because it looks up its fields there. Both steps read the address and code from the live inputs
 * when they send. onResult hands the sign-in outcome to a LoginResultRunnable on the "main"
 * executor.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import app.api.ApiClient;
import app.sync.ExecutorUtil;
import app.sync.HttpRequest;
import app.sync.ResultListener2;
import app.ui.BaseActivity;
import app.ui.InputTextWatcher;
import app.ui.LoginResultRunnable;
import app.ui.PasswordForgotCallback;
import app.ui.PasswordForgotRunnable;

import java.util.HashMap;

/**
 * Resets the account password by e-mail: a code is sent to the address (extra "email"), checked,
 * and then the new password is entered twice. Started from the e-mail sign-in (extra "login" true,
 * request 400: the answer signs in) or from the change-password screen (request 700).
 */
public class wm_PasswordForgotActivity extends BaseActivity implements View.OnClickListener, ResultListener2 {
    public static final int DEFAULT_CODE = 0;
    public static final int DEFAULT_FLAG = 0;
    public boolean fromLogin;
    public View formLayout;
    // The code step; the same view as formLayout.
    public View codePanel;
    public EditText emailInput;
    public EditText codeInput;
    public TextInputLayout emailLayout;
    public TextInputLayout codeLayout;
    public TextView getCodeButton;
    // The button that sends the code; the same view as getCodeButton.
    public TextView sendButton;
    public MaterialButton verifyButton;
    public ViewStub resultStub;
    public View resultPanel;
    // The new-password step, inflated from resultStub once the code is checked.
    public View passwordPanel;
    public TextInputLayout passwordLayout;
    public TextInputLayout confirmPasswordLayout;
    public MaterialButton submitButton;
    public ProgressBar loadingView;

    @Override
    public final int getLayoutId() {
        // From the sign-in screens the light variant is used, as they are light.
        return getIntent().getBooleanExtra("login", false) ? R.layout.wm_activity_forgot_password_light : R.layout.wm_activity_forgot_password;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Read the same way as in getLayoutId, and false when there are no extras.
        fromLogin = extras != null && extras.getBoolean("login", false);
        loadingView = findViewById(R.id.loading_view);
        formLayout = findViewById(R.id.form_layout);
        codePanel = formLayout;
        emailLayout = findViewById(R.id.email_text_field);
        codeLayout = findViewById(R.id.verification_text_field);
        emailInput = emailLayout.getEditText();
        codeInput = codeLayout.getEditText();
        getCodeButton = findViewById(R.id.get_code_btn);
        sendButton = getCodeButton;
        verifyButton = findViewById(R.id.verify_btn);
        resultStub = findViewById(R.id.result_stub);
        // The address is prefilled from the extra, or "" when there is none.
        emailInput.setText(extras != null ? extras.getString("email", "") : "");
        codeInput.addTextChangedListener(new InputTextWatcher(this, 1));
        getCodeButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        // The verify button starts disabled. Only the code input carries a watcher built with 1.
        verifyButton.setEnabled(false);
    }

    @Override
    public final void onInitViews() {
        // The keyboard starts on the address when it is missing, otherwise on the code.
        emailInput.post(new PasswordForgotRunnable(this, TextUtils.isEmpty(emailInput.getText()) ? 1 : 2));
    }

    /**
     * Title of the code step.
     */
    public final String getScreenTitle() {
        return getString(R.string.forget_password);
    }

    @Override
    public final String getTitleText() {
        // The title follows the visible step. Before the stub is inflated, passwordPanel is null
        // and the forget_password title is used.
        if (passwordPanel != null && passwordPanel.getVisibility() == View.VISIBLE) {
            return getString(R.string.modify_email_password);
        }
        return getScreenTitle();
    }

    /**
     * Wires the new-password step after resultStub has been inflated into resultPanel.
     */
    public final void initPasswordPanel() {
        passwordPanel = resultPanel;
        // Precondition: resultPanel is set. The lookups run inside it, not in the whole activity
        // layout.
        passwordLayout = resultPanel.findViewById(R.id.password_text_field);
        confirmPasswordLayout = resultPanel.findViewById(R.id.confirm_password_text_field);
        submitButton = resultPanel.findViewById(R.id.commit_btn);
        // Both fields share watcher kind 0. The submit button starts disabled, and the keyboard
        // moves to the new password.
        passwordLayout.getEditText().addTextChangedListener(new InputTextWatcher(this, 0));
        confirmPasswordLayout.getEditText().addTextChangedListener(new InputTextWatcher(this, 0));
        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        show_keyboard(passwordLayout.getEditText());
    }

    public final void setLoading(boolean loading) {
        // INVISIBLE rather than GONE keeps the spinner's space, so the form does not shift when
        // the spinner toggles.
        loadingView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    public final void showLoading(boolean show) {
        setLoading(show);
    }

    public final String email() {
        // Read fresh on every call, so any edit to the address after the code was sent is what
        // gets checked and submitted.
        return emailInput.getText().toString().strip();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.get_code_btn) {
            String email = email();
            // An empty address, or an empty code below, returns silently, with no message and no
            // request.
            if (TextUtils.isEmpty(email)) {
                return;
            }
            postToMainLooper();
            setLoading(true);
            // The send step answers to callback kind 1 and the check step to kind 0. Both show the
            // loading view before calling.
            ApiClient.getInstance().bindMail(email, false, new PasswordForgotCallback(this, 1));
        } else if (v.getId() == R.id.verify_btn) {
            String code = codeInput.getText().toString().strip();
            if (TextUtils.isEmpty(email()) || TextUtils.isEmpty(code)) {
                return;
            }
            postToMainLooper();
            setLoading(true);
            ApiClient.getInstance().verifyMail(email(), code, new PasswordForgotCallback(this, 0));
        } else if (v.getId() == R.id.commit_btn) {
            submitPassword();
        }
    }

    public final void submitPassword() {
        String password = passwordLayout.getEditText().getText().toString().strip();
        String confirm = confirmPasswordLayout.getEditText().getText().toString().strip();
        // The only check on the device is that the trimmed entries match. For example, "abc1234 "
        // and "abc1234" match.
        if (!password.equals(confirm)) {
            confirmPasswordLayout.setHelperText(getString(R.string.password_error));
            return;
        }
        postToMainLooper();
        showLoading(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email());
        params.put("code", codeInput.getText().toString().strip());
        params.put("password", password);
        // No token is sent; the address and the checked code go with the password. The answer
        // comes to onResult through this listener.
        new HttpRequest("mail/password", null, params, this).requestV1();
    }

    /**
     * Answer to "mail/password": a sign-in like "mail/login", handed to the main thread.
     */
    @Override
    public void onResult(int resultCode, String status, Object data) {
        boolean success = false;
        String token = null;
        String userId = null;
        if (resultCode == 200 && ("success".equals(status) || "402".equals(status)) && data instanceof JSONObject) {
            success = true;
            token = ((JSONObject) data).optString("token");
            userId = ((JSONObject) data).optString("user_id");
        }
        // deviceOver is set only for a failed 409, so 200 with "402" signs in with deviceOver
        // false. LoginResultRunnable gets 2 as its last argument.
        boolean deviceOver = !success && resultCode == 409;
        ExecutorUtil.execute2("main", new LoginResultRunnable(this, success, token, userId, deviceOver, resultCode, 2));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
