/*
 * Runs a two-step email binding screen: the user enters an email, asks for a code through
 * ApiClient.bindMail and submits it through ApiClient.verifyMail. refreshNextButton enables the
 * Next button only for a well-formed email and a code of at least six characters. A password
 * panel, bound by initPasswordPanel once passwordPanel has been assigned, takes a password and its
 * confirmation and sends the password with the email to the "mail/bind" request when the user is
 * logged in. The onClick branches and refreshNextButton trim field text by code point before using
 * it, and setLoading(true) is called before requests go out. refreshChrome and applyPasswordColors
 * color the views from ThemeManager, coloring the password views only once they exist.
 */
package co.renbevio.android.activities;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.i_2;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.tencent.mm.opensdk.modelbiz.a_2;

import app.api.ApiClient;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.HttpRequest;
import app.sync.UiHandler;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.DialogDismissListener;
import app.ui.EmailBindFieldWatcher;
import app.ui.EmailBindRunnable;
import app.ui.EmailBindSettingListener;

import java.util.HashMap;
import java.util.regex.Pattern;

public class wm_EmailBindActivity extends BaseActivity implements View.OnClickListener {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Its enabled state is set by refreshNextButton, and refreshChrome gives it separate colors
     * for the disabled and enabled states.
     */
    public MaterialButton nextButton;
    public ProgressBar loadingView;
    public LinearLayout rootLayout;
    public View emailView;
    public ViewStub passwordStub;
    public TextInputLayout emailLayout;
    public TextInputLayout codeLayout;
    /**
     * passwordLayout, verificationLayout and passwordConfirmButton stay null until
     * initPasswordPanel runs with passwordPanel set, which is why applyPasswordColors checks each
     * of them for null.
     */
    public TextInputLayout passwordLayout;
    public TextInputLayout verificationLayout;
    /**
     * Must be assigned before initPasswordPanel is called; while it is null, that method only
     * reapplies colors.
     */
    public View passwordPanel;
    public TextView getCodeButton;
    public MaterialButton passwordConfirmButton;

