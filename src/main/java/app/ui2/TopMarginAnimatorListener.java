/*
 * Animation listener for the subscription settings screen that writes each animated value into the
 * top margin of the activity's container layout.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

/** Updates the container top margin from the animated value. */
public final class TopMarginAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
	public final int	mode;

	public final wm_Tablet_SettingsSubscribeActivity	activity;

	public TopMarginAnimatorListener(wm_Tablet_SettingsSubscribeActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	// -----------------------------------------------------------------

	@Override public void onAnimationUpdate(ValueAnimator animation) {
		switch (mode) {
			case 0: {
				// The animated value must be an Integer, for example from ValueAnimator.ofInt, or
				// this cast throws. Both modes apply the value the same way.
				int m = (int) animation.getAnimatedValue();
				FrameLayout.LayoutParams lp =
						(FrameLayout.LayoutParams) activity.containerLayout.getLayoutParams();
				lp.topMargin = m;
				// Setting the params again makes the changed margin trigger a new layout pass.
				activity.containerLayout.setLayoutParams(lp);
				break;
			}
			default: {
				int m = (int) animation.getAnimatedValue();
				FrameLayout.LayoutParams lp =
						(FrameLayout.LayoutParams) activity.containerLayout.getLayoutParams();
				lp.topMargin = m;
				activity.containerLayout.setLayoutParams(lp);
				break;
			}
		}
	}
}
