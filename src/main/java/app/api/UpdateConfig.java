package app.api;

import android.app.Activity;

/**
 * One check for a newer app version (ApiClient(boolean)): the activity that shows the answer, the
 * kind of check, the address of the version file and what the check was started with.
 */
public final class UpdateConfig {
    public Activity activity;
    public int type;
    public String url;
    public Object args;
}
