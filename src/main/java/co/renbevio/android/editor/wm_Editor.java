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
import com.google.android.material.button.ExtraLineSpanComparator;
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
import app.editor.HistoryNode;
import app.editor.NotifyingSpannableBuilder;
import app.editor.TextEditorOps;
import app.editor.FocusListener;
import app.editor.EditTextFilter;
import app.span.BaseReplacementSpan;
import app.span.ExtraLineSpan;
import app.span.IndentSpan;
import app.span.BaselineShiftSpan;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.TableDocument;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import androidx.core.content.FileProvider;
import app.ai.CategoryStore;
import app.ai.ChatMessage;
import app.apiclient.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import app.editor.AiActionItem;
import app.editor.AppendStep;
import app.editor.CursorDrawable;
import app.editor.EditorActionRunnable;
import app.editor.EditorFocusRunnable;
import app.editor.EditorInputConnection;
import app.editor.EditorItemRunnable;
import app.editor.EditorLineRunnable;
import app.editor.EditorPositionRunnable;
import app.editor.EditorSelectionRunnable;
import app.editor.EditorTextRunnable;
import app.editor.FormatTextRunnable;
import app.editor.ResultListener;
import app.editor.RowColumnPair;
import app.editor.Section;
import app.editor.SpanRefreshRunnable;
import app.editor.SpanStore;
import app.editor.TextFormatCallback;
import app.editor.TitleLevelPair;
import app.events.AiEvent;
import app.events.Event;
import app.events.SheetEvent;
import app.events.StateEvent;
import app.markdown.AiCardEmbed;
import app.markdown.AiThinkingEmbed;
import app.markdown.AttributedString;
import app.markdown.Embed;
import app.markdown.FootnoteEmbed;
import app.markdown.ImageCell;
import app.markdown.MarkdownParser2;
import app.markdown.MarkdownParser3;
import app.markdown.StyledNode;
import app.renbevio.sheet.PrefsHelper;
import app.span.AccentColorSpan;
import app.span.ColorSpan;
import app.span.CountBadgeSpan;
import app.span.EmptyReplacementSpan;
import app.span.FootnoteSpan;
import app.span.ImageAttachmentSpan;
import app.span.LabelSpan2;
import app.span.LabelSpan;
import app.span.LineHeightSpanner;
import app.span.StrikeTitleSpan;
import app.span.TableSpan;
import app.span.TextData;
import app.sync.AttachmentCache;
import app.sync.BitmapUtil;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DownloadState;
import app.sync.EditorRepairTask;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.SelectionApplier;
import app.sync.SheetTask;
import app.sync.SyncScheduler;
import app.sync.UiHandler;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.AccountActionTask;
import app.ui.ActionRunnable;
import app.sync.CallbackResult;
import co.renbevio.android.R;
import co.renbevio.android.wm_Application;
import app.editor.AiBlockBounds;
import app.editor.BlockRect;
import app.editor.BulletItem;
import app.editor.DividerItem;
import app.editor.GuideLine;
import app.editor.HeadingMarker;
import app.editor.InsertListItemTask;
import app.editor.TableMarker;
import app.events.ConfigEvent;
import app.export.PlainTextExporter;
import app.markdown.FootnotePaste;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.markdown.LinkCell;
import app.markdown.TableCell;
import app.markdown.FootnoteParser;
import app.markdown.FileStore;
import org.greenrobot.eventbus.EventBus;
import app.span.PlainSpan;
import app.sync.ExportRunnable;
import org.jsoup.nodes.Node;
import app.util.StringRef;
import app.sync.DatabaseLock;
import app.export.StringExporter;
import app.export.BlockCodeHtmlRenderer;
import app.editor.EditorRestoreRunnable;
import app.sync.FileCopier;








