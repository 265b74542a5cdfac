package app.ui;

import androidx.core.widget.NestedScrollView;

import app.ui2.HistoryPreviewFragment;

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
            default:
                throw new IllegalStateException("unknown kind " + this.kind);
        }
    }
}
