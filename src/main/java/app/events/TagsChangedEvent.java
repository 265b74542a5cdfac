package app.events;

/** The tags or their sheet assignments changed. */
public final class TagsChangedEvent {
}
