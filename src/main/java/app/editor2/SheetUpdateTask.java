/*
 * Applies an update on the calling thread in one of two modes fixed by the constructor. Kind 0
 * installs new group state into GroupManager, posts a GroupEvent with an optional diff, and
 * refreshes shortcuts. Kind 1 reacts to a change in one sheet, guarded by a
 * FragmentRefreshCallback. It either forwards to notifySheetChanged and schedules a sync, or
 * reloads that sheet from the database, swaps it into the store's list and guid map, and posts a
 * contentChanged event. The meaning of each Object-typed field depends on kind.
 */
package app.editor2;

import co.renbevio.android.wm_Application;

import app.sync.Database;
import app.sync.DownloadState;
import app.sync.SheetShortcuts;
import app.ui.FragmentRefreshCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import app.events.GroupEvent;
import app.events.SheetEvent;
import org.greenrobot.eventbus.EventBus;

public final class SheetUpdateTask implements Runnable {
    public final int kind;

    public final Object owner;

    /**
     * Kind 0: whether a diff is computed. Kind 1: together with sortOrder, forces notify plus
     * sync.
     */
    public final boolean applyMap;

    public final Object payload;

    public final Serializable extra;

    public final Object item;

    /**
     * Kind 0: the new premium value, also given to computeDiff. Kind 1: acts like applyMap.
     */
    public final boolean sortOrder;

    /**
     * Kind 0: adds "tag_refresh" to the diff. Kind 1: forces notify plus sync while a tag view is
     * current.
     */
    public final boolean tagRefresh;

    public SheetUpdateTask(GroupManager owner, boolean applyMap, ArrayList payload, HashSet extra, HashMap item, boolean sortOrder, boolean tagRefresh) {
        this.kind = 0;
        this.owner = owner;
        this.applyMap = applyMap;
        this.payload = payload;
        this.extra = extra;
        this.item = item;
        this.sortOrder = sortOrder;
        this.tagRefresh = tagRefresh;
    }

    public SheetUpdateTask(SheetStore owner, FragmentRefreshCallback payload, boolean applyMap, boolean sortOrder, boolean tagRefresh, String extra, Sheet item) {
        this.kind = 1;
        this.owner = owner;
        this.payload = payload;
        this.applyMap = applyMap;
        this.sortOrder = sortOrder;
        this.tagRefresh = tagRefresh;
        this.extra = extra;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GroupManager arg = (GroupManager) this.owner;
                ArrayList selected = (ArrayList) this.payload;
                HashSet activity = (HashSet) this.extra;
                HashMap sheetGuid = (HashMap) this.item;
                HashMap oldMap = arg.hiddenIds;
                HashSet oldSet = arg.visitedIds;
                ArrayList args = arg.items;
                boolean editor = arg.premium, sessionToken = this.applyMap;
                boolean saved = this.sortOrder, currentSessionToken = this.tagRefresh;
                // The diff stays null unless applyMap or tagRefresh is set, so the GroupEvent can
                // carry null. With applyMap false and tagRefresh true it is {tag_refresh: true}.
                HashMap diff = null;
                // computeDiff compares the old items, visited set, hidden keys and premium flag
                // against the new ones; the key sets are passed as copies of the maps before they
                // are refilled.
                if (sessionToken)
                    diff = GroupManager.computeDiff(args, selected, oldSet, activity,
                            new HashSet(oldMap.keySet()), new HashSet(sheetGuid.keySet()), editor, saved);
                if (currentSessionToken) {
                    if (diff == null)
                        diff = new HashMap();
                    diff.put("tag_refresh", Boolean.TRUE);
                }
                // The existing collections are refilled in place, so every holder of these
                // references sees the new contents. premium is updated only after the diff has
                // read the old value.
                oldMap.clear();
                oldMap.putAll(sheetGuid);
                args.clear();
                args.addAll(selected);
                oldSet.clear();
                oldSet.addAll(activity);
                arg.premium = saved;
                EventBus.getDefault().post(new GroupEvent(diff));
                SheetShortcuts.getInstance().refreshShortcuts(wm_Application.instance);
                arg.loaded = false;
                return;
            }
            default: {
                SheetStore sheetStore = (SheetStore) this.owner;
                FragmentRefreshCallback sessionToken = (FragmentRefreshCallback) this.payload;
                String guid = (String) this.extra;
                Sheet sheet = (Sheet) this.item;
                ArrayList selected = sheetStore.sheets;
                ConcurrentHashMap sheets = sheetStore.sheetsByGuid;
                // When the refresh callback is no longer valid, nothing happens.
                if (sessionToken.isStillValid())
                    if (this.applyMap || this.sortOrder) {
                        sheetStore.notifySheetChanged(guid, sheet);
                        sheetStore.scheduleSync(true, null);
                        return;
                    } else {
                        if (this.tagRefresh) {
                            String str = DownloadState.getInstance().currentGroup;
                            // Tag views are "tags_root" and any group starting with "tag:" or
                            // "tags:".
                            if ("tags_root".equals(str) || (str != null && (str.startsWith("tag:") || str.startsWith("tags:")))) {
                                sheetStore.notifySheetChanged(guid, sheet);
                                sheetStore.scheduleSync(true, null);
                                return;
                            }
                        }
                        // A sheet unknown to the store only gets notifySheetChanged with no sync;
                        // a known one is reloaded from the database, and a null load ends the task
                        // silently.
                        Sheet sheet1 = (Sheet) sheets.get(guid);
                        if (sheet1 != null) {
                            Sheet sheet2 = Database.getInstance().loadSheet(guid);
                            if (sheet2 == null)
                                return;
                            // The fresh row takes values from the cached sheet through copyFrom
                            // before it replaces that sheet.
                            sheet2.copyFrom(sheet1);
                            // New copies are built first and then poured back into the store's
                            // list and map, which keeps the same collection objects. indexOf
                            // relies on Sheet equality, and a missing entry leaves the list
                            // unchanged.
                            ArrayList arrayList = new ArrayList(selected);
                            int i = arrayList.indexOf(sheet1);
                            if (i >= 0)
                                arrayList.set(i, sheet2);
                            HashMap hashMap = new HashMap(sheets);
                            hashMap.put(guid, sheet2);
                            selected.clear();
                            selected.addAll(arrayList);
                            sheets.clear();
                            sheets.putAll(hashMap);
                            HashMap hashMap1 = new HashMap();
                            hashMap1.put("guid", guid);
                            hashMap1.put("object", sheet2);
                            SheetEvent event = new SheetEvent();
                            event.contentChanged = true;
                            event.data = hashMap1;
                            EventBus.getDefault().post(event);
                            // The store is resorted only when ListRefresher last set paused from
                            // its sorted flag.
                            if (sheetStore.paused)
                                sheetStore.sortSheets();
                        } else {
                            sheetStore.notifySheetChanged(guid, sheet);
                        }
                        return;
                    }
                return;
            }
        }
    }
}
