/*
 * Callback that receives a count of pending items as an int.
 */
package app.sync;

public interface CountListener {
    void onCount(int pending);
}
