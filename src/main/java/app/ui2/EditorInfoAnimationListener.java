/*
 * Moves the info content of a wm_Tablet_EditorInfoView sideways by writing each animated value
 * into its left margin. A ValueAnimator calls onAnimationUpdate once per frame, and the margin set
 * there shifts the panel. The kind value chooses a switch branch, but both branches run the same
 * steps.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;

import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;

public final class EditorInfoAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    /**
     * Chooses the switch branch in onAnimationUpdate. 0 and every other value end in the same
     * margin update.
     */
    public final int kind;
    public final wm_Tablet_EditorInfoView editorView;

    public EditorInfoAnimationListener(wm_Tablet_EditorInfoView wm_tablet_editorinfoview, int kind) {
        this.kind = kind;
        this.editorView = wm_tablet_editorinfoview;
    }

    /**
     * The animator must produce Integer values, as an int animator does. Any other type makes the
     * cast below throw ClassCastException.
     */
    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int kind = this.kind;
        wm_Tablet_EditorInfoView wm_tablet_editorinfoview = this.editorView;
        switch (kind) {
            case 0:
                int i = wm_Tablet_EditorInfoView.DEFAULT_STATE;
                wm_tablet_editorinfoview.getClass();
                // The animated value is a margin in pixels. An animator running from 0 to -300
                // slides the panel 300 px to the left.
                int intValue = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) wm_tablet_editorinfoview.infoContentView.getLayoutParams();
                layoutParams.leftMargin = intValue;
                // Setting the layout params again requests a new layout. Changing the field alone
                // would not move the view on screen.
                wm_tablet_editorinfoview.infoContentView.setLayoutParams(layoutParams);
                break;
            default:
                int i2 = wm_Tablet_EditorInfoView.DEFAULT_STATE;
                wm_tablet_editorinfoview.getClass();
                int intValue2 = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) wm_tablet_editorinfoview.infoContentView.getLayoutParams();
                layoutParams2.leftMargin = intValue2;
                wm_tablet_editorinfoview.infoContentView.setLayoutParams(layoutParams2);
                break;
        }
    }
}
