/*
 * Runnable for the settings activity with two actions picked by mode. Mode 0 plays a 200 ms
 * accelerate-decelerate animation of integer values from the screen height down to 0 and feeds it
 * to a top-margin updater and an animator listener on the activity. Any other mode returns a
 * result with a logout flag aimed at the main activity, then starts the activity's animated close.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.animation.AccelerateDecelerateInterpolator;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.wm_Application;

public final class SettingsRunnable implements Runnable {

    public final int mode;

    public final wm_Tablet_SettingsActivity activity;

    public SettingsRunnable(wm_Tablet_SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0:
                int unused = wm_Tablet_SettingsActivity.initialMode ;
                // Values run from the full screen height to 0, and the update listener receives
                // each one.
                ValueAnimator animator = ValueAnimator.ofInt(wm_Application.getScreenHeight(), 0).setDuration(200L);
                animator.addUpdateListener(new app.ui2.SettingsTopMarginAnimatorUpdater(this.activity, 1));
                animator.addListener(new app.ui2.SettingsActivityAnimatorListener(this.activity, 0));
                AnimatorSet set = new AnimatorSet();
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.play(animator);
                set.start();
                break;
            default:
                int unused2 = wm_Tablet_SettingsActivity.initialMode ;
                Intent intent = new Intent(this.activity, wm_Tablet_MainActivity.class);
                intent.putExtra("logout", true);
                // -1 is Activity.RESULT_OK. The result is set before animateClose so it is in
                // place when the activity finishes.
                this.activity.setResult(-1, intent);
                this.activity.animateClose();
                break;
        }
    }
}
