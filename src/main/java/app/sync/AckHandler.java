/*
 * Applies server acknowledgements for sheet metadata, folder updates and deletions, then releases
 * the upload through the SyncScheduler. Each handler first checks that the target's generation and
 * userId still match the current session, and returns without releasing anything when they do not.
 * The work itself goes to runIfActive as a task built from the server reply and the pending items
 * that were sent. A RuntimeException while applying is logged and turns the release into a
 * failure; any other throwable still calls releaseUpload before it propagates.
 */
package app.sync;

import android.util.Log;

import app.editor2.SheetStore;
import app.ui.ActionRunnable;

import java.util.ArrayList;

public final class AckHandler implements ResultListener {
    /**
     * Used only by ackDeletion: 0 selects the sheet-deletion path, any other value the
     * folder-deletion path.
     */
    public final int kind;
    public final SyncScheduler syncManager;
    public final SheetKey target;
    /**
     * Items sent in the request that this reply answers; each acknowledgement task receives this
     * list together with the server data.
     */
    public final ArrayList pending;

    public AckHandler(SyncScheduler schedulerState, SheetKey handle, ArrayList pendingItems, int mode) {
        this.kind = mode;
        this.syncManager = schedulerState;
        this.target = handle;
        this.pending = pendingItems;
    }

    public void ackSheetMetadata(ArrayList updatedMeta, ArrayList deletedSheets, boolean success) {
        SyncScheduler manager = this.syncManager;
        SheetKey handle = this.target;
        ArrayList acknowledged = this.pending;
        if (!manager.isCurrentSession(handle.generation, handle.userId)) return;
        // Passed to releaseUpload; it is true when the server reported failure and becomes true if
        // applying throws a RuntimeException.
        boolean failureHandled = !success;
        if (success) {
            try {
                try {
                    // a step that is not applied skips the steps after it
                    boolean applied = true;
                    if (deletedSheets != null && !deletedSheets.isEmpty()) {
                        // A one-element array lets the ActionRunnable set a value that is read
                        // after runIfActive returns; it starts false, so no sync is scheduled
                        // unless the runnable changes it.
                        boolean[] markOrderChanged = new boolean[]{false};
                        if (!manager.runIfActive(handle, new ActionRunnable(markOrderChanged, deletedSheets, acknowledged, 10))) {
                            applied = false;
                        } else {
                            // The session is checked again because the runnable ran in between.
                            if (markOrderChanged[0] && manager.isCurrentSession(handle.generation, handle.userId)) {
                                SheetStore.getInstance().scheduleSync(false, null);
                            }
                            // Reset only after the deletions were applied, not when runIfActive
                            // refused them.
                            manager.lastMetadataSyncTime = 0L;
                        }
                    }
                    if (applied && updatedMeta != null && !updatedMeta.isEmpty()) {
                        // The Section task gets the result of mergeByUsn on the reply and the
                        // pending items, not the raw reply.
                        ArrayList mergedHashes = SyncScheduler.mergeByUsn(updatedMeta, acknowledged);
                        manager.runIfActive(handle, new Section(mergedHashes, acknowledged, 1));
                    }
                    // Runs only for a reply with neither updates nor deletions; for example, two
                    // sheets sent and both lists empty gives a mode-3 SheetAckTask over those two
                    // items. The applied flag needs no check here, since it can only be false when
                    // deletions were present.
                    if (!acknowledged.isEmpty() && (updatedMeta == null || updatedMeta.isEmpty()) && (deletedSheets == null || deletedSheets.isEmpty())) {
                        manager.runIfActive(handle, new androidx.fragment.app.SheetAckTask(acknowledged, 3));
                    }
                } catch (RuntimeException e) {
                    failureHandled = true;
                    Log.e("wm_APIScheduler", "Failed to apply sheet-metadata acknowledgement", e);
                }
            } catch (Throwable e) {
                // releaseUpload must run before the throwable propagates, because the call after
                // the block is then skipped.
                manager.releaseUpload(handle, failureHandled, true);
                throw e;
            }
        }
        // Only this handler passes true as the third argument.
        manager.releaseUpload(handle, failureHandled, true);
    }

    @Override
    public void onResult(boolean ok, boolean resetSheets, ArrayList folders) {
        // A failed reply that asks for a reset is not released as a failure: ok false with
        // resetSheets true gives false.
        boolean failureHandled = !ok && !resetSheets;
        ArrayList pendingCats = this.pending;
        SheetKey handle = this.target;
        SyncScheduler manager = this.syncManager;
        if (!manager.isCurrentSession(handle.generation, handle.userId)) return;
        try {
            try {
                // With no folders the reset still applies; when runIfActive refuses the Section
                // task, lastMetadataSyncTime keeps its value.
                if (folders == null || manager.runIfActive(handle, new Section(folders, pendingCats, 0))) {
                    if (resetSheets) {
                        manager.lastMetadataSyncTime = 0;
                    }
                }
            } catch (RuntimeException e) {
                failureHandled = true;
                Log.e("wm_APIScheduler", "Failed to apply folder-update acknowledgement", e);
            }
        } catch (Throwable e) {
            manager.releaseUpload(handle, failureHandled, false);
            throw e;
        }
        manager.releaseUpload(handle, failureHandled, false);
    }

    public void ackDeletion(ArrayList deletedIds, boolean success) {
        // Sheet deletions ignore deletedIds and acknowledge the pending list with a mode-1
        // SheetAckTask; folder deletions pass both lists to a mode-2 Section task.
        switch (this.kind) {
            case 0:
                ArrayList pendingCats = this.pending;
                SheetKey handle = this.target;
                SyncScheduler manager = this.syncManager;
                if (manager.isCurrentSession(handle.generation, handle.userId)) {
                    boolean failureHandled = !success;
                    if (success) {
                        try {
                            try {
                                // The result of runIfActive is not checked; only an exception
                                // changes the release flag.
                                manager.runIfActive(handle, new androidx.fragment.app.SheetAckTask(pendingCats, 1));
                            } catch (RuntimeException e) {
                                failureHandled = true;
                                Log.e("wm_APIScheduler", "Failed to apply sheet-deletion acknowledgement", e);
                            }
                        } catch (Throwable e) {
                            manager.releaseUpload(handle, failureHandled, false);
                            throw e;
                        }
                    }
                    manager.releaseUpload(handle, failureHandled, false);
                }
                return;
            default:
                ArrayList pendingFolders = this.pending;
                SheetKey handle2 = this.target;
                SyncScheduler manager2 = this.syncManager;
                if (manager2.isCurrentSession(handle2.generation, handle2.userId)) {
                    boolean failureHandled = !success;
                    if (success) {
                        try {
                            try {
                                manager2.runIfActive(handle2, new Section(pendingFolders, deletedIds, 2));
                            } catch (RuntimeException e2) {
                                failureHandled = true;
                                Log.e("wm_APIScheduler", "Failed to apply folder-deletion acknowledgement", e2);
                            }
                        } catch (Throwable e2) {
                            manager2.releaseUpload(handle2, failureHandled, false);
                            throw e2;
                        }
                    }
                    manager2.releaseUpload(handle2, failureHandled, false);
                }
        }
    }
}
