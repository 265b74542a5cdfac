/*
 * Handles the two callbacks of one sheet sync pass, tied to a SheetKey and its SyncScheduler.
 * onSheetResponse hands the downloaded articles and deleted guids to a SheetApplyTask on the sheet
 * thread, together with a new SheetSyncCallback holding the same key and reload flag. finishSync
 * updates the scheduler state and releases the upload. Both methods do nothing at all when the
 * key's generation and user id no longer match the scheduler's current session.
 */
package app.sync;

import java.util.ArrayList;
import java.util.HashMap;

import app.editor2.SheetStore;

public final class SheetSyncCallback {

    public final SheetKey sheetInfo;
    public final boolean reloadFlag;
    public final SyncScheduler sheet;

    public SheetSyncCallback(SyncScheduler sheet, SheetKey sheetInfo, boolean reloadFlag) {
        this.sheet = sheet;
        this.sheetInfo = sheetInfo;
        this.reloadFlag = reloadFlag;
    }

    public void onSheetResponse(boolean success, HashMap responseData) {
        long id = this.sheetInfo.generation;
        String hash = this.sheetInfo.userId;
        SyncScheduler scheduler = this.sheet;
        if (scheduler.isCurrentSession(id, hash)) {
            // A failed request or a missing body releases the upload with both flags true and
            // applies nothing.
            if (!success || responseData == null) {
                scheduler.releaseUpload(this.sheetInfo, true, true);
                return;
            }
            ArrayList articles = (ArrayList) responseData.get("article");
            ArrayList deletedGuids = (ArrayList) responseData.get("delete");
            // Both lists must be present; if either is missing, the response is handled like a
            // failed one.
            if (articles == null || deletedGuids == null) {
                scheduler.releaseUpload(this.sheetInfo, true, true);
                return;
            }
            SheetStore store = SheetStore.getInstance();
            SyncCallback2 callback = new SyncCallback2(scheduler, this.sheetInfo);
            boolean reload = this.reloadFlag;
            SheetSyncCallback next = new SheetSyncCallback(scheduler, this.sheetInfo, reload);
            ExecutorUtil.execute2("co.renbevio.android.sheet_thread", new SheetApplyTask(store, callback, articles, deletedGuids, reload, next, 1));
        }
    }

    public void finishSync(boolean success) {
        SyncScheduler scheduler = this.sheet;
        SheetKey sheetKey = this.sheetInfo;
        boolean reload = this.reloadFlag;
        if (scheduler.isCurrentSession(sheetKey.generation, sheetKey.userId)) {
            if (success) {
                if (reload) {
                    // After a successful full download the next pulls send the local versions,
                    // and the metadata pass runs again at once.
                    scheduler.initialSync = false;
                    scheduler.lastMetadataSyncTime = 0L;
                } else {
                    Database db = Database.getInstance();
                    // The database lock is held only for the query and is released in finally even
                    // if rawQuery throws.
                    db.lock.lock();
                    ArrayList pending;
                    try {
                        pending = db.rawQuery("SELECT guid FROM sheets where need_sync_content = 2 limit 1", null);
                    } finally {
                        db.lock.unlock();
                    }
                    // Only when no sheet row still has need_sync_content = 2 does an
                    // ApiScheduleTask of mode 5 go onto the scheduler thread.
                    if (pending.isEmpty()) {
                        ExecutorUtil.execute2("co.renbevio.android.apischeduler_thread", new ApiScheduleTask(scheduler, 5));
                    }
                }
            }
            // Runs for every outcome in the current session; the second argument is true only when
            // the sync failed.
            scheduler.releaseUpload(sheetKey, !success, true);
        }
    }
}
