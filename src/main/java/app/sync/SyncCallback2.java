/*
 * Continues one sync session's request chain, and ignores every callback once the session given by
 * the context's generation and user id is no longer current. pullAll hands received groups to the
 * group manager with two new callbacks of this class. pushAll sends local sheet versions to the
 * article endpoint with a SheetSyncCallback. onResponse applies tag changes and releases the
 * directory step. Failures reset lastMetadataSyncTime to zero and release the upload.
 */
package app.sync;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient;
import app.editor2.GroupManager;
import app.editor2.TagManager;
import app.ui.TagSyncTask;

/**
 * Handles the responses of one sync session's tag, group and sheet requests.
 */
public final class SyncCallback2 implements ResponseCallback {
    public final SheetKey context;
    public final SyncScheduler editor;

    public SyncCallback2(SyncScheduler editor, SheetKey context) {
        this.editor = editor;
        this.context = context;
    }

    @Override
    public void onResponse(boolean success, int statusCode, JSONObject json) {
        if (!editor.isCurrentSession(context.generation, context.userId)) {
            return;
        }

        boolean ok = false;
        if (success && json != null) {
            JSONArray tagsJson = json.optJSONArray("tags");
            JSONArray deletedTagsJson = json.optJSONArray("deleted_tags");
            ArrayList<HashMap<String, String>> tags = tagsJson == null
                    ? new ArrayList<>() : ApiClient.parseObjectArray(tagsJson);
            ArrayList<HashMap<String, String>> deletedTags = deletedTagsJson == null
                    ? new ArrayList<>() : ApiClient.parseObjectArray(deletedTagsJson);

            // A null parse result leaves ok false, so the directory is released as failed.
            if (tags != null && deletedTags != null) {
                boolean hasOrderUsn = json.has("order_usn") && !json.isNull("order_usn");
                int orderUsn = json.optInt("order_usn", 0);
                // The one-element array lets TagSyncTask report whether any tag changed.
                boolean[] changed = new boolean[]{false};
                ok = editor.runIfActive(context, new TagSyncTask(hasOrderUsn, orderUsn, changed, tags, deletedTags));

                if (ok) {
                    if (changed[0]) {
                        TagManager.getInstance().refreshTagsAsync(true);
                        editor.lastMetadataSyncTime = 0;
                    }
                    editor.lastPullTime = SyncScheduler.nowSeconds();
                }
            }
        }

        // The directory step is always released, counting as a success only if the request and the
        // tag update both succeeded.
        editor.releaseDirectory(context, success && ok);
    }

    public void pullAll(ArrayList<HashMap<String, String>> groups, boolean success) {
        if (!editor.isCurrentSession(context.generation, context.userId)) {
            return;
        }

        if (success && groups != null) {
            // The metadata time is stamped before the groups are applied.
            editor.lastMetadataSyncTime = SyncScheduler.nowSeconds();
            GroupManager.getInstance().updateGroups(groups,
                    new SyncCallback2(editor, context),
                    new SyncCallback2(editor, context));
        } else {
            editor.lastMetadataSyncTime = 0;
            editor.releaseUpload(context, true, true);
        }
    }
    public void pushAll(boolean success) {
        if (!editor.isCurrentSession(context.generation, context.userId)) {
            return;
        }

        if (!success) {
            editor.lastMetadataSyncTime = 0;
            editor.releaseUpload(context, true, true);
            return;
        }

        if (!editor.isCurrentSession(context.generation, context.userId)) {
            return;
        }
        // While content requests are still open, the upload is released early with flags false and
        // true, and no sheet versions are sent.
        if (editor.contentRequests != 0) {
            editor.releaseUpload(context, false, true);
            return;
        }

        boolean sheetsPaused = !editor.initialSync;
        // Until the first full download of the session is done, an empty list is sent (the server
        // answers every sheet) and skipLocal is true.
        boolean skipLocal = !sheetsPaused;
        ArrayList<HashMap<String, String>> payload;
        if (!sheetsPaused) {
            payload = new ArrayList<>();
        } else {
            // Versions of the sheets that still need syncing
            Database database = Database.getInstance();
            DatabaseLock lock = database.lock;
            lock.acquire();
            // Rows with need_sync of zero or more are sent, and each row becomes a local_id, usn
            // and content_usn entry.
            ArrayList<ArrayList<String>> rows = database.rawQuery("SELECT guid, version, version_content FROM sheets where need_sync >= 0",
                    null);
            lock.release();
            payload = new ArrayList<>();
            if (!rows.isEmpty()) {
                int n = rows.size();
                int i = 0;
                while (i < n) {
                    ArrayList<String> row = rows.get(i);
                    i++;
                    HashMap<String, String> item = new HashMap<>();
                    item.put("local_id", row.get(0));
                    item.put("usn", row.get(1));
                    item.put("content_usn", row.get(2));
                    payload.add(item);
                }
            }
        }
        ApiClient apiClient = ApiClient.getInstance();
        String articleId = context.token;
        SheetSyncCallback callback = new SheetSyncCallback(editor, context, skipLocal);
        // Without a token the callback is told of failure directly, and no request is made.
        if (TextUtils.isEmpty(articleId)) {
            callback.onSheetResponse(false, null);
            return;
        }
        String data = new JSONArray(payload).toString();
        HashMap<String, String> params = new HashMap<>();
        // Larger payloads are sent compressed when compression succeeds
        if (payload.size() >= 5) {
            String zipped = ApiClient.gzip(data);
            if (!TextUtils.isEmpty(zipped)) {
                params.put("zip_data", zipped);
            } else {
                params.put("data", data);
            }
        } else {
            params.put("data", data);
        }
        new HttpRequest("alldata/article", articleId, params, null, new androidx.navigation.ui.d(apiClient, callback, articleId, 8)).requestV1();
    }
    public boolean isActive() {
        return editor.isCurrentSession(context.generation, context.userId);
    }
}
