package app.events;

/** A sync step finished. */
public final class SyncEvent {
    public boolean finished;
}
