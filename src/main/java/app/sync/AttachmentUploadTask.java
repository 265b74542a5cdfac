package app.sync;

import android.util.Base64;

import java.io.File;

/**
 * Uploads one attachment (need_sync = 1) for a sync session, or downloads it when this device
 * does not hold it. "file" tells how much of it the server already holds; the rest goes up in
 * chunks to upload.app.example/file. A complete upload marks the row synced; no room on the
 * account (413) records the upload limit; any other failure retries the key later. The attachment
 * slot taken by syncAttachments is given back at the end.
 */
public final class AttachmentUploadTask implements Runnable {
    // Bytes per chunk; each goes up Base64-encoded in one JSON body.
    public static final int CHUNK_SIZE = 512 * 1024;

    public final SyncScheduler scheduler;
    public final String key;
    public final long generation;
    public final String userId;
    public final String token;

    public AttachmentUploadTask(SyncScheduler scheduler, String key, long generation, String userId, String token) {
        this.scheduler = scheduler;
        this.key = key;
        this.generation = generation;
        this.userId = userId;
        this.token = token;
    }

    @Override
    public final void run() {
        SyncScheduler scheduler = this.scheduler;
        if (AttachmentCache.getInstance().getOriginal(key) == null) {
            // An image another device added (AttachmentCache.markNeedSync) is not here: it comes
            // down from the file host instead, and that step gives the slot back.
            new FileSyncTask(scheduler, key, generation, userId, 3).run();
            return;
        }
        boolean complete = false;
        boolean quotaExceeded = false;
        try {
            File file = AttachmentCache.getInstance().getOriginal(key);
            // It goes up as the other devices download it (FileSyncTask 3): a zip locked by the account.
            byte[] bytes = file != null ? DisplayUtils.zip(FileCache.readBytes(file), key, DisplayUtils.extensionOf(userId)) : null;
            if (bytes == null || !scheduler.isCurrentSession(generation, userId)) {
                return;
            }
            EditorController state = scheduler.fetchAttachmentResult(key, bytes.length, generation, userId, token);
            if (state == null || !state.success) {
                return;
            }
            long position = Math.max(0L, state.position);
            complete = position >= bytes.length;
            while (!complete) {
                int count = (int) Math.min(CHUNK_SIZE, bytes.length - position);
                String content = Base64.encodeToString(bytes, (int) position, count, Base64.NO_WRAP);
                RemoteResult result = scheduler.requestRemote(key, content, position, bytes.length, generation, userId, token);
                if (result == null || !result.success) {
                    quotaExceeded = result != null && result.quotaExceeded;
                    break;
                }
                position += count;
                complete = result.complete || position >= bytes.length;
            }
        } finally {
            if (complete) {
                scheduler.runIfNotPaused(generation, userId, () -> scheduler.markAttachmentSynced(key));
            } else if (quotaExceeded) {
                scheduler.runIfNotPaused(generation, userId, new UploadTask(scheduler, key, 0));
            } else {
                scheduler.runIfNotPaused(generation, userId, new UploadTask(scheduler, key, 2));
            }
            scheduler.scheduleRun(generation);
        }
    }
}
