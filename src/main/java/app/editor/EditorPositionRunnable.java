/*
 * Runs one of two position actions on an object chosen by mode. Mode 0 moves the editor's
 * selection to x..y. Any other mode stores x and y in the sheets table as the sheet's pos and
 * scroll_pos.
 */
package app.editor;

import co.renbevio.android.editor.wm_Editor;

import app.editor2.Sheet;
import app.sync.Database;
import app.sync.DatabaseLock;

public final class EditorPositionRunnable implements Runnable {
    public final int mode;
    public final Object object;
    public final int x;
    public final int y;
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                final wm_Editor editor = (wm_Editor) this.object;
                editor.setSafeSelection(this.x, this.y);
                break;
            }
            default: {
                final String[] args = new String[3];
                final Sheet sheet = (Sheet)this.object;

                Database database = Database.getInstance();
                final String guid = sheet.guid;

                DatabaseLock lock = database.lock;
                // The update runs under the shared database lock. The finally block releases it
                // even when execute throws, so later callers are not left blocked.
                lock.lock();
                try {
                    // The args order matches the placeholders: pos, scroll_pos, then guid.
                    args[0] = String.valueOf(this.x);
                    args[1] = String.valueOf(this.y);
                    args[2] = guid;
                    database.execute("UPDATE sheets set pos = ?, scroll_pos = ? where guid = ?", args);
                } finally {
                    lock.unlock();
                }
                break;
            }
        }
    }

    public EditorPositionRunnable(final Object object, final int x, final int y, final int mode) {
        this.mode = mode;
        this.object = object;
        this.x = x;
        this.y = y;
    }
}
