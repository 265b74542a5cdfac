/*
 * Draws a table from a prepared cell model as one inline replacement: filled header cells, each
 * cell's precomputed text layout clipped to its box, and grid lines drawn as filled bars. The
 * whole table sits above the y passed to drawContent. This matches the metrics computeWidth
 * reports, with ascent at minus the table height and descent at zero. Column widths, row heights
 * and layouts come from the model and are only read here.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.StaticLayout;

import app.editor2.TableDocument;
import app.markdown.TableCell;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

/**
 * Draws a table inline.
 */
public final class TableSpan extends BaseReplacementSpan {
    public final TableCell model;
    public final Paint cellPaint;
    public final Paint linePaint;
    public final Paint borderPaint;

    /**
     * Creates the three paints once per span; drawing only sets their colors, taken from the
     * current theme.
     */
    public TableSpan(TableCell model) {
        this.model = model;

        // Cell fill
        cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cellPaint.setStyle(Paint.Style.FILL);

        // Table grid lines
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.FILL);

        // Border
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(DisplayUtils.dpToPx(1, true));
    }

    @Override
    public final void drawContent(Canvas canvas, float x, int y, Paint paint) {
        canvas.save();

        TableDocument tableDocument = model.model;
        int rowCount = tableDocument.rowCount;
        int columnCount = tableDocument.columnCount;
        int contentWidth = model.contentWidth;
        int[] columnWidths = model.colWidths;
        int[] rowHeights = model.rowHeights;
        StaticLayout[][] cellLayouts = model.layouts;

        // An unmeasured model draws nothing, but the canvas is still restored to balance the save.
        if (contentWidth <= 0 || columnWidths == null || rowHeights == null || cellLayouts == null) {
            canvas.restore();
            return;
        }

        int currentColor = paint.getColor();
        // The model's own paint, when present, takes the color of the paint passed in.
        if (model.paint != null) model.paint.setColor(currentColor);

        cellPaint.setColor(ThemeManager.getInstance().theme.tableHeaderColor());
        int heightLayout = model.maxSize.getHeight();

        // Text is drawn in a padded layout
        int tableStartX = Math.round(x + (TableCell.sidePadding));
        int tableStartY = y + DisplayUtils.dpToPx(2, true);

        int top = tableStartY;
        // bottom is numerically smaller than top because the table reaches from y plus 2dp upward
        // by its full height, so the Rect below uses bottom as its upper edge.
        int bottom = tableStartY - heightLayout;
        int left = tableStartX;
        int right = left + contentWidth;

        // Bounds of the whole table
        Rect rect = new Rect(left, bottom, right, top);

        this.bounds.set(rect);
        this.boundsSet = true;

        int currentX = left;
        int currentY = bottom + TableCell.lineGap;

        // Draw cell content
        for (int row = 0; row < rowCount; row++) {
            // Each cell box starts one lineGap past the previous bar. With lineGap 1, an upper
            // edge of 100 and row heights 30 and 40, row 0 spans 101 to 131 and row 1 spans 132 to
            // 172. Every row and column counted by the document needs a non-null layout.
            currentX = left + TableCell.lineGap;
            for (int col = 0; col < columnCount; col++) {
                int width = columnWidths[col];
                int height = rowHeights[row];

                int cellLeft = currentX;
                int cellRight = cellLeft + width;
                int cellTop = currentY;
                int cellBottom = cellTop + height;

                // Cells in a header row or header column get the theme's header fill behind the
                // text.
                if ((tableDocument.hasHeaderRow && row == 0) || (tableDocument.hasHeaderColumn && col == 0)) {
                    canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, cellPaint);
                }

                canvas.save();
                // Clipping keeps overflowing text inside its cell, and the translate puts the
                // layout's origin inside the cell padding.
                canvas.clipRect(cellLeft, cellTop, cellRight, cellBottom);
                float textX = cellLeft + TableCell.cellPadding;
                float textY = cellTop + TableCell.rowPadding;
                canvas.translate(textX, textY);
                cellLayouts[row][col].draw(canvas);
                canvas.restore();

                currentX = cellRight + TableCell.lineGap;
            }
            currentY += rowHeights[row] + TableCell.lineGap;
        }

        // Draw table grid lines
        int gridColor = ThemeManager.getInstance().theme.tableBorderColor();
        linePaint.setColor(gridColor);

        int startX = tableStartX;
        int startY = bottom;
        int endX = right;
        int endY = top;

        // Horizontal lines
        canvas.drawRect(startX, startY, endX, startY + TableCell.lineGap, linePaint);

        currentY = startY;
        // One bar is drawn under each row; in the example above the bars sit at 100, 131 and 172.
        for (int row = 0; row < rowCount; row++) {
            currentY += rowHeights[row] + TableCell.lineGap;
            canvas.drawRect(startX, currentY, endX, currentY + TableCell.lineGap, linePaint);
        }

        // Vertical lines
        canvas.drawRect(startX, startY, startX + TableCell.lineGap, endY, linePaint);

        currentX = startX;
        for (int col = 0; col < columnCount; col++) {
            currentX += columnWidths[col] + TableCell.lineGap;
            canvas.drawRect(currentX, startY, currentX + TableCell.lineGap, endY, linePaint);
        }

        // Draw border
        if (this.hidden) {
            // The outer stroke border is drawn only when hidden is set, and with zero corner
            // radius.
            int borderColor = ThemeManager.getInstance().theme.tableBorderColor();
            borderPaint.setColor(borderColor);
            RectF tableRect = new RectF(startX, startY, endX, endY);
            float tableRadius = 0;
            canvas.drawRoundRect(tableRect, tableRadius, tableRadius, borderPaint);
        }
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
     * Sets the metrics so the line reserves the full table height above the baseline and nothing
     * below it.
     */
    @Override
    public final int computeWidth(Paint.FontMetricsInt fm) {
        TableCell cell = model;
        if (fm != null) {
            int height = -cell.maxSize.getHeight();
            fm.ascent = height;
            fm.descent = 0;
            fm.top = height;
            fm.bottom = 0;
        }
        return cell.maxSize.getWidth();
    }
}
