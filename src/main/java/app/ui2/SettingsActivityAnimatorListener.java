/*
 * Reacts to the tablet settings screen's animations by mode: mode 0 makes the container visible
 * when the animation starts, and any other mode finishes the activity when the animation ends.
 * Cancel and repeat are ignored, but a cancelled animator still calls onAnimationEnd, so a
 * cancelled exit still finishes the activity.
 */
package app.ui2;

import android.animation.Animator;
import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

public final class SettingsActivityAnimatorListener implements Animator.AnimatorListener {

    public final int mode;
    public final wm_Tablet_SettingsActivity activity;

    public SettingsActivityAnimatorListener(wm_Tablet_SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        switch (mode) {
            case 0: {
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0: {
                break;
            }
            default: {
                // Finishing at the end, not the start, lets the exit animation play out before the
                // activity closes.
                activity.finish();
                break;
            }
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
        switch (mode) {
            case 0: {
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        switch (mode) {
            case 0: {
                activity.containerLayout.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                break;
            }
        }
    }
}
