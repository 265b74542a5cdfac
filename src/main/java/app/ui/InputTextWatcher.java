/*
 * Turns a submit button on the forgot-password screen on or off as the user types. Kind 0 watches
 * the new and confirmation password fields, and any other kind watches the verification code
 * field. On each edit, onTextChanged clears helper text and afterTextChanged recomputes the button
 * state.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import co.renbevio.android.activities.wm_PasswordForgotActivity;

public final class InputTextWatcher implements TextWatcher {
    public final int kind;
    public final wm_PasswordForgotActivity activity;

    public InputTextWatcher(wm_PasswordForgotActivity wm_passwordforgotactivity, int i) {
        this.kind = i;
        this.activity = wm_passwordforgotactivity;
    }

    private final void handleChange(CharSequence charSequence, int start, int before, int count) {
    }

    private final void handleChangeAlt(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0:
                wm_PasswordForgotActivity wm_passwordforgotactivity = this.activity;
                EditText editText = wm_passwordforgotactivity.passwordLayout.getEditText();
                String newTitle = "";
                // When the layout has no EditText, password stays "" and the button ends up
                // disabled.
                String password = editText != null ? com.tencent.mm.opensdk.modelbiz.a_2.q(wm_passwordforgotactivity.passwordLayout) : "";
                int length2 = password.length();
                // Trims password by code point, using the same loops as the other dialog inputs.
                int start2 = 0;
                while (true) {
                    if (start2 < length2) {
                        int cpa = password.codePointAt(start2);
                        if (!Character.isWhitespace(cpa)) {
                            break;
                        }
                        start2 += Character.charCount(cpa);
                    } else {
                        break;
                    }
                }
                int end2 = length2;
                while (end2 > start2) {
                    int cpb = Character.codePointBefore(password, end2);
                    if (!Character.isWhitespace(cpb)) {
                        break;
                    }
                    end2 -= Character.charCount(cpb);
                }

                // The confirmation field is trimmed the same way, with newTitle holding its text.
                if (wm_passwordforgotactivity.confirmPasswordLayout.getEditText() != null) {
                    newTitle = com.tencent.mm.opensdk.modelbiz.a_2.q(wm_passwordforgotactivity.confirmPasswordLayout);
                }

                int length3 = newTitle.length();
                int start3 = 0;
                while (true) {
                    if (start3 < length3) {
                        int cpa = newTitle.codePointAt(start3);
                        if (!Character.isWhitespace(cpa)) {
                            break;
                        }
                        start3 += Character.charCount(cpa);
                    } else {
                        break;
                    }
                }
                int end3 = length3;
                while (end3 > start3) {
                    int cpb = Character.codePointBefore(newTitle, end3);
                    if (!Character.isWhitespace(cpb)) {
                        break;
                    }
                    end3 -= Character.charCount(cpb);
                }

                // Both trimmed values need at least 8 UTF-16 chars. Example: "  abcdefg " trims to
                // 7 and disables the button, while "abcdefgh" and " abcdefgh " both count as 8.
                wm_passwordforgotactivity.submitButton.setEnabled(
                        password.substring(start2, end2).length() >= 8
                                && newTitle.substring(start3, end3).length() >= 8);
                return;
            default:
                String token = editable.toString();
                // The code is not trimmed and must be exactly 6 characters long, so a stray space
                // counts toward the length.
                this.activity.verifyButton.setEnabled(token.length() == 6);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        int currentKind = this.kind;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (kind) {
            case 0:
                wm_PasswordForgotActivity wm_passwordforgotactivity = this.activity;
                // Any edit clears the helper text under both password fields, so a message set
                // elsewhere disappears once the user types.
                wm_passwordforgotactivity.passwordLayout.setHelperText(null);
                wm_passwordforgotactivity.confirmPasswordLayout.setHelperText(null);
                return;
            default:
                this.activity.codeLayout.setHelperText(null);
        }
    }
}
