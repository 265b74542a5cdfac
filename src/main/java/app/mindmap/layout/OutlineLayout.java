/*
 * Turns the outline text around a cursor into a tree of measured mind-map nodes. parseDocument
 * walks back from the cursor to the IndentSpan whose tag equals spanTag and reads the heading
 * there. It then links the following list-item spans into a Connector tree by indent level and
 * maps label spans to the indent tags they cover. buildRootNode must run after parsing: it
 * measures title-size limits, mirrors the tree into ElbowConnector nodes sized by measureNode,
 * sets the gaps of the chosen layout and runs it. Last, expandHighlights merges the laid-out
 * bounds of each label's nodes into one rectangle per label.
 */
package app.mindmap.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Size;
import android.util.SizeF;

import androidx.exifinterface.media.ExifInterface;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import app.markdown.KeyValue;
import app.markdown.MarkdownParser3;
import app.span.IndentSpan;
import app.span.LabelSpan;
import app.ai.CategoryStore;
import app.sync.AttachmentCache;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.EventPoster;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;

public final class OutlineLayout {
    /**
     * Set to null when parsing fails; buildRootNode then returns null instead of building a tree.
     */
    public NotifyingSpannableBuilder text;
    /**
     * Character offset into text. Parsing moves it back to the start of the span whose tag matches
     * spanTag, and later scans begin there.
     */
    public int cursor;
    public final String spanTag;
    public final String sourceKey;
    public String headingText = null;
    public String headingTag = null;
    public RowColumnPair headingRange = null;
    public boolean hasHeading = false;
    /**
     * False from the first constructor and true from the copy constructor. When true, sizes are
     * fixed pixel values, mostly twice the dp numbers used otherwise.
     */
    public final boolean wide;
    /**
     * Set by measureNode when a node holds an ai_thinking token in narrow mode; the copy
     * constructor carries it over.
     */
    public boolean thinking;

    /**
     * Maps each label span's source.source to the tags of the IndentSpans that overlap that
     * label's text.
     */
    public final HashMap idsByTag = new HashMap();
    /**
     * Filled only by expandHighlights, after layout, with one merged rectangle per idsByTag key.
     */
    public final HashMap rectsByTag = new HashMap();
    /**
     * Every indent tag found under any label, in scan order; the same tag can appear more than
     * once.
     */
    public final ArrayList allIds = new ArrayList();
    /**
     * Top-level items from parsing, before any measuring. Their children hang off
     * Connector.children.
     */
    public final ArrayList rootNodes = new ArrayList();
    /**
     * Rebuilt by each buildRootNode call: the root first, then each measured node. buildChildren
     * adds a node after its subtree, so children come before their parent.
     */
    public final ArrayList visibleNodes = new ArrayList();

    /**
     * Set in buildRootNode by measuring a 15-character sample. measureNode uses the widths as the
     * wrap limit and the heights as the minimum content height for level 0, level 1 and deeper
     * levels.
     */
    public float titleWidthLarge, titleWidthMedium, titleWidthSmall;
    public float titleHeightLarge, titleHeightMedium, titleHeightSmall;

    /**
     * Parses at once, so text must not be null. On failure text ends up null rather than an
     * exception being thrown.
     */
    public OutlineLayout(int cursor, String spanTag, String sourceKey, NotifyingSpannableBuilder text) {
        this.sourceKey = sourceKey;
        this.text = text;
        this.spanTag = spanTag;
        this.cursor = cursor;
        this.wide = false;
        this.thinking = false;
        parseDocument();
    }

