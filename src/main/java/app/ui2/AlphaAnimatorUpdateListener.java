/*
 * Copies each frame's animated value into the alpha of the owner's app bar layout, so the bar
 * fades as the animator runs; mode 0 and every other mode do exactly the same thing.
 */
package app.ui2;

import android.animation.ValueAnimator;

public final class AlphaAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final int mode;
    public final SheetFragment owner;

    public AlphaAnimatorUpdateListener(SheetFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0: {
                // The value is cast to Float, so the animator must produce floats; an int-valued
                // animator would throw ClassCastException here.
                owner.appBarLayout.setAlpha((Float) animation.getAnimatedValue());
                break;
            }
            default: {
                owner.appBarLayout.setAlpha((Float) animation.getAnimatedValue());
                break;
            }
        }
    }
}
