package app.apiclient;

import app.ui2.HistoryPreviewFragment;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;

/**
 * Runnable whose mode picks the job.
 */
public final class ModeTask implements Runnable {
    public final int mode;
    public final Object target;

    public ModeTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 8: {
                // As 12, for the phone's version preview.
                wm_HistoryPreviewActivity activity = (wm_HistoryPreviewActivity) this.target;
                if (activity.editor != null && activity.editor.actionMode != null) {
                    activity.editor.actionMode.invalidateContentRect();
                }
                return;
            }
            case 12: {
                // Once the preview has stopped scrolling, the floating menu of a tapped span is
                // moved back over the span.
                HistoryPreviewFragment fragment = (HistoryPreviewFragment) this.target;
                if (fragment.editor != null && fragment.editor.actionMode != null) {
                    fragment.editor.actionMode.invalidateContentRect();
                }
                return;
            }
            default:
                throw new IllegalStateException("unknown mode " + this.mode);
        }
    }
}
