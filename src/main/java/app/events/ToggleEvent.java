package app.events;

/** Closes the tablet mind map when enabled is set. */
public final class ToggleEvent {
    public boolean enabled;
}
