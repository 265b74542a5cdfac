/*
 * Draws a numeric badge inside a line of text, measured by the source embed's maxSize while the
 * drawn width comes from size. The label is the embed's line count in the code typeface; when
 * hidden is set, a filled, bordered rounded chip is painted behind it and the tag text color is
 * used. textPaint is created on the first draw and then reused, with only text size and color
 * reapplied each time.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.markdown.FootnoteEmbed;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

public final class CountBadgeSpan extends BaseReplacementSpan {
  public FootnoteEmbed source;

  @Override
  public final int getHeight() {
    return source.maxSize.getHeight();
  }

  @Override
  public final int getWidth() {
    return source.maxSize.getWidth();
  }

  @Override
  public final void drawContent(Canvas canvas, float x, int baseline, Paint paint) {
    canvas.save();

    final Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
    // The badge bottom sits 2 dp below the text descent; e.g. baseline 100, descent 8 and 2 dp = 4
    // px give bottom 112, or 106 when skipDraw and bold subtract 3 dp (6 px).
    final int pady0 = baseline + fontMetricsInt.descent;
    final int pady = DisplayUtils.dp(2, true);
    int bottom = pady0 + pady;
    if (skipDraw && source.bold) {
      bottom = bottom - DisplayUtils.dp(3, true);
    }
    final int left = Math.round(x);
    // Height comes from maxSize but width from size, so the box can be narrower than the advance
    // computeWidth reserved.
    final int top = bottom - source.maxSize.getHeight();
    final int right = Math.round(x) + source.size.getWidth();
    Rect newBounds = new Rect(left, top, right, bottom);
    bounds.set(newBounds);
    boundsSet = true;

    // Typeface and alignment are set only once; size and color below are reapplied on every draw.
    if (textPaint == null) {
      textPaint = new TextPaint();
      DisplaySettings settings = DisplaySettings.getInstance();
      settings.loadCodeTypeface();
      textPaint.setTypeface(settings.codeTypeface);
      textPaint.setTextAlign(Paint.Align.LEFT);
    }
    textPaint.setTextSize(source.getFontSize());

    if (hidden) {
      textPaint.setColor(ThemeManager.getInstance().theme.tagTextColor());
    } else {
      textPaint.setColor(ThemeManager.getInstance().theme.badgeTextColor());
    }

    // Counts of zero or below are shown as 1.
    final String label = String.valueOf(source.lineCount <= 0 ? 1 : source.lineCount);

    float centerX = newBounds.left + DisplayUtils.dp(3f, true);
    float centerY = newBounds.top + newBounds.height() / 2f;
    // Centres the glyphs vertically around centerY, then raises the baseline by 40% of the text
    // size.
    centerY = centerY - (textPaint.ascent() + textPaint.descent()) / 2f - textPaint.getTextSize() * 0.4f;

    // Fill and border share one rounded rect; the caller's paint keeps the last style and color
    // set here after drawing.
    if (hidden) {
      float cornerRadius = DisplayUtils.dp(6, true);
      RectF rectF = new RectF(newBounds);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(ThemeManager.getInstance().theme.chipBackgroundColor());
      canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(DisplayUtils.dp(1f, true));
      paint.setColor(ThemeManager.getInstance().theme.borderColor());
      canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }

    canvas.drawText(label, centerX, centerY, textPaint);
    canvas.restore();
  }

  @Override
  public final int computeWidth(@Nullable Paint.FontMetricsInt fontMetrics) {
    return source.maxSize.getWidth();
  }

  @NonNull
  @Override
  public final String getText() {
    return source.toMarkup();
  }

  public TextPaint textPaint;
}
