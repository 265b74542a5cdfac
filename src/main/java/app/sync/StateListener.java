/*
 * Callback told of a state code and whether it is active.
 */
package app.sync;

public interface StateListener {
    void onStateChanged(int state, boolean active);
}
