package app.ui;

import java.util.function.ToIntFunction;

import app.editor2.Tag;
import app.markdown.StyledNode;
import app.settings.adapters.IntProvider;

/**
 * Kind selects the int source: 0 a tag's sheet count, 1 an array's first element, 2 a node's
 * start, and any other value an IntProvider.
 */
public final class ValueToInt implements ToIntFunction {
    public final int kind;

    public ValueToInt(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object value) {
        switch (kind) {
            case 0:
                return ((Tag) value).getSheetCount();
            case 1:
                return ((int[]) value)[0];
            case 2:
                return ((StyledNode) value).start;
            default:
                return ((IntProvider) value).getValue();
        }
    }
}
