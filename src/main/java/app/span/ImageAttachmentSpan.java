/*
 * Draws an inline image attachment from an ImageCell in one of three forms: a card with an
 * optional download icon while no bitmap is present, the scaled bitmap with a border and an
 * optional badge, or a tinted placeholder with a text label. The size mode is resolved on each
 * draw; together with state and bitmap width it picks the corner radius and the branch.
 * computeWidth reserves maxSize entirely above the baseline, which is why drawContent anchors the
 * box bottom at the baseline. The drawn rectangle is stored in bounds before painting, and hidden
 * adds a selection outline on top.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import app.markdown.ImageCell;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.theme.ThemeColors;
import app.theme.ThemeManager;

public final class ImageAttachmentSpan extends BaseReplacementSpan {
  public final ImageCell source;

  public ImageAttachmentSpan(ImageCell imageCell) {
    this.source = imageCell;
  }

  @Override
  public final void drawContent(Canvas canvas, float x, int baseline, Paint paint) {
    ImageCell imageItem = source;
    String sizeMode = imageItem.sizeMode;
    if (TextUtils.isEmpty(sizeMode)) {
      sizeMode = imageItem.extra; // tag 也可能来自 extra。
    }
    // If neither the cell's sizeMode nor extra names a mode, the display setting decides.
    if (TextUtils.isEmpty(sizeMode)) {
      sizeMode = DisplaySettings.getInstance().getImageSize();
    }

    canvas.save();

    // The box starts 4 dp right of x, with its bottom on the baseline and its size taken from size
    // rather than maxSize.
    int left = Math.round(x + DisplayUtils.dp(4f, true));
    int bottom = baseline;
    int top = bottom - imageItem.size.getHeight();
    int right = Math.round(x + DisplayUtils.dp(4f, true)) + imageItem.size.getWidth();
    Rect newBounds = new Rect(left, top, right, bottom);
    bounds.set(newBounds);
    boundsSet = true;

    // Tag mode or state -1 give 6; medium or large with a bitmap at most 32 px wide give 0 (square
    // corners); every other case gives 8, converted to dp below.
    float cornerRadius = "tag".equals(sizeMode) || imageItem.state == -1 ? 6 : "medium".equals(sizeMode) ? (imageItem.bitmap != null && imageItem.bitmap.getWidth() <= 32 ? 0 : 8) : ("large".equals(sizeMode) ? (imageItem.bitmap != null && imageItem.bitmap.getWidth() <= 32 ? 0 : 8) : 8);
    if (cornerRadius > 0) {
      cornerRadius = DisplayUtils.dp(Math.round(cornerRadius), true);
    }
    // Selection outline width in dp; raised to 4 when a real bitmap is drawn.
    int dpStrokeWidth = 1;
    // With no bitmap, state not -1 and not tag mode, draws a theme card background, plus a centred
    // download icon when state is 1.
    if ((imageItem.bitmap == null && imageItem.state != -1 && !"tag".equals(sizeMode))) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(ThemeManager.getInstance().theme.cardBackgroundColor());
      canvas.drawRoundRect(new RectF(newBounds), cornerRadius, cornerRadius, paint);

      if (imageItem.state == 1) {
        Drawable icon;
        if (ThemeManager.getInstance().theme.isDark()) {
          icon = ResourcesCompat.getDrawable(wm_Application.instance.getResources(), R.mipmap.att_download_gray, null);
        } else {
          icon = ResourcesCompat.getDrawable(wm_Application.instance.getResources(), R.mipmap.att_download, null);
        }

        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();

        // Centres the icon; e.g. a 200 px box with a 48 px icon places it 76 px from the left.
        int x0 = newBounds.left + (newBounds.width() - width) / 2;
        int y0 = newBounds.top + (newBounds.height() - height) / 2;
        int x1 = x0 + width;
        int y1 = y0 + height;

        icon.setBounds(x0, y0, x1, y1);
        // Alpha 0x4c of 0xff dims the icon to roughly 30% opacity.
        icon.setAlpha(0x4c);
        icon.draw(canvas);
      }
    } else if (!"tag".equals(sizeMode) && imageItem.state != -1 && imageItem.bitmap != null) {
      // draw image.
      Rect dpImageRect = new Rect(newBounds);

      dpStrokeWidth = 4;

      // new size by scaling.
      int imageRealWidth = DisplayUtils.dp(imageItem.bitmap.getWidth(), true);
      int imageRealHeight = DisplayUtils.dp(imageItem.bitmap.getHeight(), true);
      // Bitmap pixel sizes are converted as dp; if the result is narrower than the box it is
      // centred horizontally, e.g. 120 inside 200 starts 40 in, while a wider one keeps the full
      // box width and is squeezed.
      if (imageRealWidth < dpImageRect.width()) {
        final int left2 = dpImageRect.left + (dpImageRect.width() - imageRealWidth) / 2;
        final int top2 = dpImageRect.top;
        final int right2 = left2 + imageRealWidth;
        final int bottom2 = dpImageRect.bottom;
        dpImageRect = new Rect(left2, top2, right2, bottom2);
      }
      // Same centring vertically, applied to the rect that may already be narrowed.
      if (imageRealHeight < dpImageRect.height()) {
        final int top2 = dpImageRect.top + (dpImageRect.height() - imageRealHeight) / 2;
        final int left2 = dpImageRect.left;
        final int bottom2 = top2 + imageRealHeight;
        final int right2 = dpImageRect.right;
        dpImageRect = new Rect(left2, top2, right2, bottom2);
      }

      // src bounds.
      Rect bitmapRect = new Rect(0, 0, imageItem.bitmap.getWidth(), imageItem.bitmap.getHeight());

      // draw everything.
      paint.setStyle(Paint.Style.STROKE);
      // When hidden, the border reuses whatever color and stroke width the paint already carries.
      if (!hidden) {
        paint.setColor(ThemeManager.getInstance().theme.secondaryTextColor());
        paint.setStrokeWidth(DisplayUtils.dp(1f, true));
      }

      // Only a bitmap that fills the whole box is clipped to the rounded shape; a smaller one is
      // drawn unclipped at the centre and the border traces the full box instead.
      if (dpImageRect.width() >= newBounds.width() && dpImageRect.height() >= newBounds.height()) {
        if (cornerRadius > 0) {
          Path path = new Path();
          RectF rectF = new RectF(dpImageRect);
          path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
          canvas.clipPath(path);
          canvas.drawBitmap(imageItem.bitmap, bitmapRect, dpImageRect, null);
          canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        } else {
          canvas.drawBitmap(imageItem.bitmap, bitmapRect, dpImageRect, null);
          canvas.drawRect(dpImageRect, paint);
        }
      } else {
        int left2 = newBounds.left + (newBounds.width() - dpImageRect.width()) / 2;
        int top2 = newBounds.top + (newBounds.height() - dpImageRect.height()) / 2;
        int right2 = left2 + dpImageRect.width();
        int bottom2 = top2 + dpImageRect.height();
        Rect dpImageNewRect = new Rect(left2, top2, right2, bottom2);
        canvas.drawBitmap(imageItem.bitmap, bitmapRect, dpImageNewRect, null);
        if (cornerRadius > 0) {
          canvas.drawRoundRect(new RectF(newBounds), cornerRadius, cornerRadius, paint);
        } else {
          canvas.drawRect(newBounds, paint);
        }
      }

      // States 2 and 3 add a translucent badge at the top-right corner holding the img_upload or
      // img_upload_wait icon, respectively.
      if (imageItem.state == 2 || imageItem.state == 3) {
        Drawable icon;
        if (imageItem.state == 2) {
          icon = ResourcesCompat.getDrawable(wm_Application.instance.getResources(), R.mipmap.img_upload, null);
        } else {
          icon = ResourcesCompat.getDrawable(wm_Application.instance.getResources(), R.mipmap.img_upload_wait, null);
        }

        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();

        // The badge runs from icon width plus 5 dp left of the right edge to the edge itself and
        // is icon height plus 1 dp tall; the icon sits at its top-left.
        int x0 = newBounds.right - width - DisplayUtils.dp(5, true);
        int y0 = newBounds.top;
        int x1 = newBounds.right;
        int y1 = y0 + height + DisplayUtils.dp(1, true);

        Rect newBounds2 = new Rect(x0, y0, x1, y1);

        int x2 = newBounds2.left;
        int y2 = newBounds2.top;

        int iconX0 = x2;
        int iconY0 = y2;
        int iconX1 = x2 + width;
        int iconY1 = y2 + height;

        RectF rectF = new RectF(newBounds2);
        paint.setStyle(Paint.Style.FILL);
        // Black at alpha 0x40 darkens the image beneath the badge.
        paint.setColor(Color.argb(0x40, 0, 0, 0));
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        Rect dpImageRect2 = new Rect(iconX0, iconY0, iconX1, iconY1);
        icon.setBounds(dpImageRect2);
        icon.draw(canvas);
      }
    } else {
      // draw placeholder.
      Rect dpImageRect = newBounds;
      // Because dpImageRect is newBounds itself, this 2 dp shift also moves the text centre and
      // the hidden outline below; bounds already holds the unshifted rect.
      dpImageRect.top += DisplayUtils.dp(2, true);
      dpImageRect.bottom += DisplayUtils.dp(2, true);
      RectF rectF = new RectF(dpImageRect);

      paint.setStyle(Paint.Style.FILL);
      // Fill and border colours depend on whether the theme mode is 0.
      paint.setColor(ThemeManager.getInstance().theme.mode == 0 ? Color.rgb(90, 60, 75) : Color.rgb(250, 240, 247));
      canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(DisplayUtils.dp(1, true));
      paint.setColor(ThemeManager.getInstance().theme.mode == 0 ? Color.rgb(135, 90, 113) : Color.rgb(248, 202, 235));
      canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

      // Size, typeface, colour and alignment are fixed on first use: styleMode 1 to 3 pick the
      // heading1 to heading3 sizes, anything else the body font size, and later changes do not
      // reach this paint.
      if (textPaint == null) {
        textPaint = new TextPaint();
        textPaint.setTextSize(DisplayUtils.dp(imageItem.styleMode == 1 ? DisplaySettings.getInstance().heading1Size : (imageItem.styleMode == 2 ? DisplaySettings.getInstance().heading2Size : (imageItem.styleMode == 3 ? DisplaySettings.getInstance().heading3Size : DisplaySettings.getInstance().fontSize)), true));
        DisplaySettings settings = DisplaySettings.getInstance();
        settings.loadFontTypeface();
        textPaint.setTypeface(settings.typeface);
        textPaint.setColor(ThemeManager.getInstance().theme.mode == 0 ? Color.rgb(202, 206, 210) : Color.rgb(147, 122, 140));
        textPaint.setTextAlign(Paint.Align.CENTER);
      }

      String text;
      // State -1 shows the flag_invalid_img string; any other state shows flag_img.
      if (imageItem.state == -1) {
        text = wm_Application.getStringResource(R.string.flag_invalid_img);
      } else {
        text = wm_Application.getStringResource(R.string.flag_img);
      }

      float centerX = newBounds.left + newBounds.width() / 2f;
      float centerY = newBounds.top + newBounds.height() / 2f;
      // Centre alignment plus this baseline shift centres the label both horizontally and
      // vertically in the box.
      centerY = centerY - (textPaint.ascent() + textPaint.descent()) / 2f;

      canvas.drawText(text, centerX, centerY, textPaint);
    }

    // The selection outline is 1 dp, or 4 dp after a bitmap was drawn, and uses the same corner
    // radius.
    if (hidden) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(ThemeManager.getInstance().theme.selectionColor());
      paint.setStrokeWidth(DisplayUtils.dp(dpStrokeWidth, true));
      canvas.drawRoundRect(newBounds.left, newBounds.top, newBounds.right, newBounds.bottom, cornerRadius, cornerRadius, paint);
    }

    canvas.restore();
  }

  @Override
  public final int getHeight() {
    return source.maxSize.getHeight();
  }

  @Override
  public final int getWidth() {
    return source.maxSize.getWidth();
  }

  @Override
  public final int computeWidth(@Nullable Paint.FontMetricsInt fontMetrics) {
    // E.g. maxSize 300x200 yields ascent and top -200, descent and bottom 0 and width 300,
    // matching drawContent's box bottom at the baseline.
    if (fontMetrics != null) {
      fontMetrics.ascent = -source.maxSize.getHeight();
      fontMetrics.descent = 0;
      fontMetrics.top = fontMetrics.ascent;
      fontMetrics.bottom = 0;
    }
    return source.maxSize.getWidth();
  }

  @NonNull
  @Override
  public final String getText() {
    return source.toMarkup();
  }

  /**
   * Created on first use by the placeholder branch only.
   */
  public TextPaint textPaint = null;
}
