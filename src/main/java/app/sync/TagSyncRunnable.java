/*
 * Applies tag sync results, selected by mode. Mode 0 and every mode other than 1 store the
 * server's usn for guid. Mode 1, which the two-argument constructor selects, compares a locally
 * changed tag with the values the server returned and clears the dirty bits for fields that now
 * match.
 */
package app.sync;

import java.util.ArrayList;
import java.util.HashMap;


public final class TagSyncRunnable implements Runnable {
    public final int mode;
    public final String guid;
    public final HashMap data;

    public TagSyncRunnable(String guid, HashMap data) {
        this.mode = 1;
        this.guid = guid;
        this.data = data;
    }

    public TagSyncRunnable(HashMap data, String guid, int mode) {
        this.mode = mode;
        this.data = data;
        this.guid = guid;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Database dbHelper = Database.getInstance();
                // data must be non-null in this mode, unlike mode 1.
                String usnText = (String) this.data.get("usn");
                int usn = 0;
                try {
                    usn = Integer.parseInt(usnText);
                } catch (Exception e) {
                    // an unparsable usn is stored as 0
                }
                dbHelper.updateUsn(usn, this.guid);
                return;
            }
            case 1: {
                String guid = this.guid;
                Database dbHelper = Database.getInstance();
                DatabaseLock lock = dbHelper.lock;
                HashMap payload = this.data;
                // A null payload returns before the lock is taken and leaves the row untouched.
                if (payload == null) {
                    return;
                }
                // The lock spans the read and the update, so writers that use it can't change the
                // row between them; finally always releases it.
                lock.lock();
                try {
                    // Only rows still flagged need_sync = 1 are reconciled; otherwise nothing is
                    // written.
                    ArrayList rows = dbHelper.query("SELECT title, color, rank, dirty_fields FROM tags where guid = ? and need_sync = 1", new String[]{guid});
                    if (!rows.isEmpty()) {
                        ArrayList row = (ArrayList) rows.get(0);
                        String dirtyText = (String) row.get(3);
                        int dirtyFields = 0;
                        try {
                            dirtyFields = Integer.parseInt(dirtyText);
                        } catch (Exception e) {
                            // treated as no recorded dirty fields
                        }
                        // dirty_fields is a bit set: 1 for the title, 2 for the color, 4 for the
                        // rank. A stored or unparsable 0 becomes 7, so every field gets compared.
                        if (dirtyFields == 0) {
                            dirtyFields = 7;
                        }
                        if (payload.containsKey("text")) {
                            String localText = (String) row.get(0);
                            String serverText = (String) payload.get("text");
                            // The title must equal the server text exactly, with null counting as
                            // empty; a match clears bit 1, since -2 is ~1.
                            if ((localText == null ? "" : localText).equals(serverText == null ? "" : serverText)) {
                                dirtyFields &= -2;
                            }
                        }
                        if (payload.containsKey("color")) {
                            String localColor = (String) row.get(1);
                            String serverColor = (String) payload.get("color");
                            // Colors match ignoring case; a match clears bit 2, since -3 is ~2.
                            if ((localColor == null ? "" : localColor).equalsIgnoreCase(serverColor == null ? "" : serverColor)) {
                                dirtyFields &= -3;
                            }
                        }
                        if (payload.containsKey("rank")) {
                            String localRankText = (String) row.get(2);
                            int localRank = 0;
                            try {
                                localRank = Integer.parseInt(localRankText);
                            } catch (Exception e) {
                                // unparsable rank counts as 0
                            }
                            String serverRankText = (String) payload.get("rank");
                            int serverRank = 0;
                            try {
                                serverRank = Integer.parseInt(serverRankText);
                            } catch (Exception e) {
                                // unparsable rank counts as 0
                            }
                            // Equal ranks, including two unparsable ones, clear bit 4, since -5 is
                            // ~4.
                            if (localRank == serverRank) {
                                dirtyFields &= -5;
                            }
                        }
                        // Example: a stored 0 becomes 7, and a matching title and rank with a
                        // different color leave 2, so need_sync stays 1 and dirty_fields becomes
                        // 2. Once all bits are cleared, need_sync becomes 0.
                        dbHelper.execute("UPDATE tags set need_sync = ?, dirty_fields = ? where guid = ? and need_sync = 1", new String[]{dirtyFields == 0 ? "0" : "1", String.valueOf(dirtyFields), guid});
                    }
                    return;
                } finally {
                    lock.unlock();
                }
            }
            default: {
                Database dbHelper = Database.getInstance();
                String usnText = (String) this.data.get("usn");
                int usn = 0;
                try {
                    usn = Integer.parseInt(usnText);
                } catch (Exception e) {
                    // an unparsable usn is stored as 0
                }
                dbHelper.updateUsn(usn, this.guid);
                return;
            }
        }
    }
}
