package app.sync;

/**
 * Finishes one sheet download once its body has been applied on the sheet thread: the scheduler's
 * request slot is released, marked as failed when the body could not be applied.
 */
public final class LocalSaveTask implements ResultCallback {
    public final long generation;
    public final long token;
    public final String requestKey;
    public final SyncScheduler scheduler;
    public final boolean fullRefresh;

    public LocalSaveTask(long generation, long token, String requestKey, SyncScheduler scheduler, boolean fullRefresh) {
        this.generation = generation;
        this.token = token;
        this.requestKey = requestKey;
        this.scheduler = scheduler;
        this.fullRefresh = fullRefresh;
    }

    @Override
    public final void onResult(boolean success) {
        scheduler.releaseSlot(generation, requestKey, fullRefresh, !success, token);
    }
}
