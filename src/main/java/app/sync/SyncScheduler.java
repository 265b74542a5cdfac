/*
 * Schedules and tracks sync between the local database and the server. The pass methods
 * syncAttachments, syncMetadata and syncSheetContent each read pending rows, pick the next job by
 * a fixed priority, and hand it to an HTTP request or an executor task. Every job carries a
 * session token, which is a generation number plus a user id, and its work is applied or counted
 * only while isCurrentSession still accepts that token; resetState bumps the generation and so
 * voids everything in flight. The counters metadataRequests, contentRequests and exclusiveRequests
 * gate new passes: acquireSlot, acquireSession and tryAcquireUpload raise them, and releaseSlot,
 * releaseUpload and releaseDirectory lower them. Blocking helpers start a task and wait on a latch
 * through awaitLatch, giving up on timeout or on a session change.
 */
package app.sync;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient;
import app.markdown.MarkdownParser;
import app.settings.adapters.RefreshTask;
import app.ui.ActionRunnable;
import app.ui.PreferenceUpdateTask;
import app.ui2.FragmentTaskCallback;
import app.report.ReportSession;

/**
 * One shared instance holds all sync state in public fields. stateLock guards the counters and
 * session checks, while trashLock, attachmentRetryTimes and syncingKeys serve as their own
 * monitors.
 */
public final class SyncScheduler {

    /**
     * Set by getInstance on first use.
     */
    public static SyncScheduler instance;
    public boolean usernameSyncing;
    public boolean syncAvatar;
    public boolean avatarSyncing;
    public boolean syncSettings;
    public boolean settingsSyncing;
    public boolean profileSyncing;
    /**
     * Read here only by syncMetadata: at 2 or more, the wait between metadata passes drops from
     * 30–34 seconds to 10–12. resetState sets it to zero.
     */
    public int burstCount;
    /**
     * resetState sets it to 240 seconds.
     */
    public int refreshIntervalSeconds;
    /**
     * Number of attachment jobs started by syncAttachments and enqueueKey. While it is above zero,
     * syncAttachments returns at once. resetState sets it to zero.
     */
    public volatile int attachmentTasks;
    /**
     * Epoch seconds of the last syncAttachments scan. When needsRecheck is set, a new scan waits
     * until 30 seconds have passed since this time.
     */
    public double lastAttachmentScanTime;
    /**
     * Set by pushAttachments. While it is true, syncAttachments sends its chosen upload key to
     * pushAttachments instead of starting a single upload.
     */
    public volatile boolean attachmentBatchPending;
    /**
     * Epoch seconds read from the upload_limited setting. For 1800 seconds after this time no
     * single upload starts and the key is marked limited instead. A missing or unparsable setting
     * gives 0, so no limit window applies.
     */
    public volatile double uploadLimitedTime;
    /**
     * Set by finishAttachmentUpload when its second callback result holds. The next
     * syncAttachments then waits out the 30-second rescan delay before clearing it.
     */
    public volatile boolean needsRecheck;
    /**
     * Epoch seconds. scheduleAttachmentDeletion moves it one week ahead and persists it under
     * check_attachment_deletion, and resetState reloads it from that setting.
     */
    public double attachmentDeletionCheckTime;
    public volatile boolean attachmentDeletionRunning;
    /**
     * Lets only one pushAttachments call collect keys at a time. resetState clears it.
     */
    public boolean attachmentBatchRunning;
    /**
     * True only inside resetState. isCurrentSession, runIfNotPaused and enqueueKey refuse work
     * while it is set.
     */
    public volatile boolean resetting;
    public int attachmentCheckCount;
    /**
     * Epoch seconds of the last content upload or download round. clearSyncTimes and resetState
     * set it to zero so the next syncSheetContent pass is not delayed.
     */
    public long lastContentSyncTime;
    public volatile boolean tokenRefreshing;
    /**
     * Set when a content pass found nothing to download. While it is set, syncSheetContent waits
     * its full 10–12 second interval instead of one second.
     */
    public boolean contentIdle;
    public volatile boolean tokenExpired;
    /**
     * Set from releaseSlot's last flag. While it is set, syncSheetContent skips its download round
     * for up to ten passes, counted in contentHasMoreCount.
     */
    public boolean contentHasMore;
    public int contentHasMoreCount;
    /**
     * Parsed from the token_seconds setting by resetState; a missing or unparsable value gives 0.
     */
    public int tokenSeconds;
    /**
     * Content requests in flight. acquireSlot with false raises it, and releaseSlot lowers it,
     * clamped at zero.
     */
    public volatile int contentRequests;
    public double tokenRefreshTime;
    public volatile long lastMetadataSyncTime;
    public double lastDeletionCheckTime;
    /**
     * Metadata requests in flight. Any value above zero stops syncMetadata from starting another.
     */
    public volatile int metadataRequests;
    public boolean deletionChecked;
    public volatile long profileSyncTime;
    /**
     * Set by releaseDirectory: 0 after success, otherwise ten seconds ahead.
     */
    public volatile long exclusiveRetryTime;
    /**
     * Exclusive requests taken by tryAcquireUpload. While it is above zero, both syncMetadata and
     * syncSheetContent stay idle.
     */
    public volatile int exclusiveRequests;
    public volatile boolean initialSync;
    public volatile boolean syncEmptyTrash;
    public volatile boolean forceContentSync;
    /**
     * Incremented under trashLock by resetState and requestEmptyTrashSync, so an empty-trash round
     * can tell whether a newer request arrived after it read the value.
     */
    public long trashGeneration;
    public double lastPullTime;
    public double lastPushTime;
    public double lastQuotaCheckTime;
    public double lastAttachmentCheckTime;
    /**
     * resetState sets it to one day and ten seconds in the past, so a 24-hour test against it is
     * already met after a reset.
     */
    public double lastDailyCheckTime;
    public boolean userInfoSynced;
    public boolean settingsLoaded;
    public boolean avatarLoaded;
    public boolean usernameLoaded;
    public boolean profileLoaded;
    public boolean syncUsername;
    public final Object trashLock = new Object();
    /**
     * Serves as its own monitor; resetState clears it while holding that lock.
     */
    public final HashSet syncingKeys = new HashSet<>();
    /**
     * Both maps are keyed by attachment key: one holds a retry time in epoch seconds (Long), the
     * other a retry count. syncAttachments skips keys whose time is still ahead, and a missing
     * entry counts as 0, so such a key is due. Both maps are guarded by synchronizing on
     * attachmentRetryTimes.
     */
    public final HashMap attachmentRetryTimes = new HashMap<>();
    public final HashMap attachmentRetryCounts = new HashMap<>();
    /**
     * Keys with a download in progress. syncAttachments picks a new download only when this set is
     * empty.
     */
    public final HashSet downloadingKeys = new HashSet<>();
    /**
     * Per-key retry time and count for downloads, kept the same way as the attachment maps.
     */
    public final HashMap downloadRetryTimes = new HashMap<>();
    public final HashMap downloadRetryCounts = new HashMap<>();
    /**
     * Session generation. resetState increments it, and any token holding an older value fails
     * isCurrentSession.
     */
    public final AtomicLong generation = new AtomicLong();
    public final Object stateLock = new Object();
    /**
     * Its value is captured in SheetKey.callCount and by requestSheet, and is passed back through
     * StateEventTask when a request is released.
     */
    public final AtomicLong callCounter = new AtomicLong();
    // Account requests of ApiScheduleTask: the "...Paused"/"fetchingGroups"/"pendingDeletes"
    // flags ask for the request on the next pass, the others mark it as running.
    public volatile boolean backupPaused;
    public volatile boolean fetchingSheets;
    public volatile boolean fetchingGroups;
    public volatile boolean trashPaused;
    public volatile boolean lockedPaused;
    public volatile boolean pendingDeletes;
    public volatile long lastDirTime;
    public volatile long lastAttachmentTime;
    public volatile long trashTime;
    // Cleared when the server has no tags/order endpoint, so the tag order is no longer sent.
    public volatile boolean contentSyncDue = true;
    // Set while the app is in front: only then does a released request post a refresh.
    public volatile boolean refreshPending;
    public volatile boolean pauseUploadsUntilSync;
    public volatile boolean attachmentsPaused;
    // AI requests in flight; the AI queue sends the next one only at zero.
    public volatile int pendingCount;

    /**
     * resetState runs first, so counters, flags and settings are loaded and the generation is
     * non-zero before the timer's first RefreshTask. That task runs three seconds later and then
     * once a second.
     */
    public SyncScheduler() {
        resetState();
        new Timer().schedule(new RefreshTask(1, this), 3000L, 1000L);
    }

    /**
     * Whole epoch seconds, truncated: 12,345,678 ms gives 12,345.
     */
    public static long nowSeconds() {
        return new Date().getTime() / 1000L;
    }

    /**
     * Creates the scheduler on the first call and returns the same instance afterwards.
     */
    public static SyncScheduler getInstance() {
        if (instance == null) {
            instance = new SyncScheduler();
        }
        return instance;
    }

    /**
     * A null object gives null; any other object is converted by ApiClient.parseStringMap.
     */
    public static HashMap toMap(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        return ApiClient.parseStringMap(jSONObject);
    }

