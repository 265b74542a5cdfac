package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

import app.editor.EditorEventB;
import app.editor.EditorFocusRunnable;
import app.editor.EditorLineRunnable;
import app.editor.EditorListener;
import app.editor.EditorTask;
import app.editor.EditorTextRunnable;
import editing.ExportWebView;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import app.editor.TextEditorOps;
import app.editor2.Sheet;
import app.span.IndentSpan;
import app.apiclient.StringUtils;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;

/**
 * Extends the platform EditText rather than the AppCompat one, hence the lint suppression.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    /**
     * Held weakly, so the referent is checked before each use.
     */
    public WeakReference listenerRef;
    public boolean scrollLocked;
    public boolean aiInsertPending;
    public boolean aiInsertActive;
    public String pendingText;
    public int headingHeight;
    public Sheet cacheEntry = null;
    public final HashMap bulletMarkers = new HashMap<>();
    public final HashSet bulletKeys = new HashSet<>();
    public final HashMap bulletToContentKey = new HashMap<>();
    public Paint aiBoxStrokePaint = null;
    public Paint cursorPaint = null;
    public TextPaint italicPaint = null;
    public Paint gridPaint = null;
    public int cursorPosition = 0;
    public boolean dirty = false;
    public long lastSaveTime = -1L;
    public boolean ignoreChanges = false;
    public boolean contentLoaded = false;
    public boolean formatting = false;
    public boolean cursorAtLineStart = false;
    public String lastKey = null;
    public boolean applyingSpan = false;
    public boolean reformatting = false;
    /**
     * The sign marks which edge of a Shift selection moves: positive is the end, negative is the
     * start, 0 is none. Vertical moves store 1 and horizontal moves store 2.
     */
    public int highlightMode = 0;
    public boolean isPasting = false;
    public boolean enabled = true;
    public NotifyingSpannableBuilder content = null;
    public final HashSet dirtySpanKeys = new HashSet<>();
    public boolean batchEdit = false;
    public boolean hasSpanAtTouch;
    public boolean spansDirty;
    public final ArrayList pendingSpans;
    public boolean batchEdit2;
    public final HashSet blockTypes;
    public final HashMap spanCache;
    public final Bitmap[] checkIcons;
    public TextPaint measurePaint;
    public int blinkCount;
    public final Timer blinkTimer;
    public boolean redrawPending;
    public boolean selectionChanging;
    public final int defaultHeight;
    public KeyListener savedKeyListener;

    /**
     * Handles hardware keys while editable. Enter continues lists, quotes, code and comment
     * blocks; Tab indents; Shift+arrows grow or shrink the selection from one edge; Ctrl shortcuts
     * wrap text or jump to spans. Returning true consumes the key; otherwise EditText's default
     * handling runs.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        // Read-only editors skip all of this, including the lastKey reset.
        if (!isEditable()) {

            return super.onKeyDown(keyCode, event);

        }
        lastKey = null;

        if (keyCode == KeyEvent.KEYCODE_ENTER) {

            // oldPair.row is used as the line's start offset and row + column as its end. The
            // end-of-line tests below accept the cursor either just before the line's trailing
            // "\n" or at the end of a line without one.
            RowColumnPair oldPair = currentPosition();

            IndentSpan currentSpan = getHeadingAt(oldPair.row);

            int selectionStart = get_selection_start();

            // break fallback skips all block handling and lets the default key handling insert the
            // newline. break handled skips the rest of the block handling but still consumes the
            // key.
            fallback:
            {
                // Empty lines (column 0) and lines without an IndentSpan always take the default
                // path.
                if (oldPair.column != 0 && currentSpan != null) {

                    int listCounter = currentSpan.kind;

                    int itemIndent = currentSpan.level;

                    String currentTag = currentSpan.tag;

                    handled:
                    {
                        RowColumnPair tagRange;

                        // Inside a block range with no selection, Enter only moves the cursor to
                        // the range end. For example, row 10 and column 5 put it at 15, and
                        // nothing is inserted.
                        if (!hasSelection() && (tagRange = findBlockRange(get_selection_start())) != null) {

                            int u = tagRange.row + tagRange.column;

                            setSafeSelection(u, u);

                        } else if (currentTag.endsWith("unorderlist")) {

                            String line = getLineText(oldPair.row);

                            // Tags in blockTypes get an item inserted before the next non-item
                            // span. Other unordered tags split or extend the current line.
                            if (blockTypes.contains(currentTag)) {

                                if (!hasSelection() && (selectionStart == oldPair.row + oldPair.column - 1 && line.endsWith("\n")
                                        || selectionStart == oldPair.row + oldPair.column)) {

                                    int restStart = oldPair.row + oldPair.column;

                                    ArrayList restSpans = DisplayUtils.getSpansList(content, restStart, content.length(), IndentSpan.class);

                                    int newItemPos = -1;

                                    int existingItem = -1;

                                    // existingItem ends as the start of the last first-line
                                    // unordered item met before any other span. newItemPos is the
                                    // start of the first span that is not one, and the scan stops
                                    // there.
                                    for (Object sp : restSpans) {

                                        IndentSpan is = (IndentSpan) sp;

                                        int st = content.getSpanStart(is);

                                        if (is.tag.endsWith("unorderlist") && is.firstLine) {

                                            existingItem = st;

                                        } else {

                                            newItemPos = st;

                                            break;

                                        }

                                    }

                                    // Neither kind of span follows the line, so Enter falls back
                                    // to a plain line break.
                                    if (newItemPos < 0) {

                                        if (existingItem < 0) {

                                            break fallback;
                                        }

                                        batchEdit2 = true;
                                        String existingLine = getLineText(existingItem);

                                        // The new item goes on the line after existingItem, so
                                        // that line must end in a newline first. firstLine is set
                                        // again on the span found there after the rewrite.
                                        if (!existingLine.endsWith("\n")) {

                                            int existingEnd = findNextLineStart(existingItem, content);
                                            reformatting = true;
                                            replaceTextRange(existingItem, existingEnd, existingLine + "\n", true);
                                            reformatting = false;
                                            IndentSpan ex = getHeadingAt(existingItem);
                                            ex.firstLine = true;
                                        }

                                        // Read after the rewrite above, so the offset includes any
                                        // added newline.
                                        int insertPos = findNextLineStart(existingItem, content);

                                        StringBuilder newItemTxt = new StringBuilder();

                                        // One tab per indent level, e.g. level 2 gives "\t\t- ".
                                        for (int i = 0; i < itemIndent; i++) {
                                            newItemTxt.append("\t");

                                        }

                                        newItemTxt.append("- ");

                                        reformatting = true;
                                        replaceTextRange(insertPos, insertPos, newItemTxt.toString(), true);
                                        reformatting = false;
                                        batchEdit2 = false;
                                        // After the insert, an active cached entry for the current
                                        // tag is re-applied over its start and end.
                                        EditorEventB eventB = (EditorEventB) spanCache.get(currentTag);
                                        if (eventB != null && eventB.active) {

                                            String ns = eventB.tag;
                                            setSpanRange(eventB.start, eventB.end, ns, false);
                                        }

                                        int e2 = content.length();
                                        setSafeSelection(e2, e2);
                                        commitEdit(oldPair);

                                    } else {

                                        IndentSpan existingSpan = null;

                                        IndentSpan ns = getHeadingAt(newItemPos);

                                        if (ns != null) {

                                            String spanTag = ns.tag;

                                            if (spanTag.endsWith("unorderlist") && blockTypes.contains(spanTag)) {

                                                existingSpan = ns;
                                            }

                                        }

                                        StringBuilder newItemTxt = new StringBuilder();

                                        for (int i = 0; i < itemIndent; i++) {

                                            newItemTxt.append("\t");

                                        }

                                        newItemTxt.append("- \n");

                                        reformatting = true;
                                        replaceTextRange(newItemPos, newItemPos, newItemTxt.toString(), true);
                                        reformatting = false;
                                        // The cursor goes just before the inserted "\n", after "-
                                        // ". Example: newItemPos 40 and indent 1 insert "\t- \n"
                                        // (4 chars), so oStart is 44 and the cursor is 43.
                                        int oStart = newItemTxt.length() + newItemPos;
                                        setSafeSelection(oStart - 1, oStart - 1);

                                        // The blockTypes entry moves from the displaced item's tag
                                        // to the tag of the span that now follows the inserted
                                        // item.
                                        if (existingSpan != null) {

                                            blockTypes.remove(existingSpan.tag);
                                            IndentSpan afterExisting = getHeadingAt(newItemPos + newItemTxt.length());

                                            if (afterExisting != null) {
                                                blockTypes.add(afterExisting.tag);
                                            }

                                        }
                                        commitEdit(oldPair);

                                    }

                                } else if (!hasSelection()) {

                                    int selS = get_selection_start();
                                    if (hasSelection()) {
                                        reformatting = true;
                                        deleteRange(get_selection_start(), get_selection_end());
                                        reformatting = false;
                                        oldPair = currentPosition();
                                    }

                                    // The split is at selS. after runs to the line end and keeps
                                    // its trailing newline, which lies inside the replaced range
                                    // here.
                                    String before = content.subSequence(oldPair.row, selS).toString();
                                    String after = content.subSequence(selS, oldPair.row + oldPair.column).toString();
                                    StringBuilder itemTxt = new StringBuilder(before);
                                    itemTxt.append("\n");
                                    for (int i = 0; i < itemIndent; i++) {
                                        itemTxt.append("\t");

                                    }
                                    itemTxt.append("- ").append(after);

                                    reformatting = true;
                                    replaceRange(itemTxt.toString(), oldPair);
                                    reformatting = false;
                                    refreshSpans();
                                    IndentSpan itemSpan = getHeadingAt(oldPair.row + before.length() + 2);
                                    if (itemSpan != null) {
                                        EditorEventB eventB = (EditorEventB) spanCache.get(itemSpan.tag);
                                        // A sticky entry that is not active is passed to
                                        // onToggleClick for the new item.
                                        if (eventB != null && eventB.sticky && !eventB.active) {

                                            onToggleClick(eventB);
                                        }

                                    }
                                    commitEdit(oldPair);
                                    cursorAtLineStart = true;
                                    int co = oldPair.row + before.length() + 2;
                                    setSafeSelection(co, co);

                                }

                            } else if (!hasSelection()
                                    && (selectionStart == oldPair.row + oldPair.column - 1 && line.endsWith("\n") || selectionStart == oldPair.row + oldPair.column)) {

                                int first = 0;
                                int lineLen = line.length();

                                // Whitespace is trimmed by code point from both ends, so a
                                // surrogate pair is never split.
                                while (first < lineLen) {

                                    int cp = line.codePointAt(first);

                                    if (!Character.isWhitespace(cp)) {
                                        break;

                                    }
                                    first += Character.charCount(cp);

                                }
                                int last = lineLen;

                                while (last > first) {

                                    int cpx = Character.codePointBefore(line, last);

                                    if (!Character.isWhitespace(cpx)) {
                                        break;

                                    }

                                    last -= Character.charCount(cpx);
                                }

                                String trimmed = line.substring(first, last);

                                // A line holding only a marker, e.g. "\t- \n" trimming to "-",
                                // goes to toggleUnorderedList(true) instead of adding another
                                // item.
                                if (trimmed.equals("*") || trimmed.equals("-") || trimmed.equals("+") || trimmed.equals("\u2022")) {

                                    toggleUnorderedList(true);

                                } else {

                                    // The new item takes the deeper indent of a following
                                    // unordered item. For example, level 1 followed by level 2
                                    // gives two tabs.
                                    if (oldPair.row + oldPair.column < content.length()) {

                                        IndentSpan nextSpan = getHeadingAt(oldPair.row + oldPair.column);

                                        if (nextSpan != null && nextSpan.tag.endsWith("unorderlist")) {

                                            int nextIndent = nextSpan.level;
                                            if (nextIndent > itemIndent) {
                                                itemIndent = nextIndent;
                                            }
                                        }

                                    }

                                    // prefix is the whole line plus an optional newline, the tabs
                                    // and "- ". markerPos counts what follows the original text.
                                    // Example: last line "- a" with no newline gives "- a\n- " and
                                    // markerPos 3, so the cursor is at row + 3 + 3.
                                    StringBuilder prefix = new StringBuilder(line);
                                    int markerPos = 0;

                                    if (!line.endsWith("\n")) {
                                        prefix.append("\n");
                                        markerPos = 1;
                                    }

                                    for (int i = 0; i < itemIndent; i++) {
                                        prefix.append("\t");

                                    }
                                    markerPos += itemIndent;

                                    prefix.append("- ");

                                    markerPos += 2;

                                    // When the line is not the last one, the replaced range stops
                                    // before its trailing newline and markerPos grows by one to
                                    // match. Example: line "- a\n" at offset 0 with indent 0
                                    // builds "- a\n- ", markerPos goes from 2 to 3, column from 4
                                    // to 3, and the cursor lands at 6, right after the new "- ".
                                    if (oldPair.row + oldPair.column < content.length() && oldPair.column > 0) {
                                        --oldPair.column;
                                        markerPos++;

                                    }

                                    reformatting = true;
                                    replaceRange(prefix.toString(), oldPair);
                                    reformatting = false;
                                    int cursor = oldPair.row + oldPair.column + markerPos;
                                    setSafeSelection(cursor, cursor);
                                    commitEdit(oldPair);
                                }
                            } else {

                                // This handles a mid-line cursor or a selection. Any selection is
                                // deleted first and the line is re-read. selS was read before the
                                // delete and equals the selection start, which the delete leaves
                                // in place.
                                int selS = get_selection_start();
                                if (hasSelection()) {
                                    reformatting = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    reformatting = false;
                                    oldPair = currentPosition();
                                }

                                String before = content.subSequence(oldPair.row, selS).toString();
                                String after = content.subSequence(selS, oldPair.row + oldPair.column).toString();
                                // Dropping the trailing "\n" from after and shrinking column keeps
                                // the line's own newline outside the replaced range, so it is not
                                // doubled.
                                if (after.endsWith("\n")) {
                                    after = StringUtils.dropLast(1, 0, after);
                                    --oldPair.column;
                                }
                                StringBuilder itemTxt = new StringBuilder(before);
                                itemTxt.append("\n");
                                for (int i = 0; i < itemIndent; i++) {
                                    itemTxt.append("\t");

                                }
                                itemTxt.append("- ").append(after);

                                reformatting = true;
                                replaceRange(itemTxt.toString(), oldPair);
                                reformatting = false;
                                commitEdit(oldPair);
                                // row + before.length() + 1 skips only the inserted newline, so
                                // the cursor lands at the start of the new line, before its
                                // indent.
                                int co = oldPair.row + before.length() + 1;
                                cursorAtLineStart = true;
                                setSafeSelection(co, co);

                            }

                        } else if (currentTag.endsWith("orderedlist")) {

                            String line = getLineText(oldPair.row);

                            if (!hasSelection()
                                    && (selectionStart == oldPair.row + oldPair.column - 1 && line.endsWith("\n") || selectionStart == oldPair.row + oldPair.column)) {

                                // With the cursor at the end of a line holding only digits and ".
                                // ", e.g. "12. " giving "12", the marker is deleted and no item is
                                // added. break handled still consumes the key and posts the task.
                                if (get_selection_start() - oldPair.row >= 3) {

                                    String lineNum = content.subSequence(oldPair.row, get_selection_start()).toString();

                                    String test = StringUtils.dropLast(2, 0, lineNum);

                                    if (TextUtils.isDigitsOnly(test) && test.length() > 0 && lineNum.endsWith(". ")) {

                                        deleteRange(oldPair.row, oldPair.row + lineNum.length());
                                        break handled;
                                    }

                                }

                                StringBuilder prefix = new StringBuilder(line);
                                int markerPos = 0;
                                if (!line.endsWith("\n")) {
                                    prefix.append("\n");
                                    markerPos = 1;

                                }
                                // The number is the span's kind plus one. For example, kind 9
                                // gives "10. " and markerPos grows by 4.
                                int nextNum = listCounter + 1;
                                String counterStr = String.valueOf(nextNum);
                                prefix.append(counterStr).append(". ");
                                markerPos += counterStr.length() + 2;
                                if (oldPair.row + oldPair.column < content.length() && oldPair.column > 0) {
                                    --oldPair.column;
                                    markerPos++;

                                }
                                // Computed after column was adjusted and before the replace.
                                int cursor = oldPair.row + oldPair.column + markerPos;
                                reformatting = true;
                                replaceRange(prefix.toString(), oldPair);
                                reformatting = false;
                                commitEdit(oldPair);
                                setSafeSelection(cursor, cursor);

                            } else {

                                // Enter with the cursor at the very start of an ordered item falls
                                // back to a plain line break.
                                if (selectionStart == oldPair.row) {
                                    break fallback;
                                }

                                int oldStart = get_selection_start();

                                if (hasSelection()) {
                                    reformatting = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    reformatting = false;

                                    oldPair = currentPosition();

                                }

                                String beforeText = content.subSequence(oldPair.row, oldStart).toString();
                                String afterText = content.subSequence(oldStart, oldPair.row + oldPair.column).toString();

                                if (afterText.endsWith("\n")) {
                                    afterText = StringUtils.dropLast(1, 0, afterText);
                                    --oldPair.column;
                                }
                                int nextN = listCounter + 1;
                                String newItem = "\n" + nextN + ". ";
                                reformatting = true;
                                replaceRange(beforeText + newItem + afterText, oldPair);
                                reformatting = false;
                                commitEdit(oldPair);
                                int cursor = oldPair.row + beforeText.length() + newItem.length();
                                cursorAtLineStart = true;
                                setSafeSelection(cursor, cursor);
                            }

                        } else if (currentTag.endsWith("heading")) {

                            RowColumnPair headingRange = getSpanRangeAt(oldPair.row);

                            // Only an unselected cursor exactly at the end of the heading span is
                            // handled. The newline is then inserted at the line start, not at the
                            // cursor.
                            if (headingRange == null || hasSelection() || selectionStart != headingRange.row + headingRange.column) {
                                break fallback;
                            }

                            applyingSpan = true;
                            getEditableText().insert(oldPair.row, "\n");

                        } else if (currentTag.endsWith("quote")) {

                            String line = getLineText(oldPair.row);

                            if (!hasSelection() && (selectionStart == oldPair.row + oldPair.column - 1 && line.endsWith("\n") || selectionStart == oldPair.row + oldPair.column)) {

                                StringBuilder prefix = new StringBuilder(line);
                                int markerPos = 0;
                                if (!line.endsWith("\n")) {
                                    prefix.append("\n");
                                    markerPos = 1;
                                }
                                prefix.append("> ");
                                markerPos += 2;
                                if (oldPair.row + oldPair.column < content.length() && oldPair.column > 0) {
                                    --oldPair.column;
                                    markerPos++;
                                }
                                int cursor = oldPair.row + oldPair.column + markerPos;
                                replaceRange(prefix.toString(), oldPair);

                                // Follow-up work at the new cursor is posted to the "main"
                                // executor. The last argument is 2 here, 0 for code blocks and 1
                                // for comment blocks.
                                ExecutorUtil.execute2("main", new EditorLineRunnable(this, cursor, 2));

                            } else {
                                int oldStart = get_selection_start();

                                if (hasSelection()) {
                                    reformatting = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    reformatting = false;
                                    oldPair = currentPosition();
                                }
                                String beforeText = content.subSequence(oldPair.row, oldStart).toString();
                                String afterText = content.subSequence(oldStart, oldPair.row + oldPair.column).toString();
                                if (afterText.endsWith("\n")) {
                                    afterText = StringUtils.dropLast(1, 0, afterText);
                                    --oldPair.column;
                                }
                                replaceRange(beforeText + "\n" + "> " + afterText, oldPair);
                                int cursor = oldPair.row + beforeText.length() + 1;
                                cursorAtLineStart = true;
                                setSafeSelection(cursor, cursor);
                            }

                        } else if (currentTag.endsWith("codeblock")) {

                            String line = getLineText(oldPair.row);

                            if (!hasSelection() && (selectionStart == oldPair.row + oldPair.column - 1 && line.endsWith("\n") || selectionStart == oldPair.row + oldPair.column)) {

                                StringBuilder prefix = new StringBuilder(line);
                                int markerPos = 0;
                                if (!line.endsWith("\n")) {
                                    prefix.append("\n");
                                    markerPos = 1;

                                }

                                prefix.append("`` ");
                                markerPos += 3;

                                if (oldPair.row + oldPair.column < content.length()) {
                                    --oldPair.column;
                                    markerPos++;

                                }

                                int cursor = oldPair.row + oldPair.column + markerPos;
                                replaceRange(prefix.toString(), oldPair);
                                ExecutorUtil.execute2("main", new EditorLineRunnable(this, cursor, 0));

                            } else {

                                int oldStart = get_selection_start();

                                if (hasSelection()) {
                                    reformatting = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    reformatting = false;
                                    oldPair = currentPosition();
                                }

                                String beforeText = content.subSequence(oldPair.row, oldStart).toString();
                                String afterText = content.subSequence(oldStart, oldPair.row + oldPair.column).toString();

                                if (afterText.endsWith("\n")) {
                                    afterText = StringUtils.dropLast(1, 0, afterText);
                                    --oldPair.column;
                                }

                                replaceRange(beforeText + "\n`` " + afterText, oldPair);
                                int cursor = oldPair.row + beforeText.length() + 1;
                                cursorAtLineStart = true;
                                setSafeSelection(cursor, cursor);

                            }
                        } else if (currentTag.endsWith("commentblock")) {

                            String line = getLineText(oldPair.row);

                            if (!hasSelection() && (selectionStart == oldPair.row + oldPair.column - 1 && line.endsWith("\n") || selectionStart == oldPair.row + oldPair.column)) {

                                StringBuilder prefix = new StringBuilder(line);
                                int markerPos = 0;
                                if (!line.endsWith("\n")) {
                                    prefix.append("\n");
                                    markerPos = 1;
                                }

                                prefix.append("%% ");
                                markerPos += 3;
                                if (oldPair.row + oldPair.column < content.length()) {
                                    --oldPair.column;
                                    markerPos++;
                                }

                                int cursor = oldPair.row + oldPair.column + markerPos;
                                replaceRange(prefix.toString(), oldPair);
                                ExecutorUtil.execute2("main", new EditorLineRunnable(this, cursor, 1));

                            } else {
                                int oldStart = get_selection_start();

                                if (hasSelection()) {
                                    reformatting = true;
                                    deleteRange(get_selection_start(), get_selection_end());
                                    reformatting = false;
                                    oldPair = currentPosition();
                                }

                                String beforeText = content.subSequence(oldPair.row, oldStart).toString();
                                String afterText = content.subSequence(oldStart, oldPair.row + oldPair.column).toString();
                                if (afterText.endsWith("\n")) {
                                    afterText = StringUtils.dropLast(1, 0, afterText);
                                    --oldPair.column;
                                }
                                replaceRange(beforeText + "\n" + "%% " + afterText, oldPair);
                                int cursor = oldPair.row + beforeText.length() + 1;
                                cursorAtLineStart = true;
                                setSafeSelection(cursor, cursor);

                            }
                        } else {
                            break fallback;
                        }
                    }
                    // Every branch that does not break fallback ends here, including break
                    // handled. The task is posted and the key is consumed.
                    ExecutorUtil.execute2("main", new EditorTask(this, 2));

                    return true;

                }
            }

            // No block-specific handling: let the default key handling insert the line break
            applyingSpan = true;
            // These run before super.onKeyDown, which is reached by falling out of the if chain at
            // the end.
            trimSelectionToBlock(false, false);
            hasSpanAtTouch = true;

        } else if (keyCode == KeyEvent.KEYCODE_DEL) {

            // The key is consumed only when onBackspace reports it handled; otherwise default
            // deletion runs.
            if (onBackspace()) {
                return true;

            }

        } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {

            if (handleBackspace2()) {
                return true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_TAB) {

            // Tab without Shift jumps to the end of an enclosing block range, or else indents list
            // items. Lists are then renumbered over the selected lines plus the line before. Tab
            // is always consumed, so it never moves focus.
            if (!event.isShiftPressed()) {

                RowColumnPair tagRange = findBlockRange(get_selection_start());

                if (tagRange != null) {

                    int q = tagRange.row + tagRange.column;

                    setSafeSelection(q, q);

                } else {

                    indentListItems();

                }

                // This RowColumnPair carries an offset and a length, e.g. selection 5..12 becomes
                // (5, 7).
                RowColumnPair range = getLineRangeWithPrevious(new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start()));

                renumberLists(range, false);

                return true;

            }

            // Shift+Tab acts only inside an unordered list but is consumed either way.
            if (isCursorInUnorderedList()) {

                toggleUnorderedList(false);

                return true;

            }

            return true;

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            if (event.isShiftPressed()) {

                // The end is the moving edge. It goes up one line at the same horizontal position,
                // or stays put on the first line. If it passes the start, the edges swap and the
                // start becomes the moving edge (-1).
                if (highlightMode > 0) {

                    isPasting = false;
                    int selE = get_selection_end();

                    int currentLine = getLayout().getLineForOffset(selE);

                    selE = currentLine > 0 ? getLayout().getOffsetForHorizontal(currentLine - 1, getLayout().getPrimaryHorizontal(selE)) : selE;
                    if (selE >= 0) {
                        if (selE > get_selection_start()) {

                            // t carries highlightMode across setSelection.
                            int t = highlightMode;
                            setSelection(get_selection_start(), selE);
                            highlightMode = t;
                        } else {
                            setSelection(selE, get_selection_start());
                            highlightMode = -1;
                        }

                    } else {
                        highlightMode = 0;
                    }
                    return true;
                }
                // Otherwise the start moves up one line while the end stays.
                isPasting = true;
                int selS = get_selection_start();
                int currentLine = getLayout().getLineForOffset(selS);
                selS = currentLine > 0 ? getLayout().getOffsetForHorizontal(currentLine - 1, getLayout().getPrimaryHorizontal(selS)) : selS;

                if (selS >= 0) {

                    if (selS < get_selection_start()) {

                        setSelection(selS, get_selection_end());

                    }

                }

                highlightMode = -1;
                return true;

            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            // Alt+Down calls close on the listener while it is still reachable, then continues
            // through the Shift and default handling.
            if (event.isAltPressed()) {

                if (listenerRef != null && listenerRef.get() != null) {

                    EditorListener listener = (EditorListener) listenerRef.get();

                    listener.close();

                }

            }

            if (event.isShiftPressed()) {

                // The start is the moving edge. If it passes the end, the edges swap and the end
                // moves (1).
                if (highlightMode < 0) {

                    isPasting = true;

                    int selE = getNextLineOffset(get_selection_start());
                    if (selE >= 0) {
                        if (selE < get_selection_end()) {
                            int t = highlightMode;
                            setSafeSelection(selE, get_selection_end());
                            highlightMode = t;
                        } else {
                            setSafeSelection(get_selection_end(), selE);
                            highlightMode = 1;
                        }

                    } else {
                        highlightMode = 0;
                    }

                    return true;
                }

                isPasting = false;
                int selE = getNextLineOffset(get_selection_end());
                if (selE > get_selection_start()) {
                    cursorAtLineStart = true;
                    setSafeSelection(get_selection_start(), selE);
                }

                highlightMode = 1;

                return true;

            }
            // Plain Down sets cursorAtLineStart, then takes the default handling.
            cursorAtLineStart = true;

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

            if (event.isShiftPressed()) {

                // Shift+Left shrinks a selection whose end moves by one character. Otherwise it
                // grows the start by one when canExpandSelection allows. The key is consumed
                // either way.
                if (highlightMode > 0 && hasSelection()) {

                    isPasting = false;
                    int t = highlightMode;
                    setSelection(get_selection_start(), get_selection_end() - 1);

                    highlightMode = t;
                    return true;
                }

                if (canExpandSelection()) {

                    isPasting = true;
                    setSelection(get_selection_start() - 1, get_selection_end());
                    highlightMode = -2;
                    return true;

                }
                return true;

            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

            if (event.isShiftPressed()) {
                // Mirror of Shift+Left: shrink from a moving start, or else grow the end while
                // text follows the cursor.
                if (highlightMode < 0 && hasSelection()) {

                    int t = highlightMode;
                    cursorAtLineStart = true;
                    isPasting = true;
                    setSelection(get_selection_start() + 1, get_selection_end());

                    highlightMode = t;
                    return true;
                }

                if (hasTextAfterCursor()) {

                    cursorAtLineStart = true;
                    setSelection(get_selection_start(), get_selection_end() + 1);
                    highlightMode = 2;
                    return true;
                }
                return true;
            }

            cursorAtLineStart = true;

        } else if (keyCode == KeyEvent.KEYCODE_B && event.isCtrlPressed()) {

            // isEditable was already checked at the top, so both shortcuts always consume the key.
            if (isEditable()) {

                toggleWrap("**");
                return true;

            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_I && event.isCtrlPressed()) {

            if (isEditable()) {

                toggleWrap("*");
                return true;
            }
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_GRAVE && event.isCtrlPressed()) {

            int originCursor = get_selection_start();

            // At the end of non-empty content without a final newline, the cursor steps back one
            // to the last character, which can carry a span. For example, content "ab" with cursor
            // 2 uses 1.
            if (originCursor == content.length() && !content.toString().endsWith("\n") && content.length() > 0) {
                originCursor--;

            }

            String tag = "";
            IndentSpan heading;
            int headingStart;
            int headingEnd;

            if (originCursor < content.length() && (heading = getHeadingAt(originCursor)) != null) {

                headingStart = content.getSpanStart(heading);
                headingEnd = content.getSpanEnd(heading);
                IndentSpan previous;

                // A blank "normal" line holding only "\n" uses the span before it. That span's
                // range is taken, but its tag only if it is a heading; otherwise tag stays empty.
                if (heading.tag.endsWith("normal") && content.subSequence(headingStart, headingEnd).toString().equals("\n")
                        && headingStart > 0 && (previous = getHeadingAt(headingStart - 1)) != null) {

                    headingStart = content.getSpanStart(previous);
                    headingEnd = content.getSpanEnd(previous);
                    if (previous.tag.endsWith("heading")) {
                        tag = previous.tag;
                    }

                } else {
                    tag = heading.tag;
                }
            } else {
                headingStart = -1;
                headingEnd = -1;
            }

            // Tried in order: bulletMarkers, then bulletKeys, then the unordered list walk. The
            // shortcut is consumed even when none applies.
            ExportWebView eb = (ExportWebView) bulletMarkers.get(tag);
            if (eb != null) {

                ExecutorUtil.execute2("main", new EditorFocusRunnable(this, eb, 0));

                return true;
            }

            if (bulletKeys.contains(tag)) {
                clearFocus();
                ExecutorUtil.execute2("main", new EditorTextRunnable(this, tag, headingStart, 0));

                return true;

            }
            if (tag.endsWith("unorderlist")) {

                // Walk the spans backwards from the cursor to find where this list starts
                ArrayList spans = DisplayUtils.getSpansList(content, 0, headingEnd, IndentSpan.class);
                String targetTag = tag;
                int targetStart = headingStart;

                if (!spans.isEmpty()) {

                    Collections.reverse(spans);

                    boolean blankLineSeen = false;
                    boolean found = false;
                    String itemTag = tag;
                    int itemStart = headingStart;
                    String previousTag = null;
                    int previousStart = -1;

                    // previous holds the span walked just before itemTag. A different unordered
                    // tag ends the walk only after a blank line, and a second blank line ends it
                    // too. Any other span ends it, choosing a heading itself, else the last list
                    // span if no blank line was seen, else previous.
                    for (Object obj : spans) {

                        IndentSpan span = (IndentSpan) obj;

                        int s = content.getSpanStart(span);
                        int ed = content.getSpanEnd(span);
                        String spanTag = span.tag;

                        if (!spanTag.equals(tag)) {

                            if (spanTag.endsWith("unorderlist")) {

                                if (blankLineSeen) {
                                    targetTag = previousTag;
                                    targetStart = previousStart;
                                    found = true;
                                    break;
                                }

                            } else if (spanTag.endsWith("normal") && ed - s == 1) {

                                if (blankLineSeen) {
                                    targetTag = previousTag;
                                    targetStart = previousStart;
                                    found = true;
                                    break;
                                }
                                blankLineSeen = true;

                            } else {

                                if (spanTag.endsWith("heading")) {
                                    targetTag = spanTag;
                                    targetStart = s;
                                } else if (!blankLineSeen) {
                                    targetTag = itemTag;
                                    targetStart = itemStart;
                                } else {
                                    targetTag = previousTag;
                                    targetStart = previousStart;
                                }
                                found = true;
                                break;
                            }
                        }

                        previousStart = itemStart;
                        previousTag = itemTag;
                        itemTag = spanTag;
                        itemStart = s;

                    }

                    // The walk ran out of spans, so it uses the last span walked, or previous if a
                    // blank line was seen.
                    if (!found) {
                        if (blankLineSeen) {
                            targetTag = previousTag;
                            targetStart = previousStart;
                        } else {
                            targetTag = itemTag;
                            targetStart = itemStart;
                        }
                    }

                }

                // previousTag may be null and previousStart may be -1, so the task is posted only
                // for a real start.
                if (targetTag != null && targetStart >= 0) {
                    ExecutorUtil.execute2("main", new EditorTextRunnable(this, targetTag, targetStart, 1));
                }

            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_Z && event.isCtrlPressed() && event.isShiftPressed()) {

            replayHistory();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
