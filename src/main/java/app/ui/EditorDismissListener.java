/*
 * Handles the dismissal of an editor dialog according to the kind given at construction. For kind
 * 0, if the footnote editor is shown, it gets focus back and an EditorRunnable with code 0 is
 * posted to its queue, so the runnable runs after the focus change. Any other kind clears the
 * activity's pendingDialog.
 */
package app.ui;

import android.content.DialogInterface;

import co.renbevio.android.activities.wm_EditorActivity;

public final class EditorDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final wm_EditorActivity activity;

    public EditorDismissListener(wm_EditorActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        final wm_EditorActivity activity = this.activity;

        switch (this.kind) {
        default:
            activity.pendingDialog = null;
            break;
        case 0:
            if (activity.isFootnoteEditorShown()) {
                activity.footnoteEditor.requestFocus();
                activity.footnoteEditor.post(new EditorRunnable(activity, 0));
            }
            break;
        }
    }
}
