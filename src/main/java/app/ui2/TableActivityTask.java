/*
 * A Runnable for the table activity. Kind 0 finishes the table, and kind 1 animates an integer
 * from the screen height down to 0 over 200 ms. Any other kind asks whether to keep or discard
 * unsaved table changes.
 */
package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AlertDialog;

import app.ui.DialogClickListener3;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import co.renbevio.android.wm_Application;

public final class TableActivityTask implements Runnable {
    public final wm_Tablet_TableActivity activity;
    public final int kind;

    public TableActivityTask(wm_Tablet_TableActivity targetActivity, int type) {
        this.kind = type;
        this.activity = targetActivity;
    }

    @Override
    public final void run() {
        wm_Tablet_TableActivity activity = this.activity;
        switch (kind) {
            case 0: {
                int i = wm_Tablet_TableActivity.DEFAULT_CODE;
                activity.finishTable();
                break;
            }
            case 1: {
                int i = wm_Tablet_TableActivity.DEFAULT_CODE;
                // animate from the screen height down to 0
                int heightPixels = wm_Application.getScreenHeight();
                // For example, on a screen 2000 px high the value starts at 2000 and reaches 0
                // after 200 ms.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(heightPixels, 0).setDuration(200L);
                // The update listener receives every animated value; the second listener gets the
                // animation's start and end events.
                valueAnimator.addUpdateListener(new TopMarginAnimatorListener2(activity, 0));
                valueAnimator.addListener(new TableAnimatorListener(activity, 0));

                AnimatorSet animatorSet = new AnimatorSet();
                // The interpolator set on the AnimatorSet applies to the single animator it plays,
                // easing in and out.
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorSet.play(valueAnimator);
                animatorSet.start();
                break;
            }
            default: {
                int i = wm_Tablet_TableActivity.DEFAULT_CODE;
                wm_Tablet_TableActivity a = activity;
                // The title is empty, Keep only dismisses, and Discard is handled by
                // DialogClickListener3 with code 13; show both builds and displays the dialog.
                new AlertDialog.Builder(a).setTitle("").setMessage(a.getString(R.string.table_save_warn))
                        .setNegativeButton(R.string.table_btn_keep, new DialogDismissListener(28))
                        .setPositiveButton(R.string.table_btn_discard, new DialogClickListener3(13, a)).show();
                break;
            }
        }
    }
}
