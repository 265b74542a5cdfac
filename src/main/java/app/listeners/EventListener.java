package app.listeners;

import co.renbevio.android.wm_Application;

/**
 * Listener of the app going to the background and coming back, held weakly by
 * ActivityTracker.listeners. state is the application, which keeps the theme name seen when the
 * app left and the task that runs after two minutes away (SettingsDelegate 17 and 18).
 */
public final class EventListener {
    public final wm_Application state;

    public EventListener(wm_Application state) {
        this.state = state;
    }
}
