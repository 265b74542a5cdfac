/*
 * One click listener class serves the rows of a style settings list, with the row picked by mode.
 * Most modes call openSubSettings on the owner's StyleFragment with a numeric page id and a
 * localized title. Modes 3 and 6 go through the tablet settings activity instead, and mode 5
 * resets display settings to fixed defaults and refreshes the list.
 */
package app.ui2;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.sync.DisplaySettings;
import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.wm_Application;

public final class FormatOptionClickListener implements View.OnClickListener {

    /**
     * Values 0 to 9 each have their own case; any other value opens heading 1 with sub-settings id
     * 3.
     */
    public final int mode;
    /**
     * Adapter whose fragment field supplies the StyleFragment and, for modes 3 and 6, the hosting
     * activity.
     */
    public final SettingsAdapter3 owner;

    public FormatOptionClickListener(SettingsAdapter3 owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            // Mode to page id: 0 gives 4 (heading 2), 1 gives 5 (heading 3), 2 gives 6 (normal
            // text), 4 gives 8 (table text), 7 gives 7 (paragraph spacing), 8 gives 1 (line
            // height), 9 gives 2 (first-line indent), default gives 3 (heading 1).
            case 0: {
                StyleFragment styleFragment = owner.fragment;
                styleFragment.openSubSettings(4, wm_Application.getStringResource(R.string.heading2));
                break;
            }
            case 1: {
                StyleFragment styleFragment = owner.fragment;
                styleFragment.openSubSettings(5, wm_Application.getStringResource(R.string.heading3));
                break;
            }
            case 2: {
                StyleFragment styleFragment = owner.fragment;
                styleFragment.openSubSettings(6, wm_Application.getStringResource(R.string.normal_text));
                break;
            }
            case 3: {
                Fragment currentFragment = owner.fragment;
                // isAdded guards requireActivity, which throws when the fragment is detached; the
                // cast throws ClassCastException unless the host is a wm_Tablet_SettingsActivity.
                if (currentFragment.isAdded()) {
                    wm_Tablet_SettingsActivity settingsActivity = (wm_Tablet_SettingsActivity)
                            currentFragment.requireActivity();
                    settingsActivity.showAppearance();
                }
                break;
            }
            case 4: {
                StyleFragment styleFragment = owner.fragment;
                styleFragment.openSubSettings(8, wm_Application.getStringResource(R.string.table_text));
                break;
            }
            case 5: {
                StyleFragment styleFragment = owner.fragment;
                // Restores defaults: empty font name, body size 18, heading sizes 20, 19 and 18,
                // intro shown, auto indent 0, and line height, paragraph spacing and theme reset
                // through their own methods.
                DisplaySettings.getInstance().setFontName("");
                DisplaySettings.getInstance().setFontSize(18);
                DisplaySettings.getInstance().setHeading1Size(20);
                DisplaySettings.getInstance().setHeading2Size(19);
                DisplaySettings.getInstance().setHeading3Size(18);
                DisplaySettings.getInstance().resetLineHeight();
                DisplaySettings.getInstance().setShowIntro(true);
                DisplaySettings.getInstance().setAutoIndent(0);
                DisplaySettings.getInstance().resetParaSpacing();
                DisplaySettings.getInstance().resetTheme();
                // Refreshes every row so the new values show; the adapter may still be null if the
                // list was never set up.
                if (styleFragment.adapter != null) {
                    styleFragment.adapter.notifyDataSetChanged();
                }
                break;
            }
            case 6: {
                Fragment currentFragment = owner.fragment;
                if (currentFragment.isAdded()) {
                    wm_Tablet_SettingsActivity settingsActivity = (wm_Tablet_SettingsActivity)
                            currentFragment.requireActivity();
                    // Looks up an existing font picker by the localized font string, the same tag
                    // used when adding it below, so the lookup and the add always match.
                    Fragment foundFragment = settingsActivity.fragmentManager
                            .findFragmentByTag(settingsActivity.getString(R.string.font));
                    settingsActivity.notificationFragment = (FontPickerFragment) foundFragment;
                    // Without an existing picker, a new one replaces the content layout with slide
                    // animations and goes on the back stack under the same tag, so Back returns to
                    // the previous screen; otherwise the existing picker is shown with the
                    // standard open transition.
                    if (settingsActivity.notificationFragment == null) {
                        FontPickerFragment pickerFragment = new FontPickerFragment();
                        settingsActivity.notificationFragment = pickerFragment;
                        settingsActivity.fragmentManager.beginTransaction()
                                .setCustomAnimations(
                                        R.anim.wm_tablet_anim_rightin,
                                        R.anim.wm_tablet_anim_leftout,
                                        R.anim.wm_tablet_anim_leftin,
                                        R.anim.wm_tablet_anim_rightout
                                )
                                .replace(
                                        R.id.content_layout,
                                        pickerFragment,
                                        settingsActivity.getString(R.string.font)
                                )
                                .addToBackStack(settingsActivity.getString(R.string.font))
                                .commit();
                    } else {
                        settingsActivity.fragmentManager.beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .show(settingsActivity.notificationFragment)
                                .commit();
                    }
                }
                break;
            }
            case 7: {
                StyleFragment styleFragment = owner.fragment;
                styleFragment.openSubSettings(7, wm_Application.getStringResource(R.string.para_spacing));
                break;
            }
            case 8: {
                StyleFragment styleFragment = owner.fragment;
                styleFragment.openSubSettings(1, wm_Application.getStringResource(R.string.line_height));
                break;
            }
            case 9: {
                StyleFragment styleFragment = owner.fragment;
                styleFragment.openSubSettings(2, wm_Application.getStringResource(R.string.firstline_indent));
                break;
            }
            default: {
                StyleFragment styleFragment = owner.fragment;
                styleFragment.openSubSettings(3, wm_Application.getStringResource(R.string.heading1));
                break;
            }
        }
    }
}
