/*
 * Slides the tablet settings screen's container by writing each animated integer into its top
 * margin; mode 0 and every other mode behave identically.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

public final class SettingsTopMarginAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final int mode;
    public final wm_Tablet_SettingsActivity activity;

    public SettingsTopMarginAnimatorUpdater(
            wm_Tablet_SettingsActivity activity,
            int mode
    ) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (mode) {
            case 0: {
                // Requires an int-valued animator and a container inside a FrameLayout; otherwise
                // these casts throw ClassCastException.
                int value = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                        activity.containerLayout.getLayoutParams();
                layoutParams.topMargin = value;
                // Re-setting the params triggers the layout pass that actually moves the
                // container.
                activity.containerLayout.setLayoutParams(layoutParams);
                break;
            }
            default: {
                int value = (Integer) animation.getAnimatedValue();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                        activity.containerLayout.getLayoutParams();
                layoutParams.topMargin = value;
                activity.containerLayout.setLayoutParams(layoutParams);
                break;
            }
        }
    }
}
