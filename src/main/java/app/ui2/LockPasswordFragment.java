/*
 * Lets the user either set a first lock password or change an existing one, depending on whether a
 * stored lock password hash exists. setupViews picks the mode and shows or hides the old-password
 * field and the forgot link to match. submit trims and validates the fields, showing at most one
 * helper message per attempt, and only then passes the confirmed password to ApiClient with a
 * callback, showing the loading spinner first. returnToPrevious leaves by closing the hosting
 * activity or popping the back stack, depending on the from_main argument. applyTheme and
 * setupForgotLink restyle the views whenever the theme changes.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.os.BaseBundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import app.api.ApiClient;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.ClickableLinkSpan;
import app.ui.ScreenEnumUtil;
import app.ui.SwitchingTextWatcher;

import java.util.Objects;
import android.text.Spanned;

public class LockPasswordFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    public TextView titleView;
    public TextView forgetPasswordView;
    public TextInputLayout passwordLayout;
    public TextInputLayout verificationLayout;
    public ProgressBar loadingView;
    public ImageView backButton;
    public TextInputLayout oldPasswordLayout;
    public MaterialButton commitButton;
    /**
     * Set in setupViews to true when the stored lock password hash is empty. True selects set-new
     * mode, in which the old-password field and the forgot link are hidden and submit skips the
     * old-password checks.
     */
    public boolean hasPassword;
    /**
     * Read from the "from_main" argument. It decides whether the back button is hidden and how
     * returnToPrevious leaves the screen.
     */
    public boolean fromMain;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_settings_lock_password;
    }

    @Override
    public final void initViews(View rootView) {
        titleView = rootView.findViewById(R.id.title_view);
        forgetPasswordView = rootView.findViewById(R.id.forget_pwd_btn);
        oldPasswordLayout = rootView.findViewById(R.id.old_password_text_field);
        passwordLayout = rootView.findViewById(R.id.password_text_field);
        verificationLayout = rootView.findViewById(R.id.verification_text_field);
        loadingView = rootView.findViewById(R.id.loading_view);
        commitButton = rootView.findViewById(R.id.commit_btn);
        commitButton.setOnClickListener(this);

        // getEditText can return null, so each field is wired only when its edit text exists. All
        // three fields get the same watcher and this fragment as the editor-action listener.
        if (oldPasswordLayout.getEditText() != null) {
            oldPasswordLayout.getEditText().addTextChangedListener(new SwitchingTextWatcher(7, this));
            oldPasswordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().addTextChangedListener(new SwitchingTextWatcher(7, this));
            passwordLayout.getEditText().setOnEditorActionListener(this);
        }
        if (verificationLayout.getEditText() != null) {
            verificationLayout.getEditText().addTextChangedListener(new SwitchingTextWatcher(7, this));
            verificationLayout.getEditText().setOnEditorActionListener(this);
        }


        backButton = rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new androidx.navigation.g_2(29, this));
        // Pan mode keeps the focused field visible above the keyboard. It changes the activity's
        // window, so returnToPrevious sets ADJUST_NOTHING again on the way out.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public final void setupViews() {
        BaseBundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives false. A null bundle leaves fromMain at its previous value,
            // which is false on a fresh instance.
            fromMain = bundle.getBoolean("from_main", false);
        }
        if (fromMain) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
        // When no hash is stored, this is true and the screen enters set-new mode.
        hasPassword = TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5());

        if (hasPassword) {
            oldPasswordLayout.setVisibility(View.GONE);
            forgetPasswordView.setVisibility(View.GONE);
            titleView.setText(getString(R.string.set_lock_password));
        } else {
            oldPasswordLayout.setVisibility(View.VISIBLE);
            forgetPasswordView.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.modify_email_password));
        }
        // Called here and again from applyTheme, so the link color is rebuilt from the current
        // theme each time.
        setupForgotLink();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.commit_btn) {
            submit();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v == oldPasswordLayout.getEditText()) {
                EditText editText = passwordLayout.getEditText();
                Objects.requireNonNull(editText);
                focusViewDelayed(editText);
            } else if (v == passwordLayout.getEditText()) {
                EditText editText = verificationLayout.getEditText();
                Objects.requireNonNull(editText);
                focusViewDelayed(editText);
            } else if (v == verificationLayout.getEditText()) {
                submit();
            }
        }
        return false;
    }

    @Override
    public final void applyTheme() {
        // Each view is checked for null, so a theme applied before the views are bound simply
        // skips them.
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
        }
        if (backButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
        }
        if (loadingView != null) {
            loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.progressColor()));
        }
        // The disabled spec is listed first because ColorStateList takes the first spec that
        // matches.
        ColorStateList backgroundColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        ThemeManager.getInstance().theme.disabledButtonColor(),
                        ThemeManager.getInstance().theme.buttonBackgroundColor(),
                }
        );
        ColorStateList textColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        ThemeManager.getInstance().theme.foregroundDisabledColor(),
                        ThemeManager.getInstance().theme.buttonTextColor(),
                }
        );
        if (commitButton != null) {
            commitButton.setBackgroundTintList(backgroundColor);
            commitButton.setTextColor(textColor);
        }
        // Unfocused fields get the input border color, and the focused field gets the focus color.
        ColorStateList strokeColor = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_focused},
                        new int[]{android.R.attr.state_focused}
                },
                new int[]{
                        ThemeManager.getInstance().theme.inputBorderColor(),
                        ThemeManager.getInstance().theme.focusColor(),
                }
        );

        if (oldPasswordLayout != null) {
            oldPasswordLayout.setBoxStrokeColorStateList(strokeColor);
            oldPasswordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        }

        if (passwordLayout != null) {
            passwordLayout.setBoxStrokeColorStateList(strokeColor);
            passwordLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        }
        if (verificationLayout != null) {
            verificationLayout.setBoxStrokeColorStateList(strokeColor);
            verificationLayout.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        }
        setupForgotLink();
    }

    public final void returnToPrevious() {
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (fromMain) {
            ((wm_Tablet_SettingsLockPasswordActivity) requireActivity()).animateClose();
            return;
        }
        // getParentFragmentManager throws when the fragment is not attached, so a detached
        // fragment does nothing here.
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }

    public final void submit() {
        hideKeyboard();

        // Defaults to empty strings, so a field without an edit text fails the emptiness checks
        // below instead of being skipped.
        String oldPassword = "", password = "", verification = "";
        if (oldPasswordLayout.getEditText() != null) {
            oldPassword = stripWhitespace(com.tencent.mm.opensdk.modelbiz.a_2.q(oldPasswordLayout));
        }
        if (passwordLayout.getEditText() != null) {
            password = stripWhitespace(com.tencent.mm.opensdk.modelbiz.a_2.q(passwordLayout));
        }
        if (verificationLayout.getEditText() != null) {
            verification = stripWhitespace(com.tencent.mm.opensdk.modelbiz.a_2.q(verificationLayout));
        }

        // Set-new mode checks, in order: new password empty, confirmation empty, format rejected
        // by isValidLockPassword, then mismatch. The first failure shows its message and stops.
        // For example, a valid "abcd12" confirmed as "abcd13" gets past the format check and shows
        // password_error under the confirmation field.
        if (hasPassword) {
            if (TextUtils.isEmpty(password)) {
                passwordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (TextUtils.isEmpty(verification)) {
                verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (!DisplayUtils.isValidLockPassword(password)) {
                verificationLayout.setHelperText(null);

                passwordLayout.setHelperText(getResources().getString(R.string.lock_password_hint));
                return;
            }
            if (!password.equals(verification)) {
                passwordLayout.setHelperText(null);

                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
                return;
            }
            passwordLayout.setHelperText(null);

            verificationLayout.setHelperText(null);
        } else {
            // Change mode checks, in order: old empty, new empty, confirmation empty, wrong old
            // password, bad format, mismatch, then new equal to old. Each failure clears the other
            // two helpers, so only one message is left on screen.
            if (TextUtils.isEmpty(oldPassword)) {
                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);

                oldPasswordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);

                passwordLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            if (TextUtils.isEmpty(verification)) {
                passwordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);

                verificationLayout.setHelperText(getResources().getString(R.string.password_place2));
                return;
            }
            // The typed old password is hashed with md5 and compared with the stored hash, so the
            // check needs only the hash and not a stored plaintext password.
            if (!DisplayUtils.md5(oldPassword).equals(UserAccount.getInstance().getLockPasswordMd5())) {
                passwordLayout.setHelperText(null);
                verificationLayout.setHelperText(null);

                oldPasswordLayout.setHelperText(getResources().getString(R.string.password_error3));
                return;
            }
            if (!DisplayUtils.isValidLockPassword(password)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);

                passwordLayout.setHelperText(getResources().getString(R.string.lock_password_hint));
                return;
            }
            if (!password.equals(verification)) {
                passwordLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);

                verificationLayout.setHelperText(getResources().getString(R.string.password_error));
                return;
            }
            // This is checked last, so the new password has already passed the format and match
            // checks; an unchanged password is still rejected.
            if (password.equals(oldPassword)) {
                verificationLayout.setHelperText(null);
                oldPasswordLayout.setHelperText(null);

                passwordLayout.setHelperText(getResources().getString(R.string.same_password));
                return;
            }
            passwordLayout.setHelperText(null);
            oldPasswordLayout.setHelperText(null);

            verificationLayout.setHelperText(null);
        }

        // After validation the confirmation is read and trimmed again, and that fresh value is
        // what gets sent. If it is empty, the method stops before the spinner is shown.
        if (verificationLayout.getEditText() != null) {
            verification = stripWhitespace(com.tencent.mm.opensdk.modelbiz.a_2.q(verificationLayout));
        }
        if (TextUtils.isEmpty(verification)) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);

        // The spinner is shown before the request. The callback object receives this fragment and
        // the sent value, and is all the shown code passes for handling the result.
        ApiClient.getInstance().setDirPassword(verification, new androidx.navigation.ui.d(26, this, verification));
    }

    // Removes leading and trailing code points for which Character.isWhitespace is true
    private static String stripWhitespace(String text) {
        // Works on code points, so a surrogate pair is stepped over as one unit. For example, " ab
        // c\t" gives "ab c", and an all-whitespace string gives "" because start reaches end and
        // the second loop never runs. Unlike String.trim, this keeps a non-breaking space, since
        // Character.isWhitespace returns false for it.
        int start = 0;
        int end = text.length();
        while (start < end) {
            int codePoint = text.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            int codePoint = Character.codePointBefore(text, end);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return text.substring(start, end);
    }

    public final void setupForgotLink() {
        // getResources requires the fragment to be attached, as does the getString in setupViews.
        String resetText = getResources().getString(R.string.forget_password);
        SpannableString spannableString = new SpannableString(resetText);
        int color = ThemeManager.getInstance().theme.secondaryTextColor();
        // Both spans cover the whole string: one clickable span built with this fragment, and one
        // color span in the theme's secondary text color.
        spannableString.setSpan(new ClickableLinkSpan(3, this), 0, resetText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, resetText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        if (forgetPasswordView != null) {
            // LinkMovementMethod is what lets a TextView pass taps on to the clickable spans in
            // its text.
            forgetPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (forgetPasswordView != null) {
            forgetPasswordView.setText(spannableString);
        }
    }
}
