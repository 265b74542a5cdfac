/*
 * Builds display strings for the settings screen from UserAccount each time get is called: mode 0
 * gives the subscription status line, and any other mode gives used and free cloud space.
 */
package app.ui2;

import app.sync.DisplayUtils;
import app.sync.UserAccount;

import co.renbevio.android.R;

public final class SubscriptionStatusText implements TextProvider {
    public final int mode;
    public final SettingsFragment fragment;

    public SubscriptionStatusText(SettingsFragment settingsFragment, int i) {
        this.mode = i;
        this.fragment = settingsFragment;
    }

    @Override
    public final String get() {
        switch (this.mode) {
            case 0:
                boolean subscribed = UserAccount.getInstance().isSubscribed();
                boolean hasAi = UserAccount.getInstance().hasAiEnd();
                SettingsFragment settingsFragment = this.fragment;
                // Checked in order: both flags give the Pro AI label, the AI flag alone the AI
                // label, subscription alone the Pro label, and neither the trial text. Each label
                // is the localized subscribed prefix plus a fixed plan name.
                return (subscribed && hasAi) ? settingsFragment.getString(R.string.subscribed) + ": Quill Pro AI" : hasAi ? settingsFragment.getString(R.string.subscribed) + ": Quill AI" : subscribed ? settingsFragment.getString(R.string.subscribed) + ": Quill Pro" : settingsFragment.getString(R.string.trial_user);
            default:
                SettingsFragment settingsFragment2 = this.fragment;
                settingsFragment2.getClass();
                // Each size is formatted by DisplayUtils.formatSize and placed into its own format
                // resource, and the two parts are joined by a spaced dash.
                return String.format(settingsFragment2.getString(R.string.cloud_space_used), DisplayUtils.formatSize(UserAccount.getInstance().usedSpace)) + " - " + String.format(settingsFragment2.getString(R.string.cloud_space_unused), DisplayUtils.formatSize(UserAccount.getInstance().space));
        }
    }
}
