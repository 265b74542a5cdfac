/*
 * Runnable carrying a string and an offset. Modes 0 and 1 send both to the listener's requestAi,
 * together with the editor's cacheEntry guid and content; mode 1 clears focus first. Mode 2 and
 * every other mode pass them to applyText instead.
 */
package app.editor;

import co.renbevio.android.editor.wm_Editor;

import java.lang.ref.Reference;

public final class EditorTextRunnable implements Runnable {
    public final int mode;
    public final wm_Editor editor;
    public final String text;
    public final int position;

    public EditorTextRunnable(wm_Editor editor, String text, int position, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.text = text;
        this.position = position;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        String text = this.text;
        int position = this.position;
        switch (this.mode) {
            case 0:
                // Skipped silently when listenerRef is null or its referent is cleared. cacheEntry
                // is read without a check and must be non-null.
                Reference ref = editor.listenerRef;
                if (ref != null) {
                    EditorListener listener = (EditorListener) ref.get();
                    if (listener != null) {
                        listener.requestAi(position, text, editor.cacheEntry.guid, editor.content);
                    }
                }
                break;
            case 1:
                int i = wm_Editor.DEFAULT_FLAGS;
                // The only difference from mode 0 is that focus is cleared before the request. It
                // is cleared even if no listener is reachable.
                editor.clearFocus();
                Reference ref2 = editor.listenerRef;
                if (ref2 != null) {
                    EditorListener listener2 = (EditorListener) ref2.get();
                    if (listener2 != null) {
                        listener2.requestAi(position, text, editor.cacheEntry.guid, editor.content);
                    }
                }
                break;
            case 2:
                int i2 = wm_Editor.DEFAULT_FLAGS;
                // Modes 2 and above behave identically.
                editor.applyText(position, text);
                break;
            default:
                int i3 = wm_Editor.DEFAULT_FLAGS;
                editor.applyText(position, text);
                break;
        }
    }
}
