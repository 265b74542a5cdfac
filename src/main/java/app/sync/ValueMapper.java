package app.sync;

import app.editor2.Sheet;
import app.editor2.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.function.Function;

/**
 * Behaviour is chosen by kind, and any kind outside 0 to 9 falls to the Sheet case. Every case
 * casts op, even where it is unused, so an input of another type throws ClassCastException; null
 * passes.
 */
public final class ValueMapper implements Function {
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object op) {
        switch (kind) {
            case 0: {
                String key = (String) op;
                return new int[4];
            }
            case 1: {
                String s = (String) op;
                return new ArrayList();
            }
            case 2: {
                String s2 = (String) op;
                return new ArrayList();
            }
            case 3: {
                q5.h_2 tb = (q5.h_2) op;
                // The field must be read before it is cleared below. Swapping these lines would
                // pass null instead.
                String result = q5.i_2.k(tb.a);
                tb.a = null; // reset
                return result;
            }
            case 4: {
                r5.q_2 node = (r5.q_2) op;
                if (node instanceof r5.x_2) {
                    return ((r5.x_2) node).E();
                } else {
                    return node.p("br") ? "\n" : "";
                }
            }
            case 5: {
                java.util.List list = (java.util.List) op;
                // Returns a read-only view, so later changes to the underlying list still show
                // through.
                return java.util.Collections.unmodifiableList(list);
            }
            case 6: {
                String s3 = (String) op;
                return new HashMap();
            }
            case 7: {
                Tag tag = (Tag) op;
                return tag.guid;
            }
            case 8: {
                r5.q_2 node2 = (r5.q_2) op;
                return node2.v();
            }
            case 9: {
                r5.q_2 node3 = (r5.q_2) op;
                return new WeakHashMap();
            }
            default: {
                Sheet sheet = (Sheet) op;
                return sheet.guid;
            }
        }
    }
}
