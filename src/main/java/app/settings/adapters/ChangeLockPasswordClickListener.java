/*
 * Handles button clicks in a dialog on the lock password screen, and the action is picked by the
 * which value fixed at construction rather than by the button the dialog reports. Code 0 logs a
 * forgotten-password event and opens the password reset page in a Custom Tab; any other code
 * closes the activity.
 */
package app.settings.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.sync.Database;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;

public final class ChangeLockPasswordClickListener implements DialogInterface.OnClickListener
{
    public final wm_ChangeLockPasswordActivity activity;
    public final int which;

    public ChangeLockPasswordClickListener(wm_ChangeLockPasswordActivity activity, int which)
    {
        this.which = which;
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Switches on the stored field; the dialog's own which argument is not used.
        switch (this.which)
        {
            case 0 : 
            {
                Database.getInstance().logEvent("1", "forget_folder_password");
                
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // The new-task flag is set on the intent inside the Custom Tabs intent before
                // launch.
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                customTabsIntent.launchUrl(activity, Uri.parse("https://myaccount.quill.example/reset-folder-password"));
                
                break;
            }
            default : 
            {
                // Any code other than 0 ends up here and simply finishes the screen.
                activity.finish();
                
                break;
            }
        }
    }
}
