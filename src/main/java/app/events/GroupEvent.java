package app.events;

import java.util.HashMap;

/** The group tree changed; data holds the changes, or null for a full reload. */
public final class GroupEvent {
    public HashMap data;

    public GroupEvent(HashMap data) {
        this.data = data;
    }
}
