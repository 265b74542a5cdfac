/*
 * Holds editable text as a StringBuilder plus a list of StyledNode ranges, and keeps the two
 * consistent through insertions, deletions, appends and substrings. Readers either walk the text
 * as contiguous styled runs through a Sink, or turn it into an Android spannable; the spannable is
 * cached per typeface flag and dropped by every mutator. Embedded images, links, tables, footnotes
 * and AI cards are measured once and then shared through the AttachmentCache and CategoryStore
 * singletons across all instances. Sorting can be deferred while batchDepth is positive, so each
 * reader sorts first.
 */
package app.markdown;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import app.editor.NotifyingSpannableBuilder;
import app.editor.SpanStore;
import app.editor2.TableDocument;
import app.span.AccentColorSpan;
import app.span.ColorSpan;
import app.span.CountBadgeSpan;
import app.span.EmptyReplacementSpan;
import app.span.FootnoteSpan;
import app.span.ImageAttachmentSpan;
import app.span.IndentSpan;
import app.span.LabelSpan;
import app.span.LabelSpan2;
import app.span.LineHeightSpanner;
import app.span.PlainSpan;
import app.span.StrikeTitleSpan;
import app.span.TableSpan;
import app.span.TextData;
import app.ai.CategoryStore;
import app.model.Note;
import app.sync.AttachmentCache;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.theme.ThemeManager;
import app.ui.PreferenceUpdateTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import app.sync.CallbackResult;
import app.sync.DatabaseLock;
import android.text.Spanned;

/**
 * A node with start <= 0 and length <= 0 has no range of its own and stands for the whole text;
 * every editor and reader below checks that pair before using offsets.
 */
public final class AttributedString {
    /**
     * While positive, sortSpans(false) does nothing, so addSpan, append2 and replaceRange leave
     * the list unsorted; every reader forces a sort first.
     */
    public int batchDepth;
    /**
     * Result of buildSpannable(true); every mutator resets it to null so getSpannable rebuilds on
     * the next call.
     */
    public NotifyingSpannableBuilder cachedWithTypefaces;
    /**
     * Result of buildSpannable(false), reset together with cachedWithTypefaces.
     */
    public NotifyingSpannableBuilder cachedWithoutTypefaces;
    /**
     * Raw list of StyledNode; visitRuns and substring walk it assuming neighbours follow the order
     * sortSpans leaves.
     */
    public final ArrayList spans;
    /**
     * Every node offset indexes into this buffer; replaceRange edits it only after the spans have
     * been moved.
     */
    public final StringBuilder text;

    public AttributedString(String input) {
        ArrayList arrayList = new ArrayList();
        this.spans = arrayList;
        this.text = new StringBuilder(input);
        this.cachedWithTypefaces = null;
        this.cachedWithoutTypefaces = null;
        this.batchDepth = 0;
    }

    /**
     * Sorts at once unless a batch is open, and drops both cached spannables since their span set
     * is now stale.
     */
    public final void addSpan(StyledNode styledNode) {
        this.spans.add(styledNode);
        sortSpans(false);
        this.cachedWithTypefaces = null;
        this.cachedWithoutTypefaces = null;
    }

    /**
     * Shifts each span of attributedString by the current length of this text and adds it, then
     * appends the text. The node objects themselves are added and their start rewritten, so
     * attributedString's own spans change too. A whole-text span becomes a span over just the
     * appended part: appending rangeless "xyz" to "abcd" gives start 4, length 3.
     */
    public final void append2(AttributedString attributedString) {
        Iterator it = attributedString.spans.iterator();
        while (it.hasNext()) {
            StyledNode styledNode = (StyledNode) it.next();
            int i = styledNode.start;
            // The whole-text case is tested before any shift, since shifting would give it a real
            // start while its length stayed 0.
            if (i <= 0 && styledNode.length <= 0) {
                styledNode.start = this.text.length();
                styledNode.length = attributedString.text.length();
            } else {
                styledNode.start = this.text.length() + i;
                styledNode.length = styledNode.length;
            }
            this.spans.add(styledNode);
        }
        // The text is appended only after the loop, so this.text.length() above still reads the
        // old length used as the offset.
        this.text.append((CharSequence) attributedString.text);
        sortSpans(false);
        this.cachedWithTypefaces = null;
        this.cachedWithoutTypefaces = null;
    }

    /**
     * Collects the spans covering index with a half-open range: a span at 3 of length 2 covers 3
     * and 4 but not 5. Whole-text spans, with length <= 0, never match, and the result keeps list
     * order.
     */
    public final ArrayList spansAt(int index) {
        ArrayList arrayList = new ArrayList();
        Iterator it = this.spans.iterator();
        while (it.hasNext()) {
            StyledNode styledNode = (StyledNode) it.next();
            int i = styledNode.start;
            if (index >= i && index < i + styledNode.length) {
                arrayList.add(styledNode);
            }
        }
        return arrayList;
    }

