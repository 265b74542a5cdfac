/*
 * Handles clicks on a theme in the theme adapter. Action 0 stores the tapped theme as the light or
 * dark theme, picked by the saved theme mode or, for any other mode, by whether night mode is on.
 * It then redraws the list and opens the subscribe screen for a premium theme when there is no
 * subscription. Actions 1 and 2 pass the theme to ThemeFragment.onThemeSelected with that number.
 */
package app.ui2;

import android.view.View;

import app.sync.DisplaySettings;
import app.sync.UserAccount;
import app.theme.ThemeColors;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class SettingsItemClickListener implements View.OnClickListener {
    private final ThemeAdapter owner;
    private final ThemeColors item;
    private final int action;

    public SettingsItemClickListener(ThemeAdapter owner, ThemeColors item, int action) {
        this.action = action;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        switch (this.action) {
            case 0:
                ThemeFragment f = this.owner.fragment;
                int mode = DisplaySettings.getInstance().themeMode;
                String currentLight = DisplaySettings.getInstance().lightTheme;
                String currentDark = DisplaySettings.getInstance().darkTheme;
                ThemeColors colors = this.item;
                // The tap is ignored only when the theme is already both the light and the dark
                // theme; e.g. with light a and dark b, tapping a still stores a in whichever slot
                // the mode picks.
                if (!currentLight.equals(colors.themeKey()) || !currentDark.equals(colors.themeKey())) {
                    // Mode 1 always writes the light slot and mode 2 the dark slot; any other mode
                    // follows the current night mode.
                    if (mode == 1) {
                        DisplaySettings.getInstance().setLightTheme(colors.themeKey());
                    } else if (mode == 2) {
                        DisplaySettings.getInstance().setDarkTheme(colors.themeKey());
                    } else {
                        DisplaySettings ds = DisplaySettings.getInstance();
                        ds.getClass();
                        if (DisplaySettings.isNightMode()) {
                            DisplaySettings.getInstance().setDarkTheme(colors.themeKey());
                        } else {
                            DisplaySettings.getInstance().setLightTheme(colors.themeKey());
                        }
                    }
                    f.themeAdapter.notifyDataSetChanged();
                    // The premium theme is stored before the subscribe screen opens, and the
                    // screen opens only while the fragment is attached.
                    if (colors.isPremium() && !UserAccount.getInstance().isSubscribed() && f.isAdded()) {
                        wm_Tablet_SettingsActivity act = (wm_Tablet_SettingsActivity) f.requireActivity();
                        act.startScreen(act, wm_Tablet_SettingsSubscribeActivity.class, 0);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                ThemeFragment.onThemeSelected(this.owner.fragment, this.item, 1);
                return;
            default:
                ThemeFragment.onThemeSelected(this.owner.fragment, this.item, 2);
                return;
        }
    }
}
