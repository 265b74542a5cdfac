/*
 * Reacts to subscribe screen animations by mode: mode 0 makes the container visible when the
 * animation starts, and any other mode finishes the activity when it ends.
 */
package app.ui2;

import android.animation.Animator;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class SubscribeAnimatorListener implements Animator.AnimatorListener {
    public final int mode;
    public final wm_Tablet_SettingsSubscribeActivity activity;

    public SubscribeAnimatorListener(wm_Tablet_SettingsSubscribeActivity wm_tablet_settingssubscribeactivity, int i) {
        this.mode = i;
        this.activity = wm_tablet_settingssubscribeactivity;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.mode) {
            // SubscribeStartTask attaches mode 0 to the slide-in, whose end needs no action.
            case 0:
                break;
            default:
                this.activity.finish();
                break;
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        switch (this.mode) {
            case 0:
                // 0 is View.VISIBLE, so the container appears only once the slide starts.
                this.activity.containerLayout.setVisibility(0);
                break;
        }
    }
}
