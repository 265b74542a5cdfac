/*
 * Completes the attachment upload for id by calling SyncScheduler.finishAttachmentUpload with a
 * null descriptor.
 */
package app.sync;


public final class MetaApplyTask implements Runnable {
    public final int mode;
    public final SyncScheduler scheduler;
    public final String id;
    public final CallbackResult callback;
    public final CallbackResult doneCallback;

    public MetaApplyTask(SyncScheduler scheduler, String id, CallbackResult callback, CallbackResult doneCallback, int mode) {
        this.mode = mode;
        this.scheduler = scheduler;
        this.id = id;
        this.callback = callback;
        this.doneCallback = doneCallback;
    }

    @Override
    public final void run() {
        // Mode 0 passes true as the flag and every other mode passes false; both forward callback
        // and doneCallback unchanged.
        switch (this.mode) {
            case 0:
                SyncScheduler.finishAttachmentUpload(this.scheduler, null, this.id, this.callback, true, this.doneCallback);
                return;
            default:
                SyncScheduler.finishAttachmentUpload(this.scheduler, null, this.id, this.callback, false, this.doneCallback);
                return;
        }
    }
}
