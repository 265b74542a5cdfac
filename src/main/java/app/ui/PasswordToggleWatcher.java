package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

/**
 * Watches the folder password field of the unlock dialog (mode 0 main screen, 1 sheets screen,
 * 2 tablet): typed text is masked, while the empty field shows its hint unmasked.
 */
public final class PasswordToggleWatcher implements TextWatcher {
    public final EditText input;
    public final int mode;

    public PasswordToggleWatcher(EditText input, int mode) {
        this.input = input;
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        boolean masked = editable.length() > 0;
        if (masked == (input.getTransformationMethod() instanceof PasswordTransformationMethod)) {
            return;
        }
        int selection = input.getSelectionEnd();
        input.setTransformationMethod(masked ? PasswordTransformationMethod.getInstance() : null);
        if (selection >= 0 && selection <= input.length()) {
            input.setSelection(selection);
        }
    }
}
