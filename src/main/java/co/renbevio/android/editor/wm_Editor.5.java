package co.renbevio.android.editor;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import co.renbevio.android.wm_Application;

import app.apiclient.StringUtils;
import app.editor.CursorDrawable;
import app.editor.EditorListener;
import app.editor.EditorPositionRunnable;
import app.editor.EditorTask;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;
import app.editor.TextEditorOps;
import app.markdown.AttributedString;
import app.markdown.Embed;
import app.markdown.ImageCell;
import app.markdown.MarkdownParser2;
import app.markdown.MarkdownParser3;
import app.markdown.StyledNode;
import app.editor2.Sheet;
import app.span.AccentColorSpan;
import app.span.ImageAttachmentSpan;
import app.span.IndentSpan;
import store.FileStore;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.SyncScheduler;
import app.sync.UiHandler;
import app.theme.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;

// =====================================================================
//  Rich Markdown Editor — EditText with formatting render
// =====================================================================
@SuppressLint("AppCompatCustomView")
public class wm_Editor extends EditText implements TextEditorOps
{
	public WeakReference listenerRef;
	public boolean autoContinue;
	public String lastText;
	public String pendingText;
	public int headingLevel;
	public int lastSelectionEnd;
	public int cursorPosition;
	public boolean composing;
	public Sheet cacheEntry = null;
	public final HashSet activeSpans = new HashSet();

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
	public boolean batchEdit = false;

	public long lastEditTime2 = 0L;
	public boolean hasFocusBlock = false;
	public boolean formatting = false;
	public int cachedStart = -1;
	public int scrollOffset = 0;
	
	public String lastKey = null;
	public boolean reformatting = false;
	public int caretPosition = 0;
	public boolean drawing = false;
	public boolean foldingEnabled = false;
	public boolean applied = false;
	public long editSequence = 0L;
	public boolean pendingReset = false;
	public NotifyingSpannableBuilder content = null;
	public ShapeDrawable cursorDrawable = null;
	public boolean ignoreFocus = false;
	public boolean scrollLocked = false;
	public final EditorTask focusHandler = new EditorTask(this, 3);
	public final EditorTask actionListener = new EditorTask(this, 4);
	public ActionMode actionMode = null;
	public int lastCursor;
	public boolean scrollBlocked;
	public final ArrayList undoStack;
	public String currentWord;
	public boolean hasPrevMatch;
	public boolean hasSpanAtTouch;
	public boolean renumbering;
	public boolean aiInsertPending;
	public final ArrayList pendingSpans;
	public boolean batchEdit2;

	public final HashSet blockTypes;
	public final HashMap spanCache;
	public String lastRemovedType;

	public final Bitmap[] bulletIcons;
	public final Bitmap[] checkIcons;
	public Bitmap cachedBitmap;

	public TextPaint aiTextPaint;
	public TextPaint measurePaint;
	public TextPaint blockTextPaint;

	public final Timer blinkTimer;
	public boolean aiInsertActive;
	public boolean isScrolling;
	public boolean blockFormat;
	public final Object lock;
	public final int codeMargin;
	public final int blockTextPaintSize;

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
		textPaint.setTextSize(this.blockTextPaintSize);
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
			ThemeManager.getInstance().theme.checkedRes
		);
		bitmap = BitmapFactory.decodeResource(
			getResources(),
			ThemeManager.getInstance().theme.bulletFoldedRes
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
		aiBoxStrokePaint.setStrokeWidth(codeMargin);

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
		selectionPaint.setStrokeWidth(codeMargin);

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
			span.end = s.text.length();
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
			span.end = s.text.length();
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
			span.end = s.text.length();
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
				.headingOffset / 2f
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
				.headingOffset,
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
		undoStack.clear();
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

			String title = content.subSequence(s, e).toString();

			String decode = FileStore.getInstance().lookup(title).title.toString();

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
				String str = sb.append(imageCell.path).append("?").append(imageCell.caption).append("?").append(imageCell.width).append("x").append(imageCell.height).append("?").append(size).append("]").toString();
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
            commitEdit2(range);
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
}
