/*
 * SpannableStringBuilder that calls DisplayUtils.notifySpansChanged after setSpan, removeSpan,
 * clearSpans, delete and both replace overloads. Each call is made once the superclass change has
 * finished.
 */
package app.editor;

import android.text.SpannableStringBuilder;

import app.sync.DisplayUtils;

public final class NotifyingSpannableBuilder extends SpannableStringBuilder {
    public NotifyingSpannableBuilder() {
        // Only the no-argument constructor notifies. The CharSequence constructor does not.
        DisplayUtils.notifySpansChanged();
    }

    public NotifyingSpannableBuilder(CharSequence s) {
        // Builds from an existing sequence without sending a notification from this constructor.
        super(s);
    }

    @Override
    public final void clearSpans() {
        super.clearSpans();
        DisplayUtils.notifySpansChanged();
    }

    @Override
    public final void removeSpan(Object what) {
        super.removeSpan(what);
        DisplayUtils.notifySpansChanged();
    }

    @Override
    public final void setSpan(Object what, int start, int end, int flags) {
        super.setSpan(what, start, end, flags);
        DisplayUtils.notifySpansChanged();
    }

    @Override
    public final SpannableStringBuilder delete(int st, int en) {
        // The notification comes after the superclass edit, so any reader sees the updated text.
        SpannableStringBuilder ssb = super.delete(st, en);
        DisplayUtils.notifySpansChanged();
        return ssb;
    }

    @Override
    public final SpannableStringBuilder replace(int start, int end, CharSequence tb) {
        SpannableStringBuilder ssb = super.replace(start, end, tb);
        DisplayUtils.notifySpansChanged();
        return ssb;
    }

    @Override
    public final SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        SpannableStringBuilder ssb = super.replace(start, end, tb, tbstart, tbend);
        DisplayUtils.notifySpansChanged();
        return ssb;
    }
}
