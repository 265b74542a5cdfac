/*
 * Function whose result depends only on its kind: kinds 0, 1, 2 and 6 return a new empty int[4],
 * list or map whatever the String input, 5 wraps a list as unmodifiable, and 7 returns a Tag's
 * guid.
 */
package app.sync;

import app.editor2.Sheet;
import app.editor2.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;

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
                // The input is cast but unused, so a non-String still throws ClassCastException.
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
            case 5: {
                java.util.List list = (java.util.List) op;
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
            // Kinds 3 and 4 have no case and land here too, so their input must be a Sheet.
            default: {
                Sheet sheet = (Sheet) op;
                return sheet.guid;
            }
        }
    }
}
