/*
 * Wraps a PendingApiResult so it can be run against a connected client, with failures recorded on
 * that result as a failed Status. runOn runs the call: remote failures become status code 8, and
 * other runtime exceptions become code 10 through onException. A DeadObjectException is recorded
 * and then rethrown to the caller. trackResult stores the result in a session map and attaches a
 * callback to it.
 */
package app.apiclient;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Map;

import report.ReportSession;

import apiresult.PendingApiResult;

import api.GmsClient;

public final class ApiCallRunner extends ApiCallBase {
    public final PendingApiResult pendingResult;

    public ApiCallRunner(PendingApiResult pendingResult) {
        super(1);
        this.pendingResult = pendingResult;
    }

    @Override
    public final void setFailureResult(Status status) {
        try {
            pendingResult.setFailedResult(status);
        } catch (IllegalStateException exception) {
            Log.w("ApiCallRunner", "Exception reporting failure", exception);
        }
    }

    @Override
    public final void onException(Exception exception) {
        // The message joins the exception's simple class name and its message; for example, an
        // IllegalArgumentException with message "bad" gives "IllegalArgumentException: bad".
        String what = StringUtils.concat(exception.getClass().getSimpleName(), ": ", exception.getLocalizedMessage());
        Status status = new Status(10, what, null, null);
        try {
            pendingResult.setFailedResult(status);
        } catch (IllegalStateException illegalStateException) {
            Log.w("ApiCallRunner", "Exception reporting failure", illegalStateException);
        }
    }

    @Override
    public final void runOn(ApiClientRequest request) throws DeadObjectException {
        try {
            PendingApiResult result = pendingResult;
            GmsClient client = request.client;
            // Dereferences result before the call runs, so a null result fails here rather than
            // inside run.
            result.getClass();
            try {
                result.run(client);
            } catch (DeadObjectException deadObjectException) {
                result.setFailedResult(new Status(8, deadObjectException.getLocalizedMessage(), null, null));
                // The dead-binder case is recorded and rethrown so the caller, which declares
                // DeadObjectException, sees the lost connection; other RemoteExceptions stop here.
                throw deadObjectException;
            } catch (RemoteException remoteException) {
                result.setFailedResult(new Status(8, remoteException.getLocalizedMessage(), null, null));
            }
        } catch (RuntimeException exception) {
            onException(exception);
        }
    }

    @Override
    public final void trackResult(ReportSession session, boolean completedSuccessfully) {
        // Stores the result with its success flag in the session's secondary map, then registers
        // an AnimationCallback built from the same session and result.
        Boolean enabled = completedSuccessfully;
        Map results = (Map) session.secondary;
        BasePendingResult pendingResult = this.pendingResult;
        results.put(pendingResult, enabled);
        pendingResult.h(new AnimationCallback(session, pendingResult));
    }
}