    /**
     * Can be called again: the four collections are cleared before they are refilled. Exits early,
     * with text set to null and an event posted, when the text is empty, the cursor is past the
     * end, or no span with spanTag lies at or before the cursor.
     */
    public final void parseDocument() {
        String tag;
        // In every RowColumnPair here, row holds the start offset and column the length.
        RowColumnPair span = new RowColumnPair(-1, 0);
        this.headingText = null;
        this.headingTag = null;
        // An empty text or a cursor at or past the end posts EventPoster(11) on the "main"
        // executor.
        if (this.text.length() == 0 || this.cursor >= this.text.length())
            { this.text = null; ExecutorUtil.execute2("main", new EventPoster(11)); return; }
        // Looks only at the single character under the cursor. With no IndentSpan there, tag stays
        // "" and span stays (-1, 0).
        ArrayList spans = DisplayUtils.spansBetween(this.text, this.cursor, this.cursor + 1, IndentSpan.class);
        if (!spans.isEmpty()) {
            IndentSpan indentSpan = (IndentSpan) spans.get(0);
            tag = indentSpan.tag;
            int start = this.text.getSpanStart(indentSpan);
            int end = this.text.getSpanEnd(indentSpan);
            span = new RowColumnPair(start, end - start);
        } else
            { tag = ""; }
        // Walk backwards until the span carrying the requested tag is reached
        while (!this.spanTag.equals(tag)) {
            // Each step moves to the character just before the current span. When that character
            // has no IndentSpan, a one-character span is used, so the next step moves back one
            // more character. If the cursor had no span at first, span.row is -1, previous is -2,
            // and the walk fails at once unless spanTag is "".
            int spanStart = span.row;
            int previous = spanStart - 1;
            this.cursor = previous;
            if (previous >= 0) {
                ArrayList previousSpans = DisplayUtils.spansBetween(this.text, previous, spanStart, IndentSpan.class);
                if (!previousSpans.isEmpty()) {
                    IndentSpan previousSpan = (IndentSpan) previousSpans.get(0);
                    tag = previousSpan.tag;
                    int previousStart = this.text.getSpanStart(previousSpan);
                    int previousEnd = this.text.getSpanEnd(previousSpan);
                    span = new RowColumnPair(previousStart, previousEnd - previousStart);
                } else
                    { span = new RowColumnPair(previous, 1); }
            } else { this.cursor = -1; break; }
        }
        // The walk ran off the start of the text without meeting spanTag, so EventPoster(12) is
        // posted instead.
        if (this.cursor < 0) { this.text = null; ExecutorUtil.execute2("main", new EventPoster(12)); return; }
        // Snaps the cursor to the start of the matching span, so both scans below start there.
        this.cursor = span.row;
        RowColumnPair headingSpan = new RowColumnPair(-1, 0);
        // Cleared only after the early exits above, so a failed reparse leaves the previous
        // results in place.
        this.rootNodes.clear();
        this.idsByTag.clear();
        this.allIds.clear();
        this.visibleNodes.clear();
        ArrayList labels = DisplayUtils.spansBetween(this.text, this.cursor, this.text.length(), LabelSpan.class);
        if (!labels.isEmpty()) {
            Iterator labelIterator = labels.iterator();
            while (labelIterator.hasNext()) {
                LabelSpan labelSpan = (LabelSpan) labelIterator.next();
                int rawIdx = this.text.getSpanStart(labelSpan);
                int realStart = 0;
                // A label's text is expected to end right where the span starts, or one character
                // earlier when a newline sits in between.
                if (rawIdx > 0 && this.text.charAt(rawIdx - 1) == '\n')
                    { realStart = 1; }
                // Skips labels whose text cannot fit before the span start. Example: label text
                // "abc" with a span at 10 and '\n' at 9 gives labelTextStart = 10 - 3 - 1 = 6, so
                // the checked range is 6 to 9.
                if (rawIdx >= labelSpan.getText2().length() + realStart) {
                    int labelTextStart = (rawIdx - labelSpan.getText2().length()) - realStart;
                    String labelText = this.text.subSequence(labelTextStart, labelTextStart + labelSpan.getText2().length()).toString();
                    // The label counts only when the characters at that spot really equal its
                    // text.
                    if (labelSpan.getText2().equals(labelText)) {
                        ArrayList ids = new ArrayList();
                        ArrayList labelIndents = DisplayUtils.spansBetween(this.text, labelTextStart, labelTextStart + labelSpan.getText2().length(), IndentSpan.class);
                        if (!labelIndents.isEmpty()) {
                            Iterator labelIndentIterator = labelIndents.iterator();
                            while (labelIndentIterator.hasNext()) {
                                IndentSpan labelIndent = (IndentSpan) labelIndentIterator.next();
                                ids.add(labelIndent.tag);
                                this.allIds.add(labelIndent.tag);
                            }
                        }
                        // A later label with the same source replaces the earlier entry.
                        this.idsByTag.put(labelSpan.source.source, ids);
                    }
                }
            }
        }
        ArrayList indents = DisplayUtils.spansBetween(this.text, this.cursor, this.text.length(), IndentSpan.class);
        if (!indents.isEmpty()) {
            Iterator indentIterator = indents.iterator();
            // The node added most recently. The tree is built from level comparisons against it
            // alone.
            Connector last = null;
            // True just after the heading, which lets exactly one one-character span, such as a
            // blank line, be skipped.
            boolean afterHeading = false;
            while (indentIterator.hasNext()) {
                IndentSpan indentSpan = (IndentSpan) indentIterator.next();
                int start = this.text.getSpanStart(indentSpan);
                int end = this.text.getSpanEnd(indentSpan);
                String spanTagName = indentSpan.tag;
                int level = indentSpan.level;
                // Every span goes to the list branch unless its tag equals spanTag and also ends
                // with "heading"; only such spans take the heading branch.
                if (!spanTagName.equals(this.spanTag) || !spanTagName.endsWith("heading")) {
                    if (spanTagName.endsWith("unorderlist")) {
                        // The item text keeps its list marker; measureNode strips it later.
                        String itemText = DisplayUtils.stripSuffix(this.text.subSequence(start, end).toString(), "\n");
                        // In wide mode, items containing "![ait:" are dropped without changing
                        // last, so the next item links as if they were absent.
                        if (!itemText.contains("![ait:") || !this.wide) {
                            Connector connector = new Connector(indentSpan.tag, start, end, itemText, itemText, indentSpan.level, indentSpan.firstLine, this.wide);
                            if (last != null) {
                                int lastLevel = last.level;
                                // Same level as last: a sibling under last's parent, or a new root
                                // when last was a root.
                                if (level == lastLevel) {
                                    Connector parent = last.parent;
                                    if (parent != null) {
                                        connector.parent = parent;
                                        if (parent.children == null)
                                            { ArrayList<Connector> children = new ArrayList(); children.add(connector); parent.children = children; }
                                        else
                                            { parent.children.add(connector); }
                                    } else { this.rootNodes.add(connector); }
                                } else if (level > lastLevel) {
                                    // Any deeper level, even several levels deeper, becomes a
                                    // direct child of last.
                                    connector.parent = last;
                                    if (last.children == null)
                                        { ArrayList<Connector> children = new ArrayList(); children.add(connector); last.children = children; }
                                    else
                                        { last.children.add(connector); }
                                } else {
                                    // Climb up to the nearest ancestor with a lower level
                                    while (last != null && lastLevel >= level) {
                                        // Example: last is at level 3 under level 2 under level 1,
                                        // and the new item is level 2. The climb passes 3 and 2
                                        // (both are 2 or more) and stops at level 1, which becomes
                                        // the parent. When no ancestor has a lower level, the item
                                        // becomes a root.
                                        last = last.parent;
                                        if (last != null)
                                            { lastLevel = last.level; }
                                    }
                                    if (last != null) {
                                        connector.parent = last;
                                        if (last.children == null)
                                            { ArrayList<Connector> children = new ArrayList(); children.add(connector); last.children = children; }
                                        else
                                            { last.children.add(connector); }
                                    } else { this.rootNodes.add(connector); }
                                }
                            } else { this.rootNodes.add(connector); }
                            last = connector;
                            afterHeading = false;
                        }
                    } else if (afterHeading && end - start == 1) {
                        // Only happens right after the heading, because list items reset the flag.
                        // A second short span, or any other non-list span, reaches the break below
                        // and ends the scan.
                        afterHeading = false;
                    } else
                        { break; }
                } else {
                    // Each further span that matches the heading condition overwrites the heading
                    // fields.
                    afterHeading = true;
                    String headingLine = DisplayUtils.stripSuffix(this.text.subSequence(start, end).toString(), "\n");
                    // Heading markers are removed from the title, but the stored range still
                    // covers the whole line.
                    this.headingText = MarkdownParser3.stripHeadingMarker(headingLine);
                    this.headingTag = spanTagName;
                    headingSpan = new RowColumnPair(start, end - start);
                }
            }
        }
        // hasHeading ends false if either default below is used, and buildRootNode copies it into
        // root.editable.
        this.hasHeading = true;
        // A string resource supplies the title when no heading span was found.
        if (this.headingText == null)
            { this.headingText = wm_Application.getStringResource(R.string.default_title); this.hasHeading = false; }
        if (this.headingTag == null)
            { this.headingTag = "DEFTITLE_unorderlist"; this.hasHeading = false; }
        // Without a heading span, the range is the span the backward walk stopped on.
        if (headingSpan.row >= 0)
            { this.headingRange = headingSpan; }
        else
            { this.headingRange = span; }
    }

