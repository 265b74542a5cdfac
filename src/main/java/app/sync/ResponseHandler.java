/*
 * Serves two unrelated roles chosen by constructor. The scheduler form fills onResponse, target
 * and params, and it handles tag-sync replies and new-folder acknowledgements, releasing the
 * directory or the upload through the SyncScheduler. The callback forms leave those fields null
 * and only answer onResult. Each form must only receive its own callbacks, since the other form's
 * fields are null.
 */
package app.sync;

import android.util.Log;

import app.api.ApiClient;
import app.editor2.TagManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Callback for a tag sync request. It ignores replies from a stale session and decides which flag
 * the directory is released with. Built with a ResultCallback instead, it tells that callback
 * whether an account request succeeded: 0 "activity/tips/code", 1 "user/cancellation", 2
 * "relieve/mail", and "user/logout" (one-argument constructor).
 */
public final class ResponseHandler implements ResponseCallback, ResultListener2 {
    public final SyncScheduler onResponse;
    public final SheetKey target;
    public final HashMap params;
    public final int kind;
    public final ResultCallback callback;

    public ResponseHandler(SyncScheduler onResponse, SheetKey target, HashMap params) {
        this.onResponse = onResponse;
        this.target = target;
        this.params = params;
        // -1 marks the scheduler form, whose callback is null.
        this.kind = -1;
        this.callback = null;
    }

    // The client argument is not kept; requests reach it through ApiClient.getInstance().
    public ResponseHandler(ApiClient client, ResultCallback callback, int kind) {
        this.onResponse = null;
        this.target = null;
        this.params = null;
        this.kind = kind;
        this.callback = callback;
    }

    public ResponseHandler(ResultCallback callback) {
        this(null, callback, 3);
    }

    @Override
    public void onResult(int code, String message, Object data) {
        // The logout answer comes after the token was dropped, so it does not ask to sign in again.
        if (kind != 3) {
            ApiClient.handleAuthError(code);
        }
        // True only for code 200 with the message exactly "success"; 200 with any other message
        // reports false.
        callback.onResult(code == 200 && "success".equals(message));
    }

    @Override
    public void onResponse(boolean ok, int statusCode, JSONObject json) {
        SyncScheduler manager = this.onResponse;
        SheetKey handle = this.target;
        HashMap pendingTag = this.params;
        if (!manager.isCurrentSession(handle.generation, handle.userId)) return;
        // 404/405 (also reported negated) mean the endpoint is not available
        boolean endpointMissing = statusCode == 404 || statusCode == 405 || statusCode == -404 || statusCode == -405;
        if (ok) {
            HashMap tagMap = SyncScheduler.toMap(json);
            // A reply that does not convert to a map, or a task refused by runIfActive, releases
            // with false and skips the tag refresh.
            if (tagMap == null || !manager.runIfActive(handle, new TagSyncTask(tagMap, pendingTag, 2))) {
                manager.releaseDirectory(handle, false);
                return;
            }
            TagManager.getInstance().refreshTagsAsync(true);
        } else if ((statusCode == 400 || statusCode == 409) && json != null) {
            HashMap bodyMap = ApiClient.parseStringMap(json);
            // The PreferenceTask runs only if the body has order_usn, but lastPullTime is reset
            // either way.
            if (bodyMap.containsKey("order_usn")) {
                manager.runIfActive(handle, new PreferenceTask(bodyMap, 1));
            }
            manager.lastPullTime = 0L;
        } else if (statusCode == 400) {
            manager.lastPullTime = 0L;
        } else if (endpointMissing) {
            manager.contentSyncDue = false;
        }
        // True when ok, on 409, or when the endpoint is missing; for example, 500 or 400 gives
        // false and -405 gives true.
        boolean retry = !(!ok && statusCode != 409 && !endpointMissing);
        manager.releaseDirectory(handle, retry);
    }

    public void ackNewFolder(ArrayList foldersResult, boolean success) {
        HashMap pendingTag = this.params;
        SheetKey handle = this.target;
        SyncScheduler manager = this.onResponse;
        if (manager.isCurrentSession(handle.generation, handle.userId)) {
            // The flag turns false only for a successful reply that carries a folder list.
            boolean failureHandled = true;
            if (success && foldersResult != null) {
                failureHandled = false;
            }
            if (!failureHandled) {
                try {
                    try {
                        ArrayList tagList = new ArrayList();
                        // The single pending tag map is wrapped in a list so that Section mode 0
                        // gets the same list form as the folder update in AckHandler.onResult.
                        tagList.add(pendingTag);
                        if (!manager.runIfActive(handle, new Section(foldersResult, tagList, 0))) {
                            failureHandled = false;
                        }
                    } catch (RuntimeException e) {
                        failureHandled = true;
                        Log.e("wm_APIScheduler", "Failed to apply new-folder acknowledgement", e);
                    }
                } catch (Throwable e) {
                    manager.releaseUpload(handle, failureHandled, false);
                    throw e;
                }
            }
            manager.releaseUpload(handle, failureHandled, false);
        }
    }
}
