package androidx.activity;

import java.util.ArrayList;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.events.Event;
import app.sync.SyncScheduler;
import app.sync.SyncTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Runnable chosen by {@code d}: 3 closes a key of the attachment pass after its final answer, 4
 * announces a changed attachment on the main thread, 5 builds the remaining sheet abstracts of a
 * reload in the background.
 */
public final class l_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final int c;
    public final int d;

    public l_2(Object target, Object payload, int value, int id) {
        this.a = target;
        this.b = payload;
        this.c = value;
        this.d = id;
    }

    public l_2(int value, Object target, int id, Object payload) {
        this.c = value;
        this.a = target;
        this.d = id;
        this.b = payload;
    }

    @Override
    public final void run() {
        switch (this.d) {
            case 3: {
                // c is the key's state before the final answer: 0 when nothing handled it yet,
                // 1 when the failure path already released it and set a retry time.
                SyncScheduler scheduler = (SyncScheduler) this.a;
                String key = (String) this.b;
                if (this.c == 0) {
                    scheduler.downloadingKeys.remove(key);
                }
                scheduler.downloadRetryTimes.remove(key);
                scheduler.downloadRetryCounts.remove(key);
                // The server has answered for good, so the row leaves the need_sync = -1 pass.
                new SyncTask(key, 7).run();
                return;
            }
            case 4: {
                // Editors showing an image with this key set its span again; c is the new state
                // (0 synced, 3 changed, -1 unavailable), which the span reads from the cache.
                Event event = new Event();
                event.refresh = true;
                event.key = (String) this.b;
                EventBus.getDefault().post(event);
                return;
            }
            default: {
                // 5: abstracts past the first 24 sheets, until a newer reload bumps the revision.
                SheetStore store = (SheetStore) this.a;
                ArrayList entries = (ArrayList) this.b;
                for (int i = 24; i < entries.size(); i++) {
                    synchronized (store) {
                        if (store.revision != this.c) {
                            return;
                        }
                    }
                    Sheet sheet = (Sheet) entries.get(i);
                    if (sheet != null) {
                        sheet.getAbstract();
                    }
                }
                return;
            }
        }
    }
}
