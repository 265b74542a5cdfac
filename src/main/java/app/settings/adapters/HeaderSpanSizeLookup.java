/*
 * Sizes grid cells so that positions 0 to 3 take the manager's current span count, and every later
 * position takes one span.
 */
package app.settings.adapters;

import androidx.recyclerview.widget.GridLayoutManager;

public final class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public final GridLayoutManager layoutManager;

    public HeaderSpanSizeLookup(GridLayoutManager gridlayoutmanager) {
        super();
        layoutManager = gridlayoutmanager;
    }

    // The first four positions span the full row
    @Override
    public final int getSpanSize(int i) {
        // Example: with a span count of 3, position 2 returns 3 and position 5 returns 1.
        return i == 0 || i == 1 || i == 2 || i == 3 ? layoutManager.getSpanCount() : 1;
    }
}
