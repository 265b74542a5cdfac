/*
 * Runnable acting on a Sheet. Mode 0 makes it the editor's page via setPage. Any other mode acts
 * only if the sheet is still the editor's cacheEntry: it moves the selection to 0 and calls the
 * listener's show2.
 */
package app.editor;

import co.renbevio.android.editor.wm_Editor;

import app.editor2.Sheet;

import java.lang.ref.Reference;

public final class EditorItemRunnable implements Runnable {
    public final int mode;
    public final wm_Editor editor;
    public final Sheet sheet;

    public EditorItemRunnable(wm_Editor editor, Sheet sheet, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.sheet = sheet;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        Sheet sheet = this.sheet;
        switch (this.mode) {
            case 0:
                int i = wm_Editor.DEFAULT_FLAGS;
                editor.setPage(sheet);
                break;
            default:
                // Identity check. If the editor's cacheEntry is a different object by the time
                // this runs, the task does nothing.
                if (editor.cacheEntry == sheet) {
                    editor.setSelection(0);
                    // A null reference or a cleared referent skips show2, but the selection has
                    // already been reset to 0.
                    Reference ref = editor.listenerRef;
                    if (ref != null) {
                        EditorListener listener = (EditorListener) ref.get();
                        if (listener != null) {
                            listener.show2();
                        }
                    }
                    break;
                }
                break;
        }
    }
}
