/*
 * Routes a dialog click to one action chosen by kind, casting target, source and extra to what
 * that kind expects. Kinds 0, 1 and the default case trim an EditText's text and pass it, with an
 * id, to an unlock or password check on the owning activity. Kind 2 merges the selected tags into
 * one target tag, giving each source tag its own database transaction. Kind 3 acts on a group menu
 * label. Its delete choice builds a confirmation dialog whose positive button is a kind 4
 * instance, which moves the group and reselects another.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Tag;
import app.editor2.TagManager;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui2.BatchActionTask;
import app.ui2.DialogButtonColorizer;
import app.ui2.GroupFragment;
import app.ui2.MainFragmentListener;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Per kind: 0, 1 and default take the activity, the EditText and an id string; 2 takes the tag
     * fragment, the list of selected tag guids and the target Tag; 3 takes the GroupFragment, the
     * menu labels and a group guid; 4 takes the GroupFragment, the group to move and the group to
     * select afterwards.
     */
    public final Object target;
    public final Object source;
    public final Object extra;

    public DialogClickListener2(Object target, Object source, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.source = source;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                final wm_MainActivity wm_mainactivity = (wm_MainActivity) this.target;
                EditText editText = (EditText) this.source;
                String s = (String) this.extra;
                int mainFlag = wm_MainActivity.DEFAULT_FLAG;
                wm_mainactivity.getClass();
                // Trims whitespace at both ends by code point, so a surrogate pair moves the index
                // by two chars. Whitespace is judged by Character.isWhitespace, not String.trim,
                // so the stripped set differs from trim. Example: " ab\t" (length 4) stops start2
                // at 1 and end2 at 3, giving "ab". All-whitespace input leaves start2 at length2
                // and yields "".
                String newTitle = editText.getText().toString();
                int length2 = newTitle.length();
                int start2 = 0;
                while (true) {
                    if (start2 < length2) {
                        int cpa = newTitle.codePointAt(start2);
                        if (!Character.isWhitespace(cpa)) {
                            break;
                        }
                        start2 += Character.charCount(cpa);
                    } else {
                        break;
                    }
                }
                int end2 = length2;
                // The backward loop stops at start2, so the two indexes never cross and the
                // substring below is always valid.
                while (end2 > start2) {
                    int cpb = Character.codePointBefore(newTitle, end2);
                    if (!Character.isWhitespace(cpb)) {
                        break;
                    }
                    end2 -= Character.charCount(cpb);
                }

                wm_mainactivity.checkAndUnlock(s, newTitle.substring(start2, end2));
                return;
            case 1:
                final wm_SheetsActivity act = (wm_SheetsActivity) this.target;
                EditText setEditText = (EditText) this.source;
                String groupId = (String) this.extra;
                int sheetsFlag = wm_SheetsActivity.NO_FLAGS;
                act.getClass();
                // Same code-point trim as kind 0; the trimmed text goes to requestFolderUnlock
                // together with groupId.
                String setNewTitle = setEditText.getText().toString();
                int setLength = setNewTitle.length();
                int setStart = 0;
                while (true) {
                    if (setStart < setLength) {
                        int cp = setNewTitle.codePointAt(setStart);
                        if (!Character.isWhitespace(cp)) {
                            break;
                        }
                        setStart += Character.charCount(cp);
                    } else {
                        break;
                    }
                }
                int setEnd = setLength;
                while (setEnd > setStart) {
                    int cp = Character.codePointBefore(setNewTitle, setEnd);
                    if (!Character.isWhitespace(cp)) {
                        break;
                    }
                    setEnd -= Character.charCount(cp);
                }

                act.requestFolderUnlock(groupId, setNewTitle.substring(setStart, setEnd));
                return;
            case 2:
                TagDialogFragment frag = (TagDialogFragment) this.target;
                ArrayList<String> selectedGuids = (ArrayList<String>) this.source;
                Tag mergeTarget = (Tag) this.extra;
                
                // The fragment's selection is emptied up front, so it stays empty whether or not
                // any merge below succeeds.
                frag.selectedGuids.clear();
                
                TagManager tm = TagManager.getInstance();
                String targetGuid = mergeTarget.guid;

                // Example: selected [A, B, T] with target T. T is skipped. Sheets tagged A but not
                // T gain T, and then A is deleted. B is handled the same way. Sheets already
                // tagged with both are not linked to T again.
                for (String guid : selectedGuids) {
                    if (guid.equals(targetGuid)) {
                        continue; // Source and target are the same, skip
                    }
                    
                    // Consolidate: move sheets that only have 'guid' but not 'targetGuid', 
                    // and delete the 'guid' tag.
                    Database db = Database.getInstance();
                    
                    String sTagGuid = guid;
                    String tagGuid = targetGuid;
                    // Empty guids are skipped without touching the database.
                    if (TextUtils.isEmpty(sTagGuid) || TextUtils.isEmpty(tagGuid)) continue;
                    if (sTagGuid.equals(tagGuid)) continue;

                    // success becomes true only when the target tag exists with need_sync >= 0 and
                    // the migration and delete finish without throwing. Otherwise endTransaction
                    // receives false. An exception still propagates after the finally block,
                    // leaving later tags unmerged and skipping the notifications below.
                    db.beginTransaction();
                    boolean success = false;
                    try {
                        String sql = "SELECT guid FROM tags where guid = ? and need_sync >= 0";
                        ArrayList<ArrayList<String>> targetCheck = db.query(sql, new String[]{tagGuid});
                        if (!targetCheck.isEmpty()) {
                            // We need to migrate sheets that have sTagGuid but NOT tagGuid
                            sql = "SELECT sheet_guid FROM sheet_tags where tag_guid = ? and need_sync >= 0 and sheet_guid not in (SELECT sheet_guid FROM sheet_tags where tag_guid = ? and need_sync >= 0)";
                            ArrayList<ArrayList<String>> sheetsToMigrate = db.query(sql, new String[]{sTagGuid, tagGuid});
                            
                            for (ArrayList<String> row : sheetsToMigrate) {
                                db.addSheetTag(tagGuid, row.get(0));
                            }
                            
                            // Now delete the source tag and its links
                            ArrayList<String> deleteList = new ArrayList<>(Collections.singletonList(sTagGuid));
                            db.deleteTags(deleteList);
                            success = true;
                        }
                    } finally {
                        db.endTransaction(success);
                    }
                }
                
                // Notification and the merge-bar update run once after the whole loop, even when
                // every tag was skipped.
                tm.notifyTagsChanged();
                frag.updateMergeBar();
                return;
            case 3:
                GroupFragment groupFragment = (GroupFragment) this.target;
                String[] items = (String[]) this.source;
                String groupGuid = (String) this.extra;
                // which is the list position. The chosen label is matched against these string
                // resources, and a label matching none of them only reaches the dismiss at the
                // end.
                String selectedItem = items[which];
                if (groupFragment.getString(R.string.new_group).equals(selectedItem)) {
                    groupFragment.showEditDialog(groupGuid, false);
                } else if (groupFragment.getString(R.string.edit_group).equals(selectedItem)) {
                    groupFragment.showEditDialog(groupGuid, true);
                } else if (groupFragment.getString(R.string.sort_group).equals(selectedItem)) {
                    groupFragment.showSortDialog(groupGuid);
                } else if (groupFragment.getString(R.string.del_group).equals(selectedItem)) {
                    // An empty groupGuid does nothing here; the dialog is still dismissed below.
                    if (!TextUtils.isEmpty(groupGuid)) {
                        Group groupToDelete = GroupManager.getInstance().findItem(groupGuid);
                        // Group to select after the deletion: a neighbour, else the parent, else group "0"
                        Group newSelectedGroup = null;

                        // Only a folder with a non-empty parent picks from its parent's children.
                        // Anything else, including a group that was not found, picks from the
                        // top-level list. Example: parent children [X, D, Y] with D at index 1
                        // picks Y; [X, D] picks X; D as the only child picks the parent.
                        if (groupToDelete != null && groupToDelete.folder && !TextUtils.isEmpty(groupToDelete.getParentFolder())) {
                            String parentGuid = groupToDelete.getParentFolder();
                            Group parent = GroupManager.getInstance().findItem(parentGuid);
                            if (parent != null) {
                                if (parent.children.size() > 1) {
                                    int index3 = parent.children.indexOf(groupToDelete);
                                    if (index3 != -1) {
                                        if (index3 < parent.children.size() - 1) {
                                            newSelectedGroup = (Group) parent.children.get(index3 + 1);
                                        } else {
                                            if (index3 > 0) {
                                                newSelectedGroup = (Group) parent.children.get(index3 - 1);
                                            } else {
                                                newSelectedGroup = parent;
                                            }
                                        }
                                    } else newSelectedGroup = parent;
                                } else newSelectedGroup = parent;
                            }
                        } else {
                            // Example: top-level list [P, D] deleting D picks P. If D is alone or
                            // not in the list, group "0" is picked.
                            ArrayList topGroups = GroupManager.getInstance().items;
                            int index4 = topGroups.indexOf(groupToDelete);
                            if (index4 == -1) {
                                newSelectedGroup = GroupManager.getInstance().findItem("0");
                            } else {
                                if (index4 < topGroups.size() - 1) {
                                    newSelectedGroup = (Group) topGroups.get(index4 + 1);
                                } else {
                                    if (index4 > 0) {
                                        newSelectedGroup = (Group) topGroups.get(index4 - 1);
                                    } else {
                                        newSelectedGroup = GroupManager.getInstance().findItem("0");
                                    }
                                }
                            }
                        }

                        // A null pick, any of the guids "2", "all", "search" and "-", or a hidden
                        // group is replaced by group "0". findItem("0") can itself return null,
                        // which kind 4 tolerates.
                        if (newSelectedGroup == null || newSelectedGroup.getGuid().equals("2")
                                || newSelectedGroup.getGuid().equals("all")
                                || newSelectedGroup.getGuid().equals("search")
                                || newSelectedGroup.getGuid().equals("-")
                                || GroupManager.getInstance().isHidden(newSelectedGroup.getGuid())) {
                            newSelectedGroup = GroupManager.getInstance().findItem("0");
                        }

                        // Nothing is changed yet. The positive button carries groupToDelete, which
                        // may be null, and the chosen selection into kind 4.
                        AlertDialog.Builder builder = new AlertDialog.Builder(groupFragment.requireActivity());
                        builder.setTitle(R.string.delete_warning1);
                        builder.setMessage(R.string.delete_warning2);
                        builder.setPositiveButton(R.string.delete_confirm, new DialogClickListener2(groupFragment, groupToDelete, newSelectedGroup, 4));
                        builder.setNegativeButton(R.string.cancel, new DialogDismissListener(27));
                        AlertDialog dlg = builder.create();
                        dlg.setOnShowListener(new DialogButtonColorizer(dlg, 5));
                        // requireNonNull throws if the dialog has no window, before any background
                        // is applied.
                        Window window = dlg.getWindow();
                        Objects.requireNonNull(window);
                        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        groupFragment.showDialog(dlg);
                    }
                } else if (groupFragment.getString(R.string.menu_lock_folder).equals(selectedItem)) {
                    // Locking runs only when canExpand is false for this guid and the fragment is
                    // still attached.
                    if (!GroupManager.getInstance().canExpand(groupGuid) && groupFragment.isAdded()) {
                        wm_Tablet_MainActivity mainActivity = ((wm_Tablet_MainActivity) groupFragment.requireActivity());
                        mainActivity.getClass();
                        // The checks run in order: subscription, then accessibility, then whether
                        // a lock password hash is stored. Without a hash, the guid is kept in
                        // pendingLockGuid and the password setup screen starts. With a hash, the
                        // single group is locked at once through lockGroups.
                        if (!UserAccount.getInstance().isSubscribed()) {
                            mainActivity.showSubscribeDialog(mainActivity.getString(R.string.close_intro_alert));
                        } else if (GroupManager.getInstance().isAccessible(groupGuid)) {
                            if (TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5())) {
                                mainActivity.pendingLockGuid = groupGuid;
                                mainActivity.startScreen(mainActivity, wm_Tablet_SettingsLockPasswordActivity.class, 0);
                            } else {
                                Group group = GroupManager.getInstance().findItem(groupGuid);
                                if (group != null) {
                                    ArrayList<Group> groups = new ArrayList<>();
                                    groups.add(group);
                                    mainActivity.lockGroups(groups);
                                }
                            }
                        }
                    }
                } else if (groupFragment.getString(R.string.menu_removelock_folder).equals(selectedItem)) {
                    // Removing the lock runs only when canCollapse is true and the fragment is
                    // attached.
                    if (!GroupManager.getInstance().canCollapse(groupGuid) || !groupFragment.isAdded()) {
                        // do nothing
                    } else {
                        wm_Tablet_MainActivity mainActivity = ((wm_Tablet_MainActivity) groupFragment.requireActivity());
                        mainActivity.getClass();
                        Group group = GroupManager.getInstance().findItem(groupGuid);
                        if (group != null) {
                            ArrayList<Group> groups = new ArrayList<>();
                            groups.add(group);
                            ArrayList<String> groupGuids = new ArrayList<>();
                            // Each group is re-checked with canCollapse; with the single group
                            // here, groupGuids holds at most one guid.
                            for (Group groupRow : groups) {
                                if (GroupManager.getInstance().canCollapse(groupRow.getGuid())) {
                                    groupGuids.add(groupRow.getGuid());
                                }
                            }
                            if (!groupGuids.isEmpty()) {
                                // Each request holds local_id, the database usn read once before
                                // the loop, and is_locked "0". The batch goes to BatchActionTask
                                // kind 1 through ExecutorUtil.execute2.
                                ArrayList<HashMap<String, String>> requests = new ArrayList<>();
                                int usn = Database.getInstance().getUsn();
                                for (String lockedGuid : groupGuids) {
                                    HashMap<String, String> request = new HashMap<>();
                                    request.put("local_id", lockedGuid);
                                    request.put("usn", String.valueOf(usn));
                                    request.put("is_locked", "0");
                                    requests.add(request);
                                }
                                ExecutorUtil.execute2(null, new BatchActionTask(mainActivity, requests, 1));
                            }
                        }
                    }
                } else if (groupFragment.getString(R.string.menu_unlock_folder).equals(selectedItem)) {
                    // Unlocking requires canExpand to be true, the opposite of the lock check, and
                    // only opens the tablet activity's unlock dialog.
                    if (!GroupManager.getInstance().canExpand(groupGuid) || !groupFragment.isAdded()) {
                        // do nothing
                    } else {
                        wm_Tablet_MainActivity mainActivity = ((wm_Tablet_MainActivity) groupFragment.requireActivity());
                        mainActivity.showUnlockFolderDialog(groupGuid);
                    }
                }
                // The menu dialog is dismissed after every choice, including branches that did
                // nothing.
                dialogInterface.dismiss();
                return;
            case 4:
                GroupFragment frag2 = (GroupFragment) this.target;
                Group item_to_delete = (Group) this.source;
                Group selected_group = (Group) this.extra;
                // If the activity is not ready, the confirmed deletion is dropped without any
                // change.
                if (frag2.isActivityReady()) {
                    // Open groups are collapsed first. The group is then moved under group "1" at
                    // the rank nextRank("1") returns.
                    GroupManager.getInstance().collapseOpened();
                    int nextRank = GroupManager.getInstance().nextRank("1");
                    if (item_to_delete != null) {
                        item_to_delete.moveTo(nextRank, "1", true);
                    }

                    // Selects the chosen group and walks up its parent chain, expanding each
                    // ancestor. The walk stops at an empty parent id or a failed lookup; for a
                    // group three levels deep, its parent and grandparent get expanded.
                    if (selected_group != null) {
                        selected_group.setSelected(true);
                        Group left = selected_group;
                        while (left != null && !TextUtils.isEmpty(left.getParentFolder())) {
                            left = GroupManager.getInstance().findItem(left.getParentFolder());
                            if (left != null) {
                                left.setExpanded(true);
                            }
                        }
                    }

                    // Listeners are notified once, after the move and the new selection are both
                    // in place.
                    GroupManager.getInstance().notifyChanged(new MainFragmentListener(frag2, 4));
                }
                return;
            default:
                // Default kind: the same trim as kind 0, with the result and the group id passed
                // to verifyFolderPassword on the tablet activity.
                wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) this.target;
                EditText editText2 = (EditText) this.source;
                String group = (String) this.extra;
                int tabletFlag = wm_Tablet_MainActivity.DEFAULT_FLAG;
                wm_tablet_mainactivity.getClass();
                String newTitle2 = editText2.getText().toString();
                int length3 = newTitle2.length();
                int start3 = 0;
                while (true) {
                    if (start3 < length3) {
                        int cp3 = newTitle2.codePointAt(start3);
                        if (!Character.isWhitespace(cp3)) {
                            break;
                        }
                        start3 += Character.charCount(cp3);
                    } else {
                        break;
                    }
                }
                int end3 = length3;
                while (end3 > start3) {
                    int cp3 = Character.codePointBefore(newTitle2, end3);
                    if (!Character.isWhitespace(cp3)) {
                        break;
                    }
                    end3 -= Character.charCount(cp3);
                }

                wm_tablet_mainactivity.verifyFolderPassword(group, newTitle2.substring(start3, end3));
                return;
        }
    }
}