    /**
     * Returns null when parsing failed. layoutMode picks both the layout class and the number
     * passed as the last ElbowConnector argument; buildChildren maps the modes the same way for
     * every descendant.
     */
    public final Connector buildRootNode(int layoutMode) {
        if (this.text == null) { return null; }
        this.visibleNodes.clear();
        this.rectsByTag.clear();
        LayoutBase layout;
        Connector root;
        // Mode 1 and any unknown mode use SideLayout(0) with 0. Mode 2 uses BalancedLayout with 2,
        // mode 3 TidyTreeLayout with 3, mode 4 SideLayout(1) with 4, and mode 5 TopDownLayout with
        // 1.
        if (layoutMode == 1) {
            layout = new SideLayout(0);
            root = new ElbowConnector(this.headingTag, this.headingRange.row, this.headingRange.row + this.headingRange.column, this.headingText, this.headingText, 0, false, this.wide, 0);
        } else if (layoutMode == 2) {
            layout = new BalancedLayout();
            root = new ElbowConnector(this.headingTag, this.headingRange.row, this.headingRange.row + this.headingRange.column, this.headingText, this.headingText, 0, false, this.wide, 2);
        } else if (layoutMode == 3) {
            layout = new TidyTreeLayout();
            root = new ElbowConnector(this.headingTag, this.headingRange.row, this.headingRange.row + this.headingRange.column, this.headingText, this.headingText, 0, false, this.wide, 3);
        } else if (layoutMode == 4) {
            layout = new SideLayout(1);
            root = new ElbowConnector(this.headingTag, this.headingRange.row, this.headingRange.row + this.headingRange.column, this.headingText, this.headingText, 0, false, this.wide, 4);
        } else if (layoutMode == 5) {
            layout = new TopDownLayout();
            root = new ElbowConnector(this.headingTag, this.headingRange.row, this.headingRange.row + this.headingRange.column, this.headingText, this.headingText, 0, false, this.wide, 1);
        } else {
            layout = new SideLayout(0);
            root = new ElbowConnector(this.headingTag, this.headingRange.row, this.headingRange.row + this.headingRange.column, this.headingText, this.headingText, 0, false, this.wide, 0);
        }
        // A line of 15 wide characters gives the maximum title width and the minimum height per level
        String sample = String.join("", Collections.nCopies(15, "\u6211"));
        // Wide mode measures at 72, 54 and 36 with no wrap limit. Narrow mode measures at 36, 27
        // and 18. These match the font sizes measureNode uses for level 0, level 1 and deeper
        // levels.
        if (this.wide) {
            DisplaySettings largeWidthFont = DisplaySettings.getInstance();
            // The typeface is reloaded before each read, and each measurement uses the instance it
            // just loaded.
            largeWidthFont.loadFontTypeface();
            this.titleWidthLarge = DisplayUtils.measureWide(sample, largeWidthFont.typeface, Math.round(72.0f), Integer.MAX_VALUE).getWidth();
            DisplaySettings mediumWidthFont = DisplaySettings.getInstance();
            mediumWidthFont.loadFontTypeface();
            this.titleWidthMedium = DisplayUtils.measureWide(sample, mediumWidthFont.typeface, Math.round(54.0f), Integer.MAX_VALUE).getWidth();
            DisplaySettings smallWidthFont = DisplaySettings.getInstance();
            smallWidthFont.loadFontTypeface();
            this.titleWidthSmall = DisplayUtils.measureWide(sample, smallWidthFont.typeface, Math.round(36.0f), Integer.MAX_VALUE).getWidth();
            DisplaySettings largeHeightFont = DisplaySettings.getInstance();
            largeHeightFont.loadFontTypeface();
            this.titleHeightLarge = DisplayUtils.measureWide(sample, largeHeightFont.typeface, Math.round(72.0f), Integer.MAX_VALUE).getHeight();
            DisplaySettings mediumHeightFont = DisplaySettings.getInstance();
            mediumHeightFont.loadFontTypeface();
            this.titleHeightMedium = DisplayUtils.measureWide(sample, mediumHeightFont.typeface, Math.round(54.0f), Integer.MAX_VALUE).getHeight();
            DisplaySettings smallHeightFont = DisplaySettings.getInstance();
            smallHeightFont.loadFontTypeface();
            this.titleHeightSmall = DisplayUtils.measureWide(sample, smallHeightFont.typeface, Math.round(36.0f), Integer.MAX_VALUE).getHeight();
        } else {
            DisplaySettings largeWidthFont = DisplaySettings.getInstance();
            largeWidthFont.loadFontTypeface();
            this.titleWidthLarge = DisplayUtils.narrowWidth(sample, largeWidthFont.typeface, Math.round(36.0f));
            DisplaySettings mediumWidthFont = DisplaySettings.getInstance();
            mediumWidthFont.loadFontTypeface();
            this.titleWidthMedium = DisplayUtils.narrowWidth(sample, mediumWidthFont.typeface, Math.round(27.0f));
            DisplaySettings smallWidthFont = DisplaySettings.getInstance();
            smallWidthFont.loadFontTypeface();
            this.titleWidthSmall = DisplayUtils.narrowWidth(sample, smallWidthFont.typeface, 18);
            DisplaySettings largeHeightFont = DisplaySettings.getInstance();
            largeHeightFont.loadFontTypeface();
            this.titleHeightLarge = DisplayUtils.narrowHeight(sample, largeHeightFont.typeface, Math.round(36.0f));
            DisplaySettings mediumHeightFont = DisplaySettings.getInstance();
            mediumHeightFont.loadFontTypeface();
            this.titleHeightMedium = DisplayUtils.narrowHeight(sample, mediumHeightFont.typeface, Math.round(27.0f));
            DisplaySettings smallHeightFont = DisplaySettings.getInstance();
            smallHeightFont.loadFontTypeface();
            this.titleHeightSmall = DisplayUtils.narrowHeight(sample, smallHeightFont.typeface, 18);
        }
        // Has to come after the metric block above, because measureNode reads titleWidthLarge and
        // titleHeightLarge for level 0.
        measureNode(root);
        this.visibleNodes.add(root);
        root.parent = null;
        // The root can be edited only when a real heading was parsed, not a default one.
        root.editable = this.hasHeading;
        // Children start at level 1, so they get the level-1 sizes. Parse-time levels are not
        // carried over.
        root.children = buildChildren(this.rootNodes, root, 1, layoutMode);
        // Wide values are the fixed doubles of the dp numbers used in narrow mode, for example 130
        // against dp(65).
        layout.rootGap = this.wide ? 130.0f : DisplayUtils.dp(65.0f, true);
        layout.levelGap = this.wide ? 80.0f : DisplayUtils.dp(40.0f, true);
        layout.horizontalPadding = this.wide ? 80.0f : DisplayUtils.dp(40.0f, true);
        layout.rowGap = this.wide ? 180.0f : DisplayUtils.dp(90.0f, true);
        layout.siblingGap = this.wide ? 60.0f : DisplayUtils.dp(30.0f, true);
        layout.verticalPadding = this.wide ? 60.0f : DisplayUtils.dp(30.0f, true);
        // expandHighlights reads node bounds, so it must run after this layout pass.
        layout.layoutTree(root);
        // Skipped when parsing found no labels, and then rectsByTag stays empty.
        if (!this.idsByTag.isEmpty()) {
            expandHighlights(root);
        }
        return root;
    }

