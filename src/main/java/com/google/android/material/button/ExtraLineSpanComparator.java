package com.google.android.material.button;

import java.util.Comparator;

import app.span.ExtraLineSpan;

import co.renbevio.android.editor.wm_Editor;

/**
 * Id 1: order of the ExtraLineSpans found at one line start (wm_Editor.findSpanAtLine). The
 * innermost span comes first: the one that starts last, then the one that ends first.
 */
public final class ExtraLineSpanComparator implements Comparator<ExtraLineSpan> {
    public final wm_Editor editor;
    public final int id;

    public ExtraLineSpanComparator(wm_Editor editor, int id) {
        this.editor = editor;
        this.id = id;
    }

    @Override
    public final int compare(ExtraLineSpan first, ExtraLineSpan second) {
        int start = Integer.compare(this.editor.content.getSpanStart(second), this.editor.content.getSpanStart(first));
        if (start != 0) {
            return start;
        }
        return Integer.compare(this.editor.content.getSpanEnd(first), this.editor.content.getSpanEnd(second));
    }
}
