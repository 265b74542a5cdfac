/*
 * Resolves a sheet by guid for a ResultCallback in two stages chosen by kind. Kind 0 checks the
 * store's pending map, then its guid map, and answers at once when the cached sheet is usable.
 * Otherwise it reposts itself as kind 1 on the sheet thread, which loads the sheet from the
 * database and posts ActionRunnable 21 with the result and callback to the main executor.
 */
package app.editor2;

import app.sync.Database;
import app.sync.ExecutorUtil;
import app.ui.ActionRunnable;

public final class SheetLookup implements Runnable {
    /**
     * 0 runs the cache check; any other value runs the database load.
     */
    public final int kind;

    public final SheetStore owner;

    public final String guid;

    public final ResultCallback callback;

    public SheetLookup(SheetStore owner, String guid, ResultCallback callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.guid = guid;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SheetStore sheetStore = this.owner;
                String guid = this.guid;
                ResultCallback callback = this.callback;
                Sheet sheet = (Sheet) sheetStore.pendingSheets.get(guid);
                if (sheet == null)
                    sheet = (Sheet) sheetStore.sheetsByGuid.get(guid);
                // Cached copies are used only when they need no reload.
                if (sheet != null && (!sheet.pendingSync || sheet.isLoaded()))
                    callback.onResult(sheet);
                else
                    ExecutorUtil.execute2("co.renbevio.android.sheet_thread", new SheetLookup(sheetStore, guid, callback, 1));
                break;
            default:
                SheetStore arg = this.owner;
                String tab = this.guid;
                ResultCallback folder = this.callback;
                // The loaded sheet is forwarded as returned, with no null check.
                Sheet group = Database.getInstance().loadSheet(tab);
                ExecutorUtil.execute2("main", new ActionRunnable(arg, group, folder, 21));
                break;
        }
    }
}
