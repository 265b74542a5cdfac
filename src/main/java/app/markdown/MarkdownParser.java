/*
 * Turns a small markdown dialect into AttributedString values, which are text plus StyledNode
 * spans, one line at a time. parseBlocks splits the content on newlines, appends a separator to
 * every line except the last, and appends parseInline's result for each line. parseInline first
 * detects a line-level marker, then scans the rest character by character: it handles embedded
 * "![xxx:...]" tokens itself and passes other characters to matchInlineMarkup. Marker characters
 * get "flag" spans, which parseBlocks deletes unless the parser is a MarkupBuilder.
 * collectImageKeys and extractImageKeys run parseInline again to gather image keys, and they
 * follow footnote tokens one level deep.
 */
package app.markdown;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

import app.apiclient.StringUtils;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.CallbackResult;

/**
 * The final methods hold the parsing loop and call the public non-final methods, which return
 * plain spans, "\n", null or nothing here, so a subclass changes the output by overriding those.
 * isHorizontalRule, isCanonicalInteger, findWordBoundary, findAutolinkStart, trimTrailingDots and
 * decodeStrippingMarker are not declared in this class and are inherited through MarkdownParser3.
 */
public class MarkdownParser extends MarkdownParser3 {

    /**
     * parseBlocks checks this after each line that produced output, and true ends the loop with
     * the lines parsed so far. It is always false here, so every line is parsed.
     */
    public boolean shouldStop(AttributedString result) { return false; }

    /**
     * Character limit that parseBlocks applies to the whole content and parseInline applies to
     * each line; 0 or less turns truncation off, which is the case here.
     */
    public int getMaxLength() { return 0; }

    /**
     * parseInline calls this for each image token whose key is long enough, and the returned
     * string replaces the token's range. Here the token becomes a single space with a span whose
     * "image" attribute holds the media key; collectImageKeys reads that attribute back. origName,
     * the size code and the three position flags have no effect in this class.
     */
    public AttributedString buildImageBlock(String fulltext, String mediaKey, String origName, String thumbSizeCode, boolean isFirst, boolean isLast, boolean sameImageAsPrevious) {
        AttributedString a = new AttributedString(" ");
        StyledNode span = new StyledNode();
        span.attributes.put("image", mediaKey);
        a.addSpan(span);
        return a;
    }

    /**
     * A null return makes parseInline delete the footnote token from the text, so in this class
     * footnotes leave nothing behind.
     */
    public AttributedString buildFootnoteBlock(String fulltext, String plaintext) { return null; }

    /**
     * Null here, so parseInline deletes every "![ait:" token from the line.
     */
    public AttributedString buildAiBlock() { return null; }

    /**
     * Replaces a "![lnk:" token with one space that carries link, url and title attributes. Null
     * fields become "", so these three keys never map to null.
     */
    public AttributedString buildLinkBlock(String fulltext, String plaintext, String linkUrl, String anchorText) {
        AttributedString a = new AttributedString(" ");
        StyledNode span = new StyledNode();
        span.attributes.put("link", (plaintext == null ? "" : plaintext));
        span.attributes.put("url", (linkUrl == null ? "" : linkUrl));
        span.attributes.put("title", (anchorText == null ? "" : anchorText));
        a.addSpan(span);
        return a;
    }

    /**
     * Null here, so table tokens are deleted. tableGuid is the raw text between "![tbl:" and "]".
     */
    public AttributedString buildTableBlock(String fulltext, String tableGuid) { return null; }

    /**
     * Span factories for block markers and for the styled spans that matchInlineMarkup adds when a
     * marker closes. Here each one returns a fresh StyledNode with no attributes, so styling comes
     * only from a subclass that overrides them. level is the nesting depth that parseInline counts
     * from leading tabs and spaces.
     */
    public StyledNode newBulletSpan (int level) { return newSpan(); }
    public StyledNode newBoldSpan () { return newSpan(); }
    public StyledNode newEmphasisSpan () { return newSpan(); }
    public StyledNode newInlineCodeSpan () { return newSpan(); }
    public StyledNode newCodeBlockSpan () { return newSpan(); }
    public StyledNode newCommentSpan () { return newSpan(); }
    public StyledNode newCommentBlockSpan () { return newSpan(); }
    public StyledNode newStrikeSpan () { return newSpan(); }
    public StyledNode newHighlightSpan () { return newSpan(); }
    public StyledNode newHeadingSpan (int level) { return newSpan(); }
    public StyledNode newQuoteSpan () { return newSpan(); }

    /**
     * For a numbered line, parseInline uses the item span over the whole line, the marker span
     * over the "N. " prefix and the number span over the text after it. num is the parsed item
     * number, or 0 when parsing fails.
     */
    public StyledNode newListMarkerSpan(int level, int num) { return newSpan(); }
    public StyledNode newListNumberSpan(int level, int num) { return newSpan(); }
    public StyledNode newListItemSpan(int level, int num) { return newSpan(); }

    /**
     * Every other span factory here ends in this call, so overriding it changes all of them unless
     * they are overridden too.
     */
    public StyledNode newSpan() { return new StyledNode(); }

    /**
     * Returned by parseInline for lines that isHorizontalRule matches.
     */
    public AttributedString newEmptyDocument() {
        // The result has no text and no spans, so a matching line adds nothing to parseBlocks'
        // output, not even the separator that was appended to it.
        return new AttributedString();
    }

    /**
     * Span used for finished auto links and @ links. It carries no attributes in this class.
     */
    public StyledNode newRangeSpan() { return newSpan(); }

    /**
     * Text inserted for an empty line that is not the last; an empty or null return makes
     * parseBlocks add nothing for that line. previousLine is null for a first-line blank, "" after
     * another blank, and otherwise the preceding line with its separator already appended.
     */
    public String blankLineJoin(String previousLine, String nextLine) {
        return "\n";
    }

    /**
     * Appended after every non-empty line except the last, before the line is parsed. The
     * separator therefore becomes part of the line's text and of any span that runs to the line's
     * end.
     */
    public String lineSeparator(String str1, String str2) {
        return "\n";
    }

    /**
     * Applied to bullet text after the marker is removed and before the bullet span is measured,
     * so the span length matches the transformed text.
     */
    public String transformBulletText(String text) {
        return text;
    }

    /**
     * Called at the start of each line iteration in parseBlocks, before the blank-line check.
     */
    public void beforeLine() {}

    /**
     * Called once per parseBlocks call, after truncation and splitting and before the first line.
     * parseInline and collectImageKeys do not call it.
     */
    public void beginParse() {}

    /**
     * Called for every flag span as it is created, before its start and length are set, so an
     * override can rely on the span's attributes but not on its position.
     */
    public void onFlagSpan(StyledNode span) {}

