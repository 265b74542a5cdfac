/*
 * Dispatches a click on a settings row to its action by the index fixed at construction, reaching
 * the settings activity through the host adapter. Index 0 starts a refresh by building a new
 * ApiClient, throttled by the activity's lastRefresh time. Indexes 13 to 15 open the help screen
 * with a link and a title in a Bundle. Every other index opens a settings screen through
 * launchActivity, with request code 0x1f5 for the account screen and 0 for the rest. Several
 * indexes lead to the same screen, and any index below 0 or above 16 opens the privacy screen.
 */
package app.settings.adapters;

import android.os.Bundle;
import android.view.View;

import app.api.ApiClient;
import app.sync.DisplayUtils;
import app.ui.BaseActivity;
import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_DownloadActivity;
import co.renbevio.android.activities.settings.wm_HelpActivity;
import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_SettingsPrivacyActivity;
import co.renbevio.android.activities.settings.wm_SheetShortcutsActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;
import co.renbevio.android.activities.settings.wm_StorageActivity;
import co.renbevio.android.activities.settings.wm_StyleActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import java.util.Date;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick.
     */
    public final int index;
    /**
     * Supplies the wm_SettingsActivity that every branch acts on.
     */
    public final SettingsAdapter2 host;

    public SettingsClickListener(SettingsAdapter2 host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        BaseActivity activity;
        switch (index) {
            case 0:
                wm_SettingsActivity a0 = host.activity; {
                    // Refresh at most once every ten seconds.
                    if (a0.lastRefresh == 0 || (new Date().getTime()) - a0.lastRefresh >= 10 * 1000) {
                        // The time is stored before the request starts, so a second click within
                        // ten seconds is skipped whatever became of the first. A lastRefresh of 0
                        // means no refresh has happened yet. Example: with lastRefresh at
                        // 1,000,000 ms, a click at 1,009,999 is skipped and one at 1,010,000
                        // refreshes.
                        a0.lastRefresh = new Date().getTime();
                        // The new instance is not kept; constructing it is the only call this
                        // branch makes.
                        new ApiClient(true);
                    }
                }
                break;
            case 1:
                activity = host.activity;{
                int opt = wm_SettingsActivity.requestCode;
                // Each launch here passes the activity as both caller and context.
                activity.launchActivity(activity, wm_SheetShortcutsActivity.class, 0);
                }
                break;
            case 2:
                activity = host.activity;{
            int opt = wm_SettingsActivity.requestCode;
            // Index 5 opens the same subscribe screen.
            activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                }
            break;
            case 3:
                activity = host.activity;{
                int opt = wm_SettingsActivity.requestCode;
                // 0x1f5 is 501 in decimal, and index 11 uses the same code.
                // AccountDialogListener's logout branch sets a result with a "logout" extra on the
                // screen opened here.
                activity.launchActivity(activity, wm_AccountActivity.class, 0x1f5);
                }
                break;
            case 4:
                activity = host.activity;{
                int opt = wm_SettingsActivity.requestCode;
                activity.launchActivity(activity, wm_InviteActivity.class, 0);
                }
                break;
            case 5:
                activity = host.activity;{
                int opt = wm_SettingsActivity.requestCode;
                activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                }
                break;
            case 6:
                activity = host.activity;{
                int opt = wm_SettingsActivity.requestCode;
                // Index 7 opens the same style screen.
                activity.launchActivity(activity, wm_StyleActivity.class, 0);
                }
                break;
            case 7:
                activity = host.activity;{
                int opt = wm_SettingsActivity.requestCode;
                activity.launchActivity(activity, wm_StyleActivity.class, 0);
                }
                break;
            case 8:
                activity = host.activity;{
                int opt = wm_SettingsActivity.requestCode;
                // Index 16 opens this screen as well.
                activity.launchActivity(activity, wm_ShowActivity.class, 0);
                }
                break;
            case 9:
                activity = host.activity;
                {
                    int opt = wm_SettingsActivity.requestCode;
                    // The default branch opens this screen too, for any index not listed.
                    activity.launchActivity(activity, wm_SettingsPrivacyActivity.class, 0);
                }
                break;
            case 10:
                activity = host.activity;
                {
                    int opt = wm_SettingsActivity.requestCode;
                    activity.launchActivity(activity, wm_StorageActivity.class, 0);
                }
                break;
            case 11:
                activity = host.activity;
                {
                    int opt = wm_SettingsActivity.requestCode;
                    activity.launchActivity(activity, wm_AccountActivity.class, 0x1f5);
                }
                break;
            case 12:
                activity = host.activity;
                {
                    int opt = wm_SettingsActivity.requestCode;
                    activity.launchActivity(activity, wm_DownloadActivity.class, 0);
                }
                break;
            case 13:
                wm_SettingsActivity a13 = host.activity;
                {
                    final int opt = wm_SettingsActivity.requestCode;
                    // Indexes 13 to 15 each give the help screen a Bundle with the same two keys,
                    // "link" and "title", and request code 0.
                    final Bundle bundle = new Bundle();
                    // DisplayUtils.isTablet is checked at click time, and a tablet gets a separate
                    // tutorial page.
                    bundle.putString("link",
                            DisplayUtils.isTablet() ?
                                    "https://blog.notes.example/tutorial-android-pad/":
                                    "https://blog.notes.example/tutorial-android/");
                    // Titles come from string resources, so they follow the app's locale.
                    bundle.putString("title", a13.getString(R.string.settings_tutorial));
                    a13.launchActivityWithExtras(a13, wm_HelpActivity.class, bundle, 0);
                }
                break;
            case 14:
                wm_SettingsActivity a14 = host.activity;{
                    final int opt = wm_SettingsActivity.requestCode;
                    final Bundle bundle = new Bundle();
                    bundle.putString("link", "https://blog.notes.example/%e5%b8%b8%e8%a7%81%e9%97%ae%e9%a2%98%e8%a7%a3%e7%ad%94/");
                    bundle.putString("title", a14.getString(R.string.help_faq1));
                    a14.launchActivityWithExtras(a14, wm_HelpActivity.class, bundle, 0);
                }
                break;
            case 15:
                wm_SettingsActivity a16 = host.activity;{
                    int opt = wm_SettingsActivity.requestCode;
                    final Bundle bundle = new Bundle();
                    bundle.putString("link", "https://www.notes.example/feedback");
                    bundle.putString("title", a16.getString(R.string.feed_back));
                    a16.launchActivityWithExtras(a16, wm_HelpActivity.class, bundle, 0);
                }
                break;
            case 16:
                activity = host.activity;
                {
                    int opt = wm_SettingsActivity.requestCode;
                    activity.launchActivity(activity, wm_ShowActivity.class, 0);
                }
                break;
            default:
                activity = host.activity;
                {
                    int opt = wm_SettingsActivity.requestCode;
                    activity.launchActivity(activity, wm_SettingsPrivacyActivity.class, 0);
                }
                break;
        }
    }
}
