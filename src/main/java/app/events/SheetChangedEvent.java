package app.events;

/** One sheet changed; guid names it. */
public final class SheetChangedEvent {
    public final String guid;

    public SheetChangedEvent(String guid) {
        this.guid = guid;
    }
}
