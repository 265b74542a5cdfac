/*
 * Email sign-in screen that submits along one of three paths, chosen by emailRegistered and
 * passwordMode. Unregistered emails are sent to the "mail/register/" endpoint to get a code.
 * Registered ones either post email and password to "mail/login" or verify a typed code through
 * ApiClient.verifyMail. The login button and the keyboard action both go through the same
 * branching, and each path shows the spinner before its request. The flags are public and only
 * read in this class. A result arriving for request 300 or 400 is passed back to the caller with
 * "from" set to "email", and the screen closes.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.transition.a_2;

import app.api.ApiClient;
import app.apiclient.StringUtils;
import app.sync.DownloadState;
import app.sync.HttpRequest;
import app.sync.ResponseDispatcher;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.ClickableLinkSpan;
import app.ui.DialogDismissListener;
import app.ui.LoginCallbackAdapter;
import app.ui.LoginEmailTextWatcher;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

public class wm_LoginEmailActivity extends BaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {
    public static final int DEFAULT_CODE = 0;
    public TextInputLayout emailLayout;
    public TextInputLayout codeLayout;
    public TextView getCodeButton;
    public MaterialButton loginButton;
    public TextView forgetPasswordView;
    public ProgressBar loadingView;
    /**
     * When false, submitting asks for a registration code instead of logging in.
     */
    public boolean emailRegistered;
    /**
     * Only consulted once the email is registered; it decides whether the second field is read as
     * a password or as a verification code.
     */
    public boolean passwordMode;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_email_login;
    }

    @Override
    public final void onInitViews() {
        // The whole "forget password" text is made clickable and gray, from index 0 to the full
        // length.
        String str = getResources().getString(R.string.forget_password);
        SpannableString spannableString = new SpannableString(str);
        ClickableSpan forgetPassClickableSpan = new ClickableLinkSpan(0, this);
        spannableString.setSpan(forgetPassClickableSpan, 0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0,
                str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan, so the
        // link would not respond.
        forgetPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
        forgetPasswordView.setText(spannableString);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 300 or 400 with RESULT_OK and a non-null Intent are forwarded; any
        // other result leaves this screen open and unchanged.
        if ((requestCode == 300 || requestCode == 400) && resultCode == RESULT_OK && data != null) {
            String succ = data.getStringExtra("succ");
            String token = data.getStringExtra("token");
            String userId = data.getStringExtra("user_id");
            // The login data is copied into a fresh Intent tagged with "from"="email", so the
            // caller receives it as this screen's result.
            Intent mIntent = new Intent(this, wm_LoginActivity.class);
            mIntent.putExtra("succ", succ);
            mIntent.putExtra("token", token);
            mIntent.putExtra("from", "email");
            mIntent.putExtra("user_id", userId);
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Requesting a code trims the email and returns silently when it is empty, so the spinner
        // is never shown for blank input.
        if (v.getId() == R.id.get_code_btn) {
            hideSoftKeyboard();
            EditText layoutEditText = emailLayout.getEditText();
            if (layoutEditText != null) {
                String emailString = layoutEditText.getText().toString().strip();
                if (TextUtils.isEmpty(emailString)) {
                    return;
                } else {
                    showLoading(true);
                }
                LoginCallbackAdapter callbackAdapter = new LoginCallbackAdapter(this, 1);
                ApiClient.getInstance().bindMail(emailString, false, callbackAdapter);
            }
        } else if (v.getId() == R.id.email_login_btn) {
            // Same branching as onEditorAction, so the button and the keyboard action submit
            // identically.
            if (! emailRegistered) {
                sendRegisterCode();
            } else {
                if (passwordMode) {
                    loginWithPassword();
                } else {
                    loginWithVerificationCode();
                }
            }
        }
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Because && binds tighter than ||, any editor action from the email field submits, while
        // the code field submits only on IME_ACTION_DONE.
        if (textView == emailLayout.getEditText() || textView == codeLayout.getEditText() && actionId == EditorInfo.IME_ACTION_DONE) {
            if (! emailRegistered) {
                sendRegisterCode();
            } else {
                if (passwordMode) {
                    loginWithPassword();
                } else {
                    loginWithVerificationCode();
                }
            }
        }
        // Returning false marks the action as not consumed, so the default editor handling still
        // runs after submission.
        return false;
    }

    public final void sendRegisterCode() {
        EditText layoutEditText = emailLayout.getEditText();
        if (layoutEditText != null) {
            String emailString = layoutEditText.getText().toString().strip();
            if (TextUtils.isEmpty(emailString)) {
                return;
            } else {
                showLoading(true);
            }
            LoginCallbackAdapter callbackAdapter = new LoginCallbackAdapter(this, 0);
            new HttpRequest(StringUtils.concat("mail/register/", emailString), null, null,
                    new ResponseDispatcher(11, callbackAdapter)).requestV1();
        }
    }

    public final void loginWithPassword() {
        hideSoftKeyboard();
        // The spinner is shown before the fields are read, and empty email or password values are
        // still sent as parameters.
        showLoading(true);
        String emailString = emailLayout.getEditText().getText().toString().strip();
        String passwordString = codeLayout.getEditText().getText().toString().strip();

        LoginCallbackAdapter callbackAdapter = new LoginCallbackAdapter(this, 2);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", emailString);
        params.put("password", passwordString);
        new HttpRequest("mail/login", null, params, new ResponseDispatcher(6, callbackAdapter)).requestV1();
    }

    public final void loginWithVerificationCode() {
        EditText layoutEditText = emailLayout.getEditText();
        final String emailString = layoutEditText.getText().toString().strip();
        final String code = codeLayout.getEditText().getText().toString().strip();

        // Checks run in order: empty email exits silently, empty code shows helper text, no
        // network shows a dialog. Only after all three pass are the keyboard hidden and the
        // spinner shown, so the early exits leave the spinner off.
        if (TextUtils.isEmpty(emailString)) {
            return;
        }

        if (TextUtils.isEmpty(code)) {
            codeLayout.setHelperText(getResources().getString(R.string.verification_error));
            return;
        }

        if (! DownloadState.getInstance().isNetworkAvailable()) {
            AlertDialog.Builder offlineBuilder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
            offlineBuilder.setMessage(getResources().getString(R.string.not_to_retry));
            offlineBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogDismissListener(13));
            offlineBuilder.show();
            return;
        }

        hideSoftKeyboard();
        showLoading(true);

        // The callback is built with the same email and code that were sent.
        ApiClient.getInstance().verifyMail(emailString, code, new a_2(this, emailString, code, 1));
    }

    public final void showLoading(boolean show) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the spinner's layout space, so toggling it does not shift the
            // surrounding views.
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closing via the home arrow sets no result, so the caller receives RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.loading_view);
        emailLayout = findViewById(R.id.email_text_field);
        codeLayout = findViewById(R.id.verification_text_field);
        loginButton = findViewById(R.id.email_login_btn);
        getCodeButton = findViewById(R.id.get_code_btn);
        forgetPasswordView = findViewById(R.id.forget_pwd_btn);

        if (emailLayout.getEditText() != null) {
            // Each field gets its own watcher, distinguished by the second argument.
            emailLayout.getEditText().addTextChangedListener(new LoginEmailTextWatcher(this, 0));
        }

        if (codeLayout.getEditText() != null) {
            codeLayout.getEditText().addTextChangedListener(new LoginEmailTextWatcher(this, 1));
        }

        emailLayout.getEditText().setOnEditorActionListener(this);
        codeLayout.getEditText().setOnEditorActionListener(this);

        getCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // The keyboard opens on the email field as the screen starts.
        show_keyboard(emailLayout.getEditText());

        getCodeButton.setBackgroundColor(getResources().getColor(R.color.white, null));
    }

    @Override
    public final void applySystemBarColors() {
        getWindow().setNavigationBarColor(0xffffffff);
        getWindow().setStatusBarColor(0xffffffff);
        // The light-bar flags make status and navigation icons draw dark so they stay visible on
        // the white bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    public final void applyToolbarColors() {
        toolbar.setBackgroundColor(getResources().getColor(R.color.white, null));
        toolbar.setTitleTextColor(getResources().getColor(R.color.black, null));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            Drawable home = ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_baseline_arrow_back_24, null);
            if (home != null) {
                // The back arrow is tinted with the theme icon color while the toolbar itself is
                // forced to white.
                DrawableCompat.setTint(home, ThemeManager.getInstance().theme.iconColor());
                actionBar.setHomeAsUpIndicator(home);
            }
        }
    }

    @Override
    public final String getTitleText() {
        return getResources().getString(R.string.email_login);
    }
}
