/*
 * Supplies one label for the display settings screen, with the label picked by the which code
 * fixed at construction. Most codes return a fixed resource string from the holder's activity.
 * Codes 5, 9, 13 and the default instead read DisplaySettings or UserAccount each time get() is
 * called, so asking again after a setting changes gives the new text. The codes have to match the
 * indices used by whoever builds these providers.
 */
package app.settings.adapters;

import android.content.Context;

import co.renbevio.android.R;

import java.util.Locale;

import app.sync.DisplaySettings;
import app.sync.UserAccount;

public final class SettingLabelProvider implements StringSupplier
{
    /**
     * Its activity supplies every resource string and Context used below.
     */
    public final ShowSettingsAdapter holder;
    
    public final int which;

    public SettingLabelProvider(ShowSettingsAdapter holder, int which)
    {
        this.which = which;
        this.holder = holder;
    }

    @Override
    public String get()
    {
        // Codes 0 through 19 are listed one by one; any other value, negative ones included, falls
        // to the footer branch at the end.
        switch (which)
        {
            case 0 : 
            {
                return holder.activity.getResources().getString(R.string.show);
            }
            case 1 : 
            {
                return holder.activity.getResources().getString(R.string.setting_export_to_img);
            }
            case 2 : 
            {
                return holder.activity.getResources().getString(R.string.fav);
            }
            case 3 : 
            {
                return holder.activity.getResources().getString(R.string.show_avatar_export2);
            }
            case 4 : 
            {
                return holder.activity.getResources().getString(R.string.reading_speed);
            }
            case 5 : 
            {
                // Formats with the default locale, so the number uses local digits; a reading
                // speed of 250 gives "250 (" plus the words-per-minute text plus ")".
                return String.format(
                    Locale.getDefault(), 
                    "%d (%s)", 
                    DisplaySettings.getInstance().readingSpeed, 
                    holder.activity.getResources().getString(R.string.words_per_min));
            }
            case 6 : 
            {
                return holder.activity.getResources().getString(R.string.settings_pay_hint);
            }
            case 7 : 
            {
                return holder.activity.getResources().getString(R.string.introduction);
            }
            case 8 : 
            {
                return holder.activity.getString(R.string.show_creation_date);
            }
            case 9 : 
            {
                Context context = holder.activity;
                
                // Zero means ask, any negative value means keep the original, and any positive
                // value means compress. ShowDialogClickListener writes 0, -1 and 1 for these three
                // choices.
                int imageType = DisplaySettings.getInstance().imageType;
                if (imageType == 0)
                {
                    return context.getString(R.string.setting_image_ask);
                }
                else if (imageType < 0)
                {
                    return context.getString(R.string.setting_image_original);
                }
                
                return context.getString(R.string.setting_image_compress);
            }
            case 10 : 
            {
                return holder.activity.getString(R.string.show_tags_on_card);
            }
            case 11 : 
            {
                return holder.activity.getString(R.string.menu_insertimg);
            }
            case 12 : 
            {
                return holder.activity.getString(R.string.setting_image_as);
            }
            case 13 : 
            {
                Context context = holder.activity;   
                // Only the three exact strings are matched; any other value, null included, shows
                // the small label. Because the comparisons call equals on the literals, a null
                // size cannot throw here.
                String imageSize = DisplaySettings.getInstance().getImageSize();
                if ("large".equals(imageSize))
                {
                    return context.getString(R.string.setting_image_as_large);
                }
                else if ("medium+".equals(imageSize))
                {
                    return context.getString(R.string.setting_image_as_medium_plus);
                }
                else if ("medium".equals(imageSize))
                {
                    return context.getString(R.string.setting_image_as_medium);
                }
                
                return context.getString(R.string.setting_image_as_small);
            }
            case 14 : 
            {
                return holder.activity.getString(R.string.setting_image_addtype);
            }
            case 15 : 
            {
                return holder.activity.getResources().getString(R.string.auto);
            }
            case 16 : 
            {
                return holder.activity.getResources().getString(R.string.autopair);
            }
            case 17 : 
            {
                return holder.activity.getResources().getString(R.string.export);
            }
            case 18 : 
            {
                return holder.activity.getResources().getString(R.string.export_ignore_empty);
            }
            case 19 : 
            {
                return holder.activity.getResources().getString(R.string.export_footer);
            }
            default : 
            {
                // A subscriber sees the stored custom footer; everyone else gets the fixed trial
                // footer text.
                if (UserAccount.getInstance().isSubscribed())
                {
                    return DisplaySettings.getInstance().customFooter;
                }
                
                return holder.activity.getResources().getString(R.string.renbevio_footer_trial);
            }
        }
    }
}
