/*
 * Lays out a table embed as a grid of StaticLayouts. measure splits the available width evenly
 * across the columns of the TableDocument model. It parses each cell's markdown into a spannable
 * stored in the model's properties map and wraps it to its column width. The tallest cell of each
 * row sets that row's height, and the rows add up to the table height. The resulting colWidths,
 * rowHeights, layouts and paint stay on the instance, and key is written as the suffix.
 */
package app.markdown;

import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;

import co.renbevio.android.wm_Application;

import java.util.ArrayList;
import java.util.HashMap;

import app.editor2.TableDocument;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;

public final class TableCell extends Embed {
    /**
     * Thickness of each grid line; the grid has one more line than rows or columns.
     */
    public static final int lineGap = DisplayUtils.dpToPx(1, true);
    /**
     * Padding on each side of a cell's text, inside its column width.
     */
    public static final int cellPadding = DisplayUtils.dpToPx(8, true);
    /**
     * Padding above and below the tallest cell in a row.
     */
    public static final int rowPadding = DisplayUtils.dpToPx(6, true);
    public static final int sidePadding = DisplayUtils.dpToPx(4, true);
    public static final int gutter = DisplayUtils.dpToPx(2, true);

    public String key;
    public TableDocument model;
    public int maxWidth;
    public int contentWidth;
    public int[] colWidths;
    public int[] rowHeights;
    public StaticLayout[][] layouts;        // 1. row/ 2. col
    public TextPaint paint;

    @Override
    public final String getSource() { return ""; }

    @Override
    public final String getTypeName() {
        return "tbl";
    }

    @Override
    public final String getSuffix() {
        return key;
    }

    public TableCell(String src) {
        super(src);
    }

    @Override
    public final void measure() {
        TableDocument doc = model;
        StyledNode span = new StyledNode(0, 0, null, false, false, false, false, 0, false);
        ArrayList<StyledNode> spans = new ArrayList<>();
        int length = "gH\u6211".length();
        span.start = 0;
        span.length = length;
        spans.add(span);
        spans.sort(new androidx.constraintlayout.core.utils.SortComparator(4));
        int maxW = maxWidth > 0 ? maxWidth : screenWidth;
        int maxWidth = Math.min(maxW, wm_Application.getScreenWidth());
        // A nonpositive width clears every computed field and gives a zero size.
        if (maxWidth <= 0) {
            layouts = null;
            rowHeights = null;
            colWidths = null;
            contentWidth = 0;
            paint = null;
            size = new Size(0, 0);
            maxSize = new Size(0, 0);
            return;
        }

        int cols = doc.columnCount;
        HashMap<String, Spannable> cache = doc.properties;
        int rows = doc.rowCount;
        // The inner table width: maxWidth less side padding and gutter,
        // but at least room for the cols+1 grid lines plus one pixel.
        contentWidth = Math.max(lineGap*(cols+1) + 1, maxWidth - sidePadding - gutter);

        // Each column gets at least one pixel. With lineGap 1, contentWidth 1000 and 3 columns,
        // there are 996 pixels of text width, 332 per column and remainder 0; at 997 the last
        // column gets 333.
        int availableTextWidth = Math.max(cols, contentWidth - lineGap * (cols + 1));
        int baseColumnWidth = availableTextWidth / cols;
        baseColumnWidth = Math.max(1, baseColumnWidth);
        int remainder = Math.max(0, availableTextWidth - baseColumnWidth * cols);
        // text paint
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = wm_Application.instance.getResources().getDisplayMetrics().density;
        paint.setTextSize(DisplayUtils.dpToPx(DisplaySettings.getInstance().tableFontSize, true));
        DisplaySettings.getInstance().loadFontTypeface();
        paint.setTypeface(DisplaySettings.getInstance().typeface);
        paint.setTextAlign(Paint.Align.LEFT);

        layouts = new StaticLayout[rows][cols];
        rowHeights = new int[rows];
        colWidths = new int[cols];

        for (int c = 0; c < cols; c++) colWidths[c] = baseColumnWidth + (c == cols - 1 ? remainder : 0);

        // Clearing first means every cell is parsed again here, and the map ends up holding one
        // spannable per current cell, keyed "row_col".
        cache.clear();

        int height = 0;
        for (int r = 0; r < rows; r++) {
            int rowMaxLines = 0;
            for (int c = 0; c < cols; c++) {
                // Text wraps within the column less cellPadding on both sides, never narrower than
                // one pixel.
                int textWidth = Math.max(1, colWidths[c] - cellPadding*2);
                String cellKey = r + "_" + c;
                Spannable sp = cache.get(cellKey);
                if (sp == null) {
                    String cellText = doc.getCell(r, c);
                    // Row 0 is bold when there is a header row, and column 0 when there is a
                    // header column.
                    boolean bold = (doc.hasHeaderRow && r == 0) || (doc.hasHeaderColumn && c == 0);
                    AttributedString cT = MarkdownParser2.getInstance().parseForDisplay(cellText, bold);
                    sp = cT.getSpannable(true);
                    cache.put(cellKey, sp);
                }
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(sp, 0, sp.length(), paint, textWidth)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setIncludePad(false)
                        .setLineSpacing(0.0f, 1.0f)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
                DisplayUtils.configureLayoutBuilder(builder);
                StaticLayout l = builder.build();
                layouts[r][c] = l;
                // rowMaxLines tracks the greatest layout height in pixels within the row.
                rowMaxLines = Math.max(rowMaxLines, l.getHeight());
            }
            rowHeights[r] = rowMaxLines + rowPadding*2;
            height += rowHeights[r];
        }

        // This adds the horizontal grid lines; the reported width is the capped maxWidth, not
        // contentWidth.
        height += lineGap*(rows+1);
        size = new Size(maxWidth, height);
        maxSize = new Size(maxWidth, height);
    }
}
