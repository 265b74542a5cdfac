/*
 * Text watcher for the password fields; both modes behave the same. Every edit clears the helper
 * text on both the password and confirm layouts. After the edit, the activity's static
 * updateSubmitState recomputes the submit state.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import co.renbevio.android.activities.wm_PasswordActivity;

public final class PasswordTextWatcher implements TextWatcher {
    public final int mode;
    public final wm_PasswordActivity activity;

    public PasswordTextWatcher(wm_PasswordActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }


    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        wm_PasswordActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Both layouts are cleared, not just the edited one, so a message under either
                // field goes away when either field changes.
                activity.passwordLayout.setHelperText(null);
                activity.confirmPasswordLayout.setHelperText(null);
                return;
            default:
                activity.passwordLayout.setHelperText(null);
                activity.confirmPasswordLayout.setHelperText(null);
                return;
        }
    }


    @Override
    public final void afterTextChanged(Editable editable) {
        switch (mode) {
            case 0:
                wm_PasswordActivity.updateSubmitState(activity);
                return;
            default:
                wm_PasswordActivity.updateSubmitState(activity);
                return;
        }
    }


}
