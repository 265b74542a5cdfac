package app.events;

import java.util.HashMap;

/**
 * App state notice for the open screens. The first BaseActivity that acts on it sets handled, so
 * the others skip it.
 */
public final class StateEvent {
    public boolean handled;
    /** The theme or night mode changed. */
    public boolean themeChanged;
    /** Server messages are waiting in the messages table. */
    public boolean messageAvailable;
    /** A sheet is too big to sync; data holds its "guid". */
    public boolean sheetTooBig;
    /** The app went to the background. */
    public boolean background;
    public HashMap data;
}
