/*
 * Handles two clicks in the account settings screen, chosen by kind. Kind 0 leaves the screen by
 * popping the parent fragment back stack. Any other kind opens the MoreFragment screen inside
 * wm_Tablet_SettingsActivity, either by showing an instance found under its tag or by creating
 * one. Both paths do nothing once the fragment is detached, because getParentFragmentManager and
 * requireActivity throw when it is not attached.
 */
package app.ui2;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import androidx.fragment.app.FragmentTransaction;

public final class NavigationClickListener implements View.OnClickListener {
    /**
     * 0 means go back. Every other value means open the "more" screen.
     */
    public final int kind;
    public final AccountFragment fragment;

    public NavigationClickListener(AccountFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        AccountFragment fragment;
        switch (this.kind) {
            // Popping the back stack undoes the transaction that added the account screen and
            // returns to the one before it.
            case 0:
                fragment = this.fragment;
                // A late click after the fragment is detached does nothing here, so
                // getParentFragmentManager never runs in that state.
                if (fragment.isAdded()) {
                    FragmentManager parentFragmentManager = fragment.getParentFragmentManager();
                    parentFragmentManager.popBackStack();
                    break;
                }
                break;
            default:
                fragment = this.fragment;
                // The fragment must be hosted by wm_Tablet_SettingsActivity, or the cast below
                // throws ClassCastException.
                if (fragment.isAdded()) {
                    // aboutFragment is stored on the activity, so other code on the activity can
                    // find the same instance.
                    wm_Tablet_SettingsActivity wm_tablet_settingsactivity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                    FragmentManager fragmentManager = wm_tablet_settingsactivity.fragmentManager;
                    // R.string.more is both the fragment tag and the back stack name. If a
                    // fragment with that tag exists, it is reused and shown with
                    // TRANSIT_FRAGMENT_OPEN.
                    wm_tablet_settingsactivity.aboutFragment = (MoreFragment) fragmentManager.findFragmentByTag(wm_tablet_settingsactivity.getString(R.string.more));
                    if (wm_tablet_settingsactivity.aboutFragment != null) {
                        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(wm_tablet_settingsactivity.aboutFragment).commit();
                    } else {
                        wm_tablet_settingsactivity.aboutFragment = new MoreFragment();
                        // Replaces whatever is in content_layout, with slide-in and slide-out
                        // animations for forward and back navigation. The back stack entry lets
                        // Back return to the account screen.
                        fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout).replace(R.id.content_layout, wm_tablet_settingsactivity.aboutFragment, wm_tablet_settingsactivity.getString(R.string.more)).addToBackStack(wm_tablet_settingsactivity.getString(R.string.more)).commit();
                        break;
                    }
                }
                break;
        }
    }
}
