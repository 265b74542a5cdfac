package app.ui2;

import co.renbevio.android.R;

/**
 * TextProvider implementation for quick menu title — returns quick menu title or subtitle string.
 */
final public class QuickMenuTitle implements TextProvider {
    /**
     * kind 0 returns the subtitle, any other value the title. The strings are read through the
     * adapter's owner.
     */
    public final int kind;
    public final SettingsAdapter owner;

    public QuickMenuTitle(SettingsAdapter a, int type) {
        this.kind = type;
        this.owner = a;
    }
    @Override
    public final String get() {
        switch (kind) {
            case 0:
                return owner.owner.getString(R.string.settings_sheet_quick_menu_sub);
            default:
                return owner.owner.getString(R.string.settings_sheet_quick_menu);
        }
    }
}
