/*
 * Moves its text range vertically by a fixed pixel shift, added the same way when drawing and when
 * measuring, so both passes see one baseline.
 */
package app.span;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class BaselineShiftSpan extends MetricAffectingSpan {

    public final int shift;
    public BaselineShiftSpan(int shift) { this.shift = shift; }
    @Override public final void updateDrawState(TextPaint tp) { tp.baselineShift += shift; }
    @Override public final void updateMeasureState(TextPaint tp) { tp.baselineShift += shift; }
}
