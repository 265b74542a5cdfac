/*
 * Callback that receives a single integer status code.
 */
package app.sync;

public interface StatusListener {
    void onStatus(int statusCode);
}
