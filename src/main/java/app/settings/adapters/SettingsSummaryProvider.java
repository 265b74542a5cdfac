/*
 * Builds summary lines for the main settings screen from UserAccount state, read fresh on each
 * call. Type 0 describes the subscription, and any other type describes cloud storage use.
 */
package app.settings.adapters;

import android.content.Context;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SettingsActivity;

import app.sync.DisplayUtils;
import app.sync.UserAccount;

public final class SettingsSummaryProvider implements LabelProvider {

    public final int type;
    public final wm_SettingsActivity activity;

    public SettingsSummaryProvider(wm_SettingsActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final String get() {
        Context context = activity;
        switch (type) {
            case 0:
                boolean isSubscribed = UserAccount.getInstance().isSubscribed();
                boolean hasAi = UserAccount.getInstance().hasAiEnd();

                // Both flags pick the combined plan label and neither picks the trial label. With
                // only the AI flag set, the result is the subscribed prefix plus the AI plan name.
                if (isSubscribed && hasAi)
                    return context.getString(R.string.subscribed) + ": Notewell Pro AI";
                else if (hasAi)
                    return context.getString(R.string.subscribed) + ": Notewell AI";
                else if (isSubscribed)
                    return context.getString(R.string.subscribed) + ": Notewell Pro";
                else
                    return context.getString(R.string.trial_user);
            default:
                // Both strings are format patterns that take one formatted size each, using the
                // default locale. The two results are joined with " - ".
                String format = String.format(context.getString(R.string.cloud_space_used),
                        DisplayUtils.formatSize(UserAccount.getInstance().usedSpace));
                String format1 = String.format(
                        context.getString(R.string.cloud_space_unused),
                        DisplayUtils.formatSize(UserAccount.getInstance().space));
                return format + " - " + format1;

        }
    }
}
