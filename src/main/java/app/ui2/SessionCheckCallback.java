/*
 * Reacts to a finished action on a sheet list. It refreshes the owning fragment's menu button and
 * adapter, then looks up the group for the fragment's current query. If that group names a sheet
 * whose guid is in the guids passed at construction, the list scrolls to the current item. The
 * mode value selects a switch branch, but the case 0 branch and the default branch run the same
 * steps, so the result does not depend on mode.
 */
package app.ui2;

import android.text.TextUtils;

import app.editor2.ActionCallback;
import app.editor2.Group;
import app.editor2.GroupManager;

import java.util.ArrayList;

public final class SessionCheckCallback implements ActionCallback {

    public final int mode;
    public final SheetFragment fragment;
    public final ArrayList guids;

    public SessionCheckCallback(SheetFragment fragment, ArrayList guids, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.guids = guids;
    }

    @Override
    public void onDone() {
        switch (mode) {
            case 0 -> {
                fragment.updateMenuButton();
                fragment.adapter.refresh();
                // The refresh runs before the lookup, so any scroll happens on the refreshed list.
                // A missing group, or a group with an empty sheet guid, ends the callback with no
                // scroll.
                Group group = GroupManager.getInstance().findItem(fragment.currentQuery);
                if (group != null) {
                    if (!TextUtils.isEmpty(group.getSheet())) {
                        String guid = group.getSheet();
                        if (guids.contains(guid)) {
                            fragment.scrollToCurrent();
                        }
                    }
                }
            }
            default -> {
                fragment.updateMenuButton();
                fragment.adapter.refresh();
                Group group = GroupManager.getInstance().findItem(fragment.currentQuery);
                if (group != null) {
                    if (!TextUtils.isEmpty(group.getSheet())) {
                        String guid = group.getSheet();
                        // guids is a raw list, so contains compares with equals against whatever
                        // objects the caller put in it.
                        if (guids.contains(guid)) {
                            fragment.scrollToCurrent();
                        }
                    }
                }
            }
        }

    }
}
