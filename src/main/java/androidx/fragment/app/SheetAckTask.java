package androidx.fragment.app;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.sync.Database;

/**
 * Applies a server acknowledgement to the local sheets, chosen by {@code id}; run by the sync
 * scheduler while its session is current.
 */
public final class SheetAckTask implements Runnable {
    public final Object payload;
    public final int id;

    public SheetAckTask(Object payload, int id) {
        this.payload = payload;
        this.id = id;
    }

    private static String orEmpty(Object value) {
        return value != null ? (String) value : "";
    }

    /** Drops a sheet with its history and tag rows when it matches {@code condition}. */
    private static void deleteSheet(Database database, String guid, String condition) {
        String[] args = {guid, guid};
        database.query("DELETE FROM sheets_history WHERE sheet_guid = ? AND EXISTS (SELECT 1 FROM sheets WHERE guid = ? AND "
                + condition + ")", args);
        database.query("DELETE FROM sheet_tags WHERE sheet_guid = ? AND EXISTS (SELECT 1 FROM sheets WHERE guid = ? AND "
                + condition + ")", args);
        database.query("DELETE FROM sheets WHERE guid = ? AND " + condition, new String[]{guid});
    }

    @Override
    public final void run() {
        ArrayList list = (ArrayList) this.payload;
        Database database = Database.getInstance();
        database.beginTransaction();
        try {
            for (Object item : list) {
                switch (this.id) {
                    case 1: {
                        // "article/delete" succeeded: the sheets deleted here (need_sync = -3)
                        // are gone for good.
                        String guid = (String) item;
                        if (!TextUtils.isEmpty(guid)) {
                            deleteSheet(database, guid, "need_sync = -3");
                        }
                        break;
                    }
                    case 2: {
                        // The server emptied its trash: sheets it removed that still sit in the
                        // local trash go too.
                        String guid = (String) item;
                        if (!TextUtils.isEmpty(guid)) {
                            deleteSheet(database, guid, "folder = '1'");
                        }
                        break;
                    }
                    default: {
                        // 3: the server took the sent sheet metadata without changes. A sheet
                        // that still holds what was sent is synced; one changed since stays
                        // pending.
                        HashMap sent = (HashMap) item;
                        String guid = (String) sent.get("local_id");
                        ArrayList rows = database.query("SELECT folder, original_folder, rank, fav, pin FROM sheets where guid = ? and need_sync = 1",
                                new String[]{guid});
                        if (rows.isEmpty()) {
                            break;
                        }
                        ArrayList current = (ArrayList) rows.get(0);
                        if (orEmpty(sent.get("directory_local_id")).equals(orEmpty(current.get(0)))
                                && orEmpty(sent.get("history_directory_local_id")).equals(orEmpty(current.get(1)))
                                && orEmpty(sent.get("sort")).equals(orEmpty(current.get(2)))
                                && orEmpty(sent.get("fav")).equals(orEmpty(current.get(3)))
                                && orEmpty(sent.get("pin")).equals(orEmpty(current.get(4)))) {
                            database.query("UPDATE sheets set need_sync = 0 where guid = ?", new String[]{guid});
                        }
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            database.endTransaction(false);
            throw e;
        }
        database.endTransaction(true);
    }
}
