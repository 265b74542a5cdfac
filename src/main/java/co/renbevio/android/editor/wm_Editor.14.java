package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.style.AbsoluteSizeSpan;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import app.apiclient.StringUtils;
import app.editor.EditorInputConnection;
import app.editor.EditorListener;
import app.editor.EditorTask;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import app.editor.Section;
import app.editor.SpanStore;
import app.editor.TextEditorOps;
import app.editor2.Sheet;
import app.editor2.TableDocument;
import app.markdown.AiCardEmbed;
import app.markdown.AiThinkingEmbed;
import app.markdown.Embed;
import app.markdown.MarkdownParser2;
import app.markdown.MarkdownParser3;
import app.span.AccentColorSpan;
import app.span.BaseReplacementSpan;
import app.span.IndentSpan;
import app.span.LabelSpan;
import app.span.LineHeightSpanner;
import app.span.StrikeTitleSpan;
import app.store.CategoryStore;
import app.sync.AttachmentCache;
import app.sync.DispatchTask;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;

/**
 * EditText subclass that keeps a span-bearing copy of the text in content next to the Editable it
 * shows. Most edits raise a flag such as reformatting, aiInsertActive or dragMode around a text or
 * selection change, and the calls it triggers read that flag.
 */
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {

    public WeakReference listenerRef;
    public boolean autoContinue;
    public boolean dirty;
    public boolean blockCodeOpened;
    public String pendingText;
    public int lineCount;
    public TableDocument linkHandler;
    public int cursorPosition;
    public Sheet cacheEntry = null;

    /**
     * Maps a block key to its Section. removeBlockByKey prefers this range over the LabelSpan
     * range when an entry exists.
     */
    public final HashMap blockCache = new HashMap<>();
    public final ArrayList bullets = new ArrayList<>();
    public final HashMap spanCache3 = new HashMap<>();
    public final ArrayList guides = new ArrayList<>();
    public final HashSet activeSpans = new HashSet<>();

    public TextPaint aiTextPaint = null;
    public Paint bulletPaint = null;
    public Paint backgroundPaint = null;
    public Paint cursorPaint = null;
    public TextPaint measurePaint = null;
    public Paint bulletPaint2 = null;
    public Paint backgroundPaint2 = null;

    public boolean readOnly = false;
    public boolean frozen = false;
    public boolean batchEdit = false;
    public int saveCount = 0;
    public boolean composing3 = false;
    public boolean batching = false;
    public long lastEditTime = 0L;
    /**
     * Starts at -1 so it differs from lastEditTime (0) until an input connection is created.
     */
    public long lastSaveTime = -1L;
    public boolean firstLayout = false;
    public boolean formatting = false;
    public boolean dragMode = false;
    public boolean cursorAtLineStart = false;
    public int cachedStart = -1;
    public int scrollOffset = 0;
    public int anchorStart = -1;
    public boolean reformatting = false;
    public boolean isPasting = false;
    public int caretPosition = 0;
    public NotifyingSpannableBuilder content = null;
    /**
     * Nesting depth of span batches. Only flushPendingSpans decrements it, and indent spans are
     * re-applied only when it drops back to zero.
     */
    public int batchDepth = 0;
    public final HashSet dirtySpanKeys = new HashSet<>();
    public final ArrayList pendingSpans;
    public boolean batchEdit2;
    public boolean composing4;
    public final Bitmap[] bulletIcons;
    public Bitmap cachedBitmap;
    public TextPaint textPaint;
    public TextPaint blockTextPaint;
    public TextPaint italicPaint;
    public final Timer blinkTimer;
    public boolean autoSave;
    public boolean aiInsertActive;
    public boolean dirty3;
    public boolean autoScroll;
    public KeyListener savedKeyListener;

    /**
     * Starts are collected before any removal because getSpanStart returns -1 once a span is
     * detached. Each paragraph is then rewritten from its own line text.
     */
    public final void relinkSpans(){
        ArrayList<AccentColorSpan> spans1 = DisplayUtils.findSpans(content, 0, content.length(), AccentColorSpan.class);
        ArrayList<Integer> starts = new ArrayList<>();
        for (AccentColorSpan span : spans1) {
            starts.add(content.getSpanStart(span));
            reformatting = true;
            content.removeSpan(span);
            getEditableText().removeSpan(span);
            activeSpans.remove(span);
            reformatting = false;
        }
        // Positions are the starts recorded before removal and are not adjusted for earlier
        // rewrites in this loop.
        for (Integer pos : starts) {
            RowColumnPair range = getParagraphRange(pos);
            if(range != null){
                caretPosition = 0;
                String text1 = getLineText(pos);
                reformatting = true;
                replaceRange(text1, range);
                reformatting = false;
                commitEdit2(range);
            }
        }
    }

    /**
     * Moves the cursor one character to the left.
     * If text is currently selected, the selection is collapsed to its start.
     * @return the result of {@link #canExpandSelection()} after the move.
     */
    public final boolean moveCursorLeft() {
        // The return value reflects the state after the move, so callers can use it to decide
        // whether another step is possible.
        if (canExpandSelection()) {
            isPasting = true;
            if (hasSelection()) {
                int start = get_selection_start();
                setSafeSelection(start, start);
            } else {
                int start = get_selection_start();
                // With no current selection the cached start is used, so the step is taken from
                // the last known caret.
                if (start < 0) start = cachedStart;
                int nextPos = start - 1;
                setSafeSelection(nextPos, nextPos);
            }
        }
        return canExpandSelection();
    }


    public final void reapplySpans() {

        Editable go = getEditableText();
        if(go != null) {
            int n = go.length();
            // Embeds are reset or re-measured before their spans are set again, so the re-set
            // spans pick up the new sizes.
            ArrayList<BaseReplacementSpan> spans2 = DisplayUtils.findSpans(go, 0, n, BaseReplacementSpan.class);
            if (!spans2.isEmpty()) {
                CategoryStore instance = CategoryStore.getInstance();
                for (AiThinkingEmbed span : (Collection<AiThinkingEmbed>) ((HashMap) instance.summaries).values()) {
                    span.reset();
                }
                for (AiCardEmbed span : (Collection<AiCardEmbed>) ((HashMap) instance.cards).values()) {
                    span.reset();
                }
                for (Embed span : (Collection<Embed>) AttachmentCache.getInstance().footnoteCache.values()) {
                    span.measure();
                }
                for (BaseReplacementSpan span : spans2) {
                    int oldStart = go.getSpanStart(span);
                    int oldEnd = go.getSpanEnd(span);
                    if(oldStart >=0 && oldEnd >=0){
                        // Setting a span again at its own range leaves the text unchanged but
                        // makes the Editable notify span watchers again. Detached spans (start or
                        // end -1) are skipped.
                        go.setSpan(span, oldStart, oldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        autoScroll = true;
        requestLayout();
        refreshSpans();
    }


    /**
     * Moves the cursor one character to the right.
     * If a selection exists, it is collapsed to its end position.
     * @return the result of {@link #hasTextAfterCursor()} after the move.
     */
    public final boolean moveCursorRight() {
        if (hasTextAfterCursor()) {
            cursorAtLineStart = true;
            isPasting = false;
            if (hasSelection()) {
                int end = get_selection_end();
                setSafeSelection(end, end);
            } else {
                int start = get_selection_start();
                if (start < 0) start = cachedStart;
                int nextPos = start + 1;
                setSafeSelection(nextPos, nextPos);
            }
        }
        return hasTextAfterCursor();
    }


    /**
     * Updates cursor visibility and keyboard interaction state.
     * If the view is read-only and frozen, no changes are applied.
     * If the view is not editable, the key listener is saved and removed
     * and the cursor is hidden.
     * If editable, restores the key listener and shows the cursor.
     * If focused and the last save time differs from the last edit time,
     * posts a task once.
     */
    public final void updateCursorState() {
        if (readOnly && frozen) {
            return;
        }
        boolean ok = isEditable();
        if(!ok){
            // The listener is saved only when one is present, so repeated calls while read-only
            // never overwrite it with null.
            if(getKeyListener() != null){
                savedKeyListener = getKeyListener();
                setKeyListener(null);
            }
            setCursorVisible(false);
        }else{
            if(getKeyListener() == null){
                if(savedKeyListener != null){
                    setKeyListener(savedKeyListener);
                }
            }
            setCursorVisible(true);
            if(isFocused() && lastSaveTime != lastEditTime) {
                // firstLayout is never cleared in this class, so the task is posted at most once
                // per instance.
                if(!firstLayout){
                    firstLayout = true;
                    Runnable task = new EditorTask(this, 11);
                    post(task);
                }
            }
        }
    }

    public final RowColumnPair removeBlockByKey(String key) {
        // Column is always 0. If no block matches, row stays at the current selection end.
        RowColumnPair cursorPosition = new RowColumnPair(get_selection_end(), 0);
        int start = -1;
        int end = -1;
        boolean found = false;
        ArrayList titleSpans = DisplayUtils.findSpans(content, 0, content.length(), StrikeTitleSpan.class);
        if(!titleSpans.isEmpty()) {
            for (Object item : titleSpans) {
                StrikeTitleSpan fs = (StrikeTitleSpan) item;
                if (fs.source.text.equals(key)) {
                    start = content.getSpanStart(fs);
                    end = content.getSpanEnd(fs);
                    // Include trailing newline for clean removal
                    if(end < content.length() && content.charAt(end) == '\n') {
                        end++;
                    }
                    found = true;
                    break;
                }
            }
        }

        if(!found){
            ArrayList labelSpans = DisplayUtils.findSpans(content, 0, content.length(), LabelSpan.class);
            if(!labelSpans.isEmpty()) {
                for (Object item : labelSpans) {
                    LabelSpan fs = (LabelSpan) item;
                    if (fs.source.text.equals(key)) {
                        Section section = (Section) blockCache.get(key);
                        if(section != null) {
                            start = section.start;
                            end = section.end;
                            // Include trailing newline for clean removal
                            if (end < content.length() && content.charAt(end) == '\n') {
                                end++;
                            }
                        }else {
                            start = content.getSpanStart(fs);
                            end = content.getSpanEnd(fs);
                        }
                        break;
                    }
                }
            }
        }
        if (start >= 0 && end > start) {
            cursorPosition.row = start;
            // Moves the returned cursor back over the newline before the block, so it lands at the
            // end of the previous line. A block at 10 with '\n' at 9 gives row 9.
            if (start > 0 && content.charAt(start - 1) == '\n') {
                cursorPosition.row--;
            }
            aiInsertActive = true;
            replaceTextRange(start, end, "", true);
            aiInsertActive = false;
        }
        // Card and summary entries for the key are dropped even when no text was found.
        CategoryStore cache = CategoryStore.getInstance();
        ((HashMap) cache.cards).remove(key);
        ((HashMap) cache.summaries).remove(key);
        return cursorPosition;
    }


    /**
     * Copies the given ClipData to the system clipboard.
     * <p>
     * Whether the clipboard update succeeded is also stored in {@code composing4}.
     *
     * @param clip the clipboard data to copy
     * @return true if the operation succeeded, false otherwise
     */
    public final boolean copyToClipboard(ClipData clip) {
        boolean done = false;
        ClipboardManager manager = (ClipboardManager) wm_Application.instance.getSystemService("clipboard");
        // A null manager also ends as false, because the call throws inside the try.
        try {
            manager.setPrimaryClip(clip);
            done = true;
        } catch (Exception e) {
        }
        this.composing4 = done ;
        return done;
    }

    /**
     * Ensures the given cursor position is valid within the bounds of the current content.
     * <p>
     * If the start is out of range, the current selection start (clamped) is used with
     * length 0; otherwise the length is clamped to the text after the start.
     *
     * @param radar the original selection to clamp
     * @return a {@code RowColumnPair} with safe values, or {@code null} if content is not set
     */
    public final RowColumnPair clampSelection(RowColumnPair radar) {
        if (content == null) {
            return null;
        }
        // Example with length 10: (12,3) becomes (selection start clamped to 10, 0); (4,-1)
        // becomes (4,0); (4,9) becomes (4,6). An in-range input is returned as the same object.
        int totalLength = content.length();
        // Start out of range: fall back to the current selection start
        if (radar.row < 0 || radar.row > totalLength) {
            int old = get_selection_start();
            if(old >= 0) {
                int safeStart = Math.min(old, totalLength);
                radar = new RowColumnPair(safeStart, 0);
            }else{
                radar = new RowColumnPair(0, 0);
            }
            return radar;
        }
        // Clamp length to [0, totalLength - start]
        if (radar.column < 0) {
            radar = new RowColumnPair(radar.row, 0);
            return radar;
        }
        int maxColumn = totalLength - radar.row;
        if (radar.column > maxColumn) {
            radar = new RowColumnPair(radar.row, maxColumn);
            return radar;
        }
        return radar;
    }

    public final void setRowIndex(int row) {
       // Acts only inside a batch edit, for a positive row that differs from the last one saved.
       if(batchEdit && row > 0){
           if(row != saveCount) {
               String text = getTextContent();
               int start = get_selection_start();
               if(start < 0){
                   start = 0;
               }
               int end = Math.max(start, get_selection_end());
               // saveCount is updated before setContent, so a call with the same row made during
               // setContent is skipped.
               saveCount = row;
               setContent(start, end, text, false);
           }
       }
    }

    public final void removeKeyAsync(String key){
        if(!isEditable()){
           return;
        }
        // The text is removed right away; only the follow-up, carrying the returned cursor, goes
        // to the "main" executor.
        RowColumnPair menu = removeBlockByKey(key);
        ExecutorUtil.execute2("main", new DispatchTask(5, this,  menu));
    }

    public final CharSequence getStyledSlice(int end){
        // This always evaluates to 0, so the slice always starts at the beginning of the text.
        int start = Math.max(0, Math.min(0, content.length()));
        end = Math.max(start, Math.min(end, content.length()));

        String plain = content.subSequence(start, end).toString();
        if(plain.isEmpty()) return plain;

        LineHeightSpanner[] local = content.getSpans(start, end, LineHeightSpanner.class);
        BaseReplacementSpan[] local2 = content.getSpans(start, end, BaseReplacementSpan.class);
        AbsoluteSizeSpan[] local3 = content.getSpans(start, end, AbsoluteSizeSpan.class);

        // Without any of the three span types, the plain String is returned instead of a
        // SpanStore.
        if(local.length == 0 && local2.length == 0 && local3.length == 0) {
            return plain;
        }

        SpanStore dst = new SpanStore(plain);
        for(LineHeightSpanner cs: local){
            int spanStart = content.getSpanStart(cs);
            int spanEnd = content.getSpanEnd(cs);
            // Only non-empty spans lying wholly inside the slice are copied. Offsets are shifted
            // by start, and flags are kept.
            if(spanStart >= start && spanEnd <= end && spanEnd > spanStart) {
                int flags = content.getSpanFlags(cs);
                dst.setSpan(cs, spanStart - start, spanEnd - start, flags);
            }
        }
        for(BaseReplacementSpan rs: local2){
            int spanStart = content.getSpanStart(rs);
            int spanEnd = content.getSpanEnd(rs);
            if(spanStart >= start && spanEnd <= end && spanEnd > spanStart) {
                int flags = content.getSpanFlags(rs);
                dst.setSpan(rs, spanStart - start, spanEnd - start, flags);
            }
        }
        for(AbsoluteSizeSpan ls: local3){
            int spanStart = content.getSpanStart(ls);
            int spanEnd = content.getSpanEnd(ls);
            if(spanStart >= start && spanEnd <= end && spanEnd > spanStart) {
                int flags = content.getSpanFlags(ls);
                dst.setSpan(ls, spanStart - start, spanEnd - start, flags);
            }
        }
        return dst;
    }

    /**
     * Checks whether the line holding the given offset is currently visible
     * within the visible text area of the editor.
     * <p/>
     * This method computes the top and bottom coordinates of that line
     * and compares them with the current visible rectangle of the view.
     *
     * @param offset the character offset in the text to check visibility for
     * @return true if the line is vertically within the visible bounds
     *         of the editor; false otherwise
     */
    public final boolean isOffsetVisible(int offset) {
        // Requires a laid-out view, since getLayout() is used without a null check.
        int line = getLayout().getLineForOffset(offset);
        int top = getLayout().getLineTop(line) + getPaddingTop();

        line = getLayout().getLineForOffset(offset);
        int bottom = getLayout().getLineBottom(line) + getPaddingTop();

        Rect visibleRect = new Rect();
        getLocalVisibleRect(visibleRect);

        visibleRect.top -= getPaddingTop();
        if(listenerRef != null && listenerRef.get() != null){
            EditorListener listener = (EditorListener) listenerRef.get();
            // With a listener present, the visible height comes from listener.getCount() instead
            // of the view's own rectangle.
            visibleRect.bottom = visibleRect.top + listener.getCount();
        }
        MarkdownParser2 parser = MarkdownParser2.getInstance();
        // Lines within headingLineHeight of the visible top count as not visible.
        visibleRect.top += parser.headingLineHeight;
        // Check if the line is visible vertically
        return top <= visibleRect.bottom && bottom >= visibleRect.top;
    }

    public final void insertOrReplaceTable(int offset, String tableKey) {
        if(batchEdit || !isEditable()){
           return;
        }
        if(offset < 0) {
            int start = get_selection_start();
            int end = get_selection_end();
            BaseReplacementSpan selectedSpan = findSelectedSpan();
            // With a replacement span selected, end is collapsed to start, so the span's text
            // stays and the table goes in front of it.
            if (selectedSpan != null) {  // a span is selected: insert without replacing it
                end = start;
            }
            String name = StringUtils.concat3("![tbl:", tableKey, "]\n");
            // A newline is prepended when the caret is not at a line start. For key "t1" with the
            // caret at 5 after a non-newline, "\n![tbl:t1]\n" (11 chars) is inserted and the caret
            // moves to 16.
            if (start <= content.length() && start > 0 && content.charAt(start - 1) != '\n') {
                name  = StringUtils.concat2("\n", name);
            }
            replaceTextRange(start, end, name, true);
            int start2 = name.length() + start;
            setSafeSelection(start2, start2);
            scrollToSelection(true);
        }else{
            BaseReplacementSpan selectedSpan = getSpanAt(offset);
            // In replace mode, nothing happens unless a replacement span covers the offset. The
            // new text has no newlines added.
            if(selectedSpan != null){
                int start = content.getSpanStart(selectedSpan);
                int end = content.getSpanEnd(selectedSpan);
                String name = StringUtils.concat3("![tbl:", tableKey,"]");
                replaceTextRange(start, end, name, true);
            }
        }
    }

    /*
     *   Collects the heading and list lines from astYend on into an "ext_node" block,
     *   marking the line of type newNodeType with "{**}", moves the cursor to the
     *   end of that block and requests the completion for it.
     *   @param astYend offset to start scanning from
     *   @param newNodeType node type of the line to mark
     *   @return true if the request was made
     */
    public final boolean wrapAsExtNode(int astYend, String newNodeType) {
        boolean goodRequest = false;
        if (!isEditable()){
           return goodRequest;
        }
        StringBuilder sb = new StringBuilder();
        boolean stop;
        // Where the cursor is placed before the request. It stays -1 until a stopping line or the
        // marked item sets it.
        int destOffset = -1;
        // Level of the marked list item. It stays -1 when none is marked, which makes the prefix
        // below a bare "- ".
        int totalLevel= -1;
        int selectedLevel = -1;
        String content2 = "";
        boolean sawBody = false;
        boolean sawHeading = false;
        boolean headingSelected = false;
        boolean afterHeading = false;
        boolean skippedBlank = false;
        ArrayList<IndentSpan> list = DisplayUtils.findSpans(content, astYend, content.length(), IndentSpan.class);
        for (IndentSpan span : list) {
            int start = content.getSpanStart(span);
            int end = content.getSpanEnd(span);
            String type = span.tag;
            int level = span.level;
            if(type.endsWith("heading")){
                // A second heading once list or blank lines have been seen. A default "{**}" title
                // is put in front when no cursor target was found yet.
                if(sawBody){
                    // a heading after the body ends the block
                    if(destOffset < 0){
                        if(start > 1) {
                            destOffset = start - 1;
                        }else{
                            destOffset = 0;
                        }
                        String text = "# {**} " + getResources().getString(R.string.default_title) + "\n";
                        sb.insert(0, text);
                    }
                    stop = true;
                }else if(!sawHeading){
                    String subLine = content.subSequence(start, end).toString();
                    String subLine2 = MarkdownParser3.stripHeadingMarker(subLine);
                    String subLine3 = MarkdownParser3.toPlainText(subLine2);
                    if(newNodeType.equals(type)){
                        content2 = "# {**} " + subLine3 + "\n";
                        headingSelected = true;
                    }else {
                        content2 = "# " + subLine3 + "\n";
                    }
                    sawHeading = true;
                    afterHeading = true;
                    stop = false;
                }else{
                    stop = true;
                }
            }else if(type.endsWith("normal") && (end - start) <= 1){ //blank line
               if(!sawBody){
                   sawBody = true;
               }
               if(skippedBlank || !sawHeading || !afterHeading){
                   // && binds first, and sawBody has just been set, so this reduces to
                   // headingSelected || destOffset < 0. The cursor goes before the newline
                   // preceding the blank line.
                   if(headingSelected || sawBody && destOffset < 0){
                       destOffset = start - 1;
                   }
                   stop = true;
               }else{
                   // one blank line right after the heading is skipped
                   skippedBlank = true;
                   afterHeading = false;
                   stop = false;
               }
            } else if(type.endsWith("unorderlist")){
                if(!sawBody){
                    sawBody = true;
                }
                String line = content.subSequence(start, end).toString();
                String dest = MarkdownParser3.stripListMarker(line);
                String dest2 = MarkdownParser3.toPlainText(dest);
                if(sb.length() > 0) {
                    sb.append("\n");
                }
                if(newNodeType.equals(type)){
                    String tab = String.join("", Collections.nCopies(level, "\t"));
                    sb.append(tab);
                    sb.append("- {**} ");
                    sb.append( dest2);
                    if(line.endsWith("\n")){
                    destOffset = end -1;
                    }else{
                    destOffset = end;
                    }
                    selectedLevel = level;
                    totalLevel = selectedLevel;
                }else{
                    String tab = String.join("", Collections.nCopies(level, "\t"));
                    sb.append(tab);
                    sb.append("- ");
                    sb.append( dest2);
                    // While inside the marked item, deeper items move the target to their end. The
                    // first item at the same or a shallower level closes that subtree.
                    if(selectedLevel >= 0){
                        if(level <= selectedLevel){
                            selectedLevel = -1;
                        }else {
                            // nested item of the marked one: stop before its trailing newline
                            if(line.endsWith("\n")){
                                destOffset = end -1;
                            }else {
                                destOffset = end;
                            }
                        }
                    }
                }
                afterHeading = false;
                stop = false;
            }else{
                // Any other line type ends the block, adding the default "{**}" title when no
                // target was set.
                if(destOffset < 0){
                    if(start > 1) {
                        destOffset = start - 1;
                    }else{
                        destOffset = 0;
                    }
                    String text = "# {**} " + getResources().getString(R.string.default_title) + "\n";
                    sb.insert(0, text);
                }
                stop = true;
            }

            if(stop){
                break;
            }
        }
        // Reaching the end of the spans without a target, while an unmarked heading was seen,
        // refuses the request. Otherwise the cursor goes to the text end.
        if(destOffset < 0){
           if(!headingSelected && !TextUtils.isEmpty(content2)) {
               return goodRequest;
           }
           destOffset = content.length();
        }
        if(!TextUtils.isEmpty(content2)){
            sb.insert(0, content2);
        }else if(sawBody){
            String text = "# {**} " + getResources().getString(R.string.default_title) + "\n";
            sb.insert(0, text);
        }
        if(validateAiInput(sb.toString(),  "ext_node", false)) {
            // dragMode is raised only around this selection change.
            dragMode = true;
            setSafeSelection(destOffset, destOffset);  //Cursor position
            dragMode = false;
            scrollToSelection(true);
            goodRequest = true;
            // One tab more than the marked level: level 2 gives "\t\t\t- ", and no marked item
            // gives "- ".
            String prefix = String.join("", Collections.nCopies(totalLevel +1, "\t")) + "- ";
            dirty3 = true;
            requestAiCompletion(sb.toString(),"ext_node", "", prefix);
        }
        return goodRequest;
    }


    // Ends one batch level; at the outermost level re-applies the pending indent spans
    public final void flushPendingSpans() {
        // Does nothing when no batch is open, so unmatched calls cannot drive the depth below
        // zero.
        if(batchDepth > 0) {
            batchDepth--;
            if (batchDepth <= 0) {
                if (dirtySpanKeys.isEmpty()) return;
                if(content == null){
                    dirtySpanKeys.clear();
                    return;
                }
                Editable editable = getEditableText();
                if(editable == null){
                    dirtySpanKeys.clear();
                    return;
                }
                // Snapshot keys before clearing the pending set
                HashSet<String> toProcess = new HashSet<>(dirtySpanKeys);
                // The keys are copied and the pending set is cleared before any setSpan, so keys
                // added while spans are applied stay for the next batch.
                dirtySpanKeys.clear();
                IndentSpan[] allSpans = content.getSpans(0, content.length(), IndentSpan.class);
                MarkdownParser2 parser = MarkdownParser2.getInstance();
                boolean paragraphSpacingEnabled = parser.paragraphSpacing > 0;
                for (IndentSpan span : allSpans) {
                    // Each tag is handled once; the first span carrying it wins and later ones
                    // with the same tag are skipped.
                    if(toProcess.remove(span.tag)) {
                        int start = content.getSpanStart(span);
                        int end = content.getSpanEnd(span);
                        // end is checked against the Editable, because setSpan throws when a range
                        // runs past its length.
                        if (start >= 0 && end > start && end <= editable.length()) {
                            // Re-apply when the span moved, or always when paragraph spacing is on
                            int oldStart = editable.getSpanStart(span);
                            int oldEnd = editable.getSpanEnd(span);
                            boolean spanChanged = (oldStart != start || oldEnd != end);
                            if (spanChanged || paragraphSpacingEnabled) {
                                editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            activeSpans.add(span); //keep track
                            if(toProcess.isEmpty()) break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the spans after an edit at the given position and passes the
     * current text to the cache entry and the listener, if any.
     *
     * @param radar position
     */
    public final void commitEdit2(RowColumnPair radar) {
        // Clamping first keeps radar.row inside the text passed on below. A null result means
        // there is no content yet.
        radar = clampSelection(radar);
        if(radar == null) return;
        // Spans are refreshed even while composing or batching; only passing the text on is held
        // back.
        refreshSpans();
        if(composing3 || batching) return;
        String text = null;
        if(cacheEntry != null){
            text = getTextContent();
            cacheEntry.editContent(radar.row, text);
            if(listenerRef != null && listenerRef.get() != null){
                EditorListener listener = (EditorListener) listenerRef.get();
                // The listener gets the span builder itself, not the string sent to the cache
                // entry.
                listener.onResult(content);
            }
            return;
        }
        if(batchEdit){
            // Called only to trigger scheduleUpdate when the texts differ; the returned value is
            // unused.
            getTextContent();
        }
    }

    /**
     * Returns the range of the paragraph (line) at the selection start.
     *
     * @return A {@code RowColumnPair} representing paragraph bounds.
     */
    public final RowColumnPair currentPosition() {
        int row = get_selection_start();
        return getParagraphRange(row);
    }

    /**
     * Returns the current text content from the editor.
     * <p>
     * If it differs from the cached content, an update is scheduled.
     * </p>
     *
     * @return the editor text as a String
     */
    public final String getTextContent() {
        Editable editable = getEditableText();
        // Falls back to the copy in content, or "" when that is null, while there is no Editable.
        String content2 = content == null ? "" : content.toString();

        if(editable == null){
            return content2;
        }

        String text = editable.toString();
        if (!TextUtils.equals(content2, text)) {
            scheduleUpdate();
        }

        return text;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        cacheCurrentSession();
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        if (conn == null) return null;
        // Syncing these stops updateCursorState from posting its task until a later edit changes
        // lastEditTime.
        lastSaveTime = lastEditTime;
        return new EditorInputConnection(this, conn);
    }

    @Override
    public void onDetachedFromWindow() {
        // An entry is evicted when absent or unedited, before super runs, so evictFromCache may
        // receive null.
        if (cacheEntry == null || !cacheEntry.isEdited()) {
            evictFromCache(cacheEntry);
        }
        super.onDetachedFromWindow();
    }


}
