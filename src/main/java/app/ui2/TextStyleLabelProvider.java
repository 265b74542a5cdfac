/*
 * Supplies the label text for a style settings row chosen by mode, read as localized strings
 * through the adapter's fragment. Most modes return one fixed string. Mode 0 joins the appearance
 * and theme titles, and mode 2 builds a summary of the current appearance from the display
 * settings' theme mode and the theme's display name.
 */
package app.ui2;

import app.sync.DisplaySettings;
import app.theme.ThemeManager;
import co.renbevio.android.R;

public final class TextStyleLabelProvider implements TextSupplier {

    public final int mode;
    public final SettingsAdapter3 owner;

    public TextStyleLabelProvider(SettingsAdapter3 owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final String get() {
        switch (mode) {
            case 0: {
                // getString needs the fragment attached to a context; on a detached fragment it
                // throws IllegalStateException.
                String appearanceText = owner.fragment.getString(R.string.appearance);
                String themeText = owner.fragment.getString(R.string.theme);
                return appearanceText + " + " + themeText;
            }
            case 1: {
                return owner.fragment.getString(R.string.heading2);
            }
            case 2: {
                // themeMode 0 gives match system, 1 gives light, and any other value gives dark,
                // each followed by " + " and the theme name; for example, themeMode 1 with a theme
                // named X yields the light string followed by " + X".
                int settingsMode = DisplaySettings.getInstance().themeMode;
                String themeName = ThemeManager.getInstance().theme.displayName();
                if (settingsMode == 0) {
                    return owner.fragment.getString(R.string.match_system) +
                            " + " + themeName;
                } else if (settingsMode == 1) {
                    return owner.fragment.getString(R.string.light)
                            + " + " + themeName;
                } else {
                    return owner.fragment.getString(R.string.dark) +
                            " + " + themeName;
                }
            }
            case 3: {
                return owner.fragment.getString(R.string.heading3);
            }
            case 4: {
                return owner.fragment.getString(R.string.normal_text);
            }
            case 5: {
                return owner.fragment.getString(R.string.table_text);
            }
            case 6: {
                return owner.fragment.getString(R.string.font);
            }
            case 7: {
                return owner.fragment.getString(R.string.line_height);
            }
            case 8: {
                return owner.fragment.getString(R.string.para_spacing);
            }
            case 9: {
                return owner.fragment.getString(R.string.firstline_indent);
            }
            case 10: {
                return owner.fragment.getString(R.string.font_size);
            }
            // Any mode outside 0 to 10 falls back to the heading 1 label.
            default: {
                return owner.fragment.getString(R.string.heading1);
            }
        }
    }
}
