/*
 * Validates edits on the phone binding screen, with behavior chosen by mode. Each change clears
 * the helper text of both the phone and code fields. Afterwards, mode 0 enables the get-code
 * button only when the trimmed text is exactly 11 chars and recomputes the submit state; any other
 * mode recomputes the submit state on each change.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import co.renbevio.android.activities.wm_AIBindPhoneActivity;

public final class PhoneTextWatcher implements TextWatcher {
    public final wm_AIBindPhoneActivity activity;
    public final int mode;

    public PhoneTextWatcher(wm_AIBindPhoneActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    private void onPhoneEdited(Editable s) {
    }

    private void onPhoneTyping(CharSequence s, int start, int before, int count) {
    }

    private void onPhoneChanging(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        switch (this.mode) {
            case 0:
                // Trim leading and trailing whitespace by code point
                String phone = s.toString();
                int end = phone.length();
                int len = 0;
                while (true) {
                    if (len >= end) {
                        break;
                    }
                    int codepoint = phone.codePointAt(len);
                    if (!Character.isWhitespace(codepoint)) {
                        break;
                    }
                    len += Character.charCount(codepoint);
                }
                while (end > len) {
                    int codepoint = phone.codePointBefore(end);
                    if (!Character.isWhitespace(codepoint)) {
                        break;
                    }
                    end -= Character.charCount(codepoint);
                }
                boolean empty = TextUtils.isEmpty(phone.substring(len, end));
                int flag = wm_AIBindPhoneActivity.DEFAULT_FLAG;
                wm_AIBindPhoneActivity activity = this.activity;
                // Example: ' 12345678901 ' trims to 11 chars and enables the button, while 10
                // chars or a blank field disable it. The length counts UTF-16 chars, not code
                // points.
                activity.getCodeButton.setEnabled(!empty && end - len == 11);
                wm_AIBindPhoneActivity.updateSubmitEnabled(activity);
                return;
            default:
                return;
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Neither mode acts before a change.
        switch (this.mode) {
            case 0:
            default:
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // onTextChanged runs before afterTextChanged, so the helper texts are already cleared when
        // mode 0 updates the buttons.
        switch (this.mode) {
            case 0: {
                wm_AIBindPhoneActivity activity = this.activity;
                activity.phoneField.setHelperText(null);
                activity.codeField.setHelperText(null);
                return;
            }
            default: {
                wm_AIBindPhoneActivity activity = this.activity;
                activity.phoneField.setHelperText(null);
                activity.codeField.setHelperText(null);
                wm_AIBindPhoneActivity.updateSubmitEnabled(activity);
            }
        }
    }
}
