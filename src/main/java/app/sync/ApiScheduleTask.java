/*
 * Runs the periodic jobs of a SyncScheduler, and each instance picks its job by the kind value
 * given at construction. The main job first sends account-level HTTP requests, each gated by flags
 * and timestamps on the shared scheduler. It then starts at most one piece of local AI queue work
 * and pushes or pulls tags one request per run, in a fixed priority order. Last, it hands over to
 * the scheduler's attachment, sheet content and metadata sync. The other kinds release AI queue
 * slots, fetch AI results, upload attachments after session checks, or start a once-a-day session
 * task. All jobs read and write the same scheduler fields, and each in-flight flag set before a
 * request keeps later runs from repeating that request while the flag stays set.
 */
package app.sync;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

import app.api.ApiClient;
import app.settings.adapters.SettingsDelegate;
import app.ai.CategoryStore;
import app.model.Note;
import app.ui.ActionRunnable;
import app.ui.BackgroundTask;

// Single class for the scheduled Runnables of SyncScheduler
// kind 0 = scheduled API requests and tag sync, 1 and 2 = release a pending AI slot,
//         3 = attachment upload, 4 = fetch AI results, any other = daily session check
public final class ApiScheduleTask implements Runnable {
    /**
     * Fixed at construction and read only by run() to choose the job.
     */
    public final int kind;
    /**
     * Shared scheduler whose flags, timestamps and counters every job reads and changes, so
     * instances of different kinds work on the same state.
     */
    public final SyncScheduler engine;

