/*
 * Sizes an inline link embed as a padded text box and writes its markdown source and suffix.
 * measure styles the link text like the surrounding span or heading, narrows the available width
 * by the indent, and clamps the measured width to it. It then stores size and maxSize, so the
 * fields must be set first.
 */
package app.markdown;

import android.text.TextUtils;
import android.util.Size;

import co.renbevio.android.wm_Application;

import app.sync.DisplaySettings;
import app.sync.DisplayUtils;

public final class LinkCell extends Embed {
    public String text, href, title;
    public boolean bold;
    public int indent;      // subtracted from the available width
    public int spanLength;  // span text size, used first when above zero
    public int styleMode;   // 1-3: heading sizes, 4: bold, else plain
    public int maxWidth;    // available width, screenWidth when not above zero

    public LinkCell(String src) {
        super(src);
    }

    @Override
    public final String getSource() { return !TextUtils.isEmpty(text) ? DisplayUtils.escape(text) : ""; }

    @Override
    public final String getTypeName() {
        return "lnk";
    }

    @Override
    public final String getSuffix() {
        StringBuilder b = new StringBuilder();
        b.append("?");
        if (!TextUtils.isEmpty(href)) b.append(DisplayUtils.escape(href));
        b.append("?");
        if (!TextUtils.isEmpty(title)) b.append(DisplayUtils.escape(title));
        return b.toString();
    }

    @Override
    public final void measure() {
        StyledNode span;
        // This is the same span choice as the image flag: a heading size equal to the body font
        // size is passed as 0.
        if (spanLength > 0) {
            span = new StyledNode(0, 0, null, false, true, false, false, spanLength, false);
        } else if (styleMode == 1) {
            int size = DisplaySettings.getInstance().heading1Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading1Size : 0;
            span = new StyledNode(0, 0, null, false, true, false, false, size, false);
        } else if (styleMode == 2) {
            int size = DisplaySettings.getInstance().heading2Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading2Size : 0;
            span = new StyledNode(0, 0, null, false, true, false, false, size, false);
        } else if (styleMode == 3) {
            int size = DisplaySettings.getInstance().heading3Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading3Size : 0;
            span = new StyledNode(0, 0, null, false, true, false, false, size, false);
        } else if (styleMode == 4) {
            span = new StyledNode(0, 0, null, false, true, false, false, 0, false);
        } else {
            span = new StyledNode(0, 0, null, false, false, false, false, 0, false);
        }

        int maxW = maxWidth > 0 ? maxWidth : screenWidth;
        // This local shadows the maxWidth field and is capped at the app's screen width.
        int maxWidth = Math.min(maxW, wm_Application.getScreenWidth());
        // indent takes priority. firstLineIndent is subtracted only when there is no indent.
        if (indent > 0) {
            if (maxWidth > maxWidth - indent) maxWidth = maxWidth - indent;
        } else if (MarkdownParser2.getInstance().firstLineIndent > 0) {
            if (maxWidth > maxWidth - MarkdownParser2.getInstance().firstLineIndent) maxWidth = maxWidth - MarkdownParser2.getInstance().firstLineIndent;
        }
        AttributedString a = new AttributedString(text != null ? text : "");
        int length = a.text.length();
        span.start = 0;
        span.length = length;
        a.addSpan(span);
        int w = DisplayUtils.measureWidth(a.getSpannable(true));
        // The box is the text width plus 20dp, at most the available width less 24dp, and never
        // under 20dp. At density 1 with 1000px available, text of 100px gives 120 and text of
        // 990px gives 976.
        w = Math.max(Math.min(w + DisplayUtils.dpToPx(20, true), maxWidth - DisplayUtils.dpToPx(24, true)), DisplayUtils.dpToPx(20, true));
        int h = DisplayUtils.measureHeight(a.getSpannable(true)) + DisplayUtils.dpToPx(4, true);
        size = new Size(w, h);
        maxSize = new Size(w + DisplayUtils.dpToPx(8, true), h);
    }
}