    /**
     * Static and given the activity explicitly; it reads only emailLayout, codeLayout and
     * nextButton. A field whose EditText is missing counts as an empty string, and an empty email
     * never matches the pattern, so the button stays disabled.
     */
    public static void refreshNextButton(wm_EmailBindActivity emailBindActivity) {
        String email;
        if (emailBindActivity.emailLayout.getEditText() != null) {
            String _tmp = a_2.q(emailBindActivity.emailLayout);
            final int _len = _tmp.length();
            int _start = 0;
            do {
                if (_start >= _len) {
                    break;
                }
                final int _cp = Character.codePointAt(_tmp, _start);
                if (!Character.isWhitespace(_cp)) {
                    break;
                }
                _start += Character.charCount(_cp);
            } while(true);
            int _end = _len;
            do {
                if (_end <= _start) {
                    break;
                }
                final int _cp = Character.codePointBefore(_tmp, _end);
                if (!Character.isWhitespace(_cp)) {
                    break;
                }
                _end -= Character.charCount(_cp);
            } while (true);
            email = _tmp.substring(_start, _end);
        } else {
            email = "";
        }
        String code;
        if (emailBindActivity.codeLayout.getEditText() != null) {
            // Same trim as the email; " 123456 " becomes "123456", which is long enough for the
            // six-character rule below.
            String _tmp = a_2.q(emailBindActivity.codeLayout);
            final int _len = _tmp.length();
            int _start = 0;
            do {
                if (_start >= _len) {
                    break;
                }
                final int _cp = Character.codePointAt(_tmp, _start);
                if (!Character.isWhitespace(_cp)) {
                    break;
                }
                _start += Character.charCount(_cp);
            } while(true);
            int _end = _len;
            do {
                if (_end <= _start) {
                    break;
                }
                final int _cp = Character.codePointBefore(_tmp, _end);
                if (!Character.isWhitespace(_cp)) {
                    break;
                }
                _end -= Character.charCount(_cp);
            } while (true);
            code = _tmp.substring(_start, _end);
        } else {
            code = "";
        }
        String regex = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        Pattern pattern = Pattern.compile(regex);
        boolean email_match = pattern.matcher(email).matches();
        // code.length() counts UTF-16 chars of the trimmed code, so any six characters pass, not
        // only digits.
        emailBindActivity.nextButton.setEnabled(email_match && code.length() >= 6);
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.email_bind);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_email_bind;
    }

    @Override
    public final int defaultOrientation() {
        return -1;
    }

    /**
     * Binds the first-step views and routes their clicks to onClick; the password panel views are
     * bound later, by initPasswordPanel.
     */
    @Override
    public final void initContent(Bundle savedInstanceState) {
        this.rootLayout = findViewById(R.id.email_bind_root);
        this.loadingView = findViewById(R.id.loading_view);
        this.emailView = findViewById(R.id.email_view);
        this.emailLayout = findViewById(R.id.email_text_field);
        this.codeLayout = findViewById(R.id.code_text_field);

        this.nextButton = findViewById(R.id.next_btn);
        this.getCodeButton = findViewById(R.id.get_code_btn);

        // Each watcher is built with this activity and an int: 0 for the email field and 2 for the
        // code field, while initPasswordPanel passes 1 for both of its fields. A layout without an
        // EditText gets no watcher.
        if (this.emailLayout.getEditText() != null) {
            this.emailLayout.getEditText().addTextChangedListener(new EmailBindFieldWatcher(this, 0));
        }
        if (this.codeLayout.getEditText() != null) {
            this.codeLayout.getEditText().addTextChangedListener(new EmailBindFieldWatcher(this, 2));
        }
        this.getCodeButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);

        this.passwordStub = this.findViewById(R.id.password_stub);

        UiHandler.postDelayed(new EmailBindRunnable(this, 0), 100);
    }

    @Override
    public final void onInitViews() {
    }

    /**
     * One handler serves three buttons, told apart by view id: get_code_btn requests a code,
     * next_btn verifies it, and password_conform_btn sends the email and password. Each branch
     * trims its fields the same way refreshNextButton does.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.get_code_btn) {
            this.postToMainLooper();
            this.setLoading(true);


            String email = "";
            if (this.emailLayout.getEditText() != null) {
                String _tmp = a_2.q(this.emailLayout);
                final int _len = _tmp.length();
                int _start = 0;
                do {
                    if (_start >= _len) {
                        break;
                    }
                    final int _cp = Character.codePointAt(_tmp, _start);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _start += Character.charCount(_cp);
                } while(true);
                int _end = _len;
                do {
                    if (_end <= _start) {
                        break;
                    }
                    final int _cp = Character.codePointBefore(_tmp, _end);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _end -= Character.charCount(_cp);
                } while (true);
                email = _tmp.substring(_start, _end);
            }
            // Only a non-empty email is sent, and its format is not checked here, unlike in
            // refreshNextButton. EmailBindSettingListener is built with 0 for this call and with 1
            // for the verify call.
            if (!TextUtils.isEmpty(email)) {
                ApiClient.getInstance().bindMail(email, true, new EmailBindSettingListener(this, 0));
            }
        } else if (v.getId() == R.id.next_btn) {
            String email;
            if (this.emailLayout.getEditText() != null) {
                String _tmp = a_2.q(this.emailLayout);
                final int _len = _tmp.length();
                int _start = 0;
                do {
                    if (_start >= _len) {
                        break;
                    }
                    final int _cp = Character.codePointAt(_tmp, _start);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _start += Character.charCount(_cp);
                } while(true);
                int _end = _len;
                do {
                    if (_end <= _start) {
                        break;
                    }
                    final int _cp = Character.codePointBefore(_tmp, _end);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _end -= Character.charCount(_cp);
                } while (true);
                email = _tmp.substring(_start, _end);
            } else {
                email = "";
            }
            String verificationCode = "";
            if (this.codeLayout.getEditText() != null) {
                String _tmp = a_2.q(this.codeLayout);
                final int _len = _tmp.length();
                int _start = 0;
                do {
                    if (_start >= _len) {
                        break;
                    }
                    final int _cp = Character.codePointAt(_tmp, _start);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _start += Character.charCount(_cp);
                } while(true);
                int _end = _len;
                do {
                    if (_end <= _start) {
                        break;
                    }
                    final int _cp = Character.codePointBefore(_tmp, _end);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _end -= Character.charCount(_cp);
                } while (true);
                verificationCode = _tmp.substring(_start, _end);
            }
            // The checks run in order. An empty code only sets the helper text. Otherwise
            // DownloadState.canRetry gates the request, and when it is false a dialog with a
            // single cancel button is shown instead of calling verifyMail. The email is not
            // validated again in this branch.
            if (TextUtils.isEmpty(verificationCode)) {
                this.codeLayout.setHelperText(
                        getString(R.string.verification_error)
                );
            } else if (!DownloadState.getInstance().canRetry()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(R.string.not_to_retry);
                builder.setNegativeButton(R.string.cancel, new DialogDismissListener(9));
                builder.show();
            } else {
                // The loading view is shown for the verify step only after both checks have
                // passed.
                this.postToMainLooper();
                this.setLoading(true);

                ApiClient.getInstance().verifyMail(email, verificationCode, new EmailBindSettingListener(this, 1));
            }
        } else if (v.getId() == R.id.password_conform_btn) {
            // Reached through passwordConfirmButton, whose click listener is set in
            // initPasswordPanel together with passwordLayout and verificationLayout. Those two are
            // used below without the null checks that applyPasswordColors needs.
            this.postToMainLooper();

            String email = "";
            if (this.emailLayout.getEditText() != null) {
                String _tmp = a_2.q(this.emailLayout);
                final int _len = _tmp.length();
                int _start = 0;
                do {
                    if (_start >= _len) {
                        break;
                    }
                    final int _cp = Character.codePointAt(_tmp, _start);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _start += Character.charCount(_cp);
                } while(true);
                int _end = _len;
                do {
                    if (_end <= _start) {
                        break;
                    }
                    final int _cp = Character.codePointBefore(_tmp, _end);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _end -= Character.charCount(_cp);
                } while (true);
                email = _tmp.substring(_start, _end);
            }
            String password = "";
            if (this.passwordLayout.getEditText() != null) {
                String _tmp = a_2.q(this.passwordLayout);
                final int _len = _tmp.length();
                int _start = 0;
                do {
                    if (_start >= _len) {
                        break;
                    }
                    final int _cp = Character.codePointAt(_tmp, _start);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _start += Character.charCount(_cp);
                } while(true);
                int _end = _len;
                do {
                    if (_end <= _start) {
                        break;
                    }
                    final int _cp = Character.codePointBefore(_tmp, _end);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _end -= Character.charCount(_cp);
                } while (true);
                password = _tmp.substring(_start, _end);
            }
            String password2 = "";
            if (this.passwordLayout.getEditText() != null) {
                String _tmp = a_2.q(this.passwordLayout);
                final int _len = _tmp.length();
                int _start = 0;
                do {
                    if (_start >= _len) {
                        break;
                    }
                    final int _cp = Character.codePointAt(_tmp, _start);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _start += Character.charCount(_cp);
                } while(true);
                int _end = _len;
                do {
                    if (_end <= _start) {
                        break;
                    }
                    final int _cp = Character.codePointBefore(_tmp, _end);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _end -= Character.charCount(_cp);
                } while (true);
                password2 = _tmp.substring(_start, _end);
            }
            // The confirmation field, which must equal password2 before anything is sent.
            String verification = "";
            if (this.verificationLayout.getEditText() != null) {
                String _tmp = a_2.q(this.verificationLayout);
                final int _len = _tmp.length();
                int _start = 0;
                do {
                    if (_start >= _len) {
                        break;
                    }
                    final int _cp = Character.codePointAt(_tmp, _start);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _start += Character.charCount(_cp);
                } while(true);
                int _end = _len;
                do {
                    if (_end <= _start) {
                        break;
                    }
                    final int _cp = Character.codePointBefore(_tmp, _end);
                    if (!Character.isWhitespace(_cp)) {
                        break;
                    }
                    _end -= Character.charCount(_cp);
                } while (true);
                verification = _tmp.substring(_start, _end);
            }
            // 校验密码
            if (password2.length() <= 0 || verification.length() <= 0) {
                // When either field is empty, the same prompt goes under both. Each later branch
                // clears passwordLayout's helper and puts its message only under
                // verificationLayout, so no earlier prompt stays under the password field.
                this.passwordLayout.setHelperText(getString(R.string.password_place2));
                this.verificationLayout.setHelperText(getString(R.string.password_place2));
            } else if (!password2.equals(verification)) {
                this.passwordLayout.setHelperText(null);
                this.verificationLayout.setHelperText(getString(R.string.password_error));
            } else if (!DisplayUtils.isValidPassword(password2)) {
                this.passwordLayout.setHelperText(null);
                this.verificationLayout.setHelperText(getString(R.string.password_error2));
            } else {
                this.passwordLayout.setHelperText(null);
                this.verificationLayout.setHelperText(null);

                // Same pattern as in refreshNextButton. An email that fails it ends the click with
                // nothing shown: the helpers are already cleared and no loading view appears.
                String regex = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
                Pattern pattern = Pattern.compile(regex);
                boolean email_match = pattern.matcher(email).matches();
                if (email_match) {
                    this.setLoading(true);

                    ApiClient apiClient = ApiClient.getInstance();
                    // The callback is built before the login check because both paths use it.
                    // Without a login, its f method gets false and no request is made; otherwise
                    // it is passed with apiClient to a new i_2 for the HttpRequest.
                    androidx.navigation.ui.d callback = new androidx.navigation.ui.d(2, this, email);
                    if (!UserAccount.getInstance().isLoggedIn()) {
                        callback.f(false);
                        return;
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("email", email);
                    map.put("password", password);
                    // The map carries the trimmed email and the password field's trimmed text, and
                    // the request goes to "mail/bind" with the account token.
                    new HttpRequest("mail/bind", UserAccount.getInstance().getToken(), map, new i_2(apiClient, callback, 20)).requestV1();
                }
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes this activity; every other item goes to BaseActivity.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reapplies theme colors to the first-step views, then to the password panel through
     * applyPasswordColors, which skips panel views that do not exist yet.
     */
    @Override
    public final void refreshChrome() {
        super.refreshChrome();

        rootLayout.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.progressColor()));

        // ColorStateList uses the first state set that matches, and a negative attribute means
        // that state is absent. So unfocused boxes get inputBorderColor and focused ones get
        // focusColor.
        int[][] states = {
                new int[]{-android.R.attr.state_focused},
                new int[]{android.R.attr.state_focused}
        };
        int[] colors = {ThemeManager.getInstance().theme.inputBorderColor(), ThemeManager.getInstance().theme.focusColor()};
        ColorStateList stateList = new ColorStateList(states, colors);
        emailLayout.setBoxStrokeColorStateList(stateList);
        codeLayout.setBoxStrokeColorStateList(stateList);

        emailLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        codeLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));

        getCodeButton.setTextColor(ThemeManager.getInstance().theme.accentColor());
        getCodeButton.setBackgroundColor(Color.TRANSPARENT);

        // The same scheme keyed on enabled: a disabled Next button uses disabledButtonColor as its
        // background and foregroundDisabledColor as its text color.
        states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        };
        colors = new int[]{ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()};
        ColorStateList bgColorList = new ColorStateList(states, colors);
        colors = new int[]{ThemeManager.getInstance().theme.foregroundDisabledColor(), ThemeManager.getInstance().theme.buttonTextColor()};
        ColorStateList textColorList = new ColorStateList(states, colors);
        nextButton.setBackgroundTintList(bgColorList);
        nextButton.setTextColor(textColorList);

        applyPasswordColors();
    }

    @Override
    public final boolean isAccountScreen() {
        return false;
    }

    /**
     * Builds the same focus and enabled color lists as refreshChrome and applies them to whichever
     * password views exist. The null checks let it run before the panel is bound, as it does from
     * refreshChrome.
     */
    public final void applyPasswordColors() {
        int[][] states = {
                new int[]{-android.R.attr.state_focused},
                new int[]{android.R.attr.state_focused}
        };
        int[] colors = {ThemeManager.getInstance().theme.inputBorderColor(), ThemeManager.getInstance().theme.focusColor()};
        ColorStateList stateList = new ColorStateList(states, colors);
        states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        };
        colors = new int[]{ThemeManager.getInstance().theme.disabledButtonColor(), ThemeManager.getInstance().theme.buttonBackgroundColor()};
        ColorStateList bgColorList = new ColorStateList(states, colors);
        colors = new int[]{ThemeManager.getInstance().theme.foregroundDisabledColor(), ThemeManager.getInstance().theme.buttonTextColor()};
        ColorStateList textColorList = new ColorStateList(states, colors);

        if (this.passwordLayout != null) {
            this.passwordLayout.setBoxStrokeColorStateList(stateList);
            this.passwordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        }
        if (this.verificationLayout != null) {
            this.verificationLayout.setBoxStrokeColorStateList(stateList);
            this.verificationLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        }
        if (this.passwordConfirmButton != null) {
            this.passwordConfirmButton.setBackgroundTintList(bgColorList);
            this.passwordConfirmButton.setTextColor(textColorList);
        }
    }

    /**
     * Binds the panel's fields from passwordPanel, adds watchers, routes the confirm button to
     * onClick and then colors the views. Each call adds another watcher to each field, so it
     * should run once per panel.
     */
    public final void initPasswordPanel() {
        if (this.passwordPanel != null) {
            this.passwordLayout = this.passwordPanel.findViewById(R.id.password_text_field);
            this.verificationLayout = this.passwordPanel.findViewById(R.id.verification_text_field);
            this.passwordConfirmButton = this.passwordPanel.findViewById(R.id.password_conform_btn);
            if (this.passwordLayout.getEditText() != null) {
                this.passwordLayout.getEditText().addTextChangedListener(new EmailBindFieldWatcher(this, 1));
            }
            if (this.verificationLayout.getEditText() != null) {
                this.verificationLayout.getEditText().addTextChangedListener(new EmailBindFieldWatcher(this, 1));
            }
            this.passwordConfirmButton.setOnClickListener(this);
        }
        applyPasswordColors();
    }

    /**
     * INVISIBLE, unlike GONE, keeps the progress bar's space in the layout while it is hidden.
     */
    public final void setLoading(final boolean show) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }
}
