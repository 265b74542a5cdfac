/*
 * Runnable that removes a block from a wm_Editor, passing item.source.source as the key to
 * removeBlockByKey. Mode 0 and every other mode take this same action.
 */
package app.editor;

import co.renbevio.android.editor.wm_Editor;

import app.span.LabelSpan;

public final class EditorActionRunnable implements Runnable {
    /**
     * Only 0 has its own switch branch, and that branch does the same as the default.
     */
    public final int mode;
    public final wm_Editor editor;
    public final LabelSpan item;

    public EditorActionRunnable(wm_Editor editor, LabelSpan item, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.item = item;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        LabelSpan item = this.item;
        switch (this.mode) {
            case 0:
                int i = wm_Editor.DEFAULT_FLAGS;
                editor.removeBlockByKey(item.source.source);
                break;
            default:
                int i2 = wm_Editor.DEFAULT_FLAGS;
                editor.removeBlockByKey(item.source.source);
                break;
        }
    }
}
