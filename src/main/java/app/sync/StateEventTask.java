/*
 * Announces a finished refresh by recording fullRefresh in DownloadState and posting a
 * RefreshEvent marked changed. It does nothing unless refreshPending is set, token still equals
 * callCounter when it runs and the session is current. A task overtaken by a newer call therefore
 * posts nothing.
 */
package app.sync;

import app.events.RefreshEvent;
import org.greenrobot.eventbus.EventBus;

public final class StateEventTask implements Runnable {
    public final SyncScheduler scheduler;
    public final long token;
    public final long generation;
    public final String requestKey;
    public final boolean fullRefresh;

    public StateEventTask(long token, long generation, String requestKey, SyncScheduler scheduler, boolean fullRefresh) {
        this.scheduler = scheduler;
        this.token = token;
        this.generation = generation;
        this.requestKey = requestKey;
        this.fullRefresh = fullRefresh;
    }

    @Override
    public final void run() {
        SyncScheduler scheduler = this.scheduler;
        long token = this.token;
        long generation = this.generation;
        String requestKey = this.requestKey;
        boolean fullRefresh = this.fullRefresh;
        // only publish when this refresh request is still the latest one
        if (scheduler.refreshPending && token == scheduler.callCounter.get() && scheduler.isCurrentSession(generation, requestKey)) {
            // Set before posting, so subscribers reading DownloadState see the value for this event.
            DownloadState.getInstance().fullRefresh = fullRefresh;
            // Posted on the default bus, so every subscriber registered there receives it.
            EventBus eventBus = EventBus.getDefault();
            RefreshEvent event = new RefreshEvent();
            event.changed = true;
            eventBus.post(event);
        }
    }
}
