/*
 * Sends one file deletion request to the API for a sync row and reports every failure through the
 * shared SyncScheduler. run first checks that rowId and guid still belong to the scheduler's
 * current session, then gets the ApiClient singleton and calls deleteFile with a LoginCallback
 * that carries the same latch, flags and row identity, plus resultFlag.
 */
package app.sync;

import app.api.ApiClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AttachmentCheckTask implements Runnable
{
    
    public final CountDownLatch doneLatch;
    public final AtomicBoolean successFlag;
    public final SyncScheduler store;
    public final long rowId;
    public final String guid;
    public final String authCode;
    public final String authState;
    public final AtomicBoolean resultFlag;
    
    public AttachmentCheckTask(SyncScheduler store2, long rowId2, String guid2, AtomicBoolean success, CountDownLatch done, String authCode2, String authState2, AtomicBoolean result)
    {
        store = store2;
        rowId = rowId2;
        guid = guid2;
        successFlag = success;
        doneLatch = done;
        authCode = authCode2;
        authState = authState2;
        resultFlag = result;
    }
    
    public final void run()
    {
        AtomicBoolean result;
        String str3 = authCode;
        String str4 = authState;
        result = resultFlag;
        SyncScheduler store = this.store;
        long rowId = this.rowId;
        String guid = this.guid;
        // A stale session stops here, before any network call, and the row is reported with a null
        // payload.
        if (!store.isCurrentSession(rowId, guid)) {
            store.runLatched(successFlag, doneLatch, rowId, guid, null);
            return; 
        }
        ApiClient client;
        try {
            client = ApiClient.getInstance();
        } catch (RuntimeException refreshEx) {
            store.runLatched(successFlag, doneLatch, rowId, guid, null);
            return;
        }
        try {
            // The early return keeps this path from also reaching runLatched; reporting is left to
            // the LoginCallback, which gets the same latch and flags.
            client.deleteFile(str3, str4, new LoginCallback(store, successFlag, doneLatch, rowId, guid, result));
            return;
        } catch (RuntimeException authEx) {
            // a failed request is reported below like a missing client
        }
        store.runLatched(successFlag, doneLatch, rowId, guid, null);
    }
    
}
