/*
 * Works out a paragraph's left margin once and caches it in public fields. Block quotes and
 * numbered list items get margins from their nesting level, and other text can fall back to a
 * fixed first-line indent. Every later margin request reuses the cached values, so inputs changed
 * afterwards are not picked up unless resolved is cleared. Nothing is drawn in the margin.
 */
package app.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.UpdateLayout;

import app.markdown.MarkdownParser2;
import app.sync.DisplayUtils;

/**
 * Computes leading indentation for text blocks.
 */
public final class IndentSpan implements LeadingMarginSpan, UpdateLayout {
    // Inputs
    public final String tag;
    public final int level;
    public final int fallbackMargin;
    public final int kind;
    public boolean firstLine;

    // Cached results (computed on first call)
    public int leftMargin = 0;
    public int restMargin = 0;
    public boolean resolved = false;

    /**
     * Returns the marker-side indent when leadingSpace is true; otherwise it returns the text-side
     * indent, which also covers the tag plus two spaces. If 20dp is 40px and a space is 10px,
     * level 1 with tag "3" gives 50 and 80, and tag "12" gives 40 and 80, so wrapped text lines up
     * for one- and two-digit markers.
     */
    public static int measureIndent(int level, String tag, boolean leadingSpace) {
        // Two-digit markers get one space width less indent.
        int bulletIndent = (level * DisplayUtils.dpToPx(20, true)) + MarkdownParser2.spaceWidth;
        if (tag.length() >= 2) {
            bulletIndent -= MarkdownParser2.spaceWidth;
        }
        if (leadingSpace) return bulletIndent;
        return bulletIndent + ((tag.length() + 2) * MarkdownParser2.spaceWidth);
    }

    public IndentSpan(String tag, int level, int kind, int fallbackMarginPx, boolean useRtl) {
        this.tag = tag;
        this.level = level;
        this.kind = kind;
        this.firstLine = useRtl;
        this.fallbackMargin = fallbackMarginPx;
    }

    @Override public final void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                            CharSequence text, int start, int end, boolean first, Layout layout) {
        // no-op
    }

    @Override
    public final int getLeadingMargin(boolean first) {
        if (!this.resolved) {
            // Negative levels skip both structured cases and go straight to the fallback check.
            if (this.level >= 0) {
                // -100 marks a block quote; non-negative values are list numbers
                if (this.kind == -100) {
                    // Block quotes use one margin for all lines: if 20dp is 40px on a small
                    // screen, level 2 gives 2*40+40 = 120px.
                    final int symbolPlusGapPx = DisplayUtils.dpToPx(20, true);
                    final int blockIndentPx = DisplayUtils.dpToPx(DisplayUtils.isLargeScreen() ? 40 : 20, true);
                    this.leftMargin = (this.level * blockIndentPx) + symbolPlusGapPx;
                    this.restMargin = this.leftMargin;
                    this.resolved = true;
                } else if (this.kind >= 0) {
                    String tagStr = Integer.toString(this.kind);
                    this.leftMargin = measureIndent(this.level, tagStr, true);
                    this.restMargin = measureIndent(this.level, tagStr, false);
                    this.resolved = true;
                }
            }

            // If not computed yet and we have a fixed indent, use it.
            if (!this.resolved && this.fallbackMargin > 0 && first) {
                // The fallback is used only when the resolving call is for a first line; a first
                // call for a wrapped line resolves both margins to zero instead.
                this.leftMargin = this.fallbackMargin;
                // Soft wrap must NOT carry the paragraph indent.
                this.restMargin = 0;
                this.resolved = true;
            }

            // If still unresolved, return 0.
            if (!this.resolved) {
                this.leftMargin = 0;
                this.restMargin = 0;
                this.resolved = true;
            }
        }

        return first ? this.leftMargin : this.restMargin;
    }

}
