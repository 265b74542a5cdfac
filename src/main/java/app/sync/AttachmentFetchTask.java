/*
 * Sends one file download request to the API for a sync row and reports every failure through the
 * shared SyncScheduler. run checks that rowId and guid still match the scheduler's current
 * session, gets the ApiClient singleton, then calls downloadFile with a LoginCallback holding the
 * same latch, flags and row identity plus resultRef. Each of the three failure paths calls
 * runLatched with a null payload.
 */
package app.sync;

import app.api.ApiClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class AttachmentFetchTask implements Runnable
{
    public final CountDownLatch doneLatch;
    public final AtomicBoolean successFlag;
    public final SyncScheduler store;
    public final long rowId;

    public final String authCode;
    /**
     * Passed as the second argument to downloadFile, between authCode and authState.
     */
    public final long expireTime;
    public final String guid;
    public final String authState;
    
    public final AtomicReference resultRef;
    
    public AttachmentFetchTask(SyncScheduler store2, long rowId2, String guid2, AtomicBoolean success, CountDownLatch done, String authCode2, long expiry, String authState2, AtomicReference resultRef2)
    {
        store = store2;
        rowId = rowId2;
        guid= guid2;
        successFlag = success;
        doneLatch = done;
        authCode=authCode2;
        expireTime = expiry;
        authState=authState2;
        resultRef = resultRef2;
    }
    
    public final void run()
    {
        AtomicReference ref;
        String str3 = authCode;
        long long2 = expireTime;
        String str4 = authState;
        ref = resultRef;
        SyncScheduler store = this.store;
        long rowId = this.rowId;
        String guid = this.guid;
        // A row from an earlier session is reported with a null payload and nothing is downloaded.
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
            // Returning here keeps the success path from also calling runLatched, so the row is
            // reported by one party only.
            client.downloadFile(str3, long2, str4, new LoginCallback(store, successFlag, doneLatch, rowId, guid, ref));
            return;
        } catch (RuntimeException authEx) {
            // a failed request is reported below like a missing client
        }
        store.runLatched(successFlag, doneLatch, rowId, guid, null);
    }
    
}