    /**
     * Settles one attachment upload. On success, meaning a descriptor is present and its main file
     * moved into the sharded attachments directory, the variants are moved too, the row's
     * need_sync becomes 0 and dispatchInsert(0) is sent. Otherwise, if the first callback result
     * is true, the row is marked -3 at once. In every other case the row goes back to need_sync 1
     * for another try, counting an error when z is set or a descriptor was given; at the error
     * limit the row is marked -3 instead.
     */
    public static void finishAttachmentUpload(SyncScheduler syncScheduler, AttachmentDescriptor attachmentDescriptor, String str, CallbackResult callbackResult, boolean z, CallbackResult callbackResult2) {
        boolean willRetry = false;
        if (attachmentDescriptor != null) {
            AttachmentCache attachmentCache = AttachmentCache.getInstance();
            File file = (File) attachmentDescriptor.file;
            String str2 = attachmentDescriptor.key;
            // The main file must move first. If this rename fails, no variant is moved and the
            // method falls through to the failure handling below.
            if (AttachmentCache.renameFile(file, new File(new File(attachmentCache.attachmentsDir, AttachmentCache.getSharded(str2)), str2))) {
                for (String str3 : (Set<String>) ((HashMap) attachmentDescriptor.variants).keySet()) {
                    File target = attachmentCache.variantFile(attachmentDescriptor.key, str3);
                    // One of 32 locks is chosen from the target path's hash. floorMod keeps the
                    // index in 0..31 even for negative hashes: a hash of -7 gives 25.
                    Object lock = AttachmentCache.locks[Math.floorMod(target.getAbsolutePath().hashCode(), 32)];
                    synchronized (lock) {
                        if (AttachmentCache.renameFile((File) ((HashMap) attachmentDescriptor.variants).get(str3), target)) {
                            // Only variants that actually moved are marked as tracked.
                            attachmentCache.markTracked(target);
                        }
                    }
                }
                Database database = Database.getDatabase();
                DatabaseLock dbLock = database.lock;
                dbLock.lock();
                try {
                    // The row is looked up by str, while the files are named by
                    // attachmentDescriptor.key.
                    database.query("UPDATE attachments set need_sync = 0 WHERE key = ?", new String[]{str});
                } finally {
                    dbLock.unlock();
                }
                AttachmentCache.getInstance().dispatchInsert(0, str);
                return;
            }
        }
        // Reached only when no descriptor was given or its main file could not be moved.
        if (callbackResult.value) {
            Database database2 = Database.getDatabase();
            DatabaseLock dbLock2 = database2.lock;
            dbLock2.lock();
            try {
                database2.query("UPDATE attachments set need_sync = -3 WHERE key = ?", new String[]{str});
            } finally {
                dbLock2.unlock();
            }
            AttachmentCache attachmentCache3 = AttachmentCache.getInstance();
            // Adds the key to attachKeys and sends dispatchInsert(-1), the same as when the error
            // limit is reached below.
            attachmentCache3.attachKeys.add(str);
            attachmentCache3.dispatchInsert(-1, str);
            return;
        }
        Database database3 = Database.getDatabase();
        // A failure counts toward err_count only when z is set or a descriptor was supplied, which
        // here means its rename failed. Otherwise the row simply returns to need_sync 1.
        boolean countError = z || attachmentDescriptor != null;
        DatabaseLock dbLock3 = database3.lock;
        dbLock3.lock();
        if (countError) {
            ArrayList query = database3.query("SELECT err_count FROM attachments WHERE key = ?", new String[]{str});
            int parseInt;
            // A missing row, a null err_count or an unparsable value all count as 0.
            if (!query.isEmpty()) {
                String value = (String) ((ArrayList) query.get(0)).get(0);
                String count = value == null ? "" : value;
                try {
                    parseInt = Integer.parseInt(count);
                } catch (Exception e) {
                    parseInt = 0;
                }
            } else {
                parseInt = 0;
            }
            // Give up on the attachment after the fourth failed attempt.
            if (parseInt + 1 >= 4) {
                database3.query("UPDATE attachments set need_sync = -3 WHERE key = ?", new String[]{str});
            } else {
                // With a stored err_count of 2, this adds one to give 3. The next failure reads 3,
                // and 3 + 1 reaches 4, so the row is then marked -3.
                database3.query("UPDATE attachments set need_sync = 1, err_count = err_count + 1 WHERE key = ?", new String[]{str});
                willRetry = true;
            }
        } else {
            database3.query("UPDATE attachments set need_sync = 1 WHERE key = ?", new String[]{str});
            willRetry = true;
        }
        dbLock3.unlock();
        // Only a given-up attachment is reported to the cache here; a retried row is just left at
        // need_sync 1.
        if (!willRetry) {
            AttachmentCache attachmentCache4 = AttachmentCache.getInstance();
            attachmentCache4.attachKeys.add(str);
            attachmentCache4.dispatchInsert(-1, str);
        }
        // On the failure paths, whatever the outcome above, a true second result asks the next
        // syncAttachments to wait 30 seconds before rescanning.
        if (callbackResult2.value) {
            syncScheduler.needsRecheck = true;
        }
    }

    /**
     * Returns a copy of the first map with tag_local_ids taken from the second map. This happens
     * only when both maps share the same non-empty local_id and the second holds that key; a null
     * value there becomes "". In every other case, including a null first map, the first map is
     * returned as is, not copied.
     */
    public static HashMap mergeTagIds(HashMap hashMap, HashMap hashMap2) {
        if (hashMap != null) {
            String localId = (String) hashMap.get("local_id");
            if (localId == null) {
                localId = "";
            }
            String remoteId = (String) hashMap2.get("local_id");
            String otherId = remoteId == null ? "" : remoteId;
            if (!TextUtils.isEmpty(localId) && localId.equals(otherId) && hashMap2.containsKey("tag_local_ids")) {
                HashMap hashMap3 = new HashMap(hashMap);
                String tagIds = (String) hashMap2.get("tag_local_ids");
                hashMap3.put("tag_local_ids", tagIds != null ? tagIds : "");
                return hashMap3;
            }
        }
        return hashMap;
    }

