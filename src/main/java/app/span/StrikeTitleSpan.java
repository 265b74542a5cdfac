/*
 * Draws an AiThinkingEmbed as a horizontal rule across the middle of its box, with an optional
 * ellipsized summary and arrow image in the upper half and an optional ellipsized preview in the
 * lower half. Measuring reserves maxSize height above the baseline, and drawing is skipped
 * entirely while isHidden or the embed's thinking flag is set. Both paints are created on first
 * use and kept, so their size, colour and typeface reflect the settings at that moment.
 */
package app.span;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.renbevio.android.wm_Application;

import app.markdown.AiThinkingEmbed;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import app.apiclient.StringUtils;

public final class StrikeTitleSpan extends BaseReplacementSpan {
  public final AiThinkingEmbed source;

  public StrikeTitleSpan(AiThinkingEmbed aiThinkingEmbed) {
    this.source = aiThinkingEmbed;
  }

  @NonNull
  @Override
  public final String getText() {
    return source.toMarkup();
  }

  @Override
  public final int computeWidth(@Nullable Paint.FontMetricsInt fontMetrics) {
    if (fontMetrics != null) {
      fontMetrics.ascent = -source.maxSize.getHeight();
      fontMetrics.descent = 0;
      fontMetrics.top = fontMetrics.ascent;
      fontMetrics.bottom = 0;
    }
    return source.maxSize.getWidth();
  }

  public final int getState() {
    return source.headerHeight;
  }

  public final boolean hasText() {
    // A null summary counts as empty, so the label branch runs only for non-empty text.
    return !TextUtils.isEmpty(source.summary == null ? "" : source.summary);
  }

  public TextPaint textPaint = null;
  public TextPaint labelPaint = null;

  @Override
  public final void drawContent(Canvas canvas, float x, int y, Paint paint) {
    if (isHidden || source.thinking) return;
    canvas.save();

    final float dpStrokeWidth = DisplayUtils.dp(1.f, true);
    final float dpPadding = DisplayUtils.dp(5f, true);

    // Box width comes from size while height comes from maxSize; its bottom is the baseline y.
    final int left = Math.round(x);
    final int bottom = y;
    final int top = bottom - source.maxSize.getHeight();
    final int right = Math.round(x) + source.size.getWidth();
    Rect newBounds = new Rect(left, top, right, bottom);
    bounds.set(newBounds);
    boundsSet = true;

    int color = ThemeManager.getInstance().theme.dividerLineColor();

    // draw a line.
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dpStrokeWidth);
    // The rule runs through centerY, splitting the box into the summary half above and the preview
    // half below.
    canvas.drawLine(newBounds.left, newBounds.centerY(), newBounds.right, newBounds.centerY(), paint);

    // draw label
    if (hasText()) {
      if (labelPaint == null) {
        labelPaint = new TextPaint();
        labelPaint.setTextSize(DisplayUtils.dp(DisplaySettings.getInstance().fontSize, true));
        labelPaint.setColor(ThemeManager.getInstance().theme.labelTextColor());
        DisplaySettings settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        labelPaint.setTypeface(settings.typeface);
      }

      // The arrow bitmap is decoded from resources on every draw that has a summary.
      Bitmap arrast = BitmapFactory.decodeResource(wm_Application.instance.getResources(), ThemeManager.getInstance().theme.titleArrowRes);

      // The summary area is the top half, ending at the smaller of 90% of the width or just left
      // of the arrow and padding; e.g. width 300, arrow 24 and padding 10 give min(270, 266) = 266
      // px from the left.
      Rect bounding = new Rect(newBounds.left, newBounds.top,
          Math.toIntExact(Math.round(Math.min(newBounds.left + newBounds.width() * 0.9, newBounds.left + newBounds.width() - arrast.getWidth() - dpPadding))), newBounds.centerY());

      Paint.FontMetrics fontMetrics = labelPaint.getFontMetrics();
      final float heightLabel = fontMetrics.bottom - fontMetrics.top;
      // Text wider than the area is cut with a trailing ellipsis.
      final String traceLabel = TextUtils.ellipsize(source.summary == null ? "" : source.summary, labelPaint, bounding.width(), TextUtils.TruncateAt.END).toString();

      // The value from centerOffset is used as the text top; subtracting the negative ascent turns
      // it into a baseline.
      canvas.drawText(traceLabel, bounding.left, StringUtils.centerOffset(bounding.height(), heightLabel, 2f, bounding.top) - fontMetrics.ascent, labelPaint);

      // The arrow sits the padding in from the right edge and is centred vertically in the top
      // half using bounding's height.
      canvas.drawBitmap(arrast, newBounds.left + newBounds.width() - arrast.getWidth() - dpPadding, newBounds.top + (bounding.height() - arrast.getHeight()) / 2f, null);
    }

    // draw body
    if (!TextUtils.isEmpty(source.preview == null ? "" : source.preview)) {
      if (textPaint == null) {
        textPaint = new TextPaint();
        // Preview text size is a fixed 16 dp, independent of the font size setting.
        textPaint.setTextSize(DisplayUtils.dp(16.0f, true));
        textPaint.setColor(ThemeManager.getInstance().theme.secondaryTextColor());
      }
      Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
      final float heightLabel = fontMetrics.bottom - fontMetrics.top;
      // The preview may use the full box width minus the padding.
      final String label = TextUtils.ellipsize(source.preview == null ? "" : source.preview, textPaint, newBounds.width() - dpPadding, TextUtils.TruncateAt.END).toString();

      // Places the text top (half the box height minus the line height) / 2 below the rule, then
      // subtracts top to get the baseline; e.g. box height 100 and line height 20 put the top 15
      // px below the rule.
      canvas.drawText(label, newBounds.left, (newBounds.height() / 2f - heightLabel) / 2f + newBounds.centerY() - fontMetrics.top, textPaint);
    }

    canvas.restore();
  }
}
