/*
 * Runnable with two paths. Mode 0 sets the highlight color, refreshes spans and asks the listener
 * to dismiss. Any other mode refreshes spans, optionally moves the caret to the offset
 * findNextLineStart computes from position and the content, then hands the content to the
 * listener's onResult.
 */
package app.editor;

import co.renbevio.android.editor.wm_Editor;

import java.lang.ref.Reference;

public final class EditorSelectionRunnable implements Runnable {
    public final int mode;
    public final wm_Editor editor;
    /**
     * In mode 0 this chooses the highlight source. In other modes it decides whether the caret
     * moves.
     */
    public final boolean select;
    /**
     * Holds a color value in mode 0 and a text offset in other modes.
     */
    public final int position;

    public EditorSelectionRunnable(wm_Editor editor, boolean select, int position, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.select = select;
        this.position = position;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        int position = this.position;
        boolean select = this.select;
        switch (this.mode) {
            case 0:
                int i = wm_Editor.DEFAULT_FLAGS;
                // With select set, position is the value passed to setHighlightColor; otherwise
                // defaultHighlightColor is passed instead.
                if (select) {
                    editor.setHighlightColor(position);
                }
                else {
                    // The cursor is made visible again only for an editable editor. A read-only
                    // one just gets the default highlight.
                    if (editor.isEditable()) {
                        editor.setCursorVisible(true);
                    }
                    editor.setHighlightColor(editor.defaultHighlightColor);
                }
                editor.refreshSpans();
                // A null reference or a cleared referent skips dismiss. The highlight and span
                // changes above still apply.
                Reference ref = editor.listenerRef;
                if (ref != null) {
                    EditorListener listener = (EditorListener) ref.get();
                    if (listener != null) {
                        listener.dismiss();
                    }
                }
                break;
            default:
                int i2 = wm_Editor.DEFAULT_FLAGS;
                editor.refreshSpans();
                if (select) {
                    // cursorAtLineStart is cleared before the caret is moved.
                    editor.cursorAtLineStart = false;
                    int i3 = wm_Editor.findNextLineStart(position, editor.content);
                    // Collapsed selection. Both ends get the computed line-start offset.
                    editor.setSafeSelection(i3, i3);
                }
                Reference ref2 = editor.listenerRef;
                if (ref2 != null) {
                    EditorListener listener2 = (EditorListener) ref2.get();
                    if (listener2 != null) {
                        // The listener receives the live content object after spans were refreshed
                        // and any caret move was made.
                        listener2.onResult(editor.content);
                    }
                }
                break;
        }
    }
}
