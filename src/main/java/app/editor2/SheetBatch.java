/*
 * Runs one bulk sheet operation, chosen by kind, on whatever thread executes it. Each kind wraps
 * its database writes in one transaction ended with true. It then either resorts the store and
 * posts ActionTask 5 to the main executor, or marks the store changed and schedules a sync. The
 * callback is passed on in every path, so completion is reported by those follow-up steps rather
 * than here.
 */
package app.editor2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import app.sync.Database;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.mindmap.layout.ActionTask;
import app.sync.DatabaseLock;

public final class SheetBatch implements Runnable {
    /**
     * Operation selector: 0 unpin, 1 unfavorite, 2 restore into folders, 3 favorite, and any other
     * value pins.
     */
    public final int kind;

    public final SheetStore owner;

    /**
     * Holds guid Strings for every kind except 2, where each element is cast to Sheet.
     */
    public final ArrayList guids;

    public final ActionCallback callback;

    public SheetBatch(SheetStore owner, ArrayList guids, ActionCallback callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.guids = guids;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3:
                SheetStore sheetStore = this.owner;
                Database.getInstance().beginTransaction();
                for (Object o : this.guids) {
                    String str = (String) o;
                    // Guids with the "ext:" prefix are skipped without a lookup, and the other
                    // guid-based kinds apply the same rule.
                    if (str.startsWith("ext:"))
                        continue;
                    Sheet sheet = sheetStore.findSheet(str);
                    // Guids with no sheet in the store are silently ignored.
                    if (sheet != null)
                        sheet.setFavorite(true);
                }
                Database.getInstance().endTransaction(true);
                // The changed flag makes the next ListRefresher run force the count.
                sheetStore.changed = true;
                sheetStore.scheduleSync(true, this.callback);
                break;

            case 0:
                Database.getInstance().beginTransaction();
                for (Object o : this.guids) {
                    String str = (String) o;
                    if (str.startsWith("ext:"))
                        continue;
                    Sheet sheet = owner.findSheet(str);
                    if (sheet != null)
                        sheet.setPinned(false);
                }
                Database.getInstance().endTransaction(true);
                // Pin state changed, so the store is resorted locally instead of being synced.
                this.owner.sortSheets();
                ExecutorUtil.execute2("main", new ActionTask(5, this.callback));
                break;

            case 1:
                Database.getInstance().beginTransaction();
                for (Object o : this.guids) {
                    String str = (String) o;
                    if (str.startsWith("ext:"))
                        continue;
                    Sheet sheet = this.owner.findSheet(str);
                    if (sheet != null)
                        sheet.setFavorite(false);
                }
                Database.getInstance().endTransaction(true);
                this.owner.changed = true;
                // In the "fav" group a sync is scheduled; in any other group the store is only
                // resorted and ActionTask 5 is posted.
                if ("fav".equals(DownloadState.getInstance().currentGroup)) {
                    this.owner.scheduleSync(true, this.callback);
                } else {
                    this.owner.sortSheets();
                    ExecutorUtil.execute2("main", new ActionTask(5, this.callback));
                }
                break;

            case 2:
                // Puts the sheets back into their folders at their ranks, shifting the sheets below.
                ArrayList arrayList = new ArrayList(this.guids);
                // The list is copied and reversed, so the last given sheet is written first; the
                // caller's list is left in its order.
                Collections.reverse(arrayList);
                StringBuilder builder = new StringBuilder();
                String lastFolder = null;
                Database.getInstance().beginTransaction();
                for (Object o : arrayList) {
                    Sheet sheet = (Sheet) o;
                    // The sheet's label supplies the target folder key and its type supplies the
                    // rank. The local names rank and folder carry the opposite meanings, as the
                    // SQL parameters show.
                    String rank = sheet.label;
                    String guid = sheet.guid;
                    if (rank == null)
                        rank = "";
                    String ctx = rank;
                    // The folder falls back to "0" when the label is empty, unknown to
                    // GroupManager or hidden.
                    if (TextUtils.isEmpty(rank) || GroupManager.getInstance().findItem(ctx) == null || GroupManager.getInstance().isHidden(ctx))
                        ctx = "0";
                    // lastFolder records the folder of the first processed sheet, so after the
                    // loop it is non-null exactly when the list was non-empty.
                    if (lastFolder == null) {
                        if (builder.length() > 0)
                            builder.append(",");
                        builder.append(guid);
                        lastFolder = ctx;
                    } else if (lastFolder.equals(ctx)) {
                        if (builder.length() > 0)
                            builder.append(",");
                        builder.append(guid);
                    }
                    int folder = sheet.type;
                    Database dbInstance = Database.getInstance();
                    String[] params = {ctx, String.valueOf(folder)};
                    DatabaseLock lock = dbInstance.lock;
                    // The database lock is held from the occupancy check through this sheet's own
                    // update, so the shift and the write for one sheet happen together.
                    lock.lock();
                    // If the target slot is taken, every sheet at or below that rank in the folder
                    // moves down one. For example, ranks 3 and 4 become 4 and 5 when restoring at
                    // 3. Rows with need_sync 2 or 3 keep that value; the rest are set to 1.
                    if (!dbInstance.query("SELECT guid FROM sheets where folder = ? and rank = ?", params).isEmpty()) {
                        dbInstance.query("UPDATE sheets set rank = rank + 1, need_sync = 1 WHERE folder = ? and rank >= ? and need_sync NOT IN (2, 3)", new String[] {ctx, String.valueOf(folder)});
                        dbInstance.query("UPDATE sheets set rank = rank + 1 WHERE folder = ? and rank >= ? and need_sync IN (2, 3)", new String[] {ctx, String.valueOf(folder)});
                    }
                    String str3 = "SELECT need_sync from sheets where guid = ?";
                    String[] arrayOfString5 = { sheet.guid };
                    ArrayList res = dbInstance.query(str3, arrayOfString5);
                    // A missing row, a null or a non-numeric need_sync all count as 0, so the
                    // sheet gets need_sync = 1.
                    int i = 0;
                    if (!res.isEmpty()) {
                        String str4 = (String)((ArrayList)res.get(0)).get(0);
                        if (str4 == null)
                            str4 = "";
                        try { int n = Integer.parseInt(str4); i = n; } catch (Exception localException) { i = 0; }
                    }
                    if (i != 2 && i != 3) {
                        String str = "UPDATE sheets set folder = ?, rank = ?, need_sync = 1 where guid = ?";
                        String[] arrayOfString = { ctx, String.valueOf(folder), sheet.guid };
                        dbInstance.query(str, arrayOfString);
                    } else {
                        String str5 = "UPDATE sheets set folder = ?, rank = ? where guid = ?";
                        String[] arrayOfString4 = { ctx, String.valueOf(folder), sheet.guid };
                        dbInstance.query(str5, arrayOfString4);
                    }
                    lock.unlock();
                }
                Database.getInstance().endTransaction(true);
                this.owner.changed = true;
                // For a non-empty list GroupManager is notified with the store and callback; an
                // empty list only schedules a sync.
                if (lastFolder != null) {
                    GroupManager.getInstance().notifyChanged(new androidx.navigation.ui.d(24, this.owner, this.callback));
                } else {
                    this.owner.scheduleSync(true, this.callback);
                }
                break;

            default:
                // Pin mirrors case 0 with setPinned(true).
                Database.getInstance().beginTransaction();
                for (Object o : this.guids) {
                    String str = (String) o;
                    if (str.startsWith("ext:"))
                        continue;
                    Sheet sheet = this.owner.findSheet(str);
                    if (sheet != null)
                        sheet.setPinned(true);
                }
                Database.getInstance().endTransaction(true);
                this.owner.sortSheets();
                ExecutorUtil.execute2("main", new ActionTask(5, this.callback));
                break;
        }
    }
}
