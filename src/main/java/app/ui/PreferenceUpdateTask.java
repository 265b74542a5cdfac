/*
 * Announces a settings or state change on the default EventBus, choosing the change by a mode
 * number, so that subscribers elsewhere can react. Most modes create a fresh event object, set one
 * boolean flag on it and post it. Mode 1 schedules a new instance in mode 2 on a font-preload
 * queue, mode 2 loads the font and code typefaces, and mode 7 resets sheet sync states in the
 * database under its lock. An instance holds nothing but its mode, so running it again repeats the
 * same action.
 */
package app.ui;

import app.events.ConfigEvent;
import app.events.Event;
import app.events.ExportEvent;
import app.events.RefreshEvent;
import app.events.StateEvent;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.ExecutorUtil;
import org.greenrobot.eventbus.EventBus;
import app.sync.DatabaseLock;

public final class PreferenceUpdateTask implements Runnable
{
  /**
   * The only state of the task; it never changes after construction.
   */
  public final int mode;

  public PreferenceUpdateTask(final int mode) {
    this.mode = mode;
  }

  @Override
  public final void run() {
    // Some modes post the same event: 0 and 8 post a messageAvailable StateEvent, 4 and 28 post a
    // loggedOut ExportEvent, and 13 and 14 post groupsChanged. Callers rely on these numbers, so
    // renumbering changes which event each caller posts.
    switch (this.mode) {
      // StateEvent, RefreshEvent, Event, ConfigEvent and ExportEvent are separate classes, so a
      // subscriber must listen for the class posted by a given mode, not just check for a flag
      // name.
      case 0: {
        final EventBus dispatcher = EventBus.getDefault();
        final StateEvent event = new StateEvent();
        event.messageAvailable = true;
        dispatcher.post(event);
        return;
      }
      case 1:
        // Hands a new mode 2 task to the named queue through ExecutorUtil.execute2 instead of
        // loading fonts in this call.
        ExecutorUtil.execute2("co.renbevio.android.font_preload", new PreferenceUpdateTask(2));
        return;
      case 2: {
        // The body typeface is loaded before the code typeface, and both are loaded through the
        // shared DisplaySettings instance.
        final DisplaySettings instance = DisplaySettings.getInstance();
        instance.loadFontTypeface();
        instance.loadCodeTypeface();
        return;
      }
      case 3: {
        final EventBus dispatcher = EventBus.getDefault();
        final RefreshEvent event = new RefreshEvent();
        event.changed = true;
        dispatcher.post(event);
        return;
      }
      case 4: {
        final EventBus dispatcher = EventBus.getDefault();
        final ExportEvent event = new ExportEvent();
        event.loggedOut = true;
        dispatcher.post(event);
        return;
      }
      // Modes 5 and 6 post the plain Event class, one with syncStarted and the other with
      // syncFinished, each as its own separate post.
      case 5: {
        final EventBus dispatcher = EventBus.getDefault();
        final Event event = new Event();
        event.syncStarted = true;
        dispatcher.post(event);
        return;
      }
      case 6: {
        final EventBus dispatcher = EventBus.getDefault();
        final Event event = new Event();
        event.syncFinished = true;
        dispatcher.post(event);
        return;
      }
      case 7: {
        // Turn sheets waiting in sync state 3 back to state 2 under the database lock
        final Database database = Database.getInstance();
        final DatabaseLock lock = database.lock;
        // lock() is taken outside the try block, so the finally block unlocks only a lock that is
        // actually held, and it still releases the lock if execSql throws.
        lock.lock();
        try {
          // Example: a row with need_sync 3 becomes 2, while rows holding 0, 1 or 2 keep their
          // value.
          database.execSql("UPDATE sheets set need_sync = 2 where need_sync = 3", null);
        }
        finally {
          lock.unlock();
        }
        return;
      }
      case 8: {
        final EventBus dispatcher = EventBus.getDefault();
        final StateEvent event = new StateEvent();
        event.messageAvailable = true;
        dispatcher.post(event);
        return;
      }
      // Modes 9 through 27 all post a ConfigEvent and differ only in the flag they set; the
      // heading flags are spread over 9, 21 and 25 for headings 3, 2 and 1.
      case 9: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.heading3SizeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 10: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.launchFolderChanged = true;
        dispatcher.post(event);
        return;
      }
      case 11: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.creationDateChanged = true;
        dispatcher.post(event);
        return;
      }
      case 12: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.imageTypeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 13: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.groupsChanged = true;
        dispatcher.post(event);
        return;
      }
      case 14: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.groupsChanged = true;
        dispatcher.post(event);
        return;
      }
      case 15: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.showTagsChanged = true;
        dispatcher.post(event);
        return;
      }
      case 16: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.avatarChanged = true;
        dispatcher.post(event);
        return;
      }
      case 17: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.imageSizeChanged = true;
        dispatcher.post(event);
        return;
      }
      // The font face (18) and the font size (22) are separate flags, so a subscriber that must
      // react to both has to check both.
      case 18: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.fontChanged = true;
        dispatcher.post(event);
        return;
      }
      case 19: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.footerChanged = true;
        dispatcher.post(event);
        return;
      }
      case 20: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.readingSpeedChanged = true;
        dispatcher.post(event);
        return;
      }
      case 21: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.heading2SizeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 22: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.fontSizeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 23: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.paragraphSpacingChanged = true;
        dispatcher.post(event);
        return;
      }
      // The table font size (24) has its own flag, apart from the body font size in mode 22.
      case 24: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.tableFontSizeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 25: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.heading1SizeChanged = true;
        dispatcher.post(event);
        return;
      }
      case 26: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.indentChanged = true;
        dispatcher.post(event);
        return;
      }
      case 27: {
        final EventBus dispatcher = EventBus.getDefault();
        final ConfigEvent event = new ConfigEvent();
        event.lineHeightChanged = true;
        dispatcher.post(event);
        return;
      }
      case 28: {
        final EventBus dispatcher = EventBus.getDefault();
        final ExportEvent event = new ExportEvent();
        event.loggedOut = true;
        dispatcher.post(event);
        return;
      }
      // Every mode above 28, and any negative mode, posts settingsChanged.
      default: {
        final EventBus dispatcher = EventBus.getDefault();
        final ExportEvent event = new ExportEvent();
        event.settingsChanged = true;
        dispatcher.post(event);
        return;
      }
    }
  }
}
