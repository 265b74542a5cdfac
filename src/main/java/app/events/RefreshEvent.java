package app.events;

/** Sync or AI state changed; the group list header and the mind map redraw. */
public final class RefreshEvent {
    public boolean changed;
}
