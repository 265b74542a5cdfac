package app.apiclient;

import co.renbevio.android.activities.wm_LoginActivity;

/**
 * What the privacy dialog of the login screen continues with once the policy is accepted: the
 * login screen and the login type that was chosen (see DialogClickListener3 case 7).
 */
public final class PrivacyCallback {
    public final wm_LoginActivity host;
    public final int loginType;

    public PrivacyCallback(wm_LoginActivity host, int loginType) {
        this.host = host;
        this.loginType = loginType;
    }
}
