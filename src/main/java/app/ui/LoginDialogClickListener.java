/*
 * Dialog button handler for the login screen. Mode 0 opens a web page in an app the user picks.
 * Any other mode shows the login view and, when UserAccount's showPrivacy is false, opens error
 * dialog 0.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.sync.UserAccount;
import co.renbevio.android.activities.wm_LoginActivity;

public final class LoginDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final wm_LoginActivity activity;


    public LoginDialogClickListener(wm_LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        wm_LoginActivity activity = this.activity;
        switch (mode) {
            case 0:
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse("https://myaccount.example");
                intent.setData(uri);
                // Wrapping the VIEW intent in a chooser with no title makes the system show an app
                // picker each time instead of going straight to a default handler.
                Intent chooser = Intent.createChooser(intent, null);
                activity.startActivity(chooser);
                return;
            default:
                activity.loginView.setVisibility(View.VISIBLE);
                UserAccount account = UserAccount.getInstance();
                if (account.showPrivacy) {
                    return;
                }
                activity.showErrorDialog(0);
                return;
        }
    }


}
