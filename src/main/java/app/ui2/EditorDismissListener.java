/*
 * Reacts to a dialog closing in the tablet editor fragment. Mode 0 drops the fragment's dialog
 * reference; any other mode returns focus to the footnote editor, but only while the fragment is
 * attached and the footnote is still open.
 */
package app.ui2;

import android.content.DialogInterface;

/**
 * Unified dismiss listener for dialogs in TabletEditorFragment.
 * Handles both clearing the dialog reference (mode 0) and
 * re-focusing the footnote editor (mode 1).
 */
public final class EditorDismissListener implements DialogInterface.OnDismissListener {
    private final TabletEditorFragment editorFragment;
    private final int mode;

    public EditorDismissListener(TabletEditorFragment fragment, int mode) {
        this.mode = mode;
        this.editorFragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0:
                editorFragment.dialog = null;
                return;
            default:
                TabletEditorFragment fragment = this.editorFragment;
                if (fragment.isAdded() && fragment.isFootnoteOpen()) {
                    fragment.footnoteEditor.requestFocus();
                    // FragmentTask mode 3 is posted to the footnote editor's queue, so it runs on
                    // a later pass of the main loop rather than inside the dismiss callback.
                    fragment.footnoteEditor.post(new FragmentTask(fragment, 3));
                    return;
                }
                return;
        }
    }
}
