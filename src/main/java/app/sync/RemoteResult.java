package app.sync;

/**
 * The outcome of sending one attachment chunk: taken, the file is complete, no room on the
 * account (413), refused by the server, or no answer (a failure to retry later).
 */
public final class RemoteResult {
    public final boolean success;
    public final boolean complete;
    public final boolean quotaExceeded;
    public final boolean rejected;
    public final boolean failed;

    public RemoteResult(boolean success, boolean complete, boolean quotaExceeded, boolean rejected, boolean failed) {
        this.success = success;
        this.complete = complete;
        this.quotaExceeded = quotaExceeded;
        this.rejected = rejected;
        this.failed = failed;
    }
}
