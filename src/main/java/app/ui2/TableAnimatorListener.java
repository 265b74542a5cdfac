/*
 * Drives the table activity's container from animator callbacks. Mode 0 makes the container
 * visible when the animation starts, so it appears as the movement begins; any other mode finishes
 * the activity when the animation ends. Cancel and repeat events do nothing in any mode.
 */
package app.ui2;

import android.animation.Animator;
import android.view.View;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

public final class TableAnimatorListener implements Animator.AnimatorListener {
    private final wm_Tablet_TableActivity activity;
    private final int mode;

    public TableAnimatorListener(wm_Tablet_TableActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        switch (mode) {
            case 0:
                this.activity.tableContainer.setVisibility(View.VISIBLE);
                return;
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0:
                return;
            default:
                // Android calls onAnimationEnd after onAnimationCancel as well, so a cancelled
                // animation in this mode still finishes the activity.
                this.activity.finish();
                return;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        switch (mode) {
            case 0:
                return;
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        switch (mode) {
            case 0:
                return;
        }
    }


    private void ignoreStartEvent(Animator animation) { }
    private void ignoreCancelEvent(Animator animation) { }
    private void ignoreRepeatEvent(Animator animation) { }
    private void ignoreEndEvent(Animator animation) { }
    private void ignoreExtraA(Animator animation) { }
    private void ignoreExtraB(Animator animation) { }
}
