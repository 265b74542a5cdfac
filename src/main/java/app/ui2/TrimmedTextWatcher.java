/*
 * Watches an input field inside an AlertDialog and keeps the dialog's positive button enabled only
 * when the text holds something besides whitespace. Only afterTextChanged does any work; the other
 * two TextWatcher callbacks ignore their arguments.
 */
package app.ui2;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class TrimmedTextWatcher implements TextWatcher {

    public final int kind;

    public final BaseFragment callback;

    public final AlertDialog dialog;

    public TrimmedTextWatcher(BaseFragment callback, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.dialog = dialog;
    }

    // Enables the positive button only while the trimmed text is not empty.
    @Override
    public final void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0:
                // -1 is AlertDialog.BUTTON_POSITIVE; getButton returns null before the dialog has
                // been created, so this expects the dialog to be showing already.
                View button = dialog.getButton(-1);
                String obj = editable.toString();
                int length = obj.length();
                // Trimming walks by code point with Character.isWhitespace, so surrogate pairs are
                // stepped over whole and Unicode spaces count, unlike String.trim. For "  ab \n",
                // i ends at 2 and length at 4, leaving "ab".
                int i = 0;
                while (i < length) {
                    int codePointAt = obj.codePointAt(i);
                    if (!Character.isWhitespace(codePointAt)) {
                        break;
                    } else {
                        i += Character.charCount(codePointAt);
                    }
                }
                // The loop stops once length meets i, so text that is all whitespace leaves an
                // empty substring and disables the button.
                while (length > i) {
                    int codePointBefore = Character.codePointBefore(obj, length);
                    if (!Character.isWhitespace(codePointBefore)) {
                        break;
                    } else {
                        length -= Character.charCount(codePointBefore);
                    }
                }
                button.setEnabled(!TextUtils.isEmpty(obj.substring(i, length)));
                return;
            default:
                // Any kind other than 0 runs the same check.
                View button2 = dialog.getButton(-1);
                String obj2 = editable.toString();
                int length2 = obj2.length();
                int i2 = 0;
                while (i2 < length2) {
                    int codePointAt2 = obj2.codePointAt(i2);
                    if (!Character.isWhitespace(codePointAt2)) {
                        break;
                    } else {
                        i2 += Character.charCount(codePointAt2);
                    }
                }
                while (length2 > i2) {
                    int codePointBefore = Character.codePointBefore(obj2, length2);
                    if (!Character.isWhitespace(codePointBefore)) {
                        break;
                    } else {
                        length2 -= Character.charCount(codePointBefore);
                    }
                }
                button2.setEnabled(!TextUtils.isEmpty(obj2.substring(i2, length2)));
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = kind;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = kind;
    }
}
