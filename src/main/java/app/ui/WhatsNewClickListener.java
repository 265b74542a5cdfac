/*
 * Handles clicks on the what's-new screen, where action 1 and every value other than 0 finish the
 * activity.
 */
package app.ui;

import android.view.View;

import co.renbevio.android.activities.wm_WhatsNewActivity;

import app.sync.WhatsNewChecker;

public final class WhatsNewClickListener implements View.OnClickListener {
    public final wm_WhatsNewActivity activity;
    public final int action;

    public WhatsNewClickListener(wm_WhatsNewActivity whatsNewActivity, int action) {
        this.action = action;
        this.activity = whatsNewActivity;
    }

    @Override
    public void onClick(View view) {
        int i = this.action;
        wm_WhatsNewActivity activity = this.activity;
        // Action 0 only calls getClass on the activity and on the WhatsNewChecker singleton, so it
        // closes nothing.
        if (i == 0) {
            int flag = wm_WhatsNewActivity.NO_FLAGS;
            activity.getClass();
            WhatsNewChecker.getInstance().getClass();
        } else if (i != 1) {
            int flag = wm_WhatsNewActivity.NO_FLAGS;
            activity.finish();
        } else {
            int flag = wm_WhatsNewActivity.NO_FLAGS;
            activity.finish();
        }
    }
}
