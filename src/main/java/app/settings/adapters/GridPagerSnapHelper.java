/*
 * Snaps a RecyclerView to items according to a gravity held in the shared JsBridge helper, which
 * also supplies the orientation helpers and the routines for distances and view lookup.
 * attachToRecyclerView clears any existing fling listener and records whether the default locale
 * is right-to-left before the base class attaches. findSnapView picks the view to align, and
 * calculateDistanceToFinalSnap turns it into an x/y scroll. When snapEnabled is set,
 * findTargetSnapPosition turns a fling into a move of one row or column. The gravity and the
 * reversed and snapViewFound flags all live on gridHelper, so these methods share that state
 * across calls.
 */
package app.settings.adapters;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

public final class GridPagerSnapHelper extends LinearSnapHelper {
    /**
     * When false, flings use LinearSnapHelper's own target position instead of the row-step logic
     * below.
     */
    public boolean snapEnabled;
    /**
     * Holds the gravity, the right-to-left reversed flag and the snapViewFound flag that all the
     * snap methods share.
     */
    public final JsBridge gridHelper = new JsBridge();

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        if (recyclerView != null) {
            // The base attach refuses a RecyclerView that already has a fling listener, so any
            // existing one is cleared first.
            recyclerView.setOnFlingListener(null);
            int gravity = gridHelper.gravity;
            // Only horizontal gravities depend on layout direction; for TOP or BOTTOM the reversed
            // flag keeps its previous value.
            if (gravity == Gravity.START || gravity == Gravity.END || gravity == Gravity.CENTER) {
                gridHelper.reversed = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                        == View.LAYOUT_DIRECTION_RTL;
            }
        }
        // Also runs for null, which lets the base class detach from its current view.
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(
            @NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int gravity = gridHelper.gravity;
        int[] result = new int[2];
        // START measures to the start edge and CENTER uses the span-aware start distance; every
        // other gravity, including END, TOP and BOTTOM, measures to the end edge.
        if (layoutManager.canScrollHorizontally()) {
            if (gravity == Gravity.START) {
                result[0] = gridHelper.distanceToStart(
                        targetView, gridHelper.getHorizontalHelper(layoutManager), false);
            } else if (gravity == Gravity.CENTER) {
                result[0] = gridHelper.distanceToStartWithSpan(
                        layoutManager, targetView, gridHelper.getHorizontalHelper(layoutManager));
            } else {
                result[0] = gridHelper.distanceToEnd(
                        targetView, gridHelper.getHorizontalHelper(layoutManager), false);
            }
        } else {
            // An axis that cannot scroll contributes no distance.
            result[0] = 0;
        }
        // The vertical axis follows the same pattern, with TOP in place of START.
        if (layoutManager.canScrollVertically()) {
            if (gravity == Gravity.TOP) {
                result[1] = gridHelper.distanceToStart(
                        targetView, gridHelper.getVerticalHelper(layoutManager), false);
            } else if (gravity == Gravity.CENTER) {
                result[1] = gridHelper.distanceToStartWithSpan(
                        layoutManager, targetView, gridHelper.getVerticalHelper(layoutManager));
            } else {
                result[1] = gridHelper.distanceToEnd(
                        targetView, gridHelper.getVerticalHelper(layoutManager), false);
            }
        } else {
            result[1] = 0;
        }
        return result;
    }

