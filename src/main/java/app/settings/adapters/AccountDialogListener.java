/*
 * Handles a button press in a dialog on the account screen, choosing one of three actions by the
 * mode fixed at construction. Mode 0 shows the loading view and asks the API client to send a
 * mail, with an AccountPhotoCallback passing the outcome back to the activity. Mode 1 hands a
 * logout result to the calling screen and closes the activity. Any other mode opens the password
 * edit screen with request code 500. The index of the pressed button is never read.
 */
package app.settings.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.api.ApiClient;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;

public final class AccountDialogListener implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick; every value other than 0 and 1 leads to the password screen.
     */
    public final int mode;
    public final wm_AccountActivity activity;

    public AccountDialogListener(wm_AccountActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int option) {
        switch (mode) {
            case 0:
                {
                    int opt = wm_AccountActivity.NONE;
                    activity.loadingView.setVisibility(View.VISIBLE);
                    ApiClient.getInstance().sendRelieveMail(new AccountPhotoCallback(activity));
                }
                break;
            case 1:
                {
                    int opt = wm_AccountActivity.NONE;
                    Intent intent = new Intent(activity, wm_SettingsActivity.class);
                    // The calling screen receives RESULT_OK together with this "logout" extra once
                    // finish runs.
                    intent.putExtra("logout", true);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
                break;
            default:
                {
                    int opt = wm_AccountActivity.NONE;
                    activity.launchActivity(activity, wm_PasswordEditActivity.class, 500);
                }
                break;
        }
    }
}
