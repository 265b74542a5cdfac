package app.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands the answer of one attachment request back to the sync thread that waits on latch: the
 * result is stored through SyncScheduler.runLatched, so an answer that comes after the wait gave
 * up (flag cleared) or after the session changed is dropped. result is the AtomicReference or
 * AtomicBoolean the waiting thread reads.
 */
public final class LoginCallback implements ResultCallback {
    public final SyncScheduler task;
    public final AtomicBoolean flag;
    public final CountDownLatch latch;
    public final long sequence;
    public final String key;
    public final Object resultRef;

    public LoginCallback(SyncScheduler task, AtomicBoolean flag, CountDownLatch latch, long sequence, String key, Object resultRef) {
        this.task = task;
        this.flag = flag;
        this.latch = latch;
        this.sequence = sequence;
        this.key = key;
        this.resultRef = resultRef;
    }

    private static long toLong(HashMap map, String name) {
        try {
            return Long.parseLong((String) map.get(name));
        } catch (Exception e) {
            return 0L;
        }
    }

    /** "file" with is_delete: whether the server let the file go. */
    @Override
    public void onResult(boolean success) {
        AtomicBoolean result = (AtomicBoolean) this.resultRef;
        task.runLatched(flag, latch, sequence, key, () -> result.set(success));
    }

    /** "file" with url and size: how many bytes of the file the server already holds. */
    public void onFileState(HashMap map, boolean success) {
        boolean ok = success && map != null;
        task.runLatched(flag, latch, sequence, key, new EditorController((AtomicReference) resultRef, ok,
                ok ? toLong(map, "position") : 0L, ok ? toLong(map, "size") : 0L));
    }

    /**
     * One chunk sent to upload.app.example/file: whether it was taken, whether the file is now
     * complete, whether the account has no room for it (413), whether the server refused the
     * chunk, and whether the request failed before an answer came.
     */
    public void onChunkSent(HashMap map, int code, boolean success) {
        boolean ok = success && map != null;
        boolean complete = ok && ("1".equals(map.get("exists")) || toLong(map, "position") >= toLong(map, "size"));
        task.runLatched(flag, latch, sequence, key, new UploadRunnable((AtomicReference) resultRef, ok, complete,
                code == -413 || code == 413, !ok && code > 0 && code != 413, code == -100));
    }

    /** "user/file": the files the account holds on the server. */
    public void onFileList(ArrayList files, boolean success) {
        BindingResult result = new BindingResult();
        result.success = success && files != null;
        result.items = files;
        AtomicReference ref = (AtomicReference) this.resultRef;
        task.runLatched(flag, latch, sequence, key, () -> ref.set(result));
    }
}
