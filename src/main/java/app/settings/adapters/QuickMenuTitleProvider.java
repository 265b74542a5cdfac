/*
 * Gives a quick-menu settings label from the owner's activity: type 0 yields the subtitle string
 * and every other type the title string.
 */
package app.settings.adapters;

import co.renbevio.android.R;

public final class QuickMenuTitleProvider implements LabelProvider {

    public final int type;
    public final SettingsAdapter2 owner;

    public QuickMenuTitleProvider(SettingsAdapter2 owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final String get() {
        switch (type) {
            case 0:
                return owner.activity.getString(R.string.settings_sheet_quick_menu_sub);
            default:
                return owner.activity.getString(R.string.settings_sheet_quick_menu);

        }
    }
}
