/*
 * Calls SheetStore.reloadSheets with the stored arguments. Kind 1 only reposts a copy of itself
 * with kind 2 onto the sheet thread, where the reload runs. Any other kind reloads on the calling
 * thread.
 */
package app.editor2;

import app.sync.ExecutorUtil;

public final class SheetOpTask implements Runnable {
    /**
     * 1 moves the work to the sheet thread; other values run it directly.
     */
    public final int kind;

    public final SheetStore owner;
    public final boolean flag;
    public final ActionCallback callback;
    public final String guid;
    public final String folder;

    public SheetOpTask(SheetStore owner, boolean flag, ActionCallback callback, String guid, String folder, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
        this.callback = callback;
        this.guid = guid;
        this.folder = folder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // Hand the reload over to the sheet thread.
                ExecutorUtil.execute2("co.renbevio.android.sheet_thread", new SheetOpTask(this.owner, this.flag, this.callback, this.guid, this.folder, 2));
                break;
            default:
                this.owner.reloadSheets(this.flag, this.callback, this.guid, this.folder);
                break;
        }
    }
}
