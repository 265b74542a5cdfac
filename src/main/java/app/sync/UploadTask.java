/*
 * Records attachment upload outcomes on a SyncScheduler by mode. Mode 0 notes that uploads are
 * limited, mode 1 marks id synced, and any other mode schedules a retry.
 */
package app.sync;

public final class UploadTask implements Runnable {
    public final int mode;
    public final SyncScheduler scheduler;
    public final String id;

    public UploadTask(SyncScheduler scheduler, String id, int mode) {
        this.mode = mode;
        this.scheduler = scheduler;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                SyncScheduler syncScheduler = this.scheduler;
                String id = this.id;
                // The limit time is kept in memory and saved as the upload_limited setting, and
                // then the database and the attachment cache are told about id.
                syncScheduler.uploadLimitedTime = SyncScheduler.nowSeconds();
                Database.getInstance().saveSetting(String.valueOf(syncScheduler.uploadLimitedTime), "upload_limited");
                Database.getInstance().onUploadLimited(id);
                AttachmentCache.getInstance().onUploadLimited(id);
                return;
            }
            case 1:
                this.scheduler.markAttachmentSynced(this.id);
                return;
            default: {
                SyncScheduler syncScheduler = this.scheduler;
                String id = this.id;
                // Both maps change under the attachmentRetryTimes monitor, so a count and its
                // retry time stay consistent.
                synchronized (syncScheduler.attachmentRetryTimes) {
                    // Count 0 waits 30 s, 3 waits 240 s and 5 waits 960 s. From 6 on, 1920 is
                    // capped to 1800, and the capped shift keeps large counts from overflowing.
                    int intValue = ((Integer) syncScheduler.attachmentRetryCounts.getOrDefault(id, 0)).intValue();
                    // exponential backoff: 30s doubled per retry, capped at 30 minutes
                    long delay = Math.min(30 * (1 << Math.min(intValue, 6)), 1800);
                    syncScheduler.attachmentRetryCounts.put(id, Integer.valueOf(intValue + 1));
                    syncScheduler.attachmentRetryTimes.put(id, SyncScheduler.nowSeconds() + delay);
                }
                return;
            }
        }
    }
}
