/*
 * Takes the new password twice, checks it on the device and sends it with the address and code
 * carried over from the extras to "mail/password". The answer arrives in onResult and is passed to
 * a LoginResultRunnable on the "main" executor. initContent must run first, because it fills email
 * and code and looks up every view that updateSubmitState, submitPassword and onEditorAction use.
 * The submit button starts disabled. The button and the Done key both submit through
 * submitPassword.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import app.sync.ExecutorUtil;
import app.sync.HttpRequest;
import app.sync.ResultListener2;
import app.ui.BaseActivity;
import app.ui.LoginResultRunnable;
import app.ui.PasswordTextWatcher;

import java.util.HashMap;

/**
 * Last step of registering by e-mail: the address and its checked code come in the extras
 * "email" and "code", the new password is entered twice and sent with them. On success the
 * token goes back to wm_LoginEmailActivity (request 300).
 */
public class wm_PasswordActivity extends BaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, ResultListener2 {
    public TextInputLayout passwordLayout;
    public TextInputLayout confirmPasswordLayout;
    public TextInputLayout verificationLayout;
    public EditText passwordInput;
    public MaterialButton submitButton;
    public ProgressBar loadingView;
    /**
     * Both fall back to "" when the extras or keys are absent, so the request never gets a null
     * value.
     */
    public String email;
    public String code;

    /**
     * The submit button is enabled once both passwords, trimmed, have at least 8 characters.
     */
    public static void updateSubmitState(wm_PasswordActivity activity) {
        // The entries are trimmed before counting. "  abcdefg " (7 characters after strip) keeps
        // the button disabled, while "abcdefgh" enables it. The two entries need not match here;
        // that is checked on submit.
        String password = trimmed(activity.passwordLayout);
        String confirm = trimmed(activity.confirmPasswordLayout);
        activity.submitButton.setEnabled(password.length() >= 8 && confirm.length() >= 8);
    }

    public static String trimmed(TextInputLayout layout) {
        // String.strip removes leading and trailing Unicode whitespace. A layout with no EditText
        // counts as an empty entry.
        return layout.getEditText() != null ? layout.getEditText().getText().toString().strip() : "";
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_password;
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.set_password);
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        email = extras != null ? extras.getString("email", "") : "";
        code = extras != null ? extras.getString("code", "") : "";
        loadingView = findViewById(R.id.loading_view);
        passwordLayout = findViewById(R.id.password_text_field);
        confirmPasswordLayout = findViewById(R.id.confirm_password_text_field);
        verificationLayout = findViewById(R.id.verification_text_field);
        submitButton = findViewById(R.id.commit_btn);
        passwordInput = passwordLayout.getEditText();
        // The checked code is shown, not edited; an expired code is reported on its field.
        if (verificationLayout.getEditText() != null) {
            verificationLayout.getEditText().setText(code);
            verificationLayout.getEditText().setEnabled(false);
        }
        passwordInput.addTextChangedListener(new PasswordTextWatcher(this, 0));
        confirmPasswordLayout.getEditText().addTextChangedListener(new PasswordTextWatcher(this, 1));
        confirmPasswordLayout.getEditText().setOnEditorActionListener(this);
        submitButton.setOnClickListener(this);
        // The button stays disabled until both entries meet the length rule in updateSubmitState.
        submitButton.setEnabled(false);
    }

    @Override
    public final void onInitViews() {
        // Posting to the input runs the task on a later pass of the main thread, after initContent
        // has found the views.
        passwordInput.post(new androidx.constraintlayout.helper.widget.a_2(15, this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commit_btn) {
            submitPassword();
        }
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The Done key submits only while the button is enabled, so the same length rule covers
        // both paths. Returning false leaves the keyboard's default handling of the action in
        // place.
        if (actionId == EditorInfo.IME_ACTION_DONE && submitButton.isEnabled()) {
            submitPassword();
        }
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void submitPassword() {
        String password = trimmed(passwordLayout);
        String confirm = trimmed(confirmPasswordLayout);
        // The checks run in order and stop at the first failure, which is shown as helper text on
        // that field. They compare the trimmed entries, so " secret12" and "secret12" match.
        if (TextUtils.isEmpty(password)) {
            passwordLayout.setHelperText(getString(R.string.password_place2));
            return;
        }
        if (!password.equals(confirm)) {
            confirmPasswordLayout.setHelperText(getString(R.string.password_error));
            return;
        }
        postToMainLooper();
        loadingView.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        params.put("password", password);
        // No token is sent; the address and the checked code go with the password. The answer
        // comes back to onResult through this listener.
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
        // HTTP 200 with status "402" still counts as success and yields a token. For example, 200
        // with "402" gives success true and deviceOver true. A 409 gives success false and
        // deviceOver true, with token and userId left null.
        if (resultCode == 200 && ("success".equals(status) || "402".equals(status)) && data instanceof JSONObject) {
            success = true;
            token = ((JSONObject) data).optString("token");
            userId = ((JSONObject) data).optString("user_id");
        }
        // "402" signs in on a device beyond the account's limit.
        boolean deviceOver = "402".equals(status) || resultCode == 409;
        // No views are touched here. The outcome and the raw resultCode go to LoginResultRunnable
        // on the "main" executor, with 1 as its last argument.
        ExecutorUtil.execute2("main", new LoginResultRunnable(this, success, token, userId, deviceOver, resultCode, 1));
    }
}
