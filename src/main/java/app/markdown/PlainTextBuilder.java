/*
 * Flattens markdown into plain text for a fixed-size page preview and reports when the text
 * overflows that page. The overridden span hooks return fresh copies of one regular size-15 style,
 * except that the first two headings get a bold copy. Links, tables, AI blocks and images become
 * bracketed labels. flagCount, the heading count, also changes how lines are joined: before the
 * second heading, line breaks appear only around headings, and from then on lines join with single
 * spaces and blank lines vanish. shouldStop lays out each text at the given width and records a
 * split offset once the text grows past a page plus a small margin.
 */
package app.markdown;

import android.text.TextUtils;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;
import app.sync.DisplayUtils;

public final class PlainTextBuilder extends MarkdownParser {

    /**
     * Computed once when the class is initialized; it is how far the laid-out text may exceed
     * pageHeight before shouldStop splits.
     */
    public final static int MAX_EXTRA_HEIGHT = DisplayUtils.dpToPx(20, true);
    public final int pageHeight;
    public final int width;
    public int offset;
    public int flagCount;
    public int splitIndex;
    public final StyledNode plainStyle;
    public final StyledNode splitStyle;

    public PlainTextBuilder(int pageHeight, int width) {
        this.pageHeight = pageHeight;
        this.width = width;
        offset = 0;
        // Both styles are size 15 and differ only in bold. Hooks hand out copies, so setting a
        // range on one does not touch these templates.
        plainStyle = new StyledNode(0, 0, null, false, false, false, false, 15, false);
        splitStyle = new StyledNode(0, 0, null, false, true, false, false, 15, false);
    }

    @Override
    public final StyledNode newSpan(){
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newBoldSpan(){
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newEmphasisSpan(){
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newCodeBlockSpan(){
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newStrikeSpan(){
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newCommentSpan(){
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newCommentBlockSpan(){
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newInlineCodeSpan () {
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newListMarkerSpan(
            int level, int idx) {
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newListNumberSpan(int level, int idx) {
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newQuoteSpan() {
        return new StyledNode(plainStyle);
    }

    @Override
    public final StyledNode newBulletSpan(int level) {
        return new StyledNode(plainStyle);
    }

    /**
     * flagCount counts headings since beginParse: the first and second use the bold split style,
     * and the third and later use the regular style.
     */
    @Override
    public final StyledNode newHeadingSpan(int level) {
        flagCount += 1;
        if (flagCount >= 3) {
            return new StyledNode(plainStyle);
        } else {
            return new StyledNode(splitStyle);
        }
    }

    @Override
    public final StyledNode newHighlightSpan(){
        return new StyledNode(plainStyle);
    }

    /**
     * Fixed at 4000, whatever the page size or width.
     */
    @Override
    public final int getMaxLength(){
        return 4000;
    }

    @Override
    public final String transformBulletText(String text) {
        return text;
    }

    /**
     * Once two headings are seen, blank lines vanish. Before that, a blank line becomes one line
     * break only when a non-empty, non-heading line is followed by a heading: text followed by # B
     * gives a break, while # A followed by text gives nothing.
     */
    @Override
    public final String blankLineJoin(
            String current, String next) {
        if (flagCount >= 2) {
            return "";
        }
        boolean startCurrent = !TextUtils.isEmpty(current)
                && !current.startsWith("#");
        boolean startNext = next != null
                && next.startsWith("#");

        if (startCurrent && startNext) {
            return "\n";
        } else {
            return "";
        }
    }

    /**
     * With fewer than two headings, a heading line is always followed by a break, and a plain line
     * gets a break only if the next line is a heading, otherwise a space. current must not be
     * null, since startsWith is called on it.
     */
    @Override
    public final String lineSeparator(String current, String next) {
        if (flagCount >= 2) {
            return " ";
        }
        boolean c = current.startsWith("#");
        if (c) {
            return "\n";
        }
        c = !current.startsWith("#");
        boolean n = next != null
                && next.startsWith("#");

        // 前面一行不是标题，后面一行是标题；前面一行是标题
        if (c && n) {
            return "\n";
        } else {
            return " ";
        }
    }

    /**
     * Only the visible text is kept, wrapped in brackets; url and title are dropped.
     */
    @Override
    public final AttributedString buildLinkBlock(
            String flag, String text, String url, String title) {

        AttributedString s = new AttributedString(
                "[" + text + "]");

        s.addSpan(new StyledNode(plainStyle));
        return s;
    }

    @Override
    public final AttributedString buildTableBlock(
            String flag, String text) {

        AttributedString s = new AttributedString(
                "[" +
                        wm_Application.getStringResource(R.string.flag_tbl)
                        + "]"
        );

        s.addSpan(new StyledNode(plainStyle));
        return s;
    }

    @Override
    public final AttributedString buildAiBlock () {
        AttributedString s = new AttributedString(
                "[" +
                        wm_Application.getStringResource(R.string.flag_ai)
                        + "]"
        );

        s.addSpan(new StyledNode(plainStyle));
        return s;
    }

    @Override
    public final AttributedString buildImageBlock(
            String flag, String key,
            String filename, String url,
            boolean first, boolean last,
            boolean singleLine) {

        String leftSide = first ? "" : " ";
        String rightSide = !last && !singleLine ? " " : "";
        AttributedString s = new AttributedString(leftSide + "["
                + wm_Application.getStringResource(R.string.flag_img)
                + "]"
                + rightSide);

        s.addSpan(new StyledNode(plainStyle));
        return s;
    }

    /**
     * Layout uses the builder's width and line spacing 1, so the height includes wrapping of the
     * whole string passed in.
     */
    @Override
    public final boolean shouldStop(AttributedString s) {
        int h = DisplayUtils.createLayout(
                s.getSpannable(true), width, 1f).getHeight();

        // 累计偏移量；高度超出一页时记录分割位置
        int of = s.text.length();
        offset += of + 1;

        // With pageHeight 1000 at density 2, the margin is 40px, so a layout height of 1041 stops
        // and 1040 continues. splitIndex then takes the running offset, which already counts this
        // text plus one.
        if (h > pageHeight + MAX_EXTRA_HEIGHT) {
            splitIndex = offset;
            return true;
        }

        return false;
    }

    /**
     * Resets the running offset and the heading count so a reused builder starts each parse from
     * zero; splitIndex keeps its last value.
     */
    @Override
    public final void beginParse() {
        offset = 0;
        flagCount = 0;
    }
}
