/*
 * Handles a tap on a theme color option. Kind 0 stores the option's key as the light or dark theme
 * in DisplaySettings and refreshes the theme list. If the option is premium and the user is not
 * subscribed, it also opens the subscribe screen. Kind 1 and every other kind pass the option to
 * wm_ThemeActivity.applyThemeAction with 1 or 2.
 */
package app.settings.adapters;

import android.view.View;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.settings.wm_ThemeActivity;

import app.sync.DisplaySettings;
import app.sync.UserAccount;
import app.theme.ThemeColors;

public final class ThemeOptionClickListener implements View.OnClickListener {

    public final int kind;
    public final ThemeAdapter adapter;
    public final ThemeColors option;

    public ThemeOptionClickListener(ThemeAdapter themeAdapter, ThemeColors themeColors, int i)
    {
        kind = i;
        adapter = themeAdapter;
        option = themeColors;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (kind == 0) {
            ThemeAdapter themeAdapter = adapter;
            ThemeColors themeColors = option;
            wm_ThemeActivity wMThemeActivity = themeAdapter.activity;
            int noAction = wm_ThemeActivity.noAction;
            int themeMode = DisplaySettings.getInstance().themeMode;
            String lightTheme = DisplaySettings.getInstance().lightTheme;
            String darkTheme = DisplaySettings.getInstance().darkTheme;
            // Nothing changes when the key already equals both the light and the dark theme; if it
            // matches only one of them, the branch below still writes it.
            if (lightTheme.equals(themeColors.themeKey()) && darkTheme.equals(themeColors.themeKey())) {
                return;
            }
            // Example: mode 1 writes the light theme and mode 2 the dark theme; any other mode,
            // such as 0, chooses by whether DisplaySettings reports night mode.
            if (themeMode == 1) {
                DisplaySettings.getInstance().setLightTheme(themeColors.themeKey());
            } else if (themeMode == 2) {
                DisplaySettings.getInstance().setDarkTheme(themeColors.themeKey());
            } else {
                DisplaySettings.getInstance().getClass();
                if (DisplaySettings.isNightMode()) {
                    DisplaySettings.getInstance().setDarkTheme(themeColors.themeKey());
                } else {
                    DisplaySettings.getInstance().setLightTheme(themeColors.themeKey());
                }
            }
            wMThemeActivity.adapter.notifyDataSetChanged();
            // The theme is stored and the list refreshed before this check, so a premium choice is
            // saved and shown even when the subscribe screen opens.
            if (themeColors.isPremium() && !UserAccount.getInstance().isSubscribed()) {
                wMThemeActivity.launchActivity(wMThemeActivity, wm_SubscribeActivity.class, 0);
            }
        }
        else if (kind == 1)
        {
            wm_ThemeActivity.applyThemeAction(adapter.activity, option, 1);
        }
        else
        {
            wm_ThemeActivity.applyThemeAction(adapter.activity, option, 2);
        }
    }
}
