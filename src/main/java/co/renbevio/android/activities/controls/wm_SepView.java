/*
 * Paints a separator strip: the view is filled with a set color or the current theme's background,
 * and unless turned off, a thin line in the theme's divider color is stroked across its vertical
 * middle. Both colors are looked up on every draw, so a theme change shows after the next
 * invalidate.
 */
package co.renbevio.android.activities.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import app.sync.DisplayUtils;

import app.theme.ThemeManager;

public class wm_SepView extends View {
    public boolean drawLine = true;
    public int bgColor;
    public final Paint dividerPaint;
    public final Paint linePaint;

    public wm_SepView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dividerPaint = new Paint();
        linePaint = new Paint();
        // Thickness is half a density-independent pixel, converted to pixels once here in the
        // constructor.
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(0.5f, true));
        linePaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A background color of 0 means "use the theme's background"
        if (bgColor == 0) {
            dividerPaint.setColor(ThemeManager.getInstance().theme.backgroundColor());
        } else {
            dividerPaint.setColor(bgColor);
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), dividerPaint);
        if (drawLine) {
            linePaint.setColor(ThemeManager.getInstance().theme.dividerColor());
            // Float division keeps odd heights centred. For example, a height of 7 px puts the
            // line at y = 3.5.
            float y = getHeight() / 2.0f;
            canvas.drawLine(0, y, getWidth(), y, linePaint);
        }
    }

    public void set_bgcolor(int color) {
        bgColor = color;
        // The fields are public, so writing them directly skips this redraw. The setters call
        // invalidate so onDraw runs with the new value.
        invalidate();
    }
    public void set_draw_line(boolean drawLine) {
        this.drawLine = drawLine;
        invalidate();
    }
}
