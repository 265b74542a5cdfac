/*
 * Base for replacement spans that hands measuring to computeWidth and painting to drawContent,
 * keeping draw and getSize final so every subclass passes through the isHidden gate. getSize
 * snapshots the incoming font metrics, lets computeWidth rewrite them, snapshots them again and
 * sets sizeValid and sizeChanged from the comparison. CountBadgeSpan, ImageAttachmentSpan and
 * StrikeTitleSpan write the rectangle they painted into bounds and set boundsSet, so those public
 * fields hold the last drawn geometry.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseReplacementSpan extends ReplacementSpan {
  /**
   * Font metrics exactly as getSize received them, before computeWidth may change them.
   */
  public int top;
  public int bottom;
  public int ascent;
  public int descent;
  /**
   * The same four metrics after computeWidth ran; compared with the fields above to decide
   * sizeChanged.
   */
  public int lastTop;
  public int lastBottom;
  public int lastAscent;
  public int lastDescent;

  public boolean skipDraw = false;
  public boolean hidden = false;
  public boolean measured = false;
  public boolean isHidden = false;
  public boolean sizeValid = false;
  public boolean sizeChanged = false;
  public final Rect bounds = new Rect();
  public boolean boundsSet = false;

  @Override
  public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    // isHidden suppresses all drawing, matching the zero width getSize reports in that case.
    if (isHidden) {
      return;
    }
    drawContent(canvas, x, y, paint);
  }

  @Override
  public final int getSize(Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
    // A hidden span takes no width and clears both size flags, so true values from an earlier
    // measure do not linger.
    if (isHidden) {
      sizeValid = false;
      sizeChanged = false;
      return 0;
    }

    // With no metrics only the width is requested; the stored metrics and both flags keep their
    // previous values.
    if (fm == null) {
      return computeWidth(null);
    }

    top = fm.top;
    bottom = fm.bottom;
    ascent = fm.ascent;
    descent = fm.descent;

    int w = computeWidth(fm);

    // 记录 computeWidth 修改后的值
    lastTop = fm.top;
    lastBottom = fm.bottom;
    lastAscent = fm.ascent;
    lastDescent = fm.descent;

    sizeValid = true;
    // True only when computeWidth rewrote a metric; e.g. an incoming ascent of -30 forced to -100
    // by a span whose maxSize height is 100 gives true.
    sizeChanged = (top != lastTop) ||
        (bottom != lastBottom) ||
        (ascent != lastAscent) ||
        (descent != lastDescent);

    return w;
  }

  /**
   * Draws nothing by default; subclasses paint here with y as the text baseline.
   */
  public void drawContent(Canvas canvas, float x, int y, Paint paint) {
  }

  @NonNull
  public abstract String getText();

  /**
   * Returns the advance width and may adjust fontMetrics to reserve line height; fontMetrics is
   * null when only the width is needed.
   */
  public abstract int computeWidth(@Nullable Paint.FontMetricsInt fontMetrics);

  public int getHeight() {
    return 0;
  }

  public int getWidth() {
    return 0;
  }
}
