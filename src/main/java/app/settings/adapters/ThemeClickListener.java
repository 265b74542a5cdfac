/*
 * Sets the theme mode from a row of the theme screen: index 0 passes mode 0, index 1 passes mode
 * 1, and any other index passes mode 2 to wm_ThemeActivity.setThemeMode for the adapter's
 * activity.
 */
package app.settings.adapters;

import android.view.View;

import co.renbevio.android.activities.settings.wm_ThemeActivity;

public final class ThemeClickListener implements View.OnClickListener {
    public final int index;
    public final ThemeAdapter adapter;

    public ThemeClickListener(ThemeAdapter adapter, int index) {
        this.index = index;
        this.adapter = adapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (index) {
            case 0:
                wm_ThemeActivity.setThemeMode(this.adapter.activity, 0);
                break;
            case 1:
                wm_ThemeActivity.setThemeMode(this.adapter.activity, 1);
                break;
            // Example: index 2 and index 5 both end here and pass mode 2.
            default:
                wm_ThemeActivity.setThemeMode(this.adapter.activity, 2);
                break;
        }
    }
}
