package app.settings.adapters;

import app.listeners.EventListener;

/**
 * Called once for each live app-state listener when the app comes to the foreground or goes to
 * the background (FileCache.forEachListener).
 */
public interface AttachmentFetchTask {
    void onAccountUpdate(EventListener e);
}
