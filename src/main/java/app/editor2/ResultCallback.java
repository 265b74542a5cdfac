/*
 * A single-method hook that receives a Sheet once a lookup has produced it.
 */
package app.editor2;

public interface ResultCallback {
    void onResult(Sheet sheet);
}
