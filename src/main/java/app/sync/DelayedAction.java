package app.sync;

import java.util.function.BooleanSupplier;

/**
 * Asked between the steps of preparing a downloaded attachment: true while the sync session the
 * download belongs to is still current, so a download of an ended session stops early.
 */
public final class DelayedAction implements BooleanSupplier {
    public final SyncScheduler scheduler;
    public final long generation;
    public final String userId;

    public DelayedAction(SyncScheduler scheduler, long generation, String userId) {
        this.scheduler = scheduler;
        this.generation = generation;
        this.userId = userId;
    }

    @Override
    public boolean getAsBoolean() {
        return scheduler.isCurrentSession(generation, userId);
    }
}
