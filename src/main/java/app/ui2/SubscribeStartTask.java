/*
 * Runs deferred start-up work for the subscribe activity, picked by mode. Mode 0 starts a
 * repeating RefreshTask on the activity's timer. Any other mode plays a 200 ms animation whose
 * value runs from the screen height down to 0. TopMarginAnimatorListener applies that value as a
 * top margin, while SubscribeAnimatorListener mode 0 shows the container when the animation
 * starts.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.settings.adapters.RefreshTask;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.wm_Application;

public final class SubscribeStartTask implements Runnable {
    public final int mode;
    public final wm_Tablet_SettingsSubscribeActivity activity;

    public SubscribeStartTask(wm_Tablet_SettingsSubscribeActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.mode;
        wm_Tablet_SettingsSubscribeActivity activity = this.activity;
        switch (i) {
            case 0:
                // Runs first with no delay, then repeats with 2100 ms between runs.
                activity.timer.schedule(new RefreshTask(4, activity), 0, 2100);
                return;
            default:
                int i2 = wm_Tablet_SettingsSubscribeActivity.MODE_DEFAULT;
                // On a screen 2000 px tall the value goes from 2000 to 0 over 200 ms, eased in and
                // out by the set's interpolator.
                ValueAnimator duration = ValueAnimator.ofInt(new int[]{wm_Application.getScreenHeight(), 0}).setDuration(200L);
                duration.addUpdateListener(new TopMarginAnimatorListener(activity, 1));
                duration.addListener(new SubscribeAnimatorListener(activity, 0));
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorSet.play(duration);
                animatorSet.start();
                return;
        }
    }
}
