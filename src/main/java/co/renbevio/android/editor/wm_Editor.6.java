package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.ActionMode;
import android.widget.EditText;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import app.sync.DownloadState;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.Database;
import app.sync.EditorRepairTask;
import app.editor.EditorActionModeCallback;
import app.editor.EditorListener;
import app.editor.EditorTask;
import app.editor.RowColumnPair;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;

import app.markdown.MarkdownParser3;

import app.span.BaseReplacementSpan;
import app.span.TextData;
import app.span.IndentSpan;
import app.span.AccentColorSpan;
import app.span.CountBadgeSpan;

import app.editor2.Sheet;
import app.editor2.TableDocument;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public boolean aiInsertPending;
    public WeakReference listenerRef;
    public boolean inLink;
    public boolean inBlockquote;
    public boolean hasPendingEdit;
    public boolean aiInsertActive;
    public String currentWord;
    public int cursorPosition;
    public boolean isScrolling;
    public int anchorPosition;
    public TableDocument linkHandler;
    public Sheet cacheEntry = null;
    public final HashSet activeSpans = new HashSet<>();
    public TextPaint textPaint = null;
    public Bitmap bitmap = null;
    public Paint bulletPaint = null;
    public Paint backgroundPaint = null;
    public Paint cursorPaint = null;
    public int codeHeight = 0;
    public boolean readOnly = false;
    public boolean batchEdit = false;
    public boolean composing3 = false;
    public boolean batching = false;
    public long lastEditTime = 0L;
    public boolean ignoreChanges = false;
    public boolean hasFocusBlock = false;
    public boolean selectionDirty = false;
    public boolean layoutDirty = false;
    public boolean cursorAtLineStart = false;
    public int cachedStart = -1;
    public int scrollOffset = 0;
    public String lastKey = null;
    public boolean applyingSpan = false;
    public boolean reformatting = false;
    public int caretPosition = 0;
    public boolean drawing = false;
    public NotifyingSpannableBuilder content = null;
    public final EditorTask actionListener = new EditorTask(this, 4);
    public ActionMode actionMode = null;
    public final EditorActionModeCallback actionCallback;
    public int lastCursor;
    public String pendingText;
    public boolean renumbering;
    public boolean initialized;
    public final ArrayList pendingSpans;
    public boolean editing;
    public final HashSet blockTypes;
    public final HashMap spanCache;
    public String lastRemovedType;
    public TextPaint measurePaint;
    public final Timer blinkTimer;
    public boolean released;
    public boolean touchFromHandle;
    public boolean attachedToWindow;
    public boolean dirty3;
    public final Object lock;
    public KeyListener savedKeyListener;

    /**
     * Replaces the given range (or the current selection when it is null) with the text,
     * then re-applies the spans of the affected block and moves the caret behind the new text.
     */
    public final void replaceRange2(String text, RowColumnPair range) {
        if (batchEdit || !isEditable()) {
            return;
        }
        if (range == null) {
            if (get_selection_start() >= 0 && get_selection_end() >= 0) {
                range = new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start());
            } else {
                // Without a selection, cachedStart and scrollOffset serve as start and length. If
                // either is negative, nothing is replaced.
                if (cachedStart < 0 || scrollOffset < 0) return;
                range = new RowColumnPair(cachedStart, scrollOffset);
            }
        }
        SpannableStringBuilder builder = content;
        // row is the start and column the length. The whole range must lie inside the content
        // copy.
        if (builder == null || range.row < 0 || range.column < 0 || range.row + range.column > builder.length()) {
            return;
        }
        // For footnote replacements on top of an existing footnote badge: if the expanded
        // content matches what the badge already holds, snap the cursor past the badge and
        // skip the mutation entirely.
        String expanded = MarkdownParser3.expandNestedFootnotes(0, text);
        if (range.column > 0) {
            BaseReplacementSpan existingSpan = getSpanAt(range.row);
            if (existingSpan instanceof CountBadgeSpan) {
                CountBadgeSpan fnSpan = (CountBadgeSpan) existingSpan;
                int fnStart = content.getSpanStart(existingSpan);
                int fnEnd = content.getSpanEnd(existingSpan);
                // The skip applies only when the badge covers exactly the range being replaced.
                if (fnStart == range.row && fnEnd == range.row + range.column) {
                    String existingContent = fnSpan.source.text;
                    String defaultText = Database.defaultText;
                    // A null badge text compares as an empty string.
                    if (expanded.equals(existingContent == null ? "" : existingContent)) {
                        int caret = range.row + range.column;
                        setSafeSelection(caret, caret);
                        scrollToSelection(true);
                        return;
                    }
                }
            }
        }
        String encoded = MarkdownParser3.encodeFootnote(expanded);
        replaceRange(encoded, range);
        // Refresh the affected block
        RowColumnPair para = getParagraphRange(range.row);
        if (para != null) {
            int blockStart = para.row;
            int blockEnd = para.row + para.column;
            Editable editable = getEditableText();
            // The block must fit in both the view buffer and the content copy, as the two can
            // differ in length.
            if (editable != null && content != null && blockStart >= 0 && blockEnd > blockStart && blockEnd <= editable.length() && blockEnd <= content.length()) {
                // Drop the spans that the content no longer holds
                ArrayList<BaseReplacementSpan> oldSpans = DisplayUtils.getSpans(editable, blockStart, blockEnd, BaseReplacementSpan.class);
                for (BaseReplacementSpan span : oldSpans) {
                    // A span that is no longer attached to the content copy reports a start of -1,
                    // and is dropped from the view and from activeSpans.
                    if (content.getSpanStart(span) < 0) {
                        editable.removeSpan(span);
                        activeSpans.remove(span);
                    }
                }
                // Copy new spans from the content copy for the block
                ArrayList<BaseReplacementSpan> newSpans = DisplayUtils.getSpans(content, blockStart, blockEnd, BaseReplacementSpan.class);
                for (BaseReplacementSpan span : newSpans) {
                    int spanStart = content.getSpanStart(span);
                    int spanEnd = content.getSpanEnd(span);
                    if (spanStart >= blockStart && spanEnd <= blockEnd && spanEnd <= editable.length()) {
                        editable.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        activeSpans.add(span);
                    }
                }
                requestLayout();
                invalidate();
            }
        }
        // For example, a replacement at 10 with encoded text of length 7 leaves the caret at 17.
        int caret = range.row + encoded.length();
        setSafeSelection(caret, caret);
        scrollToSelection(true);
    }

    /**
     * Writes the visible text back to the sheet, first repairing the text storage when it
     * has diverged from the visible text.
     */
    public final boolean syncTextStorage() {
        // Returns true without waiting for a save when batching or when there is no sheet.
        if (batchEdit || cacheEntry == null) return true;

        // Repair is skipped while text is composed or batched, and before the sheet has loaded.
        if (!composing3 && !batching && content != null && cacheEntry.isLoaded()) {
            Editable editable = getEditableText();
            String expected = content.toString();
            String actual = editable != null ? editable.toString() : expected;
            // The visible text is taken as correct, and the storage is rebuilt from it.
            if (!TextUtils.equals(expected, actual)) {
                Log.e("wm_Editor", "Repairing editor text-storage divergence "
                        + "(visible length: " + actual.length()
                        + ", storage length: " + expected.length() + ")");
                rebuildTextStorage(actual);
            }
            // The sheet is written only when its content differs.
            if (!TextUtils.equals(actual, cacheEntry.getContent())) {
                cacheEntry.editContent(0, actual);
            }
        }

        return cacheEntry.waitForSave();
    }

    /**
     * Follows up a deletion: strips a heading prefix when needed, restores a paired delimiter
     * that was deleted next to the caret, and inserts the counterpart of the last typed opening character.
     */
    public final void handleBackspace() {
        // Clearing lastKey here keeps a stale key from pairing on the next deletion.
        if (!isValidRange(get_selection_start(), get_selection_end())) {
            lastKey = null;
            return;
        }
        int selectionStart = get_selection_start();
        boolean isHeading = false;
        int headingStart = -1;
        if (selectionStart < content.length()) {
            RowColumnPair range = getParagraphRange(selectionStart);
            if (range != null) {
                ArrayList<AccentColorSpan> spans = DisplayUtils.getSpans(content,
                        range.row, range.row + range.column, AccentColorSpan.class);
                if (!spans.isEmpty()) {
                    AccentColorSpan span = spans.get(0);
                    headingStart = content.getSpanStart(span);
                    content.getSpanEnd(span);
                    isHeading = true;
                }
            }
        }
        if (isHeading && headingStart > 0) {
            int before = headingStart - 1;
            ArrayList<TextData> sections = DisplayUtils.getSpans(content, before, before + 1, TextData.class);
            boolean hasDelimiter;
            if (!sections.isEmpty()) {
                String delimiter = sections.get(0).text;
                hasDelimiter = true;
            } else {
                hasDelimiter = false;
            }
            // When a heading has no delimiter before it, list spans are removed. The selection is
            // then restored, since removal can move it.
            if (!hasDelimiter) {
                int selStart = get_selection_start();
                int selEnd = get_selection_end();
                if (removeListSpans()) {
                    setSafeSelection(selStart, selEnd);
                }
            }
        }

        if (!hasSelection()) {
            boolean atLineStart = get_selection_start() == 0 || content.charAt(get_selection_start() - 1) == '\n';
            // This runs only with the caret at the end of a line or the text, and not at a line
            // start.
            if ((get_selection_start() >= content.length() || content.charAt(get_selection_start()) == '\n') && !atLineStart) {
                int cursorPos = get_selection_start();
                int previous = cursorPos - 1;
                if (previous >= 0) {
                    char deleted = content.charAt(previous);
                    // Restore a delimiter that lost its closing counterpart
                    ArrayList<TextData> spans = DisplayUtils.getSpans(content, previous, previous + 1, TextData.class);
                    String deletedText = null;
                    if (!spans.isEmpty()) {
                        deletedText = spans.get(0).text;
                    }
                    // A delimiter is kept only when it is "**", "*" or "`", or when it is "++",
                    // "~~" or "::" and the deleted character is not that delimiter's own
                    // character. Anything else, including no span, clears it.
                    if (deletedText == null || !"**".equals(deletedText) && !"*".equals(deletedText) && !"`".equals(deletedText)
                            && (!"++".equals(deletedText) || deleted == '+')
                            && (!"~~".equals(deletedText) || deleted == '~')
                            && (!"::".equals(deletedText) || deleted == ':')) {
                        deletedText = null;
                    }
                    if (deletedText != null) {
                        // The delimiter length is handed to applyTextChange through caretPosition,
                        // which uses it as the length of the range passed to createTextBlock and
                        // then resets it to 0.
                        caretPosition = deletedText.length();
                        reformatting = true;
                        lastCursor++;
                        replaceTextRange(get_selection_start(), get_selection_start(), deletedText, true);
                        lastCursor--;
                        reformatting = false;
                        RowColumnPair caretPos = new RowColumnPair(cursorPos, 0);
                        drawing = true;
                        commitEdit(caretPos);
                        drawing = false;
                        // The caret returns to where it was, leaving the restored delimiter after
                        // it.
                        setSafeSelection(cursorPos, cursorPos);
                    }
                }
            }

            // If the character before the caret is the opening character last typed, insert its closing counterpart.
            if (DisplaySettings.getInstance().completeQuotes && !TextUtils.isEmpty(lastKey)) {
                int cursorStart = get_selection_start();
                int previous = cursorStart - 1;
                if (previous >= 0) {
                    String typed = content.subSequence(previous, cursorStart).toString();
                    // Pairing happens only when the character before the caret is exactly the last
                    // typed key.
                    if (lastKey.equals(typed)) {
                        boolean insertBefore = false;
                        String closingChar;
                        if (typed.equals("(")) {
                            closingChar = ")";
                        } else if (typed.equals("\uff08")) {
                            closingChar = "\uff09";
                        } else if (typed.equals("\uff5b")) {
                            closingChar = "\uff5d";
                        } else if (typed.equals("{")) {
                            closingChar = "}";
                        } else if (typed.equals("\u300c")) {
                            closingChar = "\u300d";
                        } else if (typed.equals("[")) {
                            closingChar = "]";
                        } else if (typed.equals("\u3010")) {
                            closingChar = "\u3011";
                        } else if (typed.equals("\"")) {
                            closingChar = "\"";
                        } else if (typed.equals("\u201c")) {
                            closingChar = "\u201d";
                        } else if (typed.equals("\u201d")) {
                            closingChar = "\u201c";
                            insertBefore = true;
                        } else if (typed.equals("\u2018")) {
                            closingChar = "\u2019";
                        } else if (typed.equals("<")) {
                            closingChar = ">";
                        } else if (typed.equals("\u300a")) {
                            closingChar = "\u300b";
                        } else if (typed.equals("\uff3b")) {
                            closingChar = "\uff3d";
                        } else {
                            closingChar = null;
                        }
                        if (closingChar != null) {
                            lastKey = null;
                            reformatting = true;
                            drawing = true;
                            if (insertBefore) {
                                replaceTextRange(previous, previous, closingChar, true);
                            } else {
                                replaceTextRange(cursorStart, cursorStart, closingChar, true);
                            }
                            drawing = false;
                            reformatting = false;
                            commitEdit(new RowColumnPair(cursorStart, 0));
                            setSafeSelection(cursorStart, cursorStart);
                        }
                    }
                }
                // lastKey is cleared whether or not a pair was inserted, so each key pairs at most
                // once.
                lastKey = null;
            }
        }
    }

    /**
     * Inserts the image markup at the selection, or tells the listener that no image can be
     * inserted when the selection lies in a block.
     */
    public void insertImage(int width, String url, String alt, int height) {
        if (!isEditable()) return;
        if (!isSelectionInBlock()) {
            // Add the image url to the download queue
            DownloadState downloadState = DownloadState.getInstance();
            // The download queue is shared, so it is changed only under its lock.
            synchronized (downloadState.lock) {
                downloadState.pendingUrls.add(url);
            }

            // Figure out where to put it
            int start = get_selection_start();
            int end = get_selection_end();
            // With no selection, an empty text inserts at 0. Otherwise cachedStart and
            // scrollOffset serve as start and length.
            if (start < 0) {
                if (TextUtils.isEmpty(content)) {
                    start = 0;
                    end = 0;
                } else {
                    start = cachedStart;
                    end = scrollOffset + start;
                }
                if (start < 0) return;
            }

            // Insert the image markdown
            String imgCode = "![img:" + url + "?" + alt + "?" + width + "x" + height + "?"
                    + DisplaySettings.getInstance().getImageSize() + "]";
            replaceTextRange(start, end, imgCode, true);
            // The caret goes just past the inserted markup.
            int caret = imgCode.length() + start;
            setSafeSelection(caret, caret);
            scrollToSelection(true);
            return;
        }
        Reference reference = listenerRef;
        // The listener is only held weakly and may already be gone.
        if (reference != null && reference.get() != null) {
            ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.ai_no_image, true);
        }
    }

    /**
     * Re-parses the changed text into the content copy and re-applies the spans of the
     * lines around the change.
     */
    public final void applyTextChange(int start, int oldEnd, int newStart, int newEnd, int applyTo) {
        synchronized (lock) {
            IndentSpan currentSpan = getHeadingAt(start);

            // The text parsed is read from the view between newStart and newEnd, not from the
            // content copy.
            String oldText = getEditableText().subSequence(newStart, newEnd).toString();
            RowColumnPair range = null;
            String parentTag;
            int parentStart;
            if (start > 0 && (parentStart = findLineStart(start - 1, content)) >= 0) {
                parentTag = content.subSequence(parentStart, start).toString();
            } else {
                parentTag = null;
            }

            // One trailing newline is ignored, so "a\n" counts as a single line and "a\nb" as
            // multi-line.
            boolean isMultiLine = oldText.endsWith("\n") ? oldText.substring(0, oldText.length() - 1).contains("\n") : oldText.contains("\n");
            boolean wasDirty = dirty3;
            String parentTagRemoved;
            if (wasDirty && currentSpan != null) {
                parentTagRemoved = currentSpan.tag;
            } else if (!isMultiLine && !applyingSpan && currentSpan != null) {
                parentTagRemoved = currentSpan.tag;
            } else {
                parentTagRemoved = lastRemovedType;
            }
            // lastRemovedType, applyingSpan and dirty3 hold for one change only and are reset
            // here.
            lastRemovedType = null;
            applyingSpan = false;
            if (wasDirty) {
                dirty3 = false;
            }

            Editable editable = getEditableText();
            ArrayList<AccentColorSpan> accents = DisplayUtils.getSpans(editable, 0, editable.length(), AccentColorSpan.class);
            RowColumnPair accentRange = null;
            if (!accents.isEmpty()) {
                int accStart = editable.getSpanStart(accents.get(0));
                int accEnd = editable.getSpanEnd(accents.get(0));
                // An accent span starting at 0 yields no range. Otherwise the range is made
                // relative to newStart.
                if (accStart > 0) {
                    accentRange = new RowColumnPair(accStart, accEnd - accStart);
                }
            }
            if (accentRange != null) {
                range = new RowColumnPair(accentRange.row - newStart, accentRange.column);
            }

            // A pending caretPosition (set by handleBackspace) overrides any accent range. The
            // range then becomes relative to start, with caretPosition as its length.
            if (caretPosition > 0) {
                if (range != null) {
                    relinkSpans();
                }
                range = new RowColumnPair(applyTo - start, caretPosition);
                caretPosition = 0;
            }
            if (range == null) {
                // (-1, 0) stands for no range.
                range = new RowColumnPair(-1, 0);
            }

            ArrayList<CountBadgeSpan> prevAnchors = new ArrayList<>();
            if (!batchEdit && oldEnd > start) {
                prevAnchors = DisplayUtils.getSpans(content, start, oldEnd, CountBadgeSpan.class);
            }
            int prevAnchorSize = prevAnchors.size();
            int firstNumber;
            // Numbering starts at 1 when the old range has no badge or its first count is not
            // positive.
            if (prevAnchorSize <= 0 || (firstNumber = prevAnchors.get(0).source.count) <= 0) {
                firstNumber = 1;
            }
            // A footnote newly typed after the first character, with no badge in the old range, is
            // numbered after all badges before it. For example, 3 badges before start and
            // firstNumber 1 give number 4.
            int anchorNumber = !batchEdit && prevAnchorSize == 0 && start > 0 && oldText.contains("![fnt:")
                    ? firstNumber + DisplayUtils.getSpans(content, 0, start, CountBadgeSpan.class).size()
                    : firstNumber;
            SpannableStringBuilder newText = createTextBlock(oldText, range.row, range.column,
                    parentTagRemoved, parentTag, anchorNumber).getSpannable(false);

            int newAnchorCount = !batchEdit && newText.length() > 0
                    ? DisplayUtils.getSpans(newText, 0, newText.length(), CountBadgeSpan.class).size()
                    : 0;

            hasFocusBlock = true;
            try {
                if (currentSpan != null) {
                    content.removeSpan(currentSpan);
                    editable.removeSpan(currentSpan);
                    activeSpans.remove(currentSpan);
                }
                ArrayList<Object> oldSpans = DisplayUtils.getSpans(content, start, oldEnd, Object.class);
                if (!oldSpans.isEmpty()) {
                    for (Object span : oldSpans) {
                        content.removeSpan(span);
                        // Replacement spans stay in the view and are queued in pendingSpans. Only
                        // other spans are removed from the view here.
                        if (span instanceof BaseReplacementSpan) {
                            pendingSpans.add((BaseReplacementSpan) span);
                        } else {
                            editable.removeSpan(span);
                            activeSpans.remove(span);
                        }
                        if (span instanceof IndentSpan) {
                            blockTypes.remove(((IndentSpan) span).tag);
                        }
                    }
                }
                // Old spans are removed first so that replace does not keep them stretched over
                // the new text.
                content.replace(start, oldEnd, newText);

                int replacedEnd = newText.length() + start;
                // Copy new spans to the view buffer
                copySpansInRange(start, replacedEnd);
                // The line at start and the line after the replaced text are refreshed, but the
                // same line is refreshed only once.
                int replaceStart = replacedEnd > start ? start : -1;
                if (replaceStart >= 0 && replaceStart < content.length()) {
                    refreshSpansAt(replaceStart);
                }
                int nextLine = replacedEnd < content.length() ? findLineStart(replacedEnd, content) : -1;
                if (nextLine >= 0 && nextLine != replaceStart) {
                    refreshSpansAt(nextLine);
                }
            } finally {
                // The flag is cleared even when the span rewrite throws.
                hasFocusBlock = false;
            }

            // Following badges are renumbered only when the number of badges in the changed range
            // went up or down.
            if (prevAnchorSize != newAnchorCount) {
                setSpanSizeFrom(start, anchorNumber);
            }
        }
    }

    /**
     * Inserts a link at the selection or replaces {@code replace} when provided.
     * When {@code replace} is null, the caret is moved behind the inserted link.
     */
    public final void insertLink(String linkText, String linkUrl, String linkTitle, RowColumnPair replace) {
        if (!isEditable()) return;
        // This records whether the caller passed a range, before replace is filled in from the
        // selection.
        boolean replacing = (replace != null);
        if (replace == null) {
            if (get_selection_start() >= 0 && get_selection_end() >= 0) {
                replace = new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start());
            } else {
                if (cachedStart < 0 || scrollOffset < 0) return;
                replace = new RowColumnPair(cachedStart, scrollOffset);
            }
        }
        String encText = DisplayUtils.escapeField(linkText);
        String encUrl = DisplayUtils.escapeField(linkUrl);
        String encTitle = DisplayUtils.escapeField(linkTitle);
        String link = "![lnk:" + encText + "?" + encUrl + "?" + encTitle + "]";
        replaceRange(link, replace);
        if (!replacing) {
            cursorAtLineStart = true;
            // For a new link, the caret goes one past the start rather than past the full markup
            // length.
            int caret = replace.row + 1;
            setSafeSelection(caret, caret);
        }
        scrollToSelection(true);
    }

    /** Posts a repair of the text storage unless one is pending or the text is being composed. */
    public final void scheduleUpdate() {
        // While ignoreChanges is set, further calls do nothing, so at most one repair task is
        // posted.
        if (ignoreChanges || composing3 || batching) return;
        ignoreChanges = true;

        // The task receives the edit time as it was when the task was posted.
        long now = lastEditTime;
        post(new EditorRepairTask(this, now, 1));
    }

    /**
     * Fixes bullet indentation and ordered list numbers from the start of the range onward,
     * stopping after the range once the lists end.
     */
    public final void renumberLists(RowColumnPair range, boolean skipInvalidate) {
        // A range starting at or past the end of the text changes nothing.
        if (range.row >= content.length()) return;
        int start = range.row;
        // -2 marks the start of the text, where a bullet may not be indented at all. -1 marks an
        // unknown predecessor, where any level is accepted.
        int prevLevel = start == 0 ? -2 : -1;
        SpannableStringBuilder text = content;
        ArrayList<IndentSpan> entries = DisplayUtils.getSpans(text, start, text.length(), IndentSpan.class);
        // Cache the span starts, as the content shifts while lines are edited
        ArrayList<Integer> spanPositions = new ArrayList<>();
        for (IndentSpan entry : entries) {
            spanPositions.add(Integer.valueOf(content.getSpanStart(entry)));
        }
        renumbering = true;
        int offset = 0;
        int expectedNumber = -1;
        int bulletCount = 0;
        int numberedCount = 0;
        boolean renumbered = false;
        for (int position : spanPositions) {
            int actualStart = position + offset;
            IndentSpan entry = getHeadingAt(actualStart);
            if (entry == null) continue;

            int number = entry.kind;
            String tag = entry.tag;
            int level = entry.level;
            int end = content.getSpanEnd(entry);
            if (tag.endsWith("unorderlist")) {
                // A bullet more than one level deeper than the one before is pulled up to one
                // level deeper by deleting its extra leading characters. For example, previous
                // level 0 and level 3 give diff 2, two characters deleted and level 1.
                if (prevLevel >= 0 && level - prevLevel > 1) {
                    prevLevel++;
                    int diff = level - prevLevel;
                    cursorAtLineStart = true;
                    deleteRange(actualStart, actualStart + diff);
                    offset -= diff;
                    renumbered = true;
                    level = prevLevel;
                } else if (prevLevel == -2 && level > 0) {
                    cursorAtLineStart = true;
                    deleteRange(actualStart, actualStart + level);
                    offset -= level;
                    renumbered = true;
                    level = 0;
                } else if (bulletCount >= 5 || actualStart > range.row + range.column + 1) {
                    break;
                }
                bulletCount++;
                expectedNumber = -1;
                numberedCount = 0;
            } else if (tag.endsWith("orderedlist")) {
                String entryText = content.subSequence(actualStart, end).toString();
                if (!entryText.equals("\n")) {
                    // expectedNumber -1 means this item sets the base. Each later item must be one
                    // higher, so items 3, 3 become 3, 4.
                    if (expectedNumber >= 0 && number != ++expectedNumber) {
                        // replace the list number marker
                        int numEnd = entryText.indexOf(". ");
                        if (numEnd > 0) {
                            String newNumber = String.valueOf(expectedNumber);
                            replaceTextRange(actualStart, actualStart + numEnd, newNumber, true);
                            // For example, "9. " renumbered to 10 replaces one digit with two, so
                            // offset grows by 1.
                            offset += newNumber.length() - numEnd;
                            renumbered = true;
                        }
                    } else {
                        // Scanning stops after 5 numbered items, unless the current one has to be
                        // renumbered.
                        if (numberedCount >= 5) {
                            break;
                        }
                        expectedNumber = number;
                    }
                }
                numberedCount++;
                // After a numbered item or any other block, the next bullet is treated like one at
                // the start of the text and must be at level 0.
                level = -2;
                bulletCount = 0;
            } else {
                if (actualStart > range.row + range.column) {
                    break;
                }
                level = -2;
                expectedNumber = -1;
                bulletCount = 0;
                numberedCount = 0;
            }
            prevLevel = level;
        }
        renumbering = false;
        // Spans are refreshed once after all edits, and only when something changed.
        if (renumbered && !skipInvalidate) {
            refreshSpans();
        }
    }
}
