/*
 * Runs one of two jobs chosen by mode, using untyped fields that each mode casts, so the
 * constructor arguments must match the mode. Mode 0 forwards to
 * SyncScheduler.finishAttachmentUpload. Any other mode applies downloaded sheet tags to SheetStore
 * and reports the outcome to a SheetSyncCallback.
 */
package app.sync;

import android.util.Log;

import app.editor2.SheetStore;

import java.io.Serializable;
import java.util.ArrayList;

public final class SheetApplyTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object source;
    public final Serializable payload;
    public final Object extra;
    public final boolean flag;
    public final Object callback;

    public SheetApplyTask(Object target, Object source, Serializable payload, Object extra, boolean flag, Object callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.source = source;
        this.payload = payload;
        this.extra = extra;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean applied;
        switch (this.mode) {
            case 0:
                SyncScheduler.finishAttachmentUpload((SyncScheduler) this.target, (AttachmentDescriptor) this.source, (String) this.payload, (CallbackResult) this.extra, this.flag, (CallbackResult) this.callback);
                return;
            default:
                SheetStore sheetStore = (SheetStore) this.target;
                SyncCallback2 lockedCallback = (SyncCallback2) this.source;
                ArrayList deletedTags = (ArrayList) this.payload;
                ArrayList updatedTags = (ArrayList) this.extra;
                boolean hasServerSheets = this.flag;
                SheetSyncCallback callback = (SheetSyncCallback) this.callback;
                try {
                    try {
                        // The batch is applied only while the user is logged in and lockedCallback
                        // is still active; otherwise the result is false and the store is not
                        // touched.
                        if (!UserAccount.getInstance().isLoggedIn() || !lockedCallback.isActive()) {
                            applied = false;
                        } else {
                            applied = sheetStore.applyBatch(deletedTags, updatedTags, hasServerSheets, lockedCallback);
                        }
                    } catch (RuntimeException e) {
                        Log.e("wm_Sheets", "Failed to apply downloaded sheet metadata", e);
                        applied = false;
                    }
                } catch (Throwable th) {
                    callback.finishSync(false);
                    throw th;
                }
                callback.finishSync(applied);
                return;
        }
    }
}
