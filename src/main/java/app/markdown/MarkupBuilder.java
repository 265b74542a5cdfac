/*
 * Turns parsed markdown into structural nodes instead of visual styles. Each span hook returns a
 * new StyledNode that carries the current sourceId in its text field and describes itself through
 * string attributes: "para" names block kinds and "format" names inline kinds. Block-level hooks
 * also set paragraph, and the list and heading hooks copy level and index into the node. Link,
 * footnote, table and image blocks each become one node spanning the whole flag text, with their
 * details stored as attributes.
 */
package app.markdown;

import app.sync.DisplayUtils;

public final class MarkupBuilder extends MarkdownParser {

    /**
     * A plain run is tagged para=normal, but unlike the block hooks it leaves paragraph false.
     */
    @Override
    public final StyledNode newSpan(){
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("para", "normal");
        return n;
    }

    @Override
    public final StyledNode newBoldSpan(){
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "bold");
        return n;
    }

    @Override
    public final StyledNode newEmphasisSpan(){
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "italic");
        return n;
    }

    /**
     * Stays null until the first beforeLine call, so nodes built before then carry a null text.
     */
    public String sourceId = null;

    /**
     * Draws a new id from DisplayUtils.getLinkId, so all nodes built between two calls share one
     * id.
     */
    @Override
    public final void beforeLine() {
        sourceId = DisplayUtils.getLinkId();
    }

    @Override
    public final StyledNode newInlineCodeSpan () {
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "code");

        return n;
    }

    @Override
    public final String transformBulletText(String text) {
        return text;
    }

    /**
     * Bullets are paragraph nodes with para=list and the nesting level; index stays at its default
     * of -1.
     */
    @Override
    public final StyledNode newBulletSpan(int level) {
        StyledNode n = new StyledNode();
        n.paragraph = true;
        n.text = sourceId;
        n.level = level;
        n.attributes.put("para", "list");

        return n;
    }

    /**
     * An empty document becomes a single dash covered by a one-character separator paragraph,
     * para=sep.
     */
    @Override
    public final AttributedString newEmptyDocument() {
        AttributedString d = new AttributedString("-");

        StyledNode n = new StyledNode();
        n.paragraph = true;
        n.text = sourceId;
        n.attributes.put("para", "sep");
        n.setRange(0, d.text.length());

        d.addSpan(n);
        return d;
    }

    /**
     * Ordered list items are paragraphs that store both the level and the item index under
     * para=orderedlist.
     */
    @Override
    public final StyledNode newListItemSpan(int level, int idx) {
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.paragraph = true;
        n.level = level;
        n.index = idx;
        n.attributes.put("para", "orderedlist");

        return n;
    }

    /**
     * The marker shares para=orderedlist, level and index with the item, but adds
     * format=orderedlistflag and is not a paragraph, which tells it apart from both the item and
     * the number node.
     */
    @Override
    public final StyledNode newListMarkerSpan(int level, int idx) {
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.level = level;
        n.index = idx;
        n.attributes.put("para", "orderedlist");
        n.attributes.put("format","orderedlistflag");
        return n;
    }

    /**
     * The number node matches the marker except that it has no format attribute.
     */
    @Override
    public final StyledNode newListNumberSpan(int level, int idx) {
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.level = level;
        n.index = idx;
        n.attributes.put("para", "orderedlist");
        return n;
    }

    @Override
    public final StyledNode newQuoteSpan() {
        StyledNode n = new StyledNode();
        n.paragraph = true;
        n.text = sourceId;
        n.attributes.put("para", "quote");
        return n;
    }

    @Override
    public final StyledNode newCodeBlockSpan(){
        StyledNode n = new StyledNode();
        n.paragraph = true;
        n.text = sourceId;
        n.attributes.put("para", "codeblock");
        return n;
    }

    /**
     * Strike and comment spans set both a format value and a separate flag key with value 1, e.g.
     * format=delete and delete=1.
     */
    @Override
    public final StyledNode newStrikeSpan(){
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "delete");
        n.attributes.put("delete", "1");
        return n;
    }

    @Override
    public final StyledNode newCommentSpan(){
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "comment");
        n.attributes.put("comment", "1");
        return n;
    }

    @Override
    public final StyledNode newCommentBlockSpan(){
        StyledNode n = new StyledNode();
        n.paragraph = true;
        n.text = sourceId;
        n.attributes.put("para", "commentblock");
        return n;
    }

    @Override
    public final StyledNode newRangeSpan(){
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "url");
        return n;
    }

    /**
     * Headings are paragraphs with para=heading and the heading level.
     */
    @Override
    public final StyledNode newHeadingSpan(int level) {
        StyledNode n = new StyledNode();
        n.paragraph = true;
        n.text = sourceId;
        n.level = level;
        n.attributes.put("para", "heading");
        return n;
    }

    @Override
    public final StyledNode newHighlightSpan(){
        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "marked");
        return n;
    }

    /**
     * The node covers the whole flag text. A null text, url or title is stored as an empty string,
     * so all three keys are always present.
     */
    @Override
    public final AttributedString buildLinkBlock(
            String flag, String text, String url, String title) {
        AttributedString s = new AttributedString(flag);

        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "link");
        n.attributes.put("link", "1");
        n.attributes.put("text", text == null ? "" : text);
        n.attributes.put("url", url == null ? "" : url);
        n.attributes.put("title", title == null ? "" : title);
        n.setRange(0, s.text.length());

        s.addSpan(n);
        return s;
    }

    @Override
    public final AttributedString buildFootnoteBlock(
            String flag, String text) {
        AttributedString s = new AttributedString(flag);

        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "footnote");
        n.attributes.put("footnote", "1");
        n.attributes.put("text", text == null ? "" : text);
        n.setRange(0, s.text.length());

        s.addSpan(n);
        return s;
    }

    @Override
    public final AttributedString buildTableBlock(
            String flag, String text) {
        AttributedString s = new AttributedString(flag);

        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "table");
        n.attributes.put("table", "1");
        n.attributes.put("text", text == null ? "" : text);
        n.setRange(0, s.text.length());

        s.addSpan(n);
        return s;
    }

    /**
     * The key is stored as given, null included, while a null filename or size becomes an empty
     * string.
     */
    @Override
    public final AttributedString buildImageBlock(
            String flag, String key, String filename, String size,
            boolean first, boolean last, boolean singleLine) {
        AttributedString s = new AttributedString(flag);

        StyledNode n = new StyledNode();
        n.text = sourceId;
        n.attributes.put("format", "image");
        n.attributes.put("image", "1");
        n.attributes.put("key", key);
        n.attributes.put("original_name", filename == null ? "" : filename);
        n.attributes.put("size", size == null ? "" : size);
        n.setRange(0, s.text.length());

        s.addSpan(n);
        return s;
    }

    /**
     * Flag spans made outside this class also get the current sourceId, matching the nodes built
     * here.
     */
    @Override
    public final void onFlagSpan(StyledNode n) {
        n.text = sourceId;
    }
}
