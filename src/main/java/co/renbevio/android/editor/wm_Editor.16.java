package co.renbevio.android.editor;

import app.apiclient.ChangeHistory;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import util.AttachmentCache;
import app.sync.DispatchTask;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.IntRef;
import util.SelectionTask;
import editing.ActionRegion;
import editing.BulletItem;
import editing.BulletMarker;
import editing.DividerMarker;
import app.editor.EditorListener;
import editing.EditorTask;
import editing.MarkerClickTask;
import app.editor.NotifyingSpannableBuilder;
import app.editor.ResultListener;
import app.editor.RowColumnPair;
import editing.SpanRange;
import app.editor.TextEditorOps;

import events.EventHub;

import app.markdown.AttributedString;
import app.markdown.MarkdownParser2;
import app.markdown.MarkdownParser3;

import span.ActionSpan;
import app.span.BaseReplacementSpan;
import app.span.IndentSpan;
import app.span.LabelSpan;

import app.editor2.Sheet;
import app.editor2.SheetStore;

import category.CategoryStore;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public WeakReference listenerRef;
    public boolean redoPending;
    public WeakReference listenerRef2;
    public boolean spansDirty;
    public boolean sessionCached;
    public boolean replacing;
    public String pendingAction;
    public int pendingOffset;
    public boolean scrolling;
    public Sheet cacheEntry = null;
    public final HashMap blockCache = new HashMap<>();
    public final ArrayList actions = new ArrayList<>();
    public final HashMap spanCache2 = new HashMap<>();
    public final ArrayList dividerItems = new ArrayList<>();
    public final ArrayList bullets = new ArrayList<>();
    public final HashMap bulletMarkers = new HashMap<>();
    public final HashMap spanCache3 = new HashMap<>();
    public final ArrayList headingSpans = new ArrayList<>();
    public TextPaint textPaint = null;
    public TextPaint codePaint2 = null;
    public Bitmap bulletBitmap = null;
    public Bitmap bitmap = null;
    public Bitmap dividerBitmap = null;
    public Paint backgroundPaint = null;
    public Paint cursorPaint = null;
    public Paint cursorPaint2 = null;
    public Paint codeBackgroundPaint = null;
    public Paint codePaint = null;
    public boolean readOnly = false;
    public boolean viewReadonly = false;
    public boolean batchEdit2 = false;
    public boolean composing3 = false;
    public long lastEditTime = 0L;
    public long lastEditTime2 = 0L;
    public boolean selectionLocked = false;
    public boolean dragMode = false;
    public boolean touched = false;
    public int cachedStart = -1;
    public int scrollOffset = 0;
    public int anchorStart = -1;
    public int anchorEnd = -1;
    public boolean textChanging = false;
    public boolean reformatting = false;
    public boolean enabled = true;
    public NotifyingSpannableBuilder content = null;
    public String contentCache = null;
    public int pendingCount = 0;
    public BaseReplacementSpan activeSpan = null;
    public boolean ignoreInput = false;
    public ActionMode actionMode = null;
    public final ChangeHistory undoManager;
    public boolean largeTextLoading;
    public boolean largeText;
    public final ArrayList pendingTasks;
    public boolean attachedToWindow;
    public boolean windowFocused;
    public final HashMap imageCache;
    public Bitmap checkboxBitmap;
    public TextPaint headingPaint;
    public TextPaint linkPaint;
    public int lineSpacing;
    public final Timer timer;
    public boolean pendingLayout;
    public boolean aiInsertActive;
    public boolean scrollPending;
    public boolean autoScroll;
    public boolean keyboardShown;
    public final int accentColor;
    public final int textColor;
    public final int hintColor;
    public final int highlightColor;
    public KeyListener savedKeyListener;

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The flag is cleared before refreshSpans runs, so a request raised during the refresh is
        // kept rather than lost.
        if (autoScroll) {
            autoScroll = false;
            refreshSpans();
            // refreshSpans may set autoScroll again. In that case the next layout pass handles it,
            // and no task is posted now.
            if (!autoScroll) {
                postOnAnimation(new EditorTask(this, 10));
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onSelectionChanged(int selStart, int selEnd) {
        // While selectionLocked or reformatting is set, or before a layout exists, selection
        // changes are dropped entirely and the base class is not told either.
        if (!selectionLocked && !reformatting && getLayout() != null) {
            // A negative start means the selection was cleared. The listener is told, the active
            // replacement span is released, any action mode is closed and the highlight colour is
            // restored.
            if (selStart < 0) {
                Reference reference = listenerRef;
                if (reference != null && reference.get() != null) {
                    ((EditorListener) listenerRef.get()).onSelectionCleared();
                }
                super.onSelectionChanged(selStart, selEnd);
                BaseReplacementSpan span = activeSpan;
                if (span != null) {
                    span.active = false;
                    span.released = true;
                    activeSpan = null;
                }
                ActionMode mode = actionMode;
                if (mode != null) {
                    mode.finish();
                    actionMode = null;
                }
                setHighlightColor(highlightColor);
                refreshSpans();
                return;
            }
            IntRef startRef = new IntRef(selStart);
            int length;
            IntRef lengthRef = new IntRef(length = selEnd - selStart);
            // adjustSelection may move the start or change the length through the two refs. When
            // it does, the base class gets the adjusted range. Follow-up work is then queued with
            // the content and lastEditTime as they are now. lastEditTime is bumped whenever the
            // sheet content is swapped in place.
            if (adjustSelection(cachedStart, scrollOffset, startRef, lengthRef, false)) {
                int start = startRef.value;
                super.onSelectionChanged(start, lengthRef.value + start);
                NotifyingSpannableBuilder builder = content;
                long editTime = lastEditTime;
                ExecutorUtil.run("main", new SelectionTask(this, builder, editTime, startRef, lengthRef, 3));
                return;
            }
            super.onSelectionChanged(selStart, selEnd);
            updateHighlight(selStart, length);
        }
    }

    @Override
    public final boolean onTextContextMenuItem(int id) {
        // When not editable, only copy and select-all act. Every other id is consumed without
        // reaching the base class.
        if (!isEditable()) {
            if (id == android.R.id.copy) {
                copySelection();
            } else if (id == android.R.id.selectAll) {
                dragMode = true;
                selectAll();
                dragMode = false;
            }
            return true;
        }
        if (id == android.R.id.undo) {
            drainHistory();
        } else if (id == android.R.id.redo) {
            replayHistory();
        } else if (id == android.R.id.paste) {
            pasteFromClipboard(false);
        } else if (id == android.R.id.pasteAsPlainText) {
            pasteFromClipboard(true);
        } else if (id == android.R.id.cut) {
            cutSelection();
        } else if (id == android.R.id.copy) {
            copySelection();
        } else {
            if (id != android.R.id.selectAll) {
                return super.onTextContextMenuItem(id);
            }
            dragMode = true;
            selectAll();
            dragMode = false;
        }
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // ACTION_MOVE (2) returns false before anything else runs, so moves never reach the base
        // class.
        if (event.getAction() == 2) {
            return false;
        }
        touched = true;
        // Taps on bullets, markers and dividers are handled before the text itself
        if (!readOnly && (event.getActionMasked() == 1 || event.getActionMasked() == 0)) {
            // The slop pads the hit boxes, for example iconSize 30 gives round(24.0) = 24 px.
            // Bullets are padded by slop on the left, top and bottom. Markers and dividers get
            // twice the slop on the left. Every box gets a fixed 2 px on the right.
            int slop = (int) Math.round(MarkdownParser2.getInstance().iconSize * 0.8);
            // Bullets are tested first, then markers, then dividers, and the first hit wins. Each
            // group sizes every box from one shared bitmap, so that bitmap must be set whenever
            // its group is non-empty.
            ArrayList items = bullets;
            int size = items.size();
            int index = 0;
            while (index < size) {
                Object element = items.get(index);
                index++;
                BulletItem item = (BulletItem) element;
                float x = event.getX();
                int itemX = item.x;
                int itemY = item.y;
                if (x >= getPaddingLeft() + itemX - slop) {
                    float x1 = event.getX();
                    int itemX1 = item.x;
                    int left = getPaddingLeft() + itemX1;
                    if (x1 <= bulletBitmap.getWidth() + left + 2 && event.getY() >= itemY - slop
                            && event.getY() <= bulletBitmap.getHeight() + itemY + slop) {
                        if (event.getActionMasked() == 0) {
                            return true;
                        }
                        ExecutorUtil.run("main", new DispatchTask(6, this, item));
                        return true;
                    }
                }
            }
            for (BulletMarker marker : (Collection<BulletMarker>) bulletMarkers.values()) {
                float x = event.getX();
                int markerX = marker.x;
                int markerY = marker.y;
                if (x >= getPaddingLeft() + markerX - slop * 2) {
                    float x1 = event.getX();
                    int markerX1 = marker.x;
                    int left = getPaddingLeft() + markerX1;
                    if (x1 <= bitmap.getWidth() + left + 2 && event.getY() >= markerY - slop
                            && event.getY() <= bitmap.getHeight() + markerY + slop) {
                        if (event.getActionMasked() == 0) {
                            return true;
                        }
                        ExecutorUtil.run("main", new MarkerClickTask(this, marker, 1));
                        return true;
                    }
                }
            }
            for (DividerMarker divider : (Collection<DividerMarker>) spanCache3.values()) {
                float x = event.getX();
                int dividerX = divider.x;
                int dividerY = divider.y;
                if (x >= getPaddingLeft() + dividerX - slop * 2) {
                    float x1 = event.getX();
                    int dividerX1 = divider.x;
                    int left = getPaddingLeft() + dividerX1;
                    if (x1 <= dividerBitmap.getWidth() + left + 2 && event.getY() >= dividerY - slop
                            && event.getY() <= dividerBitmap.getHeight() + dividerY + slop) {
                        if (event.getActionMasked() == 0) {
                            return true;
                        }
                        ExecutorUtil.run("main", new DispatchTask(7, this, divider));
                        return true;
                    }
                }
            }
        }
        int actionMasked = event.getActionMasked();
        ArrayList list = null;
        if (actionMasked == 1 || event.getActionMasked() == 0) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            IntRef startRef = new IntRef();
            IntRef lengthRef = new IntRef();
            // When the touch falls inside a span range, the offset is moved to the end of that
            // range.
            if (findSpanRange(offset, startRef, lengthRef)) {
                offset = startRef.value + lengthRef.value;
            }
            // If the touch is right of the caret position at offset, the character after it is
            // examined, otherwise the character before. A span only counts when exactly one
            // BaseReplacementSpan covers that character. getLayout must not be null here.
            float horizontal = getLayout().getPrimaryHorizontal(offset) + getPaddingLeft();
            if (event.getX() >= horizontal) {
                if (offset < content.length()) {
                    list = DisplayUtils.getSpans(content, offset, offset + 1, BaseReplacementSpan.class);
                }
            } else if (offset > 0) {
                list = DisplayUtils.getSpans(content, offset - 1, offset, BaseReplacementSpan.class);
            }
            if (list != null && list.size() == 1) {
                if (list.get(0) instanceof ActionSpan || list.get(0) instanceof LabelSpan) {
                    // Action and label spans always consume the event. Only an UP outside
                    // read-only mode does anything: first the action regions are tested, then an
                    // actionable ActionSpan.
                    if (readOnly || event.getActionMasked() != 1) {
                        return true;
                    }
                    ArrayList regions = this.actions;
                    int size = regions.size();
                    int index = 0;
                    while (index < size) {
                        Object element = regions.get(index);
                        index++;
                        ActionRegion region = (ActionRegion) element;
                        if (event.getX() >= region.left && event.getX() <= region.right && event.getY() >= region.top
                                && event.getY() <= region.bottom) {
                            ExecutorUtil.run("main", new DispatchTask(8, this, region));
                            return true;
                        }
                    }
                    Object first = list.get(0);
                    if (first instanceof ActionSpan) {
                        ActionSpan actionSpan = (ActionSpan) first;
                        if (actionSpan.isActionable()) {
                            ExecutorUtil.run("main", new DispatchTask(3, this, actionSpan));
                            return true;
                        }
                    }
                    return true;
                }
                // Any other single replacement span hides the cursor before the base class sees
                // the event. After the base class has handled it, an UP dispatches the span and a
                // DOWN sets ignoreInput.
                setCursorVisible(false);
            }
        }
        boolean onTouchEvent = super.onTouchEvent(event);
        if (event.getActionMasked() == 1 || event.getActionMasked() == 0) {
            // ignoreInput is reset on every DOWN and UP, so it only lasts from a DOWN on a
            // replacement span until the next event of either kind.
            ignoreInput = false;
            if (list != null && list.size() == 1) {
                if (event.getActionMasked() == 1) {
                    BaseReplacementSpan span = (BaseReplacementSpan) list.get(0);
                    ExecutorUtil.run("main", new DispatchTask(4, this, span));
                    return true;
                }
                ignoreInput = true;
                return onTouchEvent;
            }
            // The cursor is shown again only when no single span was hit and the editor is
            // editable.
            if (isEditable()) {
                setCursorVisible(true);
            }
        }
        return onTouchEvent;
    }

    // Builds a markdown outline from the heading and list lines after the position
    public final boolean generateArticleAt(int position) {
        if (isEditable()) {
            StringBuilder articleBuffer = new StringBuilder();
            SpannableStringBuilder builder = content;
            ArrayList list = DisplayUtils.getSpans(builder, position, builder.length(), IndentSpan.class);
            boolean empty = list.isEmpty();
            int firstNonContentPosition = -1;
            String heading;
            if (!empty) {
                int size = list.size();
                heading = "";
                boolean contentStarted = false;
                boolean headingFound = false;
                boolean blankLineSeen = false;
                boolean afterHeading = false;
                int index = 0;
                while (index < size) {
                    Object element = list.get(index);
                    index++;
                    IndentSpan span = (IndentSpan) element;
                    int start = content.getSpanStart(span);
                    int end = content.getSpanEnd(span);
                    String tag = span.tag;
                    boolean stop;
                    if (tag.endsWith("heading")) {
                        if (contentStarted) {
                            if (firstNonContentPosition < 0) {
                                if (start > 1) {
                                    firstNonContentPosition = start - 1;
                                } else {
                                    firstNonContentPosition = 0;
                                }
                            }
                            stop = true;
                        } else if (!headingFound) {
                            heading = "# " + MarkdownParser3.toPlainText(MarkdownParser3.stripHeadingMarker(content.subSequence(start, end).toString())) + "\n";
                            stop = false;
                            headingFound = true;
                            afterHeading = true;
                        } else {
                            stop = true;
                        }
                    } else if (tag.endsWith("normal") && end - start <= 1) {
                        if (!contentStarted) {
                            contentStarted = true;
                        }
                        if (blankLineSeen || !headingFound || !afterHeading) {
                            stop = true;
                        } else {
                            stop = false;
                            blankLineSeen = true;
                            afterHeading = false;
                        }
                    } else if (!tag.endsWith("unorderlist")) {
                        stop = true;
                    } else {
                        if (!contentStarted) {
                            contentStarted = true;
                        }
                        String bullet = MarkdownParser3.toPlainText(MarkdownParser3.stripListMarker(content.subSequence(start, end).toString()));
                        if (articleBuffer.length() > 0) {
                            articleBuffer.append("\n");
                        }
                        articleBuffer.append(String.join("", Collections.nCopies(span.level, "\t")));
                        articleBuffer.append("- ");
                        articleBuffer.append(bullet);
                        stop = false;
                        afterHeading = false;
                    }
                    if (stop) {
                        break;
                    }
                    // The insertion point follows the end of the last accepted span. If none was
                    // accepted it becomes the end of the content.
                    firstNonContentPosition = end;
                }
            } else {
                heading = "";
            }
            if (firstNonContentPosition < 0) {
                firstNonContentPosition = content.length();
            }
            if (!TextUtils.isEmpty(heading)) {
                articleBuffer.insert(0, heading);
            }
            // The cursor is moved and the prompt inserted only when validateAiInput accepts the
            // text. The method returns false otherwise, and also when not editable.
            if (validateAiInput(articleBuffer.toString(), "gen_article", false)) {
                dragMode = true;
                setSafeSelection(firstNonContentPosition, firstNonContentPosition);
                dragMode = false;
                scrollToSelection(true);
                insertAiPrompt(articleBuffer.toString(), "gen_article", "");
                return true;
            }
        }
        return false;
    }

    public final RowColumnPair getParagraphRange(int index) {
        int start = findLineStart(index, content);
        int end = findNextLineStart(index, content);
        if (start >= 0 && end >= 0) {
            // The second value is a length, not an end. It is null when either line lookup fails.
            return new RowColumnPair(start, end - start);
        }
        return null;
    }

    public final void refreshSheet() {
        enabled = true;
        if (!EventHub.getDefault().isRegistered(this)) {
            EventHub.getDefault().register(this);
        }
        if (isEditable2()) {
            Sheet sheet = this.cacheEntry;
            if (sheet != null) {
                // An edited sheet that is not waiting for a save is kept as it is. It is not
                // replaced from the store, so local edits survive.
                if (sheet.isEdited() && !this.cacheEntry.waitForSave()) {
                    this.cacheEntry.setKeepLoaded(true);
                    cacheCurrentSession();
                    updateCursorState();
                    return;
                }
                evictFromCache(this.cacheEntry);
                Sheet stored = SheetStore.getInstance().findSheet(this.cacheEntry.guid);
                if (stored != null && stored != this.cacheEntry) {
                    setPage(stored);
                }
                // cacheEntry is read again because setPage may have replaced it.
                Sheet current = this.cacheEntry;
                if (current != null) {
                    current.setKeepLoaded(true);
                    cacheCurrentSession();
                }
            }
        }
        updateCursorState();
    }

    // Returns false while the sheet's content still has to be loaded
    public final boolean loadSheetIfNeeded(Sheet target) {
        if (target != null && target.pendingSync && !target.isLoaded()) {
            String sheetGuid = target.guid;
            Sheet current = this.cacheEntry;
            if (current != null && current.pendingSync && this.cacheEntry.isLoaded() && TextUtils.equals(this.cacheEntry.guid, sheetGuid)) {
                SheetStore.getInstance().updateSheet(this.cacheEntry);
                return false;
            }
            // contentCache holds the guid of the last request made here, so repeated calls for the
            // same guid send only one request.
            if (!TextUtils.equals(contentCache, sheetGuid)) {
                contentCache = sheetGuid;
                SheetStore.getInstance().requestSheet(sheetGuid, new androidx.navigation.ui.d(23, this, sheetGuid));
            }
            return false;
        }
        return true;
    }

    public final IndentSpan getHeadingAt(int position) {
        int lineStart = findLineStart(position, content);
        if (lineStart >= 0) {
            SpannableStringBuilder builder = content;
            // Only spans on the first character of the line are checked. The min keeps the end
            // within the content.
            ArrayList headings = DisplayUtils.getSpans(builder, lineStart, Math.min(lineStart + 1, builder.length()), IndentSpan.class);
            if (!headings.isEmpty()) {
                return (IndentSpan) headings.get(0);
            }
        }
        return null;
    }

    public final void removeSpanByKey(String key) {
        if (!isEditable()) {
            return;
        }
        int adjustedCursor = get_selection_end();
        SpannableStringBuilder builder = content;
        ArrayList list = DisplayUtils.getSpans(builder, 0, builder.length(), LabelSpan.class);
        boolean empty = list.isEmpty();
        int deleteStart = -1;
        int deleteEnd;
        int restoreOffset;
        // The first LabelSpan whose source key matches is used. A cached SpanRange for the key
        // supplies the delete range and restore offset. Without one, only the span itself is
        // deleted, and the restore offset is its start minus the length of getText2(), or -1 when
        // that would be negative. For example, a span at 40..45 with 10 characters of text gives
        // deletion 40..45 and restore offset 30.
        found: {
            notFound: {
                if (!empty) {
                    int size = list.size();
                    int index = 0;
                    LabelSpan span;
                    do {
                        if (index >= size) {
                            break notFound;
                        }
                        Object element = list.get(index);
                        index++;
                        span = (LabelSpan) element;
                    } while (!span.source.key.equals(key));
                    SpanRange range = (SpanRange) blockCache.get(key);
                    if (range != null) {
                        restoreOffset = range.rangeStart;
                        deleteStart = range.deleteStart;
                        deleteEnd = range.deleteEnd;
                    } else {
                        int spanStart = content.getSpanStart(span);
                        deleteEnd = content.getSpanEnd(span);
                        if (spanStart >= span.getText2().length()) {
                            deleteStart = spanStart - span.getText2().length();
                        }
                        restoreOffset = deleteStart;
                        deleteStart = spanStart;
                    }
                    break found;
                }
            }
            deleteEnd = -1;
            restoreOffset = -1;
        }
        if (deleteStart >= 0 && deleteEnd > deleteStart) {
            aiInsertActive = true;
            // reformatting makes onSelectionChanged ignore the selection changes caused by the
            // replacement.
            reformatting = true;
            replaceTextRange(deleteStart, deleteEnd, "", true);
            reformatting = false;
            if (restoreOffset >= 0) {
                commitEdit(new RowColumnPair(restoreOffset, 0));
            }
            aiInsertActive = false;
            adjustedCursor = deleteStart;
        }
        // The category entries for the key are removed even when no span was found.
        CategoryStore store = CategoryStore.getInstance();
        ((HashMap) store.entries).remove(key);
        ((HashMap) store.states).remove(key);
        setSafeSelection(adjustedCursor, 0);
        scrollToSelection(true);
    }

    public final String getLineText(int position) {
        int start = findLineStart(position, content);
        int end = findNextLineStart(position, content);
        if (start >= 0 && end >= 0 && end <= content.length()) {
            return content.toString().substring(start, end);
        }
        return "";
    }

    @Override
    public final void selectAll() {
        int start = get_selection_start();
        int end = get_selection_end();
        HashMap ranges = this.blockCache;
        RowColumnPair block;
        found: {
            // When the whole selection lies inside a cached block range, only that block is
            // selected. The first matching range wins.
            if (!ranges.isEmpty()) {
                for (SpanRange range : (Collection<SpanRange>) ranges.values()) {
                    int rangeStart = range.rangeStart;
                    if (start >= rangeStart) {
                        int rangeEnd = range.rangeEnd;
                        if (end <= rangeEnd) {
                            block = new RowColumnPair(rangeStart, rangeEnd - rangeStart);
                            break found;
                        }
                    }
                }
            }
            block = null;
        }
        // Inside a block only the block is selected
        if (block != null) {
            int blockStart = block.start;
            setSafeSelection(blockStart, block.length + blockStart);
            return;
        }
        super.selectAll();
    }

    @Override
    public void setSelection(int index) {
        setSelection(index, index);
    }

    public void set_delegate(EditorListener listener) {
        // The listener is held weakly, so the editor does not keep it alive.
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * This sets both read-only flags, and the key listener is dropped without being saved.
     */
    public void set_for_readonly(ResultListener listener) {
        this.readOnly = true;
        this.viewReadonly = true;
        this.listenerRef2 = new WeakReference<>(listener);
        this.setKeyListener(null);
        this.setCursorVisible(false);
        this.setLongClickable(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
    }

    public void set_readonly_attachment_delegate(ResultListener listener) {
        listenerRef2 = listener == null ? null : new WeakReference<>(listener);
    }

    public void set_sheet_with_content_updated(Sheet value) {
        if (!this.loadSheetIfNeeded(value)) {
            return;
        }
        // The content is reparsed in place only for the same sheet instance, while pendingSync,
        // and when its text differs from what is shown. Every other case goes through setPage.
        if (value != null && value == this.cacheEntry && value.pendingSync && this.content != null
                && !TextUtils.equals(value.getContent(), this.content.toString())) {
            // The pending edit is finished before the caches tied to the old content are cleared.
            this.finishPendingEdit();
            AttachmentCache.get_instance().attachments.clear();
            CategoryStore store = CategoryStore.getInstance();
            ((HashMap) store.states).clear();
            ((HashMap) store.entries).clear();
            // The current selection is kept as anchors before resetState runs.
            this.anchorStart = this.get_selection_start();
            this.anchorEnd = this.get_selection_end();
            this.resetState();
            this.lastEditTime += 1L;
            AttributedString attributedString = MarkdownParser2.getInstance().parse(this.cacheEntry.getContent());
            this.composing3 = true;
            NotifyingSpannableBuilder spannable = this.content = attributedString.getSpannable(false);
            if (this.readOnly) {
                this.setText(spannable);
                this.setEnabled(this.viewReadonly);
                this.undoManager.reset();
                this.composing3 = false;
            } else if (attributedString.text.toString().length() >= 100000) {
                this.loadLargeText(attributedString.text.toString());
            } else {
                this.setText(this.buildDisplayText(this.content.length()));
                this.undoManager.reset();
                this.composing3 = false;
            }
            this.updateCursorState();
            return;
        }
        this.setPage(value);
    }

    public final void set_standalone_content(String value) {
        // The sheet is evicted while cacheEntry still refers to it, and only then cleared.
        evictFromCache(this.cacheEntry);
        this.batchEdit2 = true;
        this.cacheEntry = null;
        this.setEnabled(true);
        this.updateCursorState();
        // A null value is treated as empty text, and the cursor is placed at the end of the text.
        this.setContent(value == null ? 0 : value.length(), value != null ? value.length() : 0, value, true);
    }

    public void set_view_readonly(boolean readOnly) {
        if (readOnly == this.viewReadonly) {
            return;
        }
        this.viewReadonly = readOnly;
        if (readOnly) {
            if (this.isFocused()) {
                InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService("input_method");
                if (imm != null) {
                    imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
                }
                this.clearFocus();
            }
            // The key listener is saved only when one is set, so an earlier saved listener is not
            // overwritten by null.
            if (this.getKeyListener() != null) {
                this.savedKeyListener = this.getKeyListener();
            }
            this.setKeyListener(null);
            this.setCursorVisible(false);
            return;
        }
        this.listenerRef2 = null;
        this.updateCursorState();
    }

    public final void wrapSelection(String action) {
        if (isEditable()) {
            Reference reference = this.listenerRef;
            // A null listener reference allows every action.
            if (reference == null || ((EditorListener) reference.get()).isAllowed(action)) {
                int start = this.get_selection_start();
                int end = this.get_selection_end();
                String selection;
                boolean wholeText;
                // A selection of one character counts as none, and then the whole plain text is
                // used. The cursor is moved after the selection, or to the end of the document,
                // before the prompt is inserted.
                if (end - start > 1) {
                    selection = this.getTrimmedText(start, end);
                    wholeText = false;
                } else {
                    selection = this.getPlainText();
                    wholeText = true;
                }
                if (this.validateAiInput(selection, action, !wholeText)) {
                    if (wholeText) {
                        int docEnd = this.content.length();
                        this.setSafeSelection(docEnd, docEnd);
                    } else {
                        this.setSafeSelection(end, end);
                    }
                    this.scrollToSelection(true);
                    this.insertAiPrompt(selection, action, "");
                    return;
                }
            }
        }
    }

    /**
     * Returns the start of the next line, or the length when there is none. The index is clamped
     * first, and index 0 always advances. For "ab\ncd", 0 gives 3, 3 gives 3 and 4 gives 5.
     */
    public final int getLineEnd2(int index) {
        int length = this.content.length();
        int position;
        for (position = Math.max(0, Math.min(index, length)); position < length && (position == 0 || this.content.charAt(position - 1) != '\n'); position++) {}
        return position;
    }

    /**
     * Uses the same selection rule as wrapSelection. Whitespace is trimmed from both ends by code
     * point, so surrogate pairs are handled. The result is true for empty or all-whitespace text.
     */
    public final boolean isSelectionBlank() {
        int start = this.get_selection_start();
        int end = this.get_selection_end();
        String text;
        if (end - start > 1) {
            text = this.getTrimmedText(start, end);
        } else {
            text = this.getPlainText();
        }
        int n = text.length();
        int trimmedStart;
        int ch;
        for (trimmedStart = 0; trimmedStart < n; trimmedStart += Character.charCount(ch)) {
            ch = text.codePointAt(trimmedStart);
            if (!Character.isWhitespace(ch)) {
                break;
            }
        }
        int chBefore;
        for (; n > trimmedStart; n -= Character.charCount(chBefore)) {
            chBefore = Character.codePointBefore(text, n);
            if (!Character.isWhitespace(chBefore)) {
                break;
            }
        }
        return TextUtils.isEmpty(text.substring(trimmedStart, n));
    }
}
