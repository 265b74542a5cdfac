/*
 * Declares a single no-argument hook that is called when an operation finishes.
 */
package app.editor2;

public interface Callback {
    void onDone();
}
