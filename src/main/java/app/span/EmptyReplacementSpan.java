/*
 * Replaces its text range with nothing: zero width and no drawing, and both methods are final so
 * subclasses cannot change either.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.Nullable;

public class EmptyReplacementSpan extends ReplacementSpan {
  @Override
  public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
  }

  @Override
  public final int getSize(Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
    return 0;
  }
}
