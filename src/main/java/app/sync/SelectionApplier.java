package app.sync;

import app.editor.NotifyingSpannableBuilder;
import co.renbevio.android.editor.wm_Editor;

/**
 * Posted by wm_Editor.commitEdit after an edit (id 1). It re-applies the selection highlight for
 * the edited text, but only while the editor still holds the same content and neither another
 * edit nor a reload has happened since; either way it lets commitEdit post again.
 */
public final class SelectionApplier implements Runnable {
    public final wm_Editor editor;
    public final long sequence;
    public final long editTime;
    public final NotifyingSpannableBuilder content;
    public final int id;

    public SelectionApplier(wm_Editor editor, long sequence, long editTime, NotifyingSpannableBuilder content, int id) {
        this.editor = editor;
        this.sequence = sequence;
        this.editTime = editTime;
        this.content = content;
        this.id = id;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        editor.foldingEnabled = false;
        if (editor.editSequence == sequence && editor.lastEditTime == editTime && editor.content == content) {
            int start = editor.get_selection_start();
            int end = editor.get_selection_end();
            if (start >= 0 && end >= start) {
                editor.updateHighlight(start, end - start);
            }
        }
    }
}