    /**
     * Pairs each local entry with the remote entry of the same local_id. The remote tag ids are
     * taken only when the local usn is exactly one above the remote usn: local "5" and remote "4"
     * merge, while "5" and "5", or "6" and "4", keep the local map. The output keeps the order and
     * size of the first list. A null first list is returned unchanged.
     */
    public static ArrayList mergeByUsn(ArrayList arrayList, ArrayList arrayList2) {
        if (arrayList != null) {
            HashMap hashMap = new HashMap();
            Iterator it = arrayList2.iterator();
            while (it.hasNext()) {
                HashMap hashMap2 = (HashMap) it.next();
                // Entries without a local_id are not indexed. For a repeated local_id, the later
                // entry wins.
                if (hashMap2 != null && !TextUtils.isEmpty((CharSequence) hashMap2.get("local_id"))) {
                    hashMap.put((String) hashMap2.get("local_id"), hashMap2);
                }
            }
            ArrayList arrayList3 = new ArrayList(arrayList.size());
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                HashMap hashMap3 = (HashMap) it2.next();
                // A null entry becomes an empty map so that positions still line up with the
                // input.
                if (hashMap3 == null) {
                    arrayList3.add(new HashMap());
                } else {
                    HashMap hashMap4 = (HashMap) hashMap.get(hashMap3.get("local_id"));
                    if (hashMap4 != null) {
                        int usn = 0;
                        // A missing or unparsable usn counts as 0 on either side.
                        try {
                            usn = Integer.parseInt((String) hashMap3.get("usn"));
                        } catch (Exception e) {
                        }
                        int otherUsn = 0;
                        try {
                            otherUsn = Integer.parseInt((String) hashMap4.get("usn"));
                        } catch (Exception e) {
                        }
                        if (usn == otherUsn + 1) {
                            arrayList3.add(mergeTagIds(hashMap3, hashMap4));
                            continue;
                        }
                    }
                    arrayList3.add(hashMap3);
                }
            }
            return arrayList3;
        }
        return arrayList;
    }

    /**
     * Shallow-copies each map so a request can hold the list while the originals change. Null
     * entries become empty maps.
     */
    public static ArrayList copyMaps(ArrayList arrayList) {
        ArrayList arrayList2 = new ArrayList(arrayList.size());
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            HashMap hashMap = (HashMap) it.next();
            arrayList2.add(hashMap == null ? new HashMap() : new HashMap(hashMap));
        }
        return arrayList2;
    }

    /**
     * Moves the deletion check one week (604,800 seconds) past now and persists it. Both steps run
     * under stateLock, so resetState cannot reload the value halfway.
     */
    public final void scheduleAttachmentDeletion() {
        synchronized (this.stateLock) {
            this.attachmentDeletionCheckTime = (double) nowSeconds() + 604800.0d;
            // setSetting takes the value first and the setting name second.
            Database.getDatabase().setSetting(String.valueOf(this.attachmentDeletionCheckTime), "check_attachment_deletion");
        }
    }

    // A session is current while no reset is running, the generation matches and the same user is logged in.
    public final boolean isCurrentSession(long j4, String str) {
        if (!this.resetting && j4 == this.generation.get() && UserAccount.getInstance().isLoggedIn() && !TextUtils.isEmpty(str)) {
            String userId = str == null ? "" : str;
            String loggedInId = UserAccount.getInstance().userId;
            if (userId.equals(loggedInId != null ? loggedInId : "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts one sheet download when the guid str is non-empty and the session accepts a slot: a
     * metadata slot when z4 is true, otherwise a content slot. The callCounter value read before
     * acquiring the slot goes to SaveCallback with the rest of the session data.
     */
    public final void requestSheet(String str, boolean z, long j4, String str2, String str3, boolean z4) {
        long j5 = this.callCounter.get();
        if (TextUtils.isEmpty(str) || !acquireSlot(j4, str2, z4)) {
            return;
        }
        ApiClient.getInstance().downloadArticle(str, z, str2, str3, new SaveCallback(this, j4, str2, str, z4, j5));
    }

    /**
     * Gathers every attachment key waiting for upload into one batch and hands it to an EditorTask
     * on the executor. Each call sets attachmentBatchPending, but only a call that finds no batch
     * running collects keys; other calls return after setting the flag. Keys come from
     * AttachmentCache.pendingKeys, which is drained under its own lock, from the database's
     * pending list and from str, with duplicates removed.
     */
    public final void pushAttachments(long j4, String str, String str2) {
        ArrayList keys;
        synchronized (this.stateLock) {
            if (this.resetting || !isCurrentSession(j4, str2)) {
                return;
            }
            this.attachmentBatchPending = true;
            if (this.attachmentBatchRunning) {
                return;
            }
            this.attachmentBatchRunning = true;
            AttachmentCache attachmentCache = AttachmentCache.getInstance();
            ArrayList cachedKeys;
            synchronized (attachmentCache.pendingKeys) {
                cachedKeys = new ArrayList<>(attachmentCache.pendingKeys);
                attachmentCache.pendingKeys.clear();
            }
            HashSet keySet = new HashSet<>(cachedKeys);
            ArrayList storedKeys = Database.getDatabase().pendingAttachmentKeys();
            if (storedKeys != null) {
                keySet.addAll(storedKeys);
            }
            if (!TextUtils.isEmpty(str)) {
                keySet.add(str);
            }
            // The HashSet keeps no stable order, so the batch order can differ from the order in
            // which keys were queued.
            keys = new ArrayList<>(keySet);
            // The keys are marked as batched in the database before the task is dispatched, while
            // stateLock is still held.
            Database.getDatabase().markAttachmentsBatched(keys);
        }
        // The task runs outside stateLock, so the upload does not block other scheduler calls.
        ExecutorUtil.execute2(null, new EditorTask(this, keys, j4, str2, str));
    }

    /**
     * Starts a new session. It bumps the generation so every token taken earlier fails
     * isCurrentSession, then clears counters, timestamps, retry maps and flags and reloads the
     * sync settings. It runs under stateLock, and the finally block clears resetting even if a
     * settings read throws.
     */
    public final void resetState() {
        synchronized (this.stateLock) {
            // Because the increment comes before anything else, in-flight callbacks already see a
            // stale generation while the fields below are still being reset.
            this.generation.incrementAndGet();
            this.attachmentTasks = 0;
            this.resetting = true;
            try {
                this.lastContentSyncTime = 0L;
                this.contentIdle = false;
                this.contentHasMore = false;
                this.contentHasMoreCount = 0;
                this.lastMetadataSyncTime = 0L;
                this.profileSyncTime = 0L;
                this.exclusiveRetryTime = 0L;
                this.exclusiveRequests = 0;
                this.initialSync = true;
                this.lastPullTime = 0.0d;
                this.lastPushTime = 0.0d;
                this.lastDailyCheckTime = new Date().getTime() / 1000.0d - 86400.0d - 10.0d;
                this.metadataRequests = 0;
                this.contentRequests = 0;
                this.burstCount = 0;
                this.refreshIntervalSeconds = 240;
                // The trash generation is bumped under trashLock together with reloading the flag,
                // the same pairing requestEmptyTrashSync uses.
                synchronized (this.trashLock) {
                    this.trashGeneration += 1L;
                    this.syncEmptyTrash = Database.isTrue(Database.getDatabase().getSetting("sync_empty_trash"));
                }
                this.syncUsername = Database.isTrue(Database.getDatabase().getSetting("sync_username"));
                this.syncAvatar = Database.isTrue(Database.getDatabase().getSetting("sync_avatar"));
                this.syncSettings = Database.isTrue(Database.getDatabase().getSetting("sync_settings"));
                String tokenSecondsSetting = Database.getDatabase().getSetting("token_seconds");
                int parsedSeconds = 0;
                try {
                    parsedSeconds = Integer.parseInt(tokenSecondsSetting);
                } catch (Exception e) {
                }
                this.tokenSeconds = parsedSeconds;
                this.tokenRefreshing = false;
                this.attachmentBatchPending = false;
                String uploadLimitedSetting = Database.getDatabase().getSetting("upload_limited");
                float deletionCheck = 0.0f;
                // Both float settings fall back to 0 when missing or unparsable.
                float uploadLimited = 0.0f;
                try {
                    uploadLimited = Float.parseFloat(uploadLimitedSetting);
                } catch (Exception e) {
                }
                this.uploadLimitedTime = uploadLimited;
                this.needsRecheck = false;
                Database database3 = Database.getDatabase();
                DatabaseLock dbLock = database3.lock;
                dbLock.lock();
                try {
                    // Rows left at need_sync 3 go back to 1 so that later passes pick them up
                    // again.
                    database3.execute("UPDATE attachments SET need_sync = 1 WHERE need_sync = 3", null);
                } finally {
                    dbLock.unlock();
                }
                // Cleared under the same monitor syncAttachments and markAttachmentSynced use for
                // these maps.
                synchronized (this.attachmentRetryTimes) {
                    this.attachmentRetryTimes.clear();
                    this.attachmentRetryCounts.clear();
                }
                this.downloadingKeys.clear();
                this.downloadRetryTimes.clear();
                this.downloadRetryCounts.clear();
                this.attachmentBatchRunning = false;
                synchronized (this.syncingKeys) {
                    this.syncingKeys.clear();
                }
                this.lastAttachmentCheckTime = 0.0d;
                this.avatarSyncing = false;
                this.settingsSyncing = false;
                this.profileSyncing = false;
                String setting = Database.getDatabase().getSetting("check_attachment_deletion");
                try {
                    deletionCheck = Float.parseFloat(setting);
                } catch (Exception e) {
                }
                this.attachmentDeletionCheckTime = deletionCheck;
                this.attachmentDeletionRunning = false;
                this.deletionChecked = false;
                this.lastDeletionCheckTime = 0.0d;
                this.attachmentCheckCount = 0;
            } finally {
                // Runs even when a step above throws, so isCurrentSession can accept sessions
                // again afterwards.
                this.resetting = false;
            }
        }
    }

    /**
     * Runs runnable only when the session is current, checking and running while holding the
     * monitor of the database lock object. Returns whether it ran.
     */
    public final boolean runIfSession(long j4, String str, Runnable runnable) {
        synchronized (Database.getDatabase().lock) {
            if (isCurrentSession(j4, str)) {
                runnable.run();
                return true;
            }
        }
        return false;
    }

    /**
     * A null key returns false without running anything.
     */
    public final boolean runIfActive(SheetKey sheetKey, Runnable runnable) {
        return sheetKey != null && runIfSession(sheetKey.generation, sheetKey.userId, runnable);
    }

    /**
     * Starts a FileSyncTask in mode 4 on the main executor for the image keys found in the
     * markdown text str. This happens only when there are such keys and the current user's session
     * is valid.
     */
    public final void runSearch(String str) {
        if (!TextUtils.isEmpty(str)) {
            HashSet extractImageKeys = new MarkdownParser().extractImageKeys(str);
            if (!extractImageKeys.isEmpty()) {
                long j4 = this.generation.get();
                String str2 = UserAccount.getInstance().userId;
                if (str2 == null) {
                    str2 = "";
                }
                if (isCurrentSession(j4, str2)) {
                    ExecutorUtil.execute2("main", new FileSyncTask(this, j4, str2, extractImageKeys, 4));
                }
            }
        }
    }

    /**
     * Marks the trash for emptying. It bumps trashGeneration, persists the request and sets
     * syncEmptyTrash, which drops syncMetadata's wait to zero; the empty-trash request is sent
     * once the earlier metadata steps are done.
     */
    public final void requestEmptyTrashSync() {
        synchronized (this.trashLock) {
            this.trashGeneration++;
            Database.getDatabase().setSetting("1", "sync_empty_trash");
            this.syncEmptyTrash = true;
        }
    }

    /**
     * Setting both timestamps to zero makes the next metadata and content passes treat their
     * interval as elapsed. Clearing contentIdle puts content back on the short one-second path.
     */
    public final void clearSyncTimes() {
        this.lastMetadataSyncTime = 0L;
        this.lastContentSyncTime = 0L;
        this.contentIdle = false;
    }

    /**
     * Persists the setting and sets the flag; resetState reloads the same setting.
     */
    public final void requestSettingsSync() {
        Database.getDatabase().setSetting("1", "sync_settings");
        this.syncSettings = true;
    }

    /**
     * Runs FetchTask on the executor and blocks for up to 135 seconds. Returns null on timeout or
     * when the session changes while waiting; otherwise returns whatever the task stored, which
     * may itself be null.
     */
    public final RemoteResult requestRemote(String str, String str2, long sessionId, long j5, long callId, String guid, String token) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean atomicBoolean = new AtomicBoolean(true);
        AtomicReference atomicReference = new AtomicReference();
        ExecutorUtil.execute2(null, new FetchTask(this, callId, guid, atomicBoolean, countDownLatch, str, str2, sessionId, j5, token, atomicReference));
        if (!awaitLatch(countDownLatch, 135000L, callId, guid)) {
            // Clearing the shared flag marks the wait as abandoned. A later compareAndSet(true,
            // false), as in runLatched, then fails and the late result is dropped.
            atomicBoolean.set(false);
            return null;
        }
        return (RemoteResult) atomicReference.get();
    }

    /**
     * Runs runnable under stateLock only when no reset is in progress and the session is current,
     * so it cannot interleave with resetState or counter changes. Returns whether it ran.
     */
    public final boolean runIfNotPaused(long j4, String str, Runnable runnable) {
        synchronized (this.stateLock) {
            if (this.resetting || !isCurrentSession(j4, str)) {
                return false;
            }
            runnable.run();
            return true;
        }
    }

    /**
     * Checks with a HEAD request whether file str exists on the file server. Returns true only for
     * HTTP 200 when the session is still current after the response; any exception, another status
     * code or a session change gives false. Both timeouts are ten seconds, and the connection is
     * disconnected on every path.
     */
    public final boolean checkFileExists(long j4, String str, String str2) {
        boolean z;
        if (!isCurrentSession(j4, str2)) {
            return false;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL("http://files.notes.example/file/" + str).openConnection();
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setRequestMethod("HEAD");
            z = httpURLConnection.getResponseCode() == 200;
            if (z) {
                z = isCurrentSession(j4, str2);
            }
        } catch (Exception e2) {
            z = false;
        } catch (Throwable th) {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            throw th;
        }
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
        return z;
    }

    /**
     * Waits up to j4 milliseconds in slices of at most one second, rechecking the session before
     * each slice, so a reset ends the wait within about a second. A 45,000 ms wait is thus at most
     * 45 slices. Returns true only if the latch reached zero. An interrupt restores the thread's
     * interrupt flag and returns false.
     */
    public final boolean awaitLatch(CountDownLatch countDownLatch, long j4, long sessionId, String guid) {
        long nanoTime = System.nanoTime();
        long nanoTime2 = TimeUnit.MILLISECONDS.toNanos(j4) + nanoTime;
        do {
            if (!isCurrentSession(sessionId, guid)) {
                return false;
            }
            long nanoTime3 = nanoTime2 - System.nanoTime();
            if (nanoTime3 <= 0) {
                return false;
            }
            try {
                if (countDownLatch.await(Math.min(nanoTime3, TimeUnit.SECONDS.toNanos(1L)), TimeUnit.NANOSECONDS)) {
                    return true;
                }
            } catch (InterruptedException e2) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (true);
    }

    /**
     * Takes a metadata slot for the key and returns that key, or null when the key is null or no
     * longer current.
     */
    public final SheetKey acquireSession(SheetKey sheetKey) {
        if (sheetKey == null || !acquireSlot(sheetKey.generation, sheetKey.userId, true)) {
            return null;
        }
        return sheetKey;
    }

    /**
     * Counts one request for the session: a metadata request when z is true, a content request
     * otherwise. No limit is checked here; callers decide from the counter values.
     */
    public final boolean acquireSlot(long j4, String str, boolean z) {
        synchronized (this.stateLock) {
            if (!isCurrentSession(j4, str)) {
                return false;
            }
            if (z) {
                this.metadataRequests++;
            } else {
                this.contentRequests++;
            }
            return true;
        }
    }

    /**
     * Succeeds only when no exclusive request is counted, so at most one is outstanding.
     * releaseDirectory lowers this counter again.
     */
    public final boolean tryAcquireUpload(SheetKey sheetKey) {
        synchronized (this.stateLock) {
            if (!isCurrentSession(sheetKey.generation, sheetKey.userId) || this.exclusiveRequests > 0) {
                return false;
            }
            this.exclusiveRequests++;
            return true;
        }
    }

    /**
     * Takes a snapshot of the current session: call count, generation, user id and token. Returns
     * null unless the user id and token are non-empty and the session is current.
     */
    public final SheetKey currentSession() {
        long callCount = this.callCounter.get();
        long j4 = this.generation.get();
        String str = UserAccount.getInstance().userId;
        String token = UserAccount.getInstance().getToken();
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(token) && isCurrentSession(j4, str)) {
            return new SheetKey(j4, str, token, callCount);
        }
        return null;
    }

    /**
     * One attachment pass. It returns at once while any attachment job is counted. Otherwise it
     * starts a single upload and returns, or starts at most one download, or queues up to four
     * jobs; it may then route a key to the batch path or the limited path.
     */
    public final void syncAttachments() {
        if (this.attachmentTasks > 0) {
            return;
        }
        if (this.needsRecheck) {
            // With needsRecheck set, a pass within 30 seconds of the last scan does nothing. After
            // that the flag is cleared and the scan goes on.
            if (!(nowSeconds() - this.lastAttachmentScanTime >= 30.0d)) {
                return;
            }
            this.needsRecheck = false;
        }
        this.lastAttachmentScanTime = nowSeconds();
        ArrayList pendingKeys = Database.getDatabase().pendingAttachmentKeys();
        String uploadKey = null;
        if (pendingKeys != null && !pendingKeys.isEmpty()) {
            long now = nowSeconds();
            synchronized (this.attachmentRetryTimes) {
                // Picks the first pending key whose retry time has passed. With keys [a, b], where
                // a is due in 60 seconds and b has no entry, b is chosen.
                for (Object item : pendingKeys) {
                    String candidate = (String) item;
                    if ((Long) this.attachmentRetryTimes.getOrDefault(candidate, 0L) <= now) {
                        uploadKey = candidate;
                        break;
                    }
                }
            }
        }
        // A single upload starts only when no batch is pending and at least 1800 seconds have
        // passed since uploadLimitedTime. Otherwise the key is handled further down.
        if (!TextUtils.isEmpty(uploadKey) && !this.attachmentBatchPending && nowSeconds() - this.uploadLimitedTime >= 1800.0d) {
            String str4 = UserAccount.getInstance().userId;
            if (str4 == null) {
                str4 = "";
            }
            String token = UserAccount.getInstance().getToken();
            long j5 = this.generation.get();
            if (isCurrentSession(j5, str4)) {
                // Counting the task here makes the next passes return at the top until the count
                // drops again.
                this.attachmentTasks++;
                ExecutorUtil.execute2(null, new AttachmentUploadTask(this, uploadKey, j5, str4, token));
            }
            // Returns even when the session check failed, so that pass tries no download.
            return;
        }
        Database database = Database.getDatabase();
        DatabaseLock dbLock = database.lock;
        dbLock.lock();
        ArrayList query;
        try {
            // Rows at need_sync -1 are the download candidates.
            query = database.query("SELECT key FROM attachments WHERE need_sync = -1", null);
        } finally {
            dbLock.unlock();
        }
        ArrayList downloadKeys;
        if (!query.isEmpty()) {
            downloadKeys = new ArrayList();
            for (Object row : query) {
                String str2 = (String) ((ArrayList) row).get(0);
                // A null key becomes "", which the empty check below skips.
                if (str2 == null) {
                    str2 = "";
                }
                downloadKeys.add(str2);
            }
        } else {
            downloadKeys = null;
        }
        String downloadKey = null;
        // Downloads run one at a time: a new one is picked only while downloadingKeys is empty.
        if (downloadKeys != null && !downloadKeys.isEmpty() && this.downloadingKeys.isEmpty()) {
            long now = nowSeconds();
            for (Object item : downloadKeys) {
                String candidate = (String) item;
                if (!TextUtils.isEmpty(candidate) && (Long) this.downloadRetryTimes.getOrDefault(candidate, 0L) <= now) {
                    downloadKey = candidate;
                    break;
                }
            }
        }
        boolean started = false;
        if (!TextUtils.isEmpty(downloadKey)) {
            String userId = UserAccount.getInstance().userId;
            String str4 = "";
            if (userId != null) {
                str4 = userId;
            }
            String token = UserAccount.getInstance().getToken();
            long j5 = this.generation.get();
            if (!isCurrentSession(j5, str4)) {
                return;
            }
            // The conditions are checked again just before starting, since time has moved on since
            // the pick.
            if (!TextUtils.isEmpty(downloadKey) && !this.downloadingKeys.contains(downloadKey) && (Long) this.downloadRetryTimes.getOrDefault(downloadKey, 0L) <= nowSeconds()) {
                this.downloadingKeys.add(downloadKey);
                AtomicInteger atomicInteger = new AtomicInteger(0);
                // A delayed EditorTask, run after 45 seconds, and the DeferredUploadTask share one
                // AtomicInteger that starts at 0. retryAttachment shows how such a counter moves
                // from 0 to 1 or 2 so that only one side acts.
                UiHandler.postDelayed(new EditorTask(this, downloadKey, j5, str4, atomicInteger, 0), 45000L);
                ExecutorUtil.execute2(null, new DeferredUploadTask(this, j5, str4, downloadKey, atomicInteger, token));
                started = true;
            }
        }
        // Jobs are queued only in a pass that did not start a download.
        if (!started) {
            // Queue up to four further attachments.
            String next = Database.getDatabase().nextAttachmentKey();
            if (!TextUtils.isEmpty(next)) {
                enqueueKey(next);
                String next2 = Database.getDatabase().nextAttachmentKey();
                if (!TextUtils.isEmpty(next2)) {
                    enqueueKey(next2);
                    String next3 = Database.getDatabase().nextAttachmentKey();
                    if (!TextUtils.isEmpty(next3)) {
                        enqueueKey(next3);
                        String next4 = Database.getDatabase().nextAttachmentKey();
                        if (!TextUtils.isEmpty(next4)) {
                            enqueueKey(next4);
                        }
                    }
                }
            }
        }
        // When no pending key was due, the first pending key is still used for the batch and
        // limited paths below.
        if (TextUtils.isEmpty(uploadKey) && pendingKeys != null && !pendingKeys.isEmpty()) {
            uploadKey = (String) pendingKeys.get(0);
        }
        if (!TextUtils.isEmpty(uploadKey)) {
            // A pending batch takes the key through pushAttachments, which also collects every
            // other waiting key.
            if (this.attachmentBatchPending) {
                long j6 = this.generation.get();
                String userId = UserAccount.getInstance().userId;
                pushAttachments(j6, uploadKey, userId == null ? "" : userId);
                return;
            }
            // Inside the 1800-second limit window, the key is marked limited in the database,
            // dropped from the cache, and a FileSyncTask in mode 1 is started.
            if (nowSeconds() - this.uploadLimitedTime < 1800.0d) {
                Database.getDatabase().markAttachmentLimited(uploadKey);
                AttachmentCache.getInstance().forgetKey(uploadKey);
                long j6 = this.generation.get();
                String userId = UserAccount.getInstance().userId;
                String str5 = userId != null ? userId : "";
                ExecutorUtil.execute2(null, new FileSyncTask(this, uploadKey, j6, str5, 1));
            }
        }
    }

    /**
     * One metadata pass sends at most one kind of change, in this order: new directories, new
     * sheets, deleted sheets, changed directories, deleted directories, changed sheet metadata, a
     * sheet with a negative version, empty trash, and finally the locked-directory pull. Each
     * branch returns after its step, so a later kind waits until every earlier queue is empty.
     */
    public final void syncMetadata() {
        // Nothing starts while a metadata or exclusive request is in flight, or while any tag
        // still has need_sync 2.
        if (this.metadataRequests > 0 || this.exclusiveRequests > 0 || Database.getDatabase().exists("SELECT id FROM tags where need_sync = 2 limit 1")) {
            return;
        }
        // The wait is 30–34 seconds, 10–12 seconds once burstCount reaches 2, and 0 while emptying
        // the trash.
        long nextInt = new Random().nextInt(5) + 30;
        long nextInt2 = this.burstCount >= 2 ? new Random().nextInt(3) + 10 : nextInt;
        if (this.syncEmptyTrash) {
            nextInt2 = 0L;
        }
        if (nowSeconds() - this.lastMetadataSyncTime < nextInt2) {
            return;
        }
        // Returns when no user is logged in, the token is empty or a reset is running.
        SheetKey currentSession = currentSession();
        if (currentSession == null) {
            return;
        }
        Database database = Database.getDatabase();
        DatabaseLock dbLock = database.lock;
        dbLock.lock();
        ArrayList query2;
        try {
            // Directories at need_sync 2 are the ones not yet created on the server.
            query2 = database.query("SELECT guid, title, icon, parent_folder, rank, sort_type, usn, original_parent FROM groups where need_sync = 2", null);
        } finally {
            dbLock.unlock();
        }
        ArrayList newDirectories;
        if (!query2.isEmpty()) {
            newDirectories = new ArrayList();
            for (Object row : query2) {
                ArrayList arrayList = (ArrayList) row;
                HashMap hashMap = new HashMap();
                hashMap.put("local_id", (String) arrayList.get(0));
                hashMap.put("name", (String) arrayList.get(1));
                hashMap.put("icon", (String) arrayList.get(2));
                hashMap.put("primary_directory_local_id", (String) arrayList.get(3));
                hashMap.put("sort", (String) arrayList.get(4));
                hashMap.put("sort_type", (String) arrayList.get(5));
                hashMap.put("usn", (String) arrayList.get(6));
                hashMap.put("history_primary_directory_id", (String) arrayList.get(7));
                newDirectories.add(hashMap);
            }
        } else {
            newDirectories = null;
        }
        if (newDirectories != null && !newDirectories.isEmpty()) {
            // Each send takes a metadata slot through acquireSession, which keeps further metadata
            // passes idle while the slot is counted.
            SheetKey acquireSession = acquireSession(currentSession);
            if (acquireSession != null) {
                // Only the first new directory is sent per pass.
                HashMap hashMap2 = new HashMap((Map) newDirectories.get(0));
                ApiClient apiClient = ApiClient.getInstance();
                String token = acquireSession.token;
                ResponseHandler callback = new ResponseHandler(this, acquireSession, hashMap2);
                // Without a token no request is made; the handler is called with a null result and
                // false.
                if (TextUtils.isEmpty(token)) {
                    callback.ackNewFolder(null, false);
                    return;
                }
                HashMap params = new HashMap(hashMap2);
                new HttpRequest("directory", token, params, null, new androidx.navigation.ui.d(apiClient, callback, token, 17)).requestV1();
            }
            return;
        }
        // PreferenceUpdateTask(7) runs under the session check, and a stale session ends the pass
        // here.
        if (!runIfActive(currentSession, new PreferenceUpdateTask(7))) {
            return;
        }
        ArrayList newSheets = Database.getDatabase().unsyncedNewSheets();
        if (newSheets != null && !newSheets.isEmpty()) {
            SheetKey acquireSession2 = acquireSession(currentSession);
            if (acquireSession2 != null) {
                HashMap hashMap3 = new HashMap((Map) newSheets.get(0));
                String str = (String) hashMap3.get("local_id");
                try {
                    // The sheet is marked through SyncTask(str, 2) inside the session check before
                    // it is sent. If that step is refused or throws, the slot is released and
                    // nothing is sent.
                    if (!runIfActive(acquireSession2, new SyncTask(str, 2))) {
                        releaseUpload(acquireSession2, true, false);
                        return;
                    }
                } catch (RuntimeException e2) {
                    Log.e("wm_APIScheduler", "Failed to mark a new sheet as uploading", e2);
                    releaseUpload(acquireSession2, true, false);
                    return;
                }
                ApiClient apiClient = ApiClient.getInstance();
                String userId = acquireSession2.userId;
                String token = acquireSession2.token;
                SheetCallback callback = new SheetCallback(this, acquireSession2, str, hashMap3);
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                    HashMap params = new HashMap(hashMap3);
                    // The content is gzipped and then encoded with the user id. It is sent as
                    // zip_content together with its MD5, and the plain content is removed from the
                    // parameters.
                    String zipEncrypt = ApiClient.zipEncrypt(ApiClient.gzip((String) hashMap3.get("content")), userId);
                    // An empty encoding stops the request and reports failure to the callback.
                    if (TextUtils.isEmpty(zipEncrypt)) {
                        Log.e("wm_APICaller", "Refusing to create a sheet without a complete encoded body");
                        callback.handleAck(false, false, false, null);
                        return;
                    }
                    params.remove("content");
                    params.put("zip_content", zipEncrypt);
                    params.put("zip_md5", DisplayUtils.md5(zipEncrypt));
                    new HttpRequest("article", token, params, null, new androidx.navigation.ui.d(apiClient, callback, token, 10)).requestV1();
                    return;
                }
                // Reached when the user id or the token is empty.
                callback.handleAck(false, false, false, null);
            }
            return;
        }
        Database database2 = Database.getDatabase();
        DatabaseLock dbLock2 = database2.lock;
        dbLock2.lock();
        ArrayList query3;
        try {
            // Sheets at need_sync -3 were deleted locally and wait for the server delete.
            query3 = database2.query("SELECT guid FROM sheets where need_sync = -3", null);
        } finally {
            dbLock2.unlock();
        }
        ArrayList deletedSheets;
        if (!query3.isEmpty()) {
            deletedSheets = new ArrayList();
            for (Object row : query3) {
                deletedSheets.add((String) ((ArrayList) row).get(0));
            }
        } else {
            deletedSheets = null;
        }
        if (deletedSheets != null && !deletedSheets.isEmpty()) {
            SheetKey acquireSession3 = acquireSession(currentSession);
            if (acquireSession3 != null) {
                ArrayList arrayList3 = new ArrayList(deletedSheets);
                ApiClient apiClient = ApiClient.getInstance();
                String token = acquireSession3.token;
                AckHandler handler = new AckHandler(this, acquireSession3, arrayList3, 0);
                if (TextUtils.isEmpty(token)) {
                    handler.ackDeletion(null, false);
                    return;
                }
                // All deleted guids go in one request as a comma-joined list: [a, b, c] becomes
                // "a,b,c".
                StringBuilder builder = new StringBuilder();
                for (Object item : arrayList3) {
                    String guid = (String) item;
                    if (!TextUtils.isEmpty(builder.toString())) {
                        builder.append(",");
                    }
                    builder.append(guid);
                }
                HashMap params = new HashMap();
                params.put("local_id", builder.toString());
                new HttpRequest("article/delete", token, params, null, new androidx.navigation.ui.d(apiClient, handler, token, 15)).requestV1();
            }
            return;
        }
        Database database3 = Database.getDatabase();
        DatabaseLock dbLock3 = database3.lock;
        dbLock3.lock();
        ArrayList query4 = database3.query("SELECT max(usn) FROM groups", null);
        String str2;
        if (!query4.isEmpty()) {
            str2 = (String) ((ArrayList) query4.get(0)).get(0);
        } else {
            str2 = "0";
        }
        // Groups 1 and 2 are never sent as changes, and group 0 sends only its sort type and usn.
        ArrayList query = database3.query("SELECT guid, title, icon, parent_folder, rank, sort_type, usn, original_parent FROM groups where need_sync = 1 and guid <> '2' and guid <> '1'", null);
        dbLock3.unlock();
        ArrayList changedDirectories;
        if (!query.isEmpty()) {
            changedDirectories = new ArrayList();
            for (Object row : query) {
                ArrayList arrayList4 = (ArrayList) row;
                HashMap hashMap4 = new HashMap();
                if (((String) arrayList4.get(0)).equals("0")) {
                    hashMap4.put("local_id", (String) arrayList4.get(0));
                    hashMap4.put("sort_type", (String) arrayList4.get(5));
                    // Every changed directory carries the highest usn in the groups table, not its
                    // own, read under the same lock hold.
                    hashMap4.put("usn", str2);
                } else {
                    hashMap4.put("local_id", (String) arrayList4.get(0));
                    hashMap4.put("name", (String) arrayList4.get(1));
                    hashMap4.put("icon", (String) arrayList4.get(2));
                    hashMap4.put("primary_directory_local_id", (String) arrayList4.get(3));
                    hashMap4.put("sort", (String) arrayList4.get(4));
                    hashMap4.put("sort_type", (String) arrayList4.get(5));
                    hashMap4.put("usn", str2);
                    hashMap4.put("history_primary_directory_id", (String) arrayList4.get(7));
                }
                changedDirectories.add(hashMap4);
            }
        } else {
            changedDirectories = null;
        }
        if (changedDirectories != null && !changedDirectories.isEmpty()) {
            SheetKey acquireSession4 = acquireSession(currentSession);
            if (acquireSession4 != null) {
                // All changed directories go in one batch call, copied first so the handler works
                // on its own list.
                ArrayList copyMaps = copyMaps(changedDirectories);
                ApiClient.getInstance().batchUpdateDirectory(copyMaps, acquireSession4.token, new AckHandler(this, acquireSession4, copyMaps, 1));
            }
            return;
        }
        Database database4 = Database.getDatabase();
        DatabaseLock dbLock4 = database4.lock;
        dbLock4.lock();
        ArrayList query5;
        try {
            // A need_sync below zero marks directories deleted locally.
            query5 = database4.query("SELECT guid FROM groups where need_sync < 0", null);
        } finally {
            dbLock4.unlock();
        }
        ArrayList deletedDirectories;
        if (!query5.isEmpty()) {
            deletedDirectories = new ArrayList();
            for (Object row : query5) {
                deletedDirectories.add((String) ((ArrayList) row).get(0));
            }
        } else {
            deletedDirectories = null;
        }
        if (deletedDirectories != null && !deletedDirectories.isEmpty()) {
            SheetKey acquireSession5 = acquireSession(currentSession);
            if (acquireSession5 != null) {
                ArrayList arrayList6 = new ArrayList(deletedDirectories);
                ApiClient apiClient = ApiClient.getInstance();
                String token = acquireSession5.token;
                AckHandler handler = new AckHandler(this, acquireSession5, arrayList6, 2);
                if (TextUtils.isEmpty(token)) {
                    handler.ackDeletion(null, false);
                    return;
                }
                // The deleted directory guids are joined with commas, as for deleted sheets.
                StringBuilder builder = new StringBuilder();
                for (Object item : arrayList6) {
                    String guid = (String) item;
                    if (!TextUtils.isEmpty(builder.toString())) {
                        builder.append(",");
                    }
                    builder.append(guid);
                }
                HashMap params = new HashMap();
                params.put("local_id", builder.toString());
                new HttpRequest("directory/delete", token, params, new androidx.navigation.ui.d(apiClient, handler, token, 11)).requestV1();
            }
            return;
        }
        Database database5 = Database.getDatabase();
        DatabaseLock dbLock5 = database5.lock;
        // Sheet metadata is sent only for sheets whose content is not waiting to sync
        // (need_sync_content 1 or 4), so content goes first.
        StringBuilder sb = new StringBuilder("SELECT guid, version, folder, original_folder, rank, fav, pin FROM sheets where need_sync = 1 and need_sync_content <> 1 and need_sync_content <> 4");
        Set lockedGuids = Database.getLockedGuids();
        String[] strArr;
        // Locked sheets are left out with one placeholder each: three locked guids add " and guid
        // not in (?,?,?)", with the guids bound as arguments.
        if (lockedGuids != null && !lockedGuids.isEmpty()) {
            sb.append(" and guid not in (");
            strArr = (String[]) lockedGuids.toArray(new String[0]);
            for (int i = 0; i < strArr.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
            }
            sb.append(")");
        } else {
            strArr = null;
        }
        dbLock5.lock();
        ArrayList query6;
        try {
            query6 = database5.query(sb.toString(), strArr);
        } finally {
            dbLock5.unlock();
        }
        ArrayList changedSheets;
        if (!query6.isEmpty()) {
            changedSheets = new ArrayList();
            for (Object row : query6) {
                ArrayList arrayList7 = (ArrayList) row;
                // fav and pin are normalised to "1" or "0".
                boolean fav = Database.isTrue((String) arrayList7.get(5));
                boolean pin = Database.isTrue((String) arrayList7.get(6));
                HashMap hashMap5 = new HashMap();
                hashMap5.put("local_id", (String) arrayList7.get(0));
                hashMap5.put("usn", (String) arrayList7.get(1));
                hashMap5.put("directory_local_id", (String) arrayList7.get(2));
                hashMap5.put("history_directory_local_id", (String) arrayList7.get(3));
                hashMap5.put("sort", (String) arrayList7.get(4));
                hashMap5.put("fav", fav ? "1" : "0");
                hashMap5.put("pin", pin ? "1" : "0");
                // The tag ids come from the database as a string and are turned into a JSON array
                // below.
                hashMap5.put("tag_local_ids", database5.getTagIds((String) arrayList7.get(0)));
                changedSheets.add(hashMap5);
            }
        } else {
            changedSheets = null;
        }
        if (changedSheets != null && !changedSheets.isEmpty()) {
            SheetKey acquireSession6 = acquireSession(currentSession);
            if (acquireSession6 != null) {
                ArrayList copyMaps2 = copyMaps(changedSheets);
                ApiClient apiClient = ApiClient.getInstance();
                String token = acquireSession6.token;
                AckHandler handler = new AckHandler(this, acquireSession6, copyMaps2, 3);
                if (TextUtils.isEmpty(token)) {
                    handler.ackSheetMetadata(null, null, false);
                    return;
                }
                JSONArray array = new JSONArray();
                for (Object item : copyMaps2) {
                    HashMap sheet = (HashMap) item;
                    JSONObject object = new JSONObject(sheet);
                    String tagIds = (String) sheet.get("tag_local_ids");
                    if (tagIds != null) {
                        try {
                            // Sent as a real JSON array. An invalid string is logged and left as
                            // the plain string.
                            object.put("tag_local_ids", new JSONArray(tagIds));
                        } catch (Exception e) {
                            Log.e("wm_APICaller", "Invalid tag_local_ids in sheet metadata", e);
                        }
                    }
                    array.put(object);
                }
                String data = array.toString();
                HashMap params = new HashMap();
                // The whole batch goes as one JSON array string in the data parameter.
                params.put("data", data);
                new HttpRequest("article/batch", token, params, null, new androidx.navigation.ui.d(apiClient, handler, token, 14)).requestV1();
            }
            return;
        }
        Database database6 = Database.getDatabase();
        DatabaseLock dbLock6 = database6.lock;
        dbLock6.lock();
        ArrayList query7;
        try {
            // Only one sheet with a negative version is handled per pass.
            query7 = database6.query("SELECT guid FROM sheets where version < 0 limit 1", null);
        } finally {
            dbLock6.unlock();
        }
        String str;
        if (!query7.isEmpty()) {
            str = (String) ((ArrayList) query7.get(0)).get(0);
        } else {
            str = null;
        }
        if (str != null && !TextUtils.isEmpty(str)) {
            // The sheet is downloaded again with a metadata slot (last argument true) rather than
            // a content slot.
            requestSheet(str, true, currentSession.generation, currentSession.userId, currentSession.token, true);
            return;
        }
        if (this.syncEmptyTrash) {
            long j4;
            synchronized (this.trashLock) {
                // The generation is read before the rows and passed to the callback, so the
                // callback can tell whether requestEmptyTrashSync ran again in the meantime.
                j4 = this.trashGeneration;
            }
            Database database7 = Database.getDatabase();
            ArrayList trashedSheets = new ArrayList();
            ArrayList trashedDirectories = new ArrayList();
            DatabaseLock dbLock7 = database7.lock;
            dbLock7.lock();
            try {
                ArrayList sheetRows = database7.query("SELECT guid FROM sheets WHERE need_sync = -2", null);
                for (Object row : sheetRows) {
                    ArrayList values = (ArrayList) row;
                    if (!values.isEmpty() && !TextUtils.isEmpty((CharSequence) values.get(0))) {
                        trashedSheets.add((String) values.get(0));
                    }
                }
                // Only directories marked can_delete are listed, and rows with an empty guid are
                // skipped in both lists.
                ArrayList directoryRows = database7.query("SELECT guid FROM " + "groups" + " WHERE need_sync = -2 AND can_delete = 1", null);
                for (Object row : directoryRows) {
                    ArrayList values = (ArrayList) row;
                    if (!values.isEmpty() && !TextUtils.isEmpty((CharSequence) values.get(0))) {
                        trashedDirectories.add((String) values.get(0));
                    }
                }
            } finally {
                dbLock7.unlock();
            }
            // The two lists go into a ReportSession that the callback receives.
            ReportSession reportSession = new ReportSession(11, trashedSheets, trashedDirectories, false);
            SheetKey acquireSession7 = acquireSession(currentSession);
            if (acquireSession7 != null) {
                ApiClient apiClient = ApiClient.getInstance();
                String token = acquireSession7.token;
                FragmentTaskCallback callback = new FragmentTaskCallback(this, acquireSession7, j4, reportSession);
                if (TextUtils.isEmpty(token)) {
                    callback.acknowledgeEmptyTrash(null, false);
                    return;
                }
                // The request itself sends no parameters.
                new HttpRequest("rubbish/delete", token, null, null, new androidx.navigation.ui.d(apiClient, callback, token, 9)).requestV1();
            }
            return;
        }
        // This last step takes a fresh session snapshot instead of the one read at the start of
        // the pass.
        SheetKey acquireSession8 = acquireSession(currentSession());
        if (acquireSession8 != null) {
            ApiClient apiClient = ApiClient.getInstance();
            String token = acquireSession8.token;
            SyncCallback2 callback = new SyncCallback2(this, acquireSession8);
            if (TextUtils.isEmpty(token)) {
                callback.pullAll(null, false);
                return;
            }
            new HttpRequest("alldata/directory/locked", token, null, null, new androidx.navigation.ui.d(apiClient, callback, token, 18)).requestV1();
        }
    }

    /**
     * One content pass. It uploads the first sheet whose content changed locally; failing that, it
     * requests up to three sheets whose content is missing, ordered by what the user is looking
     * at.
     */
    public final void syncSheetContent() {
        // A pending forceContentSync lets a pass start even while content requests are in flight.
        if (this.exclusiveRequests > 0 || (this.contentRequests > 0 && !this.forceContentSync)) {
            return;
        }
        // The interval is 10–12 seconds; a forced pass consumes the flag and uses 0.
        int nextInt = new Random().nextInt(3) + 10;
        if (this.forceContentSync) {
            this.forceContentSync = false;
            nextInt = 0;
        }
        // A pass goes ahead after one second unless the last round found nothing, in which case it
        // waits the full interval. Two seconds after a busy round it runs; five seconds after an
        // idle round with an 11-second interval it waits.
        if (!(nowSeconds() - this.lastContentSyncTime >= 1L && !this.contentIdle || nowSeconds() - this.lastContentSyncTime >= nextInt)) {
            return;
        }
        SheetKey currentSession = currentSession();
        if (currentSession == null) {
            return;
        }
        Database database = Database.getDatabase();
        DatabaseLock dbLock = database.lock;
        dbLock.lock();
        ArrayList query3;
        try {
            // These are sheets with local content changes, leaving out those whose need_sync is 2
            // or 3.
            query3 = database.query("SELECT guid, version_content, content, update_time, folder FROM sheets where need_sync_content = 1 and need_sync NOT IN (2, 3)", null);
        } finally {
            dbLock.unlock();
        }
        ArrayList changedContent;
        if (!query3.isEmpty()) {
            changedContent = new ArrayList();
            for (Object obj : query3) {
                ArrayList arrayList2 = (ArrayList) obj;
                // update_time is reformatted with the database's date format for modified_at.
                Date date = new Date(Database.parseTime((String) arrayList2.get(3)));
                String format = database.dateFormat.format(date);
                HashMap hashMap = new HashMap();
                hashMap.put("local_id", (String) arrayList2.get(0));
                hashMap.put("content_usn", (String) arrayList2.get(1));
                hashMap.put("content", (String) arrayList2.get(2));
                hashMap.put("modified_at", format);
                hashMap.put("directory_local_id", (String) arrayList2.get(4));
                changedContent.add(hashMap);
            }
        } else {
            changedContent = null;
        }
        if (changedContent != null && changedContent.size() > 0) {
            // The timestamp is set before the slot is acquired, so a refused slot still delays the
            // next pass.
            this.lastContentSyncTime = nowSeconds();
            HashMap hashMap2 = new HashMap((Map) changedContent.get(0));
            long j4 = currentSession.generation;
            String str4 = currentSession.userId;
            String str5 = currentSession.token;
            // Takes a content slot (false), which releaseSlot lowers again.
            if (acquireSlot(j4, str4, false)) {
                ApiClient apiClient = ApiClient.getInstance();
                AckTask ackTask = new AckTask(this, j4, str4, hashMap2, currentSession);
                if (!TextUtils.isEmpty(str4) && !TextUtils.isEmpty(str5)) {
                    HashMap hashMap3 = new HashMap(hashMap2);
                    String zipEncrypt = ApiClient.zipEncrypt(ApiClient.gzip((String) hashMap2.get("content")), str4);
                    if (TextUtils.isEmpty(zipEncrypt)) {
                        Log.e("wm_APICaller", "Refusing to update a sheet without a complete encoded body");
                        ackTask.applyAck(false, false, false, null);
                        return;
                    }
                    hashMap3.remove("content");
                    hashMap3.put("zip_content", zipEncrypt);
                    hashMap3.put("zip_md5", DisplayUtils.md5(zipEncrypt));
                    // The body is sent as raw JSON under the raw# parameter to a separate upload
                    // endpoint, through execute rather than requestV1.
                    String body = new JSONObject(hashMap3).toString();
                    HashMap params = new HashMap();
                    params.put("raw#", body);
                    new HttpRequest("", str5, params, null, new androidx.navigation.ui.d(apiClient, ackTask, str5, 12))
                            .execute("https://upload.notes.example/sheet", null);
                    return;
                }
                ackTask.applyAck(false, false, false, null);
            }
            return;
        }
        // No upload was waiting, so the download check below decides whether this pass counts as
        // idle.
        this.contentIdle = false;
        // While contentHasMore is set and the pass is not forced, downloads are skipped. Counts 1
        // to 10 only return; count 11 clears the flag and the count and returns; the pass after
        // that downloads.
        if (!this.forceContentSync && this.contentHasMore) {
            if (++this.contentHasMoreCount > 10) {
                this.contentHasMore = false;
                this.contentHasMoreCount = 0;
            }
            return;
        }
        Database database2 = Database.getDatabase();
        String str7 = DownloadState.getInstance().currentGroup;
        String currentGuid = DownloadState.getInstance().getCurrentSheet();
        DatabaseLock dbLock2 = database2.lock;
        dbLock2.lock();
        ArrayList arrayList;
        // The sheet currently open comes first, followed by every other sheet that is missing
        // content.
        if (!TextUtils.isEmpty(currentGuid)) {
            ArrayList query = database2.query("SELECT guid FROM sheets where need_sync_content = 2 and guid = ?", new String[]{currentGuid});
            arrayList = new ArrayList(query.size());
            for (Object obj2 : query) {
                arrayList.add((String) ((ArrayList) obj2).get(0));
            }
            ArrayList query2 = database2.query("SELECT guid FROM sheets where need_sync_content = 2 and guid <> ?", new String[]{currentGuid});
            for (Object obj3 : query2) {
                arrayList.add((String) ((ArrayList) obj3).get(0));
            }
        } else if (!TextUtils.isEmpty(str7) && !str7.equals("all") && !str7.equals("fav") && !str7.equals("search") && !str7.equals("1")) {
            ArrayList query = database2.query("SELECT guid FROM sheets where need_sync_content = 2 and folder = ? order by update_time DESC", new String[]{str7});
            arrayList = new ArrayList(query.size());
            for (Object obj4 : query) {
                arrayList.add((String) ((ArrayList) obj4).get(0));
            }
            ArrayList query2 = database2.query("SELECT guid FROM sheets where need_sync_content = 2 and folder <> ? order by update_time DESC", new String[]{str7});
            for (Object obj5 : query2) {
                arrayList.add((String) ((ArrayList) obj5).get(0));
            }
        } else {
            // In every other case, folder 2 gets priority the same way.
            ArrayList query = database2.query("SELECT guid FROM sheets where need_sync_content = 2 and folder = ? order by update_time DESC", new String[]{"2"});
            arrayList = new ArrayList(query.size());
            for (Object obj6 : query) {
                arrayList.add((String) ((ArrayList) obj6).get(0));
            }
            ArrayList query2 = database2.query("SELECT guid FROM sheets where need_sync_content = 2 and folder <> ? order by update_time DESC", new String[]{"2"});
            for (Object obj7 : query2) {
                arrayList.add((String) ((ArrayList) obj7).get(0));
            }
        }
        dbLock2.unlock();
        if (arrayList.size() > 0) {
            ExecutorUtil.execute2("main", new PreferenceUpdateTask(5));
            this.lastContentSyncTime = nowSeconds();
            // At most three downloads are requested per pass, each taking a content slot.
            int min = Math.min(3, arrayList.size());
            for (int i = 0; i < min; i++) {
                requestSheet((String) arrayList.get(i), false, currentSession.generation, currentSession.userId, currentSession.token, false);
            }
        } else {
            // With nothing missing, PreferenceUpdateTask(6) runs only if folder 2 holds items, and
            // the pass marks content as idle.
            if (Database.getDatabase().countFolderItems("2") > 0) {
                ExecutorUtil.execute2("main", new PreferenceUpdateTask(6));
            }
            this.contentIdle = true;
            this.lastContentSyncTime = nowSeconds();
        }
    }

    /**
     * Hands a task's result to a waiter. Only the first caller to find the flag true acts: it runs
     * runnable if the session is still current, and counts the latch down even when it is not, so
     * the waiter wakes. Once the waiter has given up and cleared the flag, nothing runs.
     */
    public final void runLatched(AtomicBoolean atomicBoolean, CountDownLatch countDownLatch, long j4, String str, Runnable runnable) {
        if (atomicBoolean.compareAndSet(true, false)) {
            if (isCurrentSession(j4, str) && runnable != null) {
                runnable.run();
            }
            countDownLatch.countDown();
        }
    }

    /**
     * Guards two outcomes with one counter. With z false, only the move from 0 to 1 runs
     * ActionRunnable. With z true, the counter becomes 2 and AttachmentAndAbstractTask runs with
     * the old value, unless that value was already 2. For example, starting at 0: false sets it to
     * 1 and runs; true then sees 1, runs and leaves 2; a further true sees 2 and does nothing.
     */
    public final void retryAttachment(String str, long j4, String str2, AtomicInteger atomicInteger, boolean z) {
        if (z) {
            int andSet = atomicInteger.getAndSet(2);
            if (andSet == 2) {
                return;
            } else {
                runIfNotPaused(j4, str2, new androidx.activity.AttachmentAndAbstractTask(andSet, this, 3, str));
                return;
            }
        }
        if (atomicInteger.compareAndSet(0, 1)) {
            runIfNotPaused(j4, str2, new ActionRunnable(this, str, atomicInteger, 7));
        }
    }

    /**
     * Empty keys are ignored. Otherwise UploadTask runs inside runIfNotPaused, that is,
     * synchronously under stateLock.
     */
    public final void enqueueRun(long j4, String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        runIfNotPaused(j4, str2, new UploadTask(this, str, 2));
    }

    /**
     * Runs AttachmentCheckTask and waits up to 45 seconds. The answer is the flag the task sets; a
     * timeout or a session change gives false.
     */
    public final boolean fetchWithTimeout(String str, long j4, String str2, String str3) {
        if (!isCurrentSession(j4, str2)) {
            return false;
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean atomicBoolean = new AtomicBoolean(true);
        AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
        ExecutorUtil.execute2(null, new AttachmentCheckTask(this, j4, str2, atomicBoolean, countDownLatch, str, str3, atomicBoolean2));
        if (!awaitLatch(countDownLatch, 45000L, j4, str2)) {
            atomicBoolean.set(false);
            return false;
        }
        return atomicBoolean2.get();
    }

    /**
     * Counts the job under stateLock before dispatching it, so syncAttachments already sees it. A
     * reset, an empty key or a stale session drops the job without counting it.
     */
    public final void enqueueKey(String str) {
        String str2;
        long j4;
        synchronized (this.stateLock) {
            str2 = UserAccount.getInstance().userId;
            if (str2 == null) {
                str2 = "";
            }
            j4 = this.generation.get();
            if (this.resetting || TextUtils.isEmpty(str) || !isCurrentSession(j4, str2)) {
                return;
            } else {
                this.attachmentTasks++;
            }
        }
        ExecutorUtil.execute2(null, new FileSyncTask(this, str, j4, str2, 3));
    }

    /**
     * Uses the same latch pattern as requestRemote with a 45-second limit. Returns the
     * EditorController the task stored, or null on timeout, on a session change or when none was
     * stored.
     */
    public final EditorController fetchAttachmentResult(String str, long j4, long j5, String str2, String str3) {
        if (!isCurrentSession(j5, str2)) {
            return null;
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean atomicBoolean = new AtomicBoolean(true);
        AtomicReference atomicReference = new AtomicReference();
        ExecutorUtil.execute2(null, new AttachmentFetchTask(this, j5, str2, atomicBoolean, countDownLatch, str, j4, str3, atomicReference));
        if (!awaitLatch(countDownLatch, 45000L, j5, str2)) {
            atomicBoolean.set(false);
            return null;
        }
        return (EditorController) atomicReference.get();
    }

    /**
     * Runs EditorRepairTask on the executor thread named for the scheduler.
     */
    public final void scheduleRun(long j4) {
        ExecutorUtil.execute2("app.notes.android.apischeduler_thread", new EditorRepairTask(this, j4, 0));
    }

    /**
     * Marks the attachment as synced, forgets its retry state under the same lock syncAttachments
     * reads it with, and notifies the cache.
     */
    public final void markAttachmentSynced(String str) {
        Database database = Database.getDatabase();
        DatabaseLock dbLock = database.lock;
        dbLock.lock();
        try {
            database.query("UPDATE attachments set need_sync = 0 WHERE key = ?", new String[]{str});
        } finally {
            dbLock.unlock();
        }
        synchronized (this.attachmentRetryTimes) {
            this.attachmentRetryTimes.remove(str);
            this.attachmentRetryCounts.remove(str);
        }
        AttachmentCache attachmentCache = AttachmentCache.getInstance();
        attachmentCache.forgetKey(str);
        attachmentCache.dispatchInsert(0, str);
    }

    /**
     * Gives back a metadata slot taken by acquireSession, clamping the counter at 0. A stale
     * session is ignored, since resetState already set the counter to zero for the new session.
     * With z4 set, a StateEventTask on main receives z and the call count.
     */
    public final void releaseUpload(SheetKey sheetKey, boolean z, boolean z4) {
        if (sheetKey == null) {
            return;
        }
        synchronized (this.stateLock) {
            if (!isCurrentSession(sheetKey.generation, sheetKey.userId)) {
                return;
            }
            this.metadataRequests = Math.max(0, this.metadataRequests - 1);
        }
        if (z4) {
            long j5 = sheetKey.generation;
            String str = sheetKey.userId;
            long callCount = sheetKey.callCount;
            ExecutorUtil.execute2("main", new StateEventTask(callCount, j5, str, this, z));
        }
    }

    /**
     * Gives back a slot from acquireSlot, with z selecting metadata or content. Only a content
     * release records z4 as contentHasMore, resets the skip count when z4 is true, and posts a
     * StateEventTask; a metadata release returns without an event.
     */
    public final void releaseSlot(long j4, String str, boolean z, boolean z4, long j5) {
        synchronized (this.stateLock) {
            if (!isCurrentSession(j4, str)) {
                return;
            }
            if (z) {
                this.metadataRequests = Math.max(0, this.metadataRequests - 1);
                return;
            }
            this.contentRequests = Math.max(0, this.contentRequests - 1);
            this.contentHasMore = z4;
            if (z4) {
                this.contentHasMoreCount = 0;
            }
        }
        ExecutorUtil.execute2("main", new StateEventTask(j5, j4, str, this, z4));
    }

    /**
     * For a current session, lowers exclusiveRequests and records the retry time: 0 after success
     * (z true), otherwise ten seconds ahead. A TrustedTaskRunnable then runs on main with the key.
     */
    public final void releaseDirectory(SheetKey sheetKey, boolean z) {
        synchronized (this.stateLock) {
            if (sheetKey == null || !isCurrentSession(sheetKey.generation, sheetKey.userId)) {
                return;
            }
            this.exclusiveRequests = Math.max(0, this.exclusiveRequests - 1);
            this.exclusiveRetryTime = z ? 0L : nowSeconds() + 10L;
        }
        ExecutorUtil.execute2("main", new androidx.browser.trusted.TrustedTaskRunnable(22, this, sheetKey));
    }

    /**
     * Uses the same latch pattern with a 45-second limit. Runs UserFileTask and returns the
     * BindingResult it stored, or null on timeout or on a session change.
     */
    public final BindingResult fetchBinding(long j4, String str, String str2) {
        if (!isCurrentSession(j4, str)) {
            return null;
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicBoolean atomicBoolean = new AtomicBoolean(true);
        AtomicReference atomicReference = new AtomicReference();
        ExecutorUtil.execute2(null, new UserFileTask(this, j4, str, atomicBoolean, countDownLatch, str2, atomicReference));
        if (!awaitLatch(countDownLatch, 45000L, j4, str)) {
            atomicBoolean.set(false);
            return null;
        }
        return (BindingResult) atomicReference.get();
    }
}
