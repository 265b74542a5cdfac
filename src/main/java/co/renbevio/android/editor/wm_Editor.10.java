package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spannable;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.editor.EditorListener;
import app.editor.EditorTask;
import app.editor.RowColumnPair;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;

import app.span.BaseReplacementSpan;
import app.span.ExtraLineSpan;
import app.span.IndentSpan;

import app.editor2.Sheet;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {

    public Sheet cacheEntry = null;
    public final int defaultValue;
    public static final int defaultHeight;
    public final HashSet<Object> activeSpans = new HashSet<>();
    public int anchorPosition;
    public int cursorPosition;
    public Paint cursorPaint = null;
    public boolean firstLayout = false;
    public boolean ignoreChanges = false;
    public boolean contentLoaded = false;
    public boolean autoContinue;
    public boolean composing;
    public WeakReference listenerRef;
    public boolean formatting = false;
    public boolean dragMode = false;
    public boolean applyingSpan = false;
    public boolean reformatting = false;
    public NotifyingSpannableBuilder content = null;
    public BaseReplacementSpan activeSpan = null;
    public String pendingText;
    public final Timer blinkTimer;
    public final HashSet<String> blockTypes;
    public boolean aiInsertPending;
    public boolean aiInsertActive;
    public final ArrayList pendingSpans;
    public boolean batchEdit2;

    public final void toggleCode() {
        int selectionStart = get_selection_start();
        int selectionEnd = get_selection_end();
        int selectionLength = selectionEnd - selectionStart;
        int lineStart = findLineStart(selectionStart, content);
        int lineEnd = findNextLineStart(selectionStart + selectionLength, content);
        // info is null when either line lookup returns a negative index. row is the first line
        // start and column is the length up to the line after the selection.
        RowColumnPair info = (lineStart < 0 || lineEnd < 0) ? null : new RowColumnPair(lineStart, lineEnd - lineStart);

        if (info == null) return;
        // An empty line, or one holding only a newline, has no spans to convert, so the marker is
        // just inserted at the line start.
        if (info.column == 0 || (info.column == 1 && content.charAt(info.row) == '\n')) {
            applyingSpan = true;
            replaceTextRange(info.row, info.row, "`` ", true);
            return;
        }

        ArrayList<IndentSpan> spans = DisplayUtils.getSpans(content, info.row, info.row + info.column, IndentSpan.class);
        if (spans.isEmpty()) return;

        boolean hasOwned = false;
        // removeSpan2 takes this span's tag out of blockTypes, so only the first span of each
        // owned tag is removed here; later spans with the same tag fail the contains check.
        for (IndentSpan span : spans) {
            if (blockTypes.contains(span.tag)) {
                removeSpan2(span);
                if (!hasOwned) {
                    hasOwned = true;
                }
            }
        }

        if (!hasOwned) {
            reformatting = true;
            int selStart = get_selection_start();
            int selEnd = get_selection_end();

            // Collect span start positions first (snapshot)
            ArrayList<Integer> starts = new ArrayList<>();
            for (IndentSpan s : spans) {
                starts.add(content.getSpanStart(s));
            }

            // batchEdit2 stays set through commitEdit and is cleared only after it; the selection
            // is restored last.
            batchEdit2 = true;
            int correction = 0;

            // Each edit shifts every later offset, so a snapshotted start is moved by the running
            // correction and the span is looked up again there. For example, replacing a 5-char
            // prefix with the 3-char marker gives delta -2, so a start snapshotted at 20 is looked
            // up at 18.
            for (int offset : starts) {
                int effectiveStart = offset + correction;
                IndentSpan span = getHeadingAt(effectiveStart);
                // If nothing is found at the shifted position, all remaining starts are dropped,
                // not just this one.
                if (span == null) break;

                String type = span.tag;
                int end = content.getSpanEnd(span);

                applyingSpan = true;

                int delta;
                if (type.endsWith("sep")) {
                    replaceTextRange(effectiveStart, end, "`` ", true);
                    // For a 4-char separator span the delta is 3 - 4 = -1.
                    delta = 3 - (end - effectiveStart);
                } else if (type.endsWith("heading")) {
                    RowColumnPair hInfo = getSpanRangeAt(effectiveStart);
                    if (hInfo == null) continue;
                    replaceRange("`` ", hInfo);
                    delta = 3 - hInfo.column;
                } else if (type.endsWith("unorderlist")) {
                    RowColumnPair ulInfo = getSpanRangeAt(effectiveStart);
                    if (ulInfo == null) continue;
                    replaceRange("`` ", ulInfo);
                    delta = 3 - ulInfo.column;
                } else if (type.endsWith("orderedlist")) {
                    RowColumnPair ulInfo = getSpanRangeOf(effectiveStart);
                    if (ulInfo == null) continue;
                    replaceRange("`` ", ulInfo);
                    delta = 3 - ulInfo.column;
                } else if (type.endsWith("quote")) {
                    RowColumnPair ulInfo = getSpanRangeAt(effectiveStart);
                    if (ulInfo == null) continue;
                    replaceRange("`` ", ulInfo);
                    delta = 3 - ulInfo.column;
                } else if (type.endsWith("codeblock")) continue;
                else if (type.endsWith("commentblock")) {
                    RowColumnPair ulInfo = getSpanRangeAt(effectiveStart);
                    if (ulInfo == null) continue;
                    replaceRange("`` ", ulInfo);
                    delta = 3 - ulInfo.column;
                } else {
                    // Tags matching none of the suffixes keep their text; the marker is only
                    // inserted, so the shift is a flat +3.
                    replaceTextRange(effectiveStart, effectiveStart, "`` ", true);

                    // Shift stored offsets
                    correction += 3;
                    if (effectiveStart <= selStart) selStart += 3;
                    if (effectiveStart <= selEnd) selEnd += 3;
                    continue; // Skip rest: already corrected
                }

                // Shift selection & future positions
                correction += delta;
                // The selection moves only when the edit begins at or before it, so a caret before
                // the edited line stays put.
                if (effectiveStart <= selStart) selStart += delta;
                if (effectiveStart <= selEnd) selEnd += delta;
            }

            reformatting = false;
            commitEdit(info);

            // Final batch end
            batchEdit2 = false;

            // Restore selection
            setSafeSelection(selStart, selEnd);

        } else {
            // Owned spans were removed above, so only a posted task runs instead of the conversion
            // loop.
            ExecutorUtil.execute("main", new EditorTask(this, 15));
        }
    }

    public final void removeBlockSpan(String tag, RowColumnPair info, int indentLevel, boolean callCommit) {
        blockTypes.remove(tag);
        // Lookup starts one char past the end of the removed range, so the ExtraLineSpan checked
        // is on the line after it.
        int offset = info.row + info.column + 1;
        int lineStart = findLineStart(offset, content);
        Editable editable = getEditableText();

        // The window is one char wide and clamped to the text length, so it cannot run past the
        // end when the range ends the text.
        ArrayList<ExtraLineSpan> extras = DisplayUtils.getSpans(content, lineStart, Math.min((lineStart + 1), content.length()), ExtraLineSpan.class);
        int follow = -1;
        if (!extras.isEmpty()) {
            ExtraLineSpan ex = extras.get(0);
            // The end is read before the span is removed; it bounds the later pass that re-creates
            // spans. The span is dropped from the editable, content and activeSpans together so
            // they stay in step.
            follow = editable.getSpanEnd(ex);
            editable.removeSpan(ex);
            content.removeSpan(ex);
            activeSpans.remove(ex);
        }

        ArrayList<IndentSpan> spans = DisplayUtils.getSpans(content, info.row, content.length(), IndentSpan.class);
        if (!spans.isEmpty()) {

            int n = 0;
            for (IndentSpan span : spans) {

                String tg = span.tag;
                int level = span.level;
                // Spans with the removed tag are passed over. Deeper unordered-list spans are
                // redrawn as non-first lines, and any other span ends the pass.
                if (!tg.equals(tag)) {
                    if (tg.endsWith("unorderlist") && level > indentLevel) {
                        // n holds the level of the last owned list span seen; deeper spans under
                        // an unowned one are skipped.
                        if (n == 0) {
                            if (blockTypes.contains(tg)) n = level;
                            span.firstLine = false;
                            int start = content.getSpanStart(span);
                            int end = content.getSpanEnd(span);
                            applyTextChange(start, end,
                                    start, end, start);
                        } else {
                            if (level > n) continue;
                            n = blockTypes.contains(tg) ? level : 0;
                            span.firstLine = false;
                            int start = content.getSpanStart(span);
                            int end = content.getSpanEnd(span);
                            applyTextChange(start, end, start, end, start);
                        }

                    } else break;
                }


            }
        }
        // Runs only when an ExtraLineSpan was found and text remains after its end.
        if (follow >= 0 && follow < (content.length() - 1)) {
            spans = DisplayUtils.getSpans(content, follow+1, content.length(),
                    IndentSpan.class);
            for (IndentSpan span : spans) {
                int start = content.getSpanStart(span);
                int end = content.getSpanEnd(span);
                editable.removeSpan(span);
                content.removeSpan(span);
                activeSpans.remove(span);
                span = new IndentSpan(span.tag, span.level, span.kind,
                        span.fallbackMargin, span.firstLine);
                // Each span after that point is replaced by a new IndentSpan with the same fields
                // and the same range, set on content only.
                content.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        ExecutorUtil.execute("main", new com.google.android.material.internal.b(this, callCommit, 8));
    }


    @Override
    public final void clear2() {
        // Refreshes only while the listener is still reachable through the weak reference;
        // otherwise this does nothing.
        if (listenerRef != null && listenerRef.get() != null)
            ((EditorListener) listenerRef.get()).refresh();
    }

    public final void reformatAll(boolean full) {
        if (!isEditable()) return;

        dragMode = true;
        // The selection covers the whole text, with dragMode set only for this call, before a
        // backspace handler runs on it.
        setSafeSelection(0, content.length());
        dragMode = false;

        if (full) {
            onBackspace();
        } else {
            handleBackspace2();
        }
    }

    /**
     * Same flow as toggleCode with the "%% " marker; here commentblock lines are skipped and
     * codeblock lines are converted.
     */
    public final void toggleComment() {
        int selectionStart = get_selection_start();
        int selectionEnd = get_selection_end();
        int selectionLength = selectionEnd - selectionStart;
        int lineStart = findLineStart(selectionStart, content);
        int lineEnd = findNextLineStart(selectionStart + selectionLength, content);
        RowColumnPair info = (lineStart < 0 || lineEnd < 0) ? null : new RowColumnPair(lineStart, lineEnd - lineStart);

        if (info == null) return;
        if (info.column == 0 || (info.column == 1 && content.charAt(info.row) == '\n')) {
            applyingSpan = true;
            replaceTextRange(info.row, info.row, "%% ", true);
            return;
        }

        ArrayList<IndentSpan> spans = DisplayUtils.getSpans(content, info.row, info.row + info.column, IndentSpan.class);
        if (spans.isEmpty()) return;

        boolean hasOwned = false;
        for (IndentSpan span : spans) {
            if (blockTypes.contains(span.tag)) {
                removeSpan2(span);
                if (!hasOwned) {
                    hasOwned = true;
                }
            }
        }

        if (!hasOwned) {
            reformatting = true;
            int selStart = get_selection_start();
            int selEnd = get_selection_end();

            // Collect span start positions first (snapshot)
            ArrayList<Integer> starts = new ArrayList<>();
            for (IndentSpan s : spans) {
                starts.add(content.getSpanStart(s));
            }

            batchEdit2 = true;
            int correction = 0;

            for (int offset : starts) {
                int effectiveStart = offset + correction;
                IndentSpan span = getHeadingAt(effectiveStart);
                if (span == null) break;

                String type = span.tag;
                int end = content.getSpanEnd(span);

                applyingSpan = true;

                int delta;
                if (type.endsWith("sep")) {
                    replaceTextRange(effectiveStart, end, "%% ", true);
                    delta = 3 - (end - effectiveStart);
                } else if (type.endsWith("heading")) {
                    RowColumnPair hInfo = getSpanRangeAt(effectiveStart);
                    if (hInfo == null) continue;
                    replaceRange("%% ", hInfo);
                    delta = 3 - hInfo.column;
                } else if (type.endsWith("unorderlist")) {
                    RowColumnPair ulInfo = getSpanRangeAt(effectiveStart);
                    if (ulInfo == null) continue;
                    replaceRange("%% ", ulInfo);
                    delta = 3 - ulInfo.column;
                } else if (type.endsWith("orderedlist")) {
                    RowColumnPair ulInfo = getSpanRangeOf(effectiveStart);
                    if (ulInfo == null) continue;
                    replaceRange("%% ", ulInfo);
                    delta = 3 - ulInfo.column;
                } else if (type.endsWith("quote")) {
                    RowColumnPair ulInfo = getSpanRangeAt(effectiveStart);
                    if (ulInfo == null) continue;
                    replaceRange("%% ", ulInfo);
                    delta = 3 - ulInfo.column;
                } else if (type.endsWith("codeblock")) {
                    RowColumnPair ulInfo = getSpanRangeAt(effectiveStart);
                    if (ulInfo == null) continue;
                    replaceRange("%% ", ulInfo);
                    delta = 3 - ulInfo.column;
                }
                else if (type.endsWith("commentblock")) continue;
                else {
                    replaceTextRange(effectiveStart, effectiveStart, "%% ", true);

                    // Shift stored offsets
                    correction += 3;
                    if (effectiveStart <= selStart) selStart += 3;
                    if (effectiveStart <= selEnd) selEnd += 3;
                    continue; // Skip rest: already corrected
                }

                // Shift selection & future positions
                correction += delta;
                if (effectiveStart <= selStart) selStart += delta;
                if (effectiveStart <= selEnd) selEnd += delta;
            }

            reformatting = false;
            commitEdit(info);

            // Final batch end
            batchEdit2 = false;

            // Restore selection
            setSafeSelection(selStart, selEnd);

        } else {
            ExecutorUtil.execute("main", new EditorTask(this, 14));
        }
    }

    /**
     * Converts the span to (start, length) and removes it without a commit request.
     */
    public final void removeSpan2(IndentSpan match) {
        int start = content.getSpanStart(match);
        int end = content.getSpanEnd(match);
        removeBlockSpan(match.tag, new RowColumnPair(start, end - start), match.level, false);
    }

}