    /**
     * Fills the node's tokens, items, content size, size and bounds. Returns false only in wide
     * mode for a node that reaches the ai_thinking path. buildChildren drops nodes that return
     * false.
     */
    public final boolean measureNode(Connector connector) {
        int maxWidth;
        int minHeight;
        float horizontalPadding;
        float verticalPadding;
        int level = connector.level;
        // Level 0 gets 18 × 2 = 36 (wide 72) and level 1 gets 18 × 1.5 = 27 (wide 54). Deeper
        // levels keep 18 (wide 36).
        float fontSize = 18.0f;
        if (level == 0) {
            if (this.wide) {
                fontSize = 36.0f;
            }
            fontSize *= 2.0f;
            // Level 0 padding is dp(30) × 2 horizontally and dp(10) × 2 vertically. Both are
            // doubled again at the final size step.
            horizontalPadding = (this.wide ? 60.0f : DisplayUtils.dp(30.0f, true)) * 2.0f;
            verticalPadding = 2.0f * (this.wide ? 20.0f : DisplayUtils.dp(10.0f, true));
            maxWidth = Math.round(this.titleWidthLarge);
            minHeight = Math.round(this.titleHeightLarge);
        } else if (level == 1) {
            if (this.wide) {
                fontSize = 36.0f;
            }
            fontSize *= 1.5f;
            horizontalPadding = (this.wide ? 40.0f : DisplayUtils.dp(20.0f, true)) * 1.5f;
            verticalPadding = 1.5f * (this.wide ? 20.0f : DisplayUtils.dp(10.0f, true));
            maxWidth = Math.round(this.titleWidthMedium);
            minHeight = Math.round(this.titleHeightMedium);
        } else {
            if (this.wide) {
                fontSize = 36.0f;
            }
            horizontalPadding = this.wide ? 20.0f : DisplayUtils.dp(10.0f, true);
            verticalPadding = this.wide ? 20.0f : DisplayUtils.dp(10.0f, true);
            maxWidth = Math.round(this.titleWidthSmall);
            minHeight = Math.round(this.titleHeightSmall);
        }
        String content = connector.text;
        // Up to six leading '#' characters and the blanks after them are removed before inline
        // parsing.
        int headingLevel = MarkdownParser3.headingLevel(content);
        boolean codeLine = false;
        if (headingLevel > 0) {
            content = DisplayUtils.trimChars(DisplayUtils.skipPrefix('#', 6, content), " \t");
        } else if (content.startsWith("> ")) {
            content = DisplayUtils.trimChars(DisplayUtils.skipPrefix('>', 1, content), " \t");
        } else if (content.startsWith("`` ")) {
            content = DisplayUtils.trimChars(DisplayUtils.skipPrefix('`', 2, content), " \t");
            codeLine = true;
        } else if (content.startsWith("%% ")) {
            content = DisplayUtils.trimChars(DisplayUtils.skipPrefix('%', 2, content), " \t");
        } else {
            // Other lines lose leading spaces and tabs only to test for a bullet. Without a
            // bullet, the untrimmed text is kept.
            int length = content.length();
            int i = 0;
            while (i < length && "\t ".contains(content.substring(i, i + 1))) {
                i++;
            }
            String trimmed;
            if (i >= length) {
                trimmed = "";
            } else {
                trimmed = content.substring(i);
            }
            // Drop a list bullet; other lines keep their original text
            if (trimmed.startsWith("- ") || trimmed.startsWith("+ ") || trimmed.startsWith("* ") || trimmed.startsWith("• ")) {
                content = trimmed.substring(2);
            }
        }
        ArrayList<KeyValue> parsed = new ArrayList();
        // In each KeyValue, value holds the token type and key holds its text. Comment and delete
        // tokens are never measured.
        if (MarkdownParser3.tokenizeInline(content, parsed, codeLine) > 0) {
            for (KeyValue keyValue : parsed) {
                if (!"comment".equals(keyValue.value) && !"delete".equals(keyValue.value)) {
                    connector.tokens.add(keyValue);
                }
            }
        }
        int contentHeight;
        int contentWidth;
        // Text tokens are gathered into sb. Each image, and the end of the list, turns the
        // gathered text into one wrapped text item.
        if (!connector.tokens.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int totalHeight = 0;
            contentWidth = 0;
            boolean thinkingToken = false;
            Iterator it = connector.tokens.iterator();
            while (it.hasNext()) {
                KeyValue keyValue = (KeyValue) it.next();
                String type = keyValue.value;
                String value = keyValue.key;
                // Pending text before the image is measured at the level's font size, wrapped to
                // maxWidth, and its height added.
                if ("image".equals(type)) {
                    if (sb.length() > 0) {
                        String line = sb.toString();
                        Size lineSize;
                        if (this.wide) {
                            DisplaySettings displaySettings = DisplaySettings.getInstance();
                            displaySettings.loadFontTypeface();
                            lineSize = DisplayUtils.measureWide(line, displaySettings.typeface, Math.round(fontSize), maxWidth);
                        } else {
                            DisplaySettings displaySettings = DisplaySettings.getInstance();
                            displaySettings.loadFontTypeface();
                            lineSize = DisplayUtils.measureNarrow(line, displaySettings.typeface, Math.round(fontSize), maxWidth);
                        }
                        totalHeight += lineSize.getHeight();
                        if (lineSize.getWidth() > contentWidth) {
                            contentWidth = lineSize.getWidth();
                        }
                        // Text items are recorded with the full maxWidth as their width, not the
                        // measured one.
                        connector.items.add(new RenderItem("text", line, null, lineSize.getHeight(), maxWidth));
                    }
                    // Anything from '?' on is cut off before the cache lookup.
                    int queryIndex = value.indexOf("?");
                    if (queryIndex >= 0) {
                        value = value.substring(0, queryIndex);
                    }
                    File imageFile = AttachmentCache.getInstance().getVariant(value, "large");
                    if (imageFile != null && imageFile.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the bounds are decoded here, so no pixels are loaded just to read
                        // the size.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                        int imageWidth = options.outWidth;
                        int imageHeight = options.outHeight;
                        try {
                            int attributeInt = new ExifInterface(imageFile).getAttributeInt("Orientation", 1);
                            // Rotated by 90 or 270 degrees: swap the dimensions
                            if (attributeInt == 6 || attributeInt == 8) {
                                int swap = imageWidth;
                                imageWidth = imageHeight;
                                imageHeight = swap;
                            }
                        } catch (IOException ignored) {
                        }
                        // Images whose bounds could not be read give no item. sb is still reset
                        // below, so their place ends the current text item.
                        if (imageWidth > 0 && imageHeight > 0) {
                            // Wider images are scaled to maxWidth, keeping the ratio. Example:
                            // 1200×800 with maxWidth 600 gives height 800 × 600 / 1200 = 400, and
                            // contentWidth becomes 600.
                            if (imageWidth > maxWidth) {
                                imageHeight = (imageHeight * maxWidth) / imageWidth;
                                contentWidth = maxWidth;
                            } else if (imageWidth > contentWidth) {
                                contentWidth = imageWidth;
                            }
                            totalHeight += imageHeight;
                            // Full decode. The bitmap is kept in the item for drawing.
                            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                            String absolutePath = imageFile.getAbsolutePath();
                            // imageWidth is not rescaled, so for a scaled image this min gives
                            // maxWidth.
                            int imageItemWidth = Math.min(imageWidth, contentWidth);
                            connector.items.add(new RenderItem("image", absolutePath, bitmap, imageHeight, imageItemWidth));
                        }
                    }
                    sb = new StringBuilder();
                } else if ("link".equals(type)) {
                    int closeIndex;
                    // Takes the text between the 6-character "![lnk:" prefix and the first ']'.
                    // Example: "![lnk:a?b?c]" splits into "a", "b" and "c", and only cleanUrl("a")
                    // is appended.
                    if (value.startsWith("![lnk:") && (closeIndex = value.indexOf("]")) >= 0) {
                        String firstPart = value.substring(6, closeIndex);
                        String secondPart;
                        String thirdPart;
                        int firstQuery = firstPart.indexOf("?");
                        if (firstQuery >= 0) {
                            String head = firstPart.substring(0, firstQuery);
                            String rest = firstPart.substring(firstQuery + 1);
                            int secondQuery = rest.indexOf("?");
                            if (secondQuery >= 0) {
                                firstPart = head;
                                secondPart = rest.substring(0, secondQuery);
                                thirdPart = rest.substring(secondQuery + 1);
                            } else {
                                firstPart = head;
                                secondPart = rest;
                                thirdPart = null;
                            }
                        } else {
                            secondPart = null;
                            thirdPart = null;
                        }
                        String linkText = DisplayUtils.cleanUrl(firstPart);
                        DisplayUtils.cleanUrl(secondPart);
                        DisplayUtils.cleanUrl(thirdPart);
                        sb.append(linkText);
                    }
                } else if (!"footnote".equals(type)) {
                    // Footnotes, ai_confirm tokens and types ending in "flag" add no text. All
                    // other token types append their text.
                    if (!"ai_thinking".equals(type)) {
                        if (!"ai_confirm".equals(type) && !type.endsWith("flag")) {
                            sb.append(value);
                        }
                    } else {
                        // Drops the gathered text and stops reading tokens. Items already flushed
                        // for earlier images stay in place.
                        thinkingToken = true;
                        sb = new StringBuilder();
                        break;
                    }
                }
            }
            // Flushes the trailing text. Because an ai_thinking token always empties sb, the
            // thinking branch is reached only when no text follows it.
            if (sb.length() > 0) {
                String line = sb.toString();
                Size lineSize;
                if (this.wide) {
                    DisplaySettings displaySettings = DisplaySettings.getInstance();
                    displaySettings.loadFontTypeface();
                    lineSize = DisplayUtils.measureWide(line, displaySettings.typeface, Math.round(fontSize), maxWidth);
                } else {
                    DisplaySettings displaySettings = DisplaySettings.getInstance();
                    displaySettings.loadFontTypeface();
                    lineSize = DisplayUtils.measureNarrow(line, displaySettings.typeface, Math.round(fontSize), maxWidth);
                }
                totalHeight += lineSize.getHeight();
                contentWidth = lineSize.getWidth() > contentWidth ? lineSize.getWidth() : contentWidth;
                connector.items.add(new RenderItem("text", line, null, lineSize.getHeight(), maxWidth));
            } else if (thinkingToken) {
                // In wide mode a thinking node is not drawn: false makes buildChildren leave it
                // out.
                if (this.wide) {
                    return false;
                }
                String message;
                // The message depends on the aiLimited flag and, when limited, on whether the user
                // is subscribed.
                if (CategoryStore.getInstance().aiLimited) {
                    if (UserAccount.getInstance().isSubscribed()) {
                        message = wm_Application.getStringResource(R.string.ai_limited_member);
                    } else {
                        message = wm_Application.getStringResource(R.string.ai_limited);
                    }
                } else {
                    message = wm_Application.getStringResource(R.string.ai_thinking) + "...";
                }
                // Measured at size 18 with a null typeface, apart from the level's font size.
                int messageWidth = DisplayUtils.narrowWidth(message, null, 18);
                // At least titleHeightSmall tall, so a short message still matches a small node's
                // minimum height.
                int messageHeight = Math.round(Math.max(DisplayUtils.narrowHeight(message, null, 18), this.titleHeightSmall));
                float horizontalInset = DisplayUtils.dp(10.0f, true);
                float verticalInset = DisplayUtils.dp(10.0f, true);
                float bubbleWidth = horizontalInset * 2.0f + messageWidth;
                // A dp(19) icon slot is added to the width only when AI use is not limited.
                int iconWidth = CategoryStore.getInstance().aiLimited ? 0 : DisplayUtils.dp(19.0f, true);
                // The bubble size skips the normal padding rules: dp(10) on each side of the
                // message plus the icon slot.
                connector.size = new SizeF(bubbleWidth + iconWidth, verticalInset * 2.0f + messageHeight);
                connector.bounds = new RectF(0.0f, 0.0f, connector.size.getWidth(), connector.size.getHeight());
                connector.isAi = true;
                this.thinking = true;
                return true;
            }
            // n items are separated by n - 1 gaps of dp(10), or 20 in wide mode. Example: two text
            // items of heights 30 and 40 give 70 + dp(10). With no items, the negative result is
            // lifted by the minimum height below.
            contentHeight = (connector.items.size() - 1) * (this.wide ? Math.round(20.0f) : DisplayUtils.dp(10.0f, true)) + totalHeight;
        } else {
            contentWidth = 0;
            contentHeight = 0;
        }
        // Even an empty node is at least as tall as the title sample for its level.
        connector.contentHeight = Math.max(contentHeight, minHeight);
        connector.contentWidth = Math.max(Math.round(this.wide ? 40.0f : DisplayUtils.dp(20.0f, true)), contentWidth);
        // The padding is doubled here, so a narrow level-0 node is dp(120) wider and dp(40) taller
        // than its content.
        connector.size = new SizeF(Math.round(horizontalPadding * 2.0f) + connector.contentWidth, Math.round(verticalPadding * 2.0f) + connector.contentHeight);
        connector.bounds = new RectF(0.0f, 0.0f, connector.size.getWidth(), connector.size.getHeight());
        return true;
    }