    public ApiScheduleTask(SyncScheduler engine, int kind) {
        this.engine = engine;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kinds 1 and 2 do the same thing: they hand back one unit of pendingCount, which the main
        // job raises when it starts AI work.
        switch (kind) {
            case 0: _runApiScheduleTask(); break;
            case 1: engine.pendingCount--; break;
            case 2: engine.pendingCount--; break;
            case 3: uploadPendingAttachments(); break;
            case 4: _runApiFetchAiResults(); break;
            default: runDailySessionCheck(); break;
        }
    }
    /**
     * Sends nothing and starts no sync step while no user is logged in; otherwise it works through
     * account requests, the AI queue, the tag push or pull, and then the scheduler's own sync
     * methods, in that order.
     */
    private void _runApiScheduleTask() {
        SyncScheduler ct = this.engine;
        if (!UserAccount.getInstance().isLoggedIn()) return;

        // Export counter
        String incExportTimes = Database.getInstance().getSetting("should_inc_export_times");
        // A missing or non-numeric setting leaves the count at 0, so no export request is sent;
        // for example "3" parses to 3 and triggers one export call.
        int exportTimes = 0;
        try { exportTimes = Integer.parseInt(incExportTimes); } catch (Exception unused) {}
        // The username branch skips the remaining account requests of this run
        accountRequests: {
            // Export, username, avatar and settings form one else-if chain, so at most one of them
            // starts per run, with export first. Setting profileSyncing here also blocks the user
            // info refresh further down in the same run.
            if (exportTimes > 0 && !ct.profileSyncing) {
                ct.profileSyncing = true;
                // Final copy for the callback that receives the count.
                final int exportCount = exportTimes;
                com.google.android.material.sidesheet.ExportCountCallback exportCallback =
                    new com.google.android.material.sidesheet.ExportCountCallback(exportCount, ct);
                new HttpRequest("user/image/export", UserAccount.getInstance().getToken(), null,
                    new ResponseDispatcher(5, exportCallback)).requestV1();
            }
            // Sync username
            else if (ct.syncUsername && !ct.usernameSyncing) {
                ct.usernameSyncing = true;
                String name = UserAccount.getInstance().getName();
                ApiClient.getInstance().updateUser(name, null, new SyncResultHandler(ct, 2));
                // Only the rest of the labelled block is skipped; the AI queue step, tag sync and
                // the final sync calls below still run.
                break accountRequests;
            }
            // Sync avatar
            else if (ct.syncAvatar && !ct.avatarSyncing) {
                ct.avatarSyncing = true;
                byte[] avatarBytes = UserAccount.getInstance().readAvatarBytes();
                // Without stored avatar bytes there is nothing to upload, so the in-flight flag is
                // cleared along with the request flag. Writing "0" to sync_avatar keeps later runs
                // from trying again.
                if (avatarBytes != null) {
                    ApiClient.getInstance().updateUser(null, avatarBytes, new SyncResultHandler(ct, 3));
                } else {
                    ct.avatarSyncing = false;
                    ct.syncAvatar = false;
                    Database.getInstance().setSetting("0", "sync_avatar");
                }
            }
            // Sync settings
            else if (ct.syncSettings && !ct.settingsSyncing) {
                ct.settingsSyncing = true;
                // Footer, reading speed and image size are the three display settings sent to
                // user/set.
                Map<String, String> params = new HashMap<>();
                params.put("footer", DisplaySettings.getInstance().customFooter);
                params.put("readingspeed", String.valueOf(DisplaySettings.getInstance().readingSpeed));
                params.put("image_size", DisplaySettings.getInstance().getImageSize());
                ApiClient client = ApiClient.getInstance();
                SyncResultHandler callback = new SyncResultHandler(ct, 4);
                // Login was checked at entry; if it no longer holds, the callback gets a failure
                // result instead of a request being sent.
                if (!UserAccount.getInstance().isLoggedIn()) {
                    callback.onLoaded(false, null);
                } else {
                    // The request gets its own copy of the parameter map.
                    new HttpRequest("user/set", UserAccount.getInstance().getToken(), new HashMap<>(params),
                        new ResponseDispatcher(client, callback, 0)).requestV1();
                }
            }

            // Token refresh
            if (ct.tokenSeconds != 0 && (SyncScheduler.nowSeconds() - ct.tokenRefreshTime < 24 * 60 * 60)) {
                // Refreshes only when tokenSeconds is below 31,104,000 (360 × 24 × 60 × 60);
                // larger values send nothing this run.
                if (ct.tokenSeconds < 360 * 24 * 60 * 60) {
                    ApiClient client = ApiClient.getInstance();
                    SyncResultHandler callback = new SyncResultHandler(ct, 6);
                    if (!UserAccount.getInstance().isLoggedIn()) {
                        callback.onLoaded(false, null);
                    } else {
                        new HttpRequest("jwt/refresh", UserAccount.getInstance().getToken(), null,
                            new ResponseDispatcher(client, callback, 1)).requestV1();
                    }
                }
            } else {
                // The time is stamped before sending, so for the next 86,400 s a nonzero
                // tokenSeconds leads to the refresh branch instead of another validity check.
                ct.tokenRefreshTime = SyncScheduler.nowSeconds();
                ApiClient client = ApiClient.getInstance();
                SyncResultHandler callback = new SyncResultHandler(ct, 5);
                if (!UserAccount.getInstance().isLoggedIn()) {
                    callback.onLoaded(false, null);
                } else {
                    new HttpRequest("jwt/validity", UserAccount.getInstance().getToken(), null,
                        new ResponseDispatcher(client, callback, 3)).requestV1();
                }
            }

            // Sync registration with the device name
            if (SyncScheduler.nowSeconds() - ct.lastPushTime >= ct.refreshIntervalSeconds) {
                ct.lastPushTime = SyncScheduler.nowSeconds();
                ApiClient client = ApiClient.getInstance();
                // A null device id gives an empty path segment, so the request goes to "sync/"
                // followed directly by the query string.
                String device = UserAccount.getInstance().device != null ? UserAccount.getInstance().device : "";
                SyncResultHandler callback = new SyncResultHandler(ct, 7);
                if (!UserAccount.getInstance().isLoggedIn()) {
                    callback.onLoaded(false, null);
                } else {
                    // MANUFACTURER "X" and MODEL "Y" become "X Y", which is URL-encoded into the
                    // name parameter.
                    String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                    new HttpRequest("sync/" + device + "?name=" + DisplayUtils.urlEncode(deviceName),
                        UserAccount.getInstance().getToken(), null,
                        new androidx.fragment.app.i_2(client, callback, 26)).requestV1();
                }
            }

            // User info refresh
            if (!ct.profileSyncing && (TextUtils.isEmpty(UserAccount.getInstance().getName()) || ct.backupPaused
                    || (SyncScheduler.nowSeconds() - ct.profileSyncTime >= 16 * 60))) {
                ct.profileSyncing = true;
                SyncResultHandler callback = new SyncResultHandler(ct, 8);
                ApiClient.fetchUserInfo(callback);
            }

            // Fetch user settings
            if (!ct.syncSettings && !ct.fetchingSheets && (ct.fetchingGroups
                    || (SyncScheduler.nowSeconds() - ct.lastAttachmentTime >= 16 * 60))) {
                ct.fetchingSheets = true;
                ApiClient client = ApiClient.getInstance();
                SyncResultHandler callback = new SyncResultHandler(ct, 9);
                if (!UserAccount.getInstance().isLoggedIn()) {
                    callback.onLoaded(false, null);
                } else {
                    new HttpRequest("user/set", UserAccount.getInstance().getToken(), null,
                        new androidx.fragment.app.i_2(client, callback, 24)).requestV1();
                }
            }

            // Fetch user frame
            if (!UserAccount.getInstance().showBindEmailAlert) {
                ApiClient client = ApiClient.getInstance();
                SettingsDelegate handler = new SettingsDelegate(16);
                if (UserAccount.getInstance().isLoggedIn()) {
                    new HttpRequest("user/frame", UserAccount.getInstance().getToken(), null,
                        new androidx.fragment.app.i_2(client, handler, 23)).requestV1();
                }
            }

            // Membership check
            if (!ct.trashPaused && (TextUtils.isEmpty(UserAccount.getInstance().subscription)
                    || ct.lockedPaused
                    || (SyncScheduler.nowSeconds() - ct.lastDirTime >= 10 * 60))) {
                ct.trashPaused = true;
                ApiClient client = ApiClient.getInstance();
                SyncResultHandler callback = new SyncResultHandler(ct, 0);
                if (!UserAccount.getInstance().isLoggedIn()) {
                    callback.onLoaded(false, null);
                } else {
                    new HttpRequest("user/member", UserAccount.getInstance().getToken(), null,
                        new ResponseDispatcher(client, callback, 2)).requestV1();
                }
            }

            // Daily notice check
            if (SyncScheduler.nowSeconds() - ct.lastDailyCheckTime >= 24 * 60 * 60) {
                // Stamped before the login check, so a logged-out run still postpones the notice
                // request by 86,400 s.
                ct.lastDailyCheckTime = SyncScheduler.nowSeconds();
                ApiClient client = ApiClient.getInstance();
                SettingsDelegate handler = new SettingsDelegate(15);
                if (UserAccount.getInstance().isLoggedIn()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("system", "android");
                    params.put("build", String.valueOf(91));
                    new HttpRequest("user/notice", UserAccount.getInstance().getToken(), params,
                        new androidx.fragment.app.i_2(client, handler, 27)).requestV1();
                }
            }

            // Activity member code check
            if ((ct.pendingDeletes || (SyncScheduler.nowSeconds() - ct.trashTime >= 24 * 60 * 60))
                    && UserAccount.getInstance().isSubscribed()) {
                ct.trashTime = SyncScheduler.nowSeconds();
                ApiClient client = ApiClient.getInstance();
                SyncResultHandler callback = new SyncResultHandler(ct, 1);
                if (!UserAccount.getInstance().isLoggedIn()) {
                    // This callback reports failure through onItemsLoaded rather than onLoaded.
                    callback.onItemsLoaded(false, false, null);
                } else {
                    new HttpRequest("activity/member/code", UserAccount.getInstance().getToken(), null,
                        new androidx.fragment.app.i_2(client, callback, 28)).requestV1();
                }
            }
        }

        // AI sync queue
        if (ct.pendingCount <= 0) {
            SyncScheduler.nowSeconds();

            String aiKey = null;
            {
                Database db = Database.getInstance();
                DatabaseLock lock = db.lock;
                lock.lock();
                ArrayList<ArrayList<Object>> rows;
                try {
                    // Rows with five or more recorded errors are never picked, so they stay in the
                    // table without being retried.
                    rows = db.query(
                        "SELECT key FROM ai WHERE (need_sync = 2 or need_sync = 3) and (err_count < 5) limit 1", null);
                } finally {
                    lock.unlock();
                }
                if (!rows.isEmpty()) {
                    // The first column of the single row is the ai key.
                    aiKey = (String) rows.get(0).get(0);
                }
            }

            // Nothing starts while CategoryStore reports aiLimited, even if a key is waiting.
            if (!TextUtils.isEmpty(aiKey) && !CategoryStore.getInstance().aiLimited) {
                // Raised before dispatch. The branches that dispatch nothing lower it again right
                // away, and the ActionRunnable branch leaves it raised.
                ct.pendingCount++;
                if (UserAccount.getInstance().isLoggedIn()) {
                    final String finalAiKey = aiKey;
                    Note note = Database.getInstance().getNote(finalAiKey);
                    if (note != null) {
                        ExecutorUtil.execute(null,
                            new ActionRunnable(ct, note, finalAiKey, 8));
                    } else {
                        // The note for this key no longer exists, so its ai row is deleted and the
                        // counter released, and the next run can pick another key.
                        Database db = Database.getInstance();
                        DatabaseLock lock = db.lock;
                        lock.lock();
                        db.query("DELETE from ai WHERE key = ?", new String[]{ finalAiKey });
                        lock.unlock();
                        ct.pendingCount--;
                    }
                } else {
                    ct.pendingCount--;
                }
            } else {
                boolean handled = false;

                // Entries waiting for their results
                {
                    Database db = Database.getInstance();
                    // Cutoff in milliseconds: with the current time at 1,000,000 it is 996,000, so
                    // only rows stamped at least 4,000 ms ago count as ready for a result fetch.
                    long cutoff = new Date().getTime() - 4000;
                    DatabaseLock lock = db.lock;
                    lock.lock();
                    ArrayList<ArrayList<Object>> rows;
                    try {
                        rows = db.query(
                            "SELECT key FROM ai WHERE need_sync = 1 and timestamp <= ?",
                            new String[]{ String.valueOf(cutoff) });
                    } finally {
                        lock.unlock();
                    }
                    // Any ready row, however many, leads to a single kind 4 task that requests all
                    // AI results; the raised counter keeps later runs from starting more AI work
                    // while it stays above zero.
                    if (!rows.isEmpty()) {
                        handled = true;
                        ct.pendingCount++;
                        ExecutorUtil.execute(null,
                            new ApiScheduleTask(ct, 4));
                    }
                }

                // Only when no result fetch was started is one row marked -1 handed to a SyncTask.
                // The counter is not changed for it.
                if (!handled) {
                    // Entries marked with need_sync = -1
                    String resultKey = null;
                    Database db = Database.getInstance();
                    DatabaseLock lock = db.lock;
                    lock.lock();
                    ArrayList<ArrayList<Object>> rows;
                    try {
                        rows = db.query(
                            "SELECT key FROM ai WHERE need_sync = -1 limit 1", null);
                    } finally {
                        lock.unlock();
                    }
                    if (!rows.isEmpty()) {
                        resultKey = (String) rows.get(0).get(0);
                    }
                    if (!TextUtils.isEmpty(resultKey)) {
                        ExecutorUtil.execute(null,
                            new SyncTask(resultKey, 3));
                    }
                }
            }
        }

        long nowTime = SyncScheduler.nowSeconds();
        // Tag sync waits until no content, metadata or exclusive requests are in flight and the
        // exclusive retry time has been reached.
        if (ct.contentRequests <= 0 && ct.metadataRequests <= 0 && ct.exclusiveRequests <= 0
                && nowTime >= ct.exclusiveRetryTime) {
            // nextInt(5) gives 0 to 4, so the normal window is 180 to 184 s; with burstCount at 2
            // or more, nextInt(3) makes it 10 to 12 s.
            int delaySeconds = new Random().nextInt(5) + 3 * 60;
            if (ct.burstCount >= 2) {
                delaySeconds = new Random().nextInt(3) + 10;
            }

            SheetKey activeKey = ct.currentSession();
            // Without a current session key nothing is pushed or pulled.
            if (activeKey != null) {
                // Pushes only if a pull happened within the window; otherwise (never pulled, or
                // older) it pulls instead. For example, lastPullTime 60 s ago with a 182 s window
                // pushes, while 200 s ago pulls.
                if (ct.lastPullTime != 0 && (nowTime - ct.lastPullTime < delaySeconds)) {

                    // Phase 1: push unsynced tag creates
                    ArrayList<Map<String, String>> tagPush = Database.getInstance().queryMaps(
                        "SELECT guid, title, color, rank FROM tags where need_sync = 2 order by rank, create_time, guid",
                        new String[]{ "local_id", "text", "color", "rank" });
                    Map<String, String> tagRow = null;
                    boolean hasTagCreate = false;
                    // Only the first row is sent per run; the rest wait for later runs.
                    if (tagPush != null && !tagPush.isEmpty()) {
                        hasTagCreate = true;
                        tagRow = new HashMap<String, String>((Map) tagPush.get(0));
                    }
                    if (hasTagCreate) {
                        Map<String, String> row = new HashMap<String, String>(tagRow);
                        final String localId = row.get("local_id");
                        // If the scheduler refuses the upload slot, nothing is sent and the row is
                        // tried again on a later run.
                        if (ct.tryAcquireUpload(activeKey)) {
                            ApiClient client = ApiClient.getInstance();
                            SheetCallback callback = new SheetCallback(ct, activeKey, row, localId, 0);
                            HashMap<String, String> params = new HashMap<>();
                            String tagLocalId = row.get("local_id");
                            // Null fields are sent as empty strings and an unparsable rank as 0.
                            params.put("local_id", tagLocalId == null ? "" : tagLocalId);
                            String text = row.get("text");
                            params.put("text", text == null ? "" : text);
                            String color = row.get("color");
                            params.put("color", color != null ? color : "");
                            int rank = 0;
                            try { rank = Integer.parseInt(row.get("rank")); } catch (Exception unused) {}
                            params.put("rank", String.valueOf(rank));
                            client.postRequest("tags", "POST", params, activeKey.token, callback);
                        }
                    } else {

                        // Phase 2: push unsynced tag deletes
                        ArrayList<Map<String, String>> delPush = Database.getInstance().queryMaps(
                            "SELECT guid, usn FROM tags where need_sync < 0 order by id",
                            new String[]{ "local_id", "usn" });
                        Map<String, String> delRow = null;
                        boolean hasTagDelete = false;
                        if (delPush != null && !delPush.isEmpty()) {
                            hasTagDelete = true;
                            delRow = new HashMap<String, String>((Map) delPush.get(0));
                        }
                        if (hasTagDelete) {
                            Map<String, String> row = new HashMap<String, String>(delRow);
                            final String localId = row.get("local_id");
                            if (ct.tryAcquireUpload(activeKey)) {
                                ApiClient client = ApiClient.getInstance();
                                SyncCallback callback = new SyncCallback(ct, activeKey, localId);
                                HashMap<String, String> params = new HashMap<>();
                                int usn = 0;
                                try { usn = Integer.parseInt(row.get("usn")); } catch (Exception unused) {}
                                params.put("usn", String.valueOf(usn));
                                String tagLocalId = row.get("local_id");
                                // The tag guid is URL-encoded into the path, and the usn goes in
                                // the parameters.
                                client.postRequest("tags/" + DisplayUtils.urlEncode(tagLocalId != null ? tagLocalId : ""),
                                    "DELETE", params, activeKey.token, callback);
                            }
                        } else {

                            // Phase 3: push tag order
                            Map<String, String> orderParams = null;
                            {
                                Database db = Database.getInstance();
                                DatabaseLock lock = db.lock;
                                lock.lock();
                                try {
                                    ArrayList<ArrayList<Object>> orderFlag = db.query(
                                        "SELECT id FROM tags where need_sync = 1 and (dirty_fields & ?) <> 0 limit 1",
                                        new String[]{ String.valueOf(4) });
                                    if (!orderFlag.isEmpty()) {
                                        // The order lists every tag not marked for deletion,
                                        // sorted like the local list and leaving out empty guids.
                                        ArrayList<ArrayList<Object>> tagOrderRows = db.query(
                                            "SELECT guid FROM tags where need_sync >= 0 order by rank, create_time, guid", null);
                                        JSONArray orderArr = new JSONArray();
                                        for (ArrayList<Object> t : tagOrderRows) {
                                            if (!TextUtils.isEmpty((CharSequence) t.get(0))) {
                                                orderArr.put(t.get(0));
                                            }
                                        }
                                        int orderUsn = 0;
                                        // A missing or non-numeric tag_order_usn is sent as 0.
                                        try { orderUsn = Integer.parseInt(db.getSetting("tag_order_usn")); } catch (Exception unused) {}
                                        orderParams = new HashMap<>();
                                        orderParams.put("order_usn", String.valueOf(orderUsn));
                                        orderParams.put("tag_local_ids", orderArr.toString());
                                    }
                                } finally {
                                    lock.unlock();
                                }
                            }

                            // If order changes exist but contentSyncDue is false, control falls
                            // through to the field update step, which sends the rank in a PATCH.
                            if (ct.contentSyncDue && orderParams != null) {
                                Map<String, String> row = new HashMap<String, String>(orderParams);
                                if (ct.tryAcquireUpload(activeKey)) {
                                    ApiClient client = ApiClient.getInstance();
                                    ResponseHandler callback = new ResponseHandler(ct, activeKey, new HashMap(row));
                                    String tagLocalIds = row.get("tag_local_ids");
                                    String orderJson = null;
                                    try {
                                        // The stored JSON text is parsed again before sending; a
                                        // parse failure reports -100 to the callback and no
                                        // request is made.
                                        orderJson = new JSONArray(tagLocalIds != null ? tagLocalIds : "").toString();
                                    } catch (Exception e) {
                                        callback.onResponse(false, -100, null);
                                    }
                                    if (orderJson != null) {
                                        HashMap<String, String> params = new HashMap<>();
                                        int orderUsn = 0;
                                        try { orderUsn = Integer.parseInt(row.get("order_usn")); } catch (Exception unused) {}
                                        params.put("order_usn", String.valueOf(orderUsn));
                                        params.put("tag_local_ids", orderJson);
                                        client.postRequest("tags/order", "PUT", params, activeKey.token, callback);
                                    }
                                }
                            } else {

                                // Phase 4: push tag field updates (text/color/rank)
                                ArrayList<Map<String, String>> updatePush = null;
                                {
                                    Database db = Database.getInstance();
                                    DatabaseLock lock = db.lock;
                                    lock.lock();
                                    try {
                                        ArrayList<ArrayList<Object>> tagUpdateRows = db.query(
                                            "SELECT guid, title, color, rank, usn, dirty_fields FROM tags where need_sync = 1 order by rank, create_time, guid",
                                            null);
                                        if (!tagUpdateRows.isEmpty()) {
                                            updatePush = new ArrayList<>();
                                            for (ArrayList<Object> t : tagUpdateRows) {
                                                int dirty = 0;
                                                // A value that is not a numeric string counts as 0,
                                                // the same as no recorded fields.
                                                try { dirty = Integer.parseInt((String) t.get(5)); } catch (Exception unused) {}
                                                // The 7 is written back, so later runs read the same
                                                // three bits without rewriting them.
                                                if (dirty == 0) {
                                                    // No recorded fields: mark text, color and rank as dirty
                                                    dirty = 7;
                                                    db.execute("UPDATE tags set dirty_fields = ? where guid = ? and need_sync = 1",
                                                        new String[]{ String.valueOf(dirty), (String) t.get(0) });
                                                }
                                                Map<String, String> tagInfo = new HashMap<>();
                                                tagInfo.put("local_id", (String) t.get(0));
                                                tagInfo.put("usn", (String) t.get(4));
                                                // Only one field goes in each request, lowest bit
                                                // first; for example dirty 6 (color and rank) sends
                                                // only the color.
                                                if ((dirty & 1) != 0) {
                                                    tagInfo.put("text", (String) t.get(1));
                                                } else if ((dirty & 2) != 0) {
                                                    tagInfo.put("color", (String) t.get(2));
                                                } else if ((dirty & 4) != 0) {
                                                    tagInfo.put("rank", (String) t.get(3));
                                                }
                                                updatePush.add(tagInfo);
                                            }
                                        }
                                    } finally {
                                        lock.unlock();
                                    }
                                }

                                // Only the first tag in sort order is patched per run.
                                if (updatePush != null && !updatePush.isEmpty()) {
                                    Map<String, String> row = new HashMap<String, String>((Map) updatePush.get(0));
                                    final String localId = row.get("local_id");
                                    if (ct.tryAcquireUpload(activeKey)) {
                                        ApiClient client = ApiClient.getInstance();
                                        SheetCallback callback = new SheetCallback(ct, activeKey, row, localId, 1);
                                        HashMap<String, String> params = new HashMap<>();
                                        int usn = 0;
                                        try { usn = Integer.parseInt(row.get("usn")); } catch (Exception unused) {}
                                        params.put("usn", String.valueOf(usn));
                                        if (row.containsKey("text")) {
                                            String text = row.get("text");
                                            params.put("text", text == null ? "" : text);
                                        }
                                        if (row.containsKey("color")) {
                                            String color = row.get("color");
                                            params.put("color", color == null ? "" : color);
                                        }
                                        if (row.containsKey("rank")) {
                                            int rank = 0;
                                            try { rank = Integer.parseInt(row.get("rank")); } catch (Exception unused) {}
                                            params.put("rank", String.valueOf(rank));
                                        }
                                        String tagLocalId = row.get("local_id");
                                        client.postRequest("tags/" + DisplayUtils.urlEncode(tagLocalId != null ? tagLocalId : ""),
                                            "PATCH", params, activeKey.token, callback);
                                    }
                                } else {

                                    // Phase 5: push note-tag assignments
                                    Map<String, String> assignPush = null;
                                    {
                                        Database db = Database.getInstance();
                                        DatabaseLock lock = db.lock;
                                        lock.lock();
                                        try {
                                            // Removes assignments whose sheet is gone before
                                            // choosing one, so none is sent for a deleted sheet.
                                            db.execute("DELETE FROM sheet_tags where sheet_guid not in (SELECT guid FROM sheets)", null);
                                            // Picks sheets with unsynced tag links whose own row
                                            // is already synced, oldest link first, so assignments
                                            // wait until the sheet itself has been uploaded.
                                            ArrayList<ArrayList<Object>> assignGuids = db.query(
                                                "SELECT st.sheet_guid, s.version, min(st.id) FROM sheet_tags st JOIN sheets s ON s.guid = st.sheet_guid where st.need_sync <> 0 and s.need_sync = 0 GROUP BY st.sheet_guid order by min(st.id)",
                                                null);
                                            for (ArrayList<Object> t : assignGuids) {
                                                String sheetGuid = (String) t.get(0);
                                                String safeGuid = (sheetGuid != null) ? sheetGuid : "";
                                                // A null guid is tested as an empty string and so
                                                // never matches the prefix. Matching sheets have
                                                // their links cleared and are skipped, and the loop
                                                // moves on to the next candidate.
                                                if (safeGuid.startsWith("introduction")
                                                        || Database.getSheetGuidSet().contains(sheetGuid)) {
                                                    db.clearSheetTags(sheetGuid);
                                                    continue;
                                                }
                                                Map<String, String> payload = new HashMap<>();
                                                payload.put("local_id", sheetGuid);
                                                payload.put("usn", (String) t.get(1));
                                                payload.put("tag_local_ids", db.getTagLocalIds(sheetGuid));
                                                // Stops at the first eligible sheet, so one
                                                // assignment is sent per run.
                                                assignPush = payload;
                                                break;
                                            }
                                        } finally {
                                            lock.unlock();
                                        }
                                    }

                                    if (assignPush != null) {
                                        Map<String, String> row = new HashMap<String, String>(assignPush);
                                        final String localId = row.get("local_id");
                                        if (ct.tryAcquireUpload(activeKey)) {
                                            ApiClient client = ApiClient.getInstance();
                                            SheetCallback callback = new SheetCallback(ct, activeKey, row, localId, 2);
                                            String tagLocalIds = row.get("tag_local_ids");
                                            String tagsJson = null;
                                            try {
                                                tagsJson = new JSONArray(tagLocalIds == null ? "" : tagLocalIds).toString();
                                            } catch (Exception e) {
                                                callback.onResponse(false, -100, null);
                                            }
                                            if (tagsJson != null) {
                                                HashMap<String, String> params = new HashMap<>();
                                                int usn = 0;
                                                try { usn = Integer.parseInt(row.get("usn")); } catch (Exception unused) {}
                                                params.put("usn", String.valueOf(usn));
                                                params.put("tag_local_ids", tagsJson);
                                                String sheetLocalId = row.get("local_id");
                                                // Sends the sheet's full set of tag ids as a PUT on
                                                // its article tags path.
                                                client.postRequest("article/" + DisplayUtils.urlEncode(sheetLocalId != null ? sheetLocalId : "")
                                                    + "/tags", "PUT", params, activeKey.token, callback);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Pull branch: requests the full tag list when no recent pull falls inside the
                    // window.
                    if (ct.tryAcquireUpload(activeKey)) {
                        ApiClient.getInstance().postRequest("tags", "GET", null, activeKey.token,
                            new SyncCallback2(ct, activeKey));
                    }
                }
            }
        }

        // These final sync calls run on every logged-in run, whether or not a tag step ran.
        ct.syncAttachments();

        // Content sync is checked and started under stateLock and skipped while the scheduler is
        // resetting.
        synchronized (ct.stateLock) {
            if (!ct.resetting) {
                ct.syncSheetContent();
            }
        }

        ct.syncMetadata();
    }
    /**
     * Requests all AI results in one call; when logged out, the callback gets a failure result
     * through onAiChatsLoaded.
     */
    private void _runApiFetchAiResults() {
        SyncScheduler ct = this.engine;
        ApiClient client = ApiClient.getInstance();
        SyncResultHandler callback = new SyncResultHandler(ct, 10);
        if (!UserAccount.getInstance().isLoggedIn()) {
            callback.onAiChatsLoaded(false, null);
        } else {
            new HttpRequest("ai/results", UserAccount.getInstance().getToken(), null,
                new ResponseDispatcher(client, callback, 8)).requestV1();
        }
    }
    private void uploadPendingAttachments() {
        SyncScheduler ct = this.engine;
        // Returns at once when no attachment keys are queued.
        synchronized (ct.syncingKeys) {if (ct.syncingKeys.isEmpty()) return;}
        // The generation and user are captured first and checked again after fetchBinding, so a
        // session change during that network call stops the pass.
        long session = ct.generation.get();
        String expectedUser = UserAccount.getInstance().userId != null ? UserAccount.getInstance().userId : "";
        String token = UserAccount.getInstance().getToken();
        if (!ct.isCurrentSession(session, expectedUser)) return;
        BindingResult result = ct.fetchBinding(session, expectedUser, token);
        if (!ct.isCurrentSession(session, expectedUser)) return;
        if (result == null || !result.success) {
            // A missing or failed binding result schedules a SyncTask2 for the same session after
            // 30,000 ms.
            UiHandler.postDelayed(new SyncTask2(ct, session, expectedUser, 2), 30 * 1000L);
            return;
        }
        // URLs the server already reports, with empty ones left out.
        HashSet<String> onCloudUrl = new HashSet<String>();
        if (result.items != null) {
            for (HashMap<String, String> onCloud : result.items) {
                String url = onCloud.get("url");
                if (!TextUtils.isEmpty(url)) onCloudUrl.add(url);
            }
        }
        HashSet<String> attachExists;
        // Copied under the lock so the background task works on a fixed set while other threads
        // change syncingKeys.
        synchronized (ct.syncingKeys) { attachExists = new HashSet<String>(ct.syncingKeys); }
        AtomicBoolean uploadDone = new AtomicBoolean(false);
        // Stops here when runIfNotPaused declines to run the task for this session.
        if (!ct.runIfNotPaused(session, expectedUser,
                new BackgroundTask(ct, attachExists, onCloudUrl, uploadDone, 4))) {
            return;
        }
        // When the flag passed to the task is set and the session is unchanged, another kind 3 run
        // is queued to repeat the upload pass.
        if (uploadDone.get() && ct.isCurrentSession(session, expectedUser)) {
            ExecutorUtil.execute("co.renbevio.android.apischeduler_attachments_upload", new ApiScheduleTask(ct, 3));
        }
    }
    // Starts the session task at most once a day while the scheduler is running
    private void runDailySessionCheck() {
        SyncScheduler ct = this.engine;
        long session;
        String expectedUser;
        String token;
        boolean due = false;
        // The due check and both stamps happen under stateLock, so two concurrent runs cannot both
        // find the task due; the task is started after the lock is released.
        synchronized (ct.stateLock) {
            // Nothing starts while the scheduler is resetting.
            if (ct.resetting) return;
            session = ct.generation.get();
            expectedUser = UserAccount.getInstance().userId;
            if (expectedUser == null) {
                expectedUser = "";
            }
            token = UserAccount.getInstance().getToken();
            if (!ct.isCurrentSession(session, expectedUser)) return;
            // attachmentDeletionRunning stops a second task from starting before the first one finishes,
            // even after 86,400 s have passed.
            if (!ct.attachmentDeletionRunning && SyncScheduler.nowSeconds() - ct.attachmentDeletionCheckTime >= 24 * 60 * 60) {
                // With the last check at time T, a run at T + 86,399 finds nothing due, while a
                // run at T + 86,400 starts the task and stamps the new time.
                ct.attachmentDeletionCheckTime = SyncScheduler.nowSeconds();
                ct.attachmentDeletionRunning = true;
                due = true;
            }
        }
        if (due) {
            // The task gets the session, user and token captured under the lock, so it can tell
            // whether the session changed since then.
            ExecutorUtil.execute(null, new FileSyncTask(ct, session, expectedUser, token, 2));
        }
    }
}
