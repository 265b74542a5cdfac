/*
 * Performs one upload call for the sync session named by generation and requestKey. A task whose
 * session is no longer current skips the network and calls runLatched with null. Otherwise
 * ApiClient.uploadFile gets a LoginCallback that carries the same done flag, latch and result
 * holder.
 */
package app.sync;

import app.api.ApiClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FetchTask implements Runnable {
    public final SyncScheduler scheduler;
    public final long generation;
    public final String requestKey;
    public final AtomicBoolean done;
    public final CountDownLatch latch;
    public final String kind;
    public final String itemId;
    public final long start;
    public final long end;
    public final String extra;
    public final AtomicReference result;

    public FetchTask(SyncScheduler scheduler, long generation, String requestKey, AtomicBoolean done, CountDownLatch latch, String kind, String itemId, long start, long end, String extra, AtomicReference result) {
        this.scheduler = scheduler;
        this.generation = generation;
        this.requestKey = requestKey;
        this.done = done;
        this.latch = latch;
        this.kind = kind;
        this.itemId = itemId;
        this.start = start;
        this.end = end;
        this.extra = extra;
        this.result = result;
    }

    @Override
    public final void run() {
        String kind = this.kind;
        String itemId = this.itemId;
        long start = this.start;
        long end = this.end;
        String extra = this.extra;
        AtomicReference result = this.result;
        SyncScheduler scheduler = this.scheduler;
        long generation = this.generation;
        String requestKey = this.requestKey;
        boolean current = scheduler.isCurrentSession(generation, requestKey);
        AtomicBoolean done = this.done;
        CountDownLatch latch = this.latch;
        if (!current) {
            scheduler.runLatched(done, latch, generation, requestKey, null);
            return;
        }
        try {
            ApiClient.getInstance().uploadFile(kind, itemId, start, end, extra, new LoginCallback(scheduler, done, latch, generation, requestKey, result));
            return;
        } catch (RuntimeException e) {
            scheduler.runLatched(done, latch, generation, requestKey, new androidx.constraintlayout.helper.widget.a_2(22, result));
            return;
        }
    }
}
