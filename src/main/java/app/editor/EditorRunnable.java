/*
 * A deferred Markdown insert that first checks that nothing changed since it was scheduled. The
 * sheet and document objects must match, both edit stamps must equal the captured values, and the
 * editor must be editable with a valid range. Only then does it select start..end and call
 * insertMarkdown. Any mismatch drops the insert silently.
 */
package app.editor;

import app.editor2.Sheet;
import co.renbevio.android.editor.wm_Editor;

public final class EditorRunnable implements Runnable {
    public final wm_Editor editor;
    public final Sheet sheet;
    public final NotifyingSpannableBuilder document;
    public final long stamp;
    public final long revision;
    public final int start;
    public final int end;
    public final StringBuilder text;
    @Override
    public final void run() {
        // Sheet and document are compared by reference, so an equal but different object still
        // counts as changed.
        if (this.editor.cacheEntry == this.sheet && this.editor.content == this.document && this.editor.lastEditTime == this.stamp && this.editor.lastEditTime2 == this.revision && this.editor.isEditable() && this.editor.isValidRange(this.start, this.end)) {
            this.editor.setSafeSelection(this.start, this.end);
            this.editor.insertMarkdown(this.text.toString(), false);
        }
    }

    public EditorRunnable(wm_Editor editor, Sheet sheet, NotifyingSpannableBuilder document, long stamp, long revision, int start, int end, StringBuilder text) {
        this.editor = editor;
        this.sheet = sheet;
        this.document = document;
        this.stamp = stamp;
        this.revision = revision;
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
