/*
 * Pairs a wm_ShowActivity with an int index, both fixed at construction.
 */
package app.settings.adapters;

import co.renbevio.android.activities.settings.wm_ShowActivity;

public final class ShowActivityTarget {
    public final int index;
    public final wm_ShowActivity activity;

    public ShowActivityTarget(wm_ShowActivity showActivity, int i) {
        this.index = i;
        this.activity = showActivity;
    }
}
