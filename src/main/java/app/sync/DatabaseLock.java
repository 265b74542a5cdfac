package app.sync;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock taken around work on the Database. It is reentrant, so a holder may call Database
 * methods, which take it again. acquire/release are the same as lock/unlock.
 */
public final class DatabaseLock extends ReentrantLock {

    public final void acquire() {
        lock();
    }

    public final void release() {
        unlock();
    }
}