@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps {
    public static final int DEFAULT_FLAGS = 0;
    public boolean inH5;
    public WeakReference listenerRef;
    public boolean inBlockquote;
    public WeakReference listenerRef2;
    public boolean dirty;
    public boolean inLink;
    public boolean inThead;
    public boolean dirty2;
    public boolean composing2;
    public boolean highlightEnabled;
    /**
     * Turned on by the tablet editor fragment when DownloadState.lightMode is set; lightModeState is
     * cleared at the same time.
     */
    public boolean lightMode;
    public Object lightModeState;
    public boolean dirty4;
    public boolean autoContinue;
    public String lastText;
    public String pendingText;
    public int headingLevel;
    public int cursorPosition;
    public int lastSelectionEnd;
    public boolean blockquoteOpened;
    public int lineCount;
    public TableDocument linkHandler;
    public int anchorPosition;
    public int cursorLine;
    public StringBuilder cellBuilder;
    public boolean blockCodeOpened;
    public boolean hasPendingEdit;
    public boolean inH2;
    public boolean composing;
    public boolean inH3;
    public Sheet cacheEntry = null;
    public final ArrayList footnotes = new ArrayList<>();
    public final ArrayList blockRects = new ArrayList<>();
    public final HashMap aiBlocks = new HashMap<>();
    public final HashMap blockCache = new HashMap<>();
    public final ArrayList actions = new ArrayList<>();
    public final HashMap cardIndentKeys = new HashMap<>();
    public final ArrayList dividerItems = new ArrayList<>();
    public final ArrayList bullets = new ArrayList<>();
    public final HashMap bulletMarkers = new HashMap<>();
    public final HashSet bulletKeys = new HashSet<>();
    public final HashMap tableMarkers = new HashMap<>();
    public final ArrayList guides = new ArrayList<>();
    public final HashSet activeSpans = new HashSet<>();
    public final ArrayList headingSpans = new ArrayList<>();
    public TextPaint headingPaint = null;
    public TextPaint textPaint = null;
    public TextPaint codePaint2 = null;
    public Bitmap checkBitmap = null;
    public Bitmap bulletBitmap = null;
    public Bitmap checkedIconBitmap = null;
    public Bitmap bitmap = null;
    public Bitmap dividerBitmap = null;
    public Paint bulletPaint = null;
    public Paint backgroundPaint = null;
    public Paint aiBoxStrokePaint = null;
    public Paint selectionPaint = null;
    public Paint cursorPaint = null;
    public TextPaint boldPaint = null;
    public TextPaint italicPaint = null;
    public Paint dividerPaint = null;
    public Paint gridPaint = null;
    public Paint cursorPaint2 = null;
    public Paint codeBackgroundPaint = null;
    public Paint codePaint = null;
    public int headingHeight = 0;
    public int lineHeight = 0;
    public int blockIndent = 0;
    public int codeHeight = 0;
    public int codeIndent = 0;
    public int lineGap = 0;
    public boolean readOnly = false;
    public boolean viewReadonly = false;
    public boolean batchEdit = false;
    public int saveCount = 0;
    public boolean rebuildingStorage = false;
    public boolean batching = false;
    public int expectedVersion = 0;
    public long lastEditTime = 0L;
    public long lastEditTime2 = 0L;
    public long lastSaveTime = -1L;
    public boolean firstLayout = false;
    public boolean ignoreChanges = false;
    public boolean contentLoaded = false;
    public boolean selectionChanged = false;
    public boolean formatting = false;
    public boolean selectionLocked = false;
    public boolean cursorAtLineStart = false;
    public int cachedStart = -1;
    public int scrollOffset = 0;
    public int anchorStart = -1;
    public int anchorEnd = -1;
    public String lastKey = null;
    public boolean applyingSpan = false;
    public boolean reformatting = false;
    public int caretPosition = 0;
    public boolean isPasting = false;
    public int keyboardHeight = 0;
    public boolean foldingEnabled = false;
    public boolean applied = false;
    public boolean ignoreFocus = false;
    public long editSequence = 0L;
    public boolean enabled = true;
    public boolean searchMode = false;
    public NotifyingSpannableBuilder content = null;
    public String contentCache = null;
    public BaselineShiftSpan layoutCache = null;
    public int batchDepth = 0;
    public final HashSet dirtySpanKeys = new HashSet<>();
    public ShapeDrawable cursorDrawable = null;
    public BaseReplacementSpan activeSpan = null;
    public boolean ignoreInput = false;
    public boolean longPressed = false;
    public boolean scrollLocked = false;
    public final EditorTask focusHandler = new EditorTask(this, 3);
    public final EditorTask actionListener = new EditorTask(this, 4);
    public ActionMode actionMode = null;
    public final EditorActionModeCallback actionCallback;
    public final ChangeHistory undoManager;
    public int lastCursor;
    public boolean scrollBlocked;
    public final ArrayList matchPositions;
    public String currentWord;
    public boolean hasPrevMatch;
    public boolean hasSpanAtTouch;
    public boolean renumbering;
    public boolean aiInsertPending;
    public final ArrayList pendingSpans;
    public boolean batchEdit2;
    public boolean composing4;
    public final HashSet blockTypes;
    public final HashMap spanCache;
    public String lastRemovedType;
    public final Bitmap[] bulletIcons;
    public final Bitmap[] checkIcons;
    public Bitmap cachedBitmap;
    public TextPaint aiTextPaint;
    public TextPaint measurePaint;
    public TextPaint blockTextPaint;
    public int blinkCount;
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
    public boolean composing3 = false;
    public boolean hasFocusBlock = false;
    public boolean dragMode = false;
    public boolean autoLinking = false;
    public boolean replacingText;
	public boolean drawing = false;
	public boolean pendingReset = false;
	public boolean dirty3 = false;
    public boolean adjustingSelection = false;
    public boolean pastePending = false;
    public boolean pasting;
    public int highlightMode = 0;
    public boolean batchUpdating;
	public boolean batching2;
    public boolean touched = false;
    public boolean layoutPending = false;
    public boolean loadPending = false;

    public wm_Editor(@NonNull Context context, @Nullable AttributeSet attrs) {
        // The application context is passed, so the view does not hold the creating Activity as
        // its context.
        super(context.getApplicationContext(), attrs);
        EditorActionModeCallback callback = new EditorActionModeCallback(this, false);
        this.actionCallback = new EditorActionModeCallback(this, true);
        this.undoManager = new ChangeHistory(this);
        this.lastCursor = 0;
        this.scrollBlocked = false;
        this.matchPositions = new ArrayList<>();
        this.currentWord = null;
        this.hasPrevMatch = false;
        this.hasSpanAtTouch = false;
        this.renumbering = false;
        this.aiInsertPending = false;
        this.pendingSpans = new ArrayList<>();
        this.batchEdit2 = false;
        this.composing4 = false;
        this.blockTypes = new HashSet<>();
        this.spanCache = new HashMap<>();
        this.lastRemovedType = null;
        this.bulletIcons = new Bitmap[3];
        this.checkIcons = new Bitmap[3];
        this.cachedBitmap = null;
        this.aiTextPaint = null;
        this.measurePaint = null;
        this.blockTextPaint = null;
        this.blinkCount = 0;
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
        this.resetState();
        setMovementMethod(ArrowKeyMovementMethod.getInstance());
        // The same callback serves the selection and insertion menus; the floating callback is
        // kept separately.
        setCustomSelectionActionModeCallback(callback);
        setCustomInsertionActionModeCallback(callback);
        setOnLongClickListener(new LoginLongClickListener(this, 1));
        setOnFocusChangeListener(new FocusListener(this, 0));
        setFilters(new InputFilter[]{new EditTextFilter(this, 0)});
        addTextChangedListener(new SwitchingTextWatcher(4, this));
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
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
                // cardIndentKeys and a level above 0.
                if (tag.endsWith("unorderlist") && !this.cardIndentKeys.containsKey(tag) && obj.level > 0) {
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
                lineSpans.sort(new ExtraLineSpanComparator(this, 1));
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
            NotifyingSpannableBuilder builder = this.createTextBlock(content, -1, 0, null, null, 1).getSpannable(false);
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
            this.activeSpans.clear();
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
        rect.top += MarkdownParser2.getInstance().headingLineHeight;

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
            if (this.viewReadonly) return false;
        } else if (this.viewReadonly || this.rebuildingStorage || this.batching) {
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

    /**
     * Runs up to seven passes in a fixed order: label removal, then the flag-selected passes.
     * Removing blank lines before adding them lets both flags together leave exactly one separator
     * between blocks.
     */
    public final void reformatBlocks(boolean removeBlankLines,
                               boolean addBlankLines,
                               boolean handleIsolated,
                               boolean enableMarkdown,
                               boolean twoChineseSpaceIndent,
                               boolean convertToChinsePunctuation)
    {
        // Returns before touching text or the category store when the view is disabled or not
        // editable.
        if(isEnabled()==false)
            return;

        if(isEditable()==false)
            return;

        //删除语义占位符
        ArrayList<LabelSpan> tableSpans = DisplayUtils.getSpans(content, 0, content.length(), LabelSpan.class);
        if(tableSpans.isEmpty()==false) {
            // 从后往前（索引降序），避免删除后索引偏移
            Collections.reverse(tableSpans);
            for (LabelSpan span : tableSpans) {
                String block2Id = span.source.source;
                Section section = (Section) blockCache.get(block2Id);
                int blockRow = -1;
                int spanStart = - 1;
                int spanEnd = - 1;
                if(section!=null) {
                    blockRow = section.row;
                    spanStart = section.start;
                    spanEnd = section.end;
                }else {
                    spanStart = content.getSpanStart(span);
                    spanEnd = content.getSpanEnd(span);
                    // With no cached Section, the row is the span start minus the label text
                    // length. Example: start 12, length 5 gives row 7. A start below the length
                    // leaves the row at -1, so no commit follows.
                    if(spanStart >= span.getText2().length()) {
                        blockRow = spanStart - span.getText2().length();
                    }
                }

                // Only a non-empty range is deleted. A missing span reports -1, which fails this
                // test.
                if (spanStart >= 0 && spanEnd > spanStart) 
                {
                    aiInsertActive = true;
                    reformatting = true;
                    replaceTextRange(spanStart, spanEnd, "", true);
                    reformatting = false;
                    if (blockRow >= 0) 
                    {
                        RowColumnPair rc = new RowColumnPair(blockRow, 0);
                        commitEdit(rc);
                    }
                    aiInsertActive = false;
                }
                // Store entries are dropped for every label, even when no text range was deleted
                // above.
                CategoryStore store = CategoryStore.getInstance();
                ((HashMap) store.embeds).remove(block2Id);
                ((HashMap) store.cards).remove(block2Id);
            }
        }

        reformatting = true;
        batchEdit2 = true;

        // Dirty keys are cleared only when no batch is open, so a nested call keeps the outer
        // batch's pending keys.
        if (batchDepth == 0) {
            dirtySpanKeys.clear();
        }
        batchDepth++;
        try {
            if(handleIsolated) {
                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                // Spans are fetched again in each pass because earlier passes changed the text.
                // Going from the end means an edit to one block leaves the offsets of blocks not
                // yet visited unchanged.
                Collections.reverse(blocks);

                for (IndentSpan sp : blocks) {
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    // Blocks whose tag ends in "_codeblock" are not parsed or rewritten.
                    boolean equationBlock = sp.tag.endsWith("_codeblock");
                    if (equationBlock) {
                        continue;
                    }
                    String text = content.subSequence(blockStart, blockEnd).toString();
                    AttributedString parsed = MarkdownParser2.getInstance().parse(text);

                    // Same walk as the markdown pass at mode 1, run here with mode 0.
                    TextFormatCallback docFromCells = new TextFormatCallback(this, blockStart, parsed, text, 0);
                    parsed.visitReverse(docFromCells);
                }
            }

            if (removeBlankLines) {
                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);
                for (IndentSpan sp : blocks) {
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    String text = content.subSequence(blockStart, blockEnd).toString();
                    // Removes blocks that are blank by the same rule used when adding lines.
                    if ((sp.tag.endsWith("normal") && "\n".equals(text))
                            ||(sp.tag.endsWith("quote") && ("> \n".equals(text)))
                            ||(sp.tag.endsWith("commentblock") && ("%% \n".equals(text)))) {
                        deleteRange(blockStart, blockEnd);
                    }
                }
            }



            if(addBlankLines)
            {
                //add new lines
                String prePrefix = "";
                // Blocks are walked last to first, so prevBlank and prePrefix describe the block
                // that follows in the text. Starting at true means the final block never gets a
                // separator after it.
                boolean prevBlank = true;

                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);
                for (IndentSpan sp : blocks)
                {
                    String prefix = "";
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);

                    if (sp.tag.endsWith("quote"))
                    {
                        prefix = "> ";
                    } else if (sp.tag.endsWith("commentblock"))
                    {
                        prefix = "%% ";
                    }else if (sp.tag.endsWith("unorderlist"))
                    {
                        prefix = "- ";
                    } else if(sp.tag.endsWith("orderedlist"))
                    {
                        prefix = "1. ";
                    } else if (sp.tag.endsWith("codeblock"))
                    {
                        prefix = "`` ";
                    }

                    String text = content.subSequence(blockStart, blockEnd).toString();
                    // A block is blank when its whole text is a bare newline, or a quote or
                    // comment prefix followed by a newline. Example: "> \n" in a quote block.
                    boolean blank = (sp.tag.endsWith("normal") && "\n".equals(text))
                            ||(sp.tag.endsWith("quote") && "> \n".equals(text))
                            ||(sp.tag.endsWith("commentblock") && "%% \n".equals(text));
                    if (!blank)
                    {
                        boolean addNewLine = false;
                        if(prevBlank==true)
                        {
                            // This branch skips the updates at the loop end, so it sets them
                            // itself.
                            prevBlank = blank;
                            prePrefix = prefix;
                            continue;
                        }
                        // Same prefix inserts the prefix plus a newline at the block end. Two
                        // quotes get "> \n" and two normal blocks get "\n". Lists and code get
                        // nothing. A change of prefix always inserts "\n".
                        if(prefix.equals(prePrefix))
                        {
                            String html = "";
                            if ("`` ".equals(prefix) || "- ".equals(prefix) || "1. ".equals(prefix))
                                html = "";
                            else
                                html = prefix+"\n";
                            if (!TextUtils.isEmpty(html)) {
                                applyingSpan = true;
                                replaceTextRange(blockEnd, blockEnd, html, true);
                            }
                        }else
                        {
                            addNewLine = true;
                        }
                        if(addNewLine==true) {
                            String html = "\n";
                            if (!TextUtils.isEmpty(html)) {
                                applyingSpan = true;
                                replaceTextRange(blockEnd, blockEnd, html, true);
                            }
                        }
                    }
                    prevBlank = blank;
                    prePrefix = prefix;
                }
            }

            if(enableMarkdown) {
                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);

                for (IndentSpan sp : blocks) {
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    boolean equationBlock = sp.tag.endsWith("_codeblock");
                    if (equationBlock) {
                        continue;
                    }
                    String text = content.subSequence(blockStart, blockEnd).toString();
                    AttributedString parsed = MarkdownParser2.getInstance().parse(text);

                    TextFormatCallback docFromCells = new TextFormatCallback(this, blockStart, parsed, text, 1);
                    parsed.visitReverse(docFromCells);
                }
            }

            if(twoChineseSpaceIndent)
            {
                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);

                for (IndentSpan sp : blocks) {
                    if(sp.tag.endsWith("normal")==false)
                        continue;

                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    String text = content.subSequence(blockStart, blockEnd).toString();

                    // Table placeholders and empty lines are not indented. Every other normal
                    // block gets two ideographic spaces prepended to its whole text.
                    if (text.startsWith("![tbl:") || "\n".equals(text)) {
                        continue;
                    }


                    applyingSpan = true;
                    replaceTextRange(blockStart, blockEnd, "　　" + text, true);
                }
            }

            if(convertToChinsePunctuation)
            {
                // ASCII punctuation mapped to the full-width form of each character. The map is
                // rebuilt on every call.
                HashMap<String, String> fullWidthMap = new HashMap<>();
                fullWidthMap.put("!", "！");
                fullWidthMap.put("?", "？");
                fullWidthMap.put(",", "，");
                fullWidthMap.put(";", "；");
                fullWidthMap.put(":", "：");
                fullWidthMap.put("(", "（");
                fullWidthMap.put(")", "）");
                fullWidthMap.put("[", "［");
                fullWidthMap.put("]", "］");
                fullWidthMap.put("{", "｛");
                fullWidthMap.put("}", "｝");
                fullWidthMap.put("/", "／");
                fullWidthMap.put("\\", "＼");
                fullWidthMap.put("|", "｜");
                fullWidthMap.put("@", "＠");
                fullWidthMap.put("#", "＃");
                fullWidthMap.put("$", "＄");
                fullWidthMap.put("%", "％");
                fullWidthMap.put("&", "＆");
                fullWidthMap.put("*", "＊");
                fullWidthMap.put("+", "＋");
                fullWidthMap.put("=", "＝");
                fullWidthMap.put("^", "＾");
                fullWidthMap.put("_", "＿");
                fullWidthMap.put("~", "～");
                fullWidthMap.put("`", "｀");
                fullWidthMap.put("<", "＜");
                fullWidthMap.put(">", "＞");

                ArrayList<IndentSpan> blocks = DisplayUtils.getSpans(content, 0, content.length(), IndentSpan.class);
                Collections.reverse(blocks);
                for (IndentSpan sp : blocks) {
                    int blockStart = content.getSpanStart(sp);
                    int blockEnd = content.getSpanEnd(sp);
                    boolean equationBlock = sp.tag.endsWith("_codeblock");
                    if (equationBlock) {
                        continue;
                    }
                    String text = content.subSequence(blockStart, blockEnd).toString();
                    AttributedString parsed = MarkdownParser2.getInstance().parse(text);

                    SheetTask docFromCells = new SheetTask(this, fullWidthMap, blockStart, text, parsed);
                    parsed.visitReverse(docFromCells);
                }
            }
        }
        finally {
            batchEdit2 = false; // 恢复
            reformatting = false;
            flushPendingSpans();
        }
        // Runs only when every pass finished, with column set to the full text length.
        RowColumnPair pair = new RowColumnPair(0, content.length());
        commitEdit(pair);
    }

    /**
     * Rebuilds the drawn decorations (block backgrounds, gutter labels, list markers, guide lines,
     * AI block and card bounds) for the text around the visible area.
     */
    public final void refreshSpans() {
        // The whole clear-and-refill runs under lock, so no other code synchronizing on lock can
        // see a half-built set of collections.
        synchronized (lock) {
            if (content != null) {
                if (getLayout() != null && getWidth() > 0 && getHeight() > 0) {
                    Editable editableText = getEditableText();
                    if (editableText == null) {
                        return;
                    }
                    Rect rect = new Rect();
                    if (getLocalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0) {
                        float rectLeft = rect.left;
                        float centerX = rect.width() / 2.0F + rectLeft;
                        // The rebuild covers one view height above and below the visible part.
                        // Example: top 1000, height 800, paddingTop 16 probes y 216 above and y
                        // 2616 below. The top probe is clamped to 0.
                        int probeTop = rect.top - rect.height() + getPaddingTop();
                        int indent = 0;
                        int viewStart = getOffsetForPosition(centerX, Math.max(probeTop, 0));
                        int viewEnd = Math.min(getOffsetForPosition(rect.right,
                                rect.bottom + rect.height() + getPaddingTop()), content.length());
                        // While an IME composition is active, the rebuild runs only once per
                        // contentLoaded, which it consumes. Otherwise a delayed EditorTask is
                        // posted.
                        if (viewStart >= 0 && viewEnd >= 0 && (!composing3 || contentLoaded)) {
                            contentLoaded = false;
                            int firstLineStart = findLineStart(viewStart, content);
                            float extendedLeft = rect.left;
                            // The span scan covers two view heights each way, so spans just
                            // outside the decorated range are already attached when scrolled in.
                            // Example: top 1000, height 800 gives -584, which is clamped to 0.
                            int startExtended = getOffsetForPosition(rect.width() / 2.0F + extendedLeft,
                                    Math.max(rect.top - rect.height() * 2 + getPaddingTop(), 0));
                            float extendedRight = rect.right;
                            int rectBottom = rect.bottom;
                            int endExtended = Math.min(getOffsetForPosition(extendedRight,
                                    rect.height() * 2 + rectBottom + getPaddingTop()), content.length());
                            int spanScanStart = findLineStart(startExtended, content);
                            // Every collection is cleared and fully rebuilt. Entries for text
                            // outside the scanned range disappear until a later pass reaches them.
                            footnotes.clear();
                            blockRects.clear();
                            headingSpans.clear();
                            aiBlocks.clear();
                            blockCache.clear();
                            this.actions.clear();
                            cardIndentKeys.clear();
                            dividerItems.clear();
                            bullets.clear();
                            bulletMarkers.clear();
                            bulletKeys.clear();
                            tableMarkers.clear();
                            guides.clear();
                            this.spanCache.clear();
                            // Spans queued in pendingSpans come off the Editable and out of
                            // activeSpans before anything else is rebuilt. Every removal raises
                            // scrollLocked, which later schedules focusHandler.
                            if (!this.pendingSpans.isEmpty()) {
                                ArrayList pending = this.pendingSpans;
                                int size = pending.size();
                                int index = 0;
                                while (index < size) {
                                    Object item = pending.get(index);
                                    index++;
                                    BaseReplacementSpan span = (BaseReplacementSpan) item;
                                    if (!scrollLocked) {
                                        scrollLocked = true;
                                    }
                                    editableText.removeSpan(span);
                                    activeSpans.remove(span);
                                }
                                this.pendingSpans.clear();
                            }
                            if (isEnabled()) {
                                HashSet active = activeSpans;
                                // Drop block spans that now start below the extended range.
                                for (Object span : new HashSet<>(active)) {
                                    if (content.getSpanStart(span) > endExtended && !(span instanceof AbsoluteSizeSpan)
                                            && StyledNode.blockSpanTypes.contains(span.getClass())) {
                                        if (!scrollLocked) {
                                            scrollLocked = true;
                                        }
                                        editableText.removeSpan(span);
                                        activeSpans.remove(span);
                                    }
                                }
                            }
                            HashMap indentSpans = new HashMap<>();
                            HashMap lineExtras = new HashMap<>();
                            ArrayList spans = DisplayUtils.getSpans(content, spanScanStart, endExtended, Object.class);
                            int spanCount = spans.size();
                            int spanIndex = 0;
                            while (spanIndex < spanCount) {
                                Object span = spans.get(spanIndex);
                                spanIndex++;
                                if (span instanceof LineHeightSpanner) {
                                    LineHeightSpanner lineHeightSpan = (LineHeightSpanner) span;
                                    lineExtras.put(content.getSpanStart(span), lineHeightSpan.getExtra());
                                }
                                // IndentSpans flagged firstLine are skipped entirely. They are
                                // never activated and never indexed in indentSpans, so no line is
                                // classified by them.
                                if (span instanceof IndentSpan && ((IndentSpan) span).firstLine) {
                                    indent = 0;
                                    continue;
                                }
                                // content holds the spans, and the EditText's Editable only
                                // displays them. An inline span is copied across at content's
                                // offsets only while its end fits inside the Editable. It is
                                // re-set only when its position there differs, so unchanged spans
                                // do not trigger extra change events.
                                if (StyledNode.inlineSpanTypes.contains(span.getClass())) {
                                    int spanStart = content.getSpanStart(span);
                                    if (!activeSpans.contains(span) && isEnabled()) {
                                        int spanEnd = content.getSpanEnd(span);
                                        if (spanEnd <= editableText.length()) {
                                            if (editableText.getSpanStart(span) != spanStart
                                                    || editableText.getSpanEnd(span) != spanEnd) {
                                                if (!scrollLocked) {
                                                    scrollLocked = true;
                                                }
                                                editableText.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            }
                                            activeSpans.add(span);
                                        }
                                    }
                                    // indentSpans is keyed by start offset, so two IndentSpans
                                    // starting at the same offset keep only the one seen last.
                                    // Only IndentSpans whose exact class is in inlineSpanTypes are
                                    // indexed.
                                    if (span instanceof IndentSpan) {
                                        indentSpans.put(spanStart, (IndentSpan) span);
                                    }
                                }
                                indent = 0;
                            }
                            int previousLineEmpty = 0;
                            int lastBulletBottom = 0;
                            BlockRect commentRect = null;
                            BlockRect codeRect = null;
                            BlockRect quoteRect = null;
                            int indentSpanEnd = -1;
                            int guideLevel = -1;
                            int orderedNumber = -1;
                            HeadingMarker headingMarker = null;
                            BulletItem lastBullet = null;
                            HeadingMarker listMarker = null;
                            HeadingMarker previousHeadingMarker = null;
                            int lastBulletLevel = -1;
                            // Lines before firstLineStart are skipped but still counted from 0.
                            // The loop stops at the first line starting past viewEnd.
                            for (int line = 0; line < getLineCount(); line++) {
                                int lineEnd = getLayout().getLineEnd(line);
                                if (lineEnd >= firstLineStart) {
                                    int lineStart = getLayout().getLineStart(line);
                                    if (lineStart > viewEnd) {
                                        break;
                                    }
                                    // Layout coordinates are inside the text area, so paddingTop
                                    // is added to get view coordinates.
                                    int top = getLayout().getLineTop(line) + getPaddingTop();
                                    int bottom = getLayout().getLineBottom(line) + getPaddingTop();
                                    // A line gets a block kind only when an indexed IndentSpan
                                    // starts exactly at its first offset. indentSpanEnd lets the
                                    // wrapped lines after it, which have no span of their own,
                                    // keep extending the same block.
                                    IndentSpan indentSpan = (IndentSpan) indentSpans.get(lineStart);
                                    if (indentSpan != null) {
                                        indentSpanEnd = content.getSpanEnd(indentSpan);
                                        // The line's LineHeightSpanner extra is looked up by the
                                        // line start and pushes decorations down past the added
                                        // spacing. Lines without an entry get 0.
                                        top += ((Integer) lineExtras.getOrDefault(lineStart, 0)).intValue();
                                    }
                                    // On every line except the last, bottom - gap trims lineGap
                                    // off the bottom. On the last line it adds lineGap instead.
                                    // Example: lineGap 8, bottom 500 gives 492 normally and 508 on
                                    // the last line.
                                    int gap = line < getLineCount() - 1 ? lineGap : -lineGap;
                                    float baseHeight = MarkdownParser2.getInstance().lineHeight;
                                    if (indentSpan != null) {
                                        String tag = indentSpan.tag;
                                        int level = indentSpan.level;
                                        lineKind: {
                                            // A divider is drawn only while the selection is not
                                            // inside its line. A divider closes any open block and
                                            // list run, and its y is the middle of the base line
                                            // height. Example: top 200 and baseHeight 40 give 220.
                                            if (tag.endsWith("sep")) {
                                                if (!isSelectionWithin(lineStart, lineEnd)) {
                                                    int dividerBottom = bottom - lineGap;
                                                    DividerItem divider = new DividerItem((int) (baseHeight / 2.0F + top),
                                                            top, dividerBottom);
                                                    dividerItems.add(divider);
                                                }
                                                indent = 0;
                                                previousLineEmpty = 0;
                                                previousHeadingMarker = headingMarker;
                                                commentRect = null;
                                                codeRect = null;
                                                quoteRect = null;
                                                guideLevel = -1;
                                                orderedNumber = -1;
                                                headingMarker = null;
                                            } else if (tag.endsWith("_heading")) {
                                                // Levels other than 1 to 3 use the small heading
                                                // height. The label's baseline is found by
                                                // subtracting the font's top metric, which is
                                                // negative.
                                                float headingLineHeight = level == 1 ? MarkdownParser2.getInstance().heading1Height
                                                        : level == 2 ? MarkdownParser2.getInstance().heading2Height
                                                        : level == 3 ? MarkdownParser2.getInstance().heading3Height
                                                        : MarkdownParser2.getInstance().heading4Height;
                                                float lineTop = top;
                                                int labelY = Math.round(StringUtils.interpolate(headingLineHeight,
                                                        headingHeight, 2.0F, lineTop) - headingPaint.getFontMetrics().top);
                                                String label = "H" + level;
                                                TitleLevelPair headingLabel = new TitleLevelPair(label, labelY);
                                                footnotes.add(headingLabel);
                                                // Heading markers are right-aligned and centred in
                                                // the heading's line height. Example: height 60,
                                                // bitmap 24, top 300 give y 318. The marker is kept
                                                // so a list below can reuse it.
                                                int markerX = getWidth() - getPaddingRight() - bitmap.getWidth();
                                                int markerY = Math.round((headingLineHeight - bitmap.getHeight()) / 2.0F
                                                        + lineTop);
                                                headingMarker = new HeadingMarker(tag, lineStart, markerX, markerY);
                                                indent = 0;
                                                previousLineEmpty = 0;
                                                commentRect = null;
                                                codeRect = null;
                                                previousHeadingMarker = null;
                                                quoteRect = null;
                                                guideLevel = -1;
                                                orderedNumber = -1;
                                            } else {
                                                if (tag.endsWith("_commentblock")) {
                                                    // Consecutive comment lines extend one rect, and its
                                                    // "%%" label is added only when the rect is created.
                                                    // Switching to code or quote closes this rect.
                                                    if (commentRect == null) {
                                                        int color = ThemeManager.getInstance().theme.markGrayBackgroundColor();
                                                        int blockLeft = dp3;
                                                        int blockTop = top - lineGap;
                                                        // The right edge subtracts both margins from the
                                                        // width.
                                                        int blockRight = getWidth() - dp5 - dp3;
                                                        int radius = dp6;
                                                        commentRect = new BlockRect(color, blockLeft, blockTop, blockRight,
                                                                bottom - gap, radius);
                                                        blockRects.add(commentRect);
                                                        int labelY = (int) StringUtils.interpolate(baseHeight,
                                                                checkBitmap.getHeight(), 2.0F, top);
                                                        TitleLevelPair commentLabel = new TitleLevelPair("%%", labelY);
                                                        footnotes.add(commentLabel);
                                                    } else {
                                                        commentRect.bottom = bottom - gap;
                                                    }
                                                    indent = 0;
                                                    previousLineEmpty = 0;
                                                    previousHeadingMarker = headingMarker;
                                                    codeRect = null;
                                                    quoteRect = null;
                                                } else if (tag.endsWith("_codeblock")) {
                                                    if (codeRect == null) {
                                                        int color = ThemeManager.getInstance().theme.codeBlockBackgroundColor();
                                                        int blockLeft = dp3;
                                                        int blockTop = top - lineGap;
                                                        int blockRight = getWidth() - dp5 - dp3;
                                                        int radius = dp6;
                                                        codeRect = new BlockRect(color, blockLeft, blockTop, blockRight,
                                                                bottom - gap, radius);
                                                        blockRects.add(codeRect);
                                                        int labelY = (int) (StringUtils.interpolate(baseHeight, codeHeight,
                                                                2.0F, top) - codePaint2.getFontMetrics().top);
                                                        TitleLevelPair codeLabel = new TitleLevelPair("</>", labelY);
                                                        footnotes.add(codeLabel);
                                                    } else {
                                                        codeRect.bottom = bottom - gap;
                                                    }
                                                    indent = 0;
                                                    previousLineEmpty = 0;
                                                    previousHeadingMarker = headingMarker;
                                                    commentRect = null;
                                                    quoteRect = null;
                                                } else if (tag.endsWith("_quote")) {
                                                    if (quoteRect == null) {
                                                        int color = ThemeManager.getInstance().theme.blockquoteBackgroundColor();
                                                        int blockLeft = dp3;
                                                        int blockTop = top - lineGap;
                                                        int blockRight = getWidth() - dp5 - dp3;
                                                        int radius = dp6;
                                                        quoteRect = new BlockRect(color, blockLeft, blockTop, blockRight,
                                                                bottom - gap, radius);
                                                        blockRects.add(quoteRect);
                                                        int labelY = (int) (StringUtils.interpolate(baseHeight, lineHeight,
                                                                2.0F, top) - textPaint.getFontMetrics().top);
                                                        // The quote label is a left curly quotation mark,
                                                        // placed with the text paint's metrics.
                                                        TitleLevelPair quoteLabel = new TitleLevelPair("\u201c", labelY);
                                                        footnotes.add(quoteLabel);
                                                    } else {
                                                        quoteRect.bottom = bottom - gap;
                                                    }
                                                    indent = 0;
                                                    previousLineEmpty = 0;
                                                    previousHeadingMarker = headingMarker;
                                                    commentRect = null;
                                                    codeRect = null;
                                                } else {
                                                    if (tag.endsWith("_unorderlist")) {
                                                        if (!indentSpan.firstLine) {
                                                            // Bullet x grows with depth, using the tablet indent
                                                            // on tablets. Example: level 2 with dp20 40
                                                            // gives 80. The bullet icon is centred vertically in
                                                            // the base line height.
                                                            int bulletX = level * (DisplayUtils.isTablet() ? this.dp40
                                                                    : dp20);
                                                            float lineTop = top;
                                                            int bulletY = Math.round((baseHeight - bulletBitmap.getHeight()) / 2.0F
                                                                    + lineTop);
                                                            BulletItem bullet = new BulletItem(tag, level, lineStart, bulletX,
                                                                    bulletY);
                                                            bullet.collapsed = blockTypes.contains(tag);
                                                            bullets.add(bullet);
                                                            // Only the immediately preceding bullet is marked
                                                            // nested, and only when this one is deeper. Any
                                                            // non-list line resets lastBullet to null, so
                                                            // nesting never spans across other lines.
                                                            if (lastBullet != null && level > lastBullet.level) {
                                                                lastBullet.nested = true;
                                                            }
                                                            this.spanCache.put(tag, bullet);
                                                            if (!readOnly && listMarker == null) {
                                                                int markerLineStart;
                                                                int markerY;
                                                                // The marker belongs to the heading right above the list, if any.
                                                                if (headingMarker == null && previousHeadingMarker == null
                                                                        || headingMarker == null && previousLineEmpty == 0) {
                                                                    markerY = Math.round((baseHeight - bitmap.getHeight())
                                                                            / 2.0F + lineTop);
                                                                    markerLineStart = lineStart;
                                                                } else if (headingMarker != null) {
                                                                    tag = headingMarker.tag;
                                                                    markerLineStart = headingMarker.lineStart;
                                                                    markerY = headingMarker.y;
                                                                } else {
                                                                    tag = previousHeadingMarker.tag;
                                                                    markerLineStart = previousHeadingMarker.lineStart;
                                                                    markerY = previousHeadingMarker.y;
                                                                }
                                                                int markerX = getWidth() - getPaddingRight()
                                                                        - bitmap.getWidth();
                                                                listMarker = new HeadingMarker(tag, markerLineStart, markerX,
                                                                        markerY);
                                                                bulletMarkers.put(tag, listMarker);
                                                                bulletKeys.add(tag);
                                                                lastBullet = bullet;
                                                            } else {
                                                                lastBullet = bullet;
                                                            }
                                                        }
                                                        int levelIndent = level * (DisplayUtils.isTablet() ? this.dp40
                                                                : dp20);
                                                        // The first level uses dp20 and deeper levels
                                                        // add level * (tablet or phone indent). Example on a
                                                        // phone with dp20 40: level 0 gives 40, level
                                                        // 1 gives 80.
                                                        indent = dp20 + levelIndent;
                                                        // Going deeper than the previous bullet draws one
                                                        // guide per ancestor level (0..lastBulletLevel).
                                                        // Each runs from just above the previous bullet's
                                                        // bottom to this line, bridging the gap between
                                                        // parent and child. The first bullet of a run has
                                                        // lastBulletLevel -1, so no guides are drawn.
                                                        if (level > 0 && lastBulletLevel < level) {
                                                            for (int guide = 0; guide <= lastBulletLevel; guide++) {
                                                                // A guide's x is the centre of the bullet at that
                                                                // level, because bullets sit at level * indent.
                                                                // Example: dp20 40 and bullet width 20 put
                                                                // level 1's guide at 60.
                                                                int guideX = (DisplayUtils.isTablet() ? this.dp40
                                                                        : dp20) * guide + bulletBitmap.getWidth() / 2;
                                                                int guideTop = lastBulletBottom - lineGap;
                                                                GuideLine guideLine = new GuideLine(guideX, guideTop, guideX,
                                                                        bottom - gap);
                                                                guides.add(guideLine);
                                                            }
                                                        }
                                                        lastBulletLevel = level;
                                                        previousHeadingMarker = headingMarker;
                                                        lastBulletBottom = bottom;
                                                        commentRect = null;
                                                        codeRect = null;
                                                        quoteRect = null;
                                                        orderedNumber = -1;
                                                        headingMarker = null;
                                                        guideLevel = lastBulletLevel;
                                                        previousLineEmpty = 0;
                                                        break lineKind;
                                                    }
                                                    if (tag.endsWith("_orderedlist")) {
                                                        String number = String.valueOf(indentSpan.kind);
                                                        int levelIndent = level * dp20;
                                                        int spaceWidth = MarkdownParser2.spaceWidth;
                                                        // Ordered items are indented by the digit count plus
                                                        // 3 spaces, plus the level indent. Example: number
                                                        // 12, spaceWidth 10, level 1, dp20 40 gives 5
                                                        // * 10 + 40 = 90. The bullet run is reset, so an
                                                        // unordered list after this one gets its own marker.
                                                        indent = (number.length() + 3) * spaceWidth + levelIndent;
                                                        orderedNumber = indentSpan.kind;
                                                        previousHeadingMarker = headingMarker;
                                                        previousLineEmpty = 0;
                                                        codeRect = null;
                                                        quoteRect = null;
                                                        guideLevel = -1;
                                                        headingMarker = null;
                                                        lastBullet = null;
                                                        listMarker = null;
                                                        lastBulletLevel = -1;
                                                        commentRect = null;
                                                        break lineKind;
                                                    }
                                                    // previousLineEmpty becomes 1 only for a
                                                    // one-character line whose text is "\n". That is
                                                    // what lets a list after a blank line reuse the
                                                    // heading's marker.
                                                    previousLineEmpty = lineEnd - lineStart == 1
                                                            && "\n".equals(getLineText(lineStart)) ? 1 : 0;
                                                    indent = MarkdownParser2.getInstance().firstLineIndent;
                                                    previousHeadingMarker = headingMarker;
                                                    commentRect = null;
                                                    codeRect = null;
                                                    quoteRect = null;
                                                }
                                                guideLevel = -1;
                                                orderedNumber = -1;
                                                headingMarker = null;
                                            }
                                            lastBullet = null;
                                            listMarker = null;
                                            lastBulletLevel = -1;
                                        }
                                    } else if (lineEnd <= indentSpanEnd) {
                                        if (lineStart == lineEnd) {
                                            indent = 0;
                                            commentRect = null;
                                            guideLevel = -1;
                                            codeRect = null;
                                            quoteRect = null;
                                            orderedNumber = -1;
                                            lastBullet = null;
                                            lastBulletLevel = -1;
                                        } else {
                                            if (commentRect != null) {
                                                commentRect.bottom = bottom - gap;
                                            } else if (codeRect != null) {
                                                codeRect.bottom = bottom - gap;
                                            } else if (quoteRect != null) {
                                                quoteRect.bottom = bottom - gap;
                                            }
                                            // Wrapped list lines keep their indent. Both
                                            // guideLevel and orderedNumber are -1 outside lists,
                                            // so only then is the indent cleared.
                                            if (guideLevel < 0 && orderedNumber < 0) {
                                                indent = 0;
                                            }
                                        }
                                    }
                                    // Every line inside a nested list, the bullet line included,
                                    // gets a guide for each ancestor level below guideLevel. Level
                                    // 0 draws none.
                                    if (guideLevel > 0) {
                                        for (int guide = 0; guide < guideLevel; guide++) {
                                            int guideX = (DisplayUtils.isTablet() ? this.dp40 : dp20) * guide
                                                    + bulletBitmap.getWidth() / 2;
                                            int guideTop = top - lineGap;
                                            GuideLine guideLine = new GuideLine(guideX, guideTop, guideX, bottom - gap);
                                            guides.add(guideLine);
                                        }
                                    }
                                    ArrayList colorSpans = DisplayUtils.getSpans(content, lineStart, lineEnd, ColorSpan.class);
                                    if (!colorSpans.isEmpty()) {
                                        int colorCount = colorSpans.size();
                                        int colorIndex = 0;
                                        while (colorIndex < colorCount) {
                                            Object item = colorSpans.get(colorIndex);
                                            colorIndex++;
                                            ColorSpan colorSpan = (ColorSpan) item;
                                            int spanStart = content.getSpanStart(colorSpan);
                                            int spanEnd = content.getSpanEnd(colorSpan);
                                            int highlightLeft;
                                            // A highlight begins at the line's left edge plus the
                                            // current indent when the span started on an earlier
                                            // line. Otherwise it begins at the span's own x.
                                            if (spanStart <= lineStart) {
                                                highlightLeft = Math.round(getLayout().getLineLeft(line)) + indent
                                                        + getPaddingStart();
                                            } else {
                                                int startX = Math.round(getLayout().getPrimaryHorizontal(spanStart));
                                                highlightLeft = getPaddingStart() + startX;
                                            }
                                            // A highlight ends at the line's right edge when the
                                            // span continues past the line. It is a band
                                            // highlightHeight tall at the line bottom, and sits
                                            // half a gap lower on the last line.
                                            int highlightRight = spanEnd >= lineEnd
                                                    ? Math.round(getLayout().getLineRight(line) + getPaddingStart())
                                                    : Math.round(getLayout().getSecondaryHorizontal(spanEnd))
                                                    + getPaddingStart();
                                            int bottomGap = line < getLineCount() - 1 ? lineGap : -lineGap / 2;
                                            int color = colorSpan.color;
                                            int highlightBottom = bottom - bottomGap;
                                            int highlightTop = highlightBottom - MarkdownParser2.getInstance().lineSpacingExtra;
                                            BlockRect highlight = new BlockRect(color, highlightLeft, highlightTop,
                                                    highlightRight, highlightBottom, 0);
                                            blockRects.add(highlight);
                                        }
                                    }
                                    ArrayList replacementSpans = DisplayUtils.getSpans(content, lineStart, lineEnd,
                                            BaseReplacementSpan.class);
                                    if (!replacementSpans.isEmpty()) {
                                        int replacementCount = replacementSpans.size();
                                        int replacementIndex = 0;
                                        while (replacementIndex < replacementCount) {
                                            Object item = replacementSpans.get(replacementIndex);
                                            replacementIndex++;
                                            BaseReplacementSpan replacementSpan = (BaseReplacementSpan) item;
                                            spanKind: {
                                                if (replacementSpan instanceof StrikeTitleSpan && !replacementSpan.isHidden) {
                                                    StrikeTitleSpan thinkingSpan = (StrikeTitleSpan) replacementSpan;
                                                    int spanStart = content.getSpanStart(thinkingSpan);
                                                    int textStart;
                                                    int blockRight;
                                                    int blockLeft;
                                                    // For a thinking embed the block starts at the
                                                    // span's x and is getBlockWidth wide. When
                                                    // CategoryStore is enabled and there is no text yet,
                                                    // it stretches to the full block width instead.
                                                    // Otherwise the block is full width and textStart
                                                    // marks where the span's text begins.
                                                    if (thinkingSpan.source.thinking) {
                                                        blockLeft = Math.round(getLayout().getPrimaryHorizontal(spanStart))
                                                                + getPaddingStart();
                                                        blockRight = thinkingSpan.computeWidth(null) + blockLeft;
                                                        if (CategoryStore.getInstance().aiLimited && !thinkingSpan.hasText()) {
                                                            blockRight = getWidth() - dp5 - dp3;
                                                        }
                                                        textStart = 0;
                                                    } else {
                                                        blockLeft = dp3;
                                                        blockRight = getWidth() - dp5 - dp3;
                                                        textStart = Math.round(getLayout().getPrimaryHorizontal(spanStart))
                                                                + getPaddingStart();
                                                    }
                                                    int actionsStart;
                                                    // Action items are added only for an empty block
                                                    // while CategoryStore is enabled and the view is
                                                    // editable.
                                                    if (CategoryStore.getInstance().aiLimited && !thinkingSpan.hasText()
                                                            && !readOnly) {
                                                        int lineSpan = bottom - top;
                                                        int iconSize = DisplayUtils.dp(28.0F);
                                                        // A thinking block centres its icon in the whole
                                                        // line, and any other block centres it in the upper
                                                        // half. Both measure from top - lineGap.
                                                        int iconTop = thinkingSpan.source.thinking
                                                                ? Math.round((lineSpan - iconSize) / 2.0F + (top - lineGap))
                                                                : Math.round((lineSpan / 2.0F - iconSize) / 2.0F
                                                                + (top - lineGap));
                                                        AiThinkingEmbed embed = thinkingSpan.source;
                                                        String key = embed.source;
                                                        int iconBottom = iconTop + iconSize;
                                                        int areaTop = top - lineGap;
                                                        int areaBottom = bottom - gap;
                                                        boolean thinking = embed.thinking;
                                                        Context context = getContext();
                                                        AiActionItem moreItem = new AiActionItem(key, -1, iconTop, iconBottom,
                                                                areaTop, areaBottom, context);
                                                        // moreItem is right-aligned to the content edge, and
                                                        // retryItem sits 5dp to its left. Example: width
                                                        // 1080, paddingRight 48, icon 84. more covers
                                                        // 948..1032 and retry ends at 933; a measured width
                                                        // of 200 puts actionsStart at 733.
                                                        moreItem.offset = (moreItem.totalWidth = getWidth()
                                                                - getPaddingRight()) - iconSize;
                                                        this.actions.add(moreItem);
                                                        AiThinkingEmbed retryEmbed = thinkingSpan.source;
                                                        String retryKey = retryEmbed.source;
                                                        int retryAreaTop = top - lineGap;
                                                        boolean retryThinking = retryEmbed.thinking;
                                                        Context retryContext = getContext();
                                                        AiActionItem retryItem = new AiActionItem(retryKey, -2, iconTop,
                                                                iconBottom, retryAreaTop, areaBottom, retryContext);
                                                        retryItem.offset = (retryItem.totalWidth = moreItem.offset
                                                                - DisplayUtils.dp(5.0F)) - retryItem.measureWidth();
                                                        this.actions.add(retryItem);
                                                        actionsStart = retryItem.offset;
                                                    } else {
                                                        actionsStart = 0;
                                                    }
                                                    // The AI block reaches half a gap above the line and
                                                    // 1.5 gaps below the trimmed bottom.
                                                    int boundsTop = top - lineGap / 2;
                                                    int boundsBottom = bottom - gap - gap / 2;
                                                    boolean thinking = thinkingSpan.source.thinking;
                                                    boolean hasText = thinkingSpan.hasText();
                                                    AiBlockBounds bounds = new AiBlockBounds(blockLeft, boundsTop, blockRight,
                                                            boundsBottom, textStart, actionsStart, thinking, hasText);
                                                    // Keyed by the embed key, so a second span with the
                                                    // same key replaces the first.
                                                    aiBlocks.put(thinkingSpan.source.source, bounds);
                                                } else {
                                                    if (replacementSpan instanceof LabelSpan) {
                                                        LabelSpan cardSpan = (LabelSpan) replacementSpan;
                                                        if (!replacementSpan.isHidden) {
                                                            int spanStart = content.getSpanStart(cardSpan);
                                                            int spanEnd = content.getSpanEnd(cardSpan);
                                                            int newlineOffset;
                                                            // The marker text ends right before the span, or one
                                                            // character earlier when a newline separates them.
                                                            // Example: marker length 6 and spanStart 50 with
                                                            // '\n' at 49 give marker range 43..49.
                                                            if (spanStart > 0 && content.charAt(spanStart - 1) == '\n') {
                                                                newlineOffset = 1;
                                                            } else {
                                                                newlineOffset = 0;
                                                            }
                                                            // This guard keeps markerStart from going negative.
                                                            // If the span starts too early, EditorActionRunnable
                                                            // with 1 is posted on "main". If the text in front
                                                            // does not match the marker, it is posted with 0
                                                            // instead. No bounds are recorded in either case.
                                                            if (spanStart >= cardSpan.getText2().length() + newlineOffset) {
                                                                int markerStart = spanStart - cardSpan.getText2().length()
                                                                        - newlineOffset;
                                                                int markerEnd = cardSpan.getText2().length() + markerStart;
                                                                String markerText = content.subSequence(markerStart, markerEnd)
                                                                        .toString();
                                                                if (cardSpan.getText2().equals(markerText)) {
                                                                    int paddingStart = getPaddingStart();
                                                                    int contentRight = getWidth() - getPaddingRight();
                                                                    int markerLine = getLayout()
                                                                            .getLineForOffset(markerStart);
                                                                    int markerGap = markerLine < getLineCount() - 1 ? lineGap
                                                                            : -lineGap;
                                                                    // The card's top is the top of the marker's line,
                                                                    // not the span's line, so the bounds cover the
                                                                    // marker text as well.
                                                                    int cardTop = getLayout().getLineTop(markerLine)
                                                                            + getPaddingTop() - markerGap;
                                                                    int textLeft;
                                                                    // A selected card starts its text at the embed's
                                                                    // indent. Each IndentSpan inside its marker range is
                                                                    // mapped from tag to card key in cardIndentKeys.
                                                                    if (cardSpan.isSelected()) {
                                                                        textLeft = cardSpan.source.indent + paddingStart;
                                                                        ArrayList nestedIndents = DisplayUtils.getSpans(content,
                                                                                markerStart, markerEnd, IndentSpan.class);
                                                                        int nestedCount = nestedIndents.size();
                                                                        int nestedIndex = 0;
                                                                        while (nestedIndex < nestedCount) {
                                                                            Object nested = nestedIndents.get(nestedIndex);
                                                                            nestedIndex++;
                                                                            IndentSpan nestedIndent = (IndentSpan) nested;
                                                                            cardIndentKeys.put(nestedIndent.tag,
                                                                                    cardSpan.getKey());
                                                                        }
                                                                    } else {
                                                                        textLeft = paddingStart;
                                                                    }
                                                                    // Footer height is 50dp plus half of cardPadding.
                                                                    // Example at density 3 with cardPadding 30: 150 + 15
                                                                    // = 165.
                                                                    int footerHeight = DisplayUtils.dp(50.0F)
                                                                            + Math.round(MarkdownParser2.getInstance().paragraphSpacing
                                                                            / 2.0F);
                                                                    int actionsLeft;
                                                                    if (!cardSpan.isHidden && !readOnly) {
                                                                        int iconSize = DisplayUtils.dp(28.0F);
                                                                        int actionsBottom = bottom - gap;
                                                                        // Icons are centred in the footer band at the card
                                                                        // bottom. Example: footer 165 and icon 84 give
                                                                        // iconTop = actionsBottom - 165 + 40.
                                                                        int iconTop = Math.round((footerHeight - iconSize) / 2.0F
                                                                                + (actionsBottom - footerHeight));
                                                                        int copyWidth;
                                                                        AiActionItem copyItem;
                                                                        if (!cardSpan.isSelected()) {
                                                                            String copyKey = cardSpan.getKey();
                                                                            cardSpan.isSelected();
                                                                            Context copyContext = getContext();
                                                                            copyItem = new AiActionItem(copyKey, 0, iconTop,
                                                                                    iconTop + iconSize, cardTop, actionsBottom,
                                                                                    copyContext);
                                                                            copyItem.offset = paddingStart;
                                                                            copyItem.totalWidth = copyItem.measureWidth()
                                                                                    + paddingStart;
                                                                            this.actions.add(copyItem);
                                                                            copyWidth = copyItem.measureWidth();
                                                                        } else {
                                                                            copyWidth = 0;
                                                                            copyItem = null;
                                                                        }
                                                                        String sendKey = cardSpan.getKey();
                                                                        int iconBottom = iconTop + iconSize;
                                                                        cardSpan.isSelected();
                                                                        Context sendContext = getContext();
                                                                        AiActionItem sendItem = new AiActionItem(sendKey, 2,
                                                                                iconTop, iconBottom, cardTop, actionsBottom,
                                                                                sendContext);
                                                                        this.actions.add(sendItem);
                                                                        // All card action items share the widest measured
                                                                        // width, so the buttons line up. Example:
                                                                        // contentRight 1032, itemWidth 200, dp10 24,
                                                                        // dp5 16. Send covers 832..1032, retry
                                                                        // covers 608..808, and actionsLeft is 592.
                                                                        int maxWidth = Math.max(copyWidth,
                                                                                sendItem.measureWidth());
                                                                        String retryKey = cardSpan.getKey();
                                                                        cardSpan.isSelected();
                                                                        Context retryContext = getContext();
                                                                        AiActionItem retryItem = new AiActionItem(retryKey, 1,
                                                                                iconTop, iconBottom, cardTop, actionsBottom,
                                                                                retryContext);
                                                                        this.actions.add(retryItem);
                                                                        int itemWidth = Math.max(maxWidth,
                                                                                retryItem.measureWidth());
                                                                        if (copyItem != null) {
                                                                            // With a copy item, the card's text start moves to
                                                                            // just right of it, at dp5 past its right
                                                                            // edge.
                                                                            int copyRight = copyItem.totalWidth = copyItem.offset
                                                                                    + itemWidth;
                                                                            paddingStart = dp5 + copyRight;
                                                                        }
                                                                        sendItem.totalWidth = contentRight;
                                                                        actionsLeft = (retryItem.offset = (retryItem.totalWidth
                                                                                = (sendItem.offset = contentRight - itemWidth)
                                                                                - dp10) - itemWidth) - dp5;
                                                                        if (copyItem != null) {
                                                                            int sendLeft;
                                                                            int margin;
                                                                            // A marker equal to the ai_censor string wrapped in
                                                                            // "**" keeps only the retry item, moved into the
                                                                            // send slot. The text start returns to the normal
                                                                            // padding.
                                                                            if (("**" + getResources()
                                                                                    .getString(co.renbevio.android.R.string.ai_censor)
                                                                                    + "**").equals(markerText)) {
                                                                                this.actions.remove(copyItem);
                                                                                paddingStart = getPaddingStart();
                                                                                this.actions.remove(sendItem);
                                                                                sendLeft = sendItem.offset;
                                                                                retryItem.offset = sendLeft;
                                                                                retryItem.totalWidth = sendItem.totalWidth;
                                                                                margin = dp5;
                                                                                actionsLeft = sendLeft - margin;
                                                                            } else {
                                                                                // Narrow views: copy is dropped when it would
                                                                                // overlap retry. Retry is dropped when it would
                                                                                // start left of the padding, and actionsLeft then
                                                                                // follows send.
                                                                                if (copyItem.totalWidth > retryItem.offset) {
                                                                                    this.actions.remove(copyItem);
                                                                                    paddingStart = getPaddingStart();
                                                                                }
                                                                                if (retryItem.offset < getPaddingStart()) {
                                                                                    this.actions.remove(retryItem);
                                                                                    sendLeft = sendItem.offset;
                                                                                    margin = dp5;
                                                                                    actionsLeft = sendLeft - margin;
                                                                                }
                                                                            }
                                                                        } else {
                                                                            // Without a copy item the marker is compared after
                                                                            // stripListMarker and toPlainText. In this branch only
                                                                            // send is dropped on a match, and no overlap check
                                                                            // is made.
                                                                            String plainText = MarkdownParser3
                                                                                    .toPlainText(MarkdownParser3.stripListMarker(markerText));
                                                                            if (("**" + getResources()
                                                                                    .getString(co.renbevio.android.R.string.ai_censor)
                                                                                    + "**").equals(plainText)) {
                                                                                this.actions.remove(sendItem);
                                                                                retryItem.offset = sendItem.offset;
                                                                                retryItem.totalWidth = sendItem.totalWidth;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        actionsLeft = contentRight;
                                                                    }
                                                                    String cardKey = cardSpan.getKey();
                                                                    int boundsLeft = dp3;
                                                                    int boundsRight = getWidth() - dp5
                                                                            - dp3;
                                                                    int cardBottom = bottom - gap;
                                                                    int footerTop = cardBottom - footerHeight;
                                                                    boolean selected = cardSpan.isSelected();
                                                                    // blockStart includes the separating newline when
                                                                    // there is one. A null title or prompt is passed as
                                                                    // "".
                                                                    int blockStart = spanStart - newlineOffset;
                                                                    AiCardEmbed embed = cardSpan.source;
                                                                    String title = embed.title;
                                                                    String defaultText = Database.defaultText;
                                                                    String titleText = title != null ? title : "";
                                                                    String prompt = embed.prompt;
                                                                    String promptText = prompt != null ? prompt : "";
                                                                    Section cardBounds = new Section(cardKey,
                                                                            boundsLeft, cardTop, boundsRight, cardBottom,
                                                                            paddingStart, footerTop, actionsLeft, cardBottom,
                                                                            textLeft, contentRight, selected, markerStart,
                                                                            spanEnd, blockStart, spanEnd, markerStart, markerEnd,
                                                                            markerText, titleText, promptText);
                                                                    // Bounds are keyed by card key, so a repeated key
                                                                    // keeps the later card.
                                                                    blockCache.put(cardSpan.getKey(), cardBounds);
                                                                    break spanKind;
                                                                }
                                                                ExecutorUtil.execute("main",
                                                                        new EditorActionRunnable(this, cardSpan, 0));
                                                                break spanKind;
                                                            }
                                                            ExecutorUtil.execute("main",
                                                                    new EditorActionRunnable(this, cardSpan, 1));
                                                            break spanKind;
                                                        }
                                                    }
                                                    if (!readOnly && replacementSpan instanceof TableSpan) {
                                                        TableSpan tableSpan = (TableSpan) replacementSpan;
                                                        if (!replacementSpan.isHidden) {
                                                            int spanStart = content.getSpanStart(tableSpan);
                                                            int spanLine = getLayout().getLineForOffset(spanStart);
                                                            // Table markers drop by lineGap plus 4dp below the
                                                            // line top, or by lineGap alone on the last line.
                                                            // Example: lineGap 8 and 4dp = 12 give +20. One
                                                            // marker is kept per span start.
                                                            int tableGap = spanLine < getLineCount() - 1
                                                                    ? -lineGap - DisplayUtils.dp(4.0F) : -lineGap;
                                                            int markerTop = getLayout().getLineTop(spanLine)
                                                                    + getPaddingTop() - tableGap;
                                                            int markerX = getWidth() - getPaddingRight()
                                                                    - dividerBitmap.getWidth();
                                                            String title = tableSpan.model.key;
                                                            String defaultText = Database.defaultText;
                                                            if (title == null) {
                                                                title = "";
                                                            }
                                                            TableMarker tableMarker = new TableMarker(title, spanStart,
                                                                    markerX, markerTop);
                                                            tableMarkers.put(spanStart, tableMarker);
                                                        }
                                                    }
                                                }
                                            }
                                            // Re-set a span when it moves onto or off the last line so it gets redrawn.
                                            int resetStart;
                                            int resetEnd;
                                            int reset;
                                            // skipDraw tracks whether a replacement span sits on
                                            // the last layout line. When that state flips, the
                                            // span is set again over its own range so the Editable
                                            // reports a change. LabelSpan is left out of this
                                            // toggle, and a span already in the right state is not
                                            // touched.
                                            if (line == getLineCount() - 1) {
                                                if (replacementSpan.skipDraw || replacementSpan instanceof LabelSpan) {
                                                    resetStart = -1;
                                                    resetEnd = -1;
                                                    reset = 0;
                                                } else {
                                                    replacementSpan.skipDraw = true;
                                                    resetStart = editableText.getSpanStart(replacementSpan);
                                                    resetEnd = editableText.getSpanEnd(replacementSpan);
                                                    if (resetStart < 0 || resetEnd < 0) {
                                                        reset = 0;
                                                    } else {
                                                        reset = 1;
                                                    }
                                                }
                                            } else if (!replacementSpan.skipDraw || replacementSpan instanceof LabelSpan) {
                                                resetStart = -1;
                                                resetEnd = -1;
                                                reset = 0;
                                            } else {
                                                replacementSpan.skipDraw = false;
                                                resetStart = editableText.getSpanStart(replacementSpan);
                                                resetEnd = editableText.getSpanEnd(replacementSpan);
                                                if (resetStart < 0 || resetEnd < 0) {
                                                    reset = 0;
                                                } else {
                                                    reset = 1;
                                                }
                                            }
                                            if (reset == 0 && replacementSpan.measured) {
                                                resetStart = editableText.getSpanStart(replacementSpan);
                                                resetEnd = editableText.getSpanEnd(replacementSpan);
                                                // A span that was measured is re-set even when its
                                                // last-line state did not change, as long as it is
                                                // still attached (getSpanStart and getSpanEnd give
                                                // -1 for a detached span).
                                                if (resetStart >= 0 && resetEnd >= 0) {
                                                    reset = 1;
                                                }
                                            }
                                            if (reset != 0 && isEnabled()) {
                                                // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                                                // Re-setting a span over the same range does not
                                                // move it, but the Editable still reports the
                                                // change. This write does not set scrollLocked.
                                                editableText.setSpan(replacementSpan, resetStart, resetEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            }
                                        }
                                    }
                                }
                            }
                            // AI cards below the visible range still need their bounds.
                            if (viewEnd < content.length()) {
                                SpannableStringBuilder builder = content;
                                ArrayList trailingCards = DisplayUtils.getSpans(builder, viewEnd, builder.length(),
                                        LabelSpan.class);
                                if (!trailingCards.isEmpty()) {
                                    int cardCount = trailingCards.size();
                                    int cardIndex = 0;
                                    while (cardIndex < cardCount) {
                                        Object item = trailingCards.get(cardIndex);
                                        cardIndex++;
                                        LabelSpan cardSpan = (LabelSpan) item;
                                        int spanStart = content.getSpanStart(cardSpan);
                                        int spanEnd = content.getSpanEnd(cardSpan);
                                        int spanLine = getLayout().getLineForOffset(spanStart);
                                        int newlineOffset;
                                        if (spanStart > 0 && content.charAt(spanStart - 1) == '\n') {
                                            newlineOffset = 1;
                                        } else {
                                            newlineOffset = 0;
                                        }
                                        if (spanStart >= cardSpan.getText2().length() + newlineOffset) {
                                            int markerStart = spanStart - cardSpan.getText2().length() - newlineOffset;
                                            int markerEnd = cardSpan.getText2().length() + markerStart;
                                            String markerText = content.subSequence(markerStart, markerEnd).toString();
                                            if (cardSpan.getText2().equals(markerText)) {
                                                int paddingStart = getPaddingStart();
                                                int contentRight = getWidth() - getPaddingRight();
                                                // Same layout as the visible-card branch, but a
                                                // marker mismatch here is skipped silently instead
                                                // of posting EditorActionRunnable.
                                                int lineBottom = getLayout().getLineBottom(spanLine) + getPaddingTop();
                                                int bottomGap = spanLine < getLineCount() - 1 ? lineGap : -lineGap;
                                                int markerLine = getLayout().getLineForOffset(markerStart);
                                                int markerGap = markerLine < getLineCount() - 1 ? lineGap : -lineGap;
                                                int cardTop = getLayout().getLineTop(markerLine) + getPaddingTop() - markerGap;
                                                int textLeft;
                                                if (cardSpan.isSelected()) {
                                                    textLeft = cardSpan.source.indent + paddingStart;
                                                    ArrayList nestedIndents = DisplayUtils.getSpans(content, markerStart,
                                                            markerEnd, IndentSpan.class);
                                                    int nestedCount = nestedIndents.size();
                                                    int nestedIndex = 0;
                                                    while (nestedIndex < nestedCount) {
                                                        Object nested = nestedIndents.get(nestedIndex);
                                                        nestedIndex++;
                                                        IndentSpan nestedIndent = (IndentSpan) nested;
                                                        cardIndentKeys.put(nestedIndent.tag, cardSpan.getKey());
                                                    }
                                                } else {
                                                    textLeft = paddingStart;
                                                }
                                                int footerHeight = DisplayUtils.dp(50.0F)
                                                        + Math.round(MarkdownParser2.getInstance().paragraphSpacing / 2.0F);
                                                int actionsLeft;
                                                if (!cardSpan.isHidden && !readOnly) {
                                                    int iconSize = DisplayUtils.dp(28.0F);
                                                    int actionsBottom = lineBottom - bottomGap;
                                                    int iconTop = Math.round((footerHeight - iconSize) / 2.0F
                                                            + (actionsBottom - footerHeight));
                                                    AiActionItem copyItem;
                                                    int copyWidth;
                                                    if (!cardSpan.isSelected()) {
                                                        String copyKey = cardSpan.getKey();
                                                        cardSpan.isSelected();
                                                        Context copyContext = getContext();
                                                        copyItem = new AiActionItem(copyKey, 0, iconTop, iconTop + iconSize,
                                                                cardTop, actionsBottom, copyContext);
                                                        copyItem.offset = paddingStart;
                                                        copyItem.totalWidth = copyItem.measureWidth() + paddingStart;
                                                        this.actions.add(copyItem);
                                                        copyWidth = copyItem.measureWidth();
                                                    } else {
                                                        copyItem = null;
                                                        copyWidth = 0;
                                                    }
                                                    String sendKey = cardSpan.getKey();
                                                    int iconBottom = iconTop + iconSize;
                                                    cardSpan.isSelected();
                                                    Context sendContext = getContext();
                                                    AiActionItem sendItem = new AiActionItem(sendKey, 2, iconTop, iconBottom,
                                                            cardTop, actionsBottom, sendContext);
                                                    this.actions.add(sendItem);
                                                    int maxWidth = Math.max(copyWidth, sendItem.measureWidth());
                                                    String retryKey = cardSpan.getKey();
                                                    cardSpan.isSelected();
                                                    Context retryContext = getContext();
                                                    AiActionItem retryItem = new AiActionItem(retryKey, 1, iconTop,
                                                            iconBottom, cardTop, actionsBottom, retryContext);
                                                    this.actions.add(retryItem);
                                                    int itemWidth = Math.max(maxWidth, retryItem.measureWidth());
                                                    if (copyItem != null) {
                                                        int copyRight = copyItem.totalWidth = copyItem.offset + itemWidth;
                                                        paddingStart = dp5 + copyRight;
                                                    }
                                                    sendItem.totalWidth = contentRight;
                                                    actionsLeft = (retryItem.offset = (retryItem.totalWidth = (sendItem.offset
                                                            = contentRight - itemWidth) - dp10) - itemWidth)
                                                            - dp5;
                                                    if (copyItem != null) {
                                                        Resources resources = getResources();
                                                        int sendLeft;
                                                        int margin;
                                                        if (("**"
                                                                + resources.getString(co.renbevio.android.R.string.ai_censor)
                                                                + "**").equals(markerText)) {
                                                            this.actions.remove(copyItem);
                                                            paddingStart = getPaddingStart();
                                                            this.actions.remove(sendItem);
                                                            sendLeft = sendItem.offset;
                                                            retryItem.offset = sendLeft;
                                                            retryItem.totalWidth = sendItem.totalWidth;
                                                            margin = dp5;
                                                            actionsLeft = sendLeft - margin;
                                                        } else {
                                                            if (copyItem.totalWidth > retryItem.offset) {
                                                                this.actions.remove(copyItem);
                                                                paddingStart = getPaddingStart();
                                                            }
                                                            if (retryItem.offset < getPaddingStart()) {
                                                                this.actions.remove(retryItem);
                                                                sendLeft = sendItem.offset;
                                                                margin = dp5;
                                                                actionsLeft = sendLeft - margin;
                                                            }
                                                        }
                                                    } else {
                                                        String plainText = MarkdownParser3
                                                                .toPlainText(MarkdownParser3.stripListMarker(markerText));
                                                        if (("**" + getResources()
                                                                .getString(co.renbevio.android.R.string.ai_censor) + "**")
                                                                .equals(plainText)) {
                                                            this.actions.remove(sendItem);
                                                            retryItem.offset = sendItem.offset;
                                                            retryItem.totalWidth = sendItem.totalWidth;
                                                        }
                                                    }
                                                } else {
                                                    actionsLeft = contentRight;
                                                }
                                                String cardKey = cardSpan.getKey();
                                                int boundsLeft = dp3;
                                                int boundsRight = getWidth() - dp5 - dp3;
                                                int cardBottom = lineBottom - bottomGap;
                                                int footerTop = cardBottom - footerHeight;
                                                boolean selected = cardSpan.isSelected();
                                                int blockStart = spanStart - newlineOffset;
                                                AiCardEmbed embed = cardSpan.source;
                                                String title = embed.title;
                                                String defaultText = Database.defaultText;
                                                String titleText = title != null ? title : "";
                                                String prompt = embed.prompt;
                                                String promptText = prompt != null ? prompt : "";
                                                Section cardBounds = new Section(cardKey, boundsLeft, cardTop,
                                                        boundsRight, cardBottom, paddingStart, footerTop, actionsLeft,
                                                        cardBottom, textLeft, contentRight, selected, markerStart, spanEnd,
                                                        blockStart, spanEnd, markerStart, markerEnd, markerText, titleText,
                                                        promptText);
                                                blockCache.put(cardSpan.getKey(), cardBounds);
                                            }
                                        }
                                    }
                                }
                            }
                            invalidate();
                            // Cancel before posting, so back-to-back refreshes leave at most one
                            // focusHandler queued. It is posted again, 10 ms later, only if this
                            // pass or an earlier one changed the Editable's spans and raised
                            // scrollLocked.
                            UiHandler.cancel(focusHandler);
                            if (scrollLocked) {
                                UiHandler.postDelayed(focusHandler, 10L);
                            }
                            return;
                        }
                        UiHandler.postDelayed(new EditorTask(this, 0), 6L);
                        return;
                    }
                    // With no visible area, only autoScroll is raised and the previous decorations
                    // stay untouched.
                    autoScroll = true;
                    return;
                }
                // Before layout or sizing, only autoScroll is raised and the previous decorations
                // stay untouched.
                autoScroll = true;
                return;
            }
        }
    }


    /**
     * True only when the caret's paragraph is an unordered-list item whose tag has no entry in
     * cardIndentKeys, and the paragraph just before it is also an unordered-list item at the same
     * or a deeper level.
     */
    public final boolean isInUnorderedList() {
        if (!isEditable()) {

            return false;
        }
        else if (isUnorderedListSelected()) {
            IndentSpan text = getHeadingAt(get_selection_start());

            if (text != null) {
                String code = text.tag;
                if (code.endsWith("unorderlist") && !cardIndentKeys.containsKey(code)) {
                    // Local that shadows the field of the same name; here it holds the current
                    // item's level.
                    int cachedStart = text.level;
                    int start = content.getSpanStart(text);

                    if (start > 0) {
                        IndentSpan heading2 = getHeadingAt(start - 1);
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
            writeFb2 = MarkdownParser2.getInstance().parseBlocks(html, leftPad, rightPad, style, "small", 0, false, false, outlineWidth, false, true, saveCount, 1);
        }
        else {
            MarkdownParser2 pg = MarkdownParser2.getInstance();
            writeFb2 = pg.parseBlocks(html, leftPad, rightPad, style, null, 0, false, true, outlineWidth, false, false, 0, outlineColor);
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
        int spacing = MarkdownParser2.getInstance().paragraphSpacing;

        if (spacing > 0
                && offset > 0
                && paraEnd > offset) {
            int paraStart = findLineStart(offset - 1, content);

            // A spacer is added only when spacing is positive and the engine treats this paragraph
            // and the one before it as the same block boundary.
            if (MarkdownParser2.needsParagraphSpacing(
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
        if (readOnly && !viewReadonly) {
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
            int shiftPx = MarkdownParser2.getInstance().paragraphSpacing;

            int eomPos = sb.length();
            if (shiftPx <= 0 || eomPos == 0) {
                return;
            }
            if (sb.charAt(eomPos - 1) != '\n') {
                return;
            }
            int paraStart = findLineStart(eomPos - 1, content);

            String trailingText = content.subSequence(paraStart, eomPos).toString();
            if (!MarkdownParser2.needsParagraphSpacing("", trailingText, !batchEdit, false)) {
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
                    exporter.beginExport(raw, "", null);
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

        if (!isEditable2() || cacheEntry == null) {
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
            rebuildingStorage = false;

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

            MarkdownParser2.getInstance().initStyles();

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
            MarkdownParser2.getInstance().initStyles();
            resetState();

            lastEditTime++;
            if (!TextUtils.isEmpty(cacheEntry.getContent())) {
                rebuildingStorage = true;

                { thumb = MarkdownParser2.getInstance().parse(cacheEntry.getContent()); }
                raw = thumb.text;

                content = thumb.getSpannable(false);

                if (readOnly) {
                    setText(content);
                }
                else {
                    // Very long notes are loaded through a separate path
                    if (raw.toString().length() >= 100000) {

                        // This early return leaves rebuildingStorage set and skips the undo reset and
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
                rebuildingStorage = false;
            }
            else {
                clearText();
                content = new NotifyingSpannableBuilder();
            }
            if (readOnly) {

                setEnabled(viewReadonly);
            }
        }
        else {
            MarkdownParser2.getInstance().initStyles();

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
                                            paragraphStart + blockedRange.column, AccentColorSpan.class);

                    if (!spans.isEmpty()) {
                        AccentColorSpan span = (AccentColorSpan) spans.get(0);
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
                    DisplayUtils.findSpans(content, index, content.length(), CountBadgeSpan.class);

            // Footnotes are renumbered in order, starting at the given number
            int newFnSize = Math.max(size, 1);
            for (Object item : fn_spans) {
                CountBadgeSpan sp = (CountBadgeSpan) item;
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
                DisplayUtils.findSpans(content, index, index + 1, PlainSpan.class);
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
                DisplayUtils.findSpans(paragraph, 0, paragraph.length(), AccentColorSpan.class);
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
                DisplayUtils.findSpans(content, index, index + 1, FootnoteSpan.class);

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

	/**
	 * This rebuilds all paints, bitmaps and metrics from the current theme and display settings.
	 * It must run again whenever those change.
	 */
	public final void resetState()
	{
		// Cancel pending tasks
		UiHandler.cancel(this.actionListener);

		// Reset flags + state
		lastKey = null;
		reformatting = false;
		caretPosition = 0;
		drawing = false;

		// editSequence and lastEditTime2 are bumped rather than zeroed, so values taken before the
		// reset never equal values taken after it.
		this.editSequence++;
		foldingEnabled = false;
		this.applied = false;
		pendingReset = false;

		lastCursor = 0;
		scrollBlocked = false;
		hasFocusBlock = false;
		formatting = false;

		hasPrevMatch = false;
		hasSpanAtTouch = false;
		renumbering = false;
		aiInsertPending = false;
		batchEdit2 = false;

		lastRemovedType = null;
		cachedStart = -1;
		scrollOffset = 0;
		lastEditTime2++;

		// Layout calculations
		if (!DisplayUtils.isCompact() && !readOnly && !(this instanceof wm_FootnoteEditor))
		{
			// The embed width is updated only by a full-width, editable, non-footnote editor. A
			// footnote or read-only editor never overwrites the width set by the main editor.
			Embed.screenWidth = wm_Application
				.getScreenWidth() -
					getPaddingLeft() -
					getPaddingRight();
		}

		DisplaySettings settings;

		headingPaint = new TextPaint();
		headingPaint.setColor(
			ThemeManager.getInstance().theme.primaryColor());
		headingPaint.setTextSize(
			DisplayUtils.spToPx(12, true));

		textPaint = new TextPaint();
		textPaint.setColor(
			ThemeManager.getInstance().theme.secondaryTextColor());
		textPaint.setTextSize(this.dp20);
		settings = DisplaySettings.getInstance();
		settings.loadCodeTypeface();
		textPaint.setTypeface(settings.codeTypefaceAlt);

		codePaint2 = new TextPaint();
		codePaint2.setColor(
			ThemeManager.getInstance().theme.mutedForegroundColor());
		codePaint2.setTextSize(
			DisplayUtils.spToPx(11, true));
		settings = DisplaySettings.getInstance();
		settings.loadCodeTypeface();
		codePaint2.setTypeface(settings.codeTypeface);

		// Theme assets
		checkBitmap = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.checkRes
		);
		bulletBitmap = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.bulletRes
		);
		checkedIconBitmap = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.bulletFoldedRes
		);
		bitmap = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.mindMapAiRes
		);
		dividerBitmap = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.tableMarkerRes
		);

		bulletPaint = new Paint();
		bulletPaint.setStyle(Paint.Style.FILL);

		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(
			ThemeManager.getInstance().theme.backgroundColor());

		float dash = DisplayUtils.spToPx(4, true);

		aiBoxStrokePaint = new Paint();
		aiBoxStrokePaint.setStyle(Paint.Style.STROKE);
		aiBoxStrokePaint.setColor(
			ThemeManager.getInstance().theme.borderColor());
		// The dash and the gap are the same length, 4sp each.
		aiBoxStrokePaint.setPathEffect(
			new DashPathEffect(new float[]{dash, dash}, 0));
		aiBoxStrokePaint.setStrokeWidth(dp1);

		aiTextPaint = new TextPaint();
		aiTextPaint.setColor(
			ThemeManager.getInstance().theme.linkColor());
		aiTextPaint.setTextSize(
			DisplayUtils.spToPx(17, true));

		measurePaint = new TextPaint();
		measurePaint.setColor(
			ThemeManager.getInstance().theme.headingTextColor());
		measurePaint.setTextSize(
			DisplayUtils.spToPx(17, true));

		blockTextPaint = new TextPaint();
		blockTextPaint.setColor(
			ThemeManager.getInstance().theme.primaryColor());
		blockTextPaint.setTextSize(
			DisplayUtils.spToPx(16, true));

		selectionPaint = new Paint();
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setColor(
			ThemeManager.getInstance().theme.selectionColor());
		selectionPaint.setStrokeWidth(dp1);

		cursorPaint = new Paint();
		cursorPaint.setStyle(Paint.Style.FILL);
		cursorPaint.setColor(
			ThemeManager.getInstance().theme.cursorColor());

		boldPaint = new TextPaint();
		boldPaint.setColor(
			ThemeManager.getInstance().theme.strongTextColor());
		boldPaint.setTextSize(
			DisplayUtils.spToPx(15, true));

		italicPaint = new TextPaint();
		int italicColor;

		switch (ThemeManager.getInstance().theme.mode)
		{
			case 0:
				italicColor = Color.rgb(255, 255, 255);
				break;

			default:
				italicColor = Color.rgb(255, 255, 255);
				break;
		}

		italicPaint.setColor(italicColor);
		italicPaint.setTextSize(
			DisplayUtils.spToPx(15, true));

		// AI assets
		Bitmap b = BitmapFactory.decodeResource(
			getResources(),
			co.renbevio.android.R.mipmap.ai_thinking1
		);
		this.bulletIcons[0] = b;
		this.bulletIcons[1] = BitmapFactory.decodeResource(
			getResources(),
			co.renbevio.android.R.mipmap.ai_thinking2
		);
		this.bulletIcons[2] = BitmapFactory.decodeResource(
			getResources(),
			co.renbevio.android.R.mipmap.ai_thinking3
		);
		b = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.aiMoreRes
		);
		this.checkIcons[0] = b;
		this.checkIcons[1] = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.aiDeleteRes
		);
		this.checkIcons[2] = BitmapFactory.decodeResource(
			getResources(),
			co.renbevio.android.R.mipmap.ai_keep
		);
		cachedBitmap = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.aiBlankRes
		);

		dividerPaint = new Paint();
		dividerPaint.setColor(
			ThemeManager.getInstance().theme.dividerColor());
		dividerPaint.setStyle(Paint.Style.STROKE);
		dividerPaint.setStrokeWidth(2);

		gridPaint = new Paint();
		gridPaint.setColor(
			ThemeManager.getInstance().theme.guideLineColor());
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);

		cursorPaint2 = new Paint();
		cursorPaint2.setColor(
			ThemeManager.getInstance().theme.editorBackgroundColor());
		cursorPaint2.setStyle(Paint.Style.FILL);

		codeBackgroundPaint = new Paint();
		codeBackgroundPaint.setColorFilter(
			new PorterDuffColorFilter(
				ThemeManager.getInstance()
					.theme.iconColor(),
			PorterDuff.Mode.SRC_ATOP
		));

		codePaint = new Paint();
		codePaint.setColorFilter(
			new PorterDuffColorFilter(
				ThemeManager.getInstance()
					.theme.iconColor(),
			PorterDuff.Mode.SRC_ATOP
		));

		// Heading height
		{
			AttributedString s = new AttributedString("H1");
			StyledNode span = new StyledNode(0, 0, null, false, false, false, false,
				12, false);
			span.start = 0;
			span.length = s.text.length();
			s.addSpan(span);

			// Line and code metrics are measured from sample strings in the same typeface and size
			// used when drawing, so layout matches rendering.
			headingHeight = DisplayUtils.measureHeight(
				s.getSpannable(true)
			);
		}

		// Line height
		{
			AttributedString s = new AttributedString("“");
			settings = DisplaySettings.getInstance();
			settings.loadCodeTypeface();
			StyledNode span = new StyledNode(0, 0,
				settings.codeTypefaceAlt,
				false, false, false, false,
				20, false
			);
			span.start = 0;
			span.length = s.text.length();
			s.addSpan(span);

			lineHeight = DisplayUtils.measureHeight(
				s.getSpannable(true)
			);
			blockIndent = DisplayUtils.measureWidth(
				s.getSpannable(true)
			);
		}

		// Code metrics
		{
			AttributedString s = new AttributedString("</>");
			settings = DisplaySettings.getInstance();
			settings.loadCodeTypeface();
			StyledNode span = new StyledNode(0, 0,
				settings.codeTypeface,
				false, false, false, false,
				11, false
			);
			span.start = 0;
			span.length = s.text.length();
			s.addSpan(span);

			codeHeight = DisplayUtils.measureHeight(
				s.getSpannable(true)
			);
			codeIndent = DisplayUtils.measureWidth(
				s.getSpannable(true)
			);
		}

		// Line gap
		lineGap = Math.round(
			MarkdownParser2
				.getInstance()
				.lineSpacingExtra / 2f
		);

		// EditText layout config
		setTextSize(TypedValue.COMPLEX_UNIT_SP,
			DisplaySettings.getInstance().fontSize);

		settings = DisplaySettings.getInstance();
		settings.loadFontTypeface();
		setTypeface(settings.typeface);

		setLineSpacing(
			MarkdownParser2
				.getInstance()
				.lineSpacingExtra,
			1f
		);

		// Colors
		setTextColor(
			ThemeManager.getInstance().theme.textColor());

		setBackgroundColor(
			ThemeManager.getInstance().theme.editorBackgroundColor());

		// Content buffer
		if (content == null)
		{
			// The content buffer is created only once and is kept across resets. Only caches and
			// undo history are cleared below.
			content = new NotifyingSpannableBuilder();
		}

		// API 29+ cursor handling
		if (Build.VERSION.SDK_INT >= 29)
		{
			this.cursorDrawable = new ShapeDrawable(
				new CursorDrawable(this, 0)
			);
			setTextCursorDrawable(this.cursorDrawable);

			Drawable h;

			h = getTextSelectHandleLeft();
			if (h != null)
			{
				h.setColorFilter(
					new BlendModeColorFilter(
						ThemeManager.getInstance()
							.theme.selectionHandleColor(),
						BlendMode.SRC_IN
					));
			}

			h = getTextSelectHandleRight();
			if (h != null)
			{
				h.setColorFilter(
					new BlendModeColorFilter(
						ThemeManager.getInstance()
							.theme.selectionHandleColor(),
						BlendMode.SRC_IN
					));
			}

			h = getTextSelectHandle();
			if (h != null)
			{
				h.setColorFilter(
					new BlendModeColorFilter(
						ThemeManager.getInstance()
							.theme.selectionHandleColor(),
						BlendMode.SRC_IN
					));
			}
		}

		blockTypes.clear();
		spanCache.clear();
		matchPositions.clear();
		this.currentWord = null;

		// Listeners are told only after all state has been rebuilt, so refresh() sees the new
		// theme and metrics.
		if (listenerRef != null && listenerRef.get() != null)
		{
			((EditorListener) listenerRef.get()).refresh();
			((EditorListener) listenerRef.get()).dismiss();
		}
	}
	/**
	 * Returns one map per span whose tag ends in "_heading", with level, decoded title, start and
	 * end.
	 */
	public final ArrayList getHeadings()
	{
		ArrayList res = new ArrayList<>();

		int len = content.length();
		ArrayList list = DisplayUtils.getSpans(
			content, 0, len, IndentSpan.class);

		// Returns an empty list when the content has no IndentSpan.
		if (list.isEmpty())
		{
			return res;
		}

		int count = 0;

		for (int i = 0; i < list.size(); i++)
		{
			IndentSpan span = (IndentSpan) list.get(i);

			if (span == null)
			{
				continue;
			}

			if (!span.tag.endsWith("_heading"))
			{
				continue;
			}

			int s = content.getSpanStart(span);
			int e = content.getSpanEnd(span);

			// The heading's span takes in its line break; the title is the line without it.
			String title = content.subSequence(s, e).toString().trim();

			String decode = FileStore.parseLine(title).text.toString();

			HashMap map = new HashMap();
			map.put("level", span.level);
			map.put("title", decode);
			map.put("start", s);
			map.put("end", e);

			res.add(map);
			count++;

			// count is incremented before the check, so at most 201 headings are returned.
			if (count > 200)
			{
				break;
			}
		}

		return res;
	}
	public final void insertImage(final String size, final ImageAttachmentSpan span) {
		if (isEditable()) {
			String imageSize = span.source.extra;
			if (TextUtils.isEmpty(imageSize)) {
				imageSize = DisplaySettings.getInstance().getImageSize();
			}
			// Nothing is rewritten when the requested size already matches the image's own size,
			// or the default size when the image has none.
			if (!size.equals(imageSize)) {
				int start = get_selection_start();
				int count = get_selection_end() - start;
				// Rebuild the image markup with the new size
				StringBuilder sb = new StringBuilder().append("![img:");
				ImageCell imageCell = span.source;
				// The markup has the form "![img:path?caption?WxH?size]". It replaces the current
				// selection, so the selection must cover exactly the old markup.
				String str = sb.append(imageCell.source).append("?").append(imageCell.caption).append("?").append(imageCell.width).append("x").append(imageCell.height).append("?").append(size).append("]").toString();
				replaceTextRange(start, start + count, str, true);
				// This puts the caret right after the new markup. For example, markup 30 chars
				// long inserted at 100 leaves the caret at 130.
				int length = start + str.length();
				setSafeSelection(length, length);
				scrollToSelection(true);
			}
		}
	}
	public final boolean removeListSpans() {
        // All ranges are collected before any text is deleted, because deleting text would move
        // the start and end of spans not yet visited.
        ArrayList<RowColumnPair> ranges = new ArrayList<>();
        Iterator it = DisplayUtils.getSpans(this.content, 0, this.content.length(), AccentColorSpan.class).iterator();
        while (it.hasNext()) {
            AccentColorSpan span = (AccentColorSpan) it.next();
            int start = this.content.getSpanStart(span);
            ranges.add(new RowColumnPair(start, this.content.getSpanEnd(span) - start));
            // reformatting is raised only around each single mutation and lowered right after it,
            // so it is never left on between edits.
            this.reformatting = true;
            // The span is dropped from the content buffer, the widget's Editable and activeSpans
            // together, so the three stay in step.
            this.content.removeSpan(span);
            getEditableText().removeSpan(span);
            this.activeSpans.remove(span);
            this.reformatting = false;
        }
        boolean modified = false;
        int offset = 0;
        Iterator it2 = ranges.iterator();
        while (it2.hasNext()) {
            RowColumnPair range = (RowColumnPair) it2.next();
            // Each deletion shifts later text left by the deleted length. For example, ranges
            // (5,3) and (12,4): the first removes 5..8, then offset is 3, so the second removes
            // 9..13. This holds only when each range lies after the ones already deleted.
            int position = range.row - offset;
            range.row = position;
            this.reformatting = true;
            deleteRange(position, range.column + position);
            this.reformatting = false;
            commitEdit(range);
            offset += range.column;
            modified = true;
        }
        // Returns true when at least one range was deleted.
        return modified;
    }
	public final void indentListItems() {
        RowColumnPair selection = new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start());
        RowColumnPair range = mapRange(selection);
        // Spans whose tag is in blockTypes are removed first, so the second query sees only the
        // spans that remain.
        Iterator it = DisplayUtils.getSpans(this.content, range.row, range.column + range.row, IndentSpan.class).iterator();
        while (it.hasNext()) {
            IndentSpan span = (IndentSpan) it.next();
            if (this.blockTypes.contains(span.tag)) {
                removeSpan2(span);
            }
        }
        Iterator it2 = DisplayUtils.getSpans(this.content, range.row, range.column + range.row, IndentSpan.class).iterator();
        if (!it2.hasNext()) {
            return;
        }
        // Start positions are taken before any edit. Spans with a negative start are skipped.
        ArrayList<Integer> positions = new ArrayList<>();
        while (it2.hasNext()) {
            int position = this.content.getSpanStart((IndentSpan) it2.next());
            if (position >= 0) {
                positions.add(position);
            }
        }
        this.batchEdit2 = true;
        int indentCount = 0;
        Iterator it3 = positions.iterator();
        while (it3.hasNext()) {
            // Each earlier indent added one tab, so every stored position moves right by the
            // number of indents made so far. For example, positions 10 and 20 become 10 and 21
            // after one indent.
            int position2 = ((Integer) it3.next()).intValue() + indentCount;
            IndentSpan span2 = getHeadingAt(position2);
            if (span2 == null || !span2.tag.endsWith("unorderlist")) {
                // A break ends the whole pass, so no item after a non-list line or a non-nesting
                // item is indented.
                break;
            }
            int level = span2.level;
            int end = this.content.getSpanEnd(span2);
            IndentSpan prevSpan = getHeadingAt(position2 - 1);
            int prevLevel = (prevSpan == null || !prevSpan.tag.endsWith("unorderlist")) ? -1 : prevSpan.level;
            // Only items that can nest under the previous list item are indented
            if (prevLevel < 0 || level > prevLevel) {
                break;
            }
            String line = "\t" + ((Object) this.content.subSequence(position2, end));
            this.reformatting = true;
            // When the line ends in a newline, the range stops one char short so the newline
            // itself stays in place.
            if (line.endsWith("\n")) {
                replaceTextRange(position2, end - 1, StringUtils.indent(1, 0, line), true);
            } else {
                replaceTextRange(position2, end, line, true);
            }
            this.reformatting = false;
            indentCount++;
        }
        this.batchEdit2 = false;
        if (indentCount > 0) {
            // The first tab pushes the selection start right by one, and the other tabs lengthen
            // it. For example, selection (10,5) with 3 indents becomes (11,7).
            selection = new RowColumnPair(selection.row + 1, (selection.column + indentCount) - 1);
        }
        commitEdit(selection);
        setSafeSelection(selection.row, selection.column + selection.row);
        scrollToSelection(true);
    }
	public final void setSafeSelection(int start, int end) {
        // The call does nothing only when both ends are negative. A single negative end is clamped
        // to 0.
        if (start < 0 && end < 0) {
            return;
        }
        if (start < 0) {
            start = 0;
        }
        if (end < 0) {
            end = 0;
        }
        Editable editable = getEditableText();
        // Both ends are clamped to the shorter of the content buffer and the Editable, so a
        // selection never points past either. For example, with length 10, (12,-3) becomes
        // (10,10).
        int length = this.content != null ? this.content.length() : 0;
        if (editable != null) {
            length = Math.min(length, editable.length());
        }
        if (start > length) {
            start = length;
        }
        if (end > length) {
            end = length;
        }
        if (end < start) {
            end = start;
        }
        setSelection(start, end);
    }
    public final void deleteSelection() {
        if (!this.batchEdit && isEditable()) {
            RowColumnPair range = null;
            if (get_selection_start() >= 0 && get_selection_end() >= 0) {
                range = new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start());
            } else if (this.cachedStart >= 0 && this.scrollOffset >= 0) {
                range = new RowColumnPair(this.cachedStart, this.scrollOffset);
            }
            if (range != null) {
                if (this.actionMode != null) {
                    this.actionMode.finish();
                    this.actionMode = null;
                }
                String newText = MarkdownParser3.encodeFootnote("");
                replaceRange(newText, range);
                setSafeSelection(range.row, newText.length() + range.row);
                // actionMode is checked again after the edit and selection change, and any mode
                // that is set by then is also finished.
                if (this.actionMode != null) {
                    this.actionMode.finish();
                    this.actionMode = null;
                }
                scrollToSelection(true);
                // The listener is passed the range now covered by the inserted text.
                if (this.listenerRef != null && this.listenerRef.get() != null) {
                    ((EditorListener) this.listenerRef.get()).showDialog("", new RowColumnPair(range.row, newText.length()));
                }
            }
        }
    }
    public final boolean commitComposing() {
        // During a batch edit, true is returned at once. Composing spans are kept and nothing is
        // synced.
        if (this.batchEdit) {
            return true;
        }
        Editable editable = getEditableText();
        if (editable != null) {
            // Composing spans are stripped before the text storage is synced, so the synced text
            // carries no IME underline state.
            BaseInputConnection.removeComposingSpans(editable);
        }
        boolean committed = syncTextStorage();
        // The cursor and scroll position are read here, before the hand-off, and then saved on the
        // sheet thread. This happens only when the sync reported a change and the sheet is loaded.
        if (committed && this.cacheEntry != null && this.cacheEntry.isLoaded()) {
            int cursor = get_selection_start();
            Sheet sheet = this.cacheEntry;
            int scrollY = getScrollY();
            ExecutorUtil.execute2("co.renbevio.android.sheet_thread", new EditorPositionRunnable(sheet, cursor, scrollY, 1));
        }
        SyncScheduler.getInstance().clearSyncTimes();
        return committed;
    }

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
            if (prevAnchorSize <= 0 || (firstNumber = prevAnchors.get(0).source.lineCount) <= 0) {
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
                        // An insertion's empty range also meets the spans of the line before it,
                        // which end at start; those stay.
                        if (oldEnd == start && content.getSpanEnd(span) == start && content.getSpanStart(span) < start) {
                            continue;
                        }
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

    /**
     * Nothing happens unless editing is allowed and the block at position has key blockKey. From a
     * heading, the search moves forward one character at a time to the first unordered list block.
     */
    public final void insertListItem(int position, String itemText, String blockKey, int mode) {
        if (isEditable()) {
            IndentSpan span = getHeadingAt(position);
            if (span != null && span.tag.equals(blockKey)) {
                int spanEnd = content.getSpanEnd(span);
                if (blockKey.endsWith("heading")) {
                    while (span != null && !span.tag.endsWith("unorderlist") && spanEnd < content.length()) {
                        spanEnd++;
                        span = getHeadingAt(spanEnd);
                        spanEnd = content.getSpanEnd(span);
                    }
                }
                if (span != null) {
                    String key = span.tag;
                    if (key.endsWith("unorderlist")) {
                        HashSet collapsed = this.blockTypes;
                        if (collapsed.contains(key)) {
                            // The list is collapsed: expand it first and insert afterwards.
                            removeSpan2(span);
                            // The task gets the original arguments, so the whole search runs again
                            // on the expanded list.
                            ExecutorUtil.execute2("main", new InsertListItemTask(this, itemText, blockKey, position, mode));
                            return;
                        }
                        int level = span.level;
                        SpannableStringBuilder builder = content;
                        ArrayList list = DisplayUtils.getSpans(builder, spanEnd, builder.length(), IndentSpan.class);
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
                                    IndentSpan next = (IndentSpan) item;
                                    insertAt = content.getSpanStart(next);
                                    // The first block that is not an unordered item, or is at the
                                    // same or a lower level, ends the list, and the item goes at
                                    // its start. If no such block exists, the item goes at the end
                                    // of the text.
                                    if (!next.tag.endsWith("unorderlist") || next.level <= level) {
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
                                IndentSpan next = getHeadingAt(insertAt);
                                if (next != null && collapsed.contains(next.tag)) {
                                    collapsedNext = 1;
                                }
                            }
                            setSafeSelection(insertAt, insertAt);
                            applyingSpan = true;
                            // The item gets level + 1 tabs. For example, level 1 and "x" give
                            // "\t\t- x\n", after the prefix when one is needed.
                            String inserted = StringUtils.newBuilder(prefix).append(String.join("", Collections.nCopies(level + 1, "\t")))
                                    .append("- ").append(itemText).append("\n").toString();
                            replaceTextRange(insertAt, insertAt, inserted, true);
                            // The block that was collapsed at insertAt now starts inserted.length
                            // later. Its key is added to the collapsed set so it stays collapsed.
                            if (collapsedNext != 0) {
                                IndentSpan next = getHeadingAt(inserted.length() + insertAt);
                                if (next != null) {
                                    collapsed.add(next.tag);
                                    refreshSpans();
                                }
                            }
                            // The observer is held weakly and notified only while it is still
                            // reachable.
                            Reference reference = listenerRef;
                            if (reference != null && reference.get() != null) {
                                IndentSpan added = getHeadingAt(lookupAt);
                                if (added != null) {
                                    ((EditorListener) listenerRef.get()).applyResult(content, added.tag);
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
        if (!isOffsetVisible(get_selection_start())) {
            ActionMode mode = actionMode;
            if (mode != null) {
                mode.finish();
                actionMode = null;
            }
        }
        refreshSpans();
    }

    /**
     * Trims or grows a non-empty selection so it lines up with marker blocks: lists, headings,
     * quotes, code and comment blocks. withMarker pulls the start back over the marker, and
     * followNext extends into the following block.
     */
    public final void trimSelectionToBlock(boolean followNext, boolean withMarker) {
        int start = get_selection_start();
        int end = get_selection_end();
        if (isValidRange(start, end) && start != end) {
            int length = end - start;
            if (start < content.length() && hasSelection()) {
                // A selection of more than one character that ends in "\n" on a list line loses
                // that break, so the next item is not taken along.
                if (content.subSequence(start, end).toString().endsWith("\n") && length > 1) {
                    IndentSpan span = getHeadingAt(findNextLineStart(end, content));
                    if (span != null) {
                        String key = span.tag;
                        if (key.endsWith("unorderlist") || key.endsWith("orderedlist")) {
                            // adjustingSelection is raised only around this setSafeSelection. start,
                            // end and length are read back so later steps use the selection
                            // actually applied.
                            adjustingSelection = true;
                            end--;
                            setSafeSelection(start, end);
                            adjustingSelection = false;
                            start = get_selection_start();
                            end = get_selection_end();
                            length = end - start;
                        }
                    }
                }
                RowColumnPair block = getParagraphRange(start);
                if (block != null) {
                    IndentSpan span = getHeadingAt(block.row);
                    if (span != null) {
                        String key = span.tag;
                        if (key.endsWith("unorderlist") || key.endsWith("orderedlist") || key.endsWith("heading")
                                || key.endsWith("quote") || key.endsWith("codeblock") || key.endsWith("commentblock")) {
                            RowColumnPair marker;
                            if (key.endsWith("orderedlist")) {
                                marker = getSpanRangeOf(block.row);
                            } else {
                                marker = getSpanRangeAt(block.row);
                            }
                            if (marker != null) {
                                SpannableStringBuilder builder = content;
                                int blockStart = block.row;
                                int coversEnd;
                                // When the block text ends in "\n", reaching the character before
                                // the break counts as covering the block. For example, a block at
                                // 10 of length 8 is covered once end >= 17; without the final
                                // break it is covered once end >= 18.
                                if (builder.subSequence(blockStart, block.column + blockStart).toString().endsWith("\n")) {
                                    coversEnd = end >= block.row + block.column - 1 ? 1 : 0;
                                    if (followNext && end < content.length()) {
                                        IndentSpan next = getHeadingAt(findNextLineStart(end, content));
                                        // A selection starting just after an unordered marker
                                        // takes in the '\n' at end when the next line is also an
                                        // unordered item.
                                        if (key.endsWith("unorderlist") && start == marker.row + marker.column
                                                && next != null && next.tag.endsWith("unorderlist")
                                                && content.charAt(end) == '\n') {
                                            adjustingSelection = true;
                                            end++;
                                            setSafeSelection(start, end);
                                            adjustingSelection = false;
                                            start = get_selection_start();
                                            end = get_selection_end();
                                            length = end - start;
                                        }
                                    }
                                } else {
                                    coversEnd = end >= block.row + block.column ? 1 : 0;
                                }
                                int markerStart = marker.row;
                                int markerLength = marker.column;
                                // withMarker moves the start back to the block start, and the end
                                // grows by the marker length. For example, with a marker of length
                                // 2 at 10, the selection 12..20 becomes 10..20.
                                if (start == markerStart + markerLength && coversEnd != 0) {
                                    if (withMarker) {
                                        adjustingSelection = true;
                                        int from = block.row;
                                        setSafeSelection(from, length + from + markerLength);
                                        adjustingSelection = false;
                                        start = get_selection_start();
                                        end = get_selection_end();
                                        length = end - start;
                                    }
                                    if (followNext && end < content.length()) {
                                        IndentSpan next = getHeadingAt(block.row + block.column);
                                        if (next != null) {
                                            String nextKey = next.tag;
                                            if (nextKey.endsWith("unorderlist") || nextKey.endsWith("heading")
                                                    || nextKey.endsWith("quote") || nextKey.endsWith("codeblock")
                                                    || nextKey.endsWith("commentblock")) {
                                                // The end grows by the marker length, plus one when
                                                // the character at end is '\n'. Ordered lists are
                                                // not among the next blocks that extend it. If the
                                                // applied selection does not start at start, it is
                                                // reset to start..start + length.
                                                int extended = markerLength + length;
                                                setSafeSelection(start,
                                                        (content.charAt(end) == '\n' ? extended + 1 : extended)
                                                        + start);
                                                if (get_selection_start() != start) {
                                                    adjustingSelection = true;
                                                    setSafeSelection(start, length + start);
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
    public final void insertMarkdown(String pasted, boolean escapeMarkdown) {
        // Nothing happens without a selection, or when both the selection and the pasted text are
        // empty. A null paste over a non-empty selection goes on as "" and replaces the selection.
        if (get_selection_start() < 0 || get_selection_start() == get_selection_end() && TextUtils.isEmpty(pasted)) {
            return;
        }
        String lineBreak = Database.name;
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
            footnotes = FootnoteParser.parse(lines, true);
        } else {
            footnotes = null;
        }
        int hasFootnotes = footnotes != null && !((ArrayList) footnotes.entries).isEmpty() ? 1 : 0;
        if (lines.length > 1) {
            int start = get_selection_start();
            int end = get_selection_end();
            NotifyingSpannableBuilder text = content;
            ArrayList spans = DisplayUtils.getSpans(text, findLineStart(start, text), findNextLineStart(end, content), IndentSpan.class);
            // Only multi-line pastes look for collapsed blocks, over the full lines the selection
            // touches.
            if (!spans.isEmpty()) {
                int size = spans.size();
                int expanded = 0;
                int index = 0;
                while (index < size) {
                    Object item = spans.get(index);
                    index++;
                    IndentSpan span = (IndentSpan) item;
                    if (blockTypes.contains(span.tag)) {
                        removeSpan2(span);
                        if (expanded == 0) {
                            expanded = 1;
                        }
                    }
                }
                // Collapsed blocks were expanded; the paste is repeated once that is done.
                if (expanded != 0) {
                    NotifyingSpannableBuilder current = content;
                    long version = lastEditTime;
                    long stamp = this.lastEditTime2;
                    ExecutorUtil.execute2("main", new EditorRestoreRunnable(this, current, version, stamp, start, end, normalized, escapeMarkdown));
                    return;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        ArrayList cells = new ArrayList<>();
        IndentSpan lineSpan = getHeadingAt(findLineStart(get_selection_start(), content));
        int listLevel;
        int inQuote;
        int inComment;
        int inCode;
        // The block at the start of the caret line picks the mode: list level, quote, code or
        // comment. Any other block, or none, leaves all modes off with listLevel -1.
        if (lineSpan != null) {
            String key = lineSpan.tag;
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
        TableDocument table = null;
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
                        if (MarkdownParser3.containsUnescapedPipe(line) && MarkdownParser3.isTableDivider(nextLine)
                                && !(rowCells = MarkdownParser3.splitTableCells(line)).isEmpty()) {
                            columns = rowCells.size();
                            cells.clear();
                            cells.addAll(rowCells);
                            startsTable = 1;
                        } else {
                            startsTable = 0;
                            columns = 0;
                        }
                        if (startsTable != 0) {
                            table = new TableDocument("");
                            table.hasHeaderRow = true;
                            table.resize(1, columns);
                            for (int column = 0; column < columns; column++) {
                                if (column < cells.size()) {
                                    String cell = MarkdownParser2.escapeMarkdown((String) cells.get(column), true);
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
                        if (MarkdownParser3.isTableDivider(line)) {
                            skipBreak = 0;
                            continue;
                        }
                        boolean isRow = MarkdownParser3.tryParseTable(line, cells);
                        if (isRow) {
                            table.appendRow();
                            for (int column = 0; column < table.columnCount; column++) {
                                if (column < cells.size()) {
                                    String cell = MarkdownParser2.escapeMarkdown((String) cells.get(column), true);
                                    if (hasFootnotes != 0) {
                                        cell = footnotes.mark(cell, false);
                                    }
                                    table.setCell(table.rowCount - 1, column, cell);
                                } else {
                                    table.setCell(table.rowCount - 1, column, "");
                                }
                            }
                        } else {
                            // The table ended: emit it as a table reference.
                            if (builder.length() > 0 && !builder.toString().endsWith("\n\n")) {
                                builder.append("\n");
                            }
                            builder.append("![tbl:");
                            builder.append(table.toJson());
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
                String text = DisplayUtils.normalize(line);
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
                            builder.append(MarkdownParser2.escapeMarkdown(text.substring(2), true));
                        } else {
                            builder.append(text.substring(2));
                        }
                    } else if (index > 0 && !text.startsWith("> ")) {
                        builder.append("> ");
                        if (escapeMarkdown) {
                            builder.append(MarkdownParser2.escapeMarkdown(text, true));
                        } else {
                            builder.append(text);
                        }
                    } else if (escapeMarkdown) {
                        builder.append(MarkdownParser2.escapeMarkdown(text, true));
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
                            builder.append(MarkdownParser2.escapeMarkdown(rest.substring(2), true));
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
                    if (TextUtils.isEmpty(text.substring(trimStart, trimEnd)) && MarkdownParser2.isBulletListItem(previousLine)
                            && MarkdownParser2.isBulletListItem(nextLine)) {
                        // The break before this blank line was already written, so skipBreak keeps
                        // the next line from adding a second one. For example, "- a\n\n- b"
                        // becomes "- a\n- b".
                        lastIndent = -1;
                        skipBreak = 1;
                    } else {
                        if (escapeMarkdown) {
                            builder.append(MarkdownParser2.escapeMarkdown(text, true));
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
                            builder.append(MarkdownParser2.escapeMarkdown(text.substring(3), true));
                        } else {
                            builder.append(text.substring(3));
                        }
                    } else if (index > 0 && !text.startsWith("%% ")) {
                        builder.append("%% ");
                        if (escapeMarkdown) {
                            builder.append(MarkdownParser2.escapeMarkdown(text, true));
                        } else {
                            builder.append(text);
                        }
                    } else if (escapeMarkdown) {
                        builder.append(MarkdownParser2.escapeMarkdown(text, true));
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
            builder.append(table.toJson());
            builder.append("]\n");
        }
        // Pasting into a list line without a line break: the pasted list marker is dropped.
        if (!content.subSequence(get_selection_start(), get_selection_end()).toString().contains("\n") && lineSpan != null) {
            String key = lineSpan.tag;
            if (key != null && key.endsWith("unorderlist")) {
                String result = builder.toString();
                Pattern pattern = MarkdownParser3.TABLE_DIVIDER_PATTERN;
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
            String separator = Database.name;
            if (result == null) {
                result = "";
            }
            // Every occurrence of the placeholder for note index i is replaced by the markup of
            // note i.
            for (int index = 0; index < notes.size(); index++) {
                result = result.replace(StringUtils.wrap(index, "@@RENBEVIO_PASTE_FOOTNOTE_", "@@"), MarkdownParser3.encodeFootnote((String) notes.get(index)));
            }
            builder.setLength(0);
            builder.append(result);
        }
        // applyingSpan is set only for multi-line pastes, before the replace.
        if (lines.length > 1) {
            applyingSpan = true;
        }
        int insertedLength = builder.length();
        // pasting is true only during the replaceText calls below.
        this.pasting = true;
        replaceTextRange(get_selection_start(), get_selection_end(), builder.toString(), true);
        // The trailing break goes right after the inserted text. For example, with selectionStart
        // 5 and 7 inserted characters, it goes at 12 and the caret ends at 13.
        if (trailingNewline != 0) {
            int caret = selectionStart + insertedLength;
            replaceTextRange(caret, caret, "\n", true);
            insertedLength++;
        }
        this.pasting = false;
        pastePending = false;
        int caret = selectionStart + insertedLength;
        setSafeSelection(caret, caret);
    }

   /**
    * Returns a span only when the selection covers exactly that span's bounds.
    */
   public final BaseReplacementSpan findSelectedSpan() {
      if (this.get_selection_start() >= 0 && this.hasSelection()) {
         BaseReplacementSpan span = this.getSpanAt(this.get_selection_start());
         if (span != null) {
            int spanStart = this.content.getSpanStart(span);
            int spanEnd = this.content.getSpanEnd(span);
            if (spanStart == this.get_selection_start() && spanEnd == this.get_selection_end()) {
               return span;
            }
         }
      }

      return null;
   }

   public final void applyBlockStyle(int position, String text, String type, boolean nested) {
      if (this.isEditable()) {
         IndentSpan heading = this.getHeadingAt(position);
         if (heading != null) {
            if (heading.tag.equals(type)) {
               int spanEnd = this.content.getSpanEnd(heading);
               if (type.endsWith("heading")) {
                  // For headings, walk forward span by span until an unordered-list span is found
                  // or the content ends. The list item is then placed relative to that list.
                  while (heading != null && !heading.tag.endsWith("unorderlist") && spanEnd < this.content.length()) {
                     spanEnd++;
                     heading = this.getHeadingAt(spanEnd);
                     spanEnd = this.content.getSpanEnd(heading);
                  }
               }

               if (heading != null && heading.tag.endsWith("unorderlist")) {
                  int baseLevel = heading.level;
                  ArrayList spans = DisplayUtils.getSpans(this.content, spanEnd, this.content.length(), IndentSpan.class);
                  int insertAt;
                  if (spans.isEmpty()) {
                     insertAt = -1;
                  } else {
                     Iterator iterator = spans.iterator();

                     // Find the first following span that ends the current item's run. With
                     // nested, items at the same or deeper level are skipped; without it, only
                     // deeper items are. For example, with base level 1 and following levels 2, 1,
                     // 0, the non-nested case stops at the level-1 item and the nested case stops
                     // at the level-0 item.
                     while (true) {
                        if (!iterator.hasNext()) {
                           insertAt = -1;
                           break;
                        }

                        IndentSpan item = (IndentSpan)iterator.next();
                        insertAt = this.content.getSpanStart(item);
                        String itemType = item.tag;
                        int itemLevel = item.level;
                        if (!itemType.endsWith("unorderlist")) {
                           break;
                        }

                        if (nested && itemLevel < baseLevel) {
                           break;
                        }

                        if (!nested && itemLevel <= baseLevel) {
                           break;
                        }
                     }
                  }

                  String prefix = "";
                  // position of the new list item once the optional leading newline is inserted
                  int listPosition = insertAt;
                  // When no stopping span exists, append at the end. If the text does not end in a
                  // newline, one is prefixed, which shifts the new item one character later.
                  if (insertAt < 0) {
                     insertAt = this.content.length();
                     listPosition = insertAt;
                     if (!this.content.toString().endsWith("\n")) {
                        prefix = "\n";
                        listPosition = insertAt + 1;
                     }
                  }

                  boolean foldable = false;
                  if (insertAt >= 0) {
                     if (insertAt < this.content.length()) {
                        IndentSpan next = this.getHeadingAt(insertAt);
                        if (next != null && this.blockTypes.contains(next.tag)) {
                           foldable = true;
                        }
                     }

                     this.setSafeSelection(insertAt, insertAt);
                     this.applyingSpan = true;
                     StringBuilder builder = StringUtils.newBuilder(prefix);
                     // One tab per level, so level 2 yields "\t\t- ".
                     String tabs = String.join("", Collections.nCopies(baseLevel, "\t"));
                     String inserted = StringUtils.wrapLines(builder.append(tabs).append("- "), text, "\n");
                     this.replaceTextRange(insertAt, insertAt, inserted, true);
                     if (foldable) {
                        // This looks up the span just past the inserted text. If the block that
                        // followed was foldable, that span's type is registered too.
                        IndentSpan added = this.getHeadingAt(inserted.length() + insertAt);
                        if (added != null) {
                           this.blockTypes.add(added.tag);
                           this.refreshSpans();
                        }
                     }

                     if (this.listenerRef != null && this.listenerRef.get() != null) {
                        IndentSpan listItem = this.getHeadingAt(listPosition);
                        if (listItem != null) {
                           ((EditorListener)this.listenerRef.get()).applyResult(this.content, listItem.tag);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * With a selection, returns true when every indent span on the covered lines is an unordered
    * list, including when there are none.
    */
   public final boolean isUnorderedListSelected() {
      if (this.hasSelection()) {
         int lineStart = findLineStart(this.get_selection_start(), this.content);
         // One past the start of the selection end's line, clamped to the content length.
         int lineEnd = findLineStart(this.get_selection_end(), this.content) + 1;
         if (lineEnd > this.content.length()) {
            lineEnd = this.content.length();
         }

         ArrayList spans = DisplayUtils.getSpans(this.content, lineStart, lineEnd, IndentSpan.class);
         if (!spans.isEmpty()) {
            Iterator iterator = spans.iterator();

            while (iterator.hasNext()) {
               if (!((IndentSpan)iterator.next()).tag.endsWith("unorderlist")) {
                  return false;
               }
            }
         }

         return true;
      } else {
         IndentSpan span = this.getHeadingAt(this.get_selection_start());
         return span != null && span.tag.endsWith("unorderlist");
      }
   }

   public final void clearText() {
      // composing3 is raised during the clear and restored in finally, even if clearing throws.
      boolean wasComposing = this.composing3;
      this.composing3 = true;

      try {
         if (this.getEditableText() != null) {
            this.getEditableText().clear();
         }
      } finally {
         this.composing3 = wasComposing;
      }
   }

   public final boolean isCollapsedAt(int position) {
      IndentSpan span = this.getHeadingAt(position);
      return span != null ? span.firstLine : false;
   }

   /**
    * The range is half-open, except when the selection reaches the end of text that lacks a final
    * newline. Then `to` is inclusive, so the caret after the last character still counts.
    */
   public final boolean isSelectionWithin(int from, int to) {
      int selectionStart = this.get_selection_start();
      if (selectionStart < 0) {
         return false;
      } else if (this.get_selection_end() >= this.content.length() && !this.content.toString().endsWith("\n")) {
         return selectionStart < from || selectionStart > to ? false : true;
      } else {
         return selectionStart < from || selectionStart >= to ? false : true;
      }
   }

   /**
    * True only when the whole selection lies in a single block, with both ends inclusive.
    */
   public final boolean isSelectionInBlock() {
      int selectionStart = this.get_selection_start();
      int selectionEnd = this.get_selection_end();
      if (!this.blockCache.isEmpty()) {
         Iterator iterator = this.blockCache.values().iterator();

         while (iterator.hasNext()) {
            Section section = (Section)iterator.next();
            if (selectionStart >= section.start && selectionEnd <= section.end) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Returns false when the switch is refused or the previous sheet could not be synced; in that
    * case cacheEntry keeps the old sheet. Off the main thread, the call is posted and reports true
    * at once.
    */
   public final boolean setPage(Sheet sheet) {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.post(new EditorItemRunnable(this, sheet, 0));
         return true;
      } else {
         if (this.loadSheetIfNeeded(sheet)) {
            this.contentCache = null;
            Sheet current = this.cacheEntry;
            boolean sheetChanged;
            boolean contentChanged;
            // Same guid means the same sheet; its content counts as changed only if pendingSync or
            // the text differs.
            if (current != null && sheet != null && current.guid.equals(sheet.guid)) {
               sheetChanged = false;
               contentChanged = this.cacheEntry.pendingSync != sheet.pendingSync
                  || !TextUtils.equals(this.cacheEntry.getContent(), sheet.getContent());
            } else {
               sheetChanged = true;
               contentChanged = true;
            }

            boolean wasComposing = this.composing3;
            // While composing or batching, an identical sheet is a no-op. Composing without a
            // batch refuses the switch.
            if (wasComposing || this.batching) {
               if (!sheetChanged && !contentChanged) {
                  return true;
               }

               if (wasComposing && !this.batching) {
                  return false;
               }
            }

            Sheet previous = this.cacheEntry;
            if (previous == sheet) {
               this.updateCursorState();
               return true;
            }

            // The previous sheet's text must be synced before it is replaced; the scheduler is
            // released whether or not the sync succeeds.
            if (previous != null && !this.readOnly) {
               Editable editable = this.getEditableText();
               if (editable != null) {
                  BaseInputConnection.removeComposingSpans(editable);
               }

               boolean synced = this.syncTextStorage();
               SyncScheduler.getInstance().clearSyncTimes();
               if (!synced) {
                  return false;
               }
            }

            if (this.batching) {
               this.finishPendingEdit();
            }

            // Same sheet with a new object: carry the previous object's state over.
            if (!sheetChanged && previous != null && sheet != null) {
               sheet.copyFrom(previous);
            }

            if (contentChanged && !this.readOnly) {
               AttachmentCache.getInstance().footnoteCache.clear();
               CategoryStore categories = CategoryStore.getInstance();
               ((HashMap)categories.embeds).clear();
               ((HashMap)categories.cards).clear();
            }

            if (!sheetChanged) {
               this.anchorStart = this.get_selection_start();
               this.anchorEnd = this.get_selection_end();
            }

            if (contentChanged) {
               this.resetState();
            }

            if (previous != null) {
               if (this.isEditable2()) {
                  previous.setKeepLoaded(false);
               }

               evictFromCache(previous);
            }

            if (contentChanged) {
               ++this.lastEditTime;
            }

            this.cacheEntry = sheet;
            if (this.isEditable2()) {
               Sheet loaded = this.cacheEntry;
               if (loaded != null) {
                  loaded.setKeepLoaded(true);
                  this.cacheCurrentSession();
               }
            }

            Sheet loaded = this.cacheEntry;
            // Text is loaded only for a pending sheet or an already loaded same sheet; otherwise
            // the editor is emptied.
            if (loaded != null && (loaded.pendingSync || !sheetChanged && this.cacheEntry.isLoaded())) {
               if (contentChanged) {
                  MarkdownParser2 parser = MarkdownParser2.getInstance();
                  String source = this.cacheEntry.getContent();
                  String defaultText = Database.defaultText;
                  AttributedString parsed = parser.parse(source == null ? "" : source);
                  // composing3 stays true while the text is set. On the large-text path it is left
                  // true, since loadLargeText sets it again.
                  this.composing3 = true;
                  this.content = parsed.getSpannable(false);
                  if (this.readOnly) {
                     if (DisplayUtils.isAvailable()) {
                        ExecutorUtil.execute2("main", new EditorTask(this, 1));
                     }

                     this.setText(this.content);
                     this.setEnabled(this.viewReadonly);
                     this.undoManager.reset();
                     this.composing3 = false;
                  } else if (parsed.text.toString().length() >= 100000) {
                     this.loadLargeText(parsed.text.toString());
                  } else {
                     this.setText(this.getStyledSlice(this.content.length()));
                     this.undoManager.reset();
                     this.composing3 = false;
                  }

                  if (parsed.text.length() == 0 && !DisplayUtils.isAvailable()) {
                     Sheet emptySheet = this.cacheEntry;
                     ExecutorUtil.execute2("main", new EditorItemRunnable(this, emptySheet, 1));
                  }
               }
            } else {
               this.clearText();
               this.content = new NotifyingSpannableBuilder();
            }

            this.updateCursorState();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Off the main thread, this posts itself. The pending edit is finished before the sheet is
    * evicted, and composing3 is set while the text is cleared.
    */
   public final void reset2() {
      if (Looper.myLooper() != Looper.getMainLooper()) {
         this.post(new EditorTask(this, 12));
      } else {
         this.finishPendingEdit();
         Sheet current = this.cacheEntry;
         if (current != null) {
            evictFromCache(current);
            if (this.isEditable2()) {
               this.cacheEntry.setKeepLoaded(false);
            }
         }

         this.composing3 = true;
         this.resetState();
         ++this.lastEditTime;
         this.cacheEntry = null;
         if (this.getEditableText() != null) {
            this.getEditableText().clear();
         }

         this.content = new NotifyingSpannableBuilder();
         this.composing3 = false;
         this.updateCursorState();
      }
   }

   /**
    * Matches a range that starts before a block and ends inside it, one that starts inside and
    * runs past the end, or one fully inside. A range that encloses a block on both sides matches
    * none of these.
    */
   public final boolean overlapsBlock(int from, int to) {
      if (!this.blockCache.isEmpty()) {
         Iterator iterator = this.blockCache.values().iterator();

         while (iterator.hasNext()) {
            Section section = (Section)iterator.next();
            int blockStart = section.start;
            int blockEnd = section.end;
            if (from <= blockStart && to >= blockStart && to <= blockEnd) {
               return true;
            }

            if (from >= blockStart && from <= blockEnd && to > blockEnd) {
               return true;
            }

            if (from >= blockStart && to <= blockEnd) {
               return true;
            }
         }
      }

      return false;
   }

   // Applies an edit that falls inside an embedded block's text and rewrites the block's tag to match.
   public final boolean replaceInBlock(int start, int end, String text) {
      boolean hasEmbed = text.contains("![img:")
         || text.contains("![lnk:")
         || text.contains("![ait:")
         || text.contains("![aic:")
         || text.contains("![tbl:")
         || text.contains("![fnt:");
      Iterator iterator = this.blockCache.values().iterator();
      String newline;
      ChangeHistory history;
      int tagStart;
      String key;
      String blockText;
      String params;
      boolean inline;
      int tagEnd;

      while (true) {
         boolean hasNext = iterator.hasNext();
         newline = "\n";
         history = this.undoManager;
         if (hasNext) {
            Section section = (Section)iterator.next();
            tagStart = section.textEnd;
            int blockEnd = section.end;
            inline = section.inline;
            tagEnd = section.endPosition;
            params = section.params;
            int blockStart = section.start;
            key = section.key;
            int textStart = section.textStart;
            if (start <= tagStart && (end == tagStart + 1 && text.endsWith("\n"))) {
               int offset = start - textStart;
               int removed = end - start;
               // This branch handles newline-ended text that reaches one past tagStart. The block
               // text is built with one extra trailing character, so the offsets line up, and that
               // character is cut off before storing.
               StringBuilder builder = new StringBuilder(StringUtils.wrapLines(new StringBuilder(), section.text, "\n"));
               builder.replace(offset, offset + removed, text);
               // An edit that empties a block removes the whole block, unless undo history is
               // replaying.
               if (!history.inProgress && builder.length() == 0) {
                  this.removeBlockByKey(key);
                  return false;
               }

               // Growth past the size limit is not applied inline; a task is scheduled instead and
               // the edit is reported as handled.
               if (!history.inProgress && builder.length() - 1 > section.text.length() && builder.length() > 511 && text.length() > removed) {
                  ExecutorUtil.execute2("main", new EditorTask(this, 8));
                  return false;
               }

               if (!hasEmbed) {
                  blockText = builder.substring(0, builder.length() - 1);
                  section.text = blockText;
                  break;
               }
            } else {
               if ((start < textStart || text.equals("\n")) && start <= textStart || end > section.textEnd) {
                  // Newline-ended text inserted exactly at a block's start is let through; the
                  // loop just moves on to the next block.
                  if (start > blockStart || end != blockStart || !text.endsWith("\n")) {
                     boolean inProgress = history.inProgress;
                     // Outside undo or redo, an edit that crosses a block's start or end, or
                     // covers the first tag character, is refused.
                     if (!inProgress && start < blockStart && end >= blockStart && end <= blockEnd
                        || !inProgress && start >= blockStart && start <= blockEnd && end > blockEnd
                        || !inProgress && start <= tagStart && end >= tagStart + 1) {
                        return false;
                     }
                  }

                  continue;
               }

               int offset = start - textStart;
               int removed = end - start;
               StringBuilder builder = new StringBuilder(section.text);
               builder.replace(offset, offset + removed, text);
               if (!history.inProgress && builder.length() == 0) {
                  this.removeBlockByKey(key);
                  return false;
               }

               if (!history.inProgress && builder.length() > section.text.length() && builder.length() > 512 && text.length() > removed) {
                  ExecutorUtil.execute2("main", new EditorTask(this, 9));
                  return false;
               }

               if (!hasEmbed) {
                  blockText = builder.toString();
                  section.text = blockText;
                  break;
               }
            }
         }

         // Reached only when no block took the edit. The nulls make the key check below return
         // true, leaving the edit to the caller. This also happens when the text holds an embed
         // marker, because those iterations never break.
         params = null;
         tagStart = -1;
         key = null;
         blockText = null;
         tagEnd = -1;
         inline = false;
         break;
      }

      if (key == null) {
         return true;
      }

      ArrayList entries = CategoryStore.load(params);
      CategoryStore.store(blockText, entries);
      String serialized = CategoryStore.serialize(entries);
      StringBuilder tagBuilder = new StringBuilder();
      StringUtils.appendTag(tagBuilder, inline ? "" : newline, "![aic:", key, "?");
      String tag = tagBuilder.append(serialized).append("]").toString();
      this.setCursorVisible(false);
      boolean inProgress = history.inProgress;
      CategoryStore categories = CategoryStore.getInstance();
      ((HashMap)categories.cards).remove(key);
      ((HashMap)categories.embeds).remove(key);
      this.aiInsertActive = true;
      this.reformatting = true;
      this.isScrolling = true;
      ++this.lastCursor;
      // The tag is replaced first, at its stored offsets; the edit then uses its original start
      // and end, and the delta below accounts for both changes.
      this.replaceTextRange(tagStart, tagEnd, tag, false);
      // Post-decrement: savedCursor keeps the raised value and lastCursor drops back by one. When
      // an undo or redo is in progress, the raised value is restored, so the second replacement
      // also runs with lastCursor raised and is lowered after it.
      int savedCursor = this.lastCursor--;
      this.isScrolling = false;
      if (inProgress) {
         this.lastCursor = savedCursor;
      }

      this.replaceTextRange(start, end, text, false);
      if (inProgress) {
         this.lastCursor--;
      }

      this.reformatting = false;
      this.aiInsertActive = false;
      this.setCursorVisible(true);
      int textDelta = text.length() - (end - start);
      // The range passed on covers both replacements. For example, typing "ab" over one character
      // gives textDelta 1; if the new tag is 30 characters and the old one 28, delta is 30 + 1 -
      // 28 = 3, so the range ends at tagEnd + 3.
      int delta = tag.length() + textDelta - (tagEnd - tagStart);
      this.commitEdit(new RowColumnPair(start, tagEnd + delta));
      if (!inProgress) {
         int cursor = text.length() + start;
         this.setSafeSelection(cursor, cursor);
      }

      return false;
   }

   public final void refreshSpan(BaseReplacementSpan span) {
      if (!this.viewReadonly
         || span instanceof ImageAttachmentSpan
         || span instanceof LabelSpan2
         || span instanceof CountBadgeSpan
         || span instanceof TableSpan) {
         this.setSafeSelection(this.content.getSpanStart(span), this.content.getSpanEnd(span));
      }
   }

   /**
    * First looks for an empty replacement span ending after the position, then for any replacement
    * span. The start and length go to the outputs, either of which may be null.
    */
   public final boolean findSpanAt(int position, IntRef startOut, IntRef lengthOut) {
      SpannableStringBuilder builder = this.content;
      if (builder == null) {
         return false;
      } else {
         ArrayList emptySpans = DisplayUtils.getSpans(builder, 0, Math.min(position + 1, builder.length()), EmptyReplacementSpan.class);
         boolean found = false;
         Iterator iterator = emptySpans.iterator();

         while (iterator.hasNext()) {
            EmptyReplacementSpan span = (EmptyReplacementSpan)iterator.next();
            int spanStart = this.content.getSpanStart(span);
            int spanEnd = this.content.getSpanEnd(span);
            if (spanEnd > position) {
               if (startOut != null) {
                  startOut.value = spanStart;
               }

               if (lengthOut != null) {
                  lengthOut.value = spanEnd - spanStart;
               }

               found = true;
               break;
            }
         }

         if (!found) {
            ArrayList spans = DisplayUtils.getSpans(this.content, 0, Math.min(position, this.content.length()), BaseReplacementSpan.class);
            Iterator spanIterator = spans.iterator();

            while (spanIterator.hasNext()) {
               BaseReplacementSpan span = (BaseReplacementSpan)spanIterator.next();
               int spanStart = this.content.getSpanStart(span);
               int spanEnd = this.content.getSpanEnd(span);
               if (spanEnd > position) {
                  if (startOut != null) {
                     startOut.value = spanStart;
                  }

                  if (lengthOut != null) {
                     lengthOut.value = spanEnd - spanStart;
                  }

                  return true;
               }
            }
         }

         return found;
      }
   }

   /**
    * The sheet is evicted only if it holds no edits. lastEditTime is bumped before unregistering.
    */
   public final void detachFromBus() {
      this.enabled = false;
      ++this.lastEditTime;
      if (this.isEditable2()) {
         Sheet current = this.cacheEntry;
         if (current != null) {
            current.setKeepLoaded(false);
            if (!this.cacheEntry.isEdited()) {
               evictFromCache(this.cacheEntry);
            }
         }
      }

      if (EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().unregister(this);
      }

      this.updateCursorState();
   }

   public final void onToggleClick(BulletItem event) {
      int level = event.level;
      int position = event.position;
      String type = event.tag;
      if (!this.readOnly && (event.nested || this.blockTypes.contains(type))) {
         boolean wasCollapsed = event.collapsed;
         // The event's collapsed flag is flipped first. A sheet that was expanded gets its range
         // set; one that was collapsed has its block span removed.
         event.collapsed = wasCollapsed ^ true;
         if (!wasCollapsed) {
            this.setSpanRange(position, level, type, true);
         } else {
            RowColumnPair range = this.getParagraphRange(position);
            if (range != null) {
               this.removeBlockSpan(type, range, level, true);
            }
         }
      }
   }

   /**
    * Out of range or without content this returns false. A strike-title span touching the position
    * makes it true; otherwise a locked label blocks editing inside it but not at its end.
    */
   public final boolean isEditableBoundary(int position) {
      SpannableStringBuilder builder = this.content;
      if (builder != null && position >= 0 && position < builder.length()) {
         boolean noStrike = DisplayUtils.getSpans(this.content, Math.max(0, position - 1), Math.min(position + 1, this.content.length()), StrikeTitleSpan.class).isEmpty();
         boolean result = !noStrike;
         if (noStrike) {
            ArrayList labels = DisplayUtils.getSpans(this.content, Math.max(0, position - 1), Math.min(position + 1, this.content.length()), LabelSpan.class);
            if (!labels.isEmpty()) {
               LabelSpan label = (LabelSpan)labels.get(0);
               return !label.source.loading || this.content.getSpanEnd(label) <= position;
            }
         }

         return result;
      } else {
         return false;
      }
   }

   public final void onSpanClick(int position, String type) {
      IndentSpan span = this.getHeadingAt(position);
      if (span != null) {
         String spanType = span.tag;
         if (spanType.equals(type)) {
            if (this.blockTypes.contains(type)) {
               this.removeSpan2(span);
            } else {
               int spanStart = this.content.getSpanStart(span);
               this.setSpanRange(spanStart, span.level, spanType, false);
            }
         }
      }
   }

   @Override
   public final void insertAt(int start, int end) {
      // lastCursor is raised only for the duration of commitEdit.
      ++this.lastCursor;
      this.commitEdit(new RowColumnPair(start, end - start));
      --this.lastCursor;
      this.scrollToSelection(true);
   }

   public final void loadLargeText(String text) {
      this.composing3 = true;
      this.batching = true;
      this.updateCursorState();
      if (this.listenerRef != null && this.listenerRef.get() != null) {
         ((EditorListener)this.listenerRef.get()).finishEdit();
      }

      int length = text.length();
      // Each call bumps expectedVersion and hands the new value to the posted task. The first
      // chunk ends at the line end near character 10000, or earlier for shorter text.
      int version = ++this.expectedVersion;
      this.contentLoaded = false;
      this.post(new androidx.window.area.StreamTextRunnable(this, text, this.getLineEnd2(Math.min(10000, length)), version));
   }

   public final boolean isValidRange(int start, int end) {
      return this.content != null && start >= 0 && end >= start && end <= this.content.length();
   }

   @Override
   public final void deleteAt(int start, int end) {
      ExecutorUtil.execute2("main", new EditorPositionRunnable(this, start, end, 0));
   }

    /**
     * A selected embed (image, link, footnote or table) is copied in its own clip format.
     * Otherwise the selected Markdown is copied as plain text plus rendered HTML. Every clip
     * stores its source form under "co.renbevio.original".
     */
    public final void copySelection() {
        // cutSelection checks this flag after copying and deletes only when it is set, so it must
        // be cleared before the copy runs.
        this.composing4 = false;
        if (hasSelection()) {
            commitComposing();
            BaseReplacementSpan selected = findSelectedSpan();
            if (selected != null) {
                if (selected instanceof ImageAttachmentSpan) {
                    ImageCell image = ((ImageAttachmentSpan) selected).source;
                    File source = AttachmentCache.getInstance().getOriginal(image.source);
                    File dir = FileCache.getCacheDirectory();
                    String name = "img_" + image.source;
                    File copy = new File(dir, name);
                    // An existing cached copy is reused as it is. Only a fresh copy gets the
                    // current time as its modification time.
                    if (!copy.exists()) {
                        try {
                            // Throwing sends a missing source into the same catch as a failed
                            // copy. Whether the cached file exists afterwards decides the message.
                            if (source == null || !source.isFile()) {
                                throw new IOException("Source image is unavailable");
                            }
                            FileCopier.copy(source, copy);
                            copy.setLastModified(new Date().getTime());
                        } catch (IOException e) {
                            // A missing copy is reported below
                        }
                    }
                    if (!copy.isFile()) {
                        // The listener is held weakly, so messages are dropped once it has been
                        // collected.
                        Reference reference = listenerRef;
                        if (reference != null && reference.get() != null) {
                            ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copy_failed, true);
                        }
                    } else {
                        try {
                            // getUriForFile throws IllegalArgumentException when the file lies
                            // outside the provider's configured paths. The RuntimeException catch
                            // below turns that into the copy-failed message.
                            Uri uriForFile = FileProvider.getUriForFile(wm_Application.instance,
                                    wm_Application.instance.getPackageName() + ".fileprovider", copy);
                            String type = wm_Application.instance.getContentResolver().getType(uriForFile);
                            String[] mimeTypes = {type == null ? "image/*" : type, "text/plain"};
                            ClipDescription description = new ClipDescription("image", mimeTypes);
                            PersistableBundle bundle = new PersistableBundle();
                            bundle.putString("co.renbevio.original", image.toMarkup());
                            // The system honours this key from API 33 on, where the clipboard
                            // preview hides clips marked sensitive.
                            if (Build.VERSION.SDK_INT >= 33) {
                                bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                            }
                            description.setExtras(bundle);
                            // Text-only targets receive the bracketed flag string instead of the
                            // image.
                            String label = "[" + getResources().getString(co.renbevio.android.R.string.flag_img) + "]";
                            ClipData.Item item = new ClipData.Item(label, null, uriForFile);
                            boolean copied = copyToClipboard(new ClipData(description, item));
                            Reference reference = listenerRef;
                            if (reference != null && reference.get() != null) {
                                if (copied) {
                                    ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copied, false);
                                } else {
                                    ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copy_failed, true);
                                }
                            }
                        } catch (RuntimeException e) {
                            Log.e("wm_Editor", "Failed to prepare image clipboard data", e);
                            Reference reference = listenerRef;
                            if (reference != null && reference.get() != null) {
                                ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copy_failed, true);
                            }
                        }
                    }
                } else {
                    boolean isLink = selected instanceof LabelSpan2;
                    // Holds the plain text for the link and footnote branches. The footnote branch
                    // overwrites it with the footnote text when that is non-null.
                    String empty = "";
                    if (isLink) {
                        LabelSpan2 linkSpan = (LabelSpan2) selected;
                        LinkCell link = linkSpan.model;
                        // href, title and text are HTML-escaped, and a null title or text becomes
                        // an empty string.
                        StringBuilder builder = new StringBuilder("<a href=\"")
                                .append(TextUtils.htmlEncode(String.valueOf(link.href))).append("\" title=\"");
                        String title = link.title;
                        StringBuilder builder1 = builder.append(TextUtils.htmlEncode(title == null ? "" : title)).append("\">");
                        String linkText = link.text;
                        String html = builder1.append(TextUtils.htmlEncode(linkText == null ? "" : linkText)).append("</a>")
                                .toString();
                        String[] mimeTypes = {"text/plain", "text/html"};
                        ClipDescription description = new ClipDescription("html", mimeTypes);
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putString("co.renbevio.original", link.toMarkup());
                        description.setExtras(bundle);
                        String linkText1 = link.text;
                        // The plain text is the link text only, without the address.
                        String plain = linkText1 != null ? linkText1 : empty;
                        ClipData.Item item = new ClipData.Item(plain, html);
                        boolean copied = copyToClipboard(new ClipData(description, item));
                        Reference reference = listenerRef;
                        if (reference != null && reference.get() != null) {
                            if (copied) {
                                ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copied, false);
                                return;
                            }
                            ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copy_failed, true);
                            return;
                        }
                    } else if (selected instanceof CountBadgeSpan) {
                        CountBadgeSpan footnoteSpan = (CountBadgeSpan) selected;
                        FootnoteEmbed footnote = footnoteSpan.source;
                        String footnoteText = footnote.text;
                        if (footnoteText != null) {
                            empty = footnoteText;
                        }
                        int number = footnote.lineCount;
                        // Numbers of zero or below are written as 1. The anchor ids are fixed,
                        // since the clip holds a single footnote.
                        String html = StringUtils.wrap(number <= 0 ? 1 : number, "<sup><a href=\"#fn1\" id=\"fn1\" class=\"footnote\">[",
                                "]</a></sup><footer><ol><li id=\"fn1\">").append(TextUtils.htmlEncode(empty))
                                .append("<a href=\"#ref1\">&#8617;</a></li></ol></footer>").toString();
                        String[] mimeTypes = {"text/plain", "text/html"};
                        ClipDescription description = new ClipDescription("html", mimeTypes);
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putString("co.renbevio.original", MarkdownParser3.encodeFootnote(footnote.text));
                        description.setExtras(bundle);
                        ClipData.Item item = new ClipData.Item(empty, html);
                        boolean copied = copyToClipboard(new ClipData(description, item));
                        Reference reference = listenerRef;
                        if (reference != null && reference.get() != null) {
                            if (copied) {
                                ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copied, false);
                                return;
                            }
                            ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copy_failed, true);
                            return;
                        }
                    } else if (selected instanceof TableSpan) {
                        TableCell tableEmbed = ((TableSpan) selected).model;
                        String source = tableEmbed.key;
                        String markdown = source == null ? "" : source;
                        TableDocument table = new TableDocument(markdown);
                        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/><style>body{font-size:18px;}</style></head><body><table>");
                        StringBuilder plain = new StringBuilder();
                        // Without a header row, an empty header keeps the plain text a valid Markdown table
                        if (!table.hasHeaderRow) {
                            // For two columns, the empty header is "| | |\n| --- | --- |\n".
                            for (int column = 0; column < table.columnCount; column++) {
                                plain.append("| ");
                            }
                            plain.append("|\n");
                            for (int column = 0; column < table.columnCount; column++) {
                                plain.append("| --- ");
                            }
                            plain.append("|\n");
                        }
                        for (int row = 0; row < table.rowCount; row++) {
                            html.append("<tr>");
                            for (int column = 0; column < table.columnCount; column++) {
                                int isHeader;
                                // && binds tighter than ||, so header cells are row 0 of a
                                // header-row table and column 0 of a header-column table.
                                if (table.hasHeaderRow && row == 0 || table.hasHeaderColumn && column == 0) {
                                    html.append("<th>");
                                    isHeader = 1;
                                } else {
                                    html.append("<td>");
                                    isHeader = 0;
                                }
                                plain.append("| ");
                                String cell = table.getCell(row, column);
                                // A fresh renderer is used for each cell. A null output adds
                                // nothing for that cell.
                                PlainTextExporter textRenderer = new PlainTextExporter();
                                textRenderer.stripImages = false;
                                try {
                                    textRenderer.beginExport(cell, "", null);
                                } finally {
                                    textRenderer.stripImages = false;
                                }
                                StringBuilder output = textRenderer.output;
                                plain.append(output == null ? "" : output.toString());
                                html.append(new BlockCodeHtmlRenderer().renderToString(cell));
                                if (isHeader != 0) {
                                    html.append("</th>");
                                } else {
                                    html.append("</td>");
                                }
                            }
                            plain.append("|\n");
                            // The separator follows row 0. A two-column table with a header row
                            // and cells a and b starts "| a| b|\n| --- | --- |\n".
                            if (table.hasHeaderRow && row == 0) {
                                for (int column = 0; column < table.columnCount; column++) {
                                    plain.append("| --- ");
                                }
                                plain.append("|\n");
                            }
                            html.append("</tr>");
                        }
                        StringBuilder htmlDocument = html.append("</table></body></html>");
                        String plainText = plain.toString();
                        String htmlText = htmlDocument.toString();
                        String[] mimeTypes = {"text/plain", "text/html"};
                        ClipDescription description = new ClipDescription("html", mimeTypes);
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putString("co.renbevio.original", tableEmbed.toMarkup());
                        description.setExtras(bundle);
                        ClipData.Item item = new ClipData.Item(plainText, htmlText);
                        boolean copied = copyToClipboard(new ClipData(description, item));
                        Reference reference = listenerRef;
                        if (reference != null && reference.get() != null) {
                            if (copied) {
                                ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copied, false);
                                return;
                            }
                            ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copy_failed, true);
                            return;
                        }
                    }
                }
            } else {
                String text = content.subSequence(get_selection_start(), get_selection_end()).toString();
                // Inside a code block, the copied text gets a "`` " prefix unless it already
                // starts with one. The HTML, the plain text and the stored original all see the
                // prefixed text.
                if (getHeadingAt(currentPosition().row).tag.endsWith("codeblock")) {
                    if (!text.startsWith("`` ")) {
                        text = "`` ".concat(text);
                    }
                } else {
                    int selectionStart = get_selection_start();
                    // Only the first selected character is checked. If it carries a TextData whose
                    // marker is a backtick, one backtick is prepended.
                    ArrayList markers = DisplayUtils.spansBetween(content, selectionStart, selectionStart + 1, TextData.class);
                    if ("`".equals(!markers.isEmpty() ? ((TextData) markers.get(0)).text : null) && !text.startsWith("`")) {
                        text = "`".concat(text);
                    }
                }
                String html = new BlockCodeHtmlRenderer().renderToString(text);
                String plain = new StringExporter().exportToString(text);
                String[] mimeTypes = {"text/plain", "text/html"};
                ClipDescription description = new ClipDescription("html", mimeTypes);
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("co.renbevio.original", text);
                description.setExtras(bundle);
                ClipData.Item item = new ClipData.Item(plain, html);
                boolean copied = copyToClipboard(new ClipData(description, item));
                Reference reference = listenerRef;
                if (reference != null && reference.get() != null) {
                    if (copied) {
                        ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copied, false);
                        return;
                    }
                    ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.copy_failed, true);
                }
            }
        }
    }

    /**
     * Appends text from offset to totalLength and posts the next chunk for a later animation
     * frame. applyText runs once, after the last chunk. Requires offset <= totalLength <=
     * text.length(), or substring throws.
     */
    public final void streamText(int offset, int totalLength, int version, String text) {
        // Stop when another document has been loaded meanwhile
        if (version == expectedVersion && batching) {
            if (offset == 0) {
                // The first chunk replaces whatever text was shown, and later chunks only append.
                setText(text.substring(0, totalLength));
            } else {
                append(text.substring(offset, totalLength));
            }
            // This is checked again because setText and append run text-change callbacks
            // synchronously, and those can change the version or end batching.
            if (version == expectedVersion && batching) {
                if (totalLength < text.length()) {
                    // The next chunk ends at the line end found from up to 100000 characters
                    // further on. With 250000 characters and 100000 already appended, the search
                    // starts at 200000.
                    int nextEnd = getLineEnd2(Math.min(100000, text.length() - totalLength) + totalLength);
                    postOnAnimation(new AppendStep(this, text, totalLength, nextEnd, version));
                    return;
                }
                applyText(version, text);
            }
        }
    }

    public final boolean isEditable2() {
        // Editing is blocked while read-only or during a batch edit.
        return !readOnly && !batchEdit;
    }

    @Override
    public final boolean bringPointIntoView(int offset) {
        if (!scrollLocked && !isScrolling) {
            return super.bringPointIntoView(offset);
        }
        return false;
    }

    @Override
    public final String textBetween(int start, int end) {
        return content.subSequence(start, end).toString();
    }

    public final void cutSelection() {
        // Deletes only when the copy left composing4 set and a selection remains. The selection is
        // re-applied before the delete.
        if (isEditable() && hasSelection()) {
            copySelection();
            if (composing4 && hasSelection()) {
                setSafeSelection(get_selection_start(), get_selection_end());
                handleBackspace2();
            }
        }
    }

    public final void setContent(int scrollPosition, int scrollIndex, String docData, boolean pause) {
        // A null document loads as empty text.
        AttributedString newHtml = createTextBlock(docData == null ? "" : docData, -1, 0, null, null, 1);
        int len = newHtml.text.length();
        lastEditTime += 1L;
        // composing3 stays set for the whole swap of content and displayed text, and is cleared
        // only after setText.
        composing3 = true;
        activeSpans.clear();
        pendingSpans.clear();
        content = newHtml.getSpannable(false);
        // Both anchors are clamped to [0, len], and the end never falls before the start. With len
        // 50, scrollPosition 80 and scrollIndex 10, both become 50.
        anchorEnd = Math.max(anchorStart = Math.max(0, Math.min(scrollPosition, len)), Math.min(scrollIndex, len));
        // content has to be assigned first, since the displayed text is taken from it.
        setText(getStyledSlice(content.length()));
        // Undo history is kept across the load unless pause is true.
        if (pause) {
            undoManager.reset();
        }
        composing3 = false;
        contentLoaded = true;
        setEnabled(true);
        updateCursorState();
        requestLayout();
        refreshSpans();
    }

    public final void drainHistory() {
        if (isEditable()) {
            ChangeHistory history = undoManager;
            // The history reaches the editor through a weak reference, so once that is cleared,
            // undo does nothing.
            TextEditorOps editor = (TextEditorOps) ((WeakReference) history.holder).get();
            if (editor != null) {
                // Undo needs a node before the head. With only that first node there is nothing to
                // undo.
                HistoryNode head = (HistoryNode) history.head;
                if (head.previous != null) {
                    HistoryNode previous = head.previous;
                    int kind = head.kind;
                    long timestamp = head.timestamp;
                    // Grouping runs only after the head step has been undone. Kind 0 never groups,
                    // and a kind-4 step always takes the step before it along, whatever that
                    // step's kind or age.
                    if (history.moveHistory(editor, true)) {
                        // Undo further steps of the same kind made within two seconds
                        while (kind > 0 && previous != null
                                && (previous.kind == kind && Math.abs(timestamp - previous.timestamp) <= 2000L || kind == 4)) {
                            // Each step is compared with the step before it, not with the first
                            // one undone. Steps of one kind at 0, 1500 and 3000 ms are all undone
                            // together, because each gap is at most 2000 ms.
                            HistoryNode current = (HistoryNode) history.head;
                            previous = current.previous;
                            if (previous == null) {
                                break;
                            }
                            timestamp = current.timestamp;
                            kind = current.kind;
                            if (!history.moveHistory(editor, true)) {
                                break;
                            }
                        }
                        HistoryNode current;
                        // Kind-6 steps left at the head are undone as well. The node with no
                        // previous is never undone.
                        do {
                            current = (HistoryNode) history.head;
                        } while (current.previous != null && current.kind == 6 && history.moveHistory(editor, true));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final boolean replaceRange(int start, int end, String text) {
        boolean reformat = replaceInBlock(start, end, text);
        if (reformat) {
            // The affected range is widened to whole lines before indent spans are dropped.
            int lineStart = findLineStart(start, content);
            int lineEnd = findNextLineStart(end, content);
            if (isCollapsedAt(lineStart)) {
                // Inside a collapsed region, each ExtraLineSpan found moves the start to the line
                // before the span and the end to at least the span's end. This repeats until no
                // span is found at the start.
                for (ExtraLineSpan span = findSpanAtLine(lineStart); span != null; span = findSpanAtLine(lineStart)) {
                    lineStart = Math.max(0, findLineStart(Math.min(lineStart, content.getSpanStart(span) - 1), content));
                    lineEnd = Math.max(lineEnd, content.getSpanEnd(span));
                }
            }
            // All IndentSpans on the widened lines are removed before the text is replaced.
            ArrayList indents = DisplayUtils.spansBetween(content, lineStart, lineEnd, IndentSpan.class);
            if (!indents.isEmpty()) {
                int size = indents.size();
                int index = 0;
                while (index < size) {
                    Object span = indents.get(index);
                    index++;
                    removeSpan2((IndentSpan) span);
                }
            }
            reformatting = true;
            replaceTextRange(start, end, text, true);
            reformatting = false;
            // Text containing the ![aic: marker gets its spans refreshed in a task on the "main"
            // executor, after the replacement is done.
            if (text.contains("![aic:")) {
                Editable string = getEditableText();
                if (string != null) {
                    ExecutorUtil.execute2("main", new SpanRefreshRunnable(string, start, text, 1));
                }
            }
        }
        return reformat;
    }

    public final void toggleUnorderedList(boolean force) {
        if (content.length() != 0) {
            // Here row holds the selection start and column its length. The paragraph from
            // mapRange is read the same way, as a start and a length.
            RowColumnPair range = new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start());
            RowColumnPair paragraph = mapRange(range);
            NotifyingSpannableBuilder text = content;
            int paragraphStart = paragraph.row;
            // In this first pass, spans whose tag is in blockTypes are removed. The toggle goes on
            // only if force is set or an indented item starts exactly at the paragraph start.
            ArrayList pool = DisplayUtils.spansBetween(text, paragraphStart, paragraph.column + paragraphStart, IndentSpan.class);
            int size = pool.size();
            boolean expand = force;
            int index = 0;
            HashSet blockTypes;
            while (true) {
                blockTypes = this.blockTypes;
                if (index >= size) {
                    break;
                }
                Object item = pool.get(index);
                index++;
                IndentSpan span = (IndentSpan) item;
                if (blockTypes.contains(span.tag)) {
                    removeSpan2(span);
                }
                int spanStart = content.getSpanStart(span);
                if (!expand && paragraph.row == spanStart && span.level > 0) {
                    expand = true;
                }
            }
            if (!expand) {
                return;
            }
            NotifyingSpannableBuilder text1 = content;
            int paragraphStart1 = paragraph.row;
            ArrayList spans = DisplayUtils.spansBetween(text1, paragraphStart1, paragraph.column + paragraphStart1, IndentSpan.class);
            // Items are edited from last to first, so removing prefix characters never shifts the
            // offsets of items still waiting to be handled.
            Collections.reverse(spans);
            batchEdit2 = true;
            int spansSize = spans.size();
            int skipped = 0;
            int startSkip = 0;
            int spanIndex = 0;
            while (spanIndex < spansSize) {
                Object item = spans.get(spanIndex);
                spanIndex++;
                IndentSpan span2 = (IndentSpan) item;
                String tag = span2.tag;
                int prefixLength = span2.level;
                // Nested items are always outdented, but a top-level item only when force is set.
                if (tag.endsWith("unorderlist") && (prefixLength > 0 || force)) {
                    // Top-level items lose "- ", nested ones a single indent character
                    int charsSkipped;
                    if (prefixLength == 0) {
                        charsSkipped = 2;
                    } else {
                        charsSkipped = 1;
                    }
                    int spanStart = content.getSpanStart(span2);
                    int spanEnd = content.getSpanEnd(span2);
                    children:
                    while (true) {
                        RowColumnPair childParagraph = getParagraphRange(spanStart);
                        if (childParagraph == null) {
                            break;
                        }
                        // This is the first offset after the paragraph's trailing newline.
                        int nextLine = childParagraph.row + childParagraph.column + 1;
                        if (content.length() <= nextLine) {
                            break;
                        }
                        SpannableStringBuilder builder = content;
                        ArrayList following = DisplayUtils.spansBetween(builder, nextLine, builder.length(), IndentSpan.class);
                        if (following.isEmpty()) {
                            break;
                        }
                        int followingSize = following.size();
                        int childIndex = 0;
                        while (childIndex < followingSize) {
                            Object child = following.get(childIndex);
                            childIndex++;
                            IndentSpan childSpan = (IndentSpan) child;
                            if (!childSpan.tag.endsWith("unorderlist") || childSpan.level <= prefixLength) {
                                break;
                            }
                            String encoded = (String) cardIndentKeys.get(childSpan.tag);
                            if (!TextUtils.isEmpty(encoded)) {
                                removeSpanByKey(encoded);
                                continue children;
                            }
                        }
                        break;
                    }
                    // The item's text must be at least charsSkipped long, or substring throws.
                    String substring2 = content.subSequence(spanStart, spanEnd).toString().substring(charsSkipped);
                    reformatting = true;
                    // A trailing newline stays out of the replaced range, so the line break itself
                    // is not rewritten.
                    if (substring2.endsWith("\n")) {
                        replaceTextRange(spanStart, spanEnd - 1, StringUtils.sliceText(1, 0, substring2), true);
                    } else {
                        replaceTextRange(spanStart, spanEnd, substring2, true);
                    }
                    // This is the old item end shifted back by the removed prefix. An item at
                    // 10..30 that loses 2 characters now ends at 28.
                    int endOfRow = spanEnd - charsSkipped;
                    if (endOfRow < content.length()) {
                        String selectorTag2 = span2.tag;
                        ArrayList removedSpans = new ArrayList<>();
                        SpannableStringBuilder builder = content;
                        ArrayList newSpans = DisplayUtils.spansBetween(builder, endOfRow, builder.length(), IndentSpan.class);
                        int newSize = newSpans.size();
                        int newIndex = 0;
                        while (newIndex < newSize) {
                            Object next = newSpans.get(newIndex);
                            newIndex++;
                            IndentSpan nextSpan = (IndentSpan) next;
                            String nsTag = nextSpan.tag;
                            int nsLevel = nextSpan.level;
                            if (!nsTag.equals(selectorTag2)) {
                                if (!nsTag.endsWith("unorderlist") || nsLevel <= prefixLength) {
                                    break;
                                }
                                if (blockTypes.contains(nsTag)) {
                                    // Positions are recorded here, and the spans are looked up
                                    // again by position before removal.
                                    removedSpans.add(Integer.valueOf(content.getSpanStart(nextSpan)));
                                }
                            }
                        }
                        if (!removedSpans.isEmpty()) {
                            int removedSize = removedSpans.size();
                            int removedIndex = 0;
                            while (removedIndex < removedSize) {
                                Object position = removedSpans.get(removedIndex);
                                removedIndex++;
                                IndentSpan remove2 = getHeadingAt((Integer) position);
                                if (blockTypes.contains(remove2.tag)) {
                                    removeSpan2(remove2);
                                }
                            }
                        }
                        SpannableStringBuilder builder1 = content;
                        ArrayList remaining = DisplayUtils.spansBetween(builder1, endOfRow, builder1.length(), IndentSpan.class);
                        int remainingSize = remaining.size();
                        int remainingIndex = 0;
                        while (remainingIndex < remainingSize) {
                            Object next = remaining.get(remainingIndex);
                            remainingIndex++;
                            IndentSpan upper = (IndentSpan) next;
                            // Each start is read after the deletions made for earlier spans, so it
                            // reflects the shifted text.
                            int upperStart = content.getSpanStart(upper);
                            String dropTag = upper.tag;
                            int dropLevel = upper.level;
                            if (!dropTag.equals(selectorTag2)) {
                                if (!upper.tag.endsWith("unorderlist") || dropLevel <= prefixLength) {
                                    break;
                                }
                                // Each deeper item that follows loses its first character, which
                                // keeps it one level under the outdented item.
                                deleteRange(upperStart, upperStart + 1);
                            }
                        }
                    }
                    reformatting = false;
                    skipped += charsSkipped;
                    if (spanStart == paragraph.row) {
                        startSkip = charsSkipped;
                    }
                }
                batchEdit2 = false;
            }
            // The start moves back only by what was removed from the item at the paragraph start,
            // while the end moves back by everything removed. With start 100, length 40 and three
            // top-level items, the first at the paragraph start, the result is start 98, length
            // 36, and end 134 instead of 140.
            if (skipped > 0) {
                range.row -= startSkip;
                range.column = range.column - skipped + startSkip;
            }
            commitEdit(range);
            int selectionStart = range.row;
            setSafeSelection(selectionStart, range.column + selectionStart);
            scrollToSelection(true);
            return;
        }
    }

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
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // Returns true if the delete key press was fully handled here.
    public final boolean handleBackspace2() {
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
                                removeSpan2(heading);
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
                                        removeSpan2(nextSpan);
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
        int lineEnd = findNextLineStart(selectionStart + selectionLength, content);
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
                            removeSpan2(span);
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
                    reformatting = false;
                    // reformatting is cleared before commitEdit, and batchUpdating only after it.
                    // The selection is set once, after the batch ends.
                    commitEdit(range);
                    batchUpdating = false;
                    setSafeSelection(newStart, newEnd);
                    return;
                }
            } else {
                applyingSpan = true;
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
            int lineEnd = findNextLineStart(selectionStart + selectionLength, content);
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
                                    RowColumnPair prefix = getSpanRangeOf(linePosition);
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
                        reformatting = false;
                        commitEdit(range);
                        batchUpdating = false;
                        setSafeSelection(newStart, newEnd);
                        return;
                    }
                } else {
                    applyingSpan = true;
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
        int highlightColor = ThemeManager.getInstance().theme.selectionOverlayColor();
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
                            highlightColor = ThemeManager.getInstance().theme.blockquoteBackgroundColor();
                        } else if (tag.endsWith("codeblock")) {
                            highlightColor = ThemeManager.getInstance().theme.codeBlockBackgroundColor();
                        } else if (tag.endsWith("commentblock")) {
                            highlightColor = ThemeManager.getInstance().theme.markGrayBackgroundColor();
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

	/**
	 * Removes the block formatting of the given tag starting at {@code start}, up to the next
	 * block that is not nested in it.
	 */
	public final void removeBlockStyle(int start, String caretAfterReset) {
		if (!isEditable()) return;
		ArrayList<String> removed = new ArrayList<>();
		SpannableStringBuilder builder = content;
		ArrayList<IndentSpan> spans = DisplayUtils.getSpans(builder, start, builder.length(), IndentSpan.class);
		int replacementEnd = -1, i = -1;
		boolean collapsedToHeading = false;
		if (!spans.isEmpty()) {
			for (IndentSpan indentSpan : spans) {
				int spanStartTemp = content.getSpanStart(indentSpan);
				int spanEnd = content.getSpanEnd(indentSpan);
				String formatKey = indentSpan.tag;
				int level = indentSpan.level;
				if (!formatKey.equals(caretAfterReset)) {
					if (formatKey.endsWith("unorderlist")) {
						// A list span under a different tag that is nested deeper than the matched
						// one is removed with it. An equal or shallower one ends the range.
						if (level > i) {
							removed.add(formatKey);
						} else {
							replacementEnd = spanStartTemp;
							break;
						}
					} else if (!collapsedToHeading || spanEnd - spanStartTemp > 1) {
						replacementEnd = spanStartTemp;
						break;
					}
					collapsedToHeading = false;
				} else if (caretAfterReset.endsWith("heading")) {
					collapsedToHeading = true;
					i = -1;
				} else {
					removed.add(formatKey);
					i = level;
					collapsedToHeading = false;
				}
			}
		}
		if (replacementEnd < 0)
            replacementEnd = content.length();
		RowColumnPair range = null;
		// i stays -1 unless a span with the given non-heading tag was met, so a heading tag or no
		// match deletes nothing.
		if (i >= 0)
            range = new RowColumnPair(start, replacementEnd - start);
		if (range != null) {
			if (!removed.isEmpty()) {
				for (String s : removed) {
					blockTypes.remove(s);
				}
			}

			int nextAfter = range.row + range.column;
			IndentSpan nextIndentSpan;
			// Checked before the deletion, while nextAfter still points just past the removed
			// range. nextAfter < length keeps getHeadingAt inside the text.
			boolean undo = (nextAfter - content.length() < 0) &&
					(nextIndentSpan = getHeadingAt(nextAfter)) != null && blockTypes.contains(nextIndentSpan.tag);
			deleteRange(range.row, range.row + range.column);
			// After the deletion, the span now at range.row is the one that followed, so its tag
			// is put back into blockTypes.
			if (undo) {
				IndentSpan indentSpan = getHeadingAt(range.row);
				if (indentSpan != null) {
					blockTypes.add(indentSpan.tag);
					refreshSpans();
				}
			}
		}
	}

	/** Turns the selected lines into a quote, converting existing block markers to "> ". */
	public final void toggleQuote() {
		int start = get_selection_start();
		int len = get_selection_end() - get_selection_start();
		int lineStart = findLineStart(start, content);
		int next = findNextLineStart(start + len, content);
		RowColumnPair ltl = (lineStart >= 0 && next >= 0) ? new RowColumnPair(lineStart, next - lineStart) : null;
		if (ltl == null) return;
		// A line that is empty or holds only "\n" just gets "> " at its start.
		if (ltl.column != 0 && (ltl.column != 1 || content.charAt(ltl.row) != '\n')) {
			NotifyingSpannableBuilder builder = content;
			ArrayList<IndentSpan> span = DisplayUtils.getSpans(builder, ltl.row, ltl.row + ltl.column, IndentSpan.class);
			if (!span.isEmpty()) {
				boolean updated = false;
				for (IndentSpan indentSpan : span) {
					if (blockTypes.contains(indentSpan.tag)) {
						removeSpan2(indentSpan);
						if (!updated) {
							updated = true;
						}
					}
				}
				// If any span had a listed block type, those spans are removed and the task is
				// queued instead of quoting.
				if (updated) {
					ExecutorUtil.run("main", new EditorTask(this, 13));
					return;
				}
				reformatting = true;
				int s = get_selection_start();
				int e = get_selection_end();
				ArrayList<Integer> list = new ArrayList<>();
				// Starts are taken before any edit. pos then carries the net length change so far,
				// so each start is moved to where it now lies.
				for (IndentSpan indentSpan : span) {
					list.add(content.getSpanStart(indentSpan));
				}
				batching2 = true;
				int pos = 0;
				for (int v : list) {
					v += pos;
					IndentSpan indentSpan = getHeadingAt(v);
					// A start with no span left stops the conversion of all remaining lines.
					if (indentSpan == null) break;
					String tag = indentSpan.tag;

					int end = content.getSpanEnd(indentSpan);
					applyingSpan = true;
					if (tag.endsWith("sep")) {
						replaceTextRange(v, end, "> ", true);
						// delta is the marker's new length minus its old one. For example,
						// replacing a 4-character marker with "> " gives -2, so later starts and
						// any selection end after it move 2 left.
						int delta = 2 - (end - v);
						pos += delta;
						// A selection bound moves only when the marker lies at or before it.
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;
					} else if (tag.endsWith("heading")) {
						RowColumnPair vr = getSpanRangeAt(v);
						if (vr == null) continue;
						end = vr.column;
						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;
					} else if (tag.endsWith("unorderlist")) {
						RowColumnPair vr = getSpanRangeAt(v);
						if (vr == null) continue;
						end = vr.column;
						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;
					} else if (tag.endsWith("orderedlist")) {
						RowColumnPair vr = getSpanRangeOf(v);
						if (vr == null) continue;
						end = vr.column;

						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;

						if (v <= s) {
							s += delta;
						}

						if (v <= e) {
							e += delta;
						} else continue;
					} else if (tag.endsWith("quote")) {
						continue;
					} else if (tag.endsWith("codeblock")) {
						RowColumnPair vr = getSpanRangeAt(v);
						if (vr == null) continue;
						end = vr.column;

						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;

					} else if (tag.endsWith("commentblock")) {
						RowColumnPair vr = getSpanRangeAt(v);
						if (vr == null) continue;
						end = vr.column;
						replaceRange("> ", vr);
						int delta = 2 - end;
						pos += delta;
						if (v <= s) {
							s += delta;
						}
						if (v <= e) {
							e += delta;
						} else continue;
					} else {
						replaceTextRange(v, v, "> ", true);
						pos += 2;
						if (v <= s) {
							s += 2;
						}
						if (v <= e) {
							e += 2;
						}
						continue;
					}
				}
				reformatting = false;
				// Commits the original line range once every marker is rewritten, while batching2
				// is still set.
				commitEdit(ltl);
				batching2 = false;
				setSafeSelection(s, e);
			}
		} else {
			applyingSpan = true;
			replaceTextRange(ltl.row, ltl.row, "> ", true);
		}
	}

	public final void insertAiPrompt(String inputText, String type, String optionalPrefix) {
		if (!isEditable()) return;
		if ("chat".equals(type) && TextUtils.isEmpty(optionalPrefix)) {
			String textDefault;
			int selectionStart = get_selection_start(), selectionEnd = get_selection_end();
			// A one-character selection counts as none, so the whole plain text is sent.
			if (selectionEnd - selectionStart > 1) {
				textDefault = getTrimmedText(selectionStart, selectionEnd);
			} else {
				textDefault = getPlainText();
			}
			if (!TextUtils.isEmpty(textDefault)) {
				String textInserted = StringUtils.joinWith(inputText, "\n>>>>\n", textDefault);
				requestAiCompletion(textInserted, type, optionalPrefix, "");
				return;
			}
			requestAiCompletion(inputText, type, optionalPrefix, "");
			return;
		}
		requestAiCompletion(inputText, type, optionalPrefix, "");
	}

	public final void deleteRange(int start, int end) {
		Editable editable = getEditableText();
		if (editable == null) return;
		if (!isValidRange(start, end) || end > editable.length()) {
			return;
		}
		// replaceInBlock returning false vetoes the deletion.
		if (!replaceInBlock(start, end, "")) {
			return;
		}
		setCursorVisible(false);
		formatting = true;
		// Collapses the selection to start before deleting. formatting is set only around this
		// call.
		super.setSelection(start, start);
		formatting = false;
		editable.delete(start, end);

		int endPoint = start;
		// Clamped in case the delete left the text shorter than start.
		if (endPoint > editable.length()) endPoint = editable.length();
		setSafeSelection(endPoint, endPoint);
		setCursorVisible(true);
	}

	/** Wraps the selection in {@code sep} on both sides, or removes an existing wrap of {@code sep}. */
	public final void toggleWrap(String sep) {
		if (getEditableText() == null) return;
		int sepLen = sep.length();
		String frameText = null;
		int frameStart = -1;
		if (!hasSelection()) {
			if (get_selection_start() < content.length()) {
				int selStart = get_selection_start();
				ArrayList<TextData> textDataArrayList = DisplayUtils.getSpans(content, selStart, selStart + 1, TextData.class);
				int frameLen = 0;
				if (!textDataArrayList.isEmpty()) {
					TextData frame = textDataArrayList.get(0);
					frameStart = content.getSpanStart(frame);
					frameLen = content.getSpanEnd(frame) - frameStart;
					frameText = frame.text;
				}
				// With the caret on an empty wrap of this sep (frame length exactly twice sep),
				// the pair is removed.
				if (sep.equals(frameText) && (frameLen == sepLen * 2)) {
					deleteRange(frameStart, frameStart + frameLen);
				} else {
					// Inserts sep at the caret, then a second sep after it, leaving the caret
					// between them. With sep "**" and the caret at 10, sep is inserted at 10 and
					// at 12, and the caret ends at 12.
					int end = get_selection_start() + sepLen;
					drawing = true;
					replaceTextRange(end - sepLen, end - sepLen, sep, true);
					caretPosition = sepLen;

					reformatting = true;
					replaceTextRange(end, end, sep, true);
					reformatting = false;
					drawing = false;
					setSafeSelection(end, end);
				}
			} else {
				int end = get_selection_start() + sepLen;
				drawing = true;
				replaceTextRange(end - sepLen, end - sepLen, sep, true);
				caretPosition = sepLen;
				reformatting = true;
				replaceTextRange(end, end, sep, true);
				reformatting = false;
				drawing = false;
				setSafeSelection(end, end);
			}
		} else {
			int selStart = get_selection_start();
			ArrayList<TextData> textDataArrayList = DisplayUtils.getSpans(content, selStart, selStart + 1, TextData.class);
			int frameLen = 0;
			if (!textDataArrayList.isEmpty()) {
				TextData frame = textDataArrayList.get(0);
				frameStart = content.getSpanStart(frame);
				frameLen = content.getSpanEnd(frame) - frameStart;
				frameText = frame.text;
			}
			int wrapLen = sepLen * 2;
			// A frame ending in a newline is measured without it, and only one sep is counted as
			// the wrap.
			if (!TextUtils.isEmpty(frameText) && content.charAt(frameStart + frameLen - 1) == '\n') {
				frameLen--;
				wrapLen = sepLen;
			}

			// Unwrapping needs the selection to cover exactly the frame's text.
			if (sep.equals(frameText) && (frameStart == get_selection_start() && frameLen == get_selection_end() - get_selection_start())) {
				int total = wrapLen + frameLen;
				int st = frameStart - sepLen;
				// Separators sit just outside the frame, from frameStart - sepLen. The range is
				// cut at the end of the text.
				int rangeLen = st + total > content.length() ? content.length() - frameStart + sepLen : total;
				ArrayList<TextData> spans = DisplayUtils.getSpans(content, st, rangeLen + st, TextData.class);
				// Collected in reverse so each deletion leaves the earlier ranges valid
				ArrayList<RowColumnPair> locations = new ArrayList<>();
				for (TextData span : spans) {
					int spanStart = content.getSpanStart(span);
					int spanEnd = content.getSpanEnd(span);
					locations.add(0, new RowColumnPair(spanStart, spanEnd - spanStart));
				}
				drawing = true;
				for (RowColumnPair location : locations) {
					deleteRange(location.row, location.row + location.column);
				}
				drawing = false;
				// Selects the unwrapped text, which now begins where the leading separator was.
				setSafeSelection(st, frameLen + st);
			} else {
				// A selection containing a newline is cut back to the end of currentPosition(),
				// less a trailing newline.
				if (content.subSequence(get_selection_start(), get_selection_end()).toString().contains("\n")) {

					RowColumnPair rowColumnPair = currentPosition();
					SpannableStringBuilder builder = content;
					if (builder.subSequence(rowColumnPair.row, rowColumnPair.row + rowColumnPair.column).toString().endsWith("\n"))
						rowColumnPair.column--;
					setSafeSelection(get_selection_start(), rowColumnPair.row + rowColumnPair.column);
				}
				int paddingLeft = get_selection_start();
				int ln = get_selection_end() - get_selection_start();
				StringBuilder additionAtWrap = new StringBuilder();
				int currentPosition = paddingLeft + ln;
				int srt = paddingLeft;
				ArrayList<BaseReplacementSpan> replacements =
						DisplayUtils.getSpans(content, paddingLeft, currentPosition, BaseReplacementSpan.class);
				// Plain text between replacement spans is wrapped; the spans keep their own text
				for (BaseReplacementSpan span : replacements) {
					int st = content.getSpanStart(span), et = content.getSpanEnd(span);
					// With sep "*" over "ab", a span, then "cd", the result is "*ab*", the span's
					// text, then "*cd*".
					if (st > srt) {
						additionAtWrap.append(sep).append(
								content.subSequence(srt, st)).append(sep);
					}
					additionAtWrap.append(span.getText());
					srt = et;
				}
				if (srt < currentPosition)
					additionAtWrap.append(sep).append(
							content.subSequence(srt, currentPosition)).append(sep);
				replaceTextRange(paddingLeft, currentPosition, additionAtWrap.toString(), true);
				setSafeSelection(paddingLeft, additionAtWrap.length() + paddingLeft);
			}
		}
		scrollToSelection(true);
	}

	public final void commitEdit(RowColumnPair editRange) {
		RowColumnPair safe = clampSelection(editRange);
		if (safe == null) return;
		RowColumnPair lineRange = getLineRangeWithPrevious(safe);

		ChangeHistory history = undoManager;
		// Reformatting is skipped during batch edits and while the history is in progress.
		if (!batchEdit && lineRange != null && !history.inProgress) {
			renumberLists(lineRange, true);
		}
		refreshSpans();

		if (!drawing && !history.inProgress &&
				!hasPrevMatch && !foldingEnabled &&
				!applied && !drawing && !reformatting &&
				isEditable()
		) {
			// foldingEnabled blocks further posts until it is cleared elsewhere. Each post carries
			// a new editSequence and the last edit time.
			foldingEnabled = true;
			long seq = ++editSequence;
			long lastEdit = lastEditTime;
			NotifyingSpannableBuilder content = this.content;
			post(new SelectionApplier(this, seq, lastEdit, content, 1));
		}

		// Cleared on every commit.
		hasPrevMatch = false;
		if (!batching && !composing3) {
			Sheet sheet = cacheEntry;
			// With a sheet, the text is stored at safe.row and the listener is told if it is still
			// alive. The undo stack and current word are then reset.
			if (sheet != null) {
				String text = getTextContent();
				sheet.editContent(safe.row, text);
				Reference reference = listenerRef;
				if (reference != null && reference.get() != null) {
					((EditorListener) listenerRef.get()).onResult(content);
				}
				matchPositions.clear();
				currentWord = null;
				return;
			}
		}
		// The result of getTextContent is not used here.
		if (!batching && !composing3 && batchEdit) {
			getTextContent();
		}
	}

	public final void requestAiCompletion(String inputText, String type, String style, String codeBlockStart) {
		if (!validateAiInput(inputText, type, false)) return;
		ArrayList<ChatMessage> chatMessages = null;
		if (!TextUtils.isEmpty(style)) {
			String msg;
			CategoryStore store = CategoryStore.getInstance();
			// The style is looked up among thinking embeds first, then card embeds. If it is found
			// in neither, msg stays null and no history is passed.
			AiThinkingEmbed embeds = (AiThinkingEmbed) ((HashMap) store.embeds).get(style);
			if (embeds != null) {
				msg = embeds.query;
				if (msg == null) msg = "";
			} else {
				AiCardEmbed embed = (AiCardEmbed) ((HashMap) store.cards).get(style);
				if (embed == null) {
					msg = null;
				} else {
					msg = embed.prompt;
					if (msg == null) msg = "";
				}
			}
			if (!TextUtils.isEmpty(msg)) {
				chatMessages = CategoryStore.parseItems(msg);
				// Only the last four messages are passed on
				if (chatMessages != null && chatMessages.size() > 4) {
					while (chatMessages.size() > 4) chatMessages.remove(0);
				}
			}
		}

		String promptSuffix = CategoryStore.buildPrompt(inputText, chatMessages, type);
		// An empty prompt aborts before the sheet is marked or any text changes.
		if (TextUtils.isEmpty(promptSuffix)) return;

		Sheet sheet = cacheEntry;
		// The first AI use of a sheet sets shared and writes used_ai = 1 under the database write
		// lock. cacheEntry must be set here.
		if (!sheet.shared) {
			sheet.shared = true;
			Database db = Database.getInstance();
			String[] args = {sheet.guid};
			DatabaseLock lock = db.lock;
			lock.lock();
			try {
				db.execute("UPDATE sheets set used_ai = 1 where guid = ?", args);
			} finally {
				lock.unlock();
			}
		}

		RowColumnPair localRowColumnPair;
		if (!TextUtils.isEmpty(style)) {
			localRowColumnPair = new RowColumnPair(get_selection_end(), 0);
			SpannableStringBuilder builder = content;
			ArrayList<LabelSpan> r = DisplayUtils.getSpans(builder, 0, builder.length(), LabelSpan.class);

			int stStyle = -1;
			// With a style, the insert goes at the end of the first label whose source text equals
			// it, preferring the cached section end.
			for (LabelSpan ltl : r) {
				if (ltl.source.source.equals(style)) {
					Section range = (Section) blockCache.get(style);
					if (range != null)
                        stStyle = range.endPosition;
					else
						stStyle = content.getSpanEnd(ltl);
					break;
				}
			}
			if (stStyle >= 0) {
				localRowColumnPair.row = stStyle;
			}
		} else {
			if (overlapsBlock(get_selection_start(), get_selection_end()) && !"ext_node".equals(type)) {
				int apos = get_selection_end();
				// Walks forward out of the block, stopping at the last character.
				while (overlapsBlock(apos, apos) && apos < content.length() - 1)
					apos++;
				localRowColumnPair = new RowColumnPair(apos, 0);
			} else {
				if (get_selection_end() > get_selection_start()) {
					int l = get_selection_end();
					// Collapses a selection to its end, so the insert goes there with length 0.
					setSafeSelection(l, l);
				}
				localRowColumnPair = new RowColumnPair(get_selection_start(), get_selection_end() - get_selection_start());
			}
		}
		RowColumnPair paragraphRangePair = getParagraphRange(localRowColumnPair.row);

		// An insert at a collapsed caret inside a paragraph longer than one character starts on a
		// new line.
		boolean codeblockFallback = paragraphRangePair != null &&
				paragraphRangePair.column > 1 &&
				get_selection_start() == get_selection_end();

		// A newline follows the insert unless the next character already is one.
		String textSuffix = localRowColumnPair.row + localRowColumnPair.column < content.length() &&
				content.charAt(localRowColumnPair.row + localRowColumnPair.column) == '\n' ?
				"" : "\n";
		ArrayList<ChatMessage> messages = new ArrayList<>();
		messages.add(new ChatMessage("user", inputText));

		StringBuilder edit = new StringBuilder();
		edit.append(codeblockFallback ? "\n" : "");
		// Builds, for example, codeBlockStart, then "![ait:", the prompt, "?", the JSON of the
		// user message, "]" and "\n".
		StringUtils.appendParts(edit, TextUtils.isEmpty(codeBlockStart) ? "" : codeBlockStart, "![ait:", promptSuffix, "?");
		edit.append(CategoryStore.toJson(messages)).append("]").append(textSuffix);

		int start = localRowColumnPair.row;
		setSafeSelection(start, start);
		// Both flags are raised only across the replacement.
		aiInsertPending = true;
		aiInsertActive = true;
		replaceRange(edit.toString(), localRowColumnPair);
		aiInsertActive = false;
		aiInsertPending = false;
		scrollToSelection(true);
	}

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
                commitEdit(range);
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
                for (AiThinkingEmbed span : (Collection<AiThinkingEmbed>) ((HashMap) instance.embeds).values()) {
                    span.measure();
                }
                for (AiCardEmbed span : (Collection<AiCardEmbed>) ((HashMap) instance.cards).values()) {
                    span.measure();
                }
                for (FootnoteEmbed span : AttachmentCache.getInstance().footnoteCache.values()) {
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
     * If the view is read-only and viewReadonly, no changes are applied.
     * If the view is not editable, the key listener is saved and removed
     * and the cursor is hidden.
     * If editable, restores the key listener and shows the cursor.
     * If focused and the last save time differs from the last edit time,
     * posts a task once.
     */
    public final void updateCursorState() {
        if (readOnly && viewReadonly) {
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
                if (fs.source.source.equals(key)) {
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
                    if (fs.source.source.equals(key)) {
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
        ((HashMap) cache.embeds).remove(key);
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
        ExecutorUtil.execute2("main", new ExportRunnable(5, this,  menu));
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
        // The blink timer's thread ends with the view; an editor is not attached again.
        blinkTimer.cancel();
        super.onDetachedFromWindow();
    }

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
                                        BulletItem eventB = (BulletItem) spanCache.get(currentTag);
                                        if (eventB != null && eventB.collapsed) {

                                            String ns = eventB.tag;
                                            setSpanRange(eventB.position, eventB.level, ns, false);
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
                                        BulletItem eventB = (BulletItem) spanCache.get(itemSpan.tag);
                                        // A sticky entry that is not active is passed to
                                        // onToggleClick for the new item.
                                        if (eventB != null && eventB.nested && !eventB.collapsed) {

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
            HeadingMarker eb = (HeadingMarker) bulletMarkers.get(tag);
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
                    ((EditorListener) listenerRef.get()).dismiss();
                }
                super.onSelectionChanged(selStart, selEnd);
                BaseReplacementSpan span = activeSpan;
                if (span != null) {
                    span.hidden = false;
                    span.measured = true;
                    activeSpan = null;
                }
                ActionMode mode = actionMode;
                if (mode != null) {
                    mode.finish();
                    actionMode = null;
                }
                setHighlightColor(defaultHighlightColor);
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
                ExecutorUtil.run("main", new app.sync.EditorTask(this, builder, editTime, startRef, lengthRef, 3));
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
                        ExecutorUtil.run("main", new ExportRunnable(6, this, item));
                        return true;
                    }
                }
            }
            for (HeadingMarker marker : (Collection<HeadingMarker>) bulletMarkers.values()) {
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
                        ExecutorUtil.run("main", new EditorFocusRunnable(this, marker, 1));
                        return true;
                    }
                }
            }
            for (TableMarker divider : (Collection<TableMarker>) tableMarkers.values()) {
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
                        ExecutorUtil.run("main", new ExportRunnable(7, this, divider));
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
            if (findSpanAt(offset, startRef, lengthRef)) {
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
                if (list.get(0) instanceof StrikeTitleSpan || list.get(0) instanceof LabelSpan) {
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
                        AiActionItem region = (AiActionItem) element;
                        if (event.getX() >= region.offset && event.getX() <= region.totalWidth && event.getY() >= region.margin
                                && event.getY() <= region.paddingEnd) {
                            ExecutorUtil.run("main", new ExportRunnable(8, this, region));
                            return true;
                        }
                    }
                    Object first = list.get(0);
                    if (first instanceof StrikeTitleSpan) {
                        StrikeTitleSpan actionSpan = (StrikeTitleSpan) first;
                        if (!actionSpan.source.thinking) {
                            ExecutorUtil.run("main", new ExportRunnable(3, this, actionSpan));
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
                    ExecutorUtil.run("main", new ExportRunnable(4, this, span));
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
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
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
        // The empty line after a final newline has no first character, so no span.
        if (lineStart >= 0 && lineStart < content.length()) {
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
        // The first LabelSpan whose source key matches is used. A cached Section for the key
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
                    } while (!span.source.source.equals(key));
                    Section range = (Section) blockCache.get(key);
                    if (range != null) {
                        restoreOffset = range.textStart;
                        deleteStart = range.row;
                        deleteEnd = range.end;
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
        ((HashMap) store.embeds).remove(key);
        ((HashMap) store.cards).remove(key);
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
                for (Section range : (Collection<Section>) ranges.values()) {
                    int rangeStart = range.row;
                    if (start >= rangeStart) {
                        int rangeEnd = range.endPosition;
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
            int blockStart = block.row;
            setSafeSelection(blockStart, block.column + blockStart);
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
            AttachmentCache.getInstance().renderSizes.clear();
            CategoryStore store = CategoryStore.getInstance();
            ((HashMap) store.cards).clear();
            ((HashMap) store.embeds).clear();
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
                this.setText(this.getStyledSlice(this.content.length()));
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
        this.batchEdit = true;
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

    /**
     * Flags are reset first, so callers always get defined values, even on an early return.
     * Returns true only when a match was found and the selection task was scheduled.
     */
    public final boolean selectMatch(String word, boolean backward, CallbackResult hasPrevious, CallbackResult hasNext) {
        hasPrevious.value = false;
        hasNext.value = false;

        if (TextUtils.isEmpty(word)) {
            this.matchPositions.clear();
            this.currentWord = null;
            return false;
        }

        String currentWord = this.currentWord;
        // Match offsets are cached per word, ignoring case, and rebuilt only when the word
        // changes. Edits made while the same word stays in use are not reflected in the cached
        // offsets.
        if (currentWord == null || !currentWord.equalsIgnoreCase(word)) {
            this.matchPositions.clear();
            // The search text is matched literally, case-insensitively
            Matcher matcher = Pattern.compile(Pattern.quote(word), 2).matcher(this.content);
            while (matcher.find()) {
                // Matches that start inside a span found by findSpanAt are never offered as
                // results.
                if (!findSpanAt(matcher.start(), null, null)) {
                    CharSequence sequence = this.content.subSequence(matcher.start(), matcher.end());
                    if (sequence.toString().equalsIgnoreCase(word)) {
                        this.matchPositions.add(matcher.start());
                    }
                }
            }
            this.currentWord = word;
        }

        int i = -1;
        if (!this.matchPositions.isEmpty()) {
            int currentSelection;
            if (backward) {
                currentSelection = get_selection_start();
            } else {
                currentSelection = get_selection_end();
            }

            // A negative selection means there is no cursor. The search UI is shown and the first
            // match is chosen.
            if (currentSelection < 0) {
                if (this.listenerRef != null && this.listenerRef.get() != null) {
                    ((EditorListener) this.listenerRef.get()).show2();
                }
                i = (Integer) this.matchPositions.get(0);
                if (this.matchPositions.size() > 1) {
                    hasNext.value = true;
                }
            } else {
                if (backward) {
                    // Searching backward takes the last match that ends at or before the selection
                    // start. For example, with word "ab", matches at 2 and 10, and a selection
                    // start of 12, 10 + 2 = 12 <= 12, so 10 is chosen.
                    for (int i2 = this.matchPositions.size() - 1; i2 >= 0; i2--) {
                        int intValue = (Integer) this.matchPositions.get(i2);
                        if (word.length() + intValue <= currentSelection) {
                            if (i2 > 0) {
                                hasPrevious.value = true;
                            }
                            if (i2 < this.matchPositions.size() - 1) {
                                hasNext.value = true;
                            }
                            i = intValue;
                            break;
                        }
                    }
                } else {
                    // Searching forward takes the first match that starts at or after the
                    // selection end, so a match exactly at the cursor counts.
                    for (int i3 = 0; i3 < this.matchPositions.size(); i3++) {
                        int intValue2 = (Integer) this.matchPositions.get(i3);
                        if (intValue2 >= currentSelection) {
                            if (i3 > 0) {
                                hasPrevious.value = true;
                            }
                            if (i3 < this.matchPositions.size() - 1) {
                                hasNext.value = true;
                            }
                            i = intValue2;
                            break;
                        }
                    }
                }
            }

            // When no match lies in the search direction, the search wraps to the first match, and
            // only hasNext can be set.
            if (i < 0 && !this.matchPositions.isEmpty()) {
                i = (Integer) this.matchPositions.get(0);
                if (this.matchPositions.size() > 1) {
                    hasNext.value = true;
                }
            }

            if (i >= 0) {
                int finalI = i;
                // The selection is applied on the main executor, not inline.
                ExecutorUtil.execute("main", new AccountActionTask(this, finalI, word, backward));
                return true;
            }
        }
        return false;
    }

    /**
     * The pair's first field is used as a start offset and the sum of its two fields as an end
     * offset. Both are widened to line boundaries, and the result holds the start and the length.
     * Returns null if either boundary lookup is negative.
     */
    public final RowColumnPair mapRange(RowColumnPair pair) {
        int start = findLineStart(pair.row, this.content);
        int end = findNextLineStart(pair.row + pair.column, this.content);

        if (start >= 0 && end >= 0) {
            return new RowColumnPair(start, end - start);
        }
        return null;
    }

    public final ArrayList getLinkUrls() {
        ArrayList urls = new ArrayList();
        SpannableStringBuilder builder = this.content;
        // The end is at least 1, so an empty builder is never queried with a zero-length range.
        ArrayList spans = DisplayUtils.getSpans(builder, 0, Math.max(1, builder.length()), ImageAttachmentSpan.class);
        if (!spans.isEmpty()) {
            for (Object span : spans) {
                urls.add(((ImageAttachmentSpan) span).source.source);
            }
        }
        return urls;
    }

    /**
     * When z is true, HTML clip data is ignored and only plain text is pasted.
     */
    public final void pasteFromClipboard(boolean z) {
        if (isEditable()) {
            ClipboardManager manager = (ClipboardManager) wm_Application.instance.getSystemService("clipboard");
            if (manager == null) return;

            String htmlText = null;
            String plainText = null;
            boolean fromOriginal = false;

            try {
                if (!manager.hasPrimaryClip()) return;
                ClipData clip = manager.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0) return;
                ClipDescription desc = clip.getDescription();
                BaseBundle bundle = (desc != null) ? desc.getExtras() : null;

                if (bundle != null) {
                    // Text stored under this description extra takes precedence over every clip
                    // item and is pasted as-is. It is passed with false to insertMarkdown, while
                    // text taken from clip items is passed with true.
                    String orig = bundle.getString("co.renbevio.original", null);
                    if (!TextUtils.isEmpty(orig)) {
                        plainText = stripEmbeds(orig);
                        if (!TextUtils.isEmpty(plainText)) fromOriginal = true;
                    }
                }

                // When the selection overlaps a block, HTML is skipped and newlines become spaces,
                // so the pasted text stays on a single line.
                boolean hasInlineSettings2 = this.overlapsBlock(this.get_selection_start(), this.get_selection_end());

                // Iterate to find best content
                for (int i = 0; TextUtils.isEmpty(plainText) && TextUtils.isEmpty(htmlText) && i < clip.getItemCount(); i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    if (!z && !hasInlineSettings2 && !TextUtils.isEmpty(item.getHtmlText())) {
                        htmlText = item.getHtmlText();
                    } else if (!TextUtils.isEmpty(item.getText())) {
                        CharSequence text = item.getText();
                        String textStr = text.toString();
                        if (hasInlineSettings2 && textStr.contains("\n")) {
                            textStr = textStr.replace("\n", " ");
                        }
                        plainText = textStr;
                    } else if (item.getUri() != null) {
                        CharSequence coerced = item.coerceToText(wm_Application.instance);
                        // Text coerced from a URI is dropped when it is an "intent:" string.
                        if (!TextUtils.isEmpty(coerced) && !coerced.toString().startsWith("intent:")) {
                            plainText = coerced.toString();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("wm_Editor", "Failed to read clipboard for paste", e);
                return;
            }

            boolean isEmpty = TextUtils.isEmpty(plainText) && TextUtils.isEmpty(htmlText);
            if (!isEmpty) {
                this.trimSelectionToBlock(false, false);
                if (!TextUtils.isEmpty(plainText)) {
                    this.insertMarkdown(plainText, !fromOriginal);
                } else if (this.isEditable()) {
                    // The sheet, content, edit and sync times, and selection are captured at paste
                    // time and passed to the background HTML formatter.
                    Sheet cache = this.cacheEntry;
                    NotifyingSpannableBuilder content = this.content;
                    long time1 = this.lastEditTime;
                    long time2 = this.lastEditTime2;
                    int start = this.get_selection_start();
                    int end = this.get_selection_end();
                    if (this.isValidRange(start, end)) {
                        boolean inlineSettings = this.isSelectionInBlock();
                        IndentSpan heading = this.getHeadingAt(this.currentPosition().row);
                        // The formatter is told the paste is in a code block when the heading tag
                        // at the cursor row ends with "codeblock".
                        boolean isCodeBlock = heading != null && heading.tag.endsWith("codeblock");
                        ExecutorUtil.execute("co.renbevio.android.editor_html_paste",
                                new FormatTextRunnable(this, htmlText, isCodeBlock, inlineSettings, cache, content, time1, time2, start, end));
                    }
                }
            }
        }
    }

    /**
     * Copies line-height, replacement, and absolute-size spans from content onto the editable text
     * for the range [i, j). Only non-empty spans that start at or after i and end within the
     * editable text are copied, so spans straddling i are skipped. Copied replacement and size
     * spans are also recorded in activeSpans.
     */
    public final void copySpansInRange(int i, int j) {
        Editable text = this.getEditableText();
        if (text != null && i >= 0 && j > i) {
            int l = Math.min(j, this.content.length());
            LineHeightSpanner[] spans = this.content.getSpans(i, l, LineHeightSpanner.class);
            for (LineHeightSpanner span : spans) {
                int start = this.content.getSpanStart(span);
                int end = this.content.getSpanEnd(span);
                if (start >= i && end <= text.length() && end > start) {
                    text.setSpan(span, start, end, this.content.getSpanFlags(span));
                }
            }
            int max = Math.min(j, this.content.length());
            BaseReplacementSpan[] replacementSpans = this.content.getSpans(i, max, BaseReplacementSpan.class);
            for (BaseReplacementSpan replacementSpan : replacementSpans) {
                int start = this.content.getSpanStart(replacementSpan);
                int end = this.content.getSpanEnd(replacementSpan);
                if (start >= i && end <= text.length() && end > start) {
                    text.setSpan(replacementSpan, start, end, this.content.getSpanFlags(replacementSpan));
                    this.activeSpans.add(replacementSpan);
                }
            }
            int l2 = Math.min(j, this.content.length());
            AbsoluteSizeSpan[] sizeSpans = this.content.getSpans(i, l2, AbsoluteSizeSpan.class);
            for (AbsoluteSizeSpan sizeSpan : sizeSpans) {
                int start = this.content.getSpanStart(sizeSpan);
                int end = this.content.getSpanEnd(sizeSpan);
                if (start >= i && end <= text.length() && end > start) {
                    text.setSpan(sizeSpan, start, end, this.content.getSpanFlags(sizeSpan));
                    this.activeSpans.add(sizeSpan);
                }
            }
        }
    }

    public String stripEmbeds(String text) {
        String defaultValue = Database.value;
        return text != null ? text : "";
    }

    /**
     * Acts only when the heading at the position carries exactly the given tag.
     */
    public final void replaceSpanText(int position, String text, String tag) {
        if (this.isEditable()) {
            IndentSpan heading = getHeadingAt(position);
            if (heading != null && heading.tag.equals(tag)) {
                int start = this.content.getSpanStart(heading);
                int end = this.content.getSpanEnd(heading);

                IntRef startRef = new IntRef();
                IntRef endRef = new IntRef();

                if (findSpanAt(position, startRef, endRef)) {
                    // When findSpanAt succeeds, the start becomes the sum of the two values it
                    // reports.
                    start = endRef.value + startRef.value;
                }

                String substring = this.content.subSequence(start, end).toString();
                // A trailing newline is left out of the replaced range, so the line break remains.
                if (substring.endsWith("\n")) {
                    end--;
                }

                replaceTextRange(start, end, text, true);
            }
        }
    }

    public final void applyText(int expectedVersion, String data) {
        // A load for a different expectedVersion, or one arriving when no load is pending, is
        // ignored.
        if (expectedVersion == this.expectedVersion && this.loadPending) {
            CharSequence current = this.getEditableText();
            // setText runs only when the current text differs, avoiding an unneeded reset.
            if (current == null || current.length() != data.length() || !data.contentEquals(current)) {
                this.setText(data);
                current = this.getEditableText();
            }
            if (current == null || current.length() != data.length()) {
                // If the length still does not match, the load is retried on the next animation
                // frame with stage 2.
                this.postOnAnimation(new EditorTextRunnable(this, data, expectedVersion, 2));
            } else {
                this.setText(this.getStyledSlice(data.length()));
                Editable editable = this.getEditableText();
                // The styled slice must reproduce the data exactly. Otherwise the load is retried
                // with stage 3, and the flags stay pending.
                if (editable == null || editable.length() != data.length() || !data.contentEquals(editable)) {
                    this.postOnAnimation(new EditorTextRunnable(this, data, expectedVersion, 3));
                } else {
                    Object[] spans = editable.getSpans(0, editable.length(), BaseReplacementSpan.class);
                    List list = Arrays.asList((BaseReplacementSpan[]) spans);
                    this.activeSpans.addAll(list);
                    Object[] absoluteSizeSpans = editable.getSpans(0, editable.length(), AbsoluteSizeSpan.class);
                    this.activeSpans.addAll(Arrays.asList((AbsoluteSizeSpan[]) absoluteSizeSpans));
                    this.applyTrailingNewlineSpan(editable);
                    this.loadPending = false;
                    this.layoutPending = false;
                    this.updateCursorState();
                    this.contentLoaded = true;

                    this.undoManager.reset();

                    if (this.listenerRef != null && this.listenerRef.get() != null) {
                        ((EditorListener) this.listenerRef.get()).onCancel();
                    }

                    // The saved anchors are clamped to the new length. For example, an anchor of
                    // 50 in 30 characters of text selects 30.
                    if (this.anchorStart >= 0 && this.anchorEnd >= 0) {
                        this.setSafeSelection(
                                Math.min(this.anchorStart, editable.length()),
                                Math.min(this.anchorEnd, editable.length())
                        );
                    }

                    // The anchors are cleared after every successful load, so they apply only
                    // once.
                    this.anchorStart = -1;
                    this.anchorEnd = -1;
                    this.requestLayout();
                    this.postOnAnimation(new EditorTask(this, 0));
                }
            }
        }
    }

    // Converts an HTML element and its children into the editor's markdown text.
    public final void renderNode(Element node, StringBuilder out, boolean skipAppend, boolean plain) {
        String tag = node.tagName().toLowerCase();

        if ("style".equals(tag)) {
            highlightEnabled = true;
        } else if ("h1".equals(tag)) {
            dirty4 = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("# ", out);
            }
        } else if ("h2".equals(tag)) {
            inH2 = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("## ", out);
            }
        } else if ("h3".equals(tag)) {
            inH3 = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("### ", out);
            }
        } else if ("h4".equals(tag)) {
            inH5 = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("#### ", out);
            }
        } else if ("h5".equals(tag)) {
            hasPendingEdit = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("##### ", out);
            }
        } else if ("h6".equals(tag)) {
            dirty = true;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, true, out);
            }
            if (!skipAppend) {
                appendText("###### ", out);
            }
        } else if ("pre".equals(tag)) {
            autoContinue = true;
        } else if ("table".equals(tag)) {
            if (linkHandler == null) {
                linkHandler = new TableDocument("");
                lineCount = -1;
                cursorLine = -1;
                inThead = false;
            }
        } else if ("thead".equals(tag)) {
            if (linkHandler != null) {
                inThead = true;
            }
        } else if ("tr".equals(tag)) {
            if (linkHandler != null) {
                linkHandler.appendRow();
                cursorLine++;
                lineCount = -1;
            }
        } else if ("th".equals(tag) || "td".equals(tag)) {
            if (linkHandler != null) {
                lineCount++;
                // Grow every row by one column until the current cell fits
                while (lineCount >= linkHandler.columnCount) {
                    int oldColumns = linkHandler.columnCount;
                    int newColumns = oldColumns + 1;
                    if (newColumns <= oldColumns)
                        continue;
                    for (int r = 0; r < linkHandler.rowCount; r++) {
                        List row = (List) linkHandler.cells.get(r);
                        int c = oldColumns;
                        while (c < newColumns) {
                            row.add("");
                            c++;
                        }
                    }
                    linkHandler.columnCount = newColumns;
                }
                if (inThead) {
                    linkHandler.hasHeaderRow = true;
                } else if ("th".equals(tag)) {
                    if (cursorLine == 0 && lineCount > 0) {
                        linkHandler.hasHeaderRow = true;
                    } else if (lineCount == 0 && cursorLine > 0) {
                        linkHandler.hasHeaderColumn = true;
                    }
                }
                cellBuilder = new StringBuilder();
            }
        } else if ("ol".equals(tag)) {
            cursorPosition++;
        } else if ("ul".equals(tag)) {
            headingLevel++;
        } else if ("li".equals(tag)) {
            lastSelectionEnd++;
            normalizeTrailingNewlines(true, false, out);
            composing2 = false;
        } else if ("blockcode".equals(tag)) {
            dirty2 = true;
            normalizeTrailingNewlines(true, false, out);
            blockCodeOpened = false;
        } else if ("blockquote".equals(tag)) {
            inBlockquote = true;
            normalizeTrailingNewlines(true, false, out);
            blockquoteOpened = false;
        } else if ("p".equals(tag) || "div".equals(tag)) {
            if (!dirty4 && !inH2 && !inH3
                    && !inH5 && !hasPendingEdit
                    && !dirty && !composing
                    && !inBlockquote && out.length() > 0
                    && node.childNodeSize() > 0 && lastSelectionEnd == 0) {
                normalizeTrailingNewlines(true, false, out);
            } else if (inBlockquote && !blockquoteOpened) {
                if (!skipAppend && lastSelectionEnd == 0) {
                    appendText("> ", out);
                }
                blockquoteOpened = true;
            } else if (composing && !blockCodeOpened) {
                if (!skipAppend && lastSelectionEnd == 0) {
                    normalizeTrailingNewlines(true, false, out);
                }
                blockCodeOpened = true;
            }
        } else if ("br".equals(tag) || "br/".equals(tag)) {
            normalizeTrailingNewlines(false, false, out);
            if (dirty2) {
                appendText("`", out);
            }
        } else if ("strong".equals(tag) || "b".equals(tag)) {
            if (!skipAppend && !dirty4 && !inH2 && !inH3
                    && !inH5 && !hasPendingEdit && !dirty) {
                appendText("**", out);
            }
        } else if ("em".equals(tag) || "i".equals(tag)) {
            if (!skipAppend) {
                appendText("*", out);
            }
        } else if ("s".equals(tag) || "strike".equals(tag)) {
            if (!skipAppend) {
                appendText("~~", out);
            }
        } else if ("code".equals(tag)) {
            if (autoContinue) {
                composing = true;
                normalizeTrailingNewlines(true, false, out);
                blockCodeOpened = false;
            } else {
                dirty2 = true;
                if (!skipAppend) {
                    appendText("`", out);
                }
            }
        } else if ("hr".equals(tag)) {
            if (!skipAppend) {
                normalizeTrailingNewlines(true, false, out);
                appendText("---\n", out);
            }
        } else if ("a".equals(tag)) {
            inLink = true;
            String href = node.attr("href");
            if (!TextUtils.isEmpty(href)) {
                href = DisplayUtils.wrapWith(href, "\"");
            }
            pendingText = href;
            String title = node.attr("title");
            if (!TextUtils.isEmpty(title)) {
                title = DisplayUtils.wrapWith(title, "\"");
            }
            lastText = title;
        } else if ("img".equals(tag) && !plain) {
            String src = node.attr("src");
            String requestedSize = node.attr("showingsize");
            if (!TextUtils.isEmpty(src)) {
                String url = DisplayUtils.wrapWith(src, "\"");
                String finalSize = requestedSize;

                if (url.startsWith("file:///")) {
                    File file = new File(URI.create(url));
                    if (file.exists()) {
                        IntRef w = new IntRef();
                        IntRef h = new IntRef();
                        StringRef meta = new StringRef();
                        String hash = AttachmentCache.getInstance().storeFile(file, false, w, h, meta);
                        if (!TextUtils.isEmpty(hash)) {
                            if (!"small".equals(requestedSize) && !"medium".equals(requestedSize)
                                    && !"medium+".equals(requestedSize) && !"large".equals(requestedSize)) {
                                finalSize = DisplaySettings.getInstance().getImageSize();
                            }
                            StringUtils.appendParts(out, "![img:", hash, "?");
                            out.append(meta.value);
                            out.append("?");
                            out.append(w.value);
                            out.append("x");
                            out.append(h.value);
                            out.append("?");
                            out.append(finalSize);
                            out.append("]");
                        }
                    }
                } else if (url.startsWith("https://") || url.startsWith("http://")) {
                    File tmp = FileCache.createTempFile();
                    if (DisplayUtils.downloadTo(tmp, url)) {
                        String ext = BitmapUtil.detectImageType(tmp);
                        if (!TextUtils.isEmpty(ext)) {
                            File dest = new File(tmp.getAbsolutePath() + "." + ext);
                            if (tmp.renameTo(dest)) {
                                IntRef w = new IntRef();
                                IntRef h = new IntRef();
                                StringRef meta = new StringRef();
                                String hash = AttachmentCache.getInstance().storeFile(dest, false, w, h, meta);
                                if (!TextUtils.isEmpty(hash)) {
                                    StringBuilder sb = out;
                                    StringUtils.appendParts(sb, "![img:", hash, "?");
                                    sb.append(meta.value);
                                    sb.append("?");
                                    sb.append(w.value);
                                    sb.append("x");
                                    sb.append(h.value);
                                    sb.append("?");
                                    sb.append(DisplaySettings.getInstance().getImageSize());
                                    sb.append("]");
                                }
                                dest.delete();
                            }
                        }
                        if (tmp.exists()) {
                            tmp.delete();
                        }
                    }
                }
            }
        }

        if (!highlightEnabled && node.childNodeSize() > 0) {
            if (lastSelectionEnd > 0 && !composing2) {
                // First content of a list item gets its bullet or number
                if (!skipAppend) {
                    int depth = headingLevel;
                    if (depth > 0) {
                        if (depth > 1) {
                            for (int i = 0; i < headingLevel - 1; i++) {
                                appendText("\t", out);
                            }
                        }
                        out.append("- ");
                    } else if (cursorPosition > 0) {
                        anchorPosition++;
                        appendText(anchorPosition + ". ", out);
                    }
                }
                composing2 = true;
            } else if (composing && !blockCodeOpened) {
                if (!skipAppend && lastSelectionEnd == 0) {
                    appendText("`` ", out);
                }
                blockCodeOpened = true;
            } else if (inBlockquote && !blockquoteOpened) {
                if (!skipAppend && lastSelectionEnd == 0) {
                    appendText("> ", out);
                }
                blockquoteOpened = true;
            }

            for (Object childObj : node.childNodes()) {
                Node child = (Node) childObj;

                if (child instanceof Element) {
                    renderNode((Element) child, out, skipAppend, plain);
                } else if (child instanceof TextNode) {
                    if ("body".equals(tag)) {
                        String normalized = ((TextNode) child).getWholeText().replace("\t", "").replace("\r", "");
                        int len = normalized.length();
                        int trimStart = 0;
                        while (trimStart < len) {
                            int cp = normalized.codePointAt(trimStart);
                            if (!Character.isWhitespace(cp)) {
                                break;
                            }
                            trimStart += Character.charCount(cp);
                        }
                        int trimEnd = len;
                        while (trimEnd > trimStart) {
                            int cp = Character.codePointBefore(normalized, trimEnd);
                            if (!Character.isWhitespace(cp)) {
                                break;
                            }
                            trimEnd -= Character.charCount(cp);
                        }
                        String textValue = DisplayUtils.normalizeText(normalized.substring(trimStart, trimEnd));
                        if (!inLink) {
                            appendText(skipAppend ? textValue : MarkdownParser2.toPlainText(textValue, false), out);
                            continue;
                        }
                        if (!textValue.equals(pendingText) || !TextUtils.isEmpty(lastText)) {
                            out.append("![lnk:");
                            out.append(DisplayUtils.escapeField(textValue));
                            out.append("?");
                            out.append(DisplayUtils.escapeField(TextUtils.isEmpty(pendingText) ? "" : pendingText));
                            out.append("?");
                            out.append(DisplayUtils.escapeField(TextUtils.isEmpty(lastText) ? "" : lastText));
                            out.append("]");
                            continue;
                        }
                        if (skipAppend) {
                            appendText(textValue, out);
                            continue;
                        }
                        appendText(MarkdownParser2.toPlainText(textValue, false), out);
                    } else {
                        String tokenText;
                        if (!autoContinue) {
                            String normalized = ((TextNode) child).getWholeText().replace("\n", "").replace("\t", "").replace("\r", "");
                            int len = normalized.length();
                            int trimStart = 0;
                            while (trimStart < len) {
                                int cp = normalized.codePointAt(trimStart);
                                if (!Character.isWhitespace(cp)) {
                                    break;
                                }
                                trimStart += Character.charCount(cp);
                            }
                            int trimEnd = len;
                            while (trimEnd > trimStart) {
                                int cp = Character.codePointBefore(normalized, trimEnd);
                                if (!Character.isWhitespace(cp)) {
                                    break;
                                }
                                trimEnd -= Character.charCount(cp);
                            }
                            tokenText = DisplayUtils.normalizeText(normalized.substring(trimStart, trimEnd));
                        } else {
                            tokenText = DisplayUtils.normalizeText(((TextNode) child).getWholeText().replace("\r", ""));
                            if (composing) {
                                // Prefix every continued line of a code block with the code marker
                                String[] lines = tokenText.split("\n", -1);
                                boolean endsWithEmptyLine = false;
                                if (lines.length > 0) {
                                    StringBuilder rebuilt = new StringBuilder();
                                    for (int idx = 0; idx < lines.length; idx++) {
                                        String line = lines[idx];
                                        if (idx == lines.length - 1
                                                && rebuilt.length() > 0
                                                && TextUtils.isEmpty(line)) {
                                            rebuilt.append("\n");
                                            endsWithEmptyLine = true;
                                            continue;
                                        }
                                        if (rebuilt.length() > 0) {
                                            rebuilt.append("\n`` ");
                                        }
                                        rebuilt.append(line);
                                    }
                                    tokenText = rebuilt.toString();
                                }
                                if (endsWithEmptyLine) {
                                    blockCodeOpened = false;
                                }
                            }
                        }
                        if (inLink && (!tokenText.equals(pendingText) || !TextUtils.isEmpty(lastText))) {
                            if (!plain) {
                                out.append("![lnk:");
                                out.append(DisplayUtils.escapeField(tokenText));
                                out.append("?");
                                out.append(DisplayUtils.escapeField(TextUtils.isEmpty(pendingText) ? "" : pendingText));
                                out.append("?");
                                out.append(DisplayUtils.escapeField(TextUtils.isEmpty(lastText) ? "" : lastText));
                                out.append("]");
                            } else if (skipAppend) {
                                out.append(tokenText);
                            } else {
                                out.append(MarkdownParser2.toPlainText(tokenText, false));
                            }
                        } else if (skipAppend || composing || dirty2) {
                            appendText(tokenText, out);
                        } else {
                            appendText(MarkdownParser2.toPlainText(tokenText, false), out);
                        }
                    }
                }
            }
        }

        if ("style".equals(tag)) {
            highlightEnabled = false;
        } else if ("h1".equals(tag)) {
            dirty4 = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h2".equals(tag)) {
            inH2 = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h3".equals(tag)) {
            inH3 = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h4".equals(tag)) {
            inH5 = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h5".equals(tag)) {
            hasPendingEdit = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("h6".equals(tag)) {
            dirty = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("pre".equals(tag)) {
            autoContinue = false;
        } else if ("table".equals(tag)) {
            if (linkHandler != null) {
                if (!TextUtils.isEmpty(out) && !DisplayUtils.endsWith("\n\n", out)) {
                    out.append("\n");
                }
                out.append("![tbl:");
                out.append(linkHandler.toJson());
                out.append("]\n");
                linkHandler = null;
            }
            cellBuilder = null;
        } else if ("thead".equals(tag)) {
            if (linkHandler != null) {
                inThead = false;
            }
        } else if ("tr".equals(tag)) {
            // nothing to close for a row
        } else if ("th".equals(tag) || "td".equals(tag)) {
            if (linkHandler != null && cellBuilder != null && cursorLine >= 0 && lineCount >= 0) {
                String cellText = cellBuilder.toString();
                int len = cellText.length();
                int trimStart = 0;
                while (trimStart < len) {
                    int cp = cellText.codePointAt(trimStart);
                    if (!Character.isWhitespace(cp)) {
                        break;
                    }
                    trimStart += Character.charCount(cp);
                }
                int trimEnd = len;
                while (trimEnd > trimStart) {
                    int cp = Character.codePointBefore(cellText, trimEnd);
                    if (!Character.isWhitespace(cp)) {
                        break;
                    }
                    trimEnd -= Character.charCount(cp);
                }
                linkHandler.setCell(cursorLine, lineCount, cellText.substring(trimStart, trimEnd));
                cellBuilder = null;
            }
        } else if ("ol".equals(tag)) {
            cursorPosition--;
        } else if ("ul".equals(tag)) {
            headingLevel--;
        } else if ("li".equals(tag)) {
            lastSelectionEnd--;
            composing2 = false;
        } else if ("blockcode".equals(tag)) {
            composing = false;
            blockCodeOpened = false;
        } else if ("blockquote".equals(tag)) {
            inBlockquote = false;
            blockquoteOpened = false;
        } else if ("p".equals(tag) || "div".equals(tag)) {
            blockquoteOpened = false;
            blockCodeOpened = false;
            if (lastSelectionEnd == 0) {
                normalizeTrailingNewlines(false, false, out);
            }
        } else if ("strong".equals(tag) || "b".equals(tag)) {
            if (!skipAppend && !dirty4 && !inH2 && !inH3
                    && !inH5 && !hasPendingEdit && !dirty) {
                appendText("**", out);
            }
        } else if ("em".equals(tag) || "i".equals(tag)) {
            if (!skipAppend) {
                appendText("*", out);
            }
        } else if ("s".equals(tag) || "strike".equals(tag)) {
            if (!skipAppend) {
                appendText("~~", out);
            }
        } else if ("code".equals(tag)) {
            if (autoContinue) {
                composing = false;
                blockCodeOpened = false;
            } else {
                dirty2 = false;
                if (!skipAppend) {
                    appendText("`", out);
                }
            }
        } else if ("a".equals(tag)) {
            inLink = false;
        }
    }

    public final BaseReplacementSpan getSpanAt(int position) {
        SpannableStringBuilder builder = content;
        ArrayList spans = DisplayUtils.spansOf(builder, position, Math.min(position + 1, builder.length()), BaseReplacementSpan.class);
        if (!spans.isEmpty()) {
            return (BaseReplacementSpan) spans.get(0);
        }
        return null;
    }

    // Text goes into the current table cell if one is open; inside a table but outside a cell it is dropped.
    public final void appendText(String text, StringBuilder out) {
        StringBuilder cell = cellBuilder;
        if (cell != null) {
            cell.append(text);
            return;
        }
        if (linkHandler == null) {
            out.append(text);
        }
    }

    public final void setSpanRange(int start, int level, String name, boolean flag) {
        if (overlapsBlock(start, start)) {
            return;
        }
        blockTypes.add(name);
        int rangeStart = content.length();
        SpannableStringBuilder builder = content;
        ArrayList indentSpans = DisplayUtils.spansOf(builder, start, builder.length(), IndentSpan.class);
        int rangeEnd = -1;
        // Deeper unordered-list spans that follow are gathered into one range
        for (Object item : indentSpans) {
            IndentSpan span = (IndentSpan) item;
            if (span.tag.equals(name)) {
                continue;
            }
            if (span.tag.endsWith("unorderlist") && span.level > level) {
                int spanStart = content.getSpanStart(span);
                if (spanStart < rangeStart) {
                    rangeStart = spanStart;
                }
                int spanEnd = content.getSpanEnd(span);
                if (spanEnd > rangeEnd) {
                    rangeEnd = spanEnd;
                }
                span.firstLine = true;
            } else {
                break;
            }
        }

        if (rangeEnd > rangeStart) {
            Editable editable = getEditableText();
            ArrayList spans = DisplayUtils.spansOf(content, rangeStart, rangeEnd, Object.class);
            for (Object span : spans) {
                if (StyledNode.plainSpanTypes.contains(span.getClass())) {
                    content.removeSpan(span);
                    editable.removeSpan(span);
                    activeSpans.remove(span);
                    continue;
                }
                if (span instanceof BaseReplacementSpan) {
                    ((BaseReplacementSpan) span).isHidden = true;
                }
            }

            ExtraLineSpan extraLineSpan = new ExtraLineSpan();
            editable.setSpan(extraLineSpan, rangeStart, rangeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setSpan(extraLineSpan, rangeStart, rangeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            activeSpans.add(extraLineSpan);
            if (rangeEnd < editable.length() - 1) {
                ArrayList following = DisplayUtils.spansOf(editable, rangeEnd + 1, editable.length(), IndentSpan.class);
                for (Object item : following) {
                    IndentSpan span = (IndentSpan) item;
                    editable.setSpan(span, editable.getSpanStart(span), editable.getSpanEnd(span), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        ExecutorUtil.runOn("main", new EditorSelectionRunnable(this, flag, start, 1));
    }


    /**
     * Picks the buffer to tidy: cellBuilder first, else the caller's reusable buffer, but only
     * while linkHandler is null. Otherwise nothing is changed. With requireNonEmpty, an empty
     * buffer is also left alone.
     */
    public final void normalizeTrailingNewlines(boolean requireNonEmpty, boolean standardizeTrailing, StringBuilder reusable) {

        StringBuilder builder = cellBuilder != null ? cellBuilder : (linkHandler == null ? reusable : null);


        if (builder != null && (!requireNonEmpty || !TextUtils.isEmpty(builder))) {

            // Collapse whitespace-only lines, then drop a dangling block marker at the end
            for (int index = builder.indexOf("\n \n"); index != -1; index = builder.indexOf("\n \n", index + 1)) {
                // Each match shrinks the buffer by two characters. The search resumes one past the
                // newline that was kept.
                builder.replace(index, index + 3, "\n");
            }

            // Only the marker is cut, never the newline before it, so "x\n> " becomes "x\n".
            if (DisplayUtils.endsWith("\n`` ", builder)) {
                builder.delete(builder.length() - 3, builder.length());
            } else if (DisplayUtils.endsWith("\n> ", builder)) {
                builder.delete(builder.length() - 2, builder.length());
            } else if (DisplayUtils.endsWith("\n%% ", builder)) {
                builder.delete(builder.length() - 3, builder.length());
            } else if (DisplayUtils.endsWith("\n- ", builder)) {
                builder.delete(builder.length() - 2, builder.length());
            } else if (DisplayUtils.endsWith("\n ", builder)) {
                builder.delete(builder.length() - 1, builder.length());
            }

            // Makes the text end in at least a blank line: "abc" gets "\n\n", "abc\n" gets "\n",
            // and "abc\n\n" is left as is.
            if (standardizeTrailing) {
                if (DisplayUtils.endsWith("\n\n", builder)) {
                    return;
                }
                if (DisplayUtils.endsWith("\n", builder)) {
                    builder.append("\n");
                    return;
                }
                builder.append("\n\n");
            } else if (!DisplayUtils.endsWith("\n\n", builder)) {
                builder.append("\n");
            }
        }
    }

    @Override
    public final void setSelection(int start, int stop) {

        // adjustSelection works on start plus length, not start and end, so (5, 9) is passed as
        // start 5, length 4.
        IntRef startRef = new IntRef(start);
        IntRef stopRef = new IntRef(stop - start);

        // Stays true while the selection is moved, so selection handlers can tell this change came
        // from here.
        formatting = true;

        // When the adjustment is accepted, the rewritten start and length replace the caller's
        // range.
        if (adjustSelection(get_selection_start(), get_selection_end() - get_selection_start(), startRef, stopRef, false)) {
            int s = startRef.value;
            int e = s + stopRef.value;
            super.setSelection(s, e);
            updateHighlight(s, e - s);
        } else {
            super.setSelection(start, stop);
            updateHighlight(start, stop - start);
        }

        formatting = false;
    }

    @Subscribe
    public void onEvent(SheetEvent event) {

        if (!readOnly) {

            if (event.contentChanged || event.currentSheetChanged) {

                HashMap map = event.data;

                if (map != null) {

                    String s = (String) map.get("guid");

                    // Only the sheet currently shown is reloaded. Events for other guids are
                    // ignored.
                    if (cacheEntry != null && cacheEntry.guid.equals(s)) {

                        Sheet sheet = (Sheet) map.get("object");
                        setPage(sheet);

                    }
                }


            }
        }
    }


    @Subscribe
    public void onEvent(Event event) {

        if (!readOnly || viewReadonly) {

            if (event.refresh) {

                if (!batching) {

                    if (!isEnabled()) {
                        rebuildingStorage = true;
                        // Acts as a counter for the text being replaced. rebuildingStorage marks this
                        // setText as programmatic.
                        lastEditTime += 1L;
                        setText(content);
                        rebuildingStorage = false;
                        updateCursorState();
                    } else {

                        Editable editable = getEditableText();

                        if (editable != null) {

                            ArrayList arrayList = DisplayUtils.getSpansList(editable, 0, editable.length(), ImageAttachmentSpan.class);

                            if (!arrayList.isEmpty()) {
                                Iterator iterator = arrayList.iterator();

                                while (iterator.hasNext()) {
                                    ImageAttachmentSpan span = (ImageAttachmentSpan) iterator.next();
                                    // Sets each image span again over the same range with
                                    // SPAN_EXCLUSIVE_EXCLUSIVE (33), so the new image is picked
                                    // up. Spans no longer attached report -1 and are skipped.
                                    if (event.key.equals(span.source.source)) {

                                        int start = editable.getSpanStart(span);
                                        int end = editable.getSpanEnd(span);

                                        if (start >= 0 && end >= 0) {
                                            editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                    }
                                }

                            }

                            refreshSpans();

                        }
                    }

                }

            } else if (event.storageAlmostFull) {

                if (listenerRef != null && listenerRef.get() != null) {
                    String string = getResources().getString(R.string.space_almost_full);
                    ((EditorListener) listenerRef.get()).setStatus(string);
                }

            } else if (event.storageFull) {
                if (listenerRef != null && listenerRef.get() != null) {
                    String string = getResources().getString(R.string.space_full);
                    ((EditorListener) listenerRef.get()).setStatus(string);
                }
            } else if (event.uploadLimited) {
                if (listenerRef != null && listenerRef.get() != null) {
                    ((EditorListener) listenerRef.get()).setItemChecked(co.renbevio.android.R.string.upload_limited, true);
                }
            } else if (event.imageTooBig) {
                if (listenerRef != null && listenerRef.get() != null) {
                    String string = getResources().getString(R.string.image_too_big);
                    ((EditorListener) listenerRef.get()).setHint(String.format(string, DisplayUtils.formatSize(20971520L)));
                }
            }

        }

    }

    @Subscribe
    public void onEvent(StateEvent event) {

        if (!readOnly) {

            if (event.background) {

                commitComposing();


            } else if (event.themeChanged) {

                reloadContent();

            }
        }

    }

    @Subscribe
    public void onEvent(AiEvent event) {


        if (!readOnly && !batchEdit) {

            if (event.success) {

                String guid = event.key;
                String text = event.text;
                ArrayList arrayList = event.categories;
                String s = MarkdownParser3.stripListMarker(text);
                // A censor reply (the bolded censor string) or a reply containing table markup
                // counts as error text. It is then pasted verbatim, not folded into the
                // placeholder.
                boolean isErrorText =
                        (("**" + getResources().getString(R.string.ai_censor) + "**").equals(s)
                                || s.contains("![tbl:"));

                // Every break out of this block ends handling of the reply. Only autoSave is
                // cleared afterwards.
                search:
                {

                    if (arrayList == null || arrayList.isEmpty()) break search;
                    if (TextUtils.isEmpty(guid)) break search;

                    if (TextUtils.isEmpty(text)) break search;

                    ArrayList arrayList2 = DisplayUtils.getSpansList(content, 0, content.length(), StrikeTitleSpan.class);

                    Iterator iterator = arrayList2.iterator();

                    while (true) {
                        StrikeTitleSpan rectSpan;

                        do {

                            if (!iterator.hasNext()) break search;

                            rectSpan = (StrikeTitleSpan) iterator.next();
                        }
                        while (!guid.equals(rectSpan.source.source));

                        int start = content.getSpanStart(rectSpan);
                        int end = content.getSpanEnd(rectSpan);

                        String string;
                        // A thinking placeholder replaces its whole paragraph with the answer as
                        // list items, followed by an aic marker line.
                        if (rectSpan.source.thinking) {

                            int a = get_selection_start();
                            StringBuilder builder = new StringBuilder();
                            RowColumnPair pair = getParagraphRange(start);

                            if (pair != null) {

                                IndentSpan headingSpan = getHeadingAt(start);
                                int level;
                                if (headingSpan != null) {
                                    level = headingSpan.level;
                                } else {
                                    level = 0;
                                }

                                // Each line of the answer becomes a list item at the block's indent level
                                for (String t : text.split("\n", -1)) {

                                    if (builder.length() > 0) {
                                        builder.append("\n");
                                    }

                                    builder.append(String.join("", Collections.nCopies(level, "\t")));
                                    builder.append("- ");
                                    builder.append(t);
                                }


                                ArrayList chosenCategories = new ArrayList(arrayList);
                                String lowerText = builder.toString();
                                CategoryStore.mergeFromText(lowerText, chosenCategories);

                                String key2 = DisplayUtils.generateId();
                                String join = CategoryStore.join(chosenCategories);

                                String string2 = "![aic:" + key2 + "?" + join + "]\n";

                                string = builder + string2;

                                aiInsertActive = true;
                                // aiInsertActive is true only for the replacement itself, so edit
                                // handlers can tell an inserted reply from typing.
                                replaceRange(string, pair);
                                aiInsertActive = false;

                                // A cursor at or after the replaced range moves forward by the
                                // inserted length. One before it stays put.
                                if (a >= pair.row) {
                                    int len = string.length();
                                    setSafeSelection(a + len, len + a);
                                } else {
                                    setSafeSelection(a, a);
                                }

                                CategoryStore.getInstance().complete(guid);

                                SyncScheduler.getInstance().clearSyncTimes();

                                Editable mutable = getEditableText();

                                if (mutable != null) {
                                    ExecutorUtil.execute2("main", new ActionRunnable(mutable, pair, string, 16));
                                }

                                break search;
                            }

                            // Without a paragraph range this leaves the loop with nothing
                            // inserted.
                            break;
                        }

                        if (isErrorText || autoSave) {

                            int a = get_selection_start();

                            // Adds a newline before or after only when the neighbouring character
                            // is not already one, so the reply and its marker sit on their own
                            // lines.
                            boolean first = start > 0 && content.charAt(start - 1) != '\n';
                            boolean last = end < content.length() && content.charAt(end) != '\n';

                            string = (first ? "\n" : "") + text + "\n" + "![aic:" + DisplayUtils.generateId() + "?" + CategoryStore.join(arrayList) + "]" + (last ? "\n" : "");
                            aiInsertActive = true;
                            replaceTextRange(start, end, string, true);
                            aiInsertActive = false;

                            if (a >= start) {
                                int len = string.length();
                                setSafeSelection(a + len, len + a);
                            } else {
                                setSafeSelection(a, a);
                            }

                            CategoryStore.getInstance().complete(guid);

                            SyncScheduler.getInstance().clearSyncTimes();

                            Editable mutable = getEditableText();

                            if (mutable != null) {
                                ExecutorUtil.execute2("main", new SpanRefreshRunnable(mutable, start, string, 0));
                            }

                        } else {

                            // The normal path keeps the placeholder. It re-parses its source with
                            // the categories and writes its markup back in place.
                            int a = get_selection_start();

                            isScrolling = true;

                            rectSpan.source.parse(CategoryStore.join(arrayList));

                            String string3 = rectSpan.source.toMarkup();
                            aiInsertActive = true;
                            replaceTextRange(start, end, string3, false);
                            aiInsertActive = false;

                            if (a >= start) {
                                int len = string3.length();
                                setSafeSelection(a + len, len + a);
                            } else {
                                setSafeSelection(a, a);
                            }

                            isScrolling = false;

                            CategoryStore.getInstance().complete(guid);

                            SyncScheduler.getInstance().clearSyncTimes();

                        }

                        // Only the first matching placeholder is handled.
                        break;

                    }

                }


                // autoSave applies to one reply only and is cleared after any successful reply.
                if (autoSave) {
                    autoSave = false;
                }

            } else if (event.finished) {

                refreshSpans();

            } else if (event.removed) {

                String key = event.key;
                // An empty key would match no block, so removal is skipped.
                if (!TextUtils.isEmpty(key)) {
                    removeBlockByKey(key);
                }
            }
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Every drawing list is read while holding lock, so code that fills or clears them must
        // take the same lock or iteration can hit a ConcurrentModificationException mid-frame.
        synchronized (lock) {
            int size = blockRects.size();
            for (int i = 0; i < size; i++) {
                BlockRect callback = (BlockRect) blockRects.get(i);
                // Each rectangle sets its own color on the shared bulletPaint, so the paint is
                // left with the last rectangle's color after the loop.
                bulletPaint.setColor(callback.color);
                canvas.drawRoundRect(callback.left, callback.top, callback.right, callback.bottom, callback.radius, callback.radius, bulletPaint);
            }
            Iterator it = aiBlocks.values().iterator();
            while (it.hasNext()) {
                AiBlockBounds task = (AiBlockBounds) it.next();
                canvas.drawRoundRect(task.left, task.top, task.right, task.bottom, dp6, dp6, backgroundPaint);
                canvas.drawRoundRect(task.left, task.top, task.right, task.bottom, dp6, dp6, aiBoxStrokePaint);
                if (task.inline) {
                    String str2;
                    // A limited notice takes precedence over the thinking placeholder; a finished
                    // task draws only its outlined box.
                    if (CategoryStore.getInstance().aiLimited && !task.done) {
                        Paint.FontMetrics metrics = aiTextPaint.getFontMetrics();
                        float lineHeight = metrics.bottom - metrics.top;
                        if (UserAccount.getInstance().isSubscribed()) {
                            str2 = (String) TextUtils.ellipsize(getResources().getString(co.renbevio.android.R.string.ai_limited_member), measurePaint, (task.textEnd - task.left) - dp10, TextUtils.TruncateAt.END);
                        } else {
                            str2 = (String) TextUtils.ellipsize(getResources().getString(co.renbevio.android.R.string.ai_limited), measurePaint, (task.textEnd - task.left) - dp10, TextUtils.TruncateAt.END);
                        }
                        canvas.drawText(str2, task.left + dp5, StringUtils.centerOffset(task.bottom - task.top, lineHeight, 2.0f, task.top) - metrics.top, measurePaint);
                    } else if (!task.done) {
                        Bitmap icon = bulletIcons[0];
                        int iconTop = icon.getHeight();
                        int effectiveX4 = task.left + dp10;
                        int iconY = task.top + ((task.bottom - task.top) - iconTop) / 2;
                        // Only frames 1 to 3 draw an icon; any other value draws no icon, but the
                        // text below still leaves room for one, so it does not shift between
                        // frames.
                        int blink = blinkCount;
                        if (blink == 1) {
                            canvas.drawBitmap(bulletIcons[0], effectiveX4, iconY, null);
                        } else if (blink == 2) {
                            canvas.drawBitmap(bulletIcons[1], effectiveX4, iconY, null);
                        } else if (blink == 3) {
                            canvas.drawBitmap(bulletIcons[2], effectiveX4, iconY, null);
                        }
                        Paint.FontMetrics metrics2 = aiTextPaint.getFontMetrics();
                        float lineHeight2 = metrics2.bottom - metrics2.top;
                        // The dots are appended in code, so the resource string should not end
                        // with its own ellipsis.
                        String placeholderText = getResources().getString(co.renbevio.android.R.string.ai_thinking) + "...";
                        // The text is offset by the icon's height plus dp5, which assumes
                        // the thinking icons are square.
                        canvas.drawText(placeholderText, effectiveX4 + iconTop + dp5, StringUtils.centerOffset(task.bottom - task.top, lineHeight2, 2.0f, task.top) - metrics2.top, aiTextPaint);
                    }
                } else if (CategoryStore.getInstance().aiLimited && !task.done) {
                    String str;
                    Paint.FontMetrics metrics3 = aiTextPaint.getFontMetrics();
                    float lineHeight3 = metrics3.bottom - metrics3.top;
                    if (UserAccount.getInstance().isSubscribed()) {
                        str = (String) TextUtils.ellipsize(getResources().getString(co.renbevio.android.R.string.ai_limited_member), measurePaint, (task.textEnd - task.textStart) - dp10, TextUtils.TruncateAt.END);
                    } else {
                        str = (String) TextUtils.ellipsize(getResources().getString(co.renbevio.android.R.string.ai_limited), measurePaint, (task.textEnd - task.textStart) - dp10, TextUtils.TruncateAt.END);
                    }
                    // Non-inline boxes center the line in the top half of the box, and subtracting
                    // metrics.top turns the line's top into a baseline. With top 100, bottom 180
                    // and lineHeight 20: (40 - 20) / 2 + 100 = 110.
                    canvas.drawText(str, task.textStart, (((task.bottom - task.top) / 2.0f) - lineHeight3) / 2.0f + task.top - metrics3.top, measurePaint);
                } else if (!task.done) {
                    Bitmap icon = bulletIcons[0];
                    int iconTop = icon.getHeight();
                    int effectiveX4 = task.textStart;
                    // The icon is centered in the top half of the box, matching the text. With top
                    // 100, bottom 180 and a 24 px icon: 100 + round((40 - 24) / 2) = 108.
                    int iconY = task.top + Math.round((((task.bottom - task.top) / 2.0f) - iconTop) / 2.0f);
                    int blink = blinkCount;
                    if (blink == 1) {
                        canvas.drawBitmap(bulletIcons[0], effectiveX4, iconY, null);
                    } else if (blink == 2) {
                        canvas.drawBitmap(bulletIcons[1], effectiveX4, iconY, null);
                    } else if (blink == 3) {
                        canvas.drawBitmap(bulletIcons[2], effectiveX4, iconY, null);
                    }
                    Paint.FontMetrics metrics4 = aiTextPaint.getFontMetrics();
                    float lineHeight4 = metrics4.bottom - metrics4.top;
                    String placeholderText2 = getResources().getString(co.renbevio.android.R.string.ai_thinking) + "...";
                    canvas.drawText(placeholderText2, effectiveX4 + iconTop + dp5, (((task.bottom - task.top) / 2.0f) - lineHeight4) / 2.0f + task.top - metrics4.top, aiTextPaint);
                }
            }
            Iterator it2 = blockCache.values().iterator();
            while (it2.hasNext()) {
                Section section = (Section) it2.next();
                canvas.drawRoundRect(section.left, section.top, section.right, section.bottom, dp6, dp6, backgroundPaint);
                canvas.drawRoundRect(section.left, section.top, section.right, section.bottom, dp6, dp6, aiBoxStrokePaint);
                canvas.drawLine(section.lineStartX, section.dividerY, section.lineEndX, section.dividerY, gridPaint);
                // The divider line is always drawn; the title is drawn only when it is visible and
                // non-empty, centered between dividerY and textBottom.
                if (!section.inline && !TextUtils.isEmpty(section.title)) {
                    Paint.FontMetrics metrics5 = blockTextPaint.getFontMetrics();
                    float lineHeight5 = metrics5.bottom - metrics5.top;
                    canvas.drawText((String) TextUtils.ellipsize(section.title, blockTextPaint, section.textRight - section.textLeft, TextUtils.TruncateAt.END), section.textLeft, StringUtils.centerOffset(section.textBottom - section.dividerY, lineHeight5, 2.0f, section.dividerY) - metrics5.top, blockTextPaint);
                }
            }
            Iterator it3 = actions.iterator();
            while (it3.hasNext()) {
                AiActionItem action = (AiActionItem) it3.next();
                int kind = action.kind;
                // Kind 2 gets a different fill and an italic label; all other kinds share one fill
                // and a bold label.
                if (kind == 2) {
                    canvas.drawRoundRect(action.offset, action.margin, action.totalWidth, action.paddingEnd, dp5, dp5, codePaint);
                } else {
                    canvas.drawRoundRect(action.offset, action.margin, action.totalWidth, action.paddingEnd, dp5, dp5, codeBackgroundPaint);
                }
                int effectiveX5 = action.offset + dp10;
                Bitmap iconBitmap2 = null;
                int i2 = action.kind;
                // Kinds 0 to 2 index checkIcons directly, so it must hold at least three bitmaps.
                // Kind -2 reuses the first icon. Kind -1 shows cachedBitmap, centered. Any other
                // kind has no icon, and its label starts at dp10.
                if (i2 != 0 && i2 != 1 && i2 != 2) {
                    if (i2 == -2) {
                        iconBitmap2 = checkIcons[0];
                    } else if (i2 == -1) {
                        // Icon-only item: center the icon horizontally
                        iconBitmap2 = cachedBitmap;
                        // With left 10, right 70 and a 20 px icon: (60 - 20) / 2 = 20, so the icon
                        // starts at x = 30.
                        float width2 = (action.totalWidth - action.offset - iconBitmap2.getWidth()) / 2.0f;
                        effectiveX5 = action.offset + Math.round(width2);
                    }
                } else {
                    iconBitmap2 = checkIcons[i2];
                }
                if (iconBitmap2 != null) {
                    canvas.drawBitmap(iconBitmap2, effectiveX5, (action.paddingEnd - action.margin - iconBitmap2.getHeight()) / 2.0f + action.margin, null);
                    // The label follows the icon with a gap of dp5.
                    effectiveX5 += iconBitmap2.getWidth() + dp5;
                }
                if (!TextUtils.isEmpty(action.label)) {
                    Paint paint = action.kind == 2 ? italicPaint : boldPaint;
                    Paint.FontMetrics metrics6 = paint.getFontMetrics();
                    float lineHeight6 = metrics6.bottom - metrics6.top;
                    canvas.drawText(action.label, effectiveX5, (action.paddingEnd - action.margin - lineHeight6) / 2.0f + action.margin - metrics6.top, paint);
                }
            }
            Iterator it4 = footnotes.iterator();
            while (it4.hasNext()) {
                TitleLevelPair pair = (TitleLevelPair) it4.next();
                // Only these four marker forms are drawn; any other marker is ignored.
                if (pair.title.equals("“")) {
                    canvas.drawText(pair.title, getPaddingStart() - blockIndent - dp3, pair.level, textPaint);
                } else if (pair.title.equals("</>")) {
                    canvas.drawText(pair.title, getPaddingStart() - codeIndent - dp1, pair.level, codePaint2);
                } else if (pair.title.equals("%%")) {
                    // The checkmark bitmap's top edge sits at the baseline, and it ends dp3
                    // before the start padding.
                    canvas.drawBitmap(checkBitmap, (getPaddingStart() - checkBitmap.getWidth()) - dp3, pair.level, null);
                } else if (pair.title.startsWith("H")) {
                    // Heading markers are placed at a fixed x of dp5 from the view edge
                    // rather than relative to the padding.
                    canvas.drawText(pair.title, dp5, pair.level, headingPaint);
                }
            }
            Iterator it5 = bullets.iterator();
            while (it5.hasNext()) {
                BulletItem event = (BulletItem) it5.next();
                if (event.collapsed) {
                    // Bullet and icon x values are offsets from the left padding, while y values
                    // are absolute view coordinates.
                    canvas.drawBitmap(checkedIconBitmap, getPaddingLeft() + event.x, event.y, null);
                } else {
                    canvas.drawBitmap(bulletBitmap, getPaddingLeft() + event.x, event.y, null);
                }
            }
            Iterator it6 = bulletMarkers.values().iterator();
            while (it6.hasNext()) {
                HeadingMarker webViewCopy = (HeadingMarker) it6.next();
                canvas.drawBitmap(bitmap, getPaddingLeft() + webViewCopy.x, webViewCopy.y, selectionPaint);
            }
            Iterator it7 = tableMarkers.values().iterator();
            while (it7.hasNext()) {
                TableMarker position = (TableMarker) it7.next();
                canvas.drawBitmap(dividerBitmap, getPaddingLeft() + position.x, position.y, cursorPaint);
            }
            int guideCount = guides.size();
            for (int guideIndex = 0; guideIndex < guideCount; guideIndex++) {
                GuideLine stub = (GuideLine) guides.get(guideIndex);
                // Guide x values are offsets from the start padding, while y values are absolute.
                canvas.drawLine(getPaddingStart() + stub.startX, stub.startY, getPaddingStart() + stub.endX, stub.endY, gridPaint);
            }
            // Everything above is painted before the text so the text stays on top; the divider
            // bands below are painted after the text so they cover it.
            super.onDraw(canvas);
            Iterator it8 = dividerItems.iterator();
            while (it8.hasNext()) {
                DividerItem batchDelete = (DividerItem) it8.next();
                canvas.drawRect(getPaddingStart(), batchDelete.top, getWidth() - getPaddingRight(), batchDelete.bottom, cursorPaint2);
                canvas.drawLine(getPaddingStart(), batchDelete.lineY, getWidth() - getPaddingRight(), batchDelete.lineY, dividerPaint);
            }
        }
    }

    @Subscribe
    public void onEvent(ConfigEvent configEvent) {
        // A layout change returns early, so it never reapplies span styles even if style flags are
        // set on the same event.
        if (configEvent.indentChanged) {
            // autoScroll is set before the reload so that the reload can see it.
            this.autoScroll = true;
            reloadContent();
            requestLayout();
            return;
        }
        // Style-only changes refresh the existing spans first, so the reload works with the new
        // styles; events with none of these flags do nothing.
        if (configEvent.fontSizeChanged || configEvent.fontChanged || configEvent.tableFontSizeChanged || configEvent.paragraphSpacingChanged || configEvent.heading1SizeChanged || configEvent.heading2SizeChanged || configEvent.heading3SizeChanged || configEvent.lineHeightChanged) {
            reapplySpans();
            reloadContent();
        }
    }

    // Lets the static applySelectionIfCurrent select through EditText's own setSelection, past
    // the clamping override of this class.
    public final void super$setSelection(int start, int end) {
        super.setSelection(start, end);
    }
}
