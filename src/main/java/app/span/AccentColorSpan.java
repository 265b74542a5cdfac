package app.span;

import android.text.style.ForegroundColorSpan;

/** Forces foreground color of its range. */
public final class AccentColorSpan extends ForegroundColorSpan {
    /**
     * Passes the color straight to ForegroundColorSpan with no added behavior.
     */
    public AccentColorSpan(int color) { super(color); }
}
