/*
 * Callback that receives a request's success flag, status code and JSON body.
 */
package app.sync;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(boolean success, int code, JSONObject response);
}
