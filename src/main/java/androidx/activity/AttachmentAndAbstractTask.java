package androidx.activity;

import java.util.ArrayList;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.events.Event;
import app.sync.SyncScheduler;
import app.sync.SyncTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Runnable chosen by {@code id}: 3 closes a key of the attachment pass after its final answer, 4
 * announces a changed attachment on the main thread, 5 builds the remaining sheet abstracts of a
 * reload in the background.
 */
public final class AttachmentAndAbstractTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int value;
    public final int id;

    public AttachmentAndAbstractTask(Object target, Object payload, int value, int id) {
        this.target = target;
        this.payload = payload;
        this.value = value;
        this.id = id;
    }

    public AttachmentAndAbstractTask(int value, Object target, int id, Object payload) {
        this.value = value;
        this.target = target;
        this.id = id;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 3: {
                // value is the key's state before the final answer: 0 when nothing handled it yet,
                // 1 when the failure path already released it and set a retry time.
                SyncScheduler scheduler = (SyncScheduler) this.target;
                String key = (String) this.payload;
                if (this.value == 0) {
                    scheduler.downloadingKeys.remove(key);
                }
                scheduler.downloadRetryTimes.remove(key);
                scheduler.downloadRetryCounts.remove(key);
                // The server has answered for good, so the row leaves the need_sync = -1 pass.
                new SyncTask(key, 7).run();
                return;
            }
            case 4: {
                // Editors showing an image with this key set its span again; value is the new state
                // (0 synced, 3 changed, -1 unavailable), which the span reads from the cache.
                Event event = new Event();
                event.refresh = true;
                event.key = (String) this.payload;
                EventBus.getDefault().post(event);
                return;
            }
            default: {
                // 5: abstracts past the first 24 sheets, until a newer reload bumps the revision.
                SheetStore store = (SheetStore) this.target;
                ArrayList entries = (ArrayList) this.payload;
                for (int i = 24; i < entries.size(); i++) {
                    synchronized (store) {
                        if (store.revision != this.value) {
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
