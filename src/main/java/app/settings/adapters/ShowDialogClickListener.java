/*
 * Confirms one of two single-choice dialogs on the display screen. The which code fixed at
 * construction picks the dialog: 0 saves the image size and any other code saves the image type.
 * The saved value comes from the shared choice counter, which the dialog's item listener updates.
 * If the choice differs from the initial index, the settings row at position is redrawn, and for
 * the size dialog a settings sync is also requested.
 */
package app.settings.adapters;

import android.content.DialogInterface;

import co.renbevio.android.activities.settings.wm_ShowActivity;

import java.util.concurrent.atomic.AtomicInteger;

import app.sync.DisplaySettings;
import app.sync.SyncScheduler;

public final class ShowDialogClickListener implements DialogInterface.OnClickListener
{
    public final wm_ShowActivity activity;
    public final AtomicInteger choice;
    public final int initial;
    public final int position;
    public final int which;

    public ShowDialogClickListener(
        wm_ShowActivity activity, 
        AtomicInteger choice, 
        int initial, 
        int position,
        int which)
    {
        this.which = which;
        this.activity = activity;
        this.choice = choice;
        this.initial = initial;
        this.position = position;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (this.which)
        {
            case 0 : 
            {
                // Index 0 is small, 1 medium, 2 medium+ and anything else large; for example
                // choice 2 stores "medium+", which SettingLabelProvider code 13 then shows as the
                // medium-plus label.
                if (choice.get() == 0)
                {
                    DisplaySettings.getInstance().setImageSize("small");
                }
                else if (choice.get() == 1)
                {
                    DisplaySettings.getInstance().setImageSize("medium");
                }
                else if (choice.get() == 2)
                {
                    DisplaySettings.getInstance().setImageSize("medium+");
                }
                else 
                {
                    DisplaySettings.getInstance().setImageSize("large");
                }
                
                // The size is written whether or not it changed, but the sync and the row refresh
                // happen only on a change; initial 1 with choice 1 does neither.
                if (initial != choice.get())
                {
                    SyncScheduler.getInstance().requestSettingsSync();
                    activity.adapter.notifyItemChanged(position);
                }
                
                break;
            }
            default : 
            {
                // Index 0 stores 1, index 1 stores -1 and anything else stores 0;
                // SettingLabelProvider code 9 reads these as compress, original and ask.
                if (choice.get() == 0)
                {
                    DisplaySettings.getInstance().setImageType(1);
                }
                else if (choice.get() == 1)
                {
                    DisplaySettings.getInstance().setImageType(-1);
                }
                else 
                {
                    DisplaySettings.getInstance().setImageType(0);
                }
                
                // Only the row is refreshed on a change here; this branch makes no sync request.
                if (initial != choice.get())
                {
                    activity.adapter.notifyItemChanged(position);
                }
                
                break;
            }
        }
    }
}