    /**
     * Collects the image keys of a line.
     * If getNextFootnote is true, also collects them from prefixed footnote contents.
     */
    public final void collectImageKeys(String content, HashSet<String> imageKeys, boolean getNextFootnote) {
        // Null or empty content adds nothing. Keys go into the caller's set, so keys already there
        // are kept and duplicates across lines collapse.
        if (!TextUtils.isEmpty(content)) {

            // The full parse runs only when an image token may be present, so lines without one
            // cost only a contains check.
            if (content.contains("![img:")) {
                AttributedString attributedString = parseInline(content, true);
                int maxLength = attributedString.text.length();
                // A positive batchDepth means the spans may still be unsorted, so they are sorted
                // first. The break in the loop below depends on spans being ordered by start.
                boolean batchContext = (attributedString.batchDepth > 0);
                if (batchContext) attributedString.sortSpans(true);
                ArrayList<StyledNode> spans = attributedString.spans;

                for (StyledNode span : spans) {
                    // Paragraph spans never hold an image key, and spans ending before 0 are
                    // skipped. The loop stops at the first span that starts at or past the text
                    // length, because later spans start there too.
                    if (span.paragraph) continue;
                    if (span.start + span.length < 0) continue;
                    if (span.start >= maxLength) break;
                    // Only spans that carry an "image" value count. In this class that is the
                    // single-space span from buildImageBlock, whose value is the media key.
                    String mediaKey = span.attributes.get("image");
                    if (mediaKey != null) imageKeys.add(mediaKey);
                }
            }

            // Footnote pass
            if (getNextFootnote && content.contains("![fnt:")) {
                // Marker that a footnote's content must start with, after unwrapping, before it is
                // scanned for images. It is stripped before that scan.
                final String wrapperPrefix = "2AD01ED2B82547688AA9FCE5C3AD1472:";
                int contentLength = content.length();
                int offset = 0;
                // Scans token by token. offset always moves past the previous token's "]", so each
                // footnote is visited once, and the scan ends when fewer than six characters
                // remain.
                while (offset + 6 <= contentLength) {
                    int idx = content.indexOf("![fnt:", offset);
                    if (idx >= 0) {
                        offset = idx + 6;
                        // The first "]" after the marker ends the token, so footnote content
                        // cannot contain "]". A token with no "]" ends the whole pass.
                        int endIndex = content.indexOf("]", offset);
                        if (endIndex >= 0) {
                            // step 1 - get guid
                            String guid = content.substring(offset, endIndex);
                            if (guid == null) {
                                guid = "";
                            }

                            // step 2 - unwrap until the prefix shows or unwrapping changes nothing
                            while (!TextUtils.isEmpty(guid) && !guid.startsWith(wrapperPrefix)) {
                                String unwrapped;
                                // Each pass applies DisplayUtils.unwrap once. The loop ends when
                                // the prefix appears, when the value is empty, when unwrapping
                                // gives an empty or unchanged string, or when it throws, so it
                                // cannot repeat forever on a fixed point.
                                try { unwrapped = DisplayUtils.unwrap(guid); } catch (Exception ignored) { break; }
                                if (TextUtils.isEmpty(unwrapped) || unwrapped.equals(guid)) break;
                                guid = unwrapped;
                            }

                            // step 3 - check for the prefix
                            boolean isGuid;
                            // Content that never shows the prefix is not scanned for images.
                            if (guid.startsWith(wrapperPrefix)) {
                                isGuid = true;
                                guid = guid.substring(wrapperPrefix.length()); // remove prefix
                            } else {
                                isGuid = false;
                            }

                            // step 4 - collect image keys of the prefixed content
                            if (isGuid) {
                                // The recursive call passes getNextFootnote as false, so it scans
                                // the footnote's own text for images but not footnotes inside it;
                                // nesting is followed one level only. The content is parsed as one
                                // line even if it holds newlines.
                                collectImageKeys(guid, imageKeys, false);
                            }
                            // Resume after this token's "]".
                            offset = endIndex + 1;
                        } else {
                            // Corrupt
                            break;
                        }
                    } else {
                        // No more blocks
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a string of blocks which are paragraphs, each block containing 1..n inner (span) elements.
     */
    public final AttributedString parseBlocks(String content, boolean getNextFootnote) {
        // prepare source
        AttributedString result = new AttributedString();
        // A null content is treated as "", which splits into one empty last line and gives an
        // empty result. getNextFootnote is passed to parseInline, where false turns off the
        // horizontal-rule and line-marker checks, so each line is then parsed as a plain paragraph
        // with inline markup.
        if (content == null) {
            content = "";
        }
        int maxLength = getMaxLength();
        // Truncation happens before splitting, so a limit can cut the last kept line short. With
        // getMaxLength at 0 here, the content is kept whole.
        if (maxLength > 0 && content.length() > maxLength) {
            content = content.substring(0, maxLength);
        }
        // A limit of -1 keeps trailing empty strings. "a\nb\n" gives ["a","b",""], and that last
        // empty element is skipped below; "a\n\nb" gives ["a","","b"], whose middle element is a
        // blank line.
        String[] lines = content.split("\n", -1);

        { beginParse(); }

        // To reduce the number of times the ordered set of spans inside "result" is re-ordered,
        // we wrap within a batch. We can add spans in any order because they are sorted upon close.
        boolean isBuilder = (this instanceof MarkupBuilder);
        // Only a MarkupBuilder opens a batch. For any other parser batchDepth is left unchanged,
        // and flag spans are stripped at the end instead.
        if (isBuilder) result.batchDepth++;
        {
            // previousLine and nextLine are given to the separator methods; nextLine is null on
            // the last line.
            String previousLine = null;
            for (int i = 0; i < lines.length; i++)
            {
                String line = lines[i];
                String nextLine = (i < (lines.length-1) ? lines[i+1] : null);
                boolean pushedLine;

                { beforeLine(); }

                // TextUtils.isEmpty is false for a line made only of spaces, so such a line is
                // parsed as text, not treated as blank.
                if (TextUtils.isEmpty(line)) {
                    // empty line only okay if between two sentences
                    if (i < (lines.length-1))
                    {
                        // between two lines
                        String blankSeparator = blankLineJoin(previousLine, nextLine);
                        // A blank line becomes a paragraph span over the separator text, "\n" by
                        // default. "a\n\nb" therefore yields "a\n", then a "\n" paragraph, then
                        // "b".
                        if (!TextUtils.isEmpty(blankSeparator)) {
                            AttributedString p = new AttributedString(blankSeparator);
                            StyledNode span = newSpan();
                            span.paragraph = true;
                            p.addSpan(span);
                            result.append2(p);
                            pushedLine = true;
                        } else {
                            // An empty separator counts as not pushed, so shouldStop is not
                            // checked for this line.
                            pushedLine = false;
                        }
                    } else {
                        // last line, ignore
                        pushedLine = true;
                    }
                    // A blank line is remembered as "", and that is what blankLineJoin receives on
                    // a following blank line.
                    previousLine = line;
                } else {
                    // not empty line
                    pushedLine = true;
                    // Every line except the last gets its separator before parsing. That is why
                    // spans in parseInline that reach the end of a line also cover the separator.
                    if (i < (lines.length-1)) {
                        // add back newline char
                        StringBuilder sb = StringUtils.builderFor(line);
                        sb.append(lineSeparator(line, nextLine));
                        line = sb.toString();
                    }
                    // parse text and append results to our main result
                    result.append2(parseInline(line, getNextFootnote));
                    // previousLine holds the line as appended, separator included.
                    previousLine = line;
                }

                // shouldStop sees the result with this line already added, so output can go one
                // line past the point where it returns true.
                if (pushedLine && shouldStop(result)) break;
            }
        }
        // The decrement closes the batch opened above. Only when the depth reaches 0 are the spans
        // sorted and both cached fields cleared, because span order and content changed while
        // batching.
        if (isBuilder && --result.batchDepth == 0) {
            result.sortSpans(true);
            result.cachedWithTypefaces = null;
            result.cachedWithoutTypefaces = null;
        }

        // strip flags
        if (!isBuilder) {
            // Flag spans cover markup characters such as "**", backticks and escape backslashes,
            // and parsers other than MarkupBuilder delete them from the text. The scan restarts
            // from the first span after each deletion, because delete changes the span list and
            // positions. It ends when a full pass finds no span with "flag" set to "1".
            boolean done;
            do {
                done = true;
                ArrayList<StyledNode> spans = result.spans;
                int len = spans.size();
                for (int i = 0; i < len; i++) {
                    StyledNode span = spans.get(i);
                    if ("1".equals(span.attributes.get("flag"))) {
                        result.delete(span.start, span.length);
                        done = false;
                        break;
                    }
                }
            } while(!done);
        }

        return result;
    }

    /**
     * Just get image keys from markup
     */
    public final HashSet<String> extractImageKeys(String content) {
        // Splits on newlines, keeping empty parts, and lets collectImageKeys fill one set while
        // following footnote tokens. Null content gives an empty set. Unlike parseBlocks, no
        // separators are appended, and no truncation happens beyond parseInline's per-line limit.
        HashSet<String> imageKeys = new HashSet<String>();
        if (content != null) {
            String[] lines = content.split("\n", -1);
            for (String line : lines) {
                collectImageKeys(line, imageKeys, true);
            }
        }
        return imageKeys;
    }

    /**
     * Parses one line. If getNextFootnote is true, the line is first checked for block markers:
     * -- if the trimmed line is to be ignored, an empty document is returned
     * -- if line starts with # ## ### #### ##### or ###### followed by a space, it is a heading
     * -- if line starts with "> " (blockquote)
     * -- if line starts with "`` " (code block, no inline markup inside)
     * -- if line starts with "%% " (comment)
     * -- if line starts with -, +, * or a bullet followed by a space (bullet), or with a number and ". " (ordered list)
     * Then inline markup and embedded images, links, footnotes, ai blocks and tables are parsed.
     */
    public final AttributedString parseInline(String src, boolean getNextFootnote) {
        // prepare source
        int maxLength = getMaxLength();
        // The limit applies to each line. When parseBlocks is the caller the line already ends
        // with its separator, so a cut can remove that separator.
        if (maxLength > 0 && src.length() > maxLength) {
            src = src.substring(0, maxLength);
        }

        // stage 1 - optimize startup (if line should be ignored anyway, return immediately)
        if (getNextFootnote) {
            // Whitespace is trimmed from both ends by code point, so surrogate pairs are skipped
            // as whole characters. isHorizontalRule is then asked about the trimmed text, and a
            // match drops the whole line, separator included.
            int source_length = src.length();
            int start, end;
            for (start = 0; start < source_length; ) {
                int c = src.codePointAt(start);
                if (!Character.isWhitespace(c)) break;
                start += Character.charCount(c);
            }
            for (end = source_length; end > start; ) {
                int c = src.codePointBefore(end);
                if (!Character.isWhitespace(c)) break;
                end -= Character.charCount(c);
            }
            String trimmed = src.substring(start, end);
            if (isHorizontalRule(trimmed)) return newEmptyDocument();
        }

        // block holds line-level spans, which are added to the result directly. spans collects
        // inline spans from the character scan, including embedded tokens that are replaced
        // afterwards.
        ArrayList<StyledNode> block = new ArrayList<StyledNode>();
        ArrayList<StyledNode> spans = new ArrayList<StyledNode>();

        // stage 2 - block heading, block quote, code block, comment, bullet or numbered list

        String markdownSrc = src;
        // Set only for a "`` " line. It turns off inline markup matching but not the handling of
        // embedded tokens.
        boolean codeBlock = false;

        // A heading needs a space after its hashes: "## Title" gives level 2 with the text
        // "Title", while "#Title" and a line of seven hashes stay ordinary text. The level-1 case
        // keeps codeSpanLength at its initial 2.
        if (getNextFootnote && src.startsWith("#")) {
            StyledNode heading_span;
            int codeSpanLength = 2;
            if (src.startsWith("###### ")) {
                heading_span = newHeadingSpan(6);
                codeSpanLength = 7;
            } else if (src.startsWith("##### ")) {
                heading_span = newHeadingSpan(5);
                codeSpanLength = 6;
            } else if (src.startsWith("#### ")) {
                heading_span = newHeadingSpan(4);
                codeSpanLength = 5;
            } else if (src.startsWith("### ")) {
                heading_span = newHeadingSpan(3);
                codeSpanLength = 4;
            } else if (src.startsWith("## ")) {
                heading_span = newHeadingSpan(2);
                codeSpanLength = 3;
            } else if (src.startsWith("# ")) {
                heading_span = newHeadingSpan(1);
            } else {
                // just a normal line
                heading_span = null;
                codeSpanLength = 0;
            }

            if (heading_span != null) {
                // eat up the # symbols
                markdownSrc = src.substring(codeSpanLength);

                // strip preceding spaces
                if (this instanceof PlainTextBuilder) {
                    // Only a PlainTextBuilder drops extra spaces and tabs after the marker. "#
                    // Title" becomes "Title" there and "  Title" for other parsers.
                    int advance = 0;
                    int inLength = markdownSrc.length();
                    for (advance = 0; advance < inLength; advance++) {
                        String c = markdownSrc.substring(advance, advance + 1);
                        if (!" \t".contains(c)) break;
                    }
                    if (advance >= inLength) {
                        markdownSrc = "";
                    } else {
                        markdownSrc = markdownSrc.substring(advance);
                    }
                }

                // attach this to the source range
                heading_span.start = 0;
                // The heading span covers the whole remaining line from 0, including any
                // separator.
                heading_span.length = markdownSrc.length();
                block.add(heading_span);
            }
        } else if (getNextFootnote && src.startsWith(">")) {
            // A line starting with ">" but not "> " gets no block span and keeps its text. The
            // bullet and numbered-list checks are skipped for it, because they sit in the last
            // else branch.
            if (src.startsWith("> ")) {
                markdownSrc = src.substring(2);

                // attach this to the source range
                StyledNode quote_span = newQuoteSpan();
                quote_span.start = 0;
                quote_span.length = markdownSrc.length();
                block.add(quote_span);
            }
        } else if (getNextFootnote && src.startsWith("``")) {
            // "`` x" becomes "x" under a code block span. "``x" keeps its backticks, and because
            // codeBlock stays false it is scanned for inline markup, where each backtick opens or
            // closes inline code.
            if (src.startsWith("`` ")) {
                markdownSrc = src.substring(3);

                // attach this to the source range
                StyledNode code_block_span = newCodeBlockSpan();
                code_block_span.start = 0;
                code_block_span.length = markdownSrc.length();
                block.add(code_block_span);
            }

            // inline markup is not parsed inside a code block
            codeBlock = !block.isEmpty();
        } else if (getNextFootnote && src.startsWith("%%")) {
            // A "%% " line becomes a comment block span over the rest of the line. Unlike the code
            // block, inline markup inside it is still parsed.
            if (src.startsWith("%% ")) {
                markdownSrc = src.substring(3);

                // attach this to the source range
                StyledNode comment_span = newCommentBlockSpan();
                comment_span.start = 0;
                comment_span.length = markdownSrc.length();
                block.add(comment_span);
            }
        } else if (getNextFootnote) {
            // strip leading tabs and spaces
            int advance = 0;
            // Only spaces and tabs are skipped to find a list marker. The skipped prefix also
            // gives the nesting level.
            int inLength = src.length();
            for (advance = 0; advance < inLength; advance++) {
                String c = src.substring(advance, advance + 1);
                if (!"\t ".contains(c)) break;
            }
            String trimmed;
            if (advance >= inLength) {
                trimmed = "";
            } else {
                trimmed = src.substring(advance);
            }

            // A bullet is "-", "+", "*" or "•" followed by a space. The matched marker and the
            // indentation are removed, so "  - item" becomes "item".
            if (trimmed.startsWith("- ") || trimmed.startsWith("+ ") || trimmed.startsWith("* ") || trimmed.startsWith("• ")) {
                String prefix = "- ";
                if (trimmed.startsWith("+ ")) {
                    prefix = "+ ";
                } else if (trimmed.startsWith("* ")) {
                    prefix = "* ";
                } else if (trimmed.startsWith("• ")) {
                    prefix = "• ";
                }
                // eat up the unordered list symbol and leading whitespace
                String listSource = trimmed.substring(prefix.length());
                // Each run of four spaces counts as one tab, and every remaining space or tab
                // counts as one level. "    - a" is level 1, "  - a" is level 2 and "\t\t* a" is
                // level 2.
                String leading_whitespace = src.substring(0, advance).replace("    ", "\t");
                int nestedLevel = leading_whitespace.length();

                // do transform (for checked todo list items etc.)
                listSource = transformBulletText(listSource);

                // attach this to the source range
                StyledNode drawable = newBulletSpan(nestedLevel);
                drawable.start = 0;
                drawable.length = listSource.length();
                block.add(drawable);

                // work on the list item text from now on
                markdownSrc = listSource;
            } else {
                // check for ordered lists 1.
                int period = trimmed.indexOf(". ");
                // period > 0 needs at least one character before ". ", and isCanonicalInteger decides
                // whether the prefix counts as a number.
                String prefix = (period > 0 ? trimmed.substring(0, period) : "");

                // For "  3. Buy" the prefix is "3". The first ". " in the line is used, so prose
                // such as "See this. Then" offers "See this" to isCanonicalInteger.
                if (period > 0 && isCanonicalInteger(prefix)) {
                    int listItemNumber;
                    // If parsing fails, for example for a value beyond int range, the item number
                    // falls back to 0 and the line is still a list item.
                    try { listItemNumber = Integer.parseInt(prefix); } catch (Exception ignore) { listItemNumber = 0; }

                    // Unlike bullets, the number stays in the text. For "  3. Buy", listSource is
                    // "3. Buy" and the item span starts at 0 with length 6. The marker span starts
                    // at 0 with length 3 and covers "3. ". The number span starts at 3 with length
                    // 3 and covers "Buy".
                    String listSource = src.substring(advance);
                    String leading_whitespace = src.substring(0, advance).replace("    ", "\t");

                    int nestedLevel = leading_whitespace.length();
                    StyledNode li = newListItemSpan(nestedLevel, listItemNumber);
                    li.start = 0;
                    li.length = listSource.length();
                    block.add(li);
                    StyledNode ls = newListMarkerSpan(nestedLevel, listItemNumber);
                    ls.start = 0;
                    ls.length = prefix.length() + 2;
                    block.add(ls);
                    StyledNode ln = newListNumberSpan(nestedLevel, listItemNumber);
                    ln.start = prefix.length() + 2;
                    ln.length = listSource.length() - prefix.length() - 2;
                    block.add(ln);

                    // work on whole of "1. " as source
                    markdownSrc = listSource;
                } else {
                    // With no marker, the line is parsed as it is, leading whitespace included.
                    markdownSrc = src;
                }
            }
        }

        // no block marker: plain paragraph
        if (block.isEmpty()) {
            // Every parsed line gets at least one block span. A plain line gets a paragraph span
            // over all of its text.
            StyledNode para_span = newSpan();
            para_span.paragraph = true;
            para_span.start = 0;
            para_span.length = markdownSrc.length();
            block.add(para_span);
        }

        // stage 3 - extract inner spans

        int len = markdownSrc.length();
        // An opened marker waits here until its closer, an embedded token or the end of the line.
        // matchInlineMarkup can close only the top entry.
        Stack<StyleRange> pending_open_spans = new Stack<StyleRange>();

        // inline code
        boolean inCodeBlock = false;
        // Index of the opening backtick while inline code is open, -1 otherwise.
        int codeBlockStart = -1;

        boolean inAutoLink = false;
        // Word start found for the open auto link, or -1 when none is open.
        int autoLinkStart = -1;

        // @ autolink, kept if the word contains a dot/period
        boolean inAtLink = false;
        // atLinkStart is where the @ link's word begins and atLinkEnd is the position of its "@".
        // Both are -1 when no candidate is pending.
        int atLinkStart = -1;
        int atLinkEnd = -1;

        {
            // Each branch sets advance to the number of characters it consumed. A 0 from
            // matchInlineMarkup makes the loop scan the same index again, with the @ link state
            // turned off.
            int advance = 1;
            for (int i = 0; i < len; i += advance) {
                advance = 1;
                // Near the end, c2, c3 and c6 fall back to the shorter lookahead, so a
                // six-character token matches only when six characters remain. With len 10 and i
                // 6, c6 is the three characters at 6 to 8.
                String c = markdownSrc.substring(i, i+1);
                String c2 = i < len - 1 ? markdownSrc.substring(i, i+2) : c;
                String c3 = i < len - 2 ? markdownSrc.substring(i, i+3) : c2;
                String c6 = i < len - 5 ? markdownSrc.substring(i, i+6) : c3;

                // use a callback to see if we should start or finish a span match... or ignore
                CallbackResult autoLinkCallback = new CallbackResult();
                // The three state holders are new for each character. Each branch below stores the
                // state that should hold after this character, and the chain after the branches
                // compares it with the old state to find starts and ends.
                CallbackResult atLinkCallback = new CallbackResult();
                CallbackResult codeBlockCallback = new CallbackResult();

                boolean deferred;
                // Embedded tokens are checked before inline markup, even on code block lines. A
                // complete token also sets the auto link, @ link and inline code states to false.
                if ("![img:".equals(c6)) {
                    deferred = true;
                    String chars2 = markdownSrc.substring(i);
                    // The first "]" after the token start ends it. Without one, only the six
                    // marker characters are consumed as text and all states are kept.
                    int index = chars2.indexOf("]");
                    if (index < 0) {
                        // Nothing (no closing bracket)
                        autoLinkCallback.value = inAutoLink;
                        atLinkCallback.value = inAtLink;
                        codeBlockCallback.value = inCodeBlock;
                        advance = 6;
                    } else {
                        // The header is split on "?". "K?photo.jpg?640x480?L" gives key "K", name
                        // "photo.jpg", width 640, height 480 and size code "L". Missing parts
                        // become "" or 0.
                        String imgheader = chars2.substring(6, index); // key?original name?WxH?size
                        String linkSrc = StringUtils.joinParts("![img:", imgheader, "]");

                        String mediaKey, origName, sizeCode;
                        int thumbWidth, thumbHeight;
                        {
                            String y;

                            int question = imgheader.indexOf("?");
                            if (question >= 0) {
                                mediaKey = imgheader.substring(0, question);
                                y = imgheader.substring(question + 1);

                                question = y.indexOf("?");
                                if (question >= 0) {
                                    origName = y.substring(0, question);
                                    question += 1;
                                    y = y.substring(question);

                                    question = y.indexOf("?");
                                    if (question >= 0) {
                                        String z = y.substring(0, question);
                                        question += 1;
                                        sizeCode = y.substring(question);
                                        y = z;
                                    } else {
                                        sizeCode = "";
                                    }

                                    // parse width and height around the x
                                    question = y.indexOf("x");
                                    // Width is the part before the first "x" and height is the
                                    // rest. A part that is not an int becomes 0, so "640x" gives
                                    // width 640 and height 0.
                                    if (question >= 0) {
                                        int width, height;
                                        try {
                                            width = Integer.parseInt(y.substring(0, question));
                                        } catch (Exception e) {
                                            width = 0;
                                        }
                                        y = y.substring(question + 1);
                                        try {
                                            height = Integer.parseInt(y);
                                        } catch (Exception e) {
                                            height = 0;
                                        }
                                        thumbWidth = width;
                                        thumbHeight = height;
                                    } else {
                                        thumbWidth = thumbHeight = 0;
                                    }
                                } else {
                                    origName = y;
                                    sizeCode = "";
                                    thumbWidth = thumbHeight = 0;
                                }
                            } else {
                                mediaKey = imgheader;
                                origName = "";
                                sizeCode = "";
                                thumbWidth = thumbHeight = 0;
                            }
                        }

                        // If invalid image key, don't replace it with anything
                        if (mediaKey.length() >= 32) {
                            // if ok
                            autoLinkCallback.value = false;
                            atLinkCallback.value = false;
                            codeBlockCallback.value = false;
                            // A key shorter than 32 characters leaves the token as ordinary text:
                            // only the marker is consumed and the header is scanned like any other
                            // text. With a valid key the whole token is consumed through its "]",
                            // so "![img:" plus a 32-character key plus "]" gives advance 39.
                            advance = index + 1;

                            // fetch width/height (also to fix orientation)
                            if (thumbWidth == 0 || thumbHeight == 0) {
                                // if size wasn't included in markdown, read it from the original image (this is a blocking operation)
                                File imgFile = AttachmentCache.getInstance().getOriginal(mediaKey);
                                // Reading the original file blocks the calling thread. With
                                // inJustDecodeBounds only the dimensions are decoded, not the
                                // pixels. If the file is not cached or cannot be decoded, width
                                // and height stay as parsed.
                                if (imgFile != null) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                                    int width = options.outWidth;
                                    int height = options.outHeight;
                                    if (width > 0 && height > 0) {
                                        try {
                                            // read exif orientation and possibly swap width and height
                                            ExifInterface exif = new ExifInterface(imgFile);
                                            // Orientations 90 and 270 swap the decoded dimensions,
                                            // so a 4000x3000 file tagged ROTATE_90 is stored with
                                            // w 3000 and h 4000. Other orientations keep them, and
                                            // an EXIF read error falls back to the raw size.
                                            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                            boolean rotate90And270 = (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270);
                                            if (rotate90And270) {
                                                thumbWidth = height;
                                                thumbHeight = width;
                                            } else {
                                                thumbWidth = width;
                                                thumbHeight = height;
                                            }
                                        } catch (IOException ignore) {
                                            thumbWidth = width;
                                            thumbHeight = height;
                                        }
                                    } else {
                                        // unable to determine width / height
                                    }
                                } else {
                                    // if not downloaded, unable to get width / height
                                }
                            }

                            // The "1" values mark the span as an embedded image, both for deferral
                            // below and for the @ link cleanup. fulltext rebuilds the token text
                            // from its header.
                            StyledNode image_span = new StyledNode();
                            image_span.attributes.put("image", "1"); // required
                            image_span.attributes.put("key", mediaKey); // required
                            image_span.attributes.put("original_name", origName);
                            image_span.attributes.put("w", String.valueOf(thumbWidth)); // 0 meaning unknown
                            image_span.attributes.put("h", String.valueOf(thumbHeight)); // 0 meaning unknown
                            image_span.attributes.put("size", (sizeCode == null ? "" : sizeCode ));
                            image_span.attributes.put("fulltext", linkSrc); // required
                            image_span.start = i;
                            image_span.length = advance;
                            spans.add(image_span);

                            // close all pending spans at the end of the image
                            while (!pending_open_spans.isEmpty()) {
                                // Every open marker is closed at the end of the token, so markup
                                // cannot continue past an embedded block. For "**a ![img:...]"
                                // with a 40-character token at 4, bold starts at 2 with length
                                // 4+40-0-2 = 42. Empty ranges are dropped. No closing flag is
                                // added, so the opening flag has no partner.
                                StyleRange range = pending_open_spans.pop();
                                range.end.start = range.offset + range.label.length();
                                range.end.length = i + advance - range.offset - range.label.length();
                                if (range.end.length > 0) {
                                    spans.add(range.end);
                                }
                            }
                        } else {
                            // invalid key, keep the text
                            autoLinkCallback.value = inAutoLink;
                            atLinkCallback.value = inAtLink;
                            codeBlockCallback.value = inCodeBlock;
                            advance = 6;
                        }
                    }
                } else if ("![lnk:".equals(c6)) {
                    deferred = true;
                    String chars2 = markdownSrc.substring(i);
                    int index = chars2.indexOf("]");
                    if (index < 0) {
                        // Nothing (no closing bracket)
                        autoLinkCallback.value = inAutoLink;
                        atLinkCallback.value = inAtLink;
                        codeBlockCallback.value = inCodeBlock;
                        advance = 6;
                    } else {
                        // The header "text?url?title" is split on its first two "?", and any
                        // further "?" stays in the title, so "a?b?c?d" gives the title "c?d".
                        advance = index+1;
                        String linkheader = chars2.substring(6, index); // text?url?title
                        String linkSrc = StringUtils.joinParts("![lnk:", linkheader, "]");
                        String text, url, tip;
                        {
                            String y;

                            int question = linkheader.indexOf("?");
                            if (question >= 0) {
                                text = linkheader.substring(0, question);
                                y = linkheader.substring(question + 1);

                                question = y.indexOf("?");
                                if (question >= 0) {
                                    url = y.substring(0, question);
                                    question += 1;
                                    y = y.substring(question);
                                    tip = y;
                                } else {
                                    url = y;
                                    tip = "";
                                }
                            } else {
                                text = linkheader;
                                url = "";
                                tip = "";
                            }
                        }
                        // unwrap fields
                        text = DisplayUtils.unwrap(text);
                        url = DisplayUtils.unwrap(url);
                        tip = DisplayUtils.unwrap(tip);

                        autoLinkCallback.value = false;
                        atLinkCallback.value = false;
                        codeBlockCallback.value = false;

                        // The unwrapped fields are kept for buildLinkBlock, and fulltext keeps the
                        // raw header.
                        StyledNode link_span = new StyledNode();
                        link_span.attributes.put("link", "1"); // required
                        link_span.attributes.put("text", text); // required
                        link_span.attributes.put("url", url); // required
                        link_span.attributes.put("title", tip); // required
                        link_span.attributes.put("fulltext", linkSrc); // required
                        link_span.start = i;
                        link_span.length = advance;
                        spans.add(link_span);

                        // close all pending spans at the end of the link
                        while (!pending_open_spans.isEmpty()) {
                            // Open markers are closed at the end of the link as for images,
                            // reusing each pending entry's own end node.
                            StyleRange range = pending_open_spans.pop();
                            range.end.start = range.offset + range.label.length();
                            range.end.length = i + advance - range.offset - range.label.length();
                            if (range.end.length > 0) {
                                spans.add(range.end);
                            }
                        }
                    }
                } else if ("![fnt:".equals(c6)) {
                    deferred = true;
                    String chars2 = markdownSrc.substring(i);
                    int index = chars2.indexOf("]");
                    if (index < 0) {
                        // Nothing (no closing bracket)
                        autoLinkCallback.value = inAutoLink;
                        atLinkCallback.value = inAtLink;
                        codeBlockCallback.value = inCodeBlock;
                        advance = 6;
                    } else {
                        advance = index+1;
                        // The token content is kept unchanged in fulltext, and decodeStrippingMarker
                        // derives the span's "text".
                        String guid = chars2.substring(6, index);
                        // decodeStrippingMarker derives the "text" value, which is later passed to
                        // buildFootnoteBlock as plaintext.
                        String plainguid = decodeStrippingMarker(guid);
                        String footnote = StringUtils.joinParts("![fnt:", guid, "]");

                        autoLinkCallback.value = false;
                        atLinkCallback.value = false;
                        codeBlockCallback.value = false;

                        StyledNode footnote_span = new StyledNode();
                        footnote_span.attributes.put("footnote", "1"); // required
                        footnote_span.attributes.put("text", plainguid); // required
                        footnote_span.attributes.put("fulltext", footnote); // required
                        footnote_span.start = i;
                        footnote_span.length = advance;
                        spans.add(footnote_span);

                        // close all pending spans at the end of the footnote
                        while (!pending_open_spans.isEmpty()) {
                            StyleRange range = pending_open_spans.pop();
                            range.end.start = range.offset + range.label.length();
                            range.end.length = i + advance - range.offset - range.label.length();
                            if (range.end.length > 0) {
                                spans.add(range.end);
                            }
                        }
                    }
                } else if ("![ait:".equals(c6)) {
                    deferred = true;
                    String chars2 = markdownSrc.substring(i);
                    int index = chars2.indexOf("]");
                    if (index < 0) {
                        // Nothing (no closing bracket)
                        autoLinkCallback.value = inAutoLink;
                        atLinkCallback.value = inAtLink;
                        codeBlockCallback.value = inCodeBlock;
                        advance = 6;
                    } else {
                        advance = index+1;
                        // The header is split once, on the first "?". "G?ctx?more" gives guid "G"
                        // and context "ctx?more"; with no "?" the context is "".
                        String aitheader = chars2.substring(6, index); // guid?context
                        String footnote = StringUtils.joinParts("![ait:", aitheader, "]");

                        String guid, context;
                        {
                            int question = aitheader.indexOf("?");
                            if (question >= 0) {
                                guid = aitheader.substring(0, question);
                                context = aitheader.substring(question + 1);
                            } else {
                                guid = aitheader;
                                context = "";
                            }
                        }

                        autoLinkCallback.value = false;
                        atLinkCallback.value = false;
                        codeBlockCallback.value = false;

                        StyledNode ait_span = new StyledNode();
                        ait_span.attributes.put("ai", "1");
                        ait_span.attributes.put("guid", guid);
                        ait_span.attributes.put("context", context);
                        ait_span.attributes.put("fulltext", footnote);
                        ait_span.start = i;
                        ait_span.length = advance;
                        spans.add(ait_span);

                        // close copies of all pending spans at the end of the block
                        while (!pending_open_spans.isEmpty()) {
                            StyleRange range = pending_open_spans.pop();
                            // Unlike the image, link and footnote cases, a copy of each end node
                            // is added, so the added span and the pending entry's node are
                            // separate objects.
                            StyledNode end = new StyledNode(range.end);
                            end.start = range.offset + range.label.length();
                            end.length = i + advance - range.offset - range.label.length();
                            if (end.length > 0) {
                                spans.add(end);
                            }
                        }
                    }
                } else if ("![aic:".equals(c6)) {
                    deferred = true;
                    String chars2 = markdownSrc.substring(i);
                    int index = chars2.indexOf("]");
                    if (index < 0) {
                        // Nothing (no closing bracket)
                        autoLinkCallback.value = inAutoLink;
                        atLinkCallback.value = inAtLink;
                        codeBlockCallback.value = inCodeBlock;
                        advance = 6;
                    } else {
                        advance = index + 1;
                        // Split the same way as an ai token: everything before the first "?" is
                        // the guid and everything after it is the context.
                        String aicHeader = chars2.substring(6, index); // guid?context

                        String footnote = StringUtils.joinParts("![aic:", aicHeader, "]");

                        String guid, context;
                        {
                            int question = aicHeader.indexOf("?");
                            if (question >= 0) {
                                guid = aicHeader.substring(0, question);
                                context = aicHeader.substring(question + 1);
                            } else {
                                guid = aicHeader;
                                context = "";
                            }
                        }

                        autoLinkCallback.value = false;
                        atLinkCallback.value = false;
                        codeBlockCallback.value = false;

                        // Stored like an ai token but under "ai_confirm". Later, such tokens are
                        // always deleted from the text.
                        StyledNode ait_confirm_span = new StyledNode();
                        ait_confirm_span.attributes.put("ai_confirm", "1");
                        ait_confirm_span.attributes.put("guid", guid);
                        ait_confirm_span.attributes.put("context", context);
                        ait_confirm_span.attributes.put("fulltext", footnote);
                        ait_confirm_span.start = i;
                        ait_confirm_span.length = advance;
                        spans.add(ait_confirm_span);

                        // close copies of all pending spans at the end of the block
                        while (!pending_open_spans.isEmpty()) {
                            StyleRange range = pending_open_spans.pop();
                            StyledNode end = new StyledNode(range.end);
                            end.start = range.offset + range.label.length();
                            end.length = i + advance - range.offset - range.label.length();
                            if (end.length > 0) {
                                spans.add(end);
                            }
                        }
                    }
                } else if ("![tbl:".equals(c6)) {
                    deferred = true;
                    String chars2 = markdownSrc.substring(i);
                    int index = chars2.indexOf("]");
                    if (index < 0) {
                        // Nothing (no closing bracket)
                        autoLinkCallback.value = inAutoLink;
                        atLinkCallback.value = inAtLink;
                        codeBlockCallback.value = inCodeBlock;
                        advance = 6;
                    } else {
                        advance = index+1;
                        // The whole header, any "?" included, becomes the table's text; it is not
                        // split.
                        String guid = chars2.substring(6, index);
                        String footnote = StringUtils.joinParts("![tbl:", guid, "]");
                        {
                            // ok
                            autoLinkCallback.value = false;
                            atLinkCallback.value = false;
                            codeBlockCallback.value = false;

                            StyledNode table_span = new StyledNode();
                            table_span.attributes.put("table", "1");
                            table_span.attributes.put("text", guid);
                            table_span.attributes.put("fulltext", footnote);
                            table_span.start = i;
                            table_span.length = advance;
                            spans.add(table_span);
                        }

                        // close copies of all pending spans at the end of the table
                        while (!pending_open_spans.isEmpty()) {
                            StyleRange range = pending_open_spans.pop();
                            StyledNode end = new StyledNode(range.end);
                            end.start = range.offset + range.label.length();
                            end.length = i + advance - range.offset - range.label.length();
                            if (end.length > 0) {
                                spans.add(end);
                            }
                        }
                    }
                } else {
                    deferred = false;
                }

                // Characters reach matchInlineMarkup only when no embedded token matched and the
                // line is not a code block. Otherwise advance keeps the value set above, 1 for
                // ordinary characters.
                if (!deferred && !codeBlock) {
                    advance = matchInlineMarkup(c, c2, c3, i, pending_open_spans, spans, inAutoLink, autoLinkCallback, inAtLink, atLinkCallback, inCodeBlock, codeBlockCallback);
                }

                // Only the first state change in this chain is handled for a character, checked in
                // this order: auto link, @ link, inline code.
                if (!inAutoLink && autoLinkCallback.value) {
                    // autoLinkCallback just started collecting the autolink from this character onwards
                    autoLinkStart = findWordBoundary(i - 1, markdownSrc);
                } else if (inAutoLink && !autoLinkCallback.value) {
                    // callback just stopped collecting the autolink after this character
                    if (autoLinkStart >= 0) {
                        // add an AutoLink match
                        StyledNode span = newRangeSpan();
                        // The auto link runs from the word start found when "://" was seen up to
                        // the character that ended it, which is not included. A negative start
                        // records no link.
                        span.start = autoLinkStart;
                        span.length = i - autoLinkStart;
                        spans.add(span);
                    }
                    // reset
                    autoLinkStart = -1;
                } else if (!inAtLink && atLinkCallback.value) {
                    // callback just started collecting the @ link from this character onwards
                    atLinkStart = findAutolinkStart(i - 1, markdownSrc);
                    // findAutolinkStart looks back from the character before "@". A negative
                    // result cancels the candidate at once, so the following characters are not
                    // collected.
                    if (atLinkStart < 0) {
                        atLinkCallback.value = false; // ignore
                    } else {
                        atLinkEnd = i;
                    }
                } else if (inAtLink && !atLinkCallback.value) {
                    // callback just stopped collecting the @ link after this character
                    if (atLinkStart >= 0 && atLinkEnd > 0) {
                        // The candidate is the text between "@" and the stopping character, after
                        // trimTrailingDots. It becomes a link only if it contains a period.
                        String atLink = trimTrailingDots(markdownSrc.substring(atLinkEnd + 1, i));
                        if (atLink.contains(".")) {
                            // drop pending "_" and "__" spans opened inside the @ link
                            if (!pending_open_spans.isEmpty()) {
                                StyleRange range = pending_open_spans.lastElement();
                                while (range != null) {
                                    if (range.offset > atLinkStart && (range.label.equals("_") || range.label.equals("__"))) {
                                        pending_open_spans.pop();
                                    } else {
                                        break;
                                    }
                                    if (!pending_open_spans.isEmpty()) {
                                        range = pending_open_spans.lastElement();
                                    } else {
                                        range = null;
                                    }
                                }
                            }
                            // drop markup spans found inside the @ link, but keep embedded blocks
                            while (!spans.isEmpty()) {
                                // Inline spans added after the link start, such as the flag over
                                // such an underscore, are removed from the end of the list
                                // backwards. Removal stops at the first embedded block, so that
                                // block is still replaced later.
                                StyledNode span = StringUtils.peekLast(spans, 1);
                                if (span.start > atLinkStart) {
                                    HashMap<String, String> attr_nodes = span.attributes;
                                    if (!"1".equals(attr_nodes.get("image")) && !"1".equals(attr_nodes.get("link")) && !"1".equals(attr_nodes.get("ai")) && !"1".equals(attr_nodes.get("ai_confirm")) && !"1".equals(attr_nodes.get("table")) && !"1".equals(attr_nodes.get("footnote"))) {
                                        spans.remove(spans.size() - 1);
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }

                            StyledNode span = newRangeSpan();
                            span.start = atLinkStart;
                            // The length covers the word before "@", the "@" and the kept text.
                            // With atLinkStart 5, atLinkEnd 8 and atLink "x.com", it is 5 + 8 - 5
                            // + 1 = 9, covering positions 5 to 13.
                            span.length = (atLink.length() + atLinkEnd - atLinkStart + 1);
                            spans.add(span);

                            // reset
                            atLinkEnd = atLinkStart = -1;
                        } else if (c.equals("@")) {
                            // this @ may start another @ link
                            atLinkStart = findAutolinkStart(i - 1, markdownSrc);
                            if (atLinkStart < 0) {
                                atLinkCallback.value = false;
                            } else {
                                atLinkCallback.value = true;
                                atLinkEnd = i;
                            }
                        } else {
                            // reset
                            atLinkEnd = atLinkStart = -1;
                        }
                    }
                } else if (!inCodeBlock && codeBlockCallback.value) {
                    // codeBlockCallback just started collecting
                    codeBlockStart = i;
                } else if (inCodeBlock && !codeBlockCallback.value) {
                    // callback just stopped collecting
                    if (codeBlockStart >= 0) {
                        // add an code match
                        StyledNode span = new StyledNode();
                        // Inline code yields three spans: flags on both backticks and a code span
                        // between them. For "a `x` b" the backticks are at 2 and 4, which gives
                        // flags there and a code span at 3 with length 1.
                        span.attributes.put("flag", "1");
                        onFlagSpan(span);
                        span.start = codeBlockStart;
                        span.length = 1;
                        spans.add(span);

                        StyledNode spanCode = newInlineCodeSpan();
                        spanCode.start = codeBlockStart + 1;
                        spanCode.length = i - codeBlockStart - 1;
                        spans.add(spanCode);

                        span = new StyledNode();
                        span.attributes.put("flag", "1");
                        onFlagSpan(span);
                        span.start = i;
                        span.length = 1;
                        spans.add(span);
                    }
                    // reset
                    codeBlockStart = -1;
                }
                // The new states become the old ones for the next character.
                inAutoLink = autoLinkCallback.value;
                inAtLink = atLinkCallback.value;
                inCodeBlock = codeBlockCallback.value;
            }}

        // at end of string ensure closed links, can-be-links and code blocks
        if (inAutoLink && autoLinkStart >= 0) {
            // add an AutoLink match
            StyledNode span = newRangeSpan();
            // A link still open at the end of the line runs to that end. "\n" does not end an auto
            // link, so the link includes any separator that parseBlocks appended.
            span.start = autoLinkStart;
            span.length = len - autoLinkStart;
            spans.add(span);
        } else if (inAtLink && atLinkStart >= 0 && atLinkEnd > 0) {
            // An @ link still open at the end of the line gets the same period check and cleanup
            // as above, measured to the line's end.
            String atLink = trimTrailingDots(markdownSrc.substring(atLinkEnd + 1, len));
            if (atLink.contains(".")) {
                // drop pending "_" and "__" spans opened inside the @ link
                if (!pending_open_spans.isEmpty()) {
                    StyleRange range = pending_open_spans.lastElement();
                    while (range != null) {
                        if (range.offset > atLinkStart && (range.label.equals("_") || range.label.equals("__"))) {
                            pending_open_spans.pop();
                        } else {
                            break;
                        }
                        if (!pending_open_spans.isEmpty()) {
                            range = pending_open_spans.lastElement();
                        } else {
                            range = null;
                        }
                    }
                }
                // drop markup spans found inside the @ link, but keep embedded blocks
                while (!spans.isEmpty()) {
                    StyledNode span = StringUtils.peekLast(spans, 1);
                    if (span.start > atLinkStart) {
                        HashMap<String, String> attr_nodes = span.attributes;
                        if (!"1".equals(attr_nodes.get("image")) && !"1".equals(attr_nodes.get("link")) && !"1".equals(attr_nodes.get("ai")) && !"1".equals(attr_nodes.get("ai_confirm")) && !"1".equals(attr_nodes.get("table")) && !"1".equals(attr_nodes.get("footnote"))) {
                            spans.remove(spans.size() - 1);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                StyledNode span = newRangeSpan();
                span.start = atLinkStart;
                span.length = (atLink.length() + atLinkEnd - atLinkStart + 1);
                spans.add(span);
            }
        } else if (inCodeBlock && codeBlockStart >= 0) {
            // add an code match
            StyledNode span = new StyledNode();
            // Unclosed inline code flags only the opening backtick and formats everything after it
            // as code.
            span.attributes.put("flag", "1");
            onFlagSpan(span);
            span.start = codeBlockStart;
            span.length = 1;
            spans.add(span);

            StyledNode spanCode = newInlineCodeSpan();
            spanCode.start = codeBlockStart + 1;
            spanCode.length = len - codeBlockStart - 1;
            spans.add(spanCode);
        }

        // reached end of string, check all pending open spans are honored
        while (!pending_open_spans.isEmpty()) {
            // Markers that were never closed still format the rest of the line. For "**bold\n" the
            // bold span starts at 2 with length 7-0-2 = 5; the opening flag stays, and there is no
            // closing flag.
            StyleRange range = pending_open_spans.pop();
            range.end.start = range.offset + range.label.length();
            range.end.length = len - range.offset - range.label.length();
            if (range.end.length > 0) {
                spans.add(range.end);
            }
        }

        // The result text is the source with the line marker removed. All span offsets were
        // computed on markdownSrc, so they line up with it directly.
        AttributedString result = new AttributedString(markdownSrc);
        result.spans.addAll(block);

        // sort block spans and clear caches
        result.sortSpans(false);
        result.cachedWithTypefaces = null;
        result.cachedWithoutTypefaces = null;

        // move spans into result, keep embedded blocks for last
        ArrayList<StyledNode> inline_deferred = new ArrayList<StyledNode>();
        // spans is walked from last to first. Ordinary spans go straight into the result, and
        // embedded blocks are set aside in that reversed order, which is right to left in the
        // text.
        if (!spans.isEmpty()) {
            for (int i = spans.size()-1; i >= 0; i--) { // big spans first
                StyledNode span = spans.get(i);
                HashMap<String, String> attrs = span.attributes;
                if ("1".equals(attrs.get("image")) || "1".equals(attrs.get("link")) || "1".equals(attrs.get("ai")) || "1".equals(attrs.get("ai_confirm")) || "1".equals(attrs.get("table")) || "1".equals(attrs.get("footnote"))) {
                    // defer
                    inline_deferred.add(span);
                } else {
                    result.addSpan(span);
                }
            }
        }

        // now replace or strip the deferred embedded blocks
        if (!inline_deferred.isEmpty()) {
            // Replacements run from the rightmost token leftwards, so a change in length to the
            // right cannot move the offsets of tokens still waiting. last_image_index is the start
            // of the image handled just before, which lies to the right.
            int last_image_index = -1;
            for (StyledNode span : inline_deferred) {
                String fulltext, urlKey, imgTitle, linkUrl, linkTitle, plaintext;
                boolean has_image, has_link, has_ai_span, has_ai_confirm_span, has_table_span, has_footnote_span;
                {
                    HashMap<String, String> attrs = span.attributes;
                    has_image = "1".equals(attrs.get("image"));
                    has_link = "1".equals(attrs.get("link"));
                    has_footnote_span = "1".equals(attrs.get("footnote"));
                    has_ai_span = "1".equals(attrs.get("ai"));
                    has_ai_confirm_span = "1".equals(attrs.get("ai_confirm"));
                    has_table_span = "1".equals(attrs.get("table"));
                    fulltext = attrs.get("fulltext");

                    if (has_image) {
                        urlKey = attrs.get("key");
                        imgTitle = attrs.get("original_name");
                        String imgSizeCode = attrs.get("size");
                        String imgWidth = attrs.get("w");
                        String imgHeight = attrs.get("h");
                        try {
                            Integer.parseInt(imgWidth);
                        } catch (Exception e) {
                        }
                        try {
                            Integer.parseInt(imgHeight);
                        } catch (Exception e) {
                        }
                        // isFirst means the token starts the line. isLast allows one trailing
                        // character, the separator: with text length 41 and a token at 0 of length
                        // 40, 40 >= 40 holds. sameImageAsPrevious is true when this token ends
                        // exactly where the next image to its right starts, as for adjacent tokens
                        // at 0 and 40, each 40 long.
                        boolean isFirst = (span.start == 0);
                        boolean isLast = (span.start + span.length >= result.text.length() - 1);
                        boolean sameImageAsPrevious = (span.start + span.length == last_image_index);
                        AttributedString spannable = buildImageBlock(fulltext, urlKey, imgTitle, imgSizeCode, isFirst, isLast, sameImageAsPrevious);
                        result.replaceRange(spannable, span.start, span.length);
                        last_image_index = span.start;
                    } else if (has_link) {
                        plaintext = attrs.get("text");
                        linkUrl = attrs.get("url");
                        linkTitle = attrs.get("title");
                        AttributedString spannable = buildLinkBlock(fulltext, plaintext, linkUrl, linkTitle);
                        result.replaceRange(spannable, span.start, span.length);
                    } else if (has_footnote_span) {
                        plaintext = attrs.get("text");
                        AttributedString spannable = buildFootnoteBlock(fulltext, plaintext);
                        // A null from buildFootnoteBlock deletes the token, and this class always
                        // returns null.
                        if (spannable != null) {
                            result.replaceRange(spannable, span.start, span.length);
                        } else {
                            // invalid footnote, replace with empty string
                            result.delete(span.start, span.length);
                        }
                    } else if (has_ai_span) {
                        linkUrl = attrs.get("guid");
                        linkTitle = attrs.get("context");
                        // buildAiBlock takes no arguments, and with its null return here the token
                        // is deleted.
                        AttributedString spannable = buildAiBlock();
                        if (spannable != null) {
                            result.replaceRange(spannable, span.start, span.length);
                        } else {
                            // no ai block, replace with empty string
                            result.delete(span.start, span.length);
                        }
                    } else if (has_ai_confirm_span) {
                        // ai_confirm tokens are never rendered; the whole token text is deleted.
                        linkUrl = attrs.get("guid");
                        linkTitle = attrs.get("context");
                        // replace text span with empty string to remove it
                        result.delete(span.start, span.length);
                    } else if (has_table_span) {
                        plaintext = attrs.get("text");
                        // The table's text, its raw header, is passed as tableGuid.
                        AttributedString spannable = buildTableBlock(fulltext, plaintext);
                        if (spannable != null) {
                            result.replaceRange(spannable, span.start, span.length);
                        } else {
                            // no table, replace with empty string
                            result.delete(span.start, span.length);
                        }
                    }
                }
            }
        }

        // Flag spans are still in the returned string. parseBlocks removes them for parsers other
        // than MarkupBuilder, but direct callers such as collectImageKeys still see them.
        return result;
    }

    /**
     * Matches escapes, bold, emphasis, comment, strike-through and highlight spans, inline code,
     * auto links starting at "://" and @ links. The callbacks receive the new states.
     * returns relative number of chars to move forward
     */
    public final int matchInlineMarkup(
            String c, String c2, String c3, int index, Stack<StyleRange> pending_spans, ArrayList<StyledNode> spans,
            boolean currentlyInAutoLink,           CallbackResult autoLinkCallback,
            boolean currentlyInAtLink,             CallbackResult atLinkCallback,
            boolean currentlyInCodeBlock,          CallbackResult codeBlockCallback
    ) {
        // inherit current states
        autoLinkCallback.value = currentlyInAutoLink;
        // The states start from the current ones, so an early return keeps them unless a branch
        // changes one. The return value is how far the caller moves forward, and 0 makes it look
        // at the same character again.
        atLinkCallback.value = currentlyInAtLink;
        codeBlockCallback.value = currentlyInCodeBlock;

        // start of inline code
        if (!currentlyInCodeBlock && c.equals("`")) {
            // Inline code has priority: inside it, every character, markers included, is consumed
            // one at a time until the next backtick.
            codeBlockCallback.value = true;
            return 1;
        }

        // if in inline code, ignore all other markup except for the closing char (inline code has priority)
        if (currentlyInCodeBlock) {
            if (c.equals("`")) {
                codeBlockCallback.value = false;
                return 1; // end of inline code
            } else {
                return 1; // keep going
            }
        }

        if (!currentlyInAutoLink) {
            // "://" starts an auto link
            if (c3.equals("://")) {
                // "://" is consumed as three characters. The caller finds the link's start
                // afterwards with findWordBoundary.
                autoLinkCallback.value = true;
                return 3;
            }

            // check for start of an @link.file.extension hyperlink
            if (!currentlyInAtLink && "@".equals(c)) {
                // An "@" opens a candidate only outside an auto link and when no candidate is
                // open. A second "@" inside a candidate falls through to the other checks, which
                // ends the candidate.
                atLinkCallback.value = true;
                return 1;
            }
            if (currentlyInAtLink) {
                if ("*".equals(c) || "**".equals(c2)) {
                    // don't follow link
                    atLinkCallback.value = false;
                    // Returning 0 ends the candidate without consuming "*". The caller then scans
                    // "*" again with the @ state off, so it can open emphasis.
                    return 0;
                } else {
                    // Only ASCII letters, digits, "-" and "." extend a candidate.
                    if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(c)) {
                        // accept
                        @SuppressWarnings("UnnecessaryLocalVariable")
                        int advance = 1;
                        return advance;
                    } else if ("-.".contains(c)) {
                        // accept
                        @SuppressWarnings("UnnecessaryLocalVariable")
                        int advance = 1;
                        return advance;
                    } else {
                        // not part of a link, continue to evaluate other tests
                        atLinkCallback.value = false;
                    }
                }
            }
        } else {
            // check for ends of the auto link
            if (" （）<>{}()".contains(c)) {
                // Spaces and round, angle and curly brackets, full-width parentheses included, end
                // the auto link and are consumed as plain text.
                autoLinkCallback.value = false;
                return 1;
            } else if (!c2.equals("__") && !c2.equals("**") && !c2.equals("++") && !c2.equals("::")) {
                // Any other character stays inside the link, so a single "_" or "*" in a URL never
                // opens emphasis. Only "__", "**", "++" and "::" end the link, and they are then
                // matched as markup.
                return 1;
            }
            // markup ends the auto link, continue to evaluate it
            autoLinkCallback.value = false;
        }

        // Default step for a character with no markup meaning.
        int advance = 1;

        // if escaped, ignore next char
        if (c.equals("\\") && !"\\![".equals(c3)) {
            // A backslash is flagged and the next character is skipped, so "\*x" keeps "*" as
            // text. Before "![" the backslash is not an escape: it stays as text and the token
            // after it is still parsed.
            StyledNode span = new StyledNode();
            span.attributes.put("flag", "1");
            onFlagSpan(span);
            span.start = index;
            span.length = 1;
            spans.add(span);
            advance = 2;
            return advance;
        }

        // check if we are closing a pending markdown span
        boolean matched = false;
        if (!pending_spans.isEmpty()) {
            // Only the innermost open marker can close. For "*a_b*" the last "*" meets "_" on top
            // and opens a third marker instead of closing the first.
            StyleRange spanRange = pending_spans.lastElement();
            // The closer may be one character or two. A "*" label also matches the first character
            // of "**", closing with advance 1 and leaving the second "*" to open a new marker.
            if (spanRange.label.equals(c) || spanRange.label.equals(c2)) {
                matched = true;
                // The pending start node becomes the closing flag, and the end span covers the
                // text between the markers. For "**hi**", closing at 4 gives a flag at 4 of length
                // 2 and a bold span at 2 of length 2. "****" gives no bold span, because its
                // length would be 0.
                spanRange.start.start = index;
                spanRange.start.length = spanRange.label.length();
                spans.add(spanRange.start);
                spanRange.end.start = spanRange.offset + spanRange.label.length();
                spanRange.end.length = index - spanRange.offset - spanRange.label.length();
                if (spanRange.end.length > 0) {
                    spans.add(spanRange.end);
                }
                advance = spanRange.label.length();
                pending_spans.pop();
            }
        }

        // strong
        if (!matched && (c2.equals("__") || c2.equals("**"))) {
            // Opening pushes a pending range and adds a flag over the opening marker at once. The
            // closing flag and the styled span are added only when the marker closes. "__" and
            // "**" both open bold.
            StyleRange spanRange = new StyleRange();
            spanRange.label = c2;
            spanRange.offset = index;
            spanRange.start = new StyledNode();
            spanRange.start.attributes.put("flag", "1");
            onFlagSpan(spanRange.start);
            spanRange.end = newBoldSpan();
            pending_spans.push(spanRange);

            StyledNode span = new StyledNode();
            span.attributes.put("flag", "1");
            onFlagSpan(span);
            span.start = index;
            span.length = 2;
            spans.add(span);

            advance = 2;
            return advance; // bold

            // comment
        } else if (!matched && (c2.equals("++"))) {
            StyleRange spanRange = new StyleRange();
            spanRange.label = c2;
            spanRange.offset = index;
            spanRange.start = new StyledNode();
            spanRange.start.attributes.put("flag", "1");
            // A comment's closing flag also carries "commentflag", which no other marker sets.
            spanRange.start.attributes.put("commentflag", "1");
            onFlagSpan(spanRange.start);
            spanRange.end = newCommentSpan();
            pending_spans.push(spanRange);

            StyledNode span = new StyledNode();
            span.attributes.put("flag", "1");
            onFlagSpan(span);
            span.start = index;
            span.length = 2;
            spans.add(span);

            advance = 2;
            return advance; // comment

            // strike through
        } else if (!matched && (c2.equals("~~"))) {
            StyleRange spanRange = new StyleRange();
            spanRange.label = c2;
            spanRange.offset = index;
            spanRange.start = new StyledNode();
            spanRange.start.attributes.put("flag", "1");
            onFlagSpan(spanRange.start);
            spanRange.end = newStrikeSpan();
            pending_spans.push(spanRange);

            StyledNode span = new StyledNode();
            span.attributes.put("flag", "1");
            onFlagSpan(span);
            span.start = index;
            span.length = 2;
            spans.add(span);

            advance = 2;
            return advance; // strike

            // highlight
        } else if (!matched && (c2.equals("::"))) {
            // "::" opens highlight. Because "::" also ends an auto link, a highlight can follow a
            // URL directly.
            StyleRange spanRange = new StyleRange();
            spanRange.label = c2;
            spanRange.offset = index;
            spanRange.start = new StyledNode();
            spanRange.start.attributes.put("flag", "1");
            onFlagSpan(spanRange.start);
            spanRange.end = newHighlightSpan();
            pending_spans.push(spanRange);

            StyledNode span = new StyledNode();
            span.attributes.put("flag", "1");
            onFlagSpan(span);
            span.start = index;
            span.length = 2;
            spans.add(span);

            advance = 2;
            return advance; // highlight

            // emphasis
        } else if (!matched && (c.equals("_") || c.equals("*"))) {
            // Single "_" or "*" are checked after the two-character markers, so "__" is never
            // split into two emphasis markers. In "snake_case_name" the underscores at 5 and 10
            // give emphasis on "case", at 6 with length 4.
            StyleRange spanRange = new StyleRange();
            spanRange.label = c;
            spanRange.offset = index;
            spanRange.start = new StyledNode();
            spanRange.start.attributes.put("flag", "1");
            onFlagSpan(spanRange.start);
            spanRange.end = newEmphasisSpan();
            pending_spans.push(spanRange);

            StyledNode span = new StyledNode();
            span.attributes.put("flag", "1");
            onFlagSpan(span);
            span.start = index;
            span.length = 1;
            spans.add(span);

            advance = 1;
            return advance; // italics

            // closed a pending span, or no match and move ahead just one character
        } else {
            // Reached after a close, returning the closing marker's length, or for a character
            // with no markup meaning, returning 1.
            return advance;
        }
    }
}
