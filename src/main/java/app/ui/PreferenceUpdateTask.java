package app.ui;

import app.core.DatabaseLock;
import app.core.EventDispatcher;
import app.events.ConfigEvent;
import app.events.Event;
import app.events.ExportEvent;
import app.events.RefreshEvent;
import app.events.StateEvent;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.ExecutorUtil;

/**
 * Maps a mode to one action. Most modes post a single event with one flag set. Mode 1 schedules
 * font preloading and mode 7 resets sheet sync state.
 */
public final class PreferenceUpdateTask implements Runnable
{
  public final int mode;

  public PreferenceUpdateTask(final int mode) {
    this.mode = mode;
  }

  @Override
  public final void run() {
    // Some modes post the same event: 0 and 8 post a refresh StateEvent, 4 and 28 post a started
    // ExportEvent, and 13 and 14 post toolbarChanged. Callers rely on these numbers, so
    // renumbering changes which event each caller posts.
    switch (this.mode) {
      case 0: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final StateEvent event = new StateEvent();
        event.refresh = true;
        dispatcher.post(event);
        return;
      }
      case 1:
        // Mode 1 only schedules mode 2 on the named executor instead of preloading here.
        ExecutorUtil.execute2("co.renbevio.android.font_preload", new PreferenceUpdateTask(2));
        return;
      case 2: {
        final DisplaySettings instance = DisplaySettings.getInstance();
        // Fonts are preloaded before the other resources.
        instance.preloadFonts();
        instance.preloadResources();
        return;
      }
      case 3: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final RefreshEvent event = new RefreshEvent();
        event.reload = true;
        dispatcher.post(event);
        return;
      }
      case 4: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ExportEvent event = new ExportEvent();
        event.started = true;
        dispatcher.post(event);
        return;
      }
      case 5: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final Event event = new Event();
        event.titleChanged = true;
        dispatcher.post(event);
        return;
      }
      case 6: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final Event event = new Event();
        event.contentChanged = true;
        dispatcher.post(event);
        return;
      }
      case 7: {
        // Turn sheets waiting in sync state 3 back to state 2 under the database lock
        final Database database = Database.getInstance();
        final DatabaseLock lock = database.lock;
        // The lock is taken before the try block, so unlock runs only after a successful lock. The
        // finally block still releases it when execSql throws.
        lock.lock();
        try {
          // Only rows with need_sync 3 change, to 2, and rows with any other value are left alone.
          // Running it again changes nothing further, because no row is left at 3.
          database.execSql("UPDATE sheets set need_sync = 2 where need_sync = 3", null);
        }
        finally {
          lock.unlock();
        }
        return;
      }
      case 8: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final StateEvent event = new StateEvent();
        event.refresh = true;
        dispatcher.post(event);
        return;
      }
      case 9: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.languageChanged = true;
        dispatcher.post(event);
        return;
      }
      case 10: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.syncChanged = true;
        dispatcher.post(event);
        return;
      }
      case 11: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.sortChanged = true;
        dispatcher.post(event);
        return;
      }
      case 12: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.autoSaveChanged = true;
        dispatcher.post(event);
        return;
      }
      case 13: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.toolbarChanged = true;
        dispatcher.post(event);
        return;
      }
      case 14: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.toolbarChanged = true;
        dispatcher.post(event);
        return;
      }
      case 15: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.previewChanged = true;
        dispatcher.post(event);
        return;
      }
      case 16: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.typewriterChanged = true;
        dispatcher.post(event);
        return;
      }
      case 17: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.focusModeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 18: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.themeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 19: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.outlineChanged = true;
        dispatcher.post(event);
        return;
      }
      case 20: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.wordCountChanged = true;
        dispatcher.post(event);
        return;
      }
      case 21: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.pageWidthChanged = true;
        dispatcher.post(event);
        return;
      }
      case 22: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.spellCheckChanged = true;
        dispatcher.post(event);
        return;
      }
      case 23: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.fontSizeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 24: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.indentChanged = true;
        dispatcher.post(event);
        return;
      }
      case 25: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.paragraphSpacingChanged = true;
        dispatcher.post(event);
        return;
      }
      case 26: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.lineHeightChanged = true;
        dispatcher.post(event);
        return;
      }
      case 27: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ConfigEvent event = new ConfigEvent();
        event.fontChanged = true;
        dispatcher.post(event);
        return;
      }
      case 28: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ExportEvent event = new ExportEvent();
        event.started = true;
        dispatcher.post(event);
        return;
      }
      // Every mode above 28, and any negative mode, posts export completed.
      default: {
        final EventDispatcher dispatcher = EventDispatcher.getInstance();
        final ExportEvent event = new ExportEvent();
        event.completed = true;
        dispatcher.post(event);
        return;
      }
    }
  }
}
