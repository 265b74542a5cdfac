package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.view.ActionMode;
import android.widget.EditText;

import app.editor.EditorActionModeCallback;
import app.editor.EditorSelectionRunnable;
import app.editor.EditorTask;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import app.editor.TextEditorOps;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import app.editor2.Sheet;
import app.span.BaseReplacementSpan;
import app.span.IndentSpan;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;

/**
 * EditText that keeps its own NotifyingSpannableBuilder in content alongside the widget's editable
 * text. Line formatting is held in IndentSpans, and the suffix of each span's tag (unorderlist,
 * orderedlist, quote, codeblock, commentblock, heading, sep) picks the behaviour. The lint
 * suppression is needed because this extends the platform EditText directly.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public WeakReference listenerRef;
    public boolean autoContinue;
    public String pendingText;
    public int cursorPosition;
    public Sheet cacheEntry = null;
    public final HashMap spanCache = new HashMap<>();
    public final HashMap spanLists = new HashMap<>();
    public final HashSet activeSpans = new HashSet<>();
    public Paint bulletPaint = null;
    public Paint cursorPaint = null;
    public int defaultHeight = 0;
    public boolean batchEdit = false;
    public boolean formatting = false;
    public boolean contentLoaded = false;
    public int cachedStart = -1;
    public int scrollOffset = 0;
    public boolean reformatting = false;
    public boolean applyingSpan = false;
    public int highlightMode = 0;
    public boolean isPasting = false;
    public NotifyingSpannableBuilder content = null;
    public ShapeDrawable cursorDrawable = null;
    public BaseReplacementSpan activeSpan = null;
    public ActionMode actionMode = null;
    public final EditorActionModeCallback actionCallback;
    public boolean aiInsertPending;
    public final ArrayList pendingSpans;
    public boolean batchUpdating;
    public final HashSet blockTypes;
    public String lastRemovedType;
    public TextPaint blockTextPaint;
    public int blinkCount;
    public final Timer blinkTimer;
    public boolean aiInsertActive;
    public boolean isScrolling;
    /**
     * handleBackspace holds this lock while it strips IndentSpans from content, the editable text
     * and activeSpans.
     */
    public final Object lock;
    /**
     * Skips the select-all check in handleBackspace once. It is cleared only when that method gets
     * past its early returns.
     */
    public boolean skipNextBackspace;
    public final int dpForty;
    public final int defaultPadding;

    // Returns true if the delete key press was fully handled here.
    public final boolean handleBackspace() {
        int selectionStart = get_selection_start();
        // An out-of-range selection is never edited. The cursor is clamped into [0,
        // content.length()] and the key counts as handled; for example, start 12 on a length-8
        // text becomes 8. If content is null, the cursor goes to 0.
        boolean validRange = isValidRange(selectionStart, get_selection_end());
        int clamped = 0;
        if (!validRange) {
            SpannableStringBuilder builder = content;
            if (builder != null) {
                clamped = Math.max(0, Math.min(selectionStart, builder.length()));
            }
            setSafeSelection(clamped, clamped);
            return true;
        }
        // With a bare cursor, removeListSpans gets the first chance to consume the key.
        if (!hasSelection() && removeListSpans()) {
            return true;
        }
        // The selection is trimmed first, so the full-range test sees the trimmed bounds. Only a
        // whole-text selection of at least 5 characters with a live listener is handed to the
        // posted task. Shorter texts fall through to the normal delete.
        if (!batchEdit && !skipNextBackspace && hasSelection()) {
            Reference reference = listenerRef;
            if (reference != null && reference.get() != null) {
                trimSelectionToBlock(false, true);
                if (get_selection_start() == 0 && get_selection_end() == content.length() && content.length() >= 5) {
                    ExecutorUtil.runOnThread("main", new EditorTask(this, 6));
                    return true;
                }
            }
        }
        skipNextBackspace = false;
        HashSet blockTypes = this.blockTypes;
        // Below, row is used as the line's start offset and column as its length, so row + column
        // is the offset just past the line. For example, row 10 and column 6 end the line at 16.
        RowColumnPair position = currentPosition();
        boolean handled;
        // A zero-length line range is never handled by the block rules and goes to the generic
        // path at the end.
        if (position.column != 0) {
            if (hasSelection()) {
                IndentSpan heading = getHeadingAt(position.row);
                // With an unorderlist line, selecting exactly one character that is '\n' sets
                // handled to true. Nothing is deleted, so the key is swallowed and the line break
                // stays.
                if (heading == null || !heading.tag.endsWith("unorderlist") || get_selection_end() - get_selection_start() != 1
                        || content.charAt(get_selection_start()) != '\n') {
                    handled = false;
                } else {
                    handled = true;
                }
            } else {
                IndentSpan heading = getHeadingAt(position.row);
                int cursor = get_selection_start();
                if (heading == null) {
                    handled = false;
                } else {
                    String tag = heading.tag;
                    if (tag.endsWith("unorderlist")) {
                        SpannableStringBuilder builder = content;
                        int lineStart = position.row;
                        // The merge applies only when the line ends in '\n' and the cursor sits on
                        // that '\n' (row + column - 1, e.g. 15 for row 10, column 6). Otherwise
                        // the generic path runs.
                        if (!builder.subSequence(lineStart, position.column + lineStart).toString().endsWith("\n")
                                || cursor != position.row + position.column - 1) {
                            handled = false;
                        } else {
                            if (blockTypes.contains(tag)) {
                                removeBlockSpan(heading);
                            }
                            int removeLength;
                            // If this line is the last one, there is no next line, so only the
                            // '\n' is removed.
                            if (position.row + position.column < content.length()) {
                                IndentSpan nextSpan = getHeadingAt(position.row + position.column);
                                String nextTag = nextSpan == null ? null : nextSpan.tag;
                                // If the next line is also an unorderlist item, its prefix goes
                                // with the '\n' and the two items merge. For example, a prefix
                                // length of 2 deletes 3 characters starting at the cursor.
                                if (nextTag != null && nextTag.endsWith("unorderlist")) {
                                    if (blockTypes.contains(nextSpan.tag)) {
                                        removeBlockSpan(nextSpan);
                                    }
                                    RowColumnPair nextRange = getSpanRangeAt(content.getSpanStart(nextSpan));
                                    if (nextRange != null) {
                                        int prefixLength = nextRange.column;
                                        if (prefixLength > 0) {
                                            // A zero prefix length still deletes just the '\n'.
                                            removeLength = prefixLength + 1;
                                        } else {
                                            removeLength = 1;
                                        }
                                    } else {
                                        removeLength = 1;
                                    }
                                } else {
                                    removeLength = 1;
                                }
                            } else {
                                removeLength = 1;
                            }
                            deleteRange(cursor, removeLength + cursor);
                            handled = true;
                        }
                    } else if (tag.endsWith("quote")) {
                        // Quote, codeblock and commentblock follow the same merge rule, but only
                        // when this is not the last line. The next line's prefix is removed only
                        // if that line has the same kind of tag. Unlike unorderlist, no block
                        // spans are removed first.
                        if (position.row + position.column < content.length()) {
                            int lineEnd = position.row + position.column;
                            if (lineEnd > 0 && content.charAt(lineEnd - 1) == '\n') {
                                int nextLineStart = position.row + position.column;
                                if (cursor == nextLineStart - 1) {
                                    IndentSpan nextSpan = getHeadingAt(nextLineStart);
                                    int removeLength;
                                    RowColumnPair nextRange;
                                    int prefixLength;
                                    if (nextSpan != null && nextSpan.tag.endsWith("quote")
                                            && (nextRange = getSpanRangeAt(content.getSpanStart(nextSpan))) != null && (prefixLength = nextRange.column) > 0) {
                                        removeLength = prefixLength + 1;
                                    } else {
                                        removeLength = 1;
                                    }
                                    deleteRange(cursor, removeLength + cursor);
                                    handled = true;
                                } else {
                                    handled = false;
                                }
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    } else if (tag.endsWith("codeblock")) {
                        if (position.row + position.column < content.length()) {
                            int lineEnd = position.row + position.column;
                            if (lineEnd > 0 && content.charAt(lineEnd - 1) == '\n') {
                                int nextLineStart = position.row + position.column;
                                if (cursor == nextLineStart - 1) {
                                    IndentSpan nextSpan = getHeadingAt(nextLineStart);
                                    int removeLength;
                                    RowColumnPair nextRange;
                                    int prefixLength;
                                    if (nextSpan != null && nextSpan.tag.endsWith("codeblock")
                                            && (nextRange = getSpanRangeAt(content.getSpanStart(nextSpan))) != null && (prefixLength = nextRange.column) > 0) {
                                        removeLength = prefixLength + 1;
                                    } else {
                                        removeLength = 1;
                                    }
                                    deleteRange(cursor, removeLength + cursor);
                                    handled = true;
                                } else {
                                    handled = false;
                                }
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    } else if (tag.endsWith("commentblock") && position.row + position.column < content.length()) {
                        int lineEnd = position.row + position.column;
                        if (lineEnd > 0 && content.charAt(lineEnd - 1) == '\n') {
                            int nextLineStart = position.row + position.column;
                            if (cursor == nextLineStart - 1) {
                                IndentSpan nextSpan = getHeadingAt(nextLineStart);
                                int removeLength;
                                RowColumnPair nextRange;
                                int prefixLength;
                                if (nextSpan != null && nextSpan.tag.endsWith("commentblock")
                                        && (nextRange = getSpanRangeAt(content.getSpanStart(nextSpan))) != null && (prefixLength = nextRange.column) > 0) {
                                    removeLength = prefixLength + 1;
                                } else {
                                    removeLength = 1;
                                }
                                deleteRange(cursor, removeLength + cursor);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                }
            }
        } else {
            handled = false;
        }
        // Generic path. After trimming, a remaining selection is deleted here and the key counts
        // as handled.
        if (!handled) {
            trimSelectionToBlock(true, false);
            if (hasSelection()) {
                deleteRange(get_selection_start(), get_selection_end());
                return true;
            }
            int cursor = get_selection_start();
            if (cursor >= 0) {
                synchronized (lock) {
                    // Removes every IndentSpan at the cursor, one per pass. The loop ends only
                    // because removing a span from content stops getHeadingAt from returning it.
                    // lastRemovedType keeps the tag of the last span removed.
                    for (IndentSpan span = getHeadingAt(cursor); span != null; span = getHeadingAt(cursor)) {
                        lastRemovedType = span.tag;
                        content.removeSpan(span);
                        // The span is dropped from content, the editable text and activeSpans, so
                        // none of the three keeps a reference to it.
                        getEditableText().removeSpan(span);
                        activeSpans.remove(span);
                    }
                }
                // Returns false, so the character itself is not deleted here.
                return handled;
            }
        }
        return handled;
    }

    // Turns the selected lines into an ordered list.
    public final void applyOrderedList() {
        // The selection is widened to whole lines. range.row is the first line's start and
        // range.column is the total length.
        int selectionStart = get_selection_start();
        int selectionLength = get_selection_end() - selectionStart;
        int lineStart = findLineStart(selectionStart, content);
        int lineEnd = findLineEnd(selectionStart + selectionLength, content);
        RowColumnPair range;
        if (lineStart >= 0 && lineEnd >= 0) {
            range = new RowColumnPair(lineStart, lineEnd - lineStart);
        } else {
            range = null;
        }
        if (range != null) {
            int rangeLength = range.column;
            // An empty range, or a lone "\n" line, gets "1. " inserted at its start (the else at
            // the bottom). A range with text converts its IndentSpans.
            if (rangeLength != 0 && (rangeLength != 1 || content.charAt(range.row) != '\n')) {
                NotifyingSpannableBuilder builder = content;
                int rangeStart = range.row;
                ArrayList list = DisplayUtils.spansInRange(builder, rangeStart, range.column + rangeStart, IndentSpan.class);
                if (!list.isEmpty()) {
                    int size = list.size();
                    int removed = 0;
                    int index = 0;
                    while (index < size) {
                        Object item = list.get(index);
                        index++;
                        IndentSpan span = (IndentSpan) item;
                        // If any span in the range has a tag in blockTypes, all such spans are
                        // removed, task 16 is posted and nothing is converted on this call.
                        if (blockTypes.contains(span.tag)) {
                            removeBlockSpan(span);
                            if (removed == 0) {
                                removed = 1;
                            }
                        }
                    }
                    if (removed != 0) {
                        ExecutorUtil.runOnThread("main", new EditorTask(this, 16));
                        return;
                    }
                    applyingSpan = true;
                    int newStart = get_selection_start();
                    int newEnd = get_selection_end();
                    // All span starts are captured before any edit. Each replacement shifts later
                    // text, and shift adds the running change to each recorded start before it is
                    // used.
                    ArrayList starts = new ArrayList<>();
                    int spanCount = list.size();
                    int spanIndex = 0;
                    while (spanIndex < spanCount) {
                        Object item = list.get(spanIndex);
                        spanIndex++;
                        IndentSpan span = (IndentSpan) item;
                        starts.add(Integer.valueOf(content.getSpanStart(span)));
                    }
                    batchUpdating = true;
                    int startCount = starts.size();
                    int shift = 0;
                    int startIndex = 0;
                    while (startIndex < startCount) {
                        Object item = starts.get(startIndex);
                        startIndex++;
                        int linePosition = ((Integer) item).intValue() + shift;
                        // A recorded start with no span left under it stops the loop. The
                        // remaining lines stay unconverted.
                        IndentSpan span = getHeadingAt(linePosition);
                        if (span == null) {
                            break;
                        }
                        String tag = span.tag;
                        int spanEnd = content.getSpanEnd(span);
                        reformatting = true;
                        int delta;
                        if (tag.endsWith("sep")) {
                            // A sep span's whole text is replaced by "1. ". For example, a
                            // 4-character span gives delta 3 - 4 = -1.
                            replaceTextRange(linePosition, spanEnd, "1. ", true);
                            delta = 3 - (spanEnd - linePosition);
                            shift += delta;
                            // The selection start moves only for lines at or before it. The
                            // selection end moves unless the line starts after it (the shared
                            // newEnd step below).
                            if (linePosition <= newStart) {
                                newStart += delta;
                            }
                            if (linePosition > newEnd) {
                                continue;
                            }
                        } else if (tag.endsWith("heading")) {
                            RowColumnPair prefix = getSpanRangeAt(linePosition);
                            if (prefix == null) {
                                continue;
                            }
                            // The existing prefix range is replaced by the literal "1. ". For
                            // example, a 2-character prefix gives delta +1. Every converted line
                            // gets the same "1. "; no numbering is done here.
                            replaceRange("1. ", prefix);
                            delta = 3 - prefix.column;
                            shift += delta;
                            if (linePosition <= newStart) {
                                newStart += delta;
                            }
                            if (linePosition > newEnd) {
                                continue;
                            }
                        } else if (tag.endsWith("unorderlist")) {
                            RowColumnPair prefix = getSpanRangeAt(linePosition);
                            if (prefix == null) {
                                continue;
                            }
                            replaceRange("1. ", prefix);
                            delta = 3 - prefix.column;
                            shift += delta;
                            if (linePosition <= newStart) {
                                newStart += delta;
                            }
                            if (linePosition > newEnd) {
                                continue;
                            }
                        } else {
                            // Lines already in an ordered list are left as they are and add
                            // nothing to shift.
                            if (tag.endsWith("orderedlist")) {
                                continue;
                            }
                            if (tag.endsWith("quote")) {
                                RowColumnPair prefix = getSpanRangeAt(linePosition);
                                if (prefix == null) {
                                    continue;
                                }
                                replaceRange("1. ", prefix);
                                delta = 3 - prefix.column;
                                shift += delta;
                                if (linePosition <= newStart) {
                                    newStart += delta;
                                }
                                if (linePosition > newEnd) {
                                    continue;
                                }
                            } else if (tag.endsWith("codeblock")) {
                                RowColumnPair prefix = getSpanRangeAt(linePosition);
                                if (prefix == null) {
                                    continue;
                                }
                                replaceRange("1. ", prefix);
                                delta = 3 - prefix.column;
                                shift += delta;
                                if (linePosition <= newStart) {
                                    newStart += delta;
                                }
                                if (linePosition > newEnd) {
                                    continue;
                                }
                            } else {
                                if (!tag.endsWith("commentblock")) {
                                    // Any other tag gets "1. " inserted before the line's text,
                                    // which is a straight +3 for shift and both selection ends.
                                    replaceTextRange(linePosition, linePosition, "1. ", true);
                                    shift += 3;
                                    if (linePosition <= newStart) {
                                        newStart += 3;
                                    }
                                    if (linePosition <= newEnd) {
                                        newEnd += 3;
                                    }
                                    continue;
                                }
                                RowColumnPair prefix = getSpanRangeAt(linePosition);
                                if (prefix == null) {
                                    continue;
                                }
                                replaceRange("1. ", prefix);
                                delta = 3 - prefix.column;
                                shift += delta;
                                if (linePosition <= newStart) {
                                    newStart += delta;
                                }
                                if (linePosition > newEnd) {
                                    continue;
                                }
                            }
                        }
                        newEnd += delta;
                    }
                    applyingSpan = false;
                    // applyingSpan is cleared before commitEdit, and batchUpdating only after it.
                    // The selection is set once, after the batch ends.
                    commitEdit(range);
                    batchUpdating = false;
                    setSafeSelection(newStart, newEnd);
                    return;
                }
            } else {
                reformatting = true;
                int rangeStart = range.row;
                replaceTextRange(rangeStart, rangeStart, "1. ", true);
            }
        }
    }

    // Turns the selected lines into an unordered list.
    public final void applyUnorderedList() {
        // Does nothing unless the editor is editable; applyOrderedList has no such check.
        if (isEditable()) {
            int selectionStart = get_selection_start();
            int selectionLength = get_selection_end() - selectionStart;
            int lineStart = findLineStart(selectionStart, content);
            int lineEnd = findLineEnd(selectionStart + selectionLength, content);
            RowColumnPair range;
            if (lineStart >= 0 && lineEnd >= 0) {
                range = new RowColumnPair(lineStart, lineEnd - lineStart);
            } else {
                range = null;
            }
            if (range != null) {
                int rangeLength = range.column;
                if (rangeLength != 0 && (rangeLength != 1 || content.charAt(range.row) != '\n')) {
                    NotifyingSpannableBuilder builder = content;
                    int rangeStart = range.row;
                    ArrayList list = DisplayUtils.spansInRange(builder, rangeStart, range.column + rangeStart, IndentSpan.class);
                    // Unlike applyOrderedList, block spans are not removed first. Quote, codeblock
                    // and commentblock prefixes are replaced directly.
                    if (!list.isEmpty()) {
                        applyingSpan = true;
                        int newStart = get_selection_start();
                        int newEnd = get_selection_end();
                        ArrayList starts = new ArrayList<>();
                        int size = list.size();
                        int index = 0;
                        while (index < size) {
                            Object item = list.get(index);
                            index++;
                            IndentSpan span = (IndentSpan) item;
                            starts.add(Integer.valueOf(content.getSpanStart(span)));
                        }
                        batchUpdating = true;
                        int startCount = starts.size();
                        int shift = 0;
                        int startIndex = 0;
                        // Same offset bookkeeping as applyOrderedList, with "- " (2 characters)
                        // instead of "1. ". For example, a 3-character prefix gives delta -1.
                        while (startIndex < startCount) {
                            Object item = starts.get(startIndex);
                            startIndex++;
                            int linePosition = ((Integer) item).intValue() + shift;
                            IndentSpan span = getHeadingAt(linePosition);
                            if (span == null) {
                                break;
                            }
                            String tag = span.tag;
                            int spanEnd = content.getSpanEnd(span);
                            reformatting = true;
                            int delta;
                            if (tag.endsWith("sep")) {
                                replaceTextRange(linePosition, spanEnd, "- ", true);
                                delta = 2 - (spanEnd - linePosition);
                                shift += delta;
                                if (linePosition <= newStart) {
                                    newStart += delta;
                                }
                                if (linePosition > newEnd) {
                                    continue;
                                }
                            } else if (tag.endsWith("heading")) {
                                RowColumnPair prefix = getSpanRangeAt(linePosition);
                                if (prefix == null) {
                                    continue;
                                }
                                replaceRange("- ", prefix);
                                delta = 2 - prefix.column;
                                shift += delta;
                                if (linePosition <= newStart) {
                                    newStart += delta;
                                }
                                if (linePosition > newEnd) {
                                    continue;
                                }
                            } else {
                                // Lines already in an unordered list are left as they are and add
                                // nothing to shift.
                                if (tag.endsWith("unorderlist")) {
                                    continue;
                                }
                                // The prefix range for ordered items comes from
                                // getOrderedListRangeAt, not getSpanRangeAt.
                                if (tag.endsWith("orderedlist")) {
                                    RowColumnPair prefix = getOrderedListRangeAt(linePosition);
                                    if (prefix == null) {
                                        continue;
                                    }
                                    replaceRange("- ", prefix);
                                    delta = 2 - prefix.column;
                                    shift += delta;
                                    if (linePosition <= newStart) {
                                        newStart += delta;
                                    }
                                    if (linePosition > newEnd) {
                                        continue;
                                    }
                                } else if (tag.endsWith("quote")) {
                                    RowColumnPair prefix = getSpanRangeAt(linePosition);
                                    if (prefix == null) {
                                        continue;
                                    }
                                    replaceRange("- ", prefix);
                                    delta = 2 - prefix.column;
                                    shift += delta;
                                    if (linePosition <= newStart) {
                                        newStart += delta;
                                    }
                                    if (linePosition > newEnd) {
                                        continue;
                                    }
                                } else if (tag.endsWith("codeblock")) {
                                    RowColumnPair prefix = getSpanRangeAt(linePosition);
                                    if (prefix == null) {
                                        continue;
                                    }
                                    replaceRange("- ", prefix);
                                    delta = 2 - prefix.column;
                                    shift += delta;
                                    if (linePosition <= newStart) {
                                        newStart += delta;
                                    }
                                    if (linePosition > newEnd) {
                                        continue;
                                    }
                                } else {
                                    if (!tag.endsWith("commentblock")) {
                                        replaceTextRange(linePosition, linePosition, "- ", true);
                                        shift += 2;
                                        if (linePosition <= newStart) {
                                            newStart += 2;
                                        }
                                        if (linePosition <= newEnd) {
                                            newEnd += 2;
                                        }
                                        continue;
                                    }
                                    RowColumnPair prefix = getSpanRangeAt(linePosition);
                                    if (prefix == null) {
                                        continue;
                                    }
                                    replaceRange("- ", prefix);
                                    delta = 2 - prefix.column;
                                    shift += delta;
                                    if (linePosition <= newStart) {
                                        newStart += delta;
                                    }
                                    if (linePosition > newEnd) {
                                        continue;
                                    }
                                }
                            }
                            newEnd += delta;
                        }
                        applyingSpan = false;
                        commitEdit(range);
                        batchUpdating = false;
                        setSafeSelection(newStart, newEnd);
                        return;
                    }
                } else {
                    reformatting = true;
                    int rangeStart = range.row;
                    replaceTextRange(rangeStart, rangeStart, "- ", true);
                }
            }
        }
    }

    /**
     * The selection anchor can lie after the cursor, so both accessors order the two values.
     * get_selection_start is never greater than get_selection_end.
     */
    public int get_selection_end() {
        return Math.max(getSelectionStart(), getSelectionEnd());
    }

    public int get_selection_start() {
        return Math.min(getSelectionStart(), getSelectionEnd());
    }

    // Highlights a block span selected exactly, or clears the block highlight.
    public final void updateHighlight(int start, int length) {
        // Stores the start and length of the latest selection; scrollOffset receives the length.
        this.cachedStart = start;
        scrollOffset = length;
        if (highlightMode != 0) {
            highlightMode = 0;
        }
        // On API 29 and above, a bare cursor with a cursorDrawable triggers a redraw.
        if (Build.VERSION.SDK_INT >= 29 && cursorDrawable != null && !hasSelection()) {
            invalidate();
        }
        int highlightColor = app.theme.ThemeManager.getInstance().theme.selectionOverlayColor();
        boolean blockSelected;
        if (length > 0) {
            BaseReplacementSpan span = getSpanAt(start);
            if (span != null) {
                int spanStart = content.getSpanStart(span);
                int spanEnd = content.getSpanEnd(span);
                // A block counts as selected only when the selection matches the span's bounds
                // exactly. A partial overlap takes the clearing path.
                if (spanStart == start && spanEnd == start + length) {
                    // activeSpan tracks the single hidden span. A different previous span is
                    // unhidden, and both get measured set. Reselecting the same span changes
                    // nothing.
                    span.hidden = true;
                    BaseReplacementSpan previous = activeSpan;
                    if (previous != span) {
                        if (previous != null) {
                            previous.hidden = false;
                            previous.measured = true;
                        }
                        activeSpan = span;
                        span.measured = true;
                    }
                    // The highlight colour follows the line's tag. Other tags keep the theme's
                    // general selection colour.
                    IndentSpan heading = getHeadingAt(start);
                    if (heading != null) {
                        String tag = heading.tag;
                        if (tag.endsWith("quote")) {
                            highlightColor = app.theme.ThemeManager.getInstance().theme.blockquoteBackgroundColor();
                        } else if (tag.endsWith("codeblock")) {
                            highlightColor = app.theme.ThemeManager.getInstance().theme.codeBlockBackgroundColor();
                        } else if (tag.endsWith("commentblock")) {
                            highlightColor = app.theme.ThemeManager.getInstance().theme.markGrayBackgroundColor();
                        }
                    }
                    blockSelected = true;
                } else {
                    blockSelected = false;
                }
            } else {
                blockSelected = false;
            }
        } else {
            blockSelected = false;
        }
        if (blockSelected) {
            setHighlightColor(highlightColor);
            // Any running action mode is finished before a new one starts, so only one is ever
            // open.
            ActionMode mode = actionMode;
            if (mode != null) {
                mode.finish();
                actionMode = null;
            }
            if (isOffsetVisible(get_selection_start()) && isEnabled()) {
                int selectionStart = get_selection_start();
                int selectionEnd = get_selection_end();
                // Type 1 is ActionMode.TYPE_FLOATING. The selection read just before is applied
                // again through super.setSelection afterwards.
                actionMode = startActionMode(actionCallback, 1);
                super.setSelection(selectionStart, selectionEnd);
            }
        } else {
            // Clearing path: unhides the active span, ends the action mode and posts task 5.
            BaseReplacementSpan previous = activeSpan;
            if (previous != null) {
                previous.hidden = false;
                previous.measured = true;
                activeSpan = null;
            }
            ActionMode mode = actionMode;
            if (mode != null) {
                mode.finish();
                actionMode = null;
            }
            ExecutorUtil.runOnThread("main", new EditorTask(this, 5));
        }
        // The paste flag lasts until the selection collapses to a bare cursor.
        if (isPasting && length == 0) {
            isPasting = false;
        }
        // Posted on both paths, with the block flag and the chosen colour.
        ExecutorUtil.runOnThread("main", new EditorSelectionRunnable(this, blockSelected, highlightColor, 0));
    }
}
