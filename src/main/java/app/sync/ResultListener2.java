/*
 * Callback that receives a result code, a status string and an untyped payload.
 */
package app.sync;

public interface ResultListener2 {
    void onResult(int resultCode, String status, Object data);
}
