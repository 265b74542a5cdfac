package co.renbevio.android.editor;

import apiclient.ApiScheduleTask;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;

import co.renbevio.android.R;
import config.CategoryStore;
import export.PlainTextExporter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import app.renbevio.sheet.PrefsHelper;
import util.AttachmentCache;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.IntRef;

import app.editor.EditorListener;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import app.editor.TextEditorOps;

import app.markdown.AttributedString;
import app.markdown.FootnoteEmbed;
import markdown.MarkdownEngine;

import span.ActiveRangeSpan;
import app.span.BaseReplacementSpan;
import app.span.BaselineShiftSpan;
import app.span.FootnoteSpan;
import app.span.IndentSpan;
import app.span.LineHeightSpanner;
import span.MarkedRangeSpan;
import span.TrackedRangeSpan;

import app.editor2.Sheet;
import app.editor2.SheetStore;

/**
 * Editor view that keeps its own span model in content next to the widget's Editable; span edits
 * below are applied to both so they stay in step.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor
        extends EditText
        implements TextEditorOps
{
    /**
     * Held weakly, so the editor does not keep the listener alive; every call site checks get()
     * for null first.
     */
    public WeakReference listenerRef;
    public boolean autoContinue;
    public boolean textDirty;
    public boolean inBlockquote;
    public boolean blockquoteOpened;
    public boolean inLink;
    public boolean composingText;
    public boolean pendingText;
    public String lastText;
    public String savedText;
    public int cursorPosition;
    public boolean selectionLocked;
    public StringBuilder cellBuilder;
    public Sheet cacheEntry = null;
    public final HashMap styleOverrides = new HashMap<>();
    public final HashSet activeSpans = new HashSet<>();
    public TextPaint measurePaint = null;
    public Paint cursorPaint = null;
    public TextPaint textPaint = null;
    public TextPaint boldPaint = null;
    public Paint gridPaint = null;
    public Paint highlightPaint = null;
    public Paint codeBackgroundPaint = null;
    public Paint codePaint = null;
    public int saveCount = 0;
    public boolean readOnly = false;
    public boolean enabledFlag = false;
    public boolean batchEdit = false;
    public int headingHeight = 0;
    public boolean loadingContent = false;
    public boolean batching = false;
    public int expectedVersion = 0;
    public long lastEditTime = 0L;
    public boolean formatting = false;
    public boolean dragMode = false;
    public boolean autoLinking = false;
    public int cachedStart = -1;
    public int scrollOffset = 0;
    public boolean isPasting = false;
    public boolean scrollBlocked = false;
    public NotifyingSpannableBuilder content = null;
    public String contentCache = null;
    public BaselineShiftSpan layoutCache = null;
    public int batchDepth = 0;
    public final HashSet dirtySpanKeys = new HashSet<>();
    public BaseReplacementSpan activeSpan = null;
    public boolean ignoreInput = false;
    public final ApiScheduleTask undoManager;
    public boolean replacingText;
    public final ArrayList pendingSpans;
    public boolean cursorAtLineStart;
    public boolean aiInsertActive;
    public boolean aiInsertPending;
    public final ArrayList undoStack;
    public boolean isScrolling;
    public boolean hasSpanAtTouch;
    public final HashMap spanCache;
    public TextPaint italicPaint;
    public int trackedOffset;
    public final Timer blinkTimer;
    public boolean composing;
    public boolean autoSave;
    public boolean nestedEdit;
    public boolean touchActive;
    public boolean autoScroll;
    public final int defaultHeight;
    public final int codeColor;


    /**
     * True only when the caret's paragraph is an unordered-list item whose tag has no entry in
     * styleOverrides, and the paragraph just before it is also an unordered-list item at the same
     * or a deeper level.
     */
    public final boolean isInUnorderedList() {
        if (!isEditable()) {

            return false;
        }
        else if (isUnorderedListSelected()) {
            IndentSpan text = headingAt(get_selection_start());

            if (text != null) {
                String code = text.tag;
                if (code.endsWith("unorderlist") && !styleOverrides.containsKey(code)) {
                    // Local that shadows the field of the same name; here it holds the current
                    // item's level.
                    int cachedStart = text.level;
                    int start = content.getSpanStart(text);

                    if (start > 0) {
                        IndentSpan heading2 = headingAt(start - 1);
                        if (heading2 != null && heading2.tag.endsWith("unorderlist") && cachedStart <= heading2.level) {
                            return true;

                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * In batch edit the "small" style and headingHeight are used and outlineColor is ignored;
     * otherwise outlineColor is passed through.
     */
    public final AttributedString createTextBlock(String html, int leftPad, int rightPad, String style, String outlineWidth, int outlineColor) {
        AttributedString writeFb2;
        if (batchEdit) {
            writeFb2 = MarkdownEngine.getInstance().render(html, leftPad, rightPad, style, "small", 0, false, false, outlineWidth, false, true, headingHeight, 1);
        }
        else {
            MarkdownEngine pg = MarkdownEngine.getInstance();
            writeFb2 = pg.render(html, leftPad, rightPad, style, null, 0, false, true, outlineWidth, false, false, 0, outlineColor);
        }
        return writeFb2;
    }
    /**
     * Rebuilds only the spans that start exactly at offset. Does nothing when there is no Editable
     * or offset is outside content.
     */
    public final void refreshSpansAt(int offset) {
        Spannable raw = getEditableText();
        if (raw == null || offset < 0 || offset >= content.length()) {
            return;
        }
        int end = offset + 1;
        int cap = Math.min(end, content.length());
        LineHeightSpanner[] existingSpacers = content.getSpans(offset, cap, LineHeightSpanner.class);
        // Remove the old spacer from both texts so a stale one cannot outlive a changed paragraph
        // boundary.
        for (LineHeightSpanner spacer : existingSpacers) {
            if (content.getSpanStart(spacer) == offset) {
                content.removeSpan(spacer);
                raw.removeSpan(spacer);
            }
        }
        int paraEnd = findNextLineStart(offset, content);
        int spacing = MarkdownEngine.getInstance().paragraphSpacing;

        if (spacing > 0
                && offset > 0
                && paraEnd > offset) {
            int paraStart = findLineStart(offset - 1, content);

            // A spacer is added only when spacing is positive and the engine treats this paragraph
            // and the one before it as the same block boundary.
            if (MarkdownEngine.isSameBlockBoundary(
                    content.subSequence(offset, paraEnd).toString(),
                    content.subSequence(paraStart, offset).toString(), !batchEdit, false)) {
                LineHeightSpanner newSpacer = new LineHeightSpanner(spacing);
                // The spacer covers one character at most, for example offset 40 gives 40..41, or
                // less if the paragraph ends sooner.
                int spacerEnd = Math.min(end, paraEnd);
                content.setSpan(newSpacer, offset, spacerEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                raw.setSpan(newSpacer, offset, spacerEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        IndentSpan[] indentSpans = content.getSpans(offset, cap, IndentSpan.class);
        for (IndentSpan span : indentSpans) {
            if (content.getSpanStart(span) != offset) {
                continue;
            }
            // During a batch only the tag is recorded for later; the span is not copied onto the
            // Editable yet.
            if (batchDepth > 0) {
                dirtySpanKeys.add(span.tag);
                return;
            }
            // Only the first indent span that starts at offset is applied, stretched to the
            // paragraph end.
            raw.setSpan(span, offset, paraEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            activeSpans.add(span);
            return;
        }
    }

    /**
     * Asks adjustSelection whether the current selection would be moved. With no selection the
     * probe starts one character back, for example caret 10 gives start 9 and length 0. Returns
     * false at position 0 or below.
     */
    public final boolean canExpandSelection() {

        int selStart = get_selection_start();
        int start;
        if (selStart >= 0) {
            start = selStart;
        }
        else {

            start = cachedStart;
        }
        if (start <= 0) {
            return false;
        }
        int selEnd = get_selection_end();
        int offset;
        if (selEnd >= 0) {
            offset = selEnd;
        }
        else {
            offset = scrollOffset + start;
        }
        IntRef oldPos = new IntRef();
        IntRef oldLen = new IntRef();
        if (hasSelection()) {
            oldPos.value = start;
        }
        else {
            oldPos.value = start - 1;
        }
        int len = offset - start;

        // Here start and len are passed as the old selection, and oldPos and oldLen as the
        // proposed one.
        adjustSelection(start, len, oldPos, oldLen, true);
        return oldPos.value != start || oldLen.value != len;
    }

    public final String getPlainText() {

        return getTrimmedText(0, content.length());
    }

    /**
     * Acts only when the editor is read-only and not enabled.
     */
    public final void relayoutWhenNeeded() {
        if (readOnly && !enabledFlag) {
            autoScroll = true;
            reloadContent();
            requestLayout();
        }
    }

    /**
     * Any shift span from an earlier call is removed first, so at most one exists. A new one is
     * added only when sb matches content in length and ends with a newline.
     */
    public final void applyTrailingNewlineSpan(Editable sb) {
        {
            BaselineShiftSpan existingSpan = layoutCache;
            if (existingSpan != null) {
                sb.removeSpan(existingSpan);
                layoutCache = null;
            }
        }

        if (content == null || sb.length() != content.length()) {
            return;
        }
        {
            int shiftPx = MarkdownEngine.getInstance().paragraphSpacing;

            int eomPos = sb.length();
            if (shiftPx <= 0 || eomPos == 0) {
                return;
            }
            if (sb.charAt(eomPos - 1) != '\n') {
                return;
            }
            int paraStart = findLineStart(eomPos - 1, content);

            String trailingText = content.subSequence(paraStart, eomPos).toString();
            if (!MarkdownEngine.isSameBlockBoundary("", trailingText, !batchEdit, false)) {
                return;
            }

            layoutCache = new BaselineShiftSpan(shiftPx);
            // The span covers just the final newline.
            sb.setSpan(layoutCache, eomPos - 1, eomPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public final boolean hasTextAfterCursor() {
        return content != null && get_selection_end() < content.length();
    }

    /**
     * Returns "" when content is null or the range is invalid; end is clamped to the content
     * length.
     */
    public final String getTrimmedText(int start, int end) {
        String text = "";
        if (content != null) {
            int ownerlength = content.length();
            if (start >= 0 && start <= ownerlength && end >= start) {
                int stop = Math.min(end, ownerlength);
                String raw = content.subSequence(start, stop).toString();
                PlainTextExporter exporter = new PlainTextExporter();
                exporter.stripImages = true;

                // stripImages is turned back off even if process throws.
                try {
                    exporter.process(raw, "", null);
                }
                finally {
                    exporter.stripImages = false;
                }

                StringBuilder digest = exporter.output;

                if (digest != null) {
                    String value = digest.toString();
                    int left = 0;
                    int right = value.length();
                    // Trims by code point so surrogate pairs are never split; for example "  a
                    // b\n" becomes "a b".
                    while (left < right) {

                        int cc
                                = value.codePointAt(left);
                        if (!Character.isWhitespace(cc)) {

                            break;
                        }

                        left += Character.charCount(cc);
                    }
                    while (right > left) {
                        int cc = Character.codePointBefore(value, right);

                        if (!Character.isWhitespace(cc)) {

                            break;
                        }

                        right -= Character.charCount(cc);
                    }
                    text = value.substring(left, right);
                }
            }
        }
        return text;
    }

    /**
     * Registers the current sheet under its guid; a sheet with an empty guid is skipped, and the
     * same guid replaces an earlier entry.
     */
    public final void cacheCurrentSession() {

        if (!canCacheSession() || cacheEntry == null) {
            return;
        }

        {
            SheetStore cache = SheetStore.getInstance();
            Sheet sheet = cacheEntry;

            String guid;
            if (sheet != null) {
                guid = sheet.guid;
                if (!TextUtils.isEmpty(guid)) {
                    cache.pendingSheets.put(guid, sheet);

                }
            }
        }
    }
    /**
     * Does nothing unless a batch is open. The flags are cleared before the listener is told, so
     * the callback sees the finished state.
     */
    public final void finishPendingEdit() {

        if (batching) {

            expectedVersion++;
            batching = false;
            loadingContent = false;

            {

                updateCursorState();
                Reference ref = listenerRef;
                if (ref != null && ref.get() != null) {

                    ((EditorListener) listenerRef.get()).onCancel();
                }
            }
        }
    }
    /**
     * Keeps the same horizontal position on the next layout line; on the last line the offset
     * comes back unchanged.
     */
    public final int getNextLineOffset(int current) {

        int line = getLayout().getLineForOffset(current);
        if (line < getLayout().getLineCount() - 1) {

            int nextLine = line + 1;

            float xOffset2 = getLayout().getPrimaryHorizontal(current);

            current = getLayout().getOffsetForHorizontal(nextLine, xOffset2);

        }
        return current;
    }

    /**
     * Three paths: batch edit reparses the current text and keeps the selection; a sheet loads its
     * stored content; with no sheet the editor is emptied and disabled.
     */
    public final void reloadContent() {
        if (batchEdit) {
            finishPendingEdit();
            String raw = getTextContent();
            // Clamped so that 0 <= start <= end even when there is no selection.
            int start = Math.max(0, get_selection_start());
            int end = Math.max(start, get_selection_end());

            MarkdownEngine.getInstance().initStyles();

            resetState();

            setContent(start, end, raw, true);
        }
        else if (cacheEntry != null) {

            // When editable, storage must sync first; if it fails nothing is reloaded.
            if (!readOnly && !syncTextStorage()) {
                return;
            }

            AttributedString thumb;
            StringBuilder raw;

            finishPendingEdit();
            MarkdownEngine.getInstance().initStyles();
            resetState();

            lastEditTime++;
            if (!TextUtils.isEmpty(cacheEntry.getContent())) {
                loadingContent = true;

                { thumb = MarkdownEngine.getInstance().parse(cacheEntry.getContent()); }
                raw = thumb.text;

                content = thumb.getSpannable(false);

                if (readOnly) {
                    setText(content);
                }
                else {
                    // Very long notes are loaded through a separate path
                    if (raw.toString().length() >= 100000) {

                        // This early return leaves loadingContent set and skips the undo reset and
                        // the cursor update below.
                        loadLargeText(raw.toString());
                        return;
                    }
                    else {

                        setText(getStyledSlice(content.length()));
                    }
                }
                // Reset after setText so the loaded text is not an undo step.
                undoManager.reset();
                loadingContent = false;
            }
            else {
                clearText();
                content = new NotifyingSpannableBuilder();
            }
            if (readOnly) {

                setEnabled(enabledFlag);
            }
        }
        else {
            MarkdownEngine.getInstance().initStyles();

            resetState();

            lastEditTime++;
            clearText();
            content = new NotifyingSpannableBuilder();
            setEnabled(false);
        }
        updateCursorState();
    }
    /**
     * oldStart and oldEnd are the previous selection as start and length; start and end hold the
     * proposed start and length and are changed in place. Positions where findSpanAt,
     * isCollapsedAt or isEditableBoundary holds are treated as off-limits, and selection edges are
     * moved off them. Returns true when the proposal was changed.
     */
    public final boolean adjustSelection(int oldStart, int oldEnd, IntRef start, IntRef end, boolean insert) {
        if (content == null) {
            return false;
        }
        else {

            int editStart = start.value;
            int editEnd = end.value;

            boolean moved = true;
            if (!dragMode) {
                if (editEnd != 0) {
                    // The start is unchanged, so only the end is moving. When shrinking, the end
                    // steps back until it is free; if it reaches zero length it walks forward
                    // instead. When growing, it walks forward, stopping one before the last
                    // character.
                    if (oldStart == editStart) {

                        if (findSpanAt(editStart + editEnd, null, null)
                                || isCollapsedAt(start.value + end.value)
                                || isEditableBoundary(start.value + end.value)) {
                            if (oldEnd >= end.value) {

                                while (end.value > 0 && (findSpanAt(start.value + end.value, null, null)
                                        || isCollapsedAt(start.value + end.value)
                                        || isEditableBoundary(start.value + end.value))) {
                                    end.value--;
                                }
                                if (end.value == 0) {

                                    while (start.value + end.value < content.length() - 1 && (findSpanAt(start.value + end.value, null, null)
                                            || isCollapsedAt(start.value + end.value)
                                            || isEditableBoundary(start.value + end.value))) {
                                        end.value++;
                                    }
                                }
                            }
                            else {

                                while (start.value + end.value < content.length() - 1 && (findSpanAt(start.value + end.value, null, null)
                                        || isCollapsedAt(start.value + end.value)
                                        || isEditableBoundary(start.value + end.value))) {
                                    end.value++;
                                }
                            }
                        }
                        // Growing past the old length clears isPasting.
                        if (end.value > oldEnd) {

                            isPasting = false;
                        }
                    }
                    else if (oldStart > editStart && oldEnd > editEnd) {
                        // Absolute old end; the start walks forward and the length is recomputed
                        // so this end stays fixed.
                        int selectionEnd = oldEnd + oldStart;

                        if (findSpanAt(editStart, null, null)
                                || isCollapsedAt(start.value)
                                || isEditableBoundary(start.value)) {

                            while (start.value + end.value < content.length()
                                    && (findSpanAt(start.value, null, null)
                                    || isCollapsedAt(start.value)
                                    || isEditableBoundary(start.value))) {
                                start.value++;
                            }
                            // At least one step is forced, so the start never stays on the old
                            // start.
                            if (start.value == oldStart) {
                                start.value++;
                            }
                            end.value = selectionEnd - start.value;

                        }
                    }
                    else if (oldStart > editStart) {
                        IntRef startStart = new IntRef();
                        IntRef startEnd = new IntRef();
                        if (findSpanAt(editStart, startStart, startEnd)) {
                            // A one-character extension to the left keeps going left over every
                            // blocked position, and the length grows to match.
                            if (start.value == oldStart - 1 && end.value == oldEnd + 1) {
                                while (start.value > 0
                                        && (findSpanAt(start.value, null, null)
                                        || isCollapsedAt(start.value)
                                        || isEditableBoundary(start.value))) {
                                    start.value--;
                                    end.value++;
                                }
                            }
                            else if (start.value == startStart.value && end.value == startEnd.value) {

                                start.value = startStart.value + startEnd.value;
                                end.value = 0;
                            }
                        }
                        if (!insert) {
                            isPasting = true;
                        }
                    }
                }
                else {
                    // A caret on a blocked position: auto-linking pushes it forward and then back
                    // off collapsed positions; otherwise it moves back, and forward only if it
                    // reached 0.
                    if (findSpanAt(editStart, null, null)
                            || isCollapsedAt(start.value)
                            || isEditableBoundary(start.value)) {
                        if (autoLinking) {

                            while (start.value < content.length()
                                    && (findSpanAt(start.value, null, null)
                                    || isEditableBoundary(start.value))) {
                                start.value++;
                            }
                            for (; start.value > 0; start.value--) {

                                if (!isCollapsedAt(start.value)) {
                                    break;
                                }
                            }

                        }
                        else {
                            while (start.value > 0
                                    && (findSpanAt(start.value, null, null)
                                    || isCollapsedAt(start.value)
                                    || isEditableBoundary(start.value))) {
                                start.value--;
                            }
                            if (start.value == 0) {

                                while (start.value < content.length()
                                        && (findSpanAt(start.value, null, null)
                                        || isCollapsedAt(start.value)
                                        || isEditableBoundary(start.value))) {
                                    start.value++;
                                }
                            }
                        }

                    }
                }
            }
            if (!dragMode) {

                IntRef editInternalStart = new IntRef();
                IntRef editInternalEnd = new IntRef();
                // A range that starts inside a span gets its start moved to the span end, keeping
                // the same end position.
                if (findSpanAt(start.value, editInternalStart, editInternalEnd)) {
                    if (end.value > 0) {

                        // Move the start past the span while keeping the selection end
                        int selectionEnd = start.value + end.value;
                        start.value = editInternalStart.value + editInternalEnd.value;
                        end.value = selectionEnd - start.value;
                    }

                }

            }
            if (!scrollBlocked) {
                boolean editBlocked;
                int blockerPos = -1;
                int paragraphStart;
                int blockLength;
                RowColumnPair blockedRange;

                // The paragraph that holds the old start is checked for an active range span.
                if (oldStart < content.length() && (blockedRange

                        = getParagraphRange(oldStart)) != null) {
                    paragraphStart = blockedRange.row;

                    ArrayList spans =

                            DisplayUtils.findSpans(content, paragraphStart,
                                            paragraphStart + blockedRange.column, ActiveRangeSpan.class);

                    if (!spans.isEmpty()) {
                        ActiveRangeSpan span = (ActiveRangeSpan) spans.get(0);
                        blockerPos = content.getSpanStart(span);
                        blockLength = content.getSpanEnd(span) - blockerPos;
                        editBlocked = true;
                    }
                    else {
                        blockLength = 0;
                        editBlocked = false;
                    }
                }
                else {
                    paragraphStart = -1;
                    blockLength = 0;
                    editBlocked = false;
                }

                if (editBlocked) {
                    RowColumnPair lineRange = null;

                    int editStart2 = start.value;
                    int editEnd2 = end.value;
                    {
                        int lineStart = findLineStart(editStart2, content);
                        int lineEnd2 = findNextLineStart(editStart2 + editEnd2, content);
                        if (lineStart >= 0 && lineEnd2 >= 0) {
                            lineRange = new RowColumnPair(lineStart, lineEnd2 - lineStart);
                        }
                    }

                    // If the new selection leaves that paragraph or starts after the span's start,
                    // and this is not an insert, it collapses to a caret just after the span.
                    if ((lineRange != null && paragraphStart != lineRange.row
                            || start.value > blockerPos) && !insert) {
                        findBlockRange(blockerPos);
                        start.value = blockerPos + blockLength;
                        end.value = 0;
                    }
                }
            }
            if (start.value == editStart && end.value == editEnd) {
                moved = false;
            }
            // One-shot flag: cleared on every call, whatever path was taken.
            autoLinking = false;
            return moved;
        }
    }
    /**
     * Renumbers footnotes from index to the end, starting at size (at least 1). For example size 3
     * with footnotes 1, 4, 5 gives 3, 4, 5, and only the first is rebuilt. Skipped in batch edit.
     */
    public final void setSpanSizeFrom(int index, int size) {
        if (!batchEdit && content != null && index >= 0 && index < content.length()) {
            Editable spannable = getEditableText();
            boolean spanSizeChanged = false;

            ArrayList fn_spans =
                    DisplayUtils.findSpans(content, index, content.length(), FootnoteSpan.class);

            // Footnotes are renumbered in order, starting at the given number
            int newFnSize = Math.max(size, 1);
            for (Object item : fn_spans) {
                FootnoteSpan sp = (FootnoteSpan) item;
                int lineNumber = Math.max(newFnSize, 1);

                int currentLines = sp.source.lineCount;
                if (currentLines <= 0) {
                    currentLines = 1;
                }

                if (lineNumber != currentLines) {
                    AttachmentCache singleton = AttachmentCache.getInstance();

                    FootnoteEmbed au = sp.source;

                    sp.source = singleton.getFootnote(au.text, lineNumber, au.fontSizeOverride, au.reservedWidth, au.fontStyle, au.bold, au.monospace);

                    if (spannable != null) {

                        int spStart = spannable.getSpanStart(sp);
                        int spEnd = spannable.getSpanEnd(sp);
                        int spFlags = spannable.getSpanFlags(sp);
                        if (spStart >= 0 && spEnd >= spStart) {
                            // Removing and re-setting the span with the same range and flags makes
                            // the Editable report the change, so layout picks up the new size.
                            spannable.removeSpan(sp);
                            spannable.setSpan(sp, spStart, spEnd, spFlags);

                        }
                    }
                    spanSizeChanged = true;
                }
                newFnSize++;
            }
            if (spanSizeChanged) {

                requestLayout();
                invalidate();
            }
        }
    }
    /**
     * Returns false and shows a message when the text is refused. Whitespace-only text is refused
     * unless the flag for action is TRUE. Counts above 12600 are refused for every action, and
     * counts below 63 only for the four actions listed.
     */
    public final boolean validateAiInput(String text, String action, boolean isSelection) {
        CategoryStore store = CategoryStore.getInstance();
        HashMap dict = (HashMap) store.flags;
        if (!Boolean.TRUE.equals(dict.get(action))) {

            int inputStart = 0;

            int inputEnd = text.length();
            while (inputStart < inputEnd) {

                int cp = text.codePointAt(inputStart);

                if (!Character.isWhitespace(cp)) {

                    break;
                }

                inputStart += Character.charCount(cp);
            }
            while (inputEnd > inputStart) {

                int cp = Character.codePointBefore(text, inputEnd);

                if (!Character.isWhitespace(cp)) {

                    break;
                }

                inputEnd -= Character.charCount(cp);
            }

            if (TextUtils.isEmpty(text.substring(inputStart, inputEnd))) {
                Reference ref = listenerRef;

                if (ref != null && ref.get() != null) {

                    if (isSelection) {

                        ((EditorListener) listenerRef.get()).setItemChecked(R.string.ai_seltext_empty, true);
                    }

                    else {
                        ((EditorListener) listenerRef.get()).setItemChecked(R.string.ai_text_empty, true);

                    }

                }

                return false;
            }
        }

        IntRef inputByteCount = new IntRef();
        IntRef outputByteCount = new IntRef();

        PrefsHelper.measure(text, 12601, inputByteCount, outputByteCount);

        if (outputByteCount.value < 63
                && ("ai_review".equals(action) || "chat_shendu".equals(action) || "shorten".equals(action) || "summary".equals(action))) {

            Reference ref2 = listenerRef;
            if (ref2 != null && ref2.get() != null) {

                if (isSelection) {
                    ((EditorListener) listenerRef.get()).setItemChecked(R.string.ai_seltext_empty, true);

                }

                else {
                    ((EditorListener) listenerRef.get()).setItemChecked(R.string.ai_text_empty, true);


                }
            }
            return false;
        }
        else if (outputByteCount.value > 12600) {

            Reference ref = listenerRef;

            if (ref != null && ref.get() != null) {
                ((EditorListener) listenerRef.get()).setItemChecked(R.string.ai_text_too_large, true);
            }
            return false;
        }

        return true;
    }
    /**
     * Range of the first marked span at index, as start and length in row and column; null if
     * there is none.
     */
    public final RowColumnPair getSpanRangeAt(int index) {

        ArrayList parts =
                DisplayUtils.findSpans(content, index, index + 1, MarkedRangeSpan.class);
        if (parts.isEmpty()) {
            return null;
        }
        else {
            int start = content.getSpanStart(parts.get(0));

            int end = content.getSpanEnd(parts.get(0));

            return new RowColumnPair(start, end - start);
        }
    }
    /**
     * Does nothing for an invalid range or one past the Editable's end. A null text deletes the
     * range.
     */
    public final void replaceTextRange(int start, int end, String newText, boolean insert) {
        Editable editable = getEditableText();
        if (editable != null && isValidRange(start, end) && end <= editable.length()) {
            {
                String originalCode = Database.name;
            }

            if (newText == null) {
                newText = "";
            }
            setCursorVisible(false);
            formatting = true;
            super.setSelection(start, start);
            formatting = false;

            replacingText = true;

            // replacingText is cleared even if replace throws.
            try {
                editable.replace(start, end, newText);
            }
            finally {
                replacingText = false;
            }
            if (insert) {

                // The caret goes after the inserted text, clamped in case the Editable ended up
                // shorter.
                int newEnd = start + newText.length();

                if (newEnd > editable.length()) {
                    newEnd = editable.length();
                }
                setSafeSelection(newEnd, newEnd);

            }

            setCursorVisible(true);
        }
    }
    /**
     * Only the first active range span in the whole text is considered. It is returned, after
     * relinkSpans, when start lies inside it, both ends included; otherwise null.
     */
    public final RowColumnPair findBlockRange(int start) {

        SpannableStringBuilder paragraph = content;
        RowColumnPair lineRange;

        ArrayList lineSpans =
                DisplayUtils.findSpans(paragraph, 0, paragraph.length(), ActiveRangeSpan.class);
        if (lineSpans.isEmpty()) {

            lineRange = null;
        }
        else {
            int start2 = content.getSpanStart(lineSpans.get(0));

            int end2 = content.getSpanEnd(lineSpans.get(0));

            lineRange = new RowColumnPair(start2, end2 - start2);
        }
        if (lineRange != null && start >= lineRange.row && start <= lineRange.row + lineRange.column) {
            relinkSpans();
            return lineRange;
        }
        else {
            return null;
        }
    }

    public final RowColumnPair getSpanRangeOf(int index) {
        ArrayList parts =
                DisplayUtils.findSpans(content, index, index + 1, TrackedRangeSpan.class);

        if (parts.isEmpty()) {
            return null;
        }

        int start = content.getSpanStart(parts.get(0));

        int end = content.getSpanEnd(parts.get(0));
        return new RowColumnPair(start, end - start);
    }
    /**
     * range.row is the start and range.column the length; the caret ends up after the new text.
     */
    public final void replaceRange(String text, RowColumnPair range) {
        int start = range.row;
        int end = start + range.column;
        replaceTextRange(start, end, text, true);
    }

    public final void handleFormatAt(int index) {
        if (!isEditable()) {
            return;
        }
        applyHeading(index);
    }

}
