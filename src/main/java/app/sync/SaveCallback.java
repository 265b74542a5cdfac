/*
 * Receives the server's answer to a sheet save. It either hands the returned map to a background
 * task on the sheet thread or releases the scheduler slot. generation and requestKey decide
 * whether the answer still belongs to the live session, and token and fullRefresh pass on to
 * whichever step runs.
 */
package app.sync;

import app.ui.BackgroundTask;
import app.ui.FragmentRefreshCallback;
import app.editor2.SheetStore;

import java.util.HashMap;

/**
 * Handles the save result for localId. Results for a request that is no longer current are
 * dropped, and their slot is not released here.
 */
public final class SaveCallback implements MapListener {
    public final SyncScheduler scheduler;
    public final long generation;
    public final String requestKey;
    public final String localId;
    public final boolean fullRefresh;
    public final long token;

    public SaveCallback(SyncScheduler scheduler, long generation, String requestKey, String localId, boolean fullRefresh, long token) {
        this.scheduler = scheduler;
        this.generation = generation;
        this.requestKey = requestKey;
        this.localId = localId;
        this.fullRefresh = fullRefresh;
        this.token = token;
    }

    @Override
    public final void onLoaded(boolean success, HashMap map) {
        SyncScheduler scheduler = this.scheduler;
        long generation = this.generation;
        String requestKey = this.requestKey;
        if (!scheduler.isCurrentSession(generation, requestKey)) {
            return;
        }
        boolean fullRefresh = this.fullRefresh;
        long token = this.token;
        // Only a successful answer whose local_id equals localId is applied. A failure, a null
        // map, or a missing or different id falls through to releaseSlot.
        if (success && map != null) {
            Object id = map.get("local_id");
            if (localId.equals(id)) {
                SheetStore sheetStore = SheetStore.getInstance();
                FragmentRefreshCallback refreshCallback = new FragmentRefreshCallback(scheduler, generation, requestKey);
                LocalSaveTask saveTask = new LocalSaveTask(generation, token, requestKey, scheduler, fullRefresh);
                // Runs on the single "co.renbevio.android.sheet_thread" executor, in order with other
                // tasks posted there.
                ExecutorUtil.execute("co.renbevio.android.sheet_thread", new BackgroundTask(sheetStore, refreshCallback, map, saveTask, 9));
                return;
            }
        }
        scheduler.releaseSlot(generation, requestKey, fullRefresh, true, token);
    }
}
