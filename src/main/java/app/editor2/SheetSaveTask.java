/*
 * Runs one of two background jobs, fixed by the constructor used. Kind 0 saves downloaded groups
 * under the database lock, but only while the user is logged in and, when a sync callback is
 * given, only while its session is current; it rebuilds the group tree when the save reports
 * additions. Kind 1 moves sheets into a target group and then picks the sheet the source group
 * shows next. The fields are typed Object and are cast back in run according to kind.
 */
package app.editor2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.ResponseDispatcher;
import app.sync.SyncCallback2;
import app.sync.UserAccount;
import app.ui.ActionRunnable;
import app.ui2.SheetCallbacks;

public final class SheetSaveTask implements Runnable {
    public final int kind;

    /**
     * A GroupManager for kind 0 and a SheetStore for kind 1.
     */
    public final Object owner;

    /**
     * The session-checking sync callback for kind 0, or the target group for kind 1.
     */
    public final Object arg;

    public final ArrayList items;

    /**
     * The HashSet handed to rebuildTree for kind 0, or the source group for kind 1.
     */
    public final Object selected;

    public final Object callback;

    public SheetSaveTask(GroupManager owner, SyncCallback2 arg, ArrayList items, HashSet selected, SyncCallback2 callback) {
        this.kind = 0;
        this.owner = owner;
        this.arg = arg;
        this.items = items;
        this.selected = selected;
        this.callback = callback;
    }

    public SheetSaveTask(SheetStore owner, ArrayList items, Group arg, Group selected, SheetCallbacks callback) {
        this.kind = 1;
        this.owner = owner;
        this.items = items;
        this.arg = arg;
        this.selected = selected;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Applies downloaded groups; the callback always learns whether they were applied.
                GroupManager arg = (GroupManager) this.owner;
                SyncCallback2 syncCallback2 = (SyncCallback2) this.arg;
                ArrayList groups = this.items;
                HashSet selected = (HashSet) this.selected;
                SyncCallback2 callback = (SyncCallback2) this.callback;
                boolean shouldRebuild = false;
                try {
                    boolean[] added = {false};
                    synchronized (Database.getInstance().lock) {
                        // A null sync callback skips the session check and saves whenever the user
                        // is logged in.
                        if (UserAccount.getInstance().isLoggedIn())
                            if (syncCallback2 == null || syncCallback2.editor.isCurrentSession(syncCallback2.context.generation, syncCallback2.context.userId)) {
                                added[0] = Database.getInstance().saveGroups(groups, null);
                                shouldRebuild = true;
                            }
                    }
                    // The session is checked again after the lock is released, so the tree is
                    // rebuilt only if the session is still current and saveGroups reported true.
                    if (shouldRebuild && added[0])
                        if (syncCallback2 == null) {
                            arg.rebuildTree(true, selected, false);
                        } else if (syncCallback2.editor.isCurrentSession(syncCallback2.context.generation, syncCallback2.context.userId)) {
                            arg.rebuildTree(true, selected, false);
                        }
                } catch (RuntimeException e) {
                    // Runtime failures are logged and not rethrown, so the finally block still
                    // reports.
                    Log.e("wm_Groups", "Failed to apply downloaded groups", e);
                } finally {
                    // pushAll receives true once saveGroups has returned, even if the rebuild
                    // afterwards threw.
                    if (callback != null)
                        callback.pushAll(shouldRebuild);
                }
                return;
            default:
                break;
        }
        // Moves the given sheets into a group and picks the sheet to show in the source group.
        SheetStore arg = (SheetStore) this.owner;
        ArrayList sheets = this.items;
        Group group = (Group) this.arg;
        Group activity = (Group) this.selected;
        SheetCallbacks sheetCallbacks = (SheetCallbacks) this.callback;
        ArrayList moved = new ArrayList(sheets);
        // The reversed copy is used only on the hidden-group path.
        Collections.reverse(moved);
        // A hidden target gets one write per sheet, carrying its title and position; any other
        // target gets one batch call with the guids in their original order.
        if (GroupManager.getInstance().isHidden(group.getGuid())) {
            Database.getInstance().beginTransaction();
            for (Object o : moved) {
                Sheet sheet = (Sheet) o;
                Database.getInstance().moveSheetToGroup(sheet.guid, group.getGuid(), sheet.title, sheet.position);
            }
            Database.getInstance().endTransaction(true);
            arg.changed = true;
        } else {
            ArrayList sheetGuids = new ArrayList();
            for (Object o : sheets)
                sheetGuids.add(((Sheet) o).guid);
            Database.getInstance().moveSheetsToGroup(group.getGuid(), sheetGuids);
            arg.changed = true;
        }
        ArrayList arrayList1 = new ArrayList();
        for (Object o : sheets)
            arrayList1.add(((Sheet) o).guid);
        // If the source group is now empty, ActionRunnable 22 is posted with the target group and
        // the first moved sheet's guid, and no sync is scheduled.
        if (Database.getInstance().countSheets(activity.getGuid()) == 0) {
            String latestSheetGuid = sheets.isEmpty() ? null : ((Sheet) sheets.get(0)).guid;
            ExecutorUtil.execute2("main", new ActionRunnable(group, latestSheetGuid, sheetCallbacks, 22));
        } else {
            // The last moved guid is looked up in the store's current list to find where the moved
            // block ended.
            String str = arrayList1.isEmpty() ? null : (String) arrayList1.get(arrayList1.size() - 1);
            int i = arg.indexOfSheet(str);
            if (i == -1) {
                activity.setSheet(null);
            } else {
                // This gives the first position after the removed block: three sheets ending at
                // index 7 gives 7 - 3 + 1 = 5.
                int newIndexInOldGroup = i - arrayList1.size();
                int newIndex = newIndexInOldGroup + 1;
                int index = GroupManager.getInstance().getCountFor(activity.getGuid());
                ArrayList sheets1 = Database.getInstance().querySheets(index, activity.getGuid(), arg.syncKey, UserAccount.getInstance().isSubscribed());
                // An index past the end of the re-queried list is clamped to its last sheet; an
                // empty list leaves the selection unchanged.
                if (!sheets1.isEmpty())
                    activity.setSheet((newIndex > sheets1.size() - 1) ? ((Sheet) sheets1.get(sheets1.size() - 1)).guid : ((Sheet) sheets1.get(newIndex)).guid);
            }
            arg.scheduleSync(true, new ResponseDispatcher(21, sheetCallbacks));
        }
    }
}