    /**
     * Mirrors parsed Connectors into fresh ElbowConnectors at the given level, measuring each one.
     * Returns null only for a null list; an empty list gives an empty result.
     */
    public final ArrayList buildChildren(ArrayList sources, Connector parent, int level, int layoutMode) {
        if (sources == null) {
            return null;
        }
        ArrayList nodes = new ArrayList();
        Iterator it = sources.iterator();
        while (it.hasNext()) {
            Connector source = (Connector) it.next();
            // The first overflow item ends the sibling list: it and all later siblings are
            // skipped, and the parent is marked collapsed.
            if (source.overflow) {
                parent.collapsed = true;
                break;
            }
            Connector node;
            if (layoutMode == 1) {
                node = new ElbowConnector(source.id, source.start, source.end, source.originalText, source.text, level, source.collapsed, this.wide, 0);
            } else if (layoutMode == 2) {
                node = new ElbowConnector(source.id, source.start, source.end, source.originalText, source.text, level, source.collapsed, this.wide, 2);
            } else if (layoutMode == 3) {
                node = new ElbowConnector(source.id, source.start, source.end, source.originalText, source.text, level, source.collapsed, this.wide, 3);
            } else if (layoutMode == 4) {
                node = new ElbowConnector(source.id, source.start, source.end, source.originalText, source.text, level, source.collapsed, this.wide, 4);
            } else if (layoutMode == 5) {
                node = new ElbowConnector(source.id, source.start, source.end, source.originalText, source.text, level, source.collapsed, this.wide, 1);
            } else {
                node = new ElbowConnector(source.id, source.start, source.end, source.originalText, source.text, level, source.collapsed, this.wide, 0);
            }
            node.editable = true;
            node.parent = parent;
            // Measured before its subtree is built. A failed measurement drops the node from the
            // result only after its children were built and listed.
            boolean measured = measureNode(node);
            // Children of collapsed nodes are not built, so they take no part in layout.
            if (!node.collapsed && source.children != null && !source.children.isEmpty()) {
                node.children = buildChildren(source.children, node, level + 1, layoutMode);
            }
            if (measured) {
                nodes.add(node);
                this.visibleNodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Recurses over the whole laid-out tree. Each node whose id is listed under a label grows that
     * label's rectangle by the node's bounds plus a margin on every side.
     */
    public final void expandHighlights(Connector connector) {
        int margin = this.wide ? Math.round(10.0f) : DisplayUtils.dp(5.0f, true);
        for (String tag : (Set<String>) this.idsByTag.keySet()) {
            ArrayList ids = (ArrayList) this.idsByTag.get(tag);
            if (ids != null && ids.contains(connector.id)) {
                RectF current = (RectF) this.rectsByTag.get(tag);
                // Example with margin 5: bounds (100, 50, 200, 90) start a rectangle (95, 45, 205,
                // 95). A later node at (300, 60, 380, 120) widens it to (95, 45, 385, 125).
                RectF expanded = current != null
                        ? new RectF(
                        Math.min(current.left,   connector.bounds.left  - margin),
                        Math.min(current.top,    connector.bounds.top   - margin),
                        Math.max(current.right,  connector.bounds.left  + connector.size.getWidth() + margin),
                        Math.max(current.bottom, connector.bounds.bottom + margin))
                        : new RectF(
                        connector.bounds.left - margin,
                        connector.bounds.top  - margin,
                        connector.bounds.left + connector.size.getWidth() + margin,
                        connector.bounds.top  + connector.bounds.height()  + margin);
                this.rectsByTag.put(tag, expanded);
                // A node counts toward only the first matching label, in the HashMap's key order.
                break;
            }
        }
        if (connector.children != null && !connector.children.isEmpty()) {
            Iterator it = connector.children.iterator();
            while (it.hasNext()) {
                expandHighlights((Connector) it.next());
            }
        }
    }

    /**
     * Builds a wide-mode view of the same text object and reparses from the other layout's cursor,
     * which is already at its matched span start after a successful parse.
     */
    public OutlineLayout(OutlineLayout other) {
        this.sourceKey = other.sourceKey;
        this.text = other.text;
        this.spanTag = other.spanTag;
        this.cursor = other.cursor;
        this.wide = true;
        this.thinking = other.thinking;
        parseDocument();
    }
}
