package com.google.android.material.button;

import java.util.Comparator;

import app.span.ExtraLineSpan;

import co.renbevio.android.editor.wm_Editor;

/**
 * Id 1: order of the ExtraLineSpans found at one line start (wm_Editor.findSpanAtLine). The
 * innermost span comes first: the one that starts last, then the one that ends first.
 */
public final class b implements Comparator<ExtraLineSpan> {
    public final wm_Editor a;
    public final int b;

    public b(wm_Editor editor, int id) {
        this.a = editor;
        this.b = id;
    }

    @Override
    public final int compare(ExtraLineSpan first, ExtraLineSpan second) {
        int start = Integer.compare(this.a.content.getSpanStart(second), this.a.content.getSpanStart(first));
        if (start != 0) {
            return start;
        }
        return Integer.compare(this.a.content.getSpanEnd(first), this.a.content.getSpanEnd(second));
    }
}
