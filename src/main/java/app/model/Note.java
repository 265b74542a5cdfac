package app.model;

import java.util.ArrayList;

/**
 * An AI task: its key, type and chat messages, with the flags sent along with it (downloaded,
 * notExists, limited). Read from the store, it also carries the entry's state there: deleted (the
 * server no longer knows it), pending (its answer is in the sheet; the task waits to be deleted on
 * the server) and dirty (a result has arrived).
 */
public final class Note {
    public final String key;
    public final ArrayList messages;
    public final String type;
    public final boolean downloaded;
    public final boolean notExists;
    public final boolean limited;
    public boolean deleted;
    public boolean pending;
    public boolean dirty;

    public Note(String key, ArrayList messages, String type, boolean downloaded, boolean notExists, boolean limited) {
        this.key = key;
        this.messages = messages;
        this.type = type;
        this.downloaded = downloaded;
        this.notExists = notExists;
        this.limited = limited;
    }
}
