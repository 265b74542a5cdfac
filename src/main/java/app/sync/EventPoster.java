/*
 * Posts one event to the default EventBus when run, with the event chosen by the kind fixed at
 * construction. Only kind 3 does more than post: it clears the scheduler's upload pause, resets
 * rows in the ai table under the database lock, marks categories not ready and refreshes shortcuts
 * before posting a subscriptionChanged ExportEvent.
 */
package app.sync;

import app.ai.CategoryStore;
import app.events.ExportEvent;
import app.events.StateEvent;
import app.events.SyncEvent;
import app.events.TagsChangedEvent;
import co.renbevio.android.wm_Application;
import org.greenrobot.eventbus.EventBus;

/**
 * Posts one event chosen by kind. Kinds 2, 4, 9 and 10 post the same accountChanged event, and 11
 * and 12 the same finished SyncEvent. Kinds 5 to 8 post an ExportEvent with no flag set. Any kind
 * above 13 posts a messageAvailable StateEvent.
 */
public final class EventPoster implements Runnable {
    /**
     * Kinds 0 to 13 each have a case; every other value, negative ones included, falls to the
     * default.
     */
    public final int kind;

    public EventPoster(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Each case returns after its single post, so a run posts exactly one event.
        switch (kind) {
            case 0: {
                EventBus bus = EventBus.getDefault();
                // Kind 0 sets lockPasswordSet, kind 1 sets redraw, and kinds 2, 4, 9 and 10 set
                // accountChanged.
                ExportEvent event = new ExportEvent();
                event.lockPasswordSet = true;
                bus.post(event);
                return;
            }
            case 1: {
                EventBus bus = EventBus.getDefault();
                ExportEvent event = new ExportEvent();
                event.redraw = true;
                bus.post(event);
                return;
            }
            case 2: {
                EventBus bus = EventBus.getDefault();
                ExportEvent event = new ExportEvent();
                event.accountChanged = true;
                bus.post(event);
                return;
            }
            case 3: {
                // Cleared before the database update, so the pause is lifted even if that update
                // throws.
                SyncScheduler.getInstance().pauseUploadsUntilSync = false;

                CategoryStore categories = CategoryStore.getInstance();
                Database database = Database.getDatabase();
                DatabaseLock lock = database.lock;
                // The unlock sits in finally, so a failing statement still releases the lock.
                lock.lock();
                try {
                    // items still waiting for upload go back to the pending state
                    database.execute("UPDATE ai SET need_sync = 2 WHERE need_sync = 3", null);
                } finally {
                    lock.unlock();
                }
                // Set outside the lock, after the rows are reset.
                categories.ready = false;

                // The application instance serves as the context.
                SheetShortcuts.getInstance().refreshShortcuts(wm_Application.instance);
                EventBus bus = EventBus.getDefault();
                ExportEvent event = new ExportEvent();
                event.subscriptionChanged = true;
                // Posted last, after the table, the category flag and the shortcuts have been
                // updated.
                bus.post(event);
                return;
            }
            case 4: {
                EventBus bus = EventBus.getDefault();
                ExportEvent event = new ExportEvent();
                event.accountChanged = true;
                bus.post(event);
                return;
            }
            case 5: {
                EventBus.getDefault().post(new ExportEvent());
                return;
            }
            case 6: {
                EventBus.getDefault().post(new ExportEvent());
                return;
            }
            case 7: {
                EventBus.getDefault().post(new ExportEvent());
                return;
            }
            case 8: {
                EventBus.getDefault().post(new ExportEvent());
                return;
            }
            case 9: {
                EventBus bus = EventBus.getDefault();
                ExportEvent event = new ExportEvent();
                event.accountChanged = true;
                bus.post(event);
                return;
            }
            case 10: {
                EventBus bus = EventBus.getDefault();
                ExportEvent event = new ExportEvent();
                event.accountChanged = true;
                bus.post(event);
                return;
            }
            case 11: {
                EventBus bus = EventBus.getDefault();
                SyncEvent event = new SyncEvent();
                event.finished = true;
                bus.post(event);
                return;
            }
            case 12: {
                EventBus bus = EventBus.getDefault();
                SyncEvent event = new SyncEvent();
                event.finished = true;
                bus.post(event);
                return;
            }
            case 13: {
                EventBus.getDefault().post(new TagsChangedEvent());
                return;
            }
            default: {
                EventBus bus = EventBus.getDefault();
                StateEvent event = new StateEvent();
                event.messageAvailable = true;
                bus.post(event);
            }
        }
    }
}
