/*
 * Reacts to edits in the email-bind screen's fields, and watchType picks the behaviour. Type 0
 * checks the email format and enables the code button. Type 1 enables the password confirm button
 * once both trimmed entries reach 8 characters. Any other type only re-evaluates the next button
 * through the activity. onTextChanged clears helper text on every keystroke, so old error messages
 * go away before afterTextChanged recomputes the button states.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import co.renbevio.android.activities.wm_EmailBindActivity;
import com.tencent.mm.opensdk.modelbiz.a_2;

import java.util.regex.Pattern;

/**
 * A text watcher for the email-bind activity. Fields observed:
 * <ol>
 *   <li>The email input – validates the address format and toggles the "send code" button.</li>
 *   <li>The verification-code and password inputs – checks whether both trimmed values meet the
 *       8-character minimum and enables the confirm button accordingly.</li>
 *   <li>Various text fields throughout a form where the "next" button should update.</li>
 * </ol>
 */
public final class EmailBindFieldWatcher implements TextWatcher {

    /**
     * Selects the branch in onTextChanged and afterTextChanged; any value other than 0 and 1 takes
     * the default branches.
     */
    public final int watchType;
    public final wm_EmailBindActivity activity;

    public EmailBindFieldWatcher(wm_EmailBindActivity activity, int watchType) {
        this.watchType = watchType;
        this.activity = activity;
    }

    /** Strips leading and trailing whitespace code points. */
    private static String trimWhitespace(String value) {
        // Steps by code point so a surrogate pair moves as one unit: "  ab\t" gives start 2 and
        // end 4 and returns "ab". An all-whitespace value pushes start up to length, so the second
        // loop never runs and "" is returned. Character.isWhitespace keeps a no-break space,
        // unlike String.trim.
        int length = value.length();
        int start;
        int codePointAt;
        for (start = 0; start < length; start += Character.charCount(codePointAt)) {
            codePointAt = value.codePointAt(start);
            if (!Character.isWhitespace(codePointAt)) {
                break;
            }
        }
        int codePointBefore;
        for (; length > start; length -= Character.charCount(codePointBefore)) {
            codePointBefore = Character.codePointBefore(value, length);
            if (!Character.isWhitespace(codePointBefore)) {
                break;
            }
        }
        return value.substring(start, length);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (watchType) {
            // Type 0 and the default clear the email and code helpers, while type 1 clears the
            // password and verification helpers.
            case 0:
                activity.emailLayout.setHelperText(null);
                activity.codeLayout.setHelperText(null);
                break;

            case 1:
                activity.passwordLayout.setHelperText(null);
                activity.verificationLayout.setHelperText(null);
                break;

            default:
                activity.emailLayout.setHelperText(null);
                activity.codeLayout.setHelperText(null);
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        switch (watchType) {
            case 0:
                String emailValue = editable.toString();
                boolean emailValid = Pattern.compile(
                        "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$"
                ).matcher(emailValue).matches();
                activity.getCodeButton.setEnabled(emailValid);
                wm_EmailBindActivity.refreshNextButton(activity);
                break;

            case 1:
                String verificationValue;
                String passwordValue;

                // A layout with no EditText counts as an empty value, which keeps the confirm
                // button disabled.
                if (activity.passwordLayout.getEditText() != null) {
                    passwordValue = trimWhitespace(a_2.q(activity.passwordLayout));
                } else {
                    passwordValue = "";
                }

                if (activity.verificationLayout.getEditText() != null) {
                    verificationValue = trimWhitespace(a_2.q(activity.verificationLayout));
                } else {
                    verificationValue = "";
                }

                // Both trimmed values must reach 8 characters: " 1234567 " trims to 7 and leaves
                // the button off.
                activity.passwordConfirmButton.setEnabled(
                        passwordValue.length() >= 8 && verificationValue.length() >= 8
                );
                break;

            default:
                wm_EmailBindActivity.refreshNextButton(activity);
                break;
        }
    }
}
