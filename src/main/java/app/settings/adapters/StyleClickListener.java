/*
 * Dispatches a click on a style setting row by the index fixed at construction, acting on the host
 * adapter's wm_StyleActivity. Most indexes call openPreview with a numbered preview kind and a
 * title string. Indexes 3 and 6 open the theme and font screens, and index 5 restores the stored
 * display settings to defaults and redraws the list. Any index below 0 or above 9 opens the
 * preview of kind 3.
 */
package app.settings.adapters;

import android.view.View;

import app.sync.DisplaySettings;
import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_FontActivity;
import co.renbevio.android.activities.settings.wm_StyleActivity;
import co.renbevio.android.activities.settings.wm_ThemeActivity;
import co.renbevio.android.wm_Application;

public final class StyleClickListener implements View.OnClickListener {
    /**
     * This numbering differs from StyleTitleSupplier's: here 0 is heading 2, while there 1 is
     * heading 2.
     */
    public final int index;
    public final SettingsAdapter host;

    public StyleClickListener(SettingsAdapter host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        wm_StyleActivity activity;
        switch (index) {
            case 0:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                // The preview kinds are fixed per title: 1 line height, 2 first-line indent, 3
                // heading 1, 4 heading 2, 5 heading 3, 6 normal text, 7 paragraph spacing, 8 table
                // text.
                activity.openPreview(4, wm_Application.getStringResource(R.string.heading2));
                }
                break;
            case 1:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                activity.openPreview(5, wm_Application.getStringResource(R.string.heading3));
                }
                break;
            case 2:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                activity.openPreview(6, wm_Application.getStringResource(R.string.normal_text));
                }
                break;
            case 3:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                // Opens the theme screen with request code 0.
                activity.launchActivity(activity, wm_ThemeActivity.class, 0);
                }
                break;
            case 4:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                activity.openPreview(8, wm_Application.getStringResource(R.string.table_text));
                }
                break;
            case 5:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                // Restore the default style settings.
                DisplaySettings.getInstance().setFontName("");
                // The fixed defaults are body size 18 and heading sizes 20, 19 and 18. Auto indent
                // goes to 0, while line height, paragraph spacing and theme go through their own
                // reset methods.
                DisplaySettings.getInstance().setFontSize(18);
                DisplaySettings.getInstance().setHeading1Size(20);
                DisplaySettings.getInstance().setHeading2Size(19);
                DisplaySettings.getInstance().setHeading3Size(18);
                DisplaySettings.getInstance().resetLineHeight();
                DisplaySettings.getInstance().setShowIntro(true);
                DisplaySettings.getInstance().setAutoIndent(0);
                DisplaySettings.getInstance().resetParaSpacing();
                DisplaySettings.getInstance().resetTheme();
                // The list is redrawn only after every setting is written, so the rows show the
                // restored values together.
                activity.adapter.notifyDataSetChanged();
                }
                break;
            case 6:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                activity.launchActivity(activity, wm_FontActivity.class, 0);
                }
                break;
            case 7:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                activity.openPreview(7, wm_Application.getStringResource(R.string.para_spacing));
                }
                break;
            case 8:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                activity.openPreview(1, wm_Application.getStringResource(R.string.line_height));
                }
                break;
            case 9:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                activity.openPreview(2, wm_Application.getStringResource(R.string.firstline_indent));
                }
                break;
            default:
                activity = host.activity;{
                int opt = wm_StyleActivity.requestCode;
                // Reached for index 10 and for any index outside 0 to 9.
                activity.openPreview(3, wm_Application.getStringResource(R.string.heading1));
                }
                break;
        }
    }
}
