/*
 * Keeps a dialog's positive button enabled only while the watched text holds a non-whitespace
 * character. Only afterTextChanged acts; the two earlier callbacks do nothing for any type, and
 * both branches of afterTextChanged behave the same.
 */
package app.settings.adapters;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public final class NonBlankTextWatcher implements TextWatcher {

    public final int type;
    public final AlertDialog dialog;

    public NonBlankTextWatcher(AlertDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        int type1 = type;

        switch (type1) {
            case 0 :
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int type1 = type;

        switch (type1) {
            case 0 :
                break;
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        int type1 = type;

        switch (type1) {
            case 0:
                // The button is fetched from the dialog on each edit, so the dialog must have
                // created it before typing starts. For example, "  " disables the button and " a "
                // enables it.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                String value = s.toString();
                button.setEnabled(!TextUtils.isEmpty(value.strip()));
                break;
            default:
                Button button1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                String value1 = s.toString();
                button1.setEnabled(!TextUtils.isEmpty(value1.strip()));
                break;
        }
    }
}
