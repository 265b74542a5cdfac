/*
 * Runnable that asks ApiClient to delete the file at path and passes an AckTask carrying the same
 * scheduler, path, sequence, key and counter for the reply. If SyncScheduler.isCurrentSession
 * rejects sequence and key, if ApiClient.getInstance throws, or if deleteFile throws, it calls
 * retryAttachment with those values and false.
 */
package app.sync;

import app.api.ApiClient;

import java.util.concurrent.atomic.AtomicInteger;

public final class DeferredUploadTask implements Runnable {
    public final SyncScheduler owner;
    public final long sequence;
    public final String key;
    public final String path;
    public final AtomicInteger counter;
    public final String tag;

    public DeferredUploadTask(final SyncScheduler owner, final long sequence, final String key, final String path, final AtomicInteger counter, final String tag) {
        this.owner = owner;
        this.sequence = sequence;
        this.key = key;
        this.path = path;
        this.counter = counter;
        this.tag = tag;
    }

    @Override
    public final void run() {
        // tag is what goes to deleteFile as the file argument, while key is checked with sequence
        // against the scheduler's session.
        String file = this.tag;
        SyncScheduler scheduler = this.owner;
        long u = this.sequence;
        String tag = this.key;
        if (!scheduler.isCurrentSession(u, tag)) {
            scheduler.retryAttachment(this.path, u, tag, this.counter, false);
            return;
        }
        ApiClient client;
        try {
            client = ApiClient.getInstance();
        } catch (final RuntimeException e) {
            scheduler.retryAttachment(this.path, u, tag, this.counter, false);
            return;
        }
        try {
            client.deleteFile(this.path, file, new AckTask(scheduler, this.path, u, tag, this.counter));
        } catch (final RuntimeException e) {
            scheduler.retryAttachment(this.path, u, tag, this.counter, false);
            return;
        }
    }
}
