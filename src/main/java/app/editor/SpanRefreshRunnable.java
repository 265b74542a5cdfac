/*
 * Refreshes replacement spans over a just-written range. It takes each BaseReplacementSpan that
 * DisplayUtils.findSpans returns between start and start plus the text's length, then sets it
 * again at its current bounds. Both mode branches run the same steps.
 */
package app.editor;

import android.text.Editable;

import java.util.ArrayList;

import app.span.BaseReplacementSpan;
import app.sync.DisplayUtils;
import android.text.Spanned;

public final class SpanRefreshRunnable implements Runnable {
    public final int mode;
    public final Editable editable;
    public final int start;
    public final String text;
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Example: start 10 with text "abc" searches 10 to 13. Only the text's length is
                // used, not its content.
                final ArrayList spans = DisplayUtils.findSpans(this.editable, this.start, this.start + this.text.length(), BaseReplacementSpan.class);
                if (!spans.isEmpty()) {
                    for (final Object next : spans) {
                        // Bounds are read before the reset, and whatever flags the span had become
                        // exclusive-exclusive.
                        final int spanStart = this.editable.getSpanStart(next);
                        final int spanEnd = this.editable.getSpanEnd(next);
                        // A negative bound means the span is no longer attached to this Editable,
                        // so it is skipped instead of being set again.
                        if (spanStart < 0) {
                            continue;
                        }
                        if (spanEnd < 0) {
                            continue;
                        }
                        // Setting a span again at its own bounds makes the Editable report a span
                        // change, so the text is laid out again.
                        this.editable.setSpan(next, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                }
                break;
            }
            default: {
                final ArrayList spans = DisplayUtils.findSpans(this.editable, this.start, this.start + this.text.length(), BaseReplacementSpan.class);
                if (!spans.isEmpty()) {
                    for (final Object next : spans) {
                        final int spanStart = this.editable.getSpanStart(next);
                        final int spanEnd = this.editable.getSpanEnd(next);
                        if (spanStart < 0) {
                            continue;
                        }
                        if (spanEnd < 0) {
                            continue;
                        }
                        // This is the same reset as in mode 0, and the flags become
                        // exclusive-exclusive here too.
                        this.editable.setSpan(next, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                }
                break;
            }
        }
    }

    public SpanRefreshRunnable(final Editable editable, final int start, final String text, final int mode) {
        this.mode = mode;
        this.editable = editable;
        this.start = start;
        this.text = text;
    }
}
