/*
 * Maps a type number to a localized settings title from host.activity's strings. Types 0 to 27
 * each have a case, and every other value, negative or above 27, gives the settings_space string.
 * Several types share one string, so changing one case does not change its twin.
 */
package app.settings.adapters;

import co.renbevio.android.R;

public final class SettingsTitleProvider implements LabelProvider {

    public final int type;
    /**
     * Only the host's activity is read, and only at call time, so titles follow that activity's
     * current resources.
     */
    public final SettingsAdapter2 host;

    public SettingsTitleProvider(SettingsAdapter2 host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final String get() {
        // Types that return the same string: 0 and 9, 2 and 14, 3 and 15, 4 and 8, 10 and 16, 11
        // and 22, 12 and 21, 13 and 27, and 24 and 26.
        switch (type) {
            case 0:
                return host.activity.getString(R.string.settings_sub_title1);
            case 1:
                return host.activity.getString(R.string.settings_subscribe);
            case 2:
                return host.activity.getString(R.string.settings_account);
            case 3:
                return host.activity.getString(R.string.settings_sub_title3);
            case 4:
                return host.activity.getString(R.string.settings_general);
            case 5:
                return host.activity.getString(R.string.settings_invitation);
            case 6:
                return host.activity.getString(R.string.invitation_title);
            case 7:
                return host.activity.getString(R.string.settings_unsubscribe);
            case 8:
                return host.activity.getString(R.string.settings_general);
            case 9:
                return host.activity.getString(R.string.settings_sub_title1);
            case 10:
                return host.activity.getString(R.string.settings_adv);
            case 11:
                return host.activity.getString(R.string.settings_sub_title2);
            case 12:
                return host.activity.getString(R.string.settings_privacy);
            case 13:
                return host.activity.getString(R.string.lock_folder);
            case 14:
                return host.activity.getString(R.string.settings_account);
            case 15:
                return host.activity.getString(R.string.settings_sub_title3);
            case 16:
                return host.activity.getString(R.string.settings_adv);
            case 17:
                return host.activity.getString(R.string.settings_desktop);
            case 18:
                return host.activity.getString(R.string.settings_sub_desktop);
            case 19:
                return host.activity.getString(R.string.settings_tutorial);
            case 20:
                return host.activity.getString(R.string.settings_sub_tutorial);
            case 21:
                return host.activity.getString(R.string.settings_privacy);
            case 22:
                return host.activity.getString(R.string.settings_sub_title2);
            case 23:
                return host.activity.getString(R.string.help_faq1);
            case 24:
                return host.activity.getString(R.string.settings_sub_title4);
            case 25:
                return host.activity.getString(R.string.feed_back);
            case 26:
                return host.activity.getString(R.string.settings_sub_title4);
            case 27:
                return host.activity.getString(R.string.lock_folder);
            default:
                // For example, 28 and -1 both end up here.
                return host.activity.getString(R.string.settings_space);

        }
    }
}
