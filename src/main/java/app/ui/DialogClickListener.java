/*
 * Handles clicks in three dialogs, chosen by the mode fixed at construction. Modes 0 and 1 trim
 * the name typed into the owner's name field. They then either retitle an existing group and set
 * its icon (isTag set) or create one under the group whose id is in value. Mode 0 works on the
 * main activity and mode 1 on the group fragment. Mode 2 reads the clicked item index as an action
 * on a list of sheet ids, then dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.settings.adapters.SettingsDelegate;
import app.ui2.GroupFragment;
import app.ui2.SheetFragment;

import co.renbevio.android.activities.wm_MainActivity;

import java.io.Serializable;
import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * In modes 0 and 1 this chooses editing an existing group over creating one; in mode 2 it
     * enables item 6.
     */
    public final boolean isTag;
    /**
     * Its runtime type must fit mode: the main activity for 0, the group fragment for 1 and the
     * sheet fragment for any other, or the cast in onClick throws ClassCastException.
     */
    public final Object target;
    public final int mode;
    /**
     * A String group id in modes 0 and 1, an ArrayList of sheet ids in mode 2.
     */
    public final Serializable value;

    /**
     * Meant for modes 0 and 1; with any other mode, the String value reaches the ArrayList cast in
     * the default branch and the cast throws.
     */
    public DialogClickListener(Object target, String str, int i, boolean z) {
        this.mode = i;
        this.target = target;
        this.isTag = z;
        this.value = str;
    }

    public DialogClickListener(SheetFragment sheetFragment, ArrayList arrayList, boolean z) {
        this.mode = 2;
        this.target = sheetFragment;
        this.value = arrayList;
        this.isTag = z;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                wm_MainActivity activity = (wm_MainActivity) this.target;
                String guid = (String) this.value;
                // Trim leading and trailing whitespace by code point
                String text = activity.nameInput.getText().toString();
                // Stepping by charCount keeps surrogate pairs whole. Example: '  Work ' gives
                // start 2 and end 6, so the name is 'Work'; an all-whitespace name leaves start
                // equal to end and yields an empty name.
                int end = text.length();
                int start = 0;
                while (start < end) {
                    int codePoint = text.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    start += Character.charCount(codePoint);
                }
                while (end > start) {
                    int codePoint = text.codePointBefore(end);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    end -= Character.charCount(codePoint);
                }
                String trim = text.substring(start, end);
                if (this.isTag) {
                    // The icon stored on the group drops 'group_' and uses hyphens, so
                    // 'group_my_icon' becomes 'my-icon'; creation below passes selectedIcon
                    // unchanged.
                    String iconName = activity.selectedIcon.replace("group_", "").replace("_", "-");
                    Group group = GroupManager.getInstance().findItem(guid);
                    // An id that no longer resolves just ends action mode, and nothing is renamed.
                    if (group == null) {
                        activity.setActionMode(false);
                        return;
                    } else {
                        group.setTitle(trim);
                        group.setIcon(iconName);
                        GroupManager.getInstance().notifyChanged(new MainResultCallback(activity, 3));
                        return;
                    }
                }
                // A null or empty id passes a null parent; otherwise the parent is whatever
                // findItem returns, which may also be null.
                if (!TextUtils.isEmpty(guid)) {
                    activity.createGroupUnder(GroupManager.getInstance().findItem(guid), trim, activity.selectedIcon);
                    return;
                } else {
                    activity.createGroupUnder(null, trim, activity.selectedIcon);
                    return;
                }
            }
            case 1: {
                GroupFragment fragment = (GroupFragment) this.target;
                String guid2 = (String) this.value;
                // Trim leading and trailing whitespace by code point
                String text = fragment.nameInput.getText().toString();
                int end = text.length();
                int start = 0;
                while (start < end) {
                    int codePoint = text.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    start += Character.charCount(codePoint);
                }
                while (end > start) {
                    int codePoint = text.codePointBefore(end);
                    if (!Character.isWhitespace(codePoint)) {
                        break;
                    }
                    end -= Character.charCount(codePoint);
                }
                String trim2 = text.substring(start, end);
                if (this.isTag) {
                    String iconName = fragment.selectedIcon.replace("group_", "").replace("_", "-");
                    Group group = GroupManager.getInstance().findItem(guid2);
                    // Unlike mode 0, a missing group makes this click do nothing at all.
                    if (group != null) {
                        group.setTitle(trim2);
                        group.setIcon(iconName);
                        GroupManager.getInstance().notifyChanged(new SettingsDelegate(23));
                        // The row holds this group, renamed in place, so a rebind shows the new name.
                        fragment.reloadGroups();
                        return;
                    }
                    return;
                }
                if (!TextUtils.isEmpty(guid2)) {
                    fragment.saveGroup(GroupManager.getInstance().findItem(guid2), trim2, fragment.selectedIcon);
                    return;
                } else {
                    fragment.saveGroup(null, trim2, fragment.selectedIcon);
                    return;
                }
            }
            default: {
                SheetFragment fragment = (SheetFragment) this.target;
                ArrayList sheetIds = (ArrayList) this.value;
                // Item index to action: 0 window, 1 sidebar, 2 sheets window, 3 tab, 4 split, 5
                // sheets pane, and 6 switch sheet only when isTag is set.
                if (i == 0) {
                    fragment.sendToWindow(sheetIds);
                } else if (i == 1) {
                    fragment.openInSidebar(sheetIds);
                } else if (i == 2) {
                    fragment.openSheetsWindow(sheetIds);
                } else if (i == 3) {
                    fragment.openInTab(sheetIds);
                } else if (i == 4) {
                    fragment.openInSplit(sheetIds);
                } else if (i == 5) {
                    fragment.openSheetsPane(sheetIds);
                } else if (this.isTag && i == 6) {
                    fragment.switchToSheet(sheetIds);
                }
                // Runs for every index, including ones that matched no action.
                dialogInterface.dismiss();
            }
        }
    }
}
