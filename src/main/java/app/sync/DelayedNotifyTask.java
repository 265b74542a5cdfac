package app.sync;

/**
 * Finishes an attachment sync step and, unless forced, schedules the next run of the session.
 */
public final class DelayedNotifyTask implements Runnable {
    public final SyncScheduler editor;
    /**
     * When force is true, the step finishes without scheduling another run.
     */
    public final boolean force;
    public final String key;
    public final long timestamp;

    public DelayedNotifyTask(SyncScheduler editor, long timestamp, String key, boolean force) {
        this.editor = editor;
        this.timestamp = timestamp;
        this.key = key;
        this.force = force;
    }

    @Override
    public final void run() {
        SyncScheduler editor = this.editor;
        boolean force = this.force;
        com.google.android.material.internal.b callback = new com.google.android.material.internal.b(editor, force, 7);
        long timestamp = this.timestamp;
        String key = this.key;
        // The next run is scheduled only when the callback was accepted and force is false. The
        // delay of 300000 ms is five minutes, and the task then checks the session again.
        if (editor.runIfNotPaused(timestamp, key, callback) && !force) {
            // Runs the session step again after five minutes
            UiHandler.postDelayed(new SyncTask2(editor, timestamp, key, 0), 300000L);
        }
    }
}
