/*
 * Creates daemon threads under one fixed name, so threads from this factory never keep the process
 * alive on their own.
 */
package app.editor2;

import java.util.concurrent.ThreadFactory;

public final class SheetThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "com.example.app.sheet_save_debounce");
        thread.setDaemon(true);
        return thread;
    }
}
