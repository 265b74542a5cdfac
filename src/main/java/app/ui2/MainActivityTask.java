/*
 * Applies one visibility change on the tablet main activity, picked by mode. Mode 0 animates the
 * sheet fragment's dim toward the visible flag, and any other mode shows or hides the loading
 * view.
 */
package app.ui2;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import android.view.View;

public final class MainActivityTask implements Runnable {
    
    public final int mode;
    public final wm_Tablet_MainActivity activity;
    public final boolean visible;
    
    public MainActivityTask(wm_Tablet_MainActivity activity, boolean visible, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.visible = visible;
    }
    
    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                TabletEditorFragment fragment = this.activity.editorFragment;
                // Dimming is skipped only when an editor fragment exists and its layout is
                // suspended. With no editor fragment it goes ahead.
                if (fragment == null || !fragment.layoutSuspended) {
                    SheetFragment sheetFragment = this.activity.sheetFragment;
                    if (sheetFragment != null) {
                        sheetFragment.animateDim(this.visible);
                    }
                }
                return;
            default:
                if (this.visible) {
                    this.activity.loadingView.setVisibility(View.VISIBLE);
                }
                else {
                    this.activity.loadingView.setVisibility(View.GONE);
                }
        }
    }
}
