/*
 * Handles four buttons of the main activity, chosen by mode. Mode 0 opens the selected tags
 * together as one group, 1 applies the stored default sheet, and 2 starts the group icon picker
 * with the current icon and request code 800; any other mode calls openSubscribe.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import co.renbevio.android.activities.wm_GroupIconsActivity;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.AbstractCollection;

public final class MainButtonClickListener implements View.OnClickListener {
    public final wm_MainActivity activity;
    public final int mode;

    public MainButtonClickListener(wm_MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    public void onClick(View view) {
        switch (this.mode) {
            case 0:
                AbstractCollection tags = this.activity.selectedTags;
                // Does nothing unless tag select mode is on with at least one tag; tags a and b,
                // joined in the collection's order, give the key 'tags:a,b'.
                if (this.activity.tagSelectMode && !tags.isEmpty()) {
                    String groupKey = "tags:" + TextUtils.join(",", tags);
                    // Tag select mode is left and the add button hidden before the group opens.
                    this.activity.setTagSelectMode(false);
                    BaseActivity.hideFabAnimated(this.activity.addButton);
                    this.activity.openGroup(groupKey);
                    return;
                }
                return;
            case 1: {
                wm_MainActivity activity = this.activity;
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                activity.applyStoredDefaultSheet();
                return;
            }
            case 2: {
                wm_MainActivity activity = this.activity;
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                Bundle bundle = new Bundle();
                bundle.putString("icon", activity.selectedIcon);
                activity.launchActivityWithExtras(activity, wm_GroupIconsActivity.class, bundle, 800);
                return;
            }
            default: {
                wm_MainActivity activity = this.activity;
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                activity.openSubscribe();
            }
        }
    }
}
