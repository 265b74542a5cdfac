/*
 * Serves as the downloadArticle callback in SheetCallback's default branch. Both onResponse and
 * onLoaded drop results for a session that is no longer current. Otherwise each ends by calling
 * releaseDirectory on the owning scheduler.
 */
package app.sync;

import java.util.HashMap;

import org.json.JSONObject;

import app.editor2.SheetStore;
import app.editor2.TagManager;

public final class SyncCallback implements ResponseCallback, MapListener {
    public final String sheetGuid;

    public final SyncScheduler owner;

    public final SheetKey item;

    public SyncCallback(SyncScheduler syncScheduler, SheetKey key, String guid) {
        super();
        owner = syncScheduler;
        item = key;
        sheetGuid = guid;
    }

    @Override
    public void onResponse(boolean success, int code, JSONObject response) {
        SyncScheduler syncScheduler = owner;
        SheetKey key = item;
        String guid = sheetGuid;
        if (syncScheduler.isCurrentSession(key.generation, key.userId)) {
            // A 404 is treated like success here: both queue SyncTask kind 9, refresh tags, reset
            // lastMetadataSyncTime and release with true.
            boolean handled = success || code == 404;
            if (handled) {
                syncScheduler.runIfActive(key, new SyncTask(guid, 9));
                TagManager.getInstance().refreshTagsAsync(true);
                syncScheduler.lastMetadataSyncTime = 0;
            } else if (code == 400) {
                HashMap map = SyncScheduler.toMap(response);
                if (map != null && map.containsKey("usn")) {
                    syncScheduler.runIfActive(key, new TagSyncRunnable(map, guid, 2));
                } else {
                    syncScheduler.lastPullTime = 0;
                }
            }
            syncScheduler.releaseDirectory(key, handled);
        }
    }

    @Override
    public void onLoaded(boolean success, final HashMap hashMap) {
        long sessionId = item.generation;
        String accountId = item.userId;
        SyncScheduler syncScheduler = owner;
        if (!syncScheduler.isCurrentSession(sessionId, accountId)) {
            return;
        }
        if (success && hashMap != null) {
            final boolean[] applied = new boolean[] { false };
            // The one-element array lets the task report whether it applied the map, and a
            // follow-up sync is scheduled only then. SyncTask kind 0 is posted whenever the task
            // is accepted.
            if (syncScheduler.runIfActive(item, new androidx.browser.trusted.TrustedTaskRunnable(17, applied, hashMap))) {
                if (applied[0]) {
                    SheetStore.getInstance().scheduleSync(false, null);
                }
                ExecutorUtil.execute2("main", new SyncTask(sheetGuid, 0));
            }
        }
        // Releases with the load's success flag, even when the task was rejected.
        syncScheduler.releaseDirectory(item, success);
    }
}
