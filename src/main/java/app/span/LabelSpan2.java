/*
 * Draws a link-like label as a rounded, outlined chip with its text centered inside and truncated
 * to fit. It reports the chip's size from the model for layout and stores the drawn rectangle in
 * the inherited bounds on each draw. The text paint is built on the first draw and then kept, so
 * its size and typeface reflect the settings at that moment.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import app.markdown.LinkCell;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

public final class LabelSpan2 extends BaseReplacementSpan {
    public final LinkCell model;
    public TextPaint textPaint = null;

    public LabelSpan2(LinkCell model) {
        this.model = model;
    }

    @Override
    public final void drawContent(Canvas canvas, float x, int y, Paint paint) {
        canvas.save();

        // The chip's bottom edge sits 2dp below the font descent under y; when the inherited
        // skipDraw flag is set for a bold label, it is raised by 3dp.
        int baseline = y + paint.getFontMetricsInt().descent + DisplayUtils.dpToPx(2, true);
        if (skipDraw && model.bold) {
            baseline -= DisplayUtils.dpToPx(3, true);
        }

        
        int leftTextClick = Math.round(x + DisplayUtils.dpToPx(4, true));
        // The height comes from maxSize but the width comes from size, so the drawn chip can be
        // narrower or wider than the width reported to layout.
        int topTextClick = baseline - model.maxSize.getHeight();
        int rightTextClick = leftTextClick + model.size.getWidth();
        int bottomTextClick = baseline;


        Rect rect = new Rect(leftTextClick, topTextClick, rightTextClick, bottomTextClick);

        bounds.set(rect);
        boundsSet = true;

        float radius = DisplayUtils.dpToPx(6, true);
        RectF rectF = new RectF(rect);  // Convert to RectF for rounded rectangles

        // Draw fill
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ThemeManager.getInstance().theme.tagBackgroundColor());
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Draw border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.dpToPx(1, true));
        paint.setColor(ThemeManager.getInstance().theme.borderColor());
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // Set up text paint
        if (textPaint == null) {
            this.textPaint = new TextPaint();
            // styleMode 1 to 3 choose the heading sizes; any other value uses the body font size.
            if (this.model.styleMode == 1) {
                textPaint.setTextSize(DisplayUtils.dpToPx(DisplaySettings.getInstance().heading1Size, true));
            } else if (this.model.styleMode == 2) {
                textPaint.setTextSize(DisplayUtils.dpToPx(DisplaySettings.getInstance().heading2Size, true));
            } else if (this.model.styleMode == 3) {
                textPaint.setTextSize(DisplayUtils.dpToPx(DisplaySettings.getInstance().heading3Size, true));
            } else {
                textPaint.setTextSize(DisplayUtils.dpToPx(DisplaySettings.getInstance().fontSize, true));
            }

            DisplaySettings displaySettings = DisplaySettings.getInstance();
            displaySettings.loadFontTypeface();
            textPaint.setTypeface(displaySettings.typeface);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        // hidden selects the theme's tag text color; otherwise theme mode 0 gets light gray and
        // every other mode gets dark gray.
        if (hidden) {
            textPaint.setColor(ThemeManager.getInstance().theme.tagTextColor());
        } else {
            int rgb;
            switch (ThemeManager.getInstance().theme.mode) {
                case 0:
                    rgb = Color.rgb(214, 214, 214);
                    break;
                default:
                    rgb = Color.rgb(48, 48, 48);
                    break;
            }
            textPaint.setColor(rgb);
        }


        // Truncate text
        float widthLayout = model.size.getWidth();
        // Text wider than the chip width is cut and ended with an ellipsis.
        CharSequence ellipsizedText = TextUtils.ellipsize(model.text, textPaint, widthLayout, TextUtils.TruncateAt.END);


        // Draw centered text
        float cx = rect.left + rect.width() / 2f;
        float cy = rect.top + rect.height() / 2f;
        // Centers the glyphs vertically on the chip midpoint: with ascent -20 and descent 5, the
        // baseline sits 7.5px below cy.
        float baselineTextClick = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(
                (String) ellipsizedText,
                cx,
                baselineTextClick,
                textPaint
        );

        // Restore canvas state
        canvas.restore();
    }


    @Override
    public final int getHeight() {
        return model.maxSize.getHeight();
    }

    @Override
    public final int getWidth() {
        return model.maxSize.getWidth();
    }

    @Override
    public final String getText() {
        return model.toMarkup();
    }

    /**
     * Reports the width only; the font metrics argument is left unchanged.
     */
    @Override
    public final int computeWidth(Paint.FontMetricsInt fm) {
        return model.maxSize.getWidth();
    }

    /**
     * Returns the model's href, or an empty string when it is null.
     */
    public final String getLabel() {
        String currentId = Database.currentId;

        String label;
        if (model.href != null) {
            label = model.href;
        } else {
            label = "";
        }

        return label;
    }

}
