/*
 * Supplies one settings title on demand. Each instance fixes an index at construction, and every
 * call to get() turns that index into a string through the adapter's owner. No text is stored.
 */
package app.ui2;

import co.renbevio.android.R;

public final class SettingsTitles implements TextProvider {
    
    public final int index;
    public final SettingsAdapter host;
    
    public SettingsTitles(SettingsAdapter host, int index) {
        this.index = index;
        this.host = host;
    }
    
    @Override
    public String get() {
        // Several indices share a string: 0 and 8 give settings_general, 1 and 9
        // settings_sub_title1, 3 and 14 settings_account, 4 and 15 settings_sub_title3, 10 and 17
        // settings_adv, 11 and 23 settings_sub_title2, 12 and 16 settings_privacy, 13 and 22
        // lock_folder, and 25 and 27 settings_sub_title4. Changing one of these resources
        // therefore changes every index that shares it.
        switch (this.index) {
            case 0: return this.host.owner.getString(R.string.settings_general);
            case 1: return this.host.owner.getString(R.string.settings_sub_title1);
            case 2: return this.host.owner.getString(R.string.settings_subscribe);
            case 3: return this.host.owner.getString(R.string.settings_account);
            case 4: return this.host.owner.getString(R.string.settings_sub_title3);
            case 5: return this.host.owner.getString(R.string.settings_invitation);
            case 6: return this.host.owner.getString(R.string.invitation_title);
            case 7: return this.host.owner.getString(R.string.settings_unsubscribe);
            case 8: return this.host.owner.getString(R.string.settings_general);
            case 9: return this.host.owner.getString(R.string.settings_sub_title1);
            case 10: return this.host.owner.getString(R.string.settings_adv);
            case 11: return this.host.owner.getString(R.string.settings_sub_title2);
            case 12: return this.host.owner.getString(R.string.settings_privacy);
            case 13: return this.host.owner.getString(R.string.lock_folder);
            case 14: return this.host.owner.getString(R.string.settings_account);
            case 15: return this.host.owner.getString(R.string.settings_sub_title3);
            case 16: return this.host.owner.getString(R.string.settings_privacy);
            case 17: return this.host.owner.getString(R.string.settings_adv);
            case 18: return this.host.owner.getString(R.string.settings_desktop);
            case 19: return this.host.owner.getString(R.string.settings_sub_desktop);
            case 20: return this.host.owner.getString(R.string.settings_tutorial);
            case 21: return this.host.owner.getString(R.string.settings_sub_tutorial);
            case 22: return this.host.owner.getString(R.string.lock_folder);
            case 23: return this.host.owner.getString(R.string.settings_sub_title2);
            case 24: return this.host.owner.getString(R.string.help_faq1);
            case 25: return this.host.owner.getString(R.string.settings_sub_title4);
            case 26: return this.host.owner.getString(R.string.feed_back);
            case 27: return this.host.owner.getString(R.string.settings_sub_title4);
        }
        // Any index outside 0 to 27, negative ones included, falls back to settings_space.
        return this.host.owner.getString(R.string.settings_space);
    }
}
