/*
 * Moves the table container each frame by writing the animated value into its top margin. The
 * value is cast to Integer, so the animator must produce ints, and the container's layout params
 * must be FrameLayout.LayoutParams or the cast fails. The params are set back on the view each
 * frame so the new margin is laid out.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

/**
 * Applies the animated value as the top margin of the table activity's container.
 * Both modes do the same.
 */
public final class TopMarginAnimatorListener2 implements ValueAnimator.AnimatorUpdateListener {
    private final wm_Tablet_TableActivity activity;
    private final int mode;

    public TopMarginAnimatorListener2(wm_Tablet_TableActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0:
                activity.getClass();
                // The cast needs an int animator such as ValueAnimator.ofInt; a float animator
                // would throw ClassCastException here. e.g. ofInt(0, 400) moves the container from
                // a 0 px top margin down to 400 px.
                int margin = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.tableContainer.getLayoutParams();
                params.topMargin = margin;
                // Setting the params back, rather than only changing the field, requests a new
                // layout so the margin takes effect.
                activity.tableContainer.setLayoutParams(params);
                return;
            default:
                activity.getClass();
                int pos = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) activity.tableContainer.getLayoutParams();
                p.topMargin = pos;
                activity.tableContainer.setLayoutParams(p);
                return;
        }
    }
}
