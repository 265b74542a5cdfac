/*
 * Supplies the text for one settings label through the StringGetter get method, picked by the kind
 * fixed at construction. Most kinds return a fixed resource string from the fragment held in
 * owner.owner. A few build the text from current DisplaySettings or UserAccount state, so calling
 * get again after a setting changes gives the new value.
 */
package app.ui2;

import androidx.fragment.app.Fragment;

import co.renbevio.android.R;

import app.sync.DisplaySettings;
import app.sync.UserAccount;

import java.util.Locale;

public final class SettingsLabelProvider implements StringGetter {

    /**
     * Cases 0 to 22 map to specific labels; any other value, including negatives, falls to the
     * image type label.
     */
    public final int kind;

    public final SettingsAdapter2 owner;

    public SettingsLabelProvider(SettingsAdapter2 fragment, int mode) {
        this.kind = mode;
        this.owner = fragment;
    }

    @Override
    public final String get() {
        String string;
        switch (kind) {
            case 0:
                return owner.owner.getResources().getString(R.string.auto);
            case 1:
                return owner.owner.getResources().getString(R.string.autopair);
            case 2:
                return owner.owner.getResources().getString(R.string.export);
            case 3:
                return owner.owner.getResources().getString(R.string.export_ignore_empty);
            case 4:
                return owner.owner.getResources().getString(R.string.fav);
            case 5:
                return owner.owner.getResources().getString(R.string.export_footer);
            case 6:
                SettingsAdapter2 fragment = owner;
                // Subscribers see the custom footer stored in DisplaySettings; everyone else gets
                // the fixed trial footer resource.
                if (UserAccount.getInstance().isSubscribed()) {
                    return DisplaySettings.getInstance().customFooter;
                }
                return fragment.owner.getResources().getString(R.string.renbevio_footer_trial);
            case 7:
                return owner.owner.getResources().getString(R.string.setting_export_to_img);
            case 8:
                return owner.owner.getResources().getString(R.string.show_avatar_export2);
            case 9:
                return owner.owner.getResources().getString(R.string.reading_speed);
            case 10:
                SettingsAdapter2 fragment2 = owner;
                // Formats with the default locale, so digits follow the device settings. A
                // readingSpeed of 250 gives "250 (", then the words-per-minute string, then ")".
                // %d needs readingSpeed to be an integral type, or format throws
                // IllegalFormatConversionException.
                Locale locale = Locale.getDefault();
                Object[] objArr = new Object[2];
                objArr[0] = DisplaySettings.getInstance().readingSpeed;
                objArr[1] = fragment2.owner.getResources().getString(R.string.words_per_min);
                return String.format(locale, "%d (%s)", objArr);
            case 11:
                return owner.owner.getResources().getString(R.string.settings_pay_hint);
            case 12:
                return owner.owner.getResources().getString(R.string.introduction);
            case 13:
                return owner.owner.getString(R.string.show_creation_date);
            case 14:
                return owner.owner.getString(R.string.show_tags_on_card);
            case 15:
                return owner.owner.getString(R.string.on_startup);
            case 16:
                return owner.owner.getString(R.string.show);
            case 17:
                Fragment showFragment = owner.owner;
                // The literal is the receiver of equals, so a null launchFolder gives the
                // other-folder label instead of throwing.
                return !"muse_folder".equals(DisplaySettings.getInstance().launchFolder) ? showFragment.getString(R.string.other_folder) : showFragment.getString(R.string.muse);
            case 18:
                return owner.owner.getString(R.string.menu_insertimg);
            case 19:
                return owner.owner.getResources().getString(R.string.show);
            case 20:
                return owner.owner.getString(R.string.setting_image_as);
            case 21:
                Fragment showFragment2 = owner.owner;
                String imageSize = DisplaySettings.getInstance().getImageSize();
                // Checked in the order large, medium+, medium; any other value, null included,
                // shows the small label.
                return "large".equals(imageSize) ? showFragment2.getString(R.string.setting_image_as_large) : "medium+".equals(imageSize) ? showFragment2.getString(R.string.setting_image_as_medium_plus) : "medium".equals(imageSize) ? showFragment2.getString(R.string.setting_image_as_medium) : showFragment2.getString(R.string.setting_image_as_small);
            case 22:
                return owner.owner.getString(R.string.setting_image_addtype);
            default:
                Fragment showFragment3 = owner.owner;
                int i2 = DisplaySettings.getInstance().imageType;
                // Zero means ask, any negative value means original and any positive value means
                // compress; for example, an imageType of 3 returns the compress label.
                if (i2 == 0) {
                    string = showFragment3.getString(R.string.setting_image_ask);
                } else if (i2 < 0) {
                    string = showFragment3.getString(R.string.setting_image_original);
                } else {
                    string = showFragment3.getString(R.string.setting_image_compress);
                }
                return string;
        }
    }
}
