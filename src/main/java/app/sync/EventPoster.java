package app.sync;

import app.data.CategoryStore;
import app.events.ExportEvent;
import app.events.StateEvent;
import app.events.SyncEvent;
import app.events.TagsChangedEvent;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.wm_Application;

/**
 * Posts one event chosen by kind. Kinds 2, 4, 9 and 10 post the same reload event, and 11 and 12
 * the same done SyncEvent. Kinds 5 to 8 post an ExportEvent with no flag set. Any kind above 13
 * posts a refresh StateEvent.
 */
public final class EventPoster implements Runnable {
    public final int kind;

    public EventPoster(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                m5.d bus = m5.d.b();
                ExportEvent event = new ExportEvent();
                event.relayout = true;
                bus.f(event);
                return;
            }
            case 1: {
                m5.d bus = m5.d.b();
                ExportEvent event = new ExportEvent();
                event.redraw = true;
                bus.f(event);
                return;
            }
            case 2: {
                m5.d bus = m5.d.b();
                ExportEvent event = new ExportEvent();
                event.reload = true;
                bus.f(event);
                return;
            }
            case 3: {
                // Order matters here. The flag is cleared, rows are reset, categories are marked
                // not ready and shortcuts are refreshed. The event is posted last, so listeners
                // see the reset state.
                SyncScheduler.getInstance().pauseUploadsUntilSync = false;

                CategoryStore categories = CategoryStore.getInstance();
                Database database = Database.getDatabase();
                m5.h_2 lock = database.dbLock;
                // The update runs between d() and f() on the database's dbLock.
                lock.d();
                // items still waiting for upload go back to the pending state
                database.execute("UPDATE ai SET need_sync = 2 WHERE need_sync = 3", null);
                lock.f();
                // Set only after the rows are rewritten.
                categories.ready = false;

                SheetShortcuts.getInstance().refreshShortcuts(wm_Application.instance);
                m5.d bus = m5.d.b();
                ExportEvent event = new ExportEvent();
                event.aiReset = true;
                bus.f(event);
                return;
            }
            case 4: {
                m5.d bus = m5.d.b();
                ExportEvent event = new ExportEvent();
                event.reload = true;
                bus.f(event);
                return;
            }
            case 5: {
                m5.d.b().f(new ExportEvent());
                return;
            }
            case 6: {
                m5.d.b().f(new ExportEvent());
                return;
            }
            case 7: {
                m5.d.b().f(new ExportEvent());
                return;
            }
            case 8: {
                m5.d.b().f(new ExportEvent());
                return;
            }
            case 9: {
                m5.d bus = m5.d.b();
                ExportEvent event = new ExportEvent();
                event.reload = true;
                bus.f(event);
                return;
            }
            case 10: {
                m5.d bus = m5.d.b();
                ExportEvent event = new ExportEvent();
                event.reload = true;
                bus.f(event);
                return;
            }
            case 11: {
                m5.d bus = m5.d.b();
                SyncEvent event = new SyncEvent();
                event.done = true;
                bus.f(event);
                return;
            }
            case 12: {
                m5.d bus = m5.d.b();
                SyncEvent event = new SyncEvent();
                event.done = true;
                bus.f(event);
                return;
            }
            case 13: {
                m5.d.b().f(new TagsChangedEvent());
                return;
            }
            default: {
                int value = wm_Tablet_MainActivity.mode;
                m5.d bus = m5.d.b();
                StateEvent event = new StateEvent();
                event.refresh = true;
                bus.f(event);
            }
        }
    }
}
