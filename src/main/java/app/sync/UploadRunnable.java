/*
 * Carries the five flags of one chunk's outcome. When run, it wraps them in a RemoteResult set
 * into the shared reference. LoginCallback hands it to SyncScheduler.runLatched, which drops it
 * when the wait has ended.
 */
package app.sync;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores the outcome of one attachment chunk (see RemoteResult) where the waiting upload reads it.
 */
public final class UploadRunnable implements Runnable {
    public final AtomicReference resultRef;
    public final boolean success;
    public final boolean complete;
    public final boolean quotaExceeded;
    public final boolean rejected;
    public final boolean failed;

    public UploadRunnable(AtomicReference resultRef, boolean success, boolean complete, boolean quotaExceeded, boolean rejected, boolean failed) {
        this.resultRef = resultRef;
        this.success = success;
        this.complete = complete;
        this.quotaExceeded = quotaExceeded;
        this.rejected = rejected;
        this.failed = failed;
    }

    @Override
    public final void run() {
        // Each run sets a new RemoteResult in place of any earlier value.
        this.resultRef.set(new RemoteResult(success, complete, quotaExceeded, rejected, failed));
    }
}
