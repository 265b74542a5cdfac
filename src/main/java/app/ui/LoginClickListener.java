/*
 * Click handler for the login screen. Mode 0 stores the agreement checkbox state in UserAccount.
 * Any other mode hides the delete-success stub, shows the login view and opens error dialog 0 when
 * UserAccount's showPrivacy is false.
 */
package app.ui;

import android.view.View;

import app.sync.UserAccount;
import co.renbevio.android.activities.wm_LoginActivity;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final wm_LoginActivity activity;


    public LoginClickListener(wm_LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onClick(View view) {
        wm_LoginActivity activity = this.activity;
        switch (mode) {
            case 0:
                UserAccount.getInstance().setShowPrivacy(activity.agreeCheckBox.isChecked());
                return;
            default:
                activity.deleteSuccStub.setVisibility(View.GONE);
                activity.loginView.setVisibility(View.VISIBLE);
                UserAccount account = UserAccount.getInstance();
                // Returning early leaves the login view shown with no dialog.
                if (account.showPrivacy) {
                    return;
                }
                activity.showErrorDialog(0);
                return;
        }
    }


}
