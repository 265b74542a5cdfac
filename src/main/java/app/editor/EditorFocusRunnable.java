/*
 * Runnable that sends a HeadingMarker's lineStart and tag, together with the editor's cacheEntry
 * guid and current content, to the EditorListener held in editor.listenerRef.
 */
package app.editor;

import co.renbevio.android.editor.wm_Editor;

import java.lang.ref.Reference;

/**
 * Passes a heading marker's line start and tag to the listener's requestAi. Mode 0 clears editor
 * focus first; other modes keep focus.
 */
public final class EditorFocusRunnable implements Runnable {
    public final int mode;
    public final wm_Editor editor;
    /**
     * Only lineStart and tag are read from this marker.
     */
    public final HeadingMarker item;

    public EditorFocusRunnable(wm_Editor editor, HeadingMarker item, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.item = item;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        HeadingMarker item = this.item;
        switch (this.mode) {
            case 0:
                int i = wm_Editor.DEFAULT_FLAGS;
                editor.clearFocus();
                // listenerRef can be null, or its referent already cleared. Either case skips the
                // request without error, but clearFocus has already run in this branch.
                Reference ref = editor.listenerRef;
                if (ref != null) {
                    EditorListener listener = (EditorListener) ref.get();
                    if (listener != null) {
                        // cacheEntry is dereferenced without a null check, so it must be set
                        // whenever this task runs. Content is passed as the live object, not a
                        // copy made here.
                        listener.requestAi(item.lineStart, item.tag, editor.cacheEntry.guid, editor.content);
                    }
                }
                break;
            default:
                // Same request as mode 0, but the editor keeps focus.
                Reference ref2 = editor.listenerRef;
                if (ref2 != null) {
                    EditorListener listener2 = (EditorListener) ref2.get();
                    if (listener2 != null) {
                        listener2.requestAi(item.lineStart, item.tag, editor.cacheEntry.guid, editor.content);
                    }
                }
                break;
        }
    }
}
