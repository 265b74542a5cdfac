/*
 * Runnable that restores a selection and inserts markdown. It acts only if the editor is still in
 * the exact state it was in when the task was built.
 */
package app.editor;

import co.renbevio.android.editor.wm_Editor;

public final class EditorRestoreRunnable implements Runnable {
    public final wm_Editor editor;
    public final NotifyingSpannableBuilder text;
    /**
     * version and revision are compared with lastEditTime and lastEditTime2 when the task runs.
     */
    public final long version;
    public final long revision;
    public final int start;
    public final int end;
    public final String title;
    public final boolean append;

    public EditorRestoreRunnable(wm_Editor editor, NotifyingSpannableBuilder text, long version, long revision, int start, int end, String title, boolean append) {
        this.editor = editor;
        this.text = text;
        this.version = version;
        this.revision = revision;
        this.start = start;
        this.end = end;
        this.title = title;
        this.append = append;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        // Staleness guard. The content is compared by identity, lastEditTime against version, and
        // lastEditTime2 against revision. Any mismatch, such as an edit made after these values
        // were captured, drops the whole task.
        if (editor.content == this.text && editor.lastEditTime == this.version && editor.lastEditTime2 == this.revision) {
            int start = this.start;
            int end = this.end;
            // The captured range is applied only if isValidRange accepts it for the editor's
            // current state. Otherwise neither the selection nor the insert happens.
            if (editor.isValidRange(start, end)) {
                editor.setSafeSelection(start, end);
                // Runs after setSafeSelection, so it sees start..end as the current selection.
                editor.insertMarkdown(this.title, this.append);
            }
        }
    }
}
