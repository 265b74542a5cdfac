package app.sync;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The server's answer to opening an attachment upload ("file" with url and size): whether it
 * answered, how many bytes of the file it already holds, and the size it expects. Running it
 * stores it where the waiting upload reads it.
 */
public final class EditorController implements Runnable {
    public final AtomicReference resultRef;
    public final boolean success;
    public final long position;
    public final long size;

    public EditorController(AtomicReference resultRef, boolean success, long position, long size) {
        this.resultRef = resultRef;
        this.success = success;
        this.position = position;
        this.size = size;
    }

    @Override
    public final void run() {
        this.resultRef.set(this);
    }
}
