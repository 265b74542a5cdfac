/*
 * Holds an Activity with a boolean flag, both fixed at construction.
 */
package app.sync;

import android.app.Activity;

public final class ActivityArgs {
    public final boolean enabled;
    public final Activity activity;

    public ActivityArgs(Activity activity, boolean flag) {
        this.enabled = flag;
        this.activity = activity;
    }
}
