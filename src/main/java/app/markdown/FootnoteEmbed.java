/*
 * Sizes a footnote marker box around the footnote's line number, drawn in the code typeface at a
 * size taken from fontSizeOverride or fontStyle. measure first narrows the available width by
 * reservedWidth or by the parser's first-line indent. It then measures the number with a TextPaint
 * for the width and with a styled span for the height. The content box goes into size, and a box
 * 8dp wider goes into maxSize. Its markup source is a hash of its text, not the content passed to
 * the constructor.
 */
package app.markdown;

import android.text.TextPaint;
import android.util.Size;

import co.renbevio.android.wm_Application;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;

public final class FootnoteEmbed extends Embed {
    public String text;
    public int lineCount;
    public int fontStyle;
    public int fontSizeOverride;
    public boolean monospace;
    public boolean bold;

    public int reservedWidth;

    public FootnoteEmbed(String content){
        super(content);
    }

    @Override
    public final String getSource(){
        // A null text is hashed the same as an empty one, and the constructor's content never
        // affects the returned source.
        String key = this.text != null ? this.text : "";
        return DisplayUtils.hash("SALT_PLACEHOLDER:".concat(key));
    }

    @Override
    public final void measure() {
        int sW = Math.min(screenWidth, wm_Application.getScreenWidth());
        int effectiveWidth = sW;

        // A positive reservedWidth takes priority; otherwise firstLineIndent is subtracted.
        if (reservedWidth > 0) {
            // With sW 1080 and reservedWidth 200, effectiveWidth becomes 880.
            int reduced = sW - reservedWidth;
            if (effectiveWidth > reduced) effectiveWidth = reduced;
        } else if (MarkdownParser2.getInstance().firstLineIndent > 0
                && effectiveWidth > effectiveWidth - MarkdownParser2.getInstance().firstLineIndent) {
            effectiveWidth -= MarkdownParser2.getInstance().firstLineIndent;
        }

        TextPaint paint = new TextPaint();
        paint.setTextSize(getFontSize());

        DisplaySettings displaySettings = DisplaySettings.getInstance();
        displaySettings.loadCodeTypeface();

        paint.setTypeface(displaySettings.codeTypeface);

        // A lineCount of zero or below is measured as 1, so there is always at least one digit to
        // size.
        String str = String.valueOf(lineCount > 0 ? lineCount:1);
        int numberWidth = (int) Math.ceil(paint.measureText(str));

        int padding = DisplayUtils.dpToPx(20, true);
        // The width is the number's width plus 20dp of padding, capped at the usable width less
        // 24dp, and never below 20dp. At density 2, a 30px number gives min(70, effectiveWidth -
        // 48), then at least 40.
        int width = Math.max(Math.min(numberWidth + padding,
                effectiveWidth - DisplayUtils.dpToPx(24, true)), DisplayUtils.dpToPx(20, true));

        int height;

        StyledNode attrs;

        // An override makes the span bold at that size. Heading styles 1 to 3 are bold and use
        // their heading size only when it differs from the body font size, passing 0 otherwise.
        // Style 4 is bold at 0, and any other style is regular at 0.
        if(fontSizeOverride > 0){
            attrs = new StyledNode(
                    0, 0, null, false, true, false, false, fontSizeOverride, false);
        }else if (fontStyle == 1) {
            int size = 0;
            if (DisplaySettings.getInstance().heading1Size != DisplaySettings.getInstance().fontSize) {
                size = DisplaySettings.getInstance().heading1Size;
            }

            attrs = new StyledNode(
                    0, 0, null, false, true, false, false, size, false);
        } else if (fontStyle == 2) {
            int size = 0;
            if (DisplaySettings.getInstance().heading2Size != DisplaySettings.getInstance().fontSize) {
                size = DisplaySettings.getInstance().heading2Size;
            }

            attrs = new StyledNode(
                    0, 0, null, false, true, false, false, size, false);
        } else if (fontStyle == 3) {
            int size = 0;

            if (DisplaySettings.getInstance().heading3Size != DisplaySettings.getInstance().fontSize) {
                size = DisplaySettings.getInstance().heading3Size;
            }

            attrs = new StyledNode(
                    0, 0, null, false, true, false, false, size, false);
        } else if(fontStyle == 4) {
            attrs = new StyledNode(
                    0, 0, null, false, true, false, false, 0, false);
        } else {
            attrs = new StyledNode(
                    0, 0, null, false, false, false, false, 0, false);
        }

        AttributedString span = new AttributedString(str);
        attrs.setRange(0, span.text.length());

        span.addSpan(attrs);
        int h = DisplayUtils.measureLineHeight(span.getSpannable(true));

        // The box height is the measured line height plus 4dp (2+2).
        height = h + DisplayUtils.dpToPx(2+2, true);

        this.size = new Size(width, height);
        // maxSize widens the box by 8dp (4+4) and keeps the same height.
        int tW = width + DisplayUtils.dpToPx(4+4, true);
        this.maxSize = new Size(tW, height);
    }

    /**
     * Takes the override when it is positive; otherwise it takes the heading size for fontStyle 1
     * to 3, or the body size. The result is converted from dp to pixels and scaled by 0.8 with
     * rounding, never going below 1. Body size 16 at density 2 gives 32px, which becomes 26.
     */
    public final int getFontSize(){
        int size = this.fontSizeOverride;

        if(size <= 0) {
            if (fontStyle == 1) {
                size = DisplaySettings.getInstance().heading1Size;
            } else if (fontStyle == 2) {
                size = DisplaySettings.getInstance().heading2Size;
            } else if (fontStyle == 3) {
                size = DisplaySettings.getInstance().heading3Size;
            } else {
                size = DisplaySettings.getInstance().fontSize;
            }
        }

        size = DisplayUtils.dpToPx(size, true);
        return Math.max(1, Math.round(size * 0.8F));
    }

    @Override
    public final String getTypeName() {
        return "fnt";
    }

    @Override
    public final String getSuffix() {
        return "";
    }
}