    /**
     * Walks the covering spans from last to first in list order, so the latest span carrying a
     * "type" attribute wins; returns null when none has one.
     */
    public final String getTypeAt(int index) {
        ArrayList arrayList = spansAt(index);
        Collections.reverse(arrayList);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            String str = (String) ((StyledNode) it.next()).attributes.get("type");
            if (str != null) {
                return str;
            }
        }
        return null;
    }

    /**
     * Deleting is replacing with an empty string, so spans are trimmed, dropped or shifted exactly
     * as replaceRange does with nothing inserted.
     */
    public final void delete(int start, int length) {
        replaceRange(new AttributedString(""), start, length);
    }

    // Emits the text as consecutive runs: overlapping spans are split and gaps are filled from the enclosing paragraph.
    public final boolean visitRuns(Sink sink) {
        // Returns false only when there are no spans, without calling sink; otherwise it returns
        // true, even when the sink stopped early. The walk depends on list order, so it sorts here
        // when a batch left it unsorted.
        if (this.batchDepth > 0) {
            sortSpans(true);
        }
        // One result object is shared by all emits; a sink stops the walk by setting its value.
        CallbackResult callbackResult = new CallbackResult();
        // Holds character spans that were cut short because the next span starts inside them; the
        // top supplies the style of later gaps until its end is passed. A paragraph span clears
        // it.
        Stack stack = new Stack();
        if (this.spans.isEmpty()) {
            return false;
        }
        StyledNode paragraphNode = null;
        // First offset not yet emitted; each emit advances it, so the runs come out contiguous.
        int position = 0;
        for (int index = 0; index < this.spans.size(); index++) {
            StyledNode current = (StyledNode) this.spans.get(index);
            if (current.paragraph) {
                // Before switching paragraphs, the unfinished rest of the previous one is flushed,
                // styled from the innermost open span if any, and position jumps to its end; text
                // between that end and the new paragraph's start is not emitted here.
                if (paragraphNode != null && position < paragraphNode.start + paragraphNode.length) {
                    StyledNode run = new StyledNode(!stack.isEmpty() ? (StyledNode) stack.lastElement() : paragraphNode);
                    run.paragraph = false;
                    run.start = position;
                    run.length = (paragraphNode.start + paragraphNode.length) - position;
                    sink.emit(run, callbackResult);
                    if (callbackResult.value) {
                        break;
                    }
                    position = paragraphNode.start + paragraphNode.length;
                } else if (paragraphNode == null && position < current.start) {
                    StyledNode run = !stack.isEmpty() ? new StyledNode((StyledNode) stack.lastElement()) : new StyledNode();
                    run.start = position;
                    run.length = current.start - position;
                    sink.emit(run, callbackResult);
                    if (callbackResult.value) {
                        break;
                    }
                    position = current.start;
                }
                stack.clear();
                paragraphNode = current;
            } else {
                // next may itself be a paragraph span; only its start matters for deciding whether
                // current must be split.
                StyledNode next = index < this.spans.size() - 1 ? (StyledNode) this.spans.get(index + 1) : null;
                if (position < current.start) {
                    StyledNode gap;
                    // A gap inside an open enclosing span takes that span's style; the span is
                    // popped when it ends no later than current, since nothing after current can
                    // still lie inside it.
                    if (!stack.isEmpty()) {
                        StyledNode stackTop = (StyledNode) stack.lastElement();
                        gap = new StyledNode(stackTop);
                        if (stackTop.start + stackTop.length <= current.start + current.length) {
                            stack.pop();
                        }
                    } else if (paragraphNode != null) {
                        gap = new StyledNode(paragraphNode);
                    } else {
                        gap = new StyledNode();
                    }
                    gap.paragraph = false;
                    gap.start = position;
                    gap.length = current.start - position;
                    sink.emit(gap, callbackResult);
                    if (callbackResult.value) {
                        break;
                    }
                }
                // current is emitted whole when nothing starts inside it; otherwise only its head
                // up to next.start goes out and current is pushed so its remainder comes later as
                // gap runs. Example: A at 0 length 10 and B at 3 length 2 give A 0..3, B 3..5,
                // then A's style from 5 on.
                if (next == null || next.start >= current.start + current.length) {
                    // The list's own node is passed, not a copy, so any change the sink makes to
                    // it lands in this string.
                    sink.emit(current, callbackResult);
                    position = current.start + current.length;
                    // Pops each enclosing span that ends within current, so the next gap draws its
                    // style from a span still open.
                    while (!stack.isEmpty() && ((StyledNode) stack.lastElement()).start + ((StyledNode) stack.lastElement()).length <= current.start + current.length) {
                        stack.pop();
                    }
                } else {
                    StyledNode head = new StyledNode(current);
                    int currentStart = current.start;
                    head.start = currentStart;
                    head.length = next.start - currentStart;
                    sink.emit(head, callbackResult);
                    stack.push(current);
                    position = next.start;
                }
                // Checked after either branch, so a stop request from emitting current or its head
                // ends the loop.
                if (callbackResult.value) {
                    break;
                }
            }
        }
        if (callbackResult.value) {
            return true;
        }
        // After the loop, the last paragraph's remainder goes out, then anything past the later of
        // its end and position is emitted as an unstyled run.
        if (paragraphNode != null) {
            if (position < paragraphNode.start + paragraphNode.length) {
                StyledNode run = new StyledNode(!stack.isEmpty() ? (StyledNode) stack.lastElement() : paragraphNode);
                run.paragraph = false;
                run.start = position;
                run.length = (paragraphNode.start + paragraphNode.length) - position;
                sink.emit(run, callbackResult);
            }
            int paragraphEnd = Math.max(paragraphNode.start + paragraphNode.length, position);
            if (paragraphEnd < this.text.length() && !callbackResult.value) {
                StyledNode tail = new StyledNode();
                tail.start = paragraphEnd;
                tail.length = this.text.length() - paragraphEnd;
                sink.emit(tail, callbackResult);
                return true;
            }
        } else {
            // With no paragraph, the rest up to the text end is one run, of zero length when
            // position already equals the text length.
            StyledNode tail = !stack.isEmpty() ? new StyledNode((StyledNode) stack.lastElement()) : new StyledNode();
            tail.start = position;
            tail.length = this.text.length() - position;
            sink.emit(tail, callbackResult);
        }
        return true;
    }

    /**
     * Emits only paragraph spans that carry text, in list order, stopping as soon as the sink sets
     * the shared result.
     */
    public final void visitNamedSpans(Sink sink) {
        if (this.batchDepth > 0) {
            sortSpans(true);
        }
        CallbackResult callbackResult = new CallbackResult();
        Iterator it = this.spans.iterator();
        while (it.hasNext()) {
            StyledNode styledNode = (StyledNode) it.next();
            if (styledNode.paragraph && styledNode.text != null) {
                sink.emit(styledNode, callbackResult);
                if (callbackResult.value) {
                    return;
                }
            }
        }
    }

    /**
     * Turns each span into Android spans over a SpanStore of the text. baseFlag adds the display
     * settings' typeface and font size where a span sets none; getSpannable wraps this and caches
     * one result per flag.
     */
    public final NotifyingSpannableBuilder buildSpannable(boolean baseFlag) {
        if (this.batchDepth > 0) {
            sortSpans(true);
        }
        SpanStore spanStore = new SpanStore(this.text);
        Iterator it = this.spans.iterator();
        while (it.hasNext()) {
            StyledNode styledNode = (StyledNode) it.next();
            int start = styledNode.start;
            int length = styledNode.length;
            // A span without a range covers the whole text
            if (start <= 0 && length <= 0) {
                start = 0;
                length = spanStore.text.length();
            }
            // Zero-length spans add nothing; a negative length outside the whole-text case still
            // passes this check.
            if (length != 0) {
                String type = (String) styledNode.attributes.get("type");
                String flag = (String) styledNode.attributes.get("flag");
                // The branches form one chain: a paragraph_spacing node gets only a line-height
                // span and a hidden node only a hiding span, and neither receives colour or font
                // spans.
                if (styledNode.attributes.containsKey("paragraph_spacing")) {
                    String spacingText = (String) styledNode.attributes.get("paragraph_spacing");
                    String dbName = Database.DB_NAME;
                    int spacing = 0;
                    // Integer.parseInt throws on null or non-numeric text, so a missing attribute
                    // falls back to 0 here and in every parse block below.
                    try {
                        spacing = Integer.parseInt(spacingText);
                    } catch (Exception e) {
                    }
                    // Only a positive spacing is applied; "0", "-4" or "abc" leave the range
                    // without a line-height span.
                    if (spacing > 0) {
                        spanStore.setSpan(new LineHeightSpanner(spacing), start, length + start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                } else if (styledNode.hidden) {
                    // Hidden text whose type ends in "flag" gets PlainSpan; any other hidden text
                    // gets EmptyReplacementSpan.
                    if (type != null && type.endsWith("flag")) {
                        spanStore.setSpan(new PlainSpan(), start, length + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        spanStore.setSpan(new EmptyReplacementSpan(), start, length + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    if (styledNode.paragraph) {
                        // INCLUSIVE_EXCLUSIVE makes text typed at the paragraph start join the
                        // paragraph, while text typed just after its end does not.
                        spanStore.setSpan(new IndentSpan(styledNode.text, styledNode.level, styledNode.index, styledNode.depth, false), start, start + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        // Image, link, footnote, table and nd nodes end with continue and get no
                        // character styling; ai and ai_confirm nodes fall through to the styling
                        // below.
                        if ("1".equals(styledNode.attributes.get("image"))) {
                            String key = (String) styledNode.attributes.get("key");
                            String originalName = (String) styledNode.attributes.get("original_name");
                            String size = (String) styledNode.attributes.get("size");
                            String forceSize = (String) styledNode.attributes.get("force_size");
                            String widthText = (String) styledNode.attributes.get("w");
                            String dbName = Database.DB_NAME;
                            int width = 0;
                            try {
                                width = Integer.parseInt(widthText);
                            } catch (Exception e) {
                            }
                            String heightText = (String) styledNode.attributes.get("h");
                            int height = 0;
                            try {
                                height = Integer.parseInt(heightText);
                            } catch (Exception e) {
                            }
                            String fontSizeText = (String) styledNode.attributes.get("font_size");
                            int fontSize = 0;
                            try {
                                fontSize = Integer.parseInt(fontSizeText);
                            } catch (Exception e) {
                            }
                            String indentText = (String) styledNode.attributes.get("para_left_indent");
                            int indent = 0;
                            try {
                                indent = Integer.parseInt(indentText);
                            } catch (Exception e) {
                            }
                            String headingText = (String) styledNode.attributes.get("heading_para_level");
                            int headingLevel = 0;
                            try {
                                headingLevel = Integer.parseInt(headingText);
                            } catch (Exception e) {
                            }
                            boolean singleLine = Database.parseFlag((String) styledNode.attributes.get("for_single_line"));
                            String editorWidthText = (String) styledNode.attributes.get("editor_width");
                            int editorWidth = 0;
                            try {
                                editorWidth = Integer.parseInt(editorWidthText);
                            } catch (Exception e) {
                            }
                            AttachmentCache instance = AttachmentCache.getInstance();
                            instance.getClass();
                            String imageSize;
                            // Only the listed size names are honoured; anything else, null
                            // included, uses the display settings' image size.
                            if (!TextUtils.isEmpty(size) && ("tag".equals(size) || "small".equals(size) || "medium".equals(size) || "medium+".equals(size) || "large".equals(size))) {
                                imageSize = size;
                            } else {
                                imageSize = DisplaySettings.getInstance().getImageSize();
                            }
                            // The key joins the values that change the rendered cell, so a
                            // different font size or editor width yields a separate cell.
                            // headingLevel and the line mode are joined without a separator, and w
                            // and h are not part of the key, so a cached cell keeps the size it
                            // was first built with. Example: key "k", size "small", no force size,
                            // all numbers 0 and multi line give "k_small__0_0_0multi_line_0".
                            StringBuilder sb = new StringBuilder();
                            sb.append(key);
                            sb.append("_");
                            sb.append(imageSize);
                            sb.append("_");
                            sb.append(TextUtils.isEmpty(forceSize) ? "" : forceSize);
                            sb.append("_");
                            sb.append(fontSize);
                            sb.append("_");
                            sb.append(indent);
                            sb.append("_");
                            sb.append(headingLevel);
                            sb.append(singleLine ? "single_line" : "multi_line");
                            sb.append("_");
                            sb.append(editorWidth);
                            String cacheKey = sb.toString();
                            ImageCell imageCell = (ImageCell) instance.renderSizes.get(cacheKey);
                            // Cells are built and measured once per key, then shared through
                            // AttachmentCache.renderSizes by every later build in any
                            // AttributedString.
                            if (imageCell == null) {
                                imageCell = new ImageCell(key);
                                imageCell.bitmap = null;
                                imageCell.width = width;
                                imageCell.height = height;
                                imageCell.caption = originalName;
                                imageCell.extra = size;
                                imageCell.state = 0;
                                imageCell.margin = indent;
                                imageCell.styleMode = headingLevel;
                                imageCell.sizeMode = forceSize;
                                imageCell.spanLength = fontSize;
                                imageCell.maxSize2 = editorWidth;
                                File variantFile = instance.getVariant(key, imageSize);
                                // A variant that exists but does not decode is deleted, and the
                                // cell keeps state 0 with no bitmap; a decoded one gets state 2
                                // only when its key is in attachKeys, read while holding that
                                // set's lock.
                                if (variantFile != null && variantFile.exists()) {
                                    imageCell.bitmap = BitmapFactory.decodeFile(variantFile.getAbsolutePath());
                                    if (imageCell.bitmap == null) {
                                        variantFile.delete();
                                    } else {
                                        boolean attached;
                                        synchronized (instance.attachKeys) {
                                            attached = instance.attachKeys.contains(key);
                                        }
                                        if (attached) {
                                            imageCell.state = 2;
                                        }
                                    }
                                } else if (variantFile == null || !"#".equals(variantFile.getAbsolutePath())) {
                                    imageCell.state = 1;
                                    imageCell.bitmap = null;
                                    if (!AttachmentCache.markNeedSync(key, originalName) || instance.missingKeys.contains(key)) {
                                        imageCell.state = -1;
                                    }
                                }
                                // measure runs after every field is set and before caching, so a
                                // cached cell always carries its measured size.
                                imageCell.measure();
                                instance.renderSizes.put(cacheKey, imageCell);
                            }
                            spanStore.setSpan(new ImageAttachmentSpan(imageCell), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            continue;
                        }
                        if ("1".equals(styledNode.attributes.get("link"))) {
                            String linkText = (String) styledNode.attributes.get("text");
                            String url = (String) styledNode.attributes.get("url");
                            String title = (String) styledNode.attributes.get("title");
                            String fontSizeText = (String) styledNode.attributes.get("font_size");
                            String dbName = Database.DB_NAME;
                            int fontSize = 0;
                            try {
                                fontSize = Integer.parseInt(fontSizeText);
                            } catch (Exception e) {
                            }
                            String indentText = (String) styledNode.attributes.get("para_left_indent");
                            int indent = 0;
                            try {
                                indent = Integer.parseInt(indentText);
                            } catch (Exception e) {
                            }
                            String headingText = (String) styledNode.attributes.get("heading_para_level");
                            int headingLevel = 0;
                            try {
                                headingLevel = Integer.parseInt(headingText);
                            } catch (Exception e) {
                            }
                            boolean orderedList = Database.parseFlag((String) styledNode.attributes.get("ordered_list"));
                            boolean singleLine = Database.parseFlag((String) styledNode.attributes.get("for_single_line"));
                            String editorWidthText = (String) styledNode.attributes.get("editor_width");
                            int editorWidth = 0;
                            try {
                                editorWidth = Integer.parseInt(editorWidthText);
                            } catch (Exception e) {
                            }
                            // Link cells share renderSizes with images and tables under keys
                            // prefixed "link_"; a null text, url or title counts as empty, so a
                            // null title and an empty title share one cell.
                            HashMap hashMap = AttachmentCache.getInstance().renderSizes;
                            StringBuilder sb = new StringBuilder("link_");
                            sb.append(linkText != null ? linkText : "");
                            sb.append("_");
                            sb.append(url != null ? url : "");
                            sb.append("_");
                            sb.append(title != null ? title : "");
                            sb.append("_");
                            sb.append(fontSize);
                            sb.append("_");
                            sb.append(indent);
                            sb.append("_");
                            sb.append(headingLevel);
                            sb.append("_");
                            sb.append(orderedList ? "1" : "0");
                            sb.append("_");
                            sb.append(singleLine ? "single_line" : "multi_line");
                            sb.append("_");
                            sb.append(editorWidth);
                            String cacheKey = sb.toString();
                            LinkCell linkCell = (LinkCell) hashMap.get(cacheKey);
                            if (linkCell == null) {
                                linkCell = new LinkCell("");
                                linkCell.text = linkText;
                                linkCell.href = url;
                                linkCell.title = title;
                                linkCell.indent = indent;
                                linkCell.styleMode = headingLevel;
                                linkCell.bold = orderedList;
                                linkCell.spanLength = fontSize;
                                linkCell.maxWidth = editorWidth;
                                linkCell.measure();
                                hashMap.put(cacheKey, linkCell);
                            }
                            spanStore.setSpan(new LabelSpan2(linkCell), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            continue;
                        }
                        if ("1".equals(styledNode.attributes.get("footnote"))) {
                            String footnoteText = (String) styledNode.attributes.get("text");
                            String fontSizeText = (String) styledNode.attributes.get("font_size");
                            String dbName = Database.DB_NAME;
                            int fontSize = 0;
                            try {
                                fontSize = Integer.parseInt(fontSizeText);
                            } catch (Exception e) {
                            }
                            String indentText = (String) styledNode.attributes.get("para_left_indent");
                            int indent = 0;
                            try {
                                indent = Integer.parseInt(indentText);
                            } catch (Exception e) {
                            }
                            String headingText = (String) styledNode.attributes.get("heading_para_level");
                            int headingLevel = 0;
                            try {
                                headingLevel = Integer.parseInt(headingText);
                            } catch (Exception e) {
                            }
                            boolean orderedList = Database.parseFlag((String) styledNode.attributes.get("ordered_list"));
                            boolean singleLine = Database.parseFlag((String) styledNode.attributes.get("for_single_line"));
                            String numberText = (String) styledNode.attributes.get("footnote_number");
                            int footnoteNumber = 0;
                            try {
                                footnoteNumber = Integer.parseInt(numberText);
                            } catch (Exception e) {
                            }
                            // The footnote embed comes from AttachmentCache.getFootnote with the
                            // number renumberFootnotes wrote; a fresh CountBadgeSpan wraps it on
                            // every build.
                            FootnoteEmbed footnote = AttachmentCache.getInstance().getFootnote(footnoteText, footnoteNumber, fontSize, indent, headingLevel, orderedList, singleLine);
                            CountBadgeSpan countBadgeSpan = new CountBadgeSpan();
                            countBadgeSpan.textPaint = null;
                            countBadgeSpan.source = footnote;
                            spanStore.setSpan(countBadgeSpan, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            continue;
                        }
                        if ("1".equals(styledNode.attributes.get("table"))) {
                            String tableText = (String) styledNode.attributes.get("table_text");
                            HashMap hashMap = AttachmentCache.getInstance().renderSizes;
                            // The whole table source is the key, so identical tables share one
                            // parsed and measured cell, and any change to table_text makes a new
                            // entry.
                            String cacheKey = "table_".concat(tableText != null ? tableText : "");
                            TableCell tableCell = (TableCell) hashMap.get(cacheKey);
                            if (tableCell == null) {
                                tableCell = new TableCell("");
                                tableCell.maxWidth = 0;
                                tableCell.key = tableText;
                                tableCell.model = new TableDocument(tableText);
                                tableCell.measure();
                                hashMap.put(cacheKey, tableCell);
                            }
                            spanStore.setSpan(new TableSpan(tableCell), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            continue;
                        }
                        if ("1".equals(styledNode.attributes.get("ai"))) {
                            String guid = (String) styledNode.attributes.get("guid");
                            String context = (String) styledNode.attributes.get("context");
                            boolean inUnorderedList = Database.parseFlag((String) styledNode.attributes.get("in_unorderlist"));
                            String indentText = (String) styledNode.attributes.get("para_left_indent");
                            int indent = 0;
                            try {
                                indent = Integer.parseInt(indentText);
                            } catch (Exception e) {
                            }
                            CategoryStore categoryStore = CategoryStore.getInstance();
                            HashMap aiCache = (HashMap) categoryStore.embeds;
                            // AI embeds are cached per guid in CategoryStore.embeds; parsing, the
                            // note check and the sync bookkeeping below run only on a miss, so a
                            // guid already in the map is reused as it is.
                            AiThinkingEmbed aiThinkingEmbed = (AiThinkingEmbed) aiCache.get(guid);
                            if (aiThinkingEmbed == null) {
                                aiThinkingEmbed = new AiThinkingEmbed(guid);
                                aiThinkingEmbed.query = null;
                                aiThinkingEmbed.summary = null;
                                aiThinkingEmbed.preview = null;
                                aiThinkingEmbed.headerHeight = 0;
                                aiThinkingEmbed.thinking = false;
                                aiThinkingEmbed.indent = 0;
                                // parse runs after the fields are reset and before thinking and
                                // indent are set, so the attribute values win over anything parse
                                // assigns to those two.
                                aiThinkingEmbed.parse(context);
                                aiThinkingEmbed.thinking = inUnorderedList;
                                aiThinkingEmbed.indent = indent;
                                String summary = aiThinkingEmbed.summary;
                                String dbName = Database.DB_NAME;
                                if (summary == null) {
                                    summary = "";
                                }
                                Note note = Database.getInstance().findNote(guid);
                                // When no note exists for the guid and the summary is empty, its
                                // ai row is flagged need_sync; the select and the insert or update
                                // run under the database lock so other holders of that lock cannot
                                // interleave.
                                if (note == null && TextUtils.isEmpty(summary)) {
                                    // Mark the entry for sync, creating it when missing
                                    Database database = Database.getInstance();
                                    DatabaseLock lock = database.lock;
                                    lock.lock();
                                    if (!database.query("SELECT need_sync FROM ai WHERE key = ?", new String[]{guid}).isEmpty()) {
                                        database.query("UPDATE ai SET need_sync = 1 WHERE key = ?", new String[]{guid});
                                    } else {
                                        database.query("INSERT INTO ai (key, need_sync, timestamp) values(?, 1, 0)", new String[]{guid});
                                    }
                                    lock.unlock();
                                } else if (note != null) {
                                    if (note.deleted) {
                                        CategoryStore.removeCategory(guid);
                                    } else if (note.pending) {
                                        ExecutorUtil.execute2("main", new androidx.browser.trusted.TrustedTaskRunnable(16, categoryStore, guid));
                                    } else if (note.dirty && categoryStore.ready) {
                                        ExecutorUtil.execute2("main", new PreferenceUpdateTask(3));
                                    }
                                }
                                aiThinkingEmbed.measure();
                                aiCache.put(guid, aiThinkingEmbed);
                            }
                            spanStore.setSpan(new StrikeTitleSpan(aiThinkingEmbed), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if ("1".equals(styledNode.attributes.get("ai_confirm"))) {
                            String guid = (String) styledNode.attributes.get("guid");
                            String context = (String) styledNode.attributes.get("context");
                            boolean inUnorderedList = Database.parseFlag((String) styledNode.attributes.get("in_unorderlist"));
                            String indentText = (String) styledNode.attributes.get("para_left_indent");
                            int indent = 0;
                            try {
                                indent = Integer.parseInt(indentText);
                            } catch (Exception e) {
                            }
                            // Confirm cards are cached per guid in CategoryStore.cards, apart from
                            // embeds, so one guid can hold both kinds.
                            HashMap confirmCache = (HashMap) CategoryStore.getInstance().cards;
                            AiCardEmbed aiCardEmbed = (AiCardEmbed) confirmCache.get(guid);
                            if (aiCardEmbed == null) {
                                aiCardEmbed = new AiCardEmbed(guid);
                                aiCardEmbed.loading = false;
                                aiCardEmbed.indent = 0;
                                aiCardEmbed.title = "";
                                aiCardEmbed.url = "";
                                aiCardEmbed.prompt = context;
                                // title and url stay empty strings unless context splits into at
                                // least one item; the label loses its newlines and tabs, so "a\nb"
                                // becomes "ab".
                                if (!TextUtils.isEmpty(context)) {
                                    ArrayList splitItems = CategoryStore.splitItems(aiCardEmbed.prompt);
                                    if (splitItems != null && !splitItems.isEmpty()) {
                                        aiCardEmbed.title = CategoryStore.formatList(splitItems);
                                        String extractLabel = CategoryStore.extractLabel(splitItems);
                                        if (!TextUtils.isEmpty(extractLabel)) {
                                            aiCardEmbed.url = extractLabel.replaceAll("[\n\t]", "");
                                        }
                                    }
                                }
                                aiCardEmbed.loading = inUnorderedList;
                                aiCardEmbed.indent = indent;
                                aiCardEmbed.measure();
                                confirmCache.put(guid, aiCardEmbed);
                            }
                            spanStore.setSpan(new LabelSpan(aiCardEmbed), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if ("1".equals(styledNode.attributes.get("nd"))) {
                            // The theme's flag colour is read at build time.
                            int flagColor = ThemeManager.getInstance().theme.placeholderTextColor();
                            spanStore.setSpan(new AccentColorSpan(flagColor), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            continue;
                        }
                    }
                    // Plain styling: each attribute below adds its own span over the same range,
                    // so one node can carry several.
                    if (type != null && type.endsWith("flag")) {
                        spanStore.setSpan(new FootnoteSpan(), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (!TextUtils.isEmpty(flag)) {
                        spanStore.setSpan(new TextData(flag), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // A colour of 0 means unset, so fully transparent black cannot be requested;
                    // linkFlag switches the background to ColorSpan instead of
                    // BackgroundColorSpan.
                    if (styledNode.backgroundColor != 0) {
                        if (!styledNode.linkFlag) {
                            spanStore.setSpan(new BackgroundColorSpan(styledNode.backgroundColor), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spanStore.setSpan(new ColorSpan(styledNode.backgroundColor), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    if (styledNode.foregroundColor != 0) {
                        spanStore.setSpan(new ForegroundColorSpan(styledNode.foregroundColor), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    typefaceBlock:
                    {
                        // An explicit typeface always wins; only with baseFlag do the settings
                        // fonts apply, trying italic, then bold, then regular, and the labelled
                        // break stops after the first one set. An italic node with no italic
                        // typeface loaded falls on to the bold check.
                        if (styledNode.typeface != null) {
                            spanStore.setSpan(new TypefaceSpan(styledNode.typeface), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (baseFlag) {
                            if (styledNode.italic) {
                                DisplaySettings.getInstance().loadFontTypeface();
                                if (DisplaySettings.getInstance().italicTypeface != null) {
                                    DisplaySettings.getInstance().loadFontTypeface();
                                    spanStore.setSpan(new TypefaceSpan(DisplaySettings.getInstance().italicTypeface), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break typefaceBlock;
                                }
                            }
                            if (styledNode.bold) {
                                DisplaySettings.getInstance().loadFontTypeface();
                                if (DisplaySettings.getInstance().boldTypeface != null) {
                                    DisplaySettings.getInstance().loadFontTypeface();
                                    spanStore.setSpan(new TypefaceSpan(DisplaySettings.getInstance().boldTypeface), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    break typefaceBlock;
                                }
                            }
                            DisplaySettings.getInstance().loadFontTypeface();
                            spanStore.setSpan(new TypefaceSpan(DisplaySettings.getInstance().typeface), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    // StyleSpan takes android.graphics.Typeface constants, where 2 is ITALIC and 1
                    // is BOLD; code text is also shown bold.
                    if (styledNode.italic) {
                        spanStore.setSpan(new StyleSpan(2), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (styledNode.bold || styledNode.codeFlag) {
                        spanStore.setSpan(new StyleSpan(1), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (styledNode.strikethrough) {
                        spanStore.setSpan(new StrikethroughSpan(), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // AbsoluteSizeSpan with dip true reads the size in density-independent pixels;
                    // without baseFlag an unsized node gets no size span.
                    if (styledNode.fontSize > 0) {
                        spanStore.setSpan(new AbsoluteSizeSpan(styledNode.fontSize, true), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (baseFlag) {
                        spanStore.setSpan(new AbsoluteSizeSpan(DisplaySettings.getInstance().fontSize, true), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        // Wraps the finished store for the caller; DisplayUtils.reset() runs after every build.
        NotifyingSpannableBuilder notifyingSpannableBuilder = new NotifyingSpannableBuilder(spanStore);
        DisplayUtils.reset();
        return notifyingSpannableBuilder;
    }

    /**
     * Looks only at spans covering offset 0, so an image counts only when its span starts at the
     * first character; whole-text spans never match.
     */
    public final StyledNode findImageSpan() {
        Iterator it = spansAt(0).iterator();
        while (it.hasNext()) {
            StyledNode styledNode = (StyledNode) it.next();
            if ("1".equals(styledNode.attributes.get("image"))) {
                return styledNode;
            }
        }
        return null;
    }

    /**
     * Same test as findImageSpan, returning only whether a match exists.
     */
    public final boolean hasImage() {
        Iterator it = spansAt(0).iterator();
        while (it.hasNext()) {
            if ("1".equals(((StyledNode) it.next()).attributes.get("image"))) {
                return true;
            }
        }
        return false;
    }

    // Removes every paragraph span
    public final void removeMarkedSpans() {
        ArrayList arrayList = this.spans;
        int size = arrayList.size();
        int index = 0;
        // Once the first paragraph span is found, the inner loop rescans from the front after each
        // removal, because removing shifts the indexes, and returns after a full pass finds none.
        while (index < size) {
            StyledNode styledNode = (StyledNode) arrayList.get(index);
            index++;
            if (styledNode.paragraph) {
                arrayList.remove(styledNode);
                restart:
                while (true) {
                    int remaining = arrayList.size();
                    int scan = 0;
                    while (scan < remaining) {
                        StyledNode other = (StyledNode) arrayList.get(scan);
                        scan++;
                        if (other.paragraph) {
                            arrayList.remove(other);
                            continue restart;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Writes footnote_number in list order starting at max(1, startNumber): a start of 0 or 1
     * gives 1, 2, 3. Caches are cleared only when some number actually changed, so a repeat call
     * with the same start keeps them.
     */
    public final void renumberFootnotes(int startNumber) {
        if (this.batchDepth > 0) {
            sortSpans(true);
        }
        int max = Math.max(1, startNumber);
        boolean z = false;
        Iterator it = this.spans.iterator();
        while (it.hasNext()) {
            StyledNode styledNode = (StyledNode) it.next();
            HashMap hashMap = styledNode.attributes;
            HashMap map = styledNode.attributes;
            if ("1".equals(hashMap.get("footnote"))) {
                String valueOf = String.valueOf(max);
                if (!valueOf.equals(map.get("footnote_number"))) {
                    map.put("footnote_number", valueOf);
                    z = true;
                }
                max++;
            }
        }
        if (z) {
            this.cachedWithTypefaces = null;
            this.cachedWithoutTypefaces = null;
        }
    }

    /**
     * Replaces removedLength characters at position with attributedString's text and spans.
     * Existing spans are adjusted first against the old offsets, the inserted spans are added
     * shifted by position, and the text is edited last. Iterating over a copy of the list lets the
     * loop add tails to and remove spans from the live list.
     */
    public final void replaceRange(AttributedString attributedString, int position, int removedLength) {
        StringBuilder insertedText = attributedString.text;
        ArrayList arrayList = this.spans;
        Iterator it = new ArrayList(arrayList).iterator();
        while (it.hasNext()) {
            StyledNode styledNode = (StyledNode) it.next();
            // Paragraph spans are pinned to start 0 and grow by the net change: length 20,
            // removing 3 and inserting 5 gives 22.
            if (styledNode.paragraph) {
                styledNode.start = 0;
                styledNode.length = insertedText.length() + (styledNode.length - removedLength);
                continue;
            }
            int spanStart = styledNode.start;
            // Whole-text spans need no adjustment since they follow the text length.
            if (spanStart <= 0 && styledNode.length <= 0) {
                continue;
            }
            // Spans starting before position: one ending before position stays as is, one ending
            // inside the removed range is cut at position, and one reaching past it keeps its head
            // and, when something remains, gains a tail.
            if (spanStart < position) {
                int spanLength = styledNode.length;
                int spanEnd = spanStart + spanLength;
                if (spanEnd < position) {
                    continue;
                }
                if (spanEnd < position + removedLength) {
                    styledNode.start = spanStart;
                    styledNode.length = position - spanStart;
                    continue;
                }
                int headLength = position - spanStart;
                styledNode.start = spanStart;
                styledNode.length = headLength;
                // The span reaches past the removed range: keep its tail after the inserted text
                if (spanLength - headLength - removedLength > 0) {
                    // Example: span 2..12, position 5, remove 3, insert 4: head 2..5, tail length
                    // 10 - 3 - 3 = 4 placed at 9, that is the old 8..12 moved by +1.
                    StyledNode tail = new StyledNode(styledNode);
                    tail.start = insertedText.length() + position;
                    tail.length = spanLength - styledNode.length - removedLength;
                    arrayList.add(tail);
                }
                continue;
            }
            // Spans starting at or after position: wholly inside the removed range they are
            // dropped, partly inside they lose the removed part and start right after the inserted
            // text, and beyond it they move by inserted minus removed. With nothing removed, a
            // span starting exactly at position moves past the insertion.
            int removedEnd = position + removedLength;
            if (spanStart < removedEnd) {
                if (spanStart + styledNode.length <= removedEnd) {
                    arrayList.remove(styledNode);
                    continue;
                }
                // Example: span 6..10, position 5, remove 3, insert 2: removedEnd 8, new length 4
                // - 2 = 2, start 7, so the surviving old 8..10 becomes 7..9.
                int newLength = styledNode.length - (removedEnd - spanStart);
                styledNode.start = insertedText.length() + position;
                styledNode.length = newLength;
                continue;
            }
            styledNode.start = insertedText.length() + (spanStart - removedLength);
        }
        Iterator it2 = attributedString.spans.iterator();
        while (it2.hasNext()) {
            StyledNode inserted = (StyledNode) it2.next();
            StyledNode copy = new StyledNode(inserted);
            int insertedStart = inserted.start;
            // A whole-text span of the inserted string covers just the inserted range; other spans
            // are offset by position. Only the new nodes get offsets, so attributedString's own
            // nodes keep theirs.
            if (insertedStart <= 0 && inserted.length <= 0) {
                copy.start = position;
                copy.length = insertedText.length();
            } else {
                copy.start = insertedStart + position;
                copy.length = inserted.length;
            }
            arrayList.add(copy);
        }
        sortSpans(false);
        String replacement = insertedText.toString();
        // The text edit uses the old offsets position..position+removedLength, which the span
        // arithmetic above also assumed.
        this.text.replace(position, removedLength + position, replacement);
        this.cachedWithTypefaces = null;
        this.cachedWithoutTypefaces = null;
    }

    /**
     * Gathers the whole run sequence first, then replays it last to first; the sink can stop the
     * replay by setting the shared result. With no spans nothing is emitted, not even a run for
     * the plain text.
     */
    public final void visitReverse(Sink sink) {
        ArrayList runs = new ArrayList();
        if (!visitRuns(new CollectingSink(runs))) {
            return;
        }
        CallbackResult callbackResult = new CallbackResult();
        for (int index = runs.size() - 1; index >= 0; index--) {
            sink.emit((StyledNode) runs.get(index), callbackResult);
            if (callbackResult.value) {
                return;
            }
        }
    }

    /**
     * force overrides an open batch: readers pass true, mutators pass false.
     */
    public final void sortSpans(boolean force) {
        if (this.batchDepth <= 0 || force) {
            this.spans.sort(new androidx.constraintlayout.core.utils.SortComparator(4));
        }
    }

    /**
     * Returns the cached build for the requested flag, building and storing it on a miss; each
     * flag has its own slot, and every mutator clears both.
     */
    public final NotifyingSpannableBuilder getSpannable(boolean baseFlag) {
        if (baseFlag) {
            NotifyingSpannableBuilder notifyingSpannableBuilder = this.cachedWithTypefaces;
            if (notifyingSpannableBuilder != null) {
                return notifyingSpannableBuilder;
            }
        }
        if (!baseFlag) {
            NotifyingSpannableBuilder notifyingSpannableBuilder2 = this.cachedWithoutTypefaces;
            if (notifyingSpannableBuilder2 != null) {
                return notifyingSpannableBuilder2;
            }
        }
        if (baseFlag) {
            NotifyingSpannableBuilder buildSpannable = buildSpannable(true);
            this.cachedWithTypefaces = buildSpannable;
            return buildSpannable;
        }
        NotifyingSpannableBuilder buildSpannable2 = buildSpannable(false);
        this.cachedWithoutTypefaces = buildSpannable2;
        return buildSpannable2;
    }

    /**
     * Copies start..start+length with the spans that overlap it, clipped and rebased to 0.
     * Whole-text spans are never carried over, since their end is at most 0. The early break
     * assumes the list is ordered by start. Example: span 2..8 with start 4, length 10 gives
     * relativeStart -2, clamped to 0, length min(6 - 2, 10 - 0) = 4, so 0..4.
     */
    public final AttributedString substring(int start, int length) {
        if (this.batchDepth > 0) {
            sortSpans(true);
        }
        int end = length + start;
        // StringBuilder.substring throws StringIndexOutOfBoundsException for a range outside the
        // text, before any span is read.
        AttributedString attributedString = new AttributedString(this.text.substring(start, end));
        Iterator it = this.spans.iterator();
        while (it.hasNext()) {
            StyledNode styledNode = (StyledNode) it.next();
            int spanStart = styledNode.start;
            if (styledNode.length + spanStart <= start) {
                continue;
            }
            if (spanStart >= end) {
                break;
            }
            StyledNode copy = new StyledNode(styledNode);
            int relativeStart = styledNode.start - start;
            int clampedStart = relativeStart < 0 ? 0 : relativeStart;
            copy.start = clampedStart;
            copy.length = Math.min(styledNode.length - (clampedStart - relativeStart), length - clampedStart);
            // addSpan re-sorts the new string's list after each copy, since the new string starts
            // with batchDepth 0.
            attributedString.addSpan(copy);
        }
        return attributedString;
    }

    @Override
    public final String toString() {
        // Debug dump: a header line, the text, then one line per span from StyledNode.toString.
        StringBuilder sb = new StringBuilder("AttributedString:\n");
        sb.append(this.text.toString());
        sb.append("\n");
        Iterator it = this.spans.iterator();
        while (it.hasNext()) {
            sb.append(((StyledNode) it.next()).toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * An empty text with no spans.
     */
    public AttributedString() {
        this("");
    }
}
