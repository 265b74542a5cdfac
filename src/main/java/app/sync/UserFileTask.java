/*
 * Starts the user file list request for a sync session and makes sure the latch-guarded completion
 * runs on every early exit. A stale session, a failure to get the API client or an exception while
 * building the request each end the task through runLatched with a null result. An empty guid ends
 * it through LoginCallback.onFileList with failure. Otherwise the response goes to a LoginCallback
 * that shares the guard, latch and result reference.
 */
package app.sync;

import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;

/**
 * Requests the user's file list for a sync session; every failure path is finished through runLatched.
 */
public final class UserFileTask implements Runnable {
    /**
     * Shared with runLatched and LoginCallback along with latch and result, so whichever path
     * finishes uses the same guard.
     */
    public final AtomicBoolean done;
    public final SyncScheduler editor;
    public final CountDownLatch latch;
    public final AtomicReference result;
    public final long timestamp;
    public final String guid;
    public final String context;

    public UserFileTask(SyncScheduler editor, long timestamp, String context,
                        AtomicBoolean releaseGuard, CountDownLatch latch,
                        String guid, AtomicReference resultRef) {
        this.editor = editor;
        this.timestamp = timestamp;
        this.context = context;
        this.done = releaseGuard;
        this.latch = latch;
        this.guid = guid;
        this.result = resultRef;
    }

    @Override
    public final void run() {
        String guid = this.guid;
        AtomicReference result = this.result;
        SyncScheduler editor = this.editor;
        long timestamp = this.timestamp;
        String context = this.context;

        boolean isCurrent = editor.isCurrentSession(timestamp, context);
        AtomicBoolean releaseGuard = this.done;
        CountDownLatch latch = this.latch;
        if (!isCurrent) {
            editor.runLatched(releaseGuard, latch, timestamp, context, null);
            return;
        }

        ApiClient apiClient;
        try {
            apiClient = ApiClient.getInstance();
        } catch (RuntimeException e) {
            editor.runLatched(releaseGuard, latch, timestamp, context, null);
            return;
        }

        try {
            LoginCallback callback = new LoginCallback(editor, releaseGuard, latch, timestamp, context, result);
            apiClient.getClass();
            if (TextUtils.isEmpty(guid)) {
                callback.onFileList(null, false);
            } else {
                new HttpRequest("user/file", guid, null, new androidx.navigation.ui.d(apiClient, callback, guid, 21)).requestV1();
            }
        } catch (RuntimeException ignored) {
            // An exception while building or sending the request ends the task the same way a
            // stale session does.
            editor.runLatched(releaseGuard, latch, timestamp, context, null);
        }
    }
}
