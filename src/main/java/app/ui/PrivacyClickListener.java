/*
 * Handles four clicks on the AI privacy screen, chosen by mode. Mode 0 toggles agreement, 1 shows
 * the loading view and sends the AI tip setting, and 2 opens the privacy page through a VIEW
 * intent; any other mode closes the screen.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.i_2;

import app.api.ApiClient;
import app.sync.HttpRequest;
import app.sync.UserAccount;

import co.renbevio.android.activities.wm_AIPrivacyActivity;

import java.util.HashMap;

public final class PrivacyClickListener implements View.OnClickListener {
    public final wm_AIPrivacyActivity activity;
    public final int mode;

    public PrivacyClickListener(wm_AIPrivacyActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    public void onClick(View view) {
        switch (this.mode) {
            case 0: {
                wm_AIPrivacyActivity activity = this.activity;
                // XOR with true flips the flag, and updateCheckBox redraws the check box from the
                // new value.
                activity.isAgreed = activity.isAgreed ^ true;
                activity.updateCheckBox();
                return;
            }
            case 1: {
                wm_AIPrivacyActivity activity = this.activity;
                int flag = wm_AIPrivacyActivity.DEFAULT_FLAG;
                activity.loadingView.setVisibility(View.VISIBLE);
                ApiClient apiClient = ApiClient.getInstance();
                i_2 callback = new i_2(8, activity);
                // When logged out, the callback's f is called with false and no request is sent.
                // When logged in, a 'user/set' request with the account token sets is_ai_tip to
                // '1', and its result goes to a wrapper built from the client and the callback.
                if (!UserAccount.getInstance().isLoggedIn()) {
                    callback.f(false);
                } else {
                    HashMap map = new HashMap<>();
                    map.put("is_ai_tip", "1");
                    new HttpRequest("user/set", UserAccount.getInstance().getToken(), map, new i_2(apiClient, callback, 18)).requestV1();
                }
                return;
            }
            case 2: {
                wm_AIPrivacyActivity activity = this.activity;
                int flag = wm_AIPrivacyActivity.DEFAULT_FLAG;
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.notes-app.example/privacy_for_ai/"));
                activity.startActivity(intent);
                return;
            }
            default: {
                wm_AIPrivacyActivity activity = this.activity;
                int flag = wm_AIPrivacyActivity.DEFAULT_FLAG;
                activity.finish();
            }
        }
    }
}
