/*
 * Adjusts each line's font metrics so a line holding replacement spans takes the joined vertical
 * extent of those spans, and adds extra ascent to the span's first line. Between consecutive
 * chooseHeight calls it keeps the previous line's end, top, ascent and metrics, plus a pending
 * flag. A following line whose incoming metrics still match what was last set is rebuilt from
 * these stored values. Calls are expected in line order, and a gap resets the carry-over.
 */
package app.span;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineHeightSpan;

/**
 * Keeps spacing and leading stable across mixed replacement spans.
 */
public final class LineHeightSpanner implements LineHeightSpan {
    public final int extraAscent;
    public final Paint.FontMetricsInt prevMetrics = new Paint.FontMetricsInt();
    public final Paint.FontMetricsInt spanMetrics = new Paint.FontMetricsInt();
    public final Paint.FontMetricsInt unionMetrics = new Paint.FontMetricsInt();
    public final Paint.FontMetricsInt spanFirst = new Paint.FontMetricsInt();
    public final Paint.FontMetricsInt spanSecond = new Paint.FontMetricsInt();
    public int lastTop;
    public int lastAscent;
    public int lastEnd = -1;
    public boolean hasPrev;
    public boolean pending;

    public LineHeightSpanner(int extraAscent) {
        // Negative values are clamped to 0, which turns off the first-line adjustment.
        this.extraAscent = Math.max(0, extraAscent);
    }

    /** Extra ascent added to the first line of the span. */
    public final int getExtra() { return extraAscent; }

    public static void copyMetrics(Paint.FontMetricsInt src, Paint.FontMetricsInt dst) {
        dst.top = src.top;
        dst.bottom = src.bottom;
        dst.ascent = src.ascent;
        dst.descent = src.descent;
    }

    /**
     * Grows the accumulator to cover both inputs: top and ascent take the more negative value, and
     * bottom and descent take the larger. For example, ascents of -20 and -30 give -30.
     */
    public static void unionMetrics(Paint.FontMetricsInt accumulator, Paint.FontMetricsInt contributor) {
        accumulator.top = Math.min(accumulator.top, contributor.top);
        accumulator.bottom = Math.max(accumulator.bottom, contributor.bottom);
        accumulator.ascent = Math.min(accumulator.ascent, contributor.ascent);
        accumulator.descent = Math.max(accumulator.descent, contributor.descent);
    }

    @Override
    public final void chooseHeight(CharSequence text, int start, int end, int spanTop, int lineTop, Paint.FontMetricsInt fm) {
        boolean hasSpan = false;

        // Determine whether this is the first line of a block span
        int spanStart = (text instanceof Spanned) ? ((Spanned) text).getSpanStart(this) : -1;
        boolean isFirstLine = (spanStart >= start && spanStart < end);

        // Carry-over from the previous line applies only when this line directly follows it and is
        // not the span's first line.
        if (isFirstLine || start != lastEnd) {
            pending = false;
        }

        Paint.FontMetricsInt flattenMetrics = spanMetrics;
        Paint.FontMetricsInt combinedMetrics = unionMetrics;

        if (text instanceof Spanned && start < end) {
            Spanned spanned = (Spanned) text;
            BaseReplacementSpan[] replacementSpans = spanned.getSpans(start, end, BaseReplacementSpan.class);
            for (BaseReplacementSpan replacementSpan : replacementSpans) {
                int spanRangeStart = spanned.getSpanStart(replacementSpan);
                int spanRangeEnd = spanned.getSpanEnd(replacementSpan);
                if (spanRangeStart >= end || spanRangeEnd <= start) continue;

                // Only spans whose size is valid and marked as changed contribute.
                if (!replacementSpan.sizeValid || !replacementSpan.sizeChanged || !replacementSpan.sizeValid) continue;
                spanFirst.top = replacementSpan.top;
                spanFirst.bottom = replacementSpan.bottom;
                spanFirst.ascent = replacementSpan.ascent;
                spanFirst.descent = replacementSpan.descent;

                if (replacementSpan.sizeValid) {
                    spanSecond.top = replacementSpan.lastTop;
                    spanSecond.bottom = replacementSpan.lastBottom;
                    spanSecond.ascent = replacementSpan.lastAscent;
                    spanSecond.descent = replacementSpan.lastDescent;
                } else continue;

                // flattenMetrics collects the union of the spans' current metrics; combinedMetrics
                // joins the first span's current metrics with every span's last metrics.
                if (!hasSpan) {
                    copyMetrics(spanFirst, flattenMetrics);
                    copyMetrics(spanFirst, combinedMetrics);
                    hasSpan = true;
                } else {
                    unionMetrics(flattenMetrics, spanFirst);
                }
                unionMetrics(combinedMetrics, spanSecond);
            }
        }

        // A match with the values recorded on the last call means fm still carries the previous
        // line's result. It is replaced by the span envelope or the previous metrics, keeping the
        // larger bottom and descent.
        if (pending && fm.top == lastTop && fm.ascent == lastAscent) {
            int bottom = fm.bottom;
            int descent = fm.descent;
            if (hasSpan) copyMetrics(combinedMetrics, fm);
            else if (hasPrev) copyMetrics(prevMetrics, fm);
            fm.bottom = Math.max(fm.bottom, bottom);
            fm.descent = Math.max(fm.descent, descent);
        }

        if (hasSpan) {
            copyMetrics(flattenMetrics, prevMetrics);
            hasPrev = true;
        } else {
            copyMetrics(fm, prevMetrics);
            hasPrev = true;
        }

        // Raising ascent and top makes the first line taller: extraAscent 8 turns ascent -30 and
        // top -34 into -38 and -42.
        if (isFirstLine && extraAscent > 0) {
            fm.ascent -= extraAscent;
            fm.top -= extraAscent;
        }

        lastTop = fm.top;
        lastAscent = fm.ascent;
        lastEnd = end;
        // pending records that this line's metrics were altered, so the next consecutive line may
        // need the carry-over.
        pending = hasSpan || (isFirstLine && extraAscent > 0);
    }
}
