package co.renbevio.android.editor;

import app.apiclient.ChangeHistory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.b;

import app.ui.LoginLongClickListener;
import app.ui.SwitchingTextWatcher;

import app.settings.adapters.RefreshTask;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import app.sync.DisplayUtils;
import app.sync.IntRef;
import app.editor.EditorActionModeCallback;
import app.editor.EditorListener;
import app.editor.EditorTask;
import edit.HistoryNode;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;
import app.editor.FocusListener;
import app.editor.EditTextFilter;

import m5.d;
import markdown.MarkdownParser2Holder;
import app.span.BaseReplacementSpan;
import app.span.ExtraLineSpan;
import app.span.IndentSpan;
import app.span.BaselineShiftSpan;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.TableDocument;

@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public static final int DEFAULT_FLAGS = 0;
    public boolean inHeader;
    public WeakReference listenerRef;
    public boolean inBlockquote;
    public WeakReference secondaryListenerRef;
    public boolean inBlockCode;
    public boolean inLink;
    public boolean inThead;
    public boolean inTableCell;
    public boolean inTr;
    public boolean inList;
    public boolean inRow;
    public boolean autoContinue;
    public String lastText;
    public String pendingText;
    public int headingLevel;
    public int bulletListDepth;
    public int blockquoteLineCount;
    public boolean blockquoteOpened;
    public int lineCount;
    public TableDocument inputSource;
    public int savedSelectionStart;
    public int savedSelectionEnd;
    public StringBuilder textBuilder;
    public boolean blockCodeOpened;
    public boolean hasPendingEdit;
    public boolean ignoreNextEdit;
    public boolean composing;
    public boolean processing;
    public Sheet cacheEntry = null;
    public final ArrayList renderedBlocks = new ArrayList<>();
    public final ArrayList imageSpans = new ArrayList<>();
    public final HashMap imageSizes = new HashMap<>();
    public final HashMap imageRequests = new HashMap<>();
    public final ArrayList codeBlocks = new ArrayList<>();
    public final HashMap tagOverrides = new HashMap<>();
    public final ArrayList tableSpans = new ArrayList<>();
    public final ArrayList mathSpans = new ArrayList<>();
    public final HashMap tableLayouts = new HashMap<>();
    public final HashSet pendingImageKeys = new HashSet<>();
    public final HashMap linkTargets = new HashMap<>();
    public final ArrayList searchMatches = new ArrayList<>();
    public final HashSet invalidLines = new HashSet<>();
    public final ArrayList highlightRanges = new ArrayList<>();
    public TextPaint codeTextPaint = null;
    public TextPaint quoteTextPaint = null;
    public TextPaint tagTextPaint = null;
    public Bitmap checkedBitmap = null;
    public Bitmap uncheckedBitmap = null;
    public Bitmap foldBitmap = null;
    public Bitmap unfoldBitmap = null;
    public Bitmap placeholderBitmap = null;
    public Paint linePaint = null;
    public Paint quotePaint = null;
    public Paint codeBackgroundPaint = null;
    public Paint tableBorderPaint = null;
    public Paint highlightPaint = null;
    public TextPaint headingPaint = null;
    public TextPaint linkPaint = null;
    public Paint selectionPaint = null;
    public Paint cursorPaint = null;
    public Paint dividerPaint = null;
    public Paint markPaint = null;
    public Paint searchPaint = null;
    public int textColor = 0;
    public int secondaryColor = 0;
    public int linkColor = 0;
    public int codeColor = 0;
    public int quoteColor = 0;
    public int markColor = 0;
    public boolean readOnly = false;
    public boolean suppressed = false;
    public boolean batchEdit = false;
    public int batchDepth = 0;
    public boolean rebuildingStorage = false;
    public boolean batching = false;
    public int lineSpacing = 0;
    public long lastEditTime = 0L;
    public long lastTypingTime = 0L;
    public long lastTapTime = -1L;
    public boolean needsLayout = false;
    public boolean needsRedraw = false;
    public boolean contentLoaded = false;
    public boolean selectionChanged = false;
    public boolean formatting = false;
    public boolean selectionLocked = false;
    public boolean touchSelecting = false;
    public int touchedLine = -1;
    public int pendingScrollY = 0;
    public int anchorStart = -1;
    public int anchorEnd = -1;
    public String pendingInsert = null;
    public boolean insertingTemplate = false;
    public boolean autoPairing = false;
    public int lastLineCount = 0;
    public boolean isPasting = false;
    public int keyboardHeight = 0;
    public boolean imeVisible = false;
    public boolean focusGained = false;
    public boolean ignoreFocus = false;
    public long lastFocusTime = 0L;
    public boolean enabled = true;
    public boolean searchMode = false;
    public NotifyingSpannableBuilder content = null;
    public String currentKey = null;
    public BaselineShiftSpan activeShiftSpan = null;
    public int activeSpanStart = 0;
    public final HashSet foldedLines = new HashSet<>();
    public ShapeDrawable cursorDrawable = null;
    public BaseReplacementSpan touchedSpan = null;
    public boolean spanTouched = false;
    public boolean longPressed = false;
    public boolean dragging = false;
    public final EditorTask refreshTask = new EditorTask(this, 3);
    public final EditorTask layoutTask = new EditorTask(this, 4);
    public ActionMode actionMode = null;
    public final EditorActionModeCallback floatingActionCallback;
    public final ChangeHistory undoManager;
    public int pendingScroll;
    public boolean scrollBlocked;
    public final ArrayList deferredActions;
    public String pendingLink;
    public boolean linkEditing;
    public boolean hasSpanAtTouch;
    public boolean tableEditing;
    public boolean imageEditing;
    public final ArrayList pendingSpans;
    public boolean foldChanged;
    public boolean spansDirty;
    public final HashSet expandedBlocks;
    public final HashMap imageCache;
    public String lastSearch;
    public final Bitmap[] bulletIcons;
    public final Bitmap[] checkIcons;
    public Bitmap cachedBitmap;
    public TextPaint aiTextPaint;
    public TextPaint measurePaint;
    public TextPaint blockTextPaint;
    public int blinkPhase;
    public final Timer blinkTimer;
    public boolean autoSave;
    public boolean aiInsertActive;
    public boolean isScrolling;
    public boolean layoutDirty;
    public boolean autoScroll;
    public final Object lock;
    public boolean skipNextBackspace;
    public final int dp1;
    public final int dp3;
    public final int dp5;
    public final int dp6;
    public final int dp10;
    public final int dp20;
    public final int dp40;
    public final int defaultHighlightColor;
    public KeyListener savedKeyListener;

    public wm_Editor(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The application context is passed, so the view does not hold the creating Activity as
        // its context.
        super(context.getApplicationContext(), attrs);
        EditorActionModeCallback callback = new EditorActionModeCallback(this, false);
        this.floatingActionCallback = new EditorActionModeCallback(this, true);
        this.undoManager = new ChangeHistory(this);
        this.pendingScroll = 0;
        this.scrollBlocked = false;
        this.deferredActions = new ArrayList<>();
        this.pendingLink = null;
        this.linkEditing = false;
        this.hasSpanAtTouch = false;
        this.tableEditing = false;
        this.imageEditing = false;
        this.pendingSpans = new ArrayList<>();
        this.foldChanged = false;
        this.spansDirty = false;
        this.expandedBlocks = new HashSet<>();
        this.imageCache = new HashMap<>();
        this.lastSearch = null;
        this.bulletIcons = new Bitmap[3];
        this.checkIcons = new Bitmap[3];
        this.cachedBitmap = null;
        this.aiTextPaint = null;
        this.measurePaint = null;
        this.blockTextPaint = null;
        this.blinkPhase = 0;
        this.blinkTimer = new Timer();
        this.autoSave = false;
        this.aiInsertActive = false;
        this.isScrolling = false;
        this.layoutDirty = false;
        this.autoScroll = false;
        this.lock = new Object();
        this.skipNextBackspace = false;
        this.dp1 = DisplayUtils.dpToPx(1.0F, true);
        this.dp3 = DisplayUtils.dpToPx(3.0F, true);
        this.dp5 = DisplayUtils.dpToPx(5.0F, true);
        this.dp6 = DisplayUtils.dpToPx(6.0F, true);
        this.dp10 = DisplayUtils.dpToPx(10.0F, true);
        this.dp20 = DisplayUtils.dpToPx(20.0F, true);
        this.dp40 = DisplayUtils.dpToPx(40.0F, true);
        // This is read before any paint or highlight setup, so the widget's own default is kept.
        this.defaultHighlightColor = getHighlightColor();
        this.initPaints();
        setMovementMethod(ArrowKeyMovementMethod.getInstance());
        // The same callback serves the selection and insertion menus; the floating callback is
        // kept separately.
        setCustomSelectionActionModeCallback(callback);
        setCustomInsertionActionModeCallback(callback);
        setOnLongClickListener(new LoginLongClickListener(this, 1));
        setOnFocusChangeListener(new FocusListener(this, 0));
        setFilters(new InputFilter[]{new EditTextFilter(this, 0)});
        addTextChangedListener(new SwitchingTextWatcher(4, this));
        if (!d.b().e(this)) {
            d.b().j(this);
        }
        // The key listener present after construction is stored unless one is already held.
        if (this.savedKeyListener == null) {
            this.savedKeyListener = this.getKeyListener();
        }
        this.updateCursorState();
        // The blink task runs every 500 ms from the start, on the Timer's own thread rather than
        // the UI thread.
        this.blinkTimer.schedule(new RefreshTask(2, this), 0L, 500L);
    }

    // Applies the selection only if the text storage and its version are still the ones it was computed for.
    public static void applySelectionIfCurrent(wm_Editor editor, NotifyingSpannableBuilder expected, long version, IntRef start, IntRef length) {
        SpannableStringBuilder builder = editor.content;
        // Both the storage instance and lastEditTime must match. rebuildTextStorage replaces the
        // first and increments the second.
        if (builder == expected && editor.lastEditTime == version) {
            int startOffset = start.value;
            int endOffset = length.value + startOffset;
            // Offsets are clamped into the current text, and the end is kept at or after the
            // start. With a length of 10, start 12 and length 5 give 10..10. Start 5 and length -3
            // give 5..5.
            if (startOffset > builder.length()) startOffset = editor.content.length();
            if (endOffset > editor.content.length()) endOffset = editor.content.length();
            if (endOffset < startOffset) endOffset = startOffset;
            // formatting is true only while setSelection runs. It is back to false before the
            // highlight is updated.
            editor.formatting = true;
            editor.super$setSelection(startOffset, endOffset);
            editor.formatting = false;
            editor.updateHighlight(startOffset, endOffset - startOffset);
        }
    }

    private int get_selected_range_bottom() {
        int get_selection_end = get_selection_end();
        if (get_selection_end < 0) return -1;

        // With a span selected, the last selected character is measured instead of the end offset.
        // This keeps an end offset that falls on the following line from extending the bottom.
        if (this.findSelectedSpan() != null && get_selection_end > 0) {
            get_selection_end = get_selection_end - 1;
        }

        // This needs a layout; scrollToSelection checks for one before calling.
        int line = getLayout().getLineForOffset(get_selection_end);
        int bottom = getLayout().getLineBottom(line);
        // Layout coordinates are shifted by the top padding to match view coordinates.
        return bottom + this.getPaddingTop();
    }

    private int get_selected_range_top() {
        if (get_selection_start() < 0) return -1;

        int start = get_selection_start();
        int line = this.getLayout().getLineForOffset(start);
        int top = this.getLayout().getLineTop(line);
        return top + this.getPaddingTop();
    }

    public static void evictFromCache(Sheet sheet) {
        if (sheet != null) {
            SheetStore cache = SheetStore.getInstance();
            String key = sheet.guid;
            if (!TextUtils.isEmpty(key)) {
                // The two-argument remove drops the entry only while the guid still maps to this
                // sheet, so a different sheet stored under the same guid stays. Null sheets and
                // empty guids are ignored.
                cache.pendingSheets.remove(key, sheet);
            }
        }
    }

    /**
     * Returns the offset just after the first '\n' at or after the offset, or text.length() when
     * there is none. A negative offset gives -1 and empty text gives 0. For "ab\ncd", offsets 0
     * and 2 give 3, and offset 3 gives 5.
     */
    public static int findNextLineStart(int offset, CharSequence text) {
        if (offset < 0) return -1;
        if (text.length() == 0) return 0;

        int len = text.length();
        for (; offset < text.length(); offset++) {
            if (text.charAt(offset) == '\n') {
                return offset + 1;
            }
        }
        return len;
    }

    /**
     * Returns the start of the line holding the offset. A negative offset gives -1 and empty text
     * gives 0.
     */
    public static int findLineStart(int offset, CharSequence text) {
        if (offset < 0) return -1;
        if (text.length() == 0) return 0;

        // The loop has no body; it only lowers an offset past the end to text.length().
        for (; offset > text.length(); offset--) {
        }

        // A newline at the offset belongs to the line it ends, so the scan starts one character
        // earlier. For "ab\ncd", offset 2 gives 0, and offsets 3 and 5 both give 3. For "ab\n",
        // offset 3 gives 3, the start of the empty last line.
        if (offset == text.length() || text.charAt(offset) == '\n') {
            offset--;
        }

        for (; offset >= 0; offset--) {
            if (text.charAt(offset) == '\n') {
                return offset + 1;
            }
        }
        return 0;
    }

    public final boolean isCursorInUnorderedList() {
        if (!this.isEditable()) return false;

        if (this.content.length() > 0 && this.isUnorderedListSelected()) {
            int pos = this.get_selection_start();
            IndentSpan obj = getHeadingAt(pos);
            if (obj != null) {
                String tag = obj.tag;
                // This is true only for a tag ending in "unorderlist" that has no entry in
                // tagOverrides and a level above 0.
                if (tag.endsWith("unorderlist") && !this.tagOverrides.containsKey(tag) && obj.level > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final ExtraLineSpan findSpanAtLine(int position) {
        int start = findLineStart(position, this.content);
        SpannableStringBuilder builder = this.content;
        // The range covers only the first character of the line, so only spans touching the line
        // start are found. At the end of the text the range can be empty.
        int end = Math.min(start + 1, builder.length());

        ArrayList lineSpans = DisplayUtils.getSpans(builder, start, end, ExtraLineSpan.class);
        if (!lineSpans.isEmpty()) {
            if (lineSpans.size() > 1) {
                // When several spans match, the one the comparator puts first is returned.
                lineSpans.sort(new b(this, 1));
            }
            return (ExtraLineSpan) lineSpans.get(0);
        }
        return null;
    }

    // Re-renders the text storage from plain text, keeping the selection; refused if rendering alters the text.
    public final void rebuildTextStorage(String content) {
        // The selection is clamped to start >= 0 and end >= start before the old storage is
        // replaced.
        int start = Math.max(0, this.get_selection_start());
        int end = Math.max(start, this.get_selection_end());
        boolean wasRebuilding = this.rebuildingStorage;

        try {
            NotifyingSpannableBuilder builder = this.createTextBlock(content, -1, 0, null, null, 1).build(false);
            // The rendered text must equal the input exactly. Otherwise the storage, selection and
            // spans stay as they were.
            if (!TextUtils.equals(content, builder.toString())) {
                Log.e("wm_Editor", "Refused editor text-storage repair because rendering changed text");
                // This return skips updateCursorState, while a caught runtime error still reaches
                // it.
                return;
            }

            // While this flag is set, isEditable reports false unless a batch edit is open.
            this.rebuildingStorage = true;
            this.invalidLines.clear();
            this.pendingSpans.clear();
            this.content = builder;
            // The anchors are clamped to the new length, since the new text can be shorter than
            // the old selection.
            this.anchorStart = Math.min(start, builder.length());
            this.anchorEnd = Math.min(end, this.content.length());
            // Bumping the version makes any applySelectionIfCurrent call computed before this
            // rebuild do nothing.
            this.lastEditTime++;
            this.setText(this.getStyledSlice(this.content.length()));
            this.contentLoaded = true;
            this.refreshSpans();
        } catch (RuntimeException error) {
            Log.e("wm_Editor", "Failed to rebuild editor text storage", error);
        } finally {
            // The earlier value is restored rather than false, so a rebuild inside another rebuild
            // leaves the outer one flagged.
            this.rebuildingStorage = wasRebuilding;
        }

        this.updateCursorState();
    }

    // Scrolls the host so that the selected range is visible below the top inset.
    public final void scrollToSelection(boolean immediate) {
        if (get_selection_start() < 0) return;
        if (this.getLayout() == null || this.scrollBlocked) return;
        Reference ref = this.listenerRef;
        // The listener is held weakly; without it there is nothing to scroll.
        if (ref == null || ref.get() == null) return;

        int top = this.get_selected_range_top();
        int bottom = this.get_selected_range_bottom();

        Rect rect = new Rect();
        this.getLocalVisibleRect(rect);
        // The visible area is measured from above the top padding, and its height comes from the
        // listener's getCount(). The headingLineHeight strip at the top counts as hidden.
        rect.top -= this.getPaddingTop();
        rect.bottom = rect.top + ((EditorListener) this.listenerRef.get()).getCount();
        rect.top += MarkdownParser2Holder.getInstance().headingLineHeight;

        int delta;
        // A fully visible range needs no scroll. If the top is hidden while pasting, the top is
        // brought to the upper edge. Otherwise the bottom is aligned with the lower edge, which
        // also scrolls up when the whole range lies above.
        if (top >= rect.top && bottom <= rect.bottom) {
            delta = 0;
        } else if (top <= rect.top && this.isPasting) {
            delta = top - rect.top;
        } else {
            delta = bottom - rect.bottom;
        }

        // isPasting is one-shot: it is cleared on every call that gets this far, whether or not a
        // scroll follows.
        this.isPasting = false;
        if (delta != 0) {
            ((EditorListener) this.listenerRef.get()).setVisibleAt(delta, immediate);
        }
    }

    // Steps back through the history, skipping entries of kind 6 and grouping
    // consecutive entries of the same kind made within two seconds of each other.
    public final void replayHistory() {
        if (!this.isEditable()) return;

        ChangeHistory history = this.undoManager;
        TextEditorOps editor = (TextEditorOps) ((WeakReference) history.holder).get();
        if (editor == null) return;

        do {
            HistoryNode headPeek = ((HistoryNode) history.head).next;

            // The outer loop steps over kind 6 entries until it reaches another kind or the end of
            // the history.
            if (headPeek == null || headPeek.kind != 6) {
                if (headPeek != null) {
                    HistoryNode next = headPeek.next;
                    int kind = headPeek.kind;
                    long time = headPeek.timestamp;

                    // When the first step fails, nothing is grouped.
                    if (!history.moveHistory(editor, false)) return;

                    do {
                        // A first entry of kind 0 or below is stepped alone.
                        if (kind <= 0 || next == null) return;

                        int nextKind = next.kind;
                        // An entry of kind 4 joins the group whatever its age. Any other entry
                        // joins only if its kind matches and it lies within 2000 ms of the entry
                        // before it, in either direction. With timestamps 10000, 8500 and 6000,
                        // the first two are stepped together and 6000 waits for the next call.
                        if ((nextKind != kind || Math.abs(time - next.timestamp) > 2000L) && nextKind != 4) return;

                        HistoryNode advanced = ((HistoryNode) history.head).next;
                        if (advanced == null) return;

                        next = advanced.next;
                        time = advanced.timestamp;
                        kind = advanced.kind;
                    } while (history.moveHistory(editor, false));
                }
                return;
            }
        } while (history.moveHistory(editor, false));
    }

    public final boolean isEditable() {
        if (!this.enabled) return false;
        // During a batch edit only suppressed blocks editing. The rebuild, batching and sheet
        // checks are skipped.
        if (this.batchEdit) {
            if (this.suppressed) return false;
        } else if (this.suppressed || this.rebuildingStorage || this.batching) {
            return false;
        } else {
            // Outside a batch edit, the sheet must exist, have pendingSync set and be loaded.
            Sheet cacheEntry = this.cacheEntry;
            if (cacheEntry == null || !cacheEntry.pendingSync) {
                return false;
            }
            if (!this.cacheEntry.isLoaded()) return false;
        }

        CharSequence editableText = this.getEditableText();
        // The widget's text must have the same length as the storage, so editing is refused while
        // the two are out of step.
        return this.content != null && editableText != null && editableText.length() == this.content.length();
    }
}
