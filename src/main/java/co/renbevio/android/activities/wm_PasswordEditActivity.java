/*
 * Checks the old and new passwords on the device, then posts them with the signed-in user's token
 * to "user/password". onResult reports the code to ApiClient and passes the outcome to a
 * DatabaseHelper on the "main" executor. initContent gives all three inputs a text watcher and
 * this editor-action listener. onInitViews builds the forgot-password link and opens the keyboard
 * on the old password. The Done key moves from the old password to the new one, then to the
 * repeat, and only the repeat can submit. A RESULT_OK for request 700 ends this screen with
 * RESULT_OK as well.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import app.api.ApiClient;
import app.sync.ExecutorUtil;
import app.sync.HttpRequest;
import app.sync.ResultListener2;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.ClickableLinkSpan;
import app.ui.DatabaseHelper;
import app.ui.SwitchingTextWatcher;

import java.util.HashMap;
import java.util.Objects;

/**
 * Changes the account password: the old one and the new one twice. Started with request 500; on
 * success it returns RESULT_OK and the account screens sign out. A forgotten old password leads to
 * wm_PasswordForgotActivity (request 700).
 */
public class wm_PasswordEditActivity extends BaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener, ResultListener2 {
    public static final int DEFAULT_FLAG = 0;
    public MaterialButton commitButton;
    public TextView forgetPwdButton;
    public TextInputLayout oldPasswordLayout;
    public TextInputLayout passwordLayout;
    // The repeated new password.
    public TextInputLayout verificationLayout;
    public ProgressBar loadingView;
    public LinearLayout rootView;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_edit_passsword;
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.modify_email_password);
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        rootView = findViewById(R.id.edit_password_root);
        forgetPwdButton = findViewById(R.id.forget_pwd_btn);
        oldPasswordLayout = findViewById(R.id.old_password_text_field);
        passwordLayout = findViewById(R.id.password_text_field);
        verificationLayout = findViewById(R.id.verification_text_field);
        loadingView = findViewById(R.id.loading_view);
        commitButton = findViewById(R.id.commit_btn);
        commitButton.setOnClickListener(this);
        commitButton.setEnabled(false);
        // A layout with no EditText is skipped rather than failing. Each input gets its own
        // SwitchingTextWatcher built with 1.
        for (TextInputLayout layout : new TextInputLayout[]{oldPasswordLayout, passwordLayout, verificationLayout}) {
            if (layout.getEditText() != null) {
                layout.getEditText().addTextChangedListener(new SwitchingTextWatcher(1, this));
                layout.getEditText().setOnEditorActionListener(this);
            }
        }
    }

    @Override
    public final void onInitViews() {
        String forget = getString(R.string.forget_password);
        SpannableString link = new SpannableString(forget);
        // Both spans cover the whole text, from 0 to its length, so the entire label acts as the
        // link and takes the secondary text colour.
        link.setSpan(new ClickableLinkSpan(1, this), 0, forget.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        link.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.secondaryTextColor()), 0, forget.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod lets the TextView pass taps on to the spans in its text.
        forgetPwdButton.setMovementMethod(LinkMovementMethod.getInstance());
        forgetPwdButton.setText(link);
        show_keyboard(oldPasswordLayout.getEditText());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commit_btn) {
            submitPassword();
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is handled. requireNonNull throws if the next layout has no
        // EditText. The repeat field submits only while commitButton is enabled, the same gate as
        // the button. Returning false also lets the default handling run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == oldPasswordLayout.getEditText()) {
                show_keyboard(Objects.requireNonNull(passwordLayout.getEditText()));
            } else if (v == passwordLayout.getEditText()) {
                show_keyboard(Objects.requireNonNull(verificationLayout.getEditText()));
            } else if (v == verificationLayout.getEditText() && commitButton.isEnabled()) {
                submitPassword();
            }
        }
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A password reset through the forgot screen ends this screen as a change does.
        if (requestCode == 700 && resultCode == RESULT_OK) {
            // The result Intent names wm_AccountActivity. The caller gets RESULT_OK just as it
            // does after a successful change here.
            setResult(RESULT_OK, new Intent(this, wm_AccountActivity.class));
            finish();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        // The theme colours are read again on every refresh, so a theme switch repaints both the
        // background and the spinner tint.
        rootView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
    }

    public static String trimmed(TextInputLayout layout) {
        return layout.getEditText() != null ? layout.getEditText().getText().toString().strip() : "";
    }

    public final void submitPassword() {
        String oldPassword = trimmed(oldPasswordLayout);
        String password = trimmed(passwordLayout);
        String password2 = trimmed(verificationLayout);
        // Old messages are cleared first, so only the first failing check below is shown. For
        // example, old "pass1234", new "pass1234" and repeat "pass1234" pass the empty and match
        // checks and stop at the same-password check, on the new-password field.
        oldPasswordLayout.setHelperText(null);
        passwordLayout.setHelperText(null);
        verificationLayout.setHelperText(null);
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordLayout.setHelperText(getString(R.string.password_place2));
            return;
        } else if (TextUtils.isEmpty(password)) {
            passwordLayout.setHelperText(getString(R.string.password_place2));
            return;
        } else if (!password.equals(password2)) {
            verificationLayout.setHelperText(getString(R.string.password_error));
            return;
        } else if (password.equals(oldPassword)) {
            passwordLayout.setHelperText(getString(R.string.same_password));
            return;
        }
        postToMainLooper();
        loadingView.setVisibility(View.VISIBLE);
        HashMap<String, String> params = new HashMap<>();
        params.put("old_password", oldPassword);
        params.put("password", password);
        // The token is read from UserAccount when the request is sent. The answer reaches onResult
        // through this listener.
        new HttpRequest("user/password", UserAccount.getInstance().getToken(), params, this).requestV1();
    }

    /**
     * Answer to "user/password", handed to the main thread.
     */
    @Override
    public void onResult(int resultCode, String status, Object data) {
        // This runs for every answer, before success is decided, so ApiClient sees the result code
        // even when the change fails.
        ApiClient.handleAuthError(resultCode);
        // Only HTTP 200 together with status "success" counts as a change. Any other pair, such as
        // 200 with "402", is a failure.
        boolean success = resultCode == 200 && "success".equals(status);
        // DatabaseHelper gets the outcome and the raw code on the "main" executor, with 1 as its
        // last argument.
        ExecutorUtil.execute2("main", new DatabaseHelper(this, success, resultCode, 1));
    }
}
