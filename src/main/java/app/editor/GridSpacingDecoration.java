/*
 * Sets item offsets so grid cells get even spacing. The column comes from the adapter position
 * modulo `spanCount`, and each cell's left and right insets are split so that the outer edges get
 * the full `spacing`. Adjacent gaps also sum to `spacing`. Only the first row gets top spacing,
 * and every row gets bottom spacing.
 */
package app.editor;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final boolean includeEdge = true;
    public final int spacing;
    public final int spanCount;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$ItemDecoration
    public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
        if (childAdapterPosition >= 0) {
            int spanCount = this.spanCount;
            int column = childAdapterPosition % spanCount;
            boolean includeEdge = this.includeEdge;
            int spacing = this.spacing;
            if (includeEdge) {
                // With `spanCount` 3 and `spacing` 30: column 0 gets left 30 / right 10, column 1
                // gets 20 / 20, and column 2 gets 10 / 30, so every inner gap is 10 + 20 = 30.
                rect.left = spacing - ((column * spacing) / spanCount);
                rect.right = ((column + 1) * spacing) / spanCount;
                // Positions below `spanCount` form the first row, the only one given top spacing.
                if (childAdapterPosition < spanCount) {
                    rect.top = spacing;
                }
                rect.bottom = spacing;
                return;
            }
            rect.left = (column * spacing) / spanCount;
            rect.right = spacing - (((column + 1) * spacing) / spanCount);
            if (childAdapterPosition >= spanCount) {
                rect.top = spacing;
                return;
            }
            return;
        }
        // A view with no adapter position (a negative value) gets all-zero offsets.
        rect.left = 0;
        rect.right = 0;
        rect.top = 0;
        rect.bottom = 0;
    }
}
