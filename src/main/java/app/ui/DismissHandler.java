package app.ui;

import android.content.DialogInterface;

import app.ui2.FragmentTask;
import app.ui2.TabletEditorFragment;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.editor.wm_FootnoteEditor;

/**
 * Dismiss listener of the link dialog and of the phone's footnote keep-or-discard question. When
 * a footnote editor is still open, it gets the focus and the keyboard back. kind 0 is the phone
 * editor screen, any other value the tablet editor fragment.
 */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object host;
    public final wm_FootnoteEditor editor;

    public DismissHandler(Object host, wm_FootnoteEditor editor, int kind) {
        this.kind = kind;
        this.host = host;
        this.editor = editor;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (editor == null) {
            return;
        }
        switch (kind) {
            case 0: {
                wm_EditorActivity activity = (wm_EditorActivity) host;
                if (!activity.isFinishing() && activity.isFootnoteEditorShown()) {
                    activity.show_keyboard(editor);
                }
                return;
            }
            default: {
                TabletEditorFragment fragment = (TabletEditorFragment) host;
                // Only while the same footnote editor is still open in an attached fragment.
                if (fragment.isAdded() && fragment.isFootnoteOpen() && fragment.footnoteEditor == editor) {
                    editor.requestFocus();
                    editor.post(new FragmentTask(fragment, 3));
                }
                return;
            }
        }
    }
}
