/*
 * Collects each emitted node into the caller's list as a copy made by the StyledNode copy
 * constructor, and ignores the callback result, so later changes to the original node do not reach
 * the list.
 */
package app.markdown;

import java.util.ArrayList;
import app.sync.CallbackResult;


public final class CollectingSink implements Sink {
    public final ArrayList items;
    public CollectingSink(ArrayList items) { this.items = items; }
    @Override
    public void emit(StyledNode node, CallbackResult result) {
        // Stores a copy of the node
        items.add(new StyledNode(node));
    }
}
