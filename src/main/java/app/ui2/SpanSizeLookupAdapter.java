package app.ui2;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Positions 0-3 span the full width of the grid.
 * All other positions are single-span items.
 */
public final class SpanSizeLookupAdapter extends GridLayoutManager.SpanSizeLookup {
    private final GridLayoutManager layoutManager;

    public SpanSizeLookupAdapter(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        // Example: with a span count of 3, positions 0–3 each take 3 spans, and position 4 onward
        // take 1.
        if (position == 0 || position == 1 || position == 2 || position == 3) {
            return layoutManager.getSpanCount();
        }
        return 1;
    }
}
