package app.sync;

/**
 * The sync session a request was made in, as SyncScheduler.currentSession captures it: the
 * scheduler generation and the signed-in user (isCurrentSession checks both), the token the
 * request is sent with, and the scheduler's call count at that time (the refresh posted when the
 * request is released must still carry it).
 */
public final class SheetKey {
    public final long generation;
    public final String userId;
    public final String token;
    public final long callCount;

    public SheetKey(long generation, String userId, String token, long callCount) {
        this.generation = generation;
        this.userId = userId;
        this.token = token;
        this.callCount = callCount;
    }
}