    @Override
    public View findSnapView(@NonNull RecyclerView.LayoutManager layoutManager) {
        View result;
        // Only linear layouts, GridLayoutManager among them, are snapped; any other manager gets
        // no snap view.
        if (layoutManager instanceof LinearLayoutManager) {
            int gravity = gridHelper.gravity;
            // CENTER uses the vertical helper whenever vertical scrolling is possible, and the
            // horizontal one otherwise.
            if (gravity == Gravity.CENTER) {
                if (layoutManager.canScrollVertically()) {
                    result = gridHelper.findCenterView(
                            layoutManager, gridHelper.getVerticalHelper(layoutManager));
                } else {
                    result = gridHelper.findCenterView(
                            layoutManager, gridHelper.getHorizontalHelper(layoutManager));
                }
            } else if (gravity == Gravity.TOP) {
                result = gridHelper.findStartView(
                        layoutManager, gridHelper.getVerticalHelper(layoutManager));
            } else if (gravity == Gravity.BOTTOM) {
                OrientationHelper helper = gridHelper.getVerticalHelper(layoutManager);
                // findEndView needs a LinearLayoutManager, which the instanceof check above
                // guarantees.
                result = gridHelper.findEndView((LinearLayoutManager) layoutManager, helper);
            } else if (gravity == Gravity.START) {
                result = gridHelper.findStartView(
                        layoutManager, gridHelper.getHorizontalHelper(layoutManager));
            } else if (gravity == Gravity.END) {
                OrientationHelper helper = gridHelper.getHorizontalHelper(layoutManager);
                result = gridHelper.findEndView((LinearLayoutManager) layoutManager, helper);
            } else {
                // A gravity outside the five handled here yields no snap view, so nothing is
                // snapped.
                result = null;
            }
        } else {
            result = null;
        }
        // Stores on the shared helper whether this call found a view.
        gridHelper.snapViewFound = result != null;
        return result;
    }

    @Override
    public int findTargetSnapPosition(
            RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!snapEnabled) {
            return super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        }
        int gravity = gridHelper.gravity;
        // With no items there is nothing to target, so the method falls through to NO_POSITION.
        int itemCount = layoutManager.getItemCount();
        if (itemCount != 0) {
            View view;
            if (layoutManager.canScrollVertically()) {
                // Layout direction does not apply to the vertical axis.
                if (gravity == Gravity.CENTER) {
                    view = gridHelper.findCenterView(
                            layoutManager, gridHelper.getVerticalHelper(layoutManager));
                } else {
                    view = gridHelper.findStartView(
                            layoutManager, gridHelper.getVerticalHelper(layoutManager));
                }
            } else if (layoutManager.canScrollHorizontally()) {
                // Under right-to-left, a horizontal layout always starts from the start view, even
                // with CENTER gravity.
                if (gravity == Gravity.CENTER && !gridHelper.reversed) {
                    view = gridHelper.findCenterView(
                            layoutManager, gridHelper.getHorizontalHelper(layoutManager));
                } else {
                    view = gridHelper.findStartView(
                            layoutManager, gridHelper.getHorizontalHelper(layoutManager));
                }
            } else {
                view = null;
            }
            if (view != null) {
                int position = layoutManager.getPosition(view);
                if (position != RecyclerView.NO_POSITION) {
                    // The span count turns adapter positions into row indexes; a non-grid layout
                    // counts each item as its own row.
                    int spanCount;
                    if (layoutManager instanceof GridLayoutManager) {
                        spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
                    } else {
                        spanCount = 1;
                    }
                    // Move one row (or column) forward or back depending on fling direction.
                    int row = position / spanCount;
                    // A velocity of 0 counts as backward, and RTL swaps the two horizontal directions.
                    // When both axes scroll, the vertical result overrides the horizontal one.
                    int target = layoutManager.canScrollHorizontally()
                            ? row + ((velocityX > 0 ? !gridHelper.reversed : gridHelper.reversed) ? 1 : -1)
                            : 0;
                    // Example with 3 spans: position 7 is row 2, so a positive velocityY targets
                    // row 3, and a zero or negative velocityY targets row 1.
                    if (layoutManager.canScrollVertically()) {
                        target = row + (velocityY > 0 ? 1 : -1);
                    }
                    // The row is clamped between 0 and the last row, then turned back into that
                    // row's first position. Example: 10 items in 3 spans give a last row of
                    // (10-1)/3 = 3, so a target of 4 returns position 9 and a target of -1 returns
                    // 0.
                    return Math.min((layoutManager.getItemCount() - 1) / spanCount, Math.max(target, 0))
                            * spanCount;
                }
            }
        }
        // Reached when the adapter is empty, no axis scrolls, no view is found, or the view has no
        // position.
        return RecyclerView.NO_POSITION;
    }
}
