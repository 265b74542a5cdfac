package app.ui;

import androidx.core.widget.NestedScrollView;

import app.ui2.HistoryPreviewFragment;
import app.ui2.TabletEditorFragment;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;

/**
 * Scroll listener of the editor scroll views; kind picks the screen: 0 wm_EditorActivity, 1
 * wm_HistoryPreviewActivity, 2 TabletEditorFragment, 3 HistoryPreviewFragment.
 */
public final class ScrollChangeListener implements NestedScrollView.OnScrollChangeListener {
    public final int kind;
    public final Object target;

    public ScrollChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        switch (this.kind) {
            case 3: {
                HistoryPreviewFragment fragment = (HistoryPreviewFragment) this.target;
                // Purely horizontal scrolls are ignored. The update runs 100 ms after the last
                // vertical scroll.
                if (scrollY == oldScrollY) {
                    return;
                }
                v.removeCallbacks(fragment.updateTask);
                v.postDelayed(fragment.updateTask, 100L);
                return;
            }
            case 1: {
                // As case 3, for the phone's version preview.
                wm_HistoryPreviewActivity activity = (wm_HistoryPreviewActivity) this.target;
                if (scrollY == oldScrollY) {
                    return;
                }
                v.removeCallbacks(activity.restoreListener);
                v.postDelayed(activity.restoreListener, 100L);
                return;
            }
            case 0: {
                // As case 2, for the phone editor screen.
                wm_EditorActivity activity = (wm_EditorActivity) this.target;
                if (scrollY == oldScrollY) {
                    return;
                }
                if (activity.scrollBar != null) {
                    activity.scrollBar.updateVisibility();
                    activity.scrollBar.invalidate();
                }
                if (activity.editor != null) {
                    activity.editor.refreshSpans();
                }
                return;
            }
            case 2: {
                TabletEditorFragment fragment = (TabletEditorFragment) this.target;
                if (scrollY == oldScrollY) {
                    return;
                }
                // The thumb follows the new position (each draw also restarts its hide timer), and
                // the decorations drawn around the visible part of the text are rebuilt.
                if (fragment.scrollBar != null) {
                    fragment.scrollBar.updateVisibility();
                    fragment.scrollBar.invalidate();
                }
                if (fragment.editor != null) {
                    fragment.editor.refreshSpans();
                }
                return;
            }
            default:
                // Kinds 0 to 2: nothing is done on scroll.
                return;
        }
    }
}
