package app.ui;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EditorActivity;

/**
 * Posted work of the editor screen, chosen by kind: 0 shows the keyboard for the footnote editor
 * that just took focus, 1 lays the footnote panel out again (after it was attached or its insets
 * changed), any other kind reports that the mind map image could not be saved.
 */
public final class EditorRunnable implements Runnable {
    public final int kind;
    public final wm_EditorActivity activity;

    public EditorRunnable(wm_EditorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (activity.footnoteEditor != null) {
                    activity.show_keyboard(activity.footnoteEditor);
                }
                return;
            case 1:
                if (activity.isFootnoteEditorShown()) {
                    activity.layoutFootnotePanel();
                }
                return;
            default:
                activity.setItemChecked(R.string.mindmap_cannot_save, true);
                return;
        }
    }
}
