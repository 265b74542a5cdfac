/*
 * Immutable value holding a timestamp, a page count and an enabled flag, all set once in the
 * constructor.
 */
package app.export;

public final class FileStamp {
    public final long timestamp;
    public final int pageCount;
    public final boolean enabled;

    public FileStamp(long timestamp, int pageCount, boolean enabled) {
        this.timestamp = timestamp;
        this.pageCount = pageCount;
        this.enabled = enabled;
    }
}
