/*
 * Dispatches clicks from the settings list, with the action code chosen by SettingsAdapter
 * deciding the target screen. Sub-pages are fragments inside the settings activity's content
 * layout. Each is looked up by a tag taken from a string resource; when absent it is created and
 * pushed with slide animations and a back stack entry, and when found it is just shown again.
 * Other codes open separate activities, open a help page that gets a link and a title through a
 * Bundle, or delegate to static SettingsFragment helpers. Every branch here that calls
 * requireActivity checks isAdded first, since requireActivity throws when the fragment is not
 * attached.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.api.ApiClient;
import app.sync.DisplayUtils;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_HelpActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.Date;

public final class SettingsMenuClickListener implements View.OnClickListener {
    /**
     * Several codes share a destination: 1 and 4 open the subscribe screen, 2 and 10 account
     * settings, 5 and 7 general settings, 8 and 15 advanced settings, and 9 plus any unlisted code
     * privacy settings.
     */
    public final int action;
    public final SettingsAdapter host;

    public SettingsMenuClickListener(SettingsAdapter host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                SettingsFragment fragment = this.host.owner;
                if (fragment.isAdded()) {
                    wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                    // The tag is a localized string; the same resource is used both to look the
                    // fragment up and to register it, so the two stay identical.
                    String tag = activity.getString(R.string.settings_sheet_quick_menu);
                    // A fragment the manager already holds under this tag is reused instead of
                    // adding a second copy.
                    activity.tagsFragment = (ShortcutsSheetFragment) activity.fragmentManager.findFragmentByTag(tag);
                    if (activity.tagsFragment == null) {
                        activity.tagsFragment = new ShortcutsSheetFragment();
                        // replace swaps out whatever is in content_layout, and addToBackStack lets
                        // Back return to the previous page; the four animations cover enter, exit,
                        // pop enter and pop exit.
                        activity.fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                                .replace(R.id.content_layout, activity.tagsFragment, tag).addToBackStack(tag).commit();
                    } else {
                        // An existing fragment is only shown again, with no new back stack entry.
                        activity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(activity.tagsFragment).commit();
                    }
                }
                return;
            case 1:
                SettingsFragment fragment2 = this.host.owner;
                if (fragment2.isAdded()) {
                    // startScreen is called through the BaseActivity type, with 0 as its last
                    // argument.
                    BaseActivity activity2 = (wm_Tablet_SettingsActivity) fragment2.requireActivity();
                    activity2.startScreen(activity2, wm_Tablet_SettingsSubscribeActivity.class, 0);
                }
                return;
            case 2:
                SettingsFragment.showAccountSettings(this.host.owner);
                return;
            case 3:
                SettingsFragment fragment3 = this.host.owner;
                if (fragment3.isAdded()) {
                    wm_Tablet_SettingsActivity activity3 = (wm_Tablet_SettingsActivity) fragment3.requireActivity();
                    // Same lookup-or-create steps as case 0, storing an InviteFragment in the
                    // activity's themeFragment field under the invitation_tips2 tag.
                    activity3.themeFragment = (InviteFragment) activity3.fragmentManager.findFragmentByTag(activity3.getString(R.string.invitation_tips2));
                    if (activity3.themeFragment == null) {
                        activity3.themeFragment = new InviteFragment();
                        activity3.fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                                .replace(R.id.content_layout, activity3.themeFragment, activity3.getString(R.string.invitation_tips2)).addToBackStack(activity3.getString(R.string.invitation_tips2)).commit();
                    } else {
                        activity3.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(activity3.themeFragment).commit();
                    }
                }
                return;
            case 4:
                SettingsFragment fragment4 = this.host.owner;
                if (fragment4.isAdded()) {
                    BaseActivity activity4 = (wm_Tablet_SettingsActivity) fragment4.requireActivity();
                    activity4.startScreen(activity4, wm_Tablet_SettingsSubscribeActivity.class, 0);
                }
                return;
            case 5:
                SettingsFragment.showGeneralSettings(this.host.owner);
                return;
            case 6:
                SettingsFragment fragment5 = this.host.owner;
                if (fragment5.isAdded()) {
                    wm_Tablet_SettingsActivity activity5 = (wm_Tablet_SettingsActivity) fragment5.requireActivity();
                    // Storage page, kept in syncFragment and tagged with the settings_space
                    // string.
                    activity5.syncFragment = (StorageFragment) activity5.fragmentManager.findFragmentByTag(activity5.getString(R.string.settings_space));
                    if (activity5.syncFragment == null) {
                        activity5.syncFragment = new StorageFragment();
                        activity5.fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                                .replace(R.id.content_layout, activity5.syncFragment, activity5.getString(R.string.settings_space)).addToBackStack(activity5.getString(R.string.settings_space)).commit();
                    } else {
                        activity5.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(activity5.syncFragment).commit();
                    }
                }
                return;
            case 7:
                SettingsFragment.showGeneralSettings(this.host.owner);
                return;
            case 8:
                SettingsFragment.showAdvancedSettings(this.host.owner);
                return;
            case 9:
                SettingsFragment.showPrivacySettings(this.host.owner);
                return;
            case 10:
                SettingsFragment.showAccountSettings(this.host.owner);
                return;
            case 11:
                SettingsFragment fragment6 = this.host.owner;
                if (fragment6.isAdded()) {
                    wm_Tablet_SettingsActivity activity6 = (wm_Tablet_SettingsActivity) fragment6.requireActivity();
                    // Desktop download page, kept in aboutInfoFragment and tagged with the
                    // settings_desktop string.
                    activity6.aboutInfoFragment = (SettingsDownloadFragment) activity6.fragmentManager.findFragmentByTag(activity6.getString(R.string.settings_desktop));
                    if (activity6.aboutInfoFragment == null) {
                        activity6.aboutInfoFragment = new SettingsDownloadFragment();
                        activity6.fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                                .replace(R.id.content_layout, activity6.aboutInfoFragment, activity6.getString(R.string.settings_desktop)).addToBackStack(activity6.getString(R.string.settings_desktop)).commit();
                    } else {
                        activity6.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(activity6.aboutInfoFragment).commit();
                    }
                }
                return;
            case 12:
                SettingsFragment fragment7 = this.host.owner;
                Bundle bundle = new Bundle();
                // The help screen gets its page under the link key and its heading under the title
                // key; tablets and phones get different tutorial pages.
                bundle.putString("link", DisplayUtils.isTablet() ? "https://blog.quill.example/quill-tutorial-android-pad/" : "https://blog.quill.example/quill-tutorial-android/");
                bundle.putString("title", fragment7.getString(R.string.settings_tutorial));
                if (fragment7.isAdded()) {
                    BaseActivity activity7 = (wm_Tablet_SettingsActivity) fragment7.requireActivity();
                    activity7.startScreenWithBundle(activity7, wm_HelpActivity.class, bundle, 0);
                }
                return;
            case 13:
                SettingsFragment fragment8 = this.host.owner;
                Bundle bundle2 = new Bundle();
                // FAQ page, passed with the same link and title keys.
                bundle2.putString("link", "https://blog.quill.example/quill-%e5%b8%b8%e8%a7%81%e9%97%ae%e9%a2%98%e8%a7%a3%e7%ad%94/");
                bundle2.putString("title", fragment8.getString(R.string.help_faq1));
                if (fragment8.isAdded()) {
                    BaseActivity activity8 = (wm_Tablet_SettingsActivity) fragment8.requireActivity();
                    activity8.startScreenWithBundle(activity8, wm_HelpActivity.class, bundle2, 0);
                }
                return;
            case 14:
                SettingsFragment fragment9 = this.host.owner;
                Bundle bundle3 = new Bundle();
                // Feedback page, passed the same way.
                bundle3.putString("link", "https://www.quill.example/feedback");
                bundle3.putString("title", fragment9.getString(R.string.feed_back));
                if (fragment9.isAdded()) {
                    BaseActivity activity9 = (wm_Tablet_SettingsActivity) fragment9.requireActivity();
                    activity9.startScreenWithBundle(activity9, wm_HelpActivity.class, bundle3, 0);
                }
                return;
            case 15:
                SettingsFragment.showAdvancedSettings(this.host.owner);
                return;
            case 16:
                SettingsFragment settings = this.host.owner;
                // Allow at most one refresh every 10 seconds
                if (settings.last_update == 0 || new Date().getTime() - settings.last_update >= 10000) {
                    settings.last_update = new Date().getTime();
                    // The new ApiClient is not stored; this branch relies on its constructor
                    // alone.
                    new ApiClient(true);
                    return;
                }
                return;
            default:
                SettingsFragment.showPrivacySettings(this.host.owner);
                return;
        }
    }
}
