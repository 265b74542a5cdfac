/*
 * Runs one of two jobs, chosen by the constructor used. Mode 0 finishes an e-mail code check on a
 * wm_LoginEmailActivity: it either opens wm_PasswordActivity with the e-mail and code, or records
 * a failed attempt in DownloadState. Mode 1 merges the server's tag maps and tombstones into the
 * local tags and sheet_tags tables inside one transaction. It upserts remote tags by guid, folds
 * locally created tags into server tags of the same name, applies remote deletions and removes
 * clean tags the server did not list. It reports through changed[0] whether anything was altered.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_LoginEmailActivity;
import co.renbevio.android.activities.wm_PasswordActivity;

import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.DownloadState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import app.sync.DatabaseLock;

public final class TagSyncTask implements Runnable {
    // 0: result of the e-mail code check, 1: merge of the server's tags into the local tables
    public final int mode;
    /**
     * Both constructors reuse these fields. In mode 0, fullSync holds showVerifying, orderUsn the
     * status code, owner the activity, and first and second the e-mail and code. In mode 1, owner
     * is the one-element array that receives the result, first the remote tag maps and second the
     * tombstone maps.
     */
    public final boolean fullSync;
    public final int orderUsn;
    public final Object owner;
    public final Serializable first;
    public final Serializable second;

    public TagSyncTask(final wm_LoginEmailActivity activity, final boolean showVerifying, final String email, final String code, final int statusCode) {
        this.mode = 0;
        this.owner = activity;
        this.fullSync = showVerifying;
        this.first = email;
        this.second = code;
        this.orderUsn = statusCode;
    }

    public TagSyncTask(final boolean fullSync, final int orderUsn, final boolean[] changed, final ArrayList tags, final ArrayList tombstones) {
        this.mode = 1;
        this.fullSync = fullSync;
        this.orderUsn = orderUsn;
        this.owner = changed;
        this.first = tags;
        this.second = tombstones;
    }

    /**
     * Always hides the loading state first. With showVerifying set, the DownloadState failure
     * count and time are cleared and wm_PasswordActivity is launched with email, register=true and
     * code under request code 300. Otherwise only status 400 bumps failureCount, stamps
     * lastFailureTime and shows the verification error under the code field; any other status
     * changes nothing more.
     */
    private void onVerifyResult() {
        final wm_LoginEmailActivity activity = (wm_LoginEmailActivity) this.owner;
        final String newAccountEmail = (String) this.first;
        final String code = (String) this.second;
        final int statusCode = this.orderUsn;
        activity.showLoading(false);
        if (this.fullSync) {
            final DownloadState download = DownloadState.getInstance();
            download.failureCount = 0;
            download.lastFailureTime = 0L;
            final Bundle extras = new Bundle();
            extras.putString("email", newAccountEmail);
            extras.putBoolean("register", true);
            extras.putString("code", code);
            activity.launchActivityWithExtras(activity, wm_PasswordActivity.class, extras, 300);
            return;
        }
        if (statusCode == 400) {
            final DownloadState download2 = DownloadState.getInstance();
            ++download2.failureCount;
            download2.lastFailureTime = System.currentTimeMillis();
            activity.codeLayout.setHelperText(activity.getResources().getString(R.string.verification_error));
        }
    }

    @Override
    public void run() {
        // Only the activity constructor sets mode 0; every other mode runs the tag merge.
        switch (mode) {
            case 0 -> onVerifyResult();
            default -> {
            final boolean[] changed = (boolean[]) this.owner;
            final ArrayList<HashMap<String, String>> tags = (ArrayList<HashMap<String, String>>) this.first;
            final ArrayList<HashMap<String, String>> tombstones = (ArrayList<HashMap<String, String>>) this.second;
            final Database db = Database.getInstance();
            final DatabaseLock lock = db.lock;
            // This rank step runs only while the tag_order_sync_v2 setting is absent. Unless this
            // is a full sync with a nonzero orderUsn, every tag with need_sync >= 0 gets rank bit
            // 4 in dirty_fields, and rows at need_sync 0 become 1 while other values are kept. The
            // merge below then keeps their local rank. Rows with negative need_sync are untouched.
            if (!db.hasFlag("tag_order_sync_v2")) {
                // The update runs under the database lock, which the finally block releases even
                // if execute throws. In that case the setting below is never written, because
                // putSetting comes after the try.
                lock.acquire();
                try {
                    if (!this.fullSync || 0 == this.orderUsn) {
                        db.execute("UPDATE tags SET need_sync = CASE WHEN need_sync = 0 THEN 1 ELSE need_sync END, dirty_fields = dirty_fields | 4 WHERE need_sync >= 0", null);
                    }
                }
                finally {
                    lock.release();
                }
                db.putSetting("1", "tag_order_sync_v2");
            }
            if (this.fullSync) {
                // A full sync stores orderUsn as tag_order_usn, clamped so that a value such as -3
                // is stored as "0".
                db.putSetting(String.valueOf(Math.max(0, this.orderUsn)), "tag_order_usn");
            }
            // All tag and link changes below share one transaction. committed is set just before
            // the commit, so the finally block rolls back if anything throws; the exception then
            // propagates and changed[0] is never written.
            db.beginTransaction();
            boolean changedAny = false;
            boolean committed = false;
            try {
                int nextRank = 0;
                final Set<String> remoteGuids = new HashSet<String>();
                final Set<String> remoteDeletedGuids = new HashSet<String>();
                final Map<String, String> guidByName = new HashMap<String, String>();
                // Tags without a usable server rank are placed after the highest local rank. A max
                // of 7 gives nextRank 8, an empty table (max is null) leaves 0, and an unparsable
                // max gives 1.
                final ArrayList<ArrayList<String>> maxRow = db.query("SELECT max(rank) FROM tags", null);
                if (!maxRow.isEmpty() && !TextUtils.isEmpty(maxRow.get(0).get(0))) {
                    int maxRank = 0;
                    final String maxRankText = maxRow.get(0).get(0);
                    try {
                        maxRank = Integer.parseInt(maxRankText);
                    } catch (Exception ex) {}
                    nextRank = maxRank + 1;
                }
                // Missing keys in a remote map read as empty strings. The color is upper-cased
                // with Locale.ROOT, so "#ff00aa" is compared and stored as "#FF00AA".
                for (final Map<String, String> remote : tags) {
                    if (remote != null) {
                        String remoteGuid = remote.get("local_id");
                        if (remoteGuid == null) {
                            remoteGuid = "";
                        }
                        String remoteName = remote.get("text");
                        if (remoteName == null) {
                            remoteName = "";
                        }
                        String remoteColor = remote.get("color");
                        if (remoteColor == null) {
                            remoteColor = "";
                        }
                        remoteColor = remoteColor.toUpperCase(Locale.ROOT);
                        boolean hasRemoteRank = false;
                    // A server rank counts only when the key exists and parses to zero or more.
                    // "5" gives rank 5, while "-1", "abc" or a missing key make the tag use
                    // nextRank instead.
                    if (remote.containsKey("rank")) {
                            final String rankText = remote.get("rank");
                            int parsedRank = -1;
                        try {
                            parsedRank = Integer.parseInt(rankText);
                        } catch (Exception ex2) {}
                            hasRemoteRank = (parsedRank >= 0);
                    }
                        int remoteRank;
                        if (hasRemoteRank) {
                            remoteRank = 0;
                            try {
                                remoteRank = Integer.parseInt(remote.get("rank"));
                            } catch (Exception ex) {}
                        } else {
                            remoteRank = nextRank;
                        }
                        // A missing or unparsable usn becomes 0, as do the local numbers parsed
                        // below.
                        final String serverUsnText = remote.get("usn");
                        int serverUsn = 0;
                        try {
                            serverUsn = Integer.parseInt(serverUsnText);
                        } catch (Exception ex3) {}
                        final long now = System.currentTimeMillis();
                        final long remoteCreateTime = db.toTimestamp(now, remote.get("created_at"));
                        // A remote entry with an empty guid, name or color is skipped and never
                        // enters remoteGuids. A clean local tag with that guid is therefore
                        // deleted by the final sweep unless it is also a tombstone.
                        if (!remoteGuid.isEmpty() && !remoteName.isEmpty() && !remoteColor.isEmpty()) {
                            remoteGuids.add(remoteGuid);
                            // Names are keyed ignoring case and runs of whitespace: "  Work
                            // Items " becomes "work items". When two remote tags share a key, the
                            // later one wins.
                            guidByName.put(remoteName.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT), remoteGuid);
                            final ArrayList<ArrayList<String>> localRows = db.query("SELECT title, color, rank, usn, need_sync, dirty_fields FROM tags where guid = ?", new String[] { remoteGuid });
                            // An unknown guid is inserted as clean (need_sync 0, dirty_fields 0),
                            // and nextRank moves past it. With nextRank 4, a remote rank of 9
                            // makes nextRank 10, while a rankless tag takes 4 and leaves 5.
                            if (localRows.isEmpty()) {
                                db.execute("INSERT INTO tags (guid, title, color, rank, create_time, update_time, need_sync, dirty_fields, usn) VALUES (?, ?, ?, ?, ?, ?, 0, 0, ?)", new String[] { remoteGuid, remoteName, remoteColor, String.valueOf(remoteRank), String.valueOf(remoteCreateTime), String.valueOf(now), String.valueOf(serverUsn) });
                                changedAny = true;
                                nextRank = Math.max(nextRank, remoteRank + 1);
                                continue;
                            }
                            final ArrayList<String> local = localRows.get(0);
                            String localName = local.get(0);
                            if (localName == null) {
                                localName = "";
                            }
                            String localColor = local.get(1);
                            if (localColor == null) {
                                localColor = "";
                            }
                            final String localRankText = local.get(2);
                            int localRank = 0;
                            try {
                                localRank = Integer.parseInt(localRankText);
                            } catch (Exception ex4) {}
                            final String localUsnText = local.get(3);
                            int localUsn = 0;
                            try {
                                localUsn = Integer.parseInt(localUsnText);
                            } catch (Exception ex5) {}
                            final String needSyncText = local.get(4);
                            int needSync = 0;
                            try {
                                needSync = Integer.parseInt(needSyncText);
                            } catch (Exception ex6) {}
                            final String localDirtyText = local.get(5);
                            int dirtyFields = 0;
                            try {
                                dirtyFields = Integer.parseInt(localDirtyText);
                            } catch (Exception ex7) {}
                            // A negative need_sync keeps the local row apart from the server usn,
                            // and does not count as a change.
                            if (needSync < 0) {
                                if (localUsn != serverUsn) {
                                    db.execute("UPDATE tags set usn = ? where guid = ?", new String[] { String.valueOf(serverUsn), remoteGuid });
                                }
                            }
                            else if (needSync == 0) {
                                // A clean row is overwritten with the server values whenever a
                                // field, the usn or leftover dirty bits differ, keeping the local
                                // rank if the server sent none. Colors are compared exactly here,
                                // so a case-only difference also rewrites the row.
                                final int targetRank = hasRemoteRank ? remoteRank : localRank;
                                if (!localName.equals(remoteName) || !localColor.equals(remoteColor) || localRank != targetRank || localUsn != serverUsn || dirtyFields != 0) {
                                    db.execute("UPDATE tags set title = ?, color = ?, rank = ?, dirty_fields = 0, usn = ? where guid = ?", new String[] { remoteName, remoteColor, String.valueOf(targetRank), String.valueOf(serverUsn), remoteGuid });
                                    changedAny = true;
                                }
                            }
                            else {
                                // dirty_fields bits: 1 = title, 2 = color, 4 = rank
                                if (needSync == 1 && dirtyFields == 0) {
                                    // need_sync 1 with no recorded fields is treated as all three
                                    // fields dirty.
                                    dirtyFields = 7;
                                }
                                // For need_sync 2, each field that differs from the server is
                                // marked dirty; rank is marked only when the server sent one.
                                if (needSync == 2) {
                                    if (!localName.equals(remoteName)) {
                                        dirtyFields |= 0x1;
                                    }
                                    if (!localColor.equalsIgnoreCase(remoteColor)) {
                                        dirtyFields |= 0x2;
                                    }
                                    if (hasRemoteRank && localRank != remoteRank) {
                                        dirtyFields |= 0x4;
                                    }
                                }
                                // Dirty bits are cleared for fields that already match the server.
                                // Color is compared ignoring case, and rank only when a server
                                // rank exists.
                                if ((dirtyFields & 0x1) != 0x0 && localName.equals(remoteName)) {
                                    dirtyFields &= 0xFFFFFFFE;
                                }
                                if ((dirtyFields & 0x2) != 0x0 && localColor.equalsIgnoreCase(remoteColor)) {
                                    dirtyFields &= 0xFFFFFFFD;
                                }
                                if ((dirtyFields & 0x4) != 0x0 && hasRemoteRank && localRank == remoteRank) {
                                    dirtyFields &= 0xFFFFFFFB;
                                }
                                // Dirty fields keep the local value and the rest take the server
                                // value. Example: need_sync 1, dirty 0, local "A"/"#fff"/3 against
                                // remote "A"/"#FFF"/5 gives dirty 7. Clearing name and color
                                // leaves 4, so the row becomes "A", "#FFF", rank 3, need_sync 1.
                                String mergedName = remoteName;
                                String mergedColor = remoteColor;
                                int mergedRank = hasRemoteRank ? remoteRank : localRank;
                                if ((dirtyFields & 0x1) != 0x0) {
                                    mergedName = localName;
                                }
                                if ((dirtyFields & 0x2) != 0x0) {
                                    mergedColor = localColor;
                                }
                                if ((dirtyFields & 0x4) != 0x0 || !hasRemoteRank) {
                                    mergedRank = localRank;
                                }
                                // The row stays pending only while dirty bits remain. A row with
                                // none left, including a need_sync 2 row, becomes clean.
                                final int mergedNeedSync = (dirtyFields == 0) ? 0 : 1;
                                // This branch always rewrites the row, but changedAny is set only
                                // when something besides dirty_fields differs. A case-only color
                                // change is not counted.
                                if (!localName.equals(mergedName) || !localColor.equalsIgnoreCase(mergedColor) || localRank != mergedRank || needSync != mergedNeedSync || localUsn != serverUsn) {
                                    changedAny = true;
                                }
                                db.execute("UPDATE tags set title = ?, color = ?, rank = ?, need_sync = ?, dirty_fields = ?, usn = ? where guid = ?", new String[] { mergedName, mergedColor, String.valueOf(mergedRank), String.valueOf(mergedNeedSync), String.valueOf(dirtyFields), String.valueOf(serverUsn), remoteGuid });
                            }
                        }
                    }
                }
                // Local tags still waiting to be created (need_sync 2) are matched by normalized
                // name against the accepted server tags. A match with a different guid is merged
                // into the server tag and removed; a match with the same guid is left alone.
                final ArrayList<ArrayList<String>> pendingCreates = db.query("SELECT guid, title FROM tags where need_sync = 2", null);
                for (final ArrayList<String> pendingCreate : pendingCreates) {
                    final String pendingGuid = pendingCreate.get(0);
                    String pendingName = pendingCreate.get(1);
                    if (pendingName == null) {
                        pendingName = "";
                    }
                    final String matchGuid = guidByName.get(pendingName.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT));
                    if (!TextUtils.isEmpty(matchGuid)) {
                        if (matchGuid.equals(pendingGuid)) {
                            continue;
                        }
                        // Each live link (need_sync >= 0) of the pending tag is moved onto the
                        // server tag. A missing link is inserted with need_sync 2 and the shared
                        // relationTime, a link with negative need_sync is revived to 2, and any
                        // other existing link is kept.
                        final ArrayList<ArrayList<String>> sheetRows = db.query("SELECT sheet_guid FROM sheet_tags where tag_guid = ? and need_sync >= 0", new String[] { pendingGuid });
                        final long relationTime = System.currentTimeMillis();
                        for (final ArrayList<String> sheetRow : sheetRows) {
                            final String sheetGuid = sheetRow.get(0);
                            final ArrayList<ArrayList<String>> relationRows = db.query("SELECT need_sync FROM sheet_tags where sheet_guid = ? and tag_guid = ?", new String[] { sheetGuid, matchGuid });
                            if (relationRows.isEmpty()) {
                                db.execute("INSERT INTO sheet_tags (sheet_guid, tag_guid, create_time, need_sync) VALUES (?, ?, ?, 2)", new String[] { sheetGuid, matchGuid, String.valueOf(relationTime) });
                            }
                            else {
                                final String relationSyncText = relationRows.get(0).get(0);
                                int relationSync = 0;
                                try {
                                    relationSync = Integer.parseInt(relationSyncText);
                                } catch (Exception ex8) {}
                                if (relationSync < 0) {
                                    db.execute("UPDATE sheet_tags set need_sync = 2 where sheet_guid = ? and tag_guid = ?", new String[] { sheetGuid, matchGuid });
                                }
                            }
                        }
                        // Then every link of the pending tag, deleted ones included, is removed,
                        // and finally the tag row itself.
                        db.execute("DELETE FROM sheet_tags where tag_guid = ?", new String[] { pendingGuid });
                        db.execute("DELETE FROM tags where guid = ?", new String[] { pendingGuid });
                        changedAny = true;
                    }
                }
                // Tombstones with a missing or empty local_id are ignored. The rest are recorded
                // so the final sweep skips them.
                for (final Map<String, String> deleted : tombstones) {
                    if (deleted != null) {
                        String deletedGuid = deleted.get("local_id");
                        if (deletedGuid == null) {
                            deletedGuid = "";
                        }
                        if (!deletedGuid.isEmpty()) {
                            remoteDeletedGuids.add(deletedGuid);
                            // deleteLocalTag is called only when some sheet_tags row, live or not,
                            // still references the deleted guid.
                            final ArrayList<ArrayList<String>> activeRalations = db.query("SELECT id FROM sheet_tags where tag_guid = ? limit 1", new String[] { deletedGuid });
                            if (!activeRalations.isEmpty()) {
                                db.deleteLocalTag(deletedGuid);
                            }
                            final ArrayList<ArrayList<String>> localRows = db.query("SELECT need_sync FROM tags where guid = ?", new String[] { deletedGuid });
                            // Without a local tag row, only leftover links are deleted. If there
                            // are none, nothing changes and changedAny is not set.
                            if (localRows.isEmpty()) {
                                if (activeRalations.isEmpty()) {
                                    continue;
                                }
                                db.execute("DELETE FROM sheet_tags where tag_guid = ?", new String[] { deletedGuid });
                            }
                            else {
                                final String localNeedSyncText = localRows.get(0).get(0);
                                int localNeedSync = 0;
                                try {
                                    localNeedSync = Integer.parseInt(localNeedSyncText);
                                } catch (Exception ex9) {}
                                // A deleted guid whose local tag is still pending creation is not
                                // dropped. The tag and its links move to a fresh lower-case guid
                                // with usn 0. Any other local row is deleted together with its
                                // links.
                                if (localNeedSync == 2) {
                                    final String replacementGuid = DisplayUtils.newGuid().toLowerCase(Locale.ROOT);
                                    db.execute("UPDATE tags set guid = ?, usn = 0 where guid = ?", new String[] { replacementGuid, deletedGuid });
                                    db.execute("UPDATE sheet_tags set tag_guid = ? where tag_guid = ?", new String[] { replacementGuid, deletedGuid });
                                }
                                else {
                                    db.execute("DELETE FROM sheet_tags where tag_guid = ?", new String[] { deletedGuid });
                                    db.execute("DELETE FROM tags where guid = ?", new String[] { deletedGuid });
                                }
                            }
                            changedAny = true;
                        }
                    }
                }
                // Final sweep: each clean tag (need_sync 0) found in neither remoteGuids nor
                // remoteDeletedGuids goes through deleteLocalTag, then loses its links and row.
                // Pending and negative rows are kept. The sweep runs for full and partial syncs
                // alike.
                final ArrayList<ArrayList<String>> syncedTags = db.query("SELECT guid FROM tags where need_sync = 0", null);
                for (final ArrayList<String> syncedTag : syncedTags) {
                    final String localGuid = syncedTag.get(0);
                    if (!remoteGuids.contains(localGuid) && !remoteDeletedGuids.contains(localGuid)) {
                        db.deleteLocalTag(localGuid);
                        db.execute("DELETE FROM sheet_tags where tag_guid = ?", new String[] { localGuid });
                        db.execute("DELETE FROM tags where guid = ?", new String[] { localGuid });
                        changedAny = true;
                    }
                }
                committed = true;
                db.endTransaction(true);
            }
            finally {
                if (!committed) {
                    db.endTransaction(false);
                }
            }
            // This is reached only after a successful commit.
            changed[0] = changedAny;
        }
        }
    }
}
