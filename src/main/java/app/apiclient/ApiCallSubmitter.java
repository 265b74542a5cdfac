/*
 * Queues an API call for execution. submit wraps the result in an ApiCallRunner and stamps it with
 * the manager's current sequence number in a PendingCall. It posts that to the manager's handler
 * as message 4 and returns the same result object at once, without waiting.
 */
package app.apiclient;

import android.os.Handler;

import com.google.android.gms.common.api.internal.BasePendingResult;

import apiresult.PendingApiResult;

import api.ApiCallBase2;
import api.ClientSettings;

public final class ApiCallSubmitter extends ApiCallBase2 {
    public final ClientSettings client;

    public ApiCallSubmitter(ClientSettings manager) {
        this.client = manager;
    }

    public final PendingApiResult submit(PendingApiResult apiResult) {
        // Once inCallback is true it stays true; otherwise it takes the current value of
        // BasePendingResult.l.
        apiResult.inCallback = apiResult.inCallback || (Boolean) BasePendingResult.l.get();
        ClientSettings clientSettings = this.client;
        ApiManager manager = clientSettings.manager;
        manager.getClass();
        ApiCallRunner runner = new ApiCallRunner(apiResult);
        PendingCall pending = new PendingCall(runner, manager.sequence.get(), clientSettings);
        Handler handler = manager.handler;
        handler.sendMessage(handler.obtainMessage(4, pending));
        return apiResult;
    }
}
