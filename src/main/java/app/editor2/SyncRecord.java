/*
 * Immutable value holding one synced entry's identity, position and deletion state; the timestamp
 * arrives as a long and is wrapped in a Date counting milliseconds since the epoch.
 */
package app.editor2;

import java.util.Date;

public final class SyncRecord {
    public final String key;

    public final String path;

    public final int rank;

    public final Date date;

    public final boolean deleted;

    public SyncRecord(String key, String path, int rank, long date, boolean deleted) {
        this.key = key;
        this.path = path;
        this.rank = rank;
        this.date = new Date(date);
        this.deleted = deleted;
    }
}
