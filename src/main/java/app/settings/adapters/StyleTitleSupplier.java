/*
 * Supplies the title text for a style settings row by the index fixed at construction, reading
 * strings through the host adapter's activity. Most indexes return a single string resource. Index
 * 0 joins the appearance and theme labels with " + ", and index 2 joins the current theme mode
 * with the theme's display name.
 */
package app.settings.adapters;

import android.content.Context;

import app.sync.DisplaySettings;
import app.theme.ThemeManager;
import co.renbevio.android.R;

public final class StyleTitleSupplier implements TextSupplier {
    public final int index;
    public final SettingsAdapter host;

    public StyleTitleSupplier(SettingsAdapter host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public String get() {
        switch (index) {
            case 0:
                final Context context = host.activity;
                return context.getString(R.string.appearance) + " + " + context.getString(R.string.theme);
            case 1:
                return host.activity.getString(R.string.heading2);
            // Although it sits mid-switch, default catches only indexes not listed; each case
            // returns, so none falls through.
            default:
                return host.activity.getString(R.string.heading1);
            case 2:
                final Context context2 = host.activity;
                // themeMode 0 reads as match system and 1 as light; any other value reads as dark.
                // Example: themeMode 2 gives the dark label followed by " + " and the theme's
                // display name.
                final int pos = DisplaySettings.getInstance().themeMode;
                final String item = ThemeManager.getInstance().theme.displayName();
                if (pos == 0) return context2.getString(R.string.match_system) + " + " + item;
                if (pos == 1) return context2.getString(R.string.light) + " + " + item;
                else return context2.getString(R.string.dark) + " + " + item;
            case 3:
                return host.activity.getString(R.string.heading3);
            case 4:
                return host.activity.getString(R.string.normal_text);
            case 5:
                return host.activity.getString(R.string.table_text);
            case 6:
                return host.activity.getString(R.string.font);
            case 7:
                return host.activity.getString(R.string.line_height);
            case 8:
                return host.activity.getString(R.string.para_spacing);
            case 9:
                return host.activity.getString(R.string.firstline_indent);
            case 10:
                return host.activity.getString(R.string.font_size);
        }
    }
}
