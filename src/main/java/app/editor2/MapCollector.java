/*
 * A Consumer that indexes each Sheet it receives into the given map by guid; a later sheet with
 * the same guid replaces the earlier one.
 */
package app.editor2;

import java.util.HashMap;
import java.util.function.Consumer;

public final class MapCollector implements Consumer {
    public final HashMap byGuid;

    public MapCollector(HashMap byGuid) {
        this.byGuid = byGuid;
    }

    @Override
    public final void accept(Object item) {
        Sheet sheet = (Sheet) item;
        this.byGuid.put(sheet.guid, sheet);
    }
}
