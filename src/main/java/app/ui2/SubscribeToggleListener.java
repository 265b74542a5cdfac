/*
 * Handles clicks on the subscribe settings screen, with mode choosing the action. Modes 0 and 1
 * both start the reveal animation, and any other mode toggles agreement to the privacy terms.
 */
package app.ui2;

import android.view.View;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

public final class SubscribeToggleListener implements View.OnClickListener {

    public final wm_Tablet_SettingsSubscribeActivity activity;
    public final int mode;

    public SubscribeToggleListener(wm_Tablet_SettingsSubscribeActivity act, int state) {
        this.mode = state;
        this.activity = act;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.animateReveal();
                break;
            case 1:
                activity.animateReveal();
                break;
            default:
                // The agreed flag is inverted on each click, and the checkbox image is set to
                // match the new value.
                activity.agreed = !activity.agreed;
                if (activity.agreed) {
                    activity.privacyCheck.setImageResource(R.drawable.ic_check_box);
                } else {
                    activity.privacyCheck.setImageResource(R.drawable.ic_uncheck_box);
                }
                break;
        }
    }
}
