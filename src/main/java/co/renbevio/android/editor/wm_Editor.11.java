package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.EditText;

import app.apiclient.StringUtils;
import app.editor.EditorTask;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import app.editor.TextEditorOps;
import app.editor2.Sheet;
import app.span.BaseReplacementSpan;
import app.span.ExtraLineSpan;
import app.span.IndentSpan;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;

import m5.d;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public WeakReference listenerRef;
    public boolean autoContinue;
    public String pendingText;
    public int cursorPosition;
    public Sheet cacheEntry = null;
    public final HashMap spanCache3 = new HashMap();
    public final HashSet activeSpans = new HashSet();
    public Paint bulletPaint = null;
    public boolean batchEdit = false;
    public boolean ignoreChanges = false;
    public boolean formatting = false;
    public boolean applyingSpan = false;
    public boolean reformatting = false;
    public boolean autoLinking = false;
    public NotifyingSpannableBuilder content = null;
    public BaseReplacementSpan activeSpan = null;
    public boolean hasSpanAtTouch;
    public boolean aiInsertPending;
    public final ArrayList pendingSpans;
    public boolean batchEdit2;
    public final HashSet blockTypes;
    public final HashMap spanCache;
    public String lastRemovedType;
    public TextPaint measurePaint;
    public int blinkCount;
    public final Timer blinkTimer;
    public boolean aiInsertActive;
    public boolean isScrolling;
    public boolean dirty3;
    public final Object lock;
    public boolean skipNextBackspace;
    public final int dpThree;
    public final int defaultHeight;

    /**
     * Handles a backspace. It returns true when the key was consumed here, and false only when the
     * caret sits at offset 0 with no selection, so the default handling still runs.
     */
    public final boolean onBackspace() {
        int sel_start = get_selection_start();
        int safeStart = 0;

        // An invalid selection is only clamped into [0, content length] and the key is swallowed.
        // With no content the caret goes to 0.
        boolean isValidRange = isValidRange(sel_start, get_selection_end());
        if (!isValidRange) {
            SpannableStringBuilder spanStr = this.content;
            if (spanStr != null) {
                safeStart = Math.max(0, Math.min(sel_start, spanStr.length()));
            }
            setSafeSelection(safeStart, safeStart);
            return true;
        }

        // Whole text (at least 5 chars) selected while a listener is attached: handled by a task on "main"
        if (!batchEdit && !skipNextBackspace && hasSelection() && listenerRef != null &&
                listenerRef.get() != null) {
            // The selection is trimmed to block bounds before the whole-text test, so a selection
            // that only grows to cover everything after trimming still counts.
            trimSelectionToBlock(false, true);
            if (get_selection_start() == 0 && get_selection_end() == content.length() &&
                    content.length() >= 5) {
                ExecutorUtil.execute2("main", new EditorTask(this, 7));
                return true;
            }
        }

        // This is a one-shot flag. It only skips the check above for a single backspace.
        skipNextBackspace = false;

        RowColumnPair currentPos = currentPosition();
        int currentRow = currentPos.row;

        IndentSpan lineSpan = getHeadingAt(currentRow);

        int selStart = get_selection_start();
        // For a nested bullet (level > 0), the line content starts after the marker span. A caret
        // right after an indented marker therefore counts as being at the line start.
        int lineStart = currentRow;
        if (findSpanAt(currentRow, null, null) && lineSpan != null) {
            if (lineSpan.tag.endsWith("unorderlist") && lineSpan.level > 0) {
                RowColumnPair spanRange = getSpanRangeAt(currentRow);
                if (spanRange != null) {
                    lineStart = spanRange.row + spanRange.column;
                }
            }
        }

        // Caret at the start of the line content with no selection
        if (selStart == lineStart && !hasSelection()) {
            int prevRow = currentPos.row;
            if (prevRow > 0) {
                // The row value is a character offset, so row - 1 is the last character of the
                // previous line.
                IndentSpan prevLineSpan = getHeadingAt(prevRow - 1);
                if (prevLineSpan != null && prevLineSpan.tag.endsWith("unorderlist") && prevLineSpan.firstLine) {
                    ExtraLineSpan extraSpan = findSpanAtLine(currentPos.row - 1);
                    if (extraSpan != null) {
                        // The previous row is queried again after every removal, and the loop ends
                        // only once findSpanAtLine returns null for it.
                        do {
                            int spanStart = content.getSpanStart(extraSpan);
                            IndentSpan extraLineSpan = getHeadingAt(spanStart - 1);
                            if (extraLineSpan != null) {
                                removeSpan2(extraLineSpan);
                            }
                            extraSpan = findSpanAtLine(currentPos.row - 1);
                        } while (extraSpan != null);
                    }
                }
            }
        }

        boolean handledLineSpan = false;
        // This whole block, including the bracket-pair check, runs only on a line that carries an
        // IndentSpan, with the caret past column 0 and no selection.
        if (currentPos.column != 0 && !hasSelection() && lineSpan != null) {
            String tag = lineSpan.tag;
            int row = currentPos.row;
            // The row is the offset where the line starts, so this is the caret's distance into
            // the line.
            int column = selStart - row; // Column offset

            if (!tag.endsWith("unorderlist")) {
                if (tag.endsWith("orderedlist")) {
                    // Three characters is the shortest marker, "1. ".
                    if (column >= 3) {
                        // "1. "
                        String lineContent = content.subSequence(row, selStart).toString();
                        String extractedNum = StringUtils.slice(2, 0, lineContent);
                        // isDigitsOnly returns true for an empty string, so the isEmpty check is
                        // what rejects a missing number.
                        if (TextUtils.isDigitsOnly(extractedNum) && !TextUtils.isEmpty(extractedNum) && lineContent.endsWith(". ")) {
                            deleteRange(currentPos.row, currentPos.row + lineContent.length());
                            int newSelStart = selStart - lineContent.length();
                            setSafeSelection(newSelStart, newSelStart);
                            handledLineSpan = true;
                        }
                    }
                } else if (tag.endsWith("heading")) {
                    String headingContent = content.subSequence(currentPos.row, selStart).toString();
                    // Check for strings "# ", "## ", etc.
                    if (headingContent.equals("# ") || headingContent.equals("## ") || headingContent.equals("### ") || headingContent.equals("#### ") || headingContent.equals("##### ") || headingContent.equals("###### ")) {
                        // Backspace right after a bare marker removes the whole marker. For "## "
                        // at offset 10 with the caret at 13, range 10..13 is deleted and the caret
                        // moves to 10.
                        deleteRange(currentPos.row, currentPos.row + headingContent.length());
                        int newSelStart = selStart - headingContent.length();
                        setSafeSelection(newSelStart, newSelStart);
                        handledLineSpan = true;
                    }
                } else if (tag.endsWith("quote")) {
                    String quoteContent = content.subSequence(currentPos.row, selStart).toString();
                    // These markers must match exactly. Any text after the marker lets the
                    // ordinary delete below run instead.
                    if (quoteContent.equals("> ")) {
                        deleteRange(currentPos.row, currentPos.row + quoteContent.length());
                        int newSelStart = selStart - quoteContent.length();
                        setSafeSelection(newSelStart, newSelStart);
                        handledLineSpan = true;
                    }
                } else if (tag.endsWith("codeblock")) {
                    String codeContent = content.subSequence(currentPos.row, selStart).toString();
                    if (codeContent.equals("`` ")) {
                        deleteRange(currentPos.row, currentPos.row + codeContent.length());
                        int newSelStart = selStart - codeContent.length();
                        setSafeSelection(newSelStart, newSelStart);
                        handledLineSpan = true;
                    }
                } else if (tag.endsWith("commentblock")) {
                    String commentContent = content.subSequence(currentPos.row, selStart).toString();
                    if (commentContent.equals("%% ")) {
                        deleteRange(currentPos.row, currentPos.row + commentContent.length());
                        int newSelStart = selStart - commentContent.length();
                        setSafeSelection(newSelStart, newSelStart);
                        handledLineSpan = true;
                    }
                }
            } else {
                String listContent = content.subSequence(row, selStart).toString();

                // Skip leading tabs and spaces before the list marker
                int i = 0;
                int sLen = listContent.length();
                // Indentation is skipped only to find the marker. The delete below still covers
                // it, because it uses the full column.
                while (i < sLen && "\t ".contains(listContent.substring(i, i + 1))) {
                    i++;
                }
                String target = (i >= sLen) ? "" : listContent.substring(i);

                if (target.equals("* ") || target.equals("- ") || target.equals("+ ") || target.equals("\u2022 ")) {
                    // The block span is dropped before the text, so it does not outlive its
                    // marker.
                    if (blockTypes.contains(tag)) {
                        removeSpan2(lineSpan);
                    }
                    int deleteStart = row;
                    int deleteLength = column;

                    // An indented marker also takes the preceding line break
                    if (row > 0 && i > 0) {
                        if (content.charAt(row - 1) == '\n') {
                            deleteLength++;
                            deleteStart--;
                        }
                    }

                    deleteRange(deleteStart, deleteStart + deleteLength);
                    int newSelStart = selStart - deleteLength;
                    setSafeSelection(newSelStart, newSelStart);
                    handledLineSpan = true;
                }
            }

            // Remove an empty bracket pair around the caret
            if (!handledLineSpan && DisplaySettings.getInstance().completeQuotes && selStart < content.length() && selStart > 0) {
                String charBefore = content.subSequence(selStart - 1, selStart).toString();
                String charAfter = content.subSequence(selStart, selStart + 1).toString();

                boolean isMatch = charBefore.equals("(") && charAfter.equals(")")
                        || charBefore.equals("\uff08") && charAfter.equals("\uff09")
                        || charBefore.equals("{") && charAfter.equals("}")
                        || charBefore.equals("\u300c") && charAfter.equals("\u300d")
                        || charBefore.equals("[") && charAfter.equals("]")
                        || charBefore.equals("\u3010") && charAfter.equals("\u3011")
                        || charBefore.equals("<") && charAfter.equals(">")
                        || charBefore.equals("\u300a") && charAfter.equals("\u300b");

                if (isMatch) {
                    deleteRange(selStart - 1, selStart + 1);
                    setSafeSelection(selStart - 1, selStart - 1);
                    handledLineSpan = true;
                }
            }
        }

        if (handledLineSpan) {
            return true;
        }

        // Any selection is trimmed to block bounds before it is deleted.
        trimSelectionToBlock(false, false);

        if (hasSelection()) {
            deleteRange(get_selection_start(), get_selection_end());
            return true;
        }

        int curStart = get_selection_start();
        if (curStart > 0) {
            int charIndex = curStart - 1;
            // A replacement span before the caret is deleted as one unit, not one character at a
            // time.
            BaseReplacementSpan span = getSpanAt(charIndex);
            RowColumnPair spanRange = null;
            if (span != null) {
                int s = content.getSpanStart(span);
                int e = content.getSpanEnd(span);
                spanRange = new RowColumnPair(s, e - s);
            }

            if (spanRange != null) {
                // Delete the whole replacement span before the caret
                synchronized (lock) {
                    IndentSpan typeSpan = getHeadingAt(curStart);
                    while (typeSpan != null) {
                        lastRemovedType = typeSpan.tag;
                        content.removeSpan(typeSpan);
                        getEditableText().removeSpan(typeSpan);
                        activeSpans.remove(typeSpan);
                        typeSpan = getHeadingAt(curStart);
                    }
                    deleteRange(spanRange.row, spanRange.row + spanRange.column);
                }
                return true;
            } else {
                // Delete both halves of a surrogate pair
                if (Character.isLowSurrogate(content.charAt(curStart - 1)) && charIndex > 0) {
                    charIndex = curStart - 2;
                }

                if (replaceInBlock(charIndex, curStart, "")) {
                    synchronized (lock) {
                        IndentSpan typeSpan = getHeadingAt(curStart);
                        while (typeSpan != null) {
                            lastRemovedType = typeSpan.tag;
                            content.removeSpan(typeSpan);
                            getEditableText().removeSpan(typeSpan);
                            activeSpans.remove(typeSpan);
                            typeSpan = getHeadingAt(curStart);
                        }
                        deleteRange(charIndex, curStart);
                    }
                    return true;
                }
                // True either way, so the key is consumed even when replaceInBlock declines the
                // delete.
                return true;
            }
        }

        return handledLineSpan;
    }

    /**
     * Sets the heading level of every line the selection touches, using a prefix of level '#'
     * characters plus a space (level 3 gives "### ").
     */
    public final void applyHeading(int level) {
        int start = get_selection_start();
        int length = get_selection_end() - start;
        int lineStart = findLineStart(start, content);
        int lineEnd = findNextLineStart(start + length, content);
        RowColumnPair lineRange;
        // A negative bound from either lookup leaves the text untouched.
        if (lineStart >= 0 && lineEnd >= 0) {
            lineRange = new RowColumnPair(lineStart, lineEnd - lineStart);
        } else {
            lineRange = null;
        }
        if (lineRange != null) {
            StringBuilder prefixBuilder = new StringBuilder();

            for (int i = 0; i < level; ++i) {
                prefixBuilder.append("#");
            }

            prefixBuilder.append(" ");
            int rangeLength = lineRange.column;
            // An empty line, or one holding only "\n", just gets the prefix inserted at its start.
            if (rangeLength != 0 && (rangeLength != 1 || content.charAt(lineRange.row) != '\n')) {
                NotifyingSpannableBuilder text = content;
                int rangeStart = lineRange.row;
                ArrayList spans = DisplayUtils.getSpans(text, rangeStart, rangeStart + lineRange.column, IndentSpan.class);
                if (!spans.isEmpty()) {
                    Iterator spanIterator = spans.iterator();
                    boolean removedBlock = false;
                    while (spanIterator.hasNext()) {
                        IndentSpan span = (IndentSpan) spanIterator.next();
                        if (blockTypes.contains(span.tag)) {
                            removeSpan2(span);
                            if (!removedBlock) {
                                removedBlock = true;
                            }
                        }
                    }

                    // When any block-type span was removed, the conversion is handed to a task on
                    // "main", and no span is rewritten here.
                    if (removedBlock) {
                        ExecutorUtil.execute2("main", new app.editor.EditorLineRunnable(this, level, 3));
                    } else {
                        reformatting = true;
                        int selStart = get_selection_start();
                        int selEnd = get_selection_end();

                        // Starts are captured before any edit. Each replacement shifts later text
                        // by delta, so offset carries the sum. For example, after "- " (2 chars)
                        // becomes "### " (4), a start captured at 20 is looked up at 22.
                        ArrayList spanStarts = new ArrayList();
                        for (Iterator it = spans.iterator(); it.hasNext(); ) {
                            spanStarts.add(content.getSpanStart((IndentSpan) it.next()));
                        }

                        batchEdit2 = true;
                        Iterator startIterator = spanStarts.iterator();
                        int offset = 0;
                        int delta;

                        while (startIterator.hasNext()) {
                            int pos = ((Integer) startIterator.next()) + offset;
                            IndentSpan span = getHeadingAt(pos);
                            if (span == null) {
                                // If no span is found at a shifted start, the remaining lines are
                                // left as they are.
                                break;
                            }

                            String tag = span.tag;
                            int spanEnd = content.getSpanEnd(span);
                            applyingSpan = true;
                            if (tag.endsWith("sep")) {
                                // A separator span's text is replaced whole by the prefix.
                                replaceTextRange(pos, spanEnd, prefixBuilder.toString(), true);
                                delta = prefixBuilder.length() - (spanEnd - pos);
                                offset += delta;
                                // Selection bounds at or after the edit point move with the text,
                                // so the same characters stay selected.
                                if (pos <= selStart) {
                                    selStart += delta;
                                }

                                if (pos <= selEnd) {
                                    selEnd += delta;
                                }
                            } else {
                                RowColumnPair range;

                                if (tag.endsWith("heading")) {
                                    range = getSpanRangeAt(pos);
                                    if (range != null) {
                                        // A heading already at the requested level is left
                                        // unchanged and adds no delta.
                                        if (span.level != level) {
                                            replaceRange(prefixBuilder.toString(), range);
                                            delta = prefixBuilder.length() - range.column;
                                            offset += delta;
                                            if (pos <= selStart) {
                                                selStart += delta;
                                            }

                                            if (pos <= selEnd) {
                                                selEnd += delta;
                                            }
                                        }
                                    }
                                } else if (tag.endsWith("unorderlist")) {
                                    range = getSpanRangeAt(pos);
                                    if (range != null) {
                                        replaceRange(prefixBuilder.toString(), range);
                                        delta = prefixBuilder.length() - range.column;
                                        offset += delta;
                                        if (pos <= selStart) {
                                            selStart += delta;
                                        }

                                        if (pos <= selEnd) {
                                            selEnd += delta;
                                        }
                                    }
                                } else if (tag.endsWith("orderedlist")) {
                                    range = getSpanRangeOf(pos);
                                    if (range != null) {
                                        replaceRange(prefixBuilder.toString(), range);
                                        delta = prefixBuilder.length() - range.column;
                                        offset += delta;
                                        if (pos <= selStart) {
                                            selStart += delta;
                                        }

                                        if (pos <= selEnd) {
                                            selEnd += delta;
                                        }
                                    }
                                } else if (tag.endsWith("quote")) {
                                    range = getSpanRangeAt(pos);
                                    if (range != null) {
                                        replaceRange(prefixBuilder.toString(), range);
                                        delta = prefixBuilder.length() - range.column;
                                        offset += delta;
                                        if (pos <= selStart) {
                                            selStart += delta;
                                        }

                                        if (pos <= selEnd) {
                                            selEnd += delta;
                                        }
                                    }
                                } else if (tag.endsWith("codeblock")) {
                                    range = getSpanRangeAt(pos);
                                    if (range != null) {
                                        replaceRange(prefixBuilder.toString(), range);
                                        delta = prefixBuilder.length() - range.column;
                                        offset += delta;
                                        if (pos <= selStart) {
                                            selStart += delta;
                                        }

                                        if (pos <= selEnd) {
                                            selEnd += delta;
                                        }
                                    }
                                } else if (tag.endsWith("commentblock")) {
                                    range = getSpanRangeAt(pos);
                                    if (range != null) {
                                        replaceRange(prefixBuilder.toString(), range);
                                        delta = prefixBuilder.length() - range.column;
                                        offset += delta;
                                        if (pos <= selStart) {
                                            selStart += delta;
                                        }

                                        if (pos <= selEnd) {
                                            selEnd += delta;
                                        }
                                    }
                                } else {
                                    // Other tags keep their text, and the prefix is inserted in
                                    // front of it.
                                    replaceTextRange(pos, pos, prefixBuilder.toString(), true);
                                    delta = prefixBuilder.length();
                                    offset += delta;
                                    if (pos <= selStart) {
                                        selStart += delta;
                                    }

                                    if (pos <= selEnd) {
                                        selEnd += delta;
                                    }
                                }
                            }
                        }

                        // commitEdit runs while batchEdit2 is still set, and the adjusted
                        // selection is applied only after both flags are cleared.
                        reformatting = false;
                        commitEdit(lineRange);
                        batchEdit2 = false;
                        setSafeSelection(selStart, selEnd);
                        return;
                    }
                }
            } else {
                applyingSpan = true;
                replaceTextRange(lineRange.row, lineRange.row, prefixBuilder.toString(), true);
            }

        }
    }

    /**
     * Returns the line covering the given range, widened back to include the whole previous line.
     * With a previous line at (10, 5) and a line at (15, 7), the result is (10, 12). On the first
     * line the line range comes back alone, and it can be null.
     */
    public final RowColumnPair getLineRangeWithPrevious(RowColumnPair range) {
        int rangeEnd = range.row + range.column;
        int length = content.length();
        RowColumnPair previousLine = null;
        RowColumnPair lineRange;
        // A range reaching the end of the text is resolved from the last line, not through
        // mapRange.
        if (rangeEnd >= length) {
            int textLength = content.length();
            int lineStart = findLineStart(textLength, content);
            int lineEnd = findNextLineStart(textLength, content);
            if (lineStart >= 0 && lineEnd >= 0) {
                lineRange = new RowColumnPair(lineStart, lineEnd - lineStart);
            } else {
                lineRange = null;
            }
        } else {
            lineRange = mapRange(range);
        }

        if (lineRange != null && lineRange.row > 0 && content.length() > 0) {
            int previousPos = lineRange.row - 1;
            int previousStart = findLineStart(previousPos, content);
            int previousEnd = findNextLineStart(previousPos, content);
            if (previousStart >= 0 && previousEnd >= 0) {
                previousLine = new RowColumnPair(previousStart, previousEnd - previousStart);
            }

            if (previousLine != null) {
                // The two lines are adjacent, so their lengths add up.
                return new RowColumnPair(previousLine.row, previousLine.column + lineRange.column);
            }
        }

        return lineRange;
    }

    @Override
    public final void finalize() {
        if (d.b().e(this)) {
            d.b().l(this);
        }
    }
}
