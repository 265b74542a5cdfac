package com.google.android.material.carousel;

import android.view.View;

import co.renbevio.android.editor.wm_FootnoteEditor;

/**
 * Id 2: layout listener on the footnote editor's scroll view. When the view's height changes
 * (keyboard shown or hidden, window resized) the editor scrolls its caret back into view.
 */
public final class a_2 implements View.OnLayoutChangeListener {
    public final int a;
    public final wm_FootnoteEditor b;

    public a_2(int id, wm_FootnoteEditor editor) {
        this.a = id;
        this.b = editor;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom - top != oldBottom - oldTop) {
            this.b.scheduleScroll();
        }
    }
}
