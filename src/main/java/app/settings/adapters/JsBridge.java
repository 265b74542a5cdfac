/*
 * Finds which RecyclerView child to snap to and how far a view lies from an edge: the child
 * nearest the center, the row at the start or end edge, and edge distances. Geometry is read
 * through OrientationHelpers from getHorizontalHelper or getVerticalHelper. The reversed field
 * mirrors measurements and is separate from the layout manager's own reverse-layout flag. A grid's
 * span count turns edge steps into whole-row steps.
 */
package app.settings.adapters;

import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class JsBridge {
    /**
     * Equals RecyclerView.NO_POSITION, which the visible-position lookups return when no item is
     * laid out.
     */
    private static final int INVALID_POSITION = -1;

    public final int gravity;

    public boolean reversed;
    public boolean attached;
    // Whether the last findSnapView found a view.
    public boolean snapViewFound;
    /**
     * Created on the first getter call and bound to that call's layout manager. Later calls with
     * another manager get the same helper unless the field is reset to null.
     */
    public OrientationHelper verticalHelper;
    public OrientationHelper horizontalHelper;

    public JsBridge() {
        new ScrollStateListener(this);
        gravity = Gravity.START;
    }

    /**
     * Gives the distance between the view and the start of its grid column's slot, so a view in
     * any span lines up with its own column. Non-grid managers count as one span, so the offset is
     * 0 and the raw decorated start is returned, not the start after padding.
     */
    public final int distanceToStartWithSpan(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
        int totalSpace = helper.getTotalSpace();
        int position = layoutManager.getPosition(targetView);
        int spanCount = 1;

        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            spanCount = manager.getSpanCount();
        }

        // Integer division is used throughout, so position 7 with spanCount 3 gives an offset of
        // 7 - 6 = 1.
        int offset = position - (position / spanCount) * spanCount;
        // With totalSpace 900, spanCount 3 and offset 1, this becomes 1 * 900 / 3 = 300, the start
        // of the slot.
        totalSpace = offset * totalSpace / spanCount;

        // Mirrored, the view's end is measured against the slot's far edge: with the numbers
        // above, that is decoratedEnd - (900 - 300).
        if (reversed) {
            return helper.getDecoratedEnd(targetView) - (helper.getTotalSpace() - totalSpace);
        }
        return helper.getDecoratedStart(targetView) - totalSpace;
    }

    /**
     * For reversed vertical layouts, start and end swap. Passing horizontal as true into the other
     * method stops it from delegating back, so the pair cannot recurse forever.
     */
    public final int distanceToEnd(View targetView, OrientationHelper helper, boolean horizontal) {
        if (reversed && !horizontal) {
            return distanceToStart(targetView, helper, true);
        }
        return helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
    }

    public final int distanceToStart(View targetView, OrientationHelper helper, boolean horizontal) {
        if (reversed && !horizontal) {
            return distanceToEnd(targetView, helper, true);
        }
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    /**
     * Returns the view to settle on at the trailing edge. The candidate is the last visible
     * position (the first in a reversed layout), kept if more than half of it shows. Otherwise the
     * row one span count earlier is used (later when reversed). Null comes back when nothing is
     * visible or the tested edge item is fully shown.
     */
    public final View findEndView(LinearLayoutManager layoutManager, OrientationHelper helper) {
        int position;

        boolean reverse = layoutManager.getReverseLayout();
        if (reverse) {
            position = layoutManager.findFirstVisibleItemPosition();
        } else {
            position = layoutManager.findLastVisibleItemPosition();
        }

        int spanCount = 1;
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            spanCount = manager.getSpanCount();
        }

        if (position == JsBridge.INVALID_POSITION) {
            return null;
        }
        View mStartMostChildView = layoutManager.findViewByPosition(position);

        float mStartMostChildVisibilityPercent = 0;

        // The fraction can exceed 1. Not reversed, a total space of 1000, decorated start of 800
        // and size of 300 give 200 / 300 ≈ 0.67, which is above 0.5.
        if (reversed) {
            mStartMostChildVisibilityPercent = helper.getDecoratedEnd(mStartMostChildView) / (float) helper.getDecoratedMeasurement(mStartMostChildView);
        } else {
            float f = (float) (helper.getTotalSpace() - helper.getDecoratedStart(mStartMostChildView));
            mStartMostChildVisibilityPercent = f / (float) helper.getDecoratedMeasurement(mStartMostChildView);
        }

        boolean mEndMostChildCompletelyVisible = false;
        // Unreversed layouts test whether item 0 is fully visible; reversed ones test whether the
        // last item is. When that test is true, both branches below are skipped.
        if (!reverse) {
            mEndMostChildCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition() == 0;
        } else {
            mEndMostChildCompletelyVisible = layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;
        }

        if (mStartMostChildVisibilityPercent > 0.50 && !mEndMostChildCompletelyVisible) {
            return mStartMostChildView;
        } else if (!mEndMostChildCompletelyVisible) {
            if (reverse) {
                // findViewByPosition returns null for a position that is not laid out, so a
                // stepped row that is off screen yields null.
                mStartMostChildView = layoutManager.findViewByPosition(position + spanCount);
            } else {
                mStartMostChildView = layoutManager.findViewByPosition(position - spanCount);
            }
            return mStartMostChildView;
        }
        return null;
    }

    /**
     * Mirror of findEndView for the other edge. Layout managers that are not
     * LinearLayoutManager always get null.
     */
    public final View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        // Works as findEndView does, from the other side. The first visible position (the last
        // when reversed) is the candidate, and the fallback row lies one span count further in.
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
            int position;
            boolean reverse = linearManager.getReverseLayout();
            if (reverse) {
                position = linearManager.findLastVisibleItemPosition();
            } else {
                position = linearManager.findFirstVisibleItemPosition();
            }

            int spanCount = 1;
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager manager = (GridLayoutManager) layoutManager;
                spanCount = manager.getSpanCount();
            }

            if (position == JsBridge.INVALID_POSITION) {
                return null;
            }
            View mEndMostChildView = layoutManager.findViewByPosition(position);

            float mEndMostChildVisibilityPercent = 0;
            // Not reversed, a view whose decorated end is 150 with size 300 gives exactly 0.5.
            // That fails the strict test, so the next row is used unless the edge item is fully
            // visible.
            if (reversed) {
                mEndMostChildVisibilityPercent = (float) (helper.getTotalSpace() - helper.getDecoratedStart(mEndMostChildView))
                        / (float) helper.getDecoratedMeasurement(mEndMostChildView);
            } else {
                mEndMostChildVisibilityPercent = helper.getDecoratedEnd(mEndMostChildView) / (float) helper.getDecoratedMeasurement(mEndMostChildView);
            }

            boolean mStartMostChildCompletelyVisible = false;

            if (!reverse) {
                mStartMostChildCompletelyVisible = linearManager.findLastCompletelyVisibleItemPosition() ==
                        layoutManager.getItemCount() - 1;
            } else {
                mStartMostChildCompletelyVisible = linearManager.findFirstCompletelyVisibleItemPosition() == 0;
            }

            // The 0.5 threshold and the one-row step match findEndView, with the step
            // direction reversed.
            if (mEndMostChildVisibilityPercent > 0.50 && !mStartMostChildCompletelyVisible) {
                return mEndMostChildView;
            } else if (!mStartMostChildCompletelyVisible) {
                if (reverse) {
                    mEndMostChildView = layoutManager.findViewByPosition(position - spanCount);
                } else {
                    mEndMostChildView = layoutManager.findViewByPosition(position + spanCount);
                }
                return mEndMostChildView;
            }
        }
        return null;
    }

    /**
     * Returns the attached child whose center is nearest the container center, or null when none
     * is attached. On a tie the earlier child is kept, because only a strictly smaller distance
     * replaces it.
     */
    public final View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {

        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        final int center;
        int absClosest = Integer.MAX_VALUE;

        // With clipToPadding, a start padding of 20 and a total space of 1000 give a center of 20
        // + 500 = 520. Reversed, the offset is totalSpace - endAfterPadding instead. Without
        // clipToPadding, the center is half of helper.getEnd().
        if (layoutManager.getClipToPadding()) {
            if (reversed) {
                center = (helper.getTotalSpace() - helper.getEndAfterPadding()) + (helper.getTotalSpace() / 2);
            } else {
                center = helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
            }
        } else {
            center = helper.getEnd() / 2;
        }

        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = 0;
            if (reversed) {
                childCenter = (helper.getTotalSpace() - helper.getDecoratedEnd(child)) +
                        (helper.getDecoratedMeasurement(child) / 2);
            } else {
                // A child starting at 400 with size 200 has its center at 500, which is 20 away
                // from the 520 above.
                childCenter = helper.getDecoratedStart(child) + (helper.getDecoratedMeasurement(child) / 2);
            }
            int absDistance = Math.abs(childCenter - center);

            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    public final OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    public final OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }
}
