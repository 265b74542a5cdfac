package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ActionMode;
import android.widget.EditText;

import common.EditorController;
import app.apiclient.StringUtils;
import editing.EditorHost;
import editing.EditorObserver;
import editing.EditorText;
import editing.InsertListItemTask;
import editing.PasteTask;
import editing.Range;
import footnote.FootnotePaste;
import app.editor2.Callback;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.regex.Pattern;
import markdown.Escaper;
import markdown.MarkdownLines;
import parsing.FootnoteParser;
import spans.BlockSpan;
import spans.BlockState;
import table.Table;
import table.TableInfo;
import util.SpanUtils;
import util.TextConstants;
import app.sync.ExecutorUtil;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements EditorHost {
    public WeakReference observerRef;
    public boolean needsRedraw;
    public boolean restoringState;
    public int lastLength;
    public int savedScroll;
    public TableInfo tableInfo = null;
    public final ArrayList changes = new ArrayList<>();
    public final ArrayList blockSpans = new ArrayList<>();
    public final HashMap spanCache = new HashMap<>();
    public Paint linePaint = null;
    public boolean measuring = false;
    public long contentVersion = 0L;
    public long contentStamp = 0L;
    public boolean composing = false;
    public boolean adjustingSelection = false;
    public boolean bulkEdit = false;
    public boolean pastePending = false;
    public EditorText content = null;
    public BlockState blockState = null;
    public boolean selectionChanged = false;
    public ActionMode actionMode = null;
    public final EditorController controller;
    public int pendingCount;
    public boolean layoutDirty;
    public final ArrayList observers;
    public boolean pasting;
    /**
     * Keys of collapsed blocks. An insert or multi-line paste that touches one expands it first
     * and repeats itself in a task posted to the main thread.
     */
    public final HashSet collapsedKeys;
    public TextPaint textPaint;
    public TextPaint hintPaint;
    public int caretLine;
    public final Timer timer;
    public boolean attached;
    public boolean focused;
    public boolean modified;
    public final int lineGap;
    public final int indentWidth;

    /**
     * Nothing happens unless editing is allowed and the block at position has key blockKey. From a
     * heading, the search moves forward one character at a time to the first unordered list block.
     */
    public final void insertListItem(int position, String itemText, String blockKey, int mode) {
        if (canEdit()) {
            BlockSpan span = blockAt(position);
            if (span != null && span.key.equals(blockKey)) {
                int spanEnd = content.getSpanEnd(span);
                if (blockKey.endsWith("heading")) {
                    while (span != null && !span.key.endsWith("unorderlist") && spanEnd < content.length()) {
                        spanEnd++;
                        span = blockAt(spanEnd);
                        spanEnd = content.getSpanEnd(span);
                    }
                }
                if (span != null) {
                    String key = span.key;
                    if (key.endsWith("unorderlist")) {
                        HashSet collapsed = this.collapsedKeys;
                        if (collapsed.contains(key)) {
                            // The list is collapsed: expand it first and insert afterwards.
                            expandBlock(span);
                            // The task gets the original arguments, so the whole search runs again
                            // on the expanded list.
                            ExecutorUtil.execute2("main", new InsertListItemTask(this, itemText, blockKey, position, mode));
                            return;
                        }
                        int level = span.level;
                        SpannableStringBuilder builder = content;
                        ArrayList list = SpanUtils.sortedSpans(builder, spanEnd, builder.length(), BlockSpan.class);
                        boolean empty = list.isEmpty();
                        int collapsedNext = 0;
                        int insertAt;
                        // Find the first following block that is not a deeper item of this list.
                        search: {
                            if (!empty) {
                                int size = list.size();
                                int index = 0;
                                while (index < size) {
                                    Object item = list.get(index);
                                    index++;
                                    BlockSpan next = (BlockSpan) item;
                                    insertAt = content.getSpanStart(next);
                                    // The first block that is not an unordered item, or is at the
                                    // same or a lower level, ends the list, and the item goes at
                                    // its start. If no such block exists, the item goes at the end
                                    // of the text.
                                    if (!next.key.endsWith("unorderlist") || next.level <= level) {
                                        break search;
                                    }
                                }
                            }
                            insertAt = -1;
                        }
                        int lookupAt;
                        String prefix;
                        // At the end of text without a final break, a "\n" goes first and lookupAt
                        // moves past it. This way the observer is given the new item's block, not
                        // the last old line.
                        if (insertAt < 0) {
                            insertAt = content.length();
                            if (!content.toString().endsWith("\n")) {
                                lookupAt = insertAt + 1;
                                prefix = "\n";
                            } else {
                                prefix = "";
                                lookupAt = insertAt;
                            }
                        } else {
                            prefix = "";
                            lookupAt = insertAt;
                        }
                        if (insertAt >= 0) {
                            if (insertAt < content.length()) {
                                BlockSpan next = blockAt(insertAt);
                                if (next != null && collapsed.contains(next.key)) {
                                    collapsedNext = 1;
                                }
                            }
                            selectRange(insertAt, insertAt);
                            bulkEdit = true;
                            // The item gets level + 1 tabs. For example, level 1 and "x" give
                            // "\t\t- x\n", after the prefix when one is needed.
                            String inserted = StringUtils.newBuilder(prefix).append(String.join("", Collections.nCopies(level + 1, "\t")))
                                    .append("- ").append(itemText).append("\n").toString();
                            replaceText(insertAt, insertAt, inserted, true);
                            // The block that was collapsed at insertAt now starts inserted.length
                            // later. Its key is added to the collapsed set so it stays collapsed.
                            if (collapsedNext != 0) {
                                BlockSpan next = blockAt(inserted.length() + insertAt);
                                if (next != null) {
                                    collapsed.add(next.key);
                                    refresh();
                                }
                            }
                            // The observer is held weakly and notified only while it is still
                            // reachable.
                            Reference reference = observerRef;
                            if (reference != null && reference.get() != null) {
                                BlockSpan added = blockAt(lookupAt);
                                if (added != null) {
                                    ((EditorObserver) observerRef.get()).onBlockAdded(content, added.key);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the selection as changed and closes the action mode when keepsActionMode rejects the
     * new start. It refreshes in every case.
     */
    public final void onSelectionUpdated() {
        if (!selectionChanged) {
            selectionChanged = true;
        }
        if (!keepsActionMode(get_selection_start())) {
            ActionMode mode = actionMode;
            if (mode != null) {
                mode.finish();
                actionMode = null;
            }
        }
        refresh();
    }

    /**
     * Trims or grows a non-empty selection so it lines up with marker blocks: lists, headings,
     * quotes, code and comment blocks. withMarker pulls the start back over the marker, and
     * followNext extends into the following block.
     */
    public final void extendSelectionOverBlocks(boolean followNext, boolean withMarker) {
        int start = get_selection_start();
        int end = get_selection_end();
        if (canExtendSelection(start, end) && start != end) {
            int length = end - start;
            if (start < content.length() && hasSelection()) {
                // A selection of more than one character that ends in "\n" on a list line loses
                // that break, so the next item is not taken along.
                if (content.subSequence(start, end).toString().endsWith("\n") && length > 1) {
                    BlockSpan span = blockAt(lineEnd(end, content));
                    if (span != null) {
                        String key = span.key;
                        if (key.endsWith("unorderlist") || key.endsWith("orderedlist")) {
                            // adjustingSelection is raised only around this selectRange. start,
                            // end and length are read back so later steps use the selection
                            // actually applied.
                            adjustingSelection = true;
                            end--;
                            selectRange(start, end);
                            adjustingSelection = false;
                            start = get_selection_start();
                            end = get_selection_end();
                            length = end - start;
                        }
                    }
                }
                Range block = blockRangeAt(start);
                if (block != null) {
                    BlockSpan span = blockAt(block.start);
                    if (span != null) {
                        String key = span.key;
                        if (key.endsWith("unorderlist") || key.endsWith("orderedlist") || key.endsWith("heading")
                                || key.endsWith("quote") || key.endsWith("codeblock") || key.endsWith("commentblock")) {
                            Range marker;
                            if (key.endsWith("orderedlist")) {
                                marker = orderedMarkerRange(block.start);
                            } else {
                                marker = markerRange(block.start);
                            }
                            if (marker != null) {
                                SpannableStringBuilder builder = content;
                                int blockStart = block.start;
                                int coversEnd;
                                // When the block text ends in "\n", reaching the character before
                                // the break counts as covering the block. For example, a block at
                                // 10 of length 8 is covered once end >= 17; without the final
                                // break it is covered once end >= 18.
                                if (builder.subSequence(blockStart, block.length + blockStart).toString().endsWith("\n")) {
                                    coversEnd = end >= block.start + block.length - 1 ? 1 : 0;
                                    if (followNext && end < content.length()) {
                                        BlockSpan next = blockAt(lineEnd(end, content));
                                        // A selection starting just after an unordered marker
                                        // takes in the '\n' at end when the next line is also an
                                        // unordered item.
                                        if (key.endsWith("unorderlist") && start == marker.start + marker.length
                                                && next != null && next.key.endsWith("unorderlist")
                                                && content.charAt(end) == '\n') {
                                            adjustingSelection = true;
                                            end++;
                                            selectRange(start, end);
                                            adjustingSelection = false;
                                            start = get_selection_start();
                                            end = get_selection_end();
                                            length = end - start;
                                        }
                                    }
                                } else {
                                    coversEnd = end >= block.start + block.length ? 1 : 0;
                                }
                                int markerStart = marker.start;
                                int markerLength = marker.length;
                                // withMarker moves the start back to the block start, and the end
                                // grows by the marker length. For example, with a marker of length
                                // 2 at 10, the selection 12..20 becomes 10..20.
                                if (start == markerStart + markerLength && coversEnd != 0) {
                                    if (withMarker) {
                                        adjustingSelection = true;
                                        int from = block.start;
                                        selectRange(from, length + from + markerLength);
                                        adjustingSelection = false;
                                        start = get_selection_start();
                                        end = get_selection_end();
                                        length = end - start;
                                    }
                                    if (followNext && end < content.length()) {
                                        BlockSpan next = blockAt(block.start + block.length);
                                        if (next != null) {
                                            String nextKey = next.key;
                                            if (nextKey.endsWith("unorderlist") || nextKey.endsWith("heading")
                                                    || nextKey.endsWith("quote") || nextKey.endsWith("codeblock")
                                                    || nextKey.endsWith("commentblock")) {
                                                // The end grows by the marker length, plus one when
                                                // the character at end is '\n'. Ordered lists are
                                                // not among the next blocks that extend it. If the
                                                // applied selection does not start at start, it is
                                                // reset to start..start + length.
                                                int extended = markerRange(block.start).length + length;
                                                selectRange(start,
                                                        (content.charAt(end) == '\n' ? extended + 1 : extended)
                                                        + start);
                                                if (get_selection_start() != start) {
                                                    adjustingSelection = true;
                                                    selectRange(start, length + start);
                                                    adjustingSelection = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pastes at the selection in the editor's markup. "+", "*" and "•" bullets become tab-indented
     * "- " items, tables become one "![tbl:" reference, and footnotes pass through placeholders.
     * Prefixes follow the quote, code or comment block at the caret.
     */
    public final void pasteText(String pasted, boolean escapeMarkdown) {
        // Nothing happens without a selection, or when both the selection and the pasted text are
        // empty. A null paste over a non-empty selection goes on as "" and replaces the selection.
        if (get_selection_start() < 0 || get_selection_start() == get_selection_end() && TextUtils.isEmpty(pasted)) {
            return;
        }
        String lineBreak = TextConstants.lineBreak;
        // CRLF is replaced before a lone CR, so one Windows break becomes one "\n", not two.
        String normalized = (pasted != null ? pasted : "").replace("\r\n", "\n").replace("\r", "\n");
        String body;
        int trailingNewline;
        // Only one trailing break is cut off. It is inserted after the main text rather than run
        // through the line rules. For example, "a\nb\n" is processed as the lines "a" and "b".
        if (normalized.endsWith("\n")) {
            body = StringUtils.dropLast(1, 0, normalized);
            trailingNewline = 1;
        } else {
            trailingNewline = 0;
            body = normalized;
        }
        // A limit of -1 keeps empty lines, including a last one: "a\n\n" gives the lines "a" and
        // "".
        String[] lines = body.split("\n", -1);
        boolean footnoteEditor = this instanceof wm_FootnoteEditor;
        FootnotePaste footnotes;
        // Footnotes are parsed only outside the footnote editor, only when escaping, and only when
        // the text holds both "[^" and "]:".
        if (!footnoteEditor && escapeMarkdown && body.contains("[^") && body.contains("]:")) {
            footnotes = FootnoteParser.parse(lines, new Callback(19), true);
        } else {
            footnotes = null;
        }
        int hasFootnotes = footnotes != null && !((ArrayList) footnotes.entries).isEmpty() ? 1 : 0;
        if (lines.length > 1) {
            int start = get_selection_start();
            int end = get_selection_end();
            EditorText text = content;
            ArrayList spans = SpanUtils.sortedSpans(text, lineStart(start, text), lineEnd(end, content), BlockSpan.class);
            // Only multi-line pastes look for collapsed blocks, over the full lines the selection
            // touches.
            if (!spans.isEmpty()) {
                int size = spans.size();
                int expanded = 0;
                int index = 0;
                while (index < size) {
                    Object item = spans.get(index);
                    index++;
                    BlockSpan span = (BlockSpan) item;
                    if (collapsedKeys.contains(span.key)) {
                        expandBlock(span);
                        if (expanded == 0) {
                            expanded = 1;
                        }
                    }
                }
                // Collapsed blocks were expanded; the paste is repeated once that is done.
                if (expanded != 0) {
                    EditorText current = content;
                    long version = contentVersion;
                    long stamp = this.contentStamp;
                    ExecutorUtil.execute2("main", new PasteTask(this, current, version, stamp, start, end, normalized, escapeMarkdown));
                    return;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        ArrayList cells = new ArrayList<>();
        BlockSpan lineSpan = blockAt(lineStart(get_selection_start(), content));
        int listLevel;
        int inQuote;
        int inComment;
        int inCode;
        // The block at the start of the caret line picks the mode: list level, quote, code or
        // comment. Any other block, or none, leaves all modes off with listLevel -1.
        if (lineSpan != null) {
            String key = lineSpan.key;
            if (key != null) {
                if (key.endsWith("unorderlist")) {
                    listLevel = lineSpan.level;
                    inCode = 0;
                    inQuote = 0;
                    inComment = 0;
                } else if (key.endsWith("quote")) {
                    inQuote = 1;
                    listLevel = -1;
                    inCode = 0;
                    inComment = 0;
                } else if (key.endsWith("codeblock")) {
                    inCode = 1;
                    listLevel = -1;
                    inQuote = 0;
                    inComment = 0;
                } else if (key.endsWith("commentblock")) {
                    inComment = 1;
                    listLevel = -1;
                    inCode = 0;
                    inQuote = 0;
                } else {
                    listLevel = -1;
                    inCode = 0;
                    inQuote = 0;
                    inComment = 0;
                }
            } else {
                listLevel = -1;
                inCode = 0;
                inQuote = 0;
                inComment = 0;
            }
        } else {
            listLevel = -1;
            inCode = 0;
            inQuote = 0;
            inComment = 0;
        }
        Table table = null;
        int lastIndent = -1;
        int emitted = 0;
        int skipBreak = 0;
        int depth = -1;
        int indentStep = -1;
        for (int index = 0; index < lines.length; index++) {
            // Footnote definition lines are left out; they are appended through the placeholders.
            if (hasFootnotes == 0 || !((HashSet) footnotes.definitionLines).contains(index)) {
                String line = lines[index];
                // No break goes before a line while a table is being collected, or right after a
                // dropped blank line. With footnotes the count of emitted lines decides instead of
                // the index, because skipped definition lines, even at index 0, must not leave
                // empty breaks.
                if ((hasFootnotes == 0 && index > 0 || hasFootnotes != 0 && emitted > 0) && table == null && skipBreak == 0) {
                    builder.append("\n");
                }
                emitted++;
                String nextLine;
                if (index < lines.length - 1) {
                    nextLine = lines[index + 1];
                } else {
                    nextLine = "";
                }
                String previousLine = index > 0 ? lines[index - 1] : "";
                if (!footnoteEditor) {
                    if (table == null) {
                        int startsTable;
                        ArrayList rowCells;
                        int columns;
                        // A table starts only at a row followed directly by a divider line. The
                        // header row fixes the column count: later rows lose extra cells and get
                        // "" for missing ones. Cells are always escaped, even when escapeMarkdown
                        // is false.
                        if (MarkdownLines.isTableRow(line) && MarkdownLines.isTableDivider(nextLine)
                                && !(rowCells = MarkdownLines.tableCells(line)).isEmpty()) {
                            columns = rowCells.size();
                            cells.clear();
                            cells.addAll(rowCells);
                            startsTable = 1;
                        } else {
                            startsTable = 0;
                            columns = 0;
                        }
                        if (startsTable != 0) {
                            table = new Table("");
                            table.hasHeader = true;
                            table.resize(1, columns);
                            for (int column = 0; column < columns; column++) {
                                if (column < cells.size()) {
                                    String cell = Escaper.escape((String) cells.get(column), true);
                                    if (hasFootnotes != 0) {
                                        cell = footnotes.mark(cell, false);
                                    }
                                    table.setCell(0, column, cell);
                                } else {
                                    table.setCell(0, column, "");
                                }
                            }
                        }
                        cells.clear();
                        if (table != null) {
                            skipBreak = 0;
                            continue;
                        }
                    } else {
                        if (MarkdownLines.isTableDivider(line)) {
                            skipBreak = 0;
                            continue;
                        }
                        boolean isRow = MarkdownLines.readTableRow(line, cells);
                        if (isRow) {
                            table.addRow();
                            for (int column = 0; column < table.columns; column++) {
                                if (column < cells.size()) {
                                    String cell = Escaper.escape((String) cells.get(column), true);
                                    if (hasFootnotes != 0) {
                                        cell = footnotes.mark(cell, false);
                                    }
                                    table.setCell(table.rows - 1, column, cell);
                                } else {
                                    table.setCell(table.rows - 1, column, "");
                                }
                            }
                        } else {
                            // The table ended: emit it as a table reference.
                            if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                                builder.append("\n");
                            }
                            builder.append("![tbl:");
                            builder.append(table.serialize());
                            builder.append("]\n");
                            table = null;
                            inCode = 0;
                            inQuote = 0;
                            inComment = 0;
                        }
                        cells.clear();
                        if (isRow) {
                            skipBreak = 0;
                            continue;
                        }
                    }
                }
                String text = MarkdownLines.normalize(line);
                if (hasFootnotes != 0 && inCode == 0) {
                    text = footnotes.mark(text, true);
                }
                // In a quote, code or comment block the caret line already carries the prefix. So
                // the first line drops its own prefix, and every later line gets one if it lacks
                // it. For example, "> a\nb" pasted into a quote becomes "a\n> b". Code lines are
                // never escaped.
                if (inQuote != 0) {
                    if (index == 0 && text.startsWith("> ")) {
                        if (escapeMarkdown) {
                            builder.append(Escaper.escape(text.substring(2), true));
                        } else {
                            builder.append(text.substring(2));
                        }
                    } else if (index > 0 && !text.startsWith("> ")) {
                        builder.append("> ");
                        if (escapeMarkdown) {
                            builder.append(Escaper.escape(text, true));
                        } else {
                            builder.append(text);
                        }
                    } else if (escapeMarkdown) {
                        builder.append(Escaper.escape(text, true));
                    } else {
                        builder.append(text);
                    }
                    lastIndent = -1;
                    skipBreak = 0;
                } else if (inCode != 0) {
                    if (index == 0 && text.startsWith("`` ")) {
                        builder.append(text.substring(3));
                    } else if (index > 0 && !text.startsWith("`` ")) {
                        builder.append("`` ");
                        builder.append(text);
                    } else {
                        builder.append(text);
                    }
                    lastIndent = -1;
                    skipBreak = 0;
                } else if (inComment == 0) {
                    int length = text.length();
                    int indent;
                    int next;
                    for (indent = 0; indent < length; indent = next) {
                        next = indent + 1;
                        if (!"\t ".contains(text.substring(indent, next))) {
                            break;
                        }
                    }
                    String rest;
                    if (indent >= length) {
                        rest = "";
                    } else {
                        rest = text.substring(indent);
                    }
                    if (rest.startsWith("- ") || rest.startsWith("+ ") || rest.startsWith("* ") || rest.startsWith("\u2022 ")) {
                        // List item: the nesting depth follows the change of indentation.
                        if (indent > lastIndent) {
                            // indentStep is learned on the second increase of indentation and sets
                            // how many columns make one level. For example, indents 0, 2, 6 and
                            // then 2 give depths 0, 1 and 2, and the last line drops (6 - 2) / 2 =
                            // 2 levels back to 0. Every dedent drops at least one level.
                            depth++;
                            if (indentStep < 0 && depth > 0) {
                                indentStep = indent - lastIndent;
                            }
                        } else if (indent < lastIndent) {
                            int steps;
                            if (indentStep <= 0 || (steps = (lastIndent - indent) / indentStep) < 1) {
                                steps = 1;
                            }
                            depth -= steps;
                        }
                        if (depth < 0) {
                            depth = 0;
                        }
                        if (depth > 0) {
                            for (int tab = 0; tab < depth; tab++) {
                                builder.append("\t");
                            }
                        }
                        builder.append("- ");
                        if (escapeMarkdown) {
                            builder.append(Escaper.escape(rest.substring(2), true));
                        } else {
                            builder.append(rest.substring(2));
                        }
                        // When pasting into a list line, depth continues from the caret line's
                        // level after the first item. A following deeper item then gets listLevel
                        // + 1 tabs.
                        if (index == 0 && listLevel >= 0) {
                            depth = listLevel;
                        }
                        skipBreak = 0;
                        lastIndent = indent;
                        continue;
                    }
                    int trimEnd = text.length();
                    int trimStart;
                    int codePointAt;
                    for (trimStart = 0; trimStart < trimEnd; trimStart += Character.charCount(codePointAt)) {
                        codePointAt = text.codePointAt(trimStart);
                        if (!Character.isWhitespace(codePointAt)) {
                            break;
                        }
                    }
                    int codePointBefore;
                    for (; trimEnd > trimStart; trimEnd -= Character.charCount(codePointBefore)) {
                        codePointBefore = Character.codePointBefore(text, trimEnd);
                        if (!Character.isWhitespace(codePointBefore)) {
                            break;
                        }
                    }
                    // A blank line between two list lines is dropped.
                    if (TextUtils.isEmpty(text.substring(trimStart, trimEnd)) && MarkdownLines.listMarkerIndex(previousLine) >= 0
                            && MarkdownLines.listMarkerIndex(nextLine) >= 0) {
                        // The break before this blank line was already written, so skipBreak keeps
                        // the next line from adding a second one. For example, "- a\n\n- b"
                        // becomes "- a\n- b".
                        lastIndent = -1;
                        skipBreak = 1;
                    } else {
                        if (escapeMarkdown) {
                            builder.append(Escaper.escape(text, true));
                        } else {
                            builder.append(text);
                        }
                        TextUtils.isEmpty(text);
                        lastIndent = -1;
                        skipBreak = 0;
                    }
                } else {
                    if (index == 0 && text.startsWith("%% ")) {
                        if (escapeMarkdown) {
                            builder.append(Escaper.escape(text.substring(3), true));
                        } else {
                            builder.append(text.substring(3));
                        }
                    } else if (index > 0 && !text.startsWith("%% ")) {
                        builder.append("%% ");
                        if (escapeMarkdown) {
                            builder.append(Escaper.escape(text, true));
                        } else {
                            builder.append(text);
                        }
                    } else if (escapeMarkdown) {
                        builder.append(Escaper.escape(text, true));
                    } else {
                        builder.append(text);
                    }
                    lastIndent = -1;
                    skipBreak = 0;
                }
                // Any line that is not a list item restarts nesting, so a list after it begins
                // again at depth 0. List lines continue before reaching here.
                depth = -1;
            }
        }
        // A table still open when the lines run out is emitted the same way.
        if (table != null) {
            if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                builder.append("\n");
            }
            builder.append("![tbl:");
            builder.append(table.serialize());
            builder.append("]\n");
        }
        // Pasting into a list line without a line break: the pasted list marker is dropped.
        if (!content.subSequence(get_selection_start(), get_selection_end()).toString().contains("\n") && lineSpan != null) {
            String key = lineSpan.key;
            if (key != null && key.endsWith("unorderlist")) {
                String result = builder.toString();
                Pattern pattern = MarkdownLines.LINE_PATTERN;
                int length = result.length();
                int indent;
                int next;
                // Only the leading tabs and spaces plus the two-character marker are removed. For
                // example, "\t- x\n- y" becomes "x\n- y".
                for (indent = 0; indent < length; indent = next) {
                    next = indent + 1;
                    if (!"\t ".contains(result.substring(indent, next))) {
                        break;
                    }
                }
                String rest;
                if (indent >= length) {
                    rest = "";
                } else {
                    rest = result.substring(indent);
                }
                if (!rest.startsWith("- ") && !rest.startsWith("+ ") && !rest.startsWith("* ") && !rest.startsWith("\u2022 ")) {
                    indent = -1;
                }
                if (indent >= 0) {
                    indent += 2;
                    builder.delete(0, indent);
                }
            }
        }
        // If the caret is mid-line outside quote, code and comment blocks, and the result starts
        // with block markup, a break goes first so the markup begins its own line. selectionStart
        // is read before the replace and later places the caret.
        int selectionStart = get_selection_start();
        if (selectionStart <= content.length() && selectionStart > 0 && content.charAt(selectionStart - 1) != '\n'
                && inQuote == 0 && inCode == 0 && inComment == 0) {
            String result = builder.toString();
            if (result.startsWith("# ") || result.startsWith("## ") || result.startsWith("### ") || result.startsWith("#### ")
                    || result.startsWith("##### ") || result.startsWith("###### ") || result.startsWith("> ")
                    || result.startsWith("`` ") || result.startsWith("%% ") || result.startsWith("- ") || result.startsWith("![tbl:")
                    || result.startsWith("![ait:") || result.startsWith("![aic:")) {
                builder.insert(0, "\n");
            }
        }
        if (hasFootnotes != 0) {
            // Replace the footnote placeholders with their markup.
            String result = builder.toString();
            ArrayList notes = (ArrayList) footnotes.notes;
            String separator = TextConstants.lineBreak;
            if (result == null) {
                result = "";
            }
            // Every occurrence of the placeholder for note index i is replaced by the markup of
            // note i.
            for (int index = 0; index < notes.size(); index++) {
                result = result.replace(StringUtils.wrap(index, "@@RENBEVIO_PASTE_FOOTNOTE_", "@@"), MarkdownLines.footnoteMarkup((String) notes.get(index)));
            }
            builder.setLength(0);
            builder.append(result);
        }
        // bulkEdit is set only for multi-line pastes, before the replace.
        if (lines.length > 1) {
            bulkEdit = true;
        }
        int insertedLength = builder.length();
        // pasting is true only during the replaceText calls below.
        this.pasting = true;
        replaceText(get_selection_start(), get_selection_end(), builder.toString(), true);
        // The trailing break goes right after the inserted text. For example, with selectionStart
        // 5 and 7 inserted characters, it goes at 12 and the caret ends at 13.
        if (trailingNewline != 0) {
            int caret = selectionStart + insertedLength;
            replaceText(caret, caret, "\n", true);
            insertedLength++;
        }
        this.pasting = false;
        pastePending = false;
        int caret = selectionStart + insertedLength;
        selectRange(caret, caret);
    }
}
