/*
 * Opens a settings screen from a privacy row: kind 0 starts the lock-password change activity and
 * any other kind starts the subscribe activity, both launched from the adapter's activity.
 */
package app.settings.adapters;

import android.view.View;

import app.ui.BaseActivity;

import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.settings.wm_SettingsPrivacyActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

public final class PrivacyClickListener implements View.OnClickListener {

    /**
     * PrivacyAdapter passes 0 for the lock-folder row and 1 for the subscribe button; any nonzero
     * value takes the subscribe branch.
     */
    public final int kind;
    public final PrivacyAdapter adapter;

    public PrivacyClickListener(PrivacyAdapter privacyAdapter, int i) {
        kind = i;
        adapter = privacyAdapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (kind == 0) {
            BaseActivity baseActivity = adapter.activity;
            int requestCode = wm_SettingsPrivacyActivity.requestCode;
            baseActivity.launchActivity(baseActivity, wm_ChangeLockPasswordActivity.class, 0);
            return;
        } else {
            BaseActivity baseActivity = adapter.activity;
            int requestCode = wm_SettingsPrivacyActivity.requestCode;
            baseActivity.launchActivity(baseActivity, wm_SubscribeActivity.class, 0);
            return;
        }
    }
}
