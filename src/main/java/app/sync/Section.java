/*
 * Applies sync results to the local Database on a worker thread, with mode choosing the job. Mode
 * 0 passes both lists straight to mergeRows. Mode 1 applies server-acknowledged rows to sheets
 * inside one transaction, using remoteRows as the last sent copy of each sheet. Every other mode
 * deletes sheets pending removal in the listed folders and removes those folder groups, then
 * merges remoteRows. Both transactional branches roll back and rethrow on any Throwable and commit
 * only after every row is handled.
 */
package app.sync;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class Section implements Runnable
{
    /**
     * 0 merges, 1 reconciles acknowledged rows, and any other value purges folders.
     */
    public final int mode;
    public final ArrayList localRows;
    public final ArrayList remoteRows;

    public Section(ArrayList localList, ArrayList remoteList, int type) {
        
        mode = type;
        localRows = localList;
        remoteRows = remoteList;
    }
    
    public final void run() {
        switch (mode) {
            case 0: {
                ArrayList array = this.remoteRows;
                Database.getInstance().mergeRows(this.localRows, array);
            }
                   
            return;
            // localRows holds the incoming rows, each a HashMap with local_id, usn and optional
            // fav, pin and tag_local_ids; a null list means nothing to do.
            case 1: {
                final Database tagDocumentRepository = Database.getInstance();
                final ArrayList mList = this.localRows;

                if (mList == null) {
                    return;
                }
                final ArrayList mList2 = this.remoteRows;
                // remote rows indexed by their local id
                final HashMap hashMap = new HashMap();
                // Rows with an empty local_id cannot be matched and are left out; for a duplicate
                // local_id the later row replaces the earlier one.
                for (int index = 0, size = mList2.size(); index < size; ++index) {
                    final HashMap hashMap2 = (HashMap) mList2.get(index);
                    if (hashMap2 != null && !TextUtils.isEmpty((CharSequence) hashMap2.get("local_id"))) {
                        hashMap.put((String) hashMap2.get("local_id"), hashMap2);
                    }
                }
                tagDocumentRepository.beginTransaction();
                try {
                    for (int index = 0, size2 = mList.size(); index < size2; ++index) {
                        applyRemoteRow((HashMap) mList.get(index), tagDocumentRepository, hashMap);
                    }
                } catch (Throwable e) {
                    tagDocumentRepository.endTransaction(false);
                    throw e;
                }
                tagDocumentRepository.endTransaction(true);
            }
            return;
            // Here localRows holds folder guids as Strings; empty entries are skipped.
            default: {
                final Database tagDocumentRepository = Database.getInstance();
                final ArrayList array = this.localRows;

                if (array != null && !array.isEmpty()) {
                    tagDocumentRepository.beginTransaction();
                    try {
                        for (int n = 0, n2 = array.size(); n < n2; ++n) {
                            final String s = (String)array.get(n);
                            if (TextUtils.isEmpty((CharSequence)s)) {
                                continue;
                            }
                            // History and tag rows are deleted before the sheets because both
                            // subqueries select from sheets; with the sheets gone first they would
                            // match nothing and the dependent rows would remain.
                            tagDocumentRepository.query(new StringBuilder().append("DELETE FROM ").append("sheets_history").append(" WHERE sheet_guid IN (SELECT ").
                                    append("guid").append(" FROM ").
                                    append("sheets").append(" WHERE folder = ? AND need_sync = -1)").toString(), new String[] { s });

                            tagDocumentRepository.query(new StringBuilder().append("DELETE FROM ").append("sheet_tags")
                                   .append(" WHERE sheet_guid IN (SELECT ").append("guid").
                                    append(" FROM ").append("sheets").
                                    append(" WHERE folder = ? AND need_sync = -1)").toString(), new String[] { s });

                            tagDocumentRepository.query(new StringBuilder().append("DELETE FROM ").append("sheets").append(" WHERE folder = ? AND need_sync = -1").toString(), new String[] { s });
                            // The group itself is removed only when it is pending deletion
                            // (need_sync below zero) and marked can_delete = 1.
                            tagDocumentRepository.query(new StringBuilder().append("DELETE FROM ").append("groups").append(" WHERE ").append("guid").append(" = ? AND ").append("need_sync").append(" < 0 AND ").append("can_delete").append(" = 1").toString(), new String[] { s });
                        }
                    } catch (Throwable e) {
                        tagDocumentRepository.endTransaction(false);
                        throw e;
                    }
                    tagDocumentRepository.endTransaction(true);
                    // Sent only after the commit, and only when the folder list was non-empty.
                    tagDocumentRepository.notifySheetsChanged();
                }
                final ArrayList remote = this.remoteRows;
                // Runs whether or not any folders were purged.
                if (remote != null) {
                    Database.getInstance().mergeRows(remote, null);
                }
                return;
            }
              
        }

       
    }

    
    /**
     * Rows without a local_id, or with a usn that is missing, unparsable or negative, are skipped
     * whole, tags included.
     */
    private static void applyRemoteRow(final HashMap row, final Database c, final HashMap map) {
        if (row == null) {
            return;
        }
        
        String string2 = (String) row.get("local_id");
        if (string2 == null) {
            string2 = "";
        }
        String string3 = (String) row.get("usn");
        if (string3 == null) {
            string3 = "";
        }
        final int usn = parseIntOr(string3, -1);
        if (TextUtils.isEmpty((CharSequence)string2) || usn < 0) {
            return;
        }
        final String fav = (String) row.get("fav");
        final String pin = (String) row.get("pin");
        final StringBuilder obj2 = new StringBuilder();
        // The column order matters: updateSheet reads version, need_sync, fav, pin, folder,
        // original_folder and rank by index 0 to 6.
        final ArrayList c2 = c.query(obj2.append("SELECT ").append("version").append(", ").append("need_sync").append(", ").append("fav").append(", ").append("pin").append(", ").
                append("folder").append(", ").append("original_folder").append(", ").append("rank")
                .append(" FROM ").append("sheets").append(" where ").append("guid").append(" = ?").toString(), new String[] { string2 });
        if (!c2.isEmpty()) {
            updateSheet(c, string2, usn, fav, pin, row, (ArrayList) c2.get(0), map);
        }
        // The key's presence alone triggers the tag update, even for a null value or a guid with
        // no sheet row.
        if (row.containsKey("tag_local_ids")) {
            c.setSheetTags(string2, Database.normalizeTagIds((String) row.get("tag_local_ids")));
        }
    }

    /**
     * Raises the stored version, may clear need_sync, and copies the server's fav and pin into a
     * stored sheet when no local edit is pending.
     */
    private static void updateSheet(final Database c, final String guid, final int usn, final String fav, final String pin,
            final HashMap row, final ArrayList current, final HashMap map) {
        final int needSync = parseIntOr(orEmpty(current.get(1)), 0);
        final int dbVersion = parseIntOr(orEmpty(current.get(0)), 0);
        final String itemFav = orEmpty(current.get(2));
        final String itemPin = orEmpty(current.get(3));
        // A negative need_sync marks a sheet pending deletion; it is left untouched.
        if (needSync < 0) {
            return;
        }
        final HashMap remote = (HashMap) map.get(guid);
        // the row is unchanged remotely when its usn directly follows the known one and its values match
        boolean unchanged;
        if (remote != null) {
            // Example: a last sent usn of "41" with an incoming usn of 42 counts as unchanged, and
            // 43 does not; a missing sent usn parses to -1, so only usn 0 would match.
            unchanged = usn == parseIntOr(orEmpty(remote.get("usn")), -1) + 1;
        } else {
            unchanged = false;
        }
        if (unchanged && row.containsKey("fav")) {
            // A null or unparsable fav compares as 0 on either side.
            unchanged = parseIntOr(fav != null ? fav : "", 0) == parseIntOr(orEmpty(remote.get("fav")), 0);
        }
        if (unchanged && row.containsKey("pin")) {
            unchanged = parseIntOr(pin != null ? pin : "", 0) == parseIntOr(orEmpty(remote.get("pin")), 0);
        }
        if (unchanged && row.containsKey("tag_local_ids")) {
            unchanged = Database.normalizeTagIds((String) row.get("tag_local_ids"))
                    .equals(Database.normalizeTagIds((String) remote.get("tag_local_ids")));
        }
        // the stored sheet still holds what was last sent
        final boolean matchesLocal = remote != null
                && orEmpty(remote.get("directory_local_id")).equals(orEmpty(current.get(4)))
                && orEmpty(remote.get("history_directory_local_id")).equals(orEmpty(current.get(5)))
                && parseIntOr(orEmpty(remote.get("sort")), 0) == parseIntOr(orEmpty(current.get(6)), 0)
                && orEmpty(remote.get("fav")).equals(itemFav)
                && orEmpty(remote.get("pin")).equals(itemPin);
        // Clearing need_sync requires a pending local edit (exactly 1), an acknowledgement of
        // exactly that edit, and a stored sheet that still equals what was sent.
        final boolean confirmed = needSync == 1 && unchanged && matchesLocal;
        // Example: dbVersion 40, usn 42 writes version 42 and keeps need_sync; a confirmed row
        // with usn 38 writes version 40 and resets need_sync to 0.
        if (usn > dbVersion || confirmed) {
            final int max = Math.max(usn, dbVersion);
            if (confirmed) {
                c.query("UPDATE sheets set version = ?, need_sync = 0 where guid = ?", new String[] { String.valueOf(max), guid });
            } else {
                c.query("UPDATE sheets set version = ? where guid = ?", new String[] { String.valueOf(max), guid });
            }
        }
        // Server fav and pin values replace local ones only when nothing local is pending or the
        // edit was just confirmed; other need_sync values such as 2 keep local values.
        final boolean canOverwrite = needSync == 0 || confirmed;
        if (!TextUtils.isEmpty(fav) && !itemFav.equals(fav) && canOverwrite) {
            c.query("UPDATE sheets set fav = ? where guid = ?", new String[] { fav, guid });
        }
        if (!TextUtils.isEmpty(pin) && !itemPin.equals(pin) && canOverwrite) {
            c.query("UPDATE sheets set pin = ? where guid = ?", new String[] { pin, guid });
        }
    }

    /**
     * The value must be a String or null; null becomes an empty string.
     */
    private static String orEmpty(final Object value) {
        final String text = (String) value;
        return text != null ? text : "";
    }

    /**
     * Any parse failure, such as an empty string, returns the fallback instead of throwing.
     */
    private static int parseIntOr(final String text, final int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

}
