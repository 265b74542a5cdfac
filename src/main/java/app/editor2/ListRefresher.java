/*
 * Applies a freshly loaded sheet list to the shared SheetStore. If the requested group and folder
 * no longer match DownloadState's current group and the store's syncKey, the result is dropped and
 * only the callback runs. Otherwise it can diff the old list against the new one, and it refreshes
 * the currently loaded sheet from the store's cached copies. It then replaces the store's list and
 * guid map and posts SheetEvents for a changed current sheet and for the reload. In both paths a
 * non-null callback is invoked last.
 */
package app.editor2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.sync.DownloadState;
import app.events.SheetEvent;
import org.greenrobot.eventbus.EventBus;

public final class ListRefresher implements Runnable {
    public final SheetStore owner;

    /**
     * Compared with DownloadState's currentGroup to detect a stale result.
     */
    public final String currentGuid;

    /**
     * Compared with the store's syncKey, not with a group.
     */
    public final String currentFolder;
    public final ActionCallback callback;
    /**
     * When true, the old and new lists are diffed, the diff travels with the reload event, and the
     * event's count is forced.
     */
    public final boolean fullReload;
    public final ArrayList items;
    /**
     * Copied into owner.paused; SheetUpdateTask resorts the store only while that flag is set.
     */
    public final boolean sorted;
    /**
     * Replaces the store's whole guid map; entries are not merged.
     */
    public final HashMap cache;

    public ListRefresher(SheetStore owner, String currentGuid, String currentFolder, ActionCallback callback, boolean fullReload, ArrayList items, boolean sorted, HashMap cache) {
        this.owner = owner;
        this.currentGuid = currentGuid;
        this.currentFolder = currentFolder;
        this.callback = callback;
        this.fullReload = fullReload;
        this.items = items;
        this.sorted = sorted;
        this.cache = cache;
    }

    @Override
    public final void run() {
        SheetStore owner = this.owner;
        String currentGuid = this.currentGuid, currentFolder = this.currentFolder;
        ActionCallback callback = this.callback;
        boolean fullReload = this.fullReload;
        ArrayList items = this.items;
        boolean sorted = this.sorted;
        HashMap cache = this.cache;
        // Results for a list that is no longer shown are dropped.
        if (TextUtils.equals(currentGuid, DownloadState.getInstance().currentGroup) && TextUtils.equals(currentFolder, owner.syncKey)) {
            // Snapshot of the old list, taken before the store is overwritten below, so the diff
            // compares old against new.
            ArrayList sheetArrayList = new ArrayList(owner.sheets);
            HashMap map = new HashMap();
            if (fullReload) {
                HashMap diff = SheetStore.diffSheetLists(sheetArrayList, items);
                ArrayList del = (ArrayList) diff.get("del");
                ArrayList ins = (ArrayList) diff.get("ins"),
                        mov = (ArrayList) diff.get("mov"), upd = (ArrayList) diff.get("upd");
                Boolean isFullReload = Boolean.TRUE;
                // A "full" diff is forwarded as the flag alone. Otherwise only non-empty change
                // lists are kept, so del=[] and ins=[a] yields {ins:[a]}.
                if (isFullReload.equals(diff.get("full"))) {
                    map.put("full", isFullReload);
                } else {
                    if (del != null && !del.isEmpty()) {
                        map.put("del", del);
                    }
                    if (ins != null && !ins.isEmpty()) {
                        map.put("ins", ins);
                    }
                    if (mov != null && !mov.isEmpty()) {
                        map.put("mov", mov);
                    }
                    if (upd != null && !upd.isEmpty()) {
                        map.put("upd", upd);
                    }
                }
            }
            String loadedGuid = DownloadState.getInstance().getCurrentSheet();
            Sheet loadedSheet = null;
            if (!TextUtils.isEmpty(loadedGuid)) {
                // Only the first new entry whose guid matches the loaded sheet is updated. Its
                // fields come from the pending copy or, failing that, the old guid map, which is
                // still intact because it is swapped only further down.
                for (Object o : items) {
                    Sheet sheet = (Sheet) o;
                    if (sheet.guid.equals(loadedGuid)) {
                        Sheet newReloadedSheet = (Sheet) owner.pendingSheets.get(sheet.guid);
                        if (newReloadedSheet == null) {
                            newReloadedSheet = (Sheet) owner.sheetsByGuid.get(sheet.guid);
                        }
                        if (newReloadedSheet != null) {
                            sheet.copyFrom(newReloadedSheet);
                            if (sheet.isLoaded()) {
                                loadedSheet = sheet;
                            }
                        }
                        break;
                    }
                }
            }
            // The swap happens after the lookup above, which depends on the previous guid map.
            owner.paused = sorted;
            owner.sheets.clear();
            owner.sheets.addAll(items);
            owner.sheetsByGuid.clear();
            owner.sheetsByGuid.putAll(cache);
            // currentSheetChanged is posted only when the matched sheet reports isLoaded().
            if (loadedSheet != null) {
                HashMap map1 = new HashMap();
                map1.put("guid", loadedSheet.guid);
                map1.put("object", loadedSheet);
                SheetEvent sheetEvent = new SheetEvent();
                sheetEvent.currentSheetChanged = true;
                sheetEvent.data = map1;
                EventBus.getDefault().post(sheetEvent);
            }
            // A partial reload sends null data, so listeners get a diff only on a full reload.
            HashMap changes = !fullReload ? null : map;
            // The store's changed flag is consumed here: it forces the count once and is then
            // cleared. For example, after a favorite toggle set it, even a partial reload posts
            // countForced.
            boolean forceCount = false, changed = owner.changed;
            if (changed || fullReload) {
                forceCount = true;
            }
            owner.changed = false;
            SheetEvent event = new SheetEvent();
            event.sheetsReloaded = true;
            event.data = changes;
            if (forceCount) {
                event.countForced = true;
            }
            EventBus.getDefault().post(event);
            if (callback != null) {
                callback.onDone();
            }
        } else if (callback != null) {
            // A dropped result still completes the callback.
            callback.onDone();
        }
    }
}
