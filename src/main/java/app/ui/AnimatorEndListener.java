/*
 * Animator listener whose behaviour is chosen by mode. Modes 0 and 1 treat target as an
 * AnimationCallback and call onFinished when the animation ends. Any other mode treats target as a
 * wm_Tablet_EditorInfoView and makes it visible when the animation starts. Cancel and repeat
 * events are ignored.
 */
package app.ui;

import android.animation.Animator;
import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;

public final class AnimatorEndListener implements Animator.AnimatorListener {
    /**
     * Selects the branch in onAnimationEnd and onAnimationStart; target must have the matching
     * type, or the casts there throw ClassCastException.
     */
    public final int mode;
    public final Object target;


    public AnimatorEndListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }


    @Override
    public final void onAnimationCancel(Animator animator) {
    }


    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (mode) {
            case 0: {
                AnimationCallback animationCallback = (AnimationCallback) target;
                // A null callback is allowed and means nothing happens at the end of the
                // animation.
                if (animationCallback == null) {
                    return;
                }
                animationCallback.onFinished();
                return;
            }
            case 1: {
                AnimationCallback animationCallback = (AnimationCallback) target;
                if (animationCallback == null) {
                    return;
                }
                animationCallback.onFinished();
                return;
            }
            default:
                return;
        }
    }


    @Override
    public final void onAnimationRepeat(Animator animator) {
    }


    @Override
    public final void onAnimationStart(Animator animator) {
        switch (mode) {
            case 0:
            case 1:
                return;
            default:
                wm_Tablet_EditorInfoView view = (wm_Tablet_EditorInfoView) target;
                view.setVisibility(View.VISIBLE);
                return;
        }
    }


}
