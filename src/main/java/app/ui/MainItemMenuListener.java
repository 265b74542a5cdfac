/*
 * Runs the action picked from a group's menu on the main screen, and actionType selects what
 * happens to the group whose guid is targetGuid. Some actions change the group directly through
 * the shared GroupManager singleton. Erase, delete and subscription prompts build a themed
 * confirmation dialog whose buttons carry the follow-up action. Others hand off to host methods
 * for the unlock, edit, lock and sort flows. Most branches first look the group up by guid and end
 * action mode when it cannot be used.
 */
package app.ui;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Handles item menu clicks on the main screen.
 */
public final class MainItemMenuListener implements MenuItem.OnMenuItemClickListener {

    public final int actionType;
    public final wm_MainActivity host;
    public final String targetGuid;

    public MainItemMenuListener(int actionType, wm_MainActivity host, String targetGuid) {
        this.actionType = actionType;
        this.host = host;
        this.targetGuid = targetGuid;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Each case is one menu action; default covers any actionType outside 0 to 11 and sets
        // sort order 3.
        switch (actionType) {
            case 0:
                Group cancelItem = GroupManager.getInstance().findItem(targetGuid);
                // If the guid no longer resolves to a group, the handler only leaves action mode.
                if (cancelItem == null) {
                    host.setActionMode(false);
                    break;
                }
                // Only a folder that GroupManager reports as hidden is moved back to its recorded
                // rank. The parent guid is set to "" when the recorded parent is null, equals the
                // current parent, or is itself hidden. For example, a null originalParent gives
                // "".
                if (cancelItem.folder
                        && GroupManager.getInstance().isHidden(cancelItem.getGuid())) {
                    String originalParent = cancelItem.originalParent;
                    String origParentGuid = originalParent != null ? originalParent : "";
                    if (origParentGuid.equals(cancelItem.getParentFolder())) {
                        origParentGuid = "";
                    } else if (GroupManager.getInstance().isHidden(origParentGuid)) {
                        origParentGuid = "";
                    }
                    cancelItem.moveTo(cancelItem.originalRank, origParentGuid, false);
                }
                // Action mode ends and GroupManager is notified whether or not the group was
                // moved.
                host.setActionMode(false);
                GroupManager.getInstance().notifyChanged(
                        new androidx.constraintlayout.core.state.b(18)
                );
                break;

            case 1:
                Group eraseItem = GroupManager.getInstance().findItem(targetGuid);
                // The erase confirmation appears only for a hidden folder; any other target just
                // leaves action mode.
                if (eraseItem != null && eraseItem.folder
                        && GroupManager.getInstance().isHidden(eraseItem.getGuid())) {
                    // The positive button's listener receives a one-element list holding this
                    // folder's guid.
                    SafeList<String> eraseIds = new SafeList<>();
                    eraseIds.add(eraseItem.getGuid());
                    androidx.appcompat.app.AlertDialog.Builder eraseBuilder =
                            new androidx.appcompat.app.AlertDialog.Builder(
                                    host, R.style.alert_dialog_theme);
                    TextView eraseTitle = new TextView(host);
                    eraseTitle.setTextColor(
                            ThemeManager.getInstance().theme.textColor()
                    );
                    // The title gets 20 dp padding left and right and 10 dp top and bottom, and is
                    // set to 18 in unit 2, which is COMPLEX_UNIT_SP.
                    int dp10 = DisplayUtils.dpToPx(10.0f, true);
                    int dp20 = DisplayUtils.dpToPx(20.0f, true);
                    eraseTitle.setPadding(dp20, dp10, dp20, dp10);
                    eraseTitle.setText(host.getString(R.string.erase_warning1));
                    eraseTitle.setTypeface(eraseTitle.getTypeface(), Typeface.BOLD);
                    eraseTitle.setTextSize(2, 18.0f);
                    eraseBuilder.setCustomTitle(eraseTitle);
                    eraseBuilder.setMessage(host.getString(R.string.erase_warning2));
                    eraseBuilder.setPositiveButton(
                            host.getString(R.string.erase_confirm),
                            new DialogActionListener(0, host, eraseIds));
                    eraseBuilder.setNegativeButton(
                            host.getString(R.string.cancel),
                            new MainDialogClickListener(host, 10));
                    // The dialog is stored on the host as warningDialog, and the show listener
                    // with type 6 styles its buttons once it appears.
                    host.warningDialog = eraseBuilder.create();
                    host.warningDialog.setOnShowListener(new ButtonColorListener(host, 6));
                    android.view.Window eraseWindow = host.warningDialog.getWindow();
                    // Throws NullPointerException before show if the dialog has no window.
                    Objects.requireNonNull(eraseWindow);
                    eraseWindow.setBackgroundDrawable(new ColorDrawable(
                            ThemeManager.getInstance().theme.dialogBackgroundColor()
                    ));
                    host.warningDialog.show();
                } else {
                    host.setActionMode(false);
                }
                break;

            // Case 7 below makes the same call.
            case 2:
                host.showUnlockDialog(targetGuid);
                break;

            case 3:
                host.showGroupEditDialog(targetGuid, false);
                break;

            case 4:
                host.showGroupEditDialog(targetGuid, true);
                break;

            case 5:
                Group deleteItem = GroupManager.getInstance().findItem(targetGuid);
                // Deleting is offered only for folders; a missing group or a non-folder just ends
                // action mode.
                if (deleteItem == null || !deleteItem.folder) {
                    host.setActionMode(false);
                    break;
                }
                androidx.appcompat.app.AlertDialog.Builder deleteBuilder =
                        new androidx.appcompat.app.AlertDialog.Builder(
                                host, R.style.alert_dialog_theme);
                TextView deleteTitle = new TextView(host);
                deleteTitle.setTextColor(
                        ThemeManager.getInstance().theme.textColor()
                );
                int dp10 = DisplayUtils.dpToPx(10.0f, true);
                int dp20 = DisplayUtils.dpToPx(20.0f, true);
                deleteTitle.setPadding(dp20, dp10, dp20, dp10);
                deleteTitle.setText(host.getString(R.string.delete_warning1));
                deleteTitle.setTypeface(deleteTitle.getTypeface(), Typeface.BOLD);
                deleteTitle.setTextSize(2, 18.0f);
                deleteBuilder.setCustomTitle(deleteTitle);
                deleteBuilder.setMessage(host.getString(R.string.delete_warning2));
                // The delete listener receives the Group object itself, while erase receives a
                // guid list.
                deleteBuilder.setPositiveButton(
                        host.getString(R.string.delete_confirm),
                        new DialogActionListener(1, host, deleteItem));
                deleteBuilder.setNegativeButton(
                        host.getString(R.string.cancel),
                        new MainDialogClickListener(host, 11));
                // This confirmation is kept in the host's unlockDialog field, and its buttons are
                // styled by show listener type 7.
                host.unlockDialog = deleteBuilder.create();
                host.unlockDialog.setOnShowListener(new ButtonColorListener(host, 7));
                android.view.Window deleteWindow = host.unlockDialog.getWindow();
                Objects.requireNonNull(deleteWindow);
                deleteWindow.setBackgroundDrawable(new ColorDrawable(
                        ThemeManager.getInstance().theme.dialogBackgroundColor()
                ));
                host.unlockDialog.show();
                break;

            case 6:
                // A user who is not subscribed gets a dialog whose positive button leads to the
                // subscriptions. Locking is attempted only for subscribers, and only when
                // GroupManager reports the target as accessible.
                if (!UserAccount.getInstance().isSubscribed()) {
                    AlertDialog.Builder subDialogBuilder =
                            new AlertDialog.Builder(
                                    host, R.style.alert_dialog_theme);
                    subDialogBuilder.setMessage(
                            host.getString(R.string.close_intro_alert));
                    subDialogBuilder.setPositiveButton(
                            host.getString(R.string.show_subscrptions),
                            new MainDialogClickListener(host, 12));
                    subDialogBuilder.setNegativeButton(
                            host.getString(R.string.cancel),
                            new DialogDismissListener(23));
                    AlertDialog subDialog =
                            subDialogBuilder.create();
                    subDialog.setOnShowListener(new DialogShowListener(subDialog, 12));
                    Window subWindow = subDialog.getWindow();
                    Objects.requireNonNull(subWindow);
                    subWindow.setBackgroundDrawable(new ColorDrawable(
                            ThemeManager.getInstance().theme.dialogBackgroundColor()
                    ));
                    subDialog.show();
                } else if (GroupManager.getInstance().isAccessible(targetGuid)) {
                    // With no stored lock password, the guid is parked in pendingLockGuid and the
                    // password activity is launched to set one first. Otherwise the group is
                    // locked at once as a one-item list.
                    if (TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5())) {
                        host.pendingLockGuid = targetGuid;
                        host.launchActivity(host, wm_ChangeLockPasswordActivity.class, 0);
                    } else {
                        Group lockItem = GroupManager.getInstance().findItem(targetGuid);
                        if (lockItem != null) {
                            ArrayList<Group> lockList = new ArrayList<>();
                            lockList.add(lockItem);
                            host.lockGroups(lockList);
                        }
                    }
                }
                break;

            case 7:
                host.showUnlockDialog(targetGuid);
                break;

            case 8:
                Group collapseItem = GroupManager.getInstance().findItem(targetGuid);
                if (collapseItem != null) {
                    // A one-item list runs through the same canCollapse filter used for a batch,
                    // so a group that fails the check sends no update.
                    ArrayList<Group> tempList = new ArrayList<>();
                    tempList.add(collapseItem);
                    ArrayList<String> collapseIds = new ArrayList<>();
                    for (Group item2 : tempList) {
                        if (GroupManager.getInstance().canCollapse(item2.getGuid())) {
                            collapseIds.add(item2.getGuid());
                        }
                    }
                    if (!collapseIds.isEmpty()) {
                        ArrayList<HashMap<String, String>> updateList = new ArrayList<>();
                        // Every update row carries the current sync usn. For guid "g1" and usn 42
                        // the row is {local_id=g1, usn=42, is_locked=0}.
                        int currentUsn = Database.getSyncInfo().getUsn();
                        for (String id : collapseIds) {
                            HashMap<String, String> updateMap = new HashMap<>();
                            updateMap.put("local_id", id);
                            updateMap.put("usn", String.valueOf(currentUsn));
                            updateMap.put("is_locked", "0");
                            updateList.add(updateMap);
                        }
                        // The update runs on the executor with a null name.
                        ExecutorUtil.execute2(
                                null,
                                new ContentRefreshTask(host, updateList, 0));
                    }
                }
                break;

            case 9:
                // Cases 9, 10 and 11 pass sort orders 0, 1 and 2.
                host.setGroupSortOrder(0, targetGuid);
                break;

            case 10:
                host.setGroupSortOrder(1, targetGuid);
                break;

            case 11:
                host.setGroupSortOrder(2, targetGuid);
                break;

            default:
                host.setGroupSortOrder(3, targetGuid);
                break;
        }
        // Returning true marks the click as handled for every actionType.
        return true;
    }
}
