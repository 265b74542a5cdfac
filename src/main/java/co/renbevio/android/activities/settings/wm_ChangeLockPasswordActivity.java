/*
 * Lets the user set a lock password or change an existing one, then sends the new password through
 * ApiClient.setDirPassword. onInitViews picks the mode from the stored lock-password hash. With no
 * hash stored, only the new and repeat fields show; otherwise the old-password field and a
 * forgot-password link appear as well. The commit button and the Done key on the last field both
 * lead to submitPassword. It trims each field, checks the fields in a fixed order and shows one
 * helper message at the first failure. Only when every check passes does it show the spinner and
 * send the request.
 */
package co.renbevio.android.activities.settings;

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

import androidx.navigation.ui.d;

import co.renbevio.android.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.tencent.mm.opensdk.modelbiz.a_2;

import app.ui.BaseActivity;
import app.ui.ClickableLinkSpan;
import app.ui.SwitchingTextWatcher;

import app.api.ApiClient;

import java.util.Objects;

import app.sync.DisplayUtils;
import app.sync.UserAccount;

import app.theme.ThemeManager;

public class wm_ChangeLockPasswordActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    public static final int NONE = 0;
    public MaterialButton commitButton;
    public TextView forgetPwdButton;
    public TextInputLayout passwordLayout;
    public TextInputLayout verificationLayout;
    public TextInputLayout oldPasswordLayout;
    public ProgressBar loadingView;
    public LinearLayout rootView;
    /**
     * True when no lock password hash is stored, meaning a first password is being set.
     * getTitleText reads it, and it keeps its default false until onInitViews runs.
     */
    public boolean hasPassword;
    @Override
    public final String getTitleText() {
        return hasPassword ? getString(R.string.set_lock_password) : getString(R.string.modify_email_password);
    }
    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_change_lock_password;
    }
    @Override
    public final void initContent(Bundle savedInstanceState) {
        rootView = findViewById(R.id.change_lock_root);
        forgetPwdButton = findViewById(R.id.forget_pwd_btn);
        oldPasswordLayout = findViewById(R.id.old_password_text_field);
        passwordLayout = findViewById(R.id.password_text_field);
        verificationLayout = findViewById(R.id.verification_text_field);
        loadingView = findViewById(R.id.loading_view);
        commitButton = findViewById(R.id.commit_btn);
        commitButton.setOnClickListener(this);
        // Each edit text gets its own SwitchingTextWatcher with 3 and this activity, plus this
        // activity as editor listener for the Done-key chaining. A layout without an edit text is
        // skipped.
        if (oldPasswordLayout.getEditText() != null) {
            oldPasswordLayout.getEditText().addTextChangedListener(new SwitchingTextWatcher(3, this));
            oldPasswordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().addTextChangedListener(new SwitchingTextWatcher(3, this));
            passwordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (verificationLayout.getEditText() != null) {
            verificationLayout.getEditText().addTextChangedListener(new SwitchingTextWatcher(3, this));
            verificationLayout.getEditText().setOnEditorActionListener(this);
        }
    }
    @Override
    public final void onInitViews() {
        // TextUtils.isEmpty treats a null hash like an empty one, so either means no lock password
        // exists yet.
        hasPassword = TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5());
        if (hasPassword) {
            oldPasswordLayout.setVisibility(View.GONE);
            forgetPwdButton.setVisibility(View.GONE);
        } else {
            oldPasswordLayout.setVisibility(View.VISIBLE);
            forgetPwdButton.setVisibility(View.VISIBLE);
        }
        // The link is built here and again in refreshChrome, so its color follows the theme.
        updateForgetPasswordLink();
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.commit_btn) {
            submitPassword();
        }
    }
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done moves focus from the old field to the new one, then to the repeat field, and
        // submits from the last one. requireNonNull throws if the next field has no edit text.
        // Returning false leaves the event unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == oldPasswordLayout.getEditText()) {
                Objects.requireNonNull(passwordLayout.getEditText());
                show_keyboard(passwordLayout.getEditText());
            } else if (v == passwordLayout.getEditText()) {
                Objects.requireNonNull(verificationLayout.getEditText());
                show_keyboard(verificationLayout.getEditText());
            } else if (v == verificationLayout.getEditText()) {
                submitPassword();
            }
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
    @Override
    public final boolean isAccountScreen() {
        return true;
    }
    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        rootView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        // The disabled entry comes first because a ColorStateList uses the first state set that
        // matches. The negated attribute matches whenever the view is not enabled.
        ColorStateList bgColorStateList = new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled }
        }, new int[] {
                ThemeManager.getInstance().theme.disabledButtonColor(),
                ThemeManager.getInstance().theme.buttonBackgroundColor()
        });
        ColorStateList textColorStateList = new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled }
        }, new int[] {
                ThemeManager.getInstance().theme.foregroundDisabledColor(),
                ThemeManager.getInstance().theme.buttonTextColor()
        });
        commitButton.setBackgroundTintList(bgColorStateList);
        commitButton.setTextColor(textColorStateList);
        // Same scheme for focus: unfocused fields get the input border color and the focused field
        // gets the focus color.
        ColorStateList boxStrokeColorStateList = new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_focused },
                new int[] { android.R.attr.state_focused }
        }, new int[] {
                ThemeManager.getInstance().theme.inputBorderColor(),
                ThemeManager.getInstance().theme.focusColor()
        });
        oldPasswordLayout.setBoxStrokeColorStateList(boxStrokeColorStateList);
        passwordLayout.setBoxStrokeColorStateList(boxStrokeColorStateList);
        verificationLayout.setBoxStrokeColorStateList(boxStrokeColorStateList);
        oldPasswordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        passwordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        verificationLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        updateForgetPasswordLink();
    }
    public final void submitPassword() {
        postToMainLooper();
        // Each field is trimmed of leading and trailing whitespace code points
        String oldPassword = "";
        if (oldPasswordLayout.getEditText() != null) {
            // a_2.q supplies the text. The loops move a start index past leading whitespace and an
            // end index back past trailing whitespace, stepping by code point so surrogate pairs
            // stay whole. For example, "  ab1 " gives i = 2 and trimEnd = 5, which yields "ab1".
            final String s = a_2.q(oldPasswordLayout);
            final int length = s.length();
            int i = 0;
            while (i < length) {
                int codePoint = s.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                i += Character.charCount(codePoint);
            }
            int trimEnd = length;
            // The end loop stops at i, so an all-whitespace field yields an empty string, never a
            // reversed range.
            while (trimEnd > i) {
                int codePoint = Character.codePointBefore(s, trimEnd);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                trimEnd -= Character.charCount(codePoint);
            }
            oldPassword = s.substring(i, trimEnd);
        }
        // The new and repeat fields are trimmed the same way. A missing edit text leaves the value
        // empty, and the checks below then report it.
        String password = "";
        if (passwordLayout.getEditText() != null) {
            final String s = a_2.q(passwordLayout);
            final int length = s.length();
            int i = 0;
            while (i < length) {
                int codePoint = s.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                i += Character.charCount(codePoint);
            }
            int trimEnd = length;
            while (trimEnd > i) {
                int codePoint = Character.codePointBefore(s, trimEnd);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                trimEnd -= Character.charCount(codePoint);
            }
            password = s.substring(i, trimEnd);
        }
        String password2 = "";
        if (verificationLayout.getEditText() != null) {
            final String s = a_2.q(verificationLayout);
            final int length = s.length();
            int i = 0;
            while (i < length) {
                int codePoint = s.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                i += Character.charCount(codePoint);
            }
            int trimEnd = length;
            while (trimEnd > i) {
                int codePoint = Character.codePointBefore(s, trimEnd);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                trimEnd -= Character.charCount(codePoint);
            }
            password2 = s.substring(i, trimEnd);
        }
        // First-password mode checks, in order: new field empty, repeat field empty, invalid
        // format, mismatch. Each failure shows one message and returns before any request. For
        // example, a filled new field with an empty repeat field puts password_place2 under the
        // repeat field.
        if (hasPassword) {
            if (TextUtils.isEmpty(password)) {
                passwordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (TextUtils.isEmpty(password2)) {
                verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            } else if (!DisplayUtils.isValidPassword(password)) {
                verificationLayout.setHelperText(null);
                passwordLayout.setHelperText(getResources().getString(R.string.lock_password_hint));
                return;
            } else if (!password.equals(password2)) {
                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
                return;
            } else {
                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);
            }
        } else {
            // Change mode checks, in order: old, new and repeat fields empty, old password wrong,
            // invalid format, mismatch, and new equal to old. The failing field gets its message
            // and the other fields are cleared.
            if (TextUtils.isEmpty(oldPassword)) {
                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            } else if (TextUtils.isEmpty(password)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                passwordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            } else if (TextUtils.isEmpty(password2)) {
                passwordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            } else if (!DisplayUtils.hashPassword(oldPassword).equals(UserAccount.getInstance().getLockPasswordMd5())) {
                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(getResources().getString(R.string.password_error3));
                return;
            } else if (!DisplayUtils.isValidPassword(password)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                passwordLayout.setHelperText(getResources().getString(R.string.lock_password_hint));
                return;
            } else if (!password.equals(password2)) {
                passwordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
                return;
            } else if (password.equals(oldPassword)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                passwordLayout.setHelperText(getResources().getString(R.string.same_password));
                return;
            } else {
                passwordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);
            }
        }
        // password2 is read and trimmed again from the verification field, and this fresh value is
        // the one sent.
        if (verificationLayout.getEditText() != null) {
            final String s = a_2.q(verificationLayout);
            final int length = s.length();
            int i = 0;
            while (i < length) {
                int codePoint = s.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                i += Character.charCount(codePoint);
            }
            int trimEnd = length;
            while (trimEnd > i) {
                int codePoint = Character.codePointBefore(s, trimEnd);
                if (!Character.isWhitespace(codePoint)) {
                    break;
                }
                trimEnd -= Character.charCount(codePoint);
            }
            password2 = s.substring(i, trimEnd);
        }
        // An empty value ends here, with no spinner and no request.
        if (TextUtils.isEmpty(password2)) {
            return;
        }
        // The spinner shows before the call. The callback d receives 7, this activity and the
        // password being sent.
        loadingView.setVisibility(View.VISIBLE);
        ApiClient.getInstance().setDirPassword(password2, new d(7, this, password2));
    }
    public final void updateForgetPasswordLink() {
        String guidePolicyString = getResources().getString(R.string.forget_password);
        SpannableString spopoo = new SpannableString(guidePolicyString);
        // Both spans cover the whole text, so a tap anywhere on it reaches ClickableLinkSpan with
        // 2 and all of it takes the secondary color. LinkMovementMethod is what lets the click
        // span receive taps.
        spopoo.setSpan(new ClickableLinkSpan(2, this), 0, guidePolicyString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spopoo.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.secondaryTextColor()), 0, guidePolicyString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        forgetPwdButton.setMovementMethod(LinkMovementMethod.getInstance());
        forgetPwdButton.setText(spopoo);
    }
}
