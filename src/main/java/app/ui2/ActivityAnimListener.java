/*
 * Animator listener for the history screen whose behaviour is picked by the mode given at
 * construction. In mode 0 it makes the activity's container visible when the animation starts. In
 * any other mode it finishes the activity when the animation ends. Cancel and repeat callbacks do
 * nothing in either mode.
 */
package app.ui2;

import android.animation.Animator;
import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;

public final class ActivityAnimListener implements Animator.AnimatorListener {

    /**
     * 0 selects show-on-start; any other value selects finish-on-end.
     */
    public final int mode;

    public final wm_Tablet_HistoryActivity activity;

    public ActivityAnimListener(wm_Tablet_HistoryActivity ma, int mode) {
        this.mode = mode;
        this.activity = ma;
    }

    private final void onAnimationPause(Animator animator) {
    }

    private final void onAnimationResume(Animator animator) {
    }

    private final void onAnimationCancelled(Animator animator) {
    }

    private final void onAnimationEndAlt(Animator animator) {
    }

    private final void onAnimationStartAlt(Animator animator) {
    }

    private final void onAnimationFailed(Animator animator) {
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        if(mode ==0){
        }else{

        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        if(mode == 0){
            final wm_Tablet_HistoryActivity activity = this.activity;
        }else{
            // Finishing only after the end callback lets an exit animation play through before the
            // activity closes.
            this.activity.finish();
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        if(mode ==0){
        }else{

        }
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        if(mode == 0){
            final wm_Tablet_HistoryActivity activity = this.activity;
            // This is done at start rather than end so the container is visible for the whole
            // enter animation.
            activity.container.setVisibility(View.VISIBLE);
        }
    }
}
