/*
 * Handles row clicks in the privacy settings list: mode 0 shows the lock password screen, and any
 * other mode opens the subscription screen. Both actions go through the adapter fragment's
 * activity, so each first checks that the fragment is attached. The lock password fragment is
 * found by a tag taken from a string resource, and that same text also serves as its back stack
 * name.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Option row click: opens the lock password screen or the subscription screen.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final PrivacyAdapter owner;
    public final int mode; // 0 = lock password, otherwise subscription

    public SettingsClickListener(PrivacyAdapter owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override public void onClick(View v) {
        switch (mode) {
            case 0:
                if (owner.fragment.isAdded()) {
                    wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) owner.fragment.requireActivity();
                    // reuse an existing lock password fragment, else create and push one
                    if ((activity.lockPasswordFragment = (LockPasswordFragment) activity.fragmentManager
                            .findFragmentByTag(activity.getString(R.string.set_lock_password))) == null) {
                        LockPasswordFragment lockFragment = new LockPasswordFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("from_main", false);
                        lockFragment.setArguments(bundle);
                        activity.lockPasswordFragment = lockFragment;
                        // Replaces the content with slide animations for enter, exit, pop-enter
                        // and pop-exit. Adding to the back stack means Back returns to the
                        // previous settings screen.
                        activity.fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout,
                                        R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                                .replace(R.id.content_layout, activity.lockPasswordFragment,
                                        activity.getString(R.string.set_lock_password))
                                .addToBackStack(activity.getString(R.string.set_lock_password)).commit();
                    } else {
                        // An existing fragment is only shown again with the standard open
                        // transition, not re-added.
                        activity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .show(activity.lockPasswordFragment).commit();
                    }
                }
                break;
            default:
                if (owner.fragment.isAdded()) {
                    wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) owner.fragment.requireActivity();
                    activity.startScreen(activity, wm_Tablet_SettingsSubscribeActivity.class, 0);
                }
                break;
        }
    }
}
