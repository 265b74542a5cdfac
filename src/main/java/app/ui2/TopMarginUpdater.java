/*
 * Animator update listener that moves the history activity's container by setting its top margin
 * to each animated value. Both mode branches do the same thing, so the mode does not change the
 * result.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;

public final class TopMarginUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final int mode;
    public final wm_Tablet_HistoryActivity activity;

    public TopMarginUpdater(wm_Tablet_HistoryActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        if (mode == 0){
            int unused = wm_Tablet_HistoryActivity.DEFAULT_VALUE ;
            wm_Tablet_HistoryActivity ma = this.activity;
            // The animator must produce Integer values, as ValueAnimator.ofInt does; float values
            // would make this cast throw.
            int newTop = (int) animator.getAnimatedValue();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ma.container.getLayoutParams();
            lp.topMargin = newTop;
            // Setting the params back requests a new layout, so the container moves on each frame.
            ma.container.setLayoutParams(lp);
        } else {
            int unused2 = wm_Tablet_HistoryActivity.DEFAULT_VALUE ;
            wm_Tablet_HistoryActivity ma = this.activity;
            int newTop = (int) animator.getAnimatedValue();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ma.container.getLayoutParams();
            lp.topMargin = newTop;
            ma.container.setLayoutParams(lp);
        }
    }
}
