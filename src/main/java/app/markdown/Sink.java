/*
 * Receives nodes one at a time, each with a callback result object.
 */
package app.markdown;

import app.sync.CallbackResult;


public interface Sink {
    void emit(StyledNode node, CallbackResult result);
}
