package com.google.android.material.carousel;

import android.view.View;

import co.renbevio.android.editor.wm_FootnoteEditor;

/**
 * Id 2: layout listener on the footnote editor's scroll view. When the view's height changes
 * (keyboard shown or hidden, window resized) the editor scrolls its caret back into view.
 */
public final class FootnoteLayoutListener implements View.OnLayoutChangeListener {
    public final int id;
    public final wm_FootnoteEditor editor;

    public FootnoteLayoutListener(int id, wm_FootnoteEditor editor) {
        this.id = id;
        this.editor = editor;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom - top != oldBottom - oldTop) {
            this.editor.scheduleScroll();
        }
    }
}
