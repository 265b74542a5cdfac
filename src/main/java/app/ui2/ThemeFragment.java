/*
 * Lets the user pick colour themes in a three-column grid. The stored theme mode decides whether
 * the default, light or dark theme set is listed. setupViews copies the set for the current mode
 * into themes and refreshes the adapter. selectThemeTab changes the mode and rebuilds.
 * onThemeSelected stores the chosen theme key for the light or dark slot, and opens the subscribe
 * screen when a premium theme is picked without a subscription.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplaySettings;
import app.sync.UserAccount;
import app.theme.ThemeColors;
import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.ArrayList;

public class ThemeFragment extends BaseFragment {
    public ImageView backButton;
    public TextView titleView;
    public ThemeAdapter themeAdapter;
    /**
     * Filled only by setupViews, which clears it first, so it always holds one mode's theme set.
     */
    public final ArrayList themes = new ArrayList();

    /**
     * i picks the slot to write: 1 for light, 2 for dark. Any other value stores nothing.
     */
    public static void onThemeSelected(ThemeFragment themeFragment, ThemeColors themeColors, int i) {
        // Opening the subscribe screen does not return early. The slot write below still runs.
        if (themeColors.isPremium() && !UserAccount.getInstance().isSubscribed() && themeFragment.isAdded()) {
            wm_Tablet_SettingsActivity wm_tablet_settingsactivity = (wm_Tablet_SettingsActivity) themeFragment.requireActivity();
            wm_tablet_settingsactivity.startScreen(wm_tablet_settingsactivity, wm_Tablet_SettingsSubscribeActivity.class, 0);
        }
        // notifyDataSetChanged redraws the grid so the newly chosen theme shows as selected.
        if (i == 1) {
            DisplaySettings.getInstance().setLightTheme(themeColors.themeKey());
            themeFragment.themeAdapter.notifyDataSetChanged();
        } else if (i == 2) {
            DisplaySettings.getInstance().setDarkTheme(themeColors.themeKey());
            themeFragment.themeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tapping the tab that is already active does nothing. Otherwise the new mode is saved before
     * setupViews reads it back.
     */
    public static void selectThemeTab(ThemeFragment themeFragment, int i) {
        if (DisplaySettings.getInstance().themeMode != i) {
            DisplaySettings.getInstance().setThemeMode(i);
            themeFragment.setupViews();
        }
    }

    /**
     * Each view is null-checked, so this can run before initViews has assigned them.
     */
    @Override // app.ui2.BaseFragment
    public final void applyTheme() {
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setTextColor(ThemeManager.getInstance().theme.textColor());
        }
        ImageView imageView = this.backButton;
        if (imageView != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, imageView);
        }
        ThemeAdapter themeAdapter = this.themeAdapter;
        if (themeAdapter != null) {
            themeAdapter.notifyDataSetChanged();
        }
    }

    @Override // app.ui2.BaseFragment
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragmnet_theme;
    }

    @Override // app.ui2.BaseFragment
    public final void initViews(View view) {
        this.titleView = (TextView) view.findViewById(R.id.title_view);
        ImageView imageView = (ImageView) view.findViewById(R.id.back_btn);
        this.backButton = imageView;
        imageView.setOnClickListener(new ActionClickListener(9, this));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.theme_view);
        // Fixed size tells RecyclerView that adapter changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        // Three columns, so for example seven themes fill two full rows and one more tile.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        ThemeAdapter themeAdapter = new ThemeAdapter(this);
        this.themeAdapter = themeAdapter;
        recyclerView.setAdapter(themeAdapter);
    }

    @Override // app.ui2.BaseFragment
    public final void setupViews() {
        // 0 lists default themes, 1 light themes, and any other value dark themes.
        int i = DisplaySettings.getInstance().themeMode;
        ArrayList arrayList = this.themes;
        arrayList.clear();
        if (i == 0) {
            ThemeManager manager = ThemeManager.getInstance();
            manager.getClass();
            // Copies the manager's list, so later clears of themes do not touch ThemeManager's own
            // lists.
            arrayList.addAll(new ArrayList(manager.defaultThemes));
        } else if (i == 1) {
            ThemeManager manager2 = ThemeManager.getInstance();
            manager2.getClass();
            arrayList.addAll(new ArrayList(manager2.lightThemes));
        } else {
            ThemeManager manager3 = ThemeManager.getInstance();
            manager3.getClass();
            arrayList.addAll(new ArrayList(manager3.darkThemes));
        }
        ThemeAdapter themeAdapter = this.themeAdapter;
        if (themeAdapter != null) {
            themeAdapter.notifyDataSetChanged();
        }
    }
}
