/*
 * Turns the base editor into an embedded footnote editor that grows inside an enclosing
 * wm_ScrollView instead of scrolling itself, and passes editor callbacks on to a weakly held
 * EditorEventListener. Text that arrives before the view has a usable width is parked in
 * pendingText2 and picked up from onSizeChanged through resizeTask. Otherwise the text is laid out
 * at once and a scroll is scheduled. Four posted runnables (layout, selection, resize, scroll)
 * share this view's message queue, and all of them are removed on detach together with the scroll
 * view listeners. The scroll view is found lazily by walking up the parents and is cached until
 * detach.
 */
package co.renbevio.android.editor;

import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.carousel.FootnoteLayoutListener;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.ResponseDispatcher;
import app.sync.UiHandler;

import app.editor.EditorEventListener;
import app.editor.EditorListener;
import app.editor.FootnoteEditorRunnable;
import app.editor.NotifyingSpannableBuilder;
import app.editor.RowColumnPair;

import app.markdown.MarkdownParser3;

public class wm_FootnoteEditor extends wm_Editor implements EditorListener {

	public static final int INITIAL_VALUE = 0;

	public String footnoteText = "";
	public boolean readOnly2;
	/**
	 * Held weakly so this view does not keep its delegate alive; each forwarding method reads it
	 * through getDelegate and skips the call when it is unset or cleared.
	 */
	public WeakReference<EditorEventListener> delegateRef;
	public final FootnoteEditorRunnable layoutTask = new FootnoteEditorRunnable(this, 1);
	public boolean hasPendingContent;
	public boolean selectionActive;
	/**
	 * Uptime in milliseconds, set by insertImage to one second after the insert began.
	 */
	public long selectionDeadline;
	/**
	 * A value of -1 in both bounds means no selection is recorded; insertImage fills them from the
	 * editor's selection after inserting.
	 */
	public int selectionStart = -1;
	public int selectionEnd = -1;
	public final FootnoteEditorRunnable selectionTask = new FootnoteEditorRunnable(this, 2);
	public wm_ScrollView scrollView;
	public final FootnoteLayoutListener layoutChangeListener = new FootnoteLayoutListener(2, this);
	public final FootnoteEditorRunnable resizeTask = new FootnoteEditorRunnable(this, 3);
	public String pendingText2;
	public final FootnoteEditorRunnable scrollTask = new FootnoteEditorRunnable(this, 4);

	public wm_FootnoteEditor(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		wm_Editor.evictFromCache(cacheEntry);
		batchEdit = true;
		cacheEntry = null;

		setEnabled(true);
		updateCursorState();
		super.set_delegate(this);
		setSingleLine(false);
		setMinLines(1);
		setGravity(Gravity.TOP | Gravity.START);
		// These IME flags keep the keyboard out of extract and fullscreen mode, so the editor
		// stays in view while typing.
		int opts = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		opts |= 1;
		setImeOptions(opts);
		setHorizontallyScrolling(false);
		setVerticalScrollBarEnabled(false);

		// The padding is 14 dp at the sides and 12 dp at the top and bottom, converted to pixels.
		int hPad = DisplayUtils.dpToPx(14f, true);
		int vPad = DisplayUtils.dpToPx(12f, true);
		setPadding(hPad, vPad, hPad, vPad);
	}

	public final EditorEventListener getDelegate() {
		return delegateRef == null ? null : delegateRef.get();
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		refreshSheet();
		post(new FootnoteEditorRunnable(this, 0));
	}

	@Override
	public final void onDetachedFromWindow() {
		// Queued runnables must not run against a detached view, so all four are dropped before
		// the scroll view reference is cleared.
		removeCallbacks(layoutTask);
		removeCallbacks(resizeTask);
		removeCallbacks(scrollTask);
		removeCallbacks(selectionTask);
		selectionActive = false;
		// Unregisters both listeners added by attachScrollView and drops the cached reference, so
		// the next lookup searches the parents again.
		if (scrollView != null) {
			scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
			scrollView.removeOnLayoutChangeListener(layoutChangeListener);
			scrollView = null;
		}
		if (batchEdit) {
			detachFromBus();
			UiHandler.cancel(focusHandler);
			UiHandler.cancel(actionListener);
			blinkTimer.cancel();
			blinkTimer.purge();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Usable width leaves out the horizontal padding: for example, w 400 with 28 px padding on
		// each side gives 344. A width of zero or less means there is nothing to lay out yet, so
		// the method does nothing.
		int usable = w - getPaddingLeft() - getPaddingRight();
		if (usable > 0) {
			// Text that arrived before a width existed is handed to resizeTask; it is removed and
			// then posted, so only one copy is ever queued.
			if (pendingText2 != null) {
				removeCallbacks(resizeTask);
				post(resizeTask);
			} else {
				setRowIndex(usable);
				if (hasPendingContent) scheduleScroll();
				if (selectionActive && selectionActive) {
					// Removing before posting keeps at most one selectionTask in the queue while
					// an image-insert selection is pending.
					removeCallbacks(selectionTask);
					post(selectionTask);
				}
			}
		}
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		int k = event.getKeyCode();
		// Arrow keys are reported as consumed even when the superclass did not handle them, so the
		// framework never uses them to move focus away from the editor.
		boolean arrow = (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
				|| k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT);
		boolean handled = super.dispatchKeyEvent(event);
		return arrow || handled;
	}

	@Override
	public final void setEnabledState(boolean enabled) {
	}

	@Override
	public final boolean isAllowed(String name) {
		// Returns false for every name.
		return false;
	}

	@Override
	public final void refresh() {
		EditorEventListener listener = getDelegate();
		if (listener != null) listener.onDismissed();
	}

	@Override
	public final void setItemChecked(int row, boolean checked) {
		EditorEventListener listener = getDelegate();
		if (listener != null) listener.onFlagChanged(row, checked);
	}

	/** Forwards the title to the delegate together with the current link urls. */
	@Override
	public final void setTitle2(String title) {
		EditorEventListener listener = getDelegate();
		if (listener != null) listener.onNamesUpdated(title, getLinkUrls());
	}

	@Override
	public final void openLink(String name) {
		EditorEventListener listener = getDelegate();
		if (listener != null) listener.onNameUpdated(name);
	}

	@Override
	public final void sendPrompt(String family, String friend, String people, RowColumnPair cell) {
		EditorEventListener listener = getDelegate();
		// Only the three strings are forwarded; cell is dropped.
		if (listener != null) listener.onTripleUpdated(family, friend, people);
	}

	public final String getSelectedText() {
		Editable text = getEditableText();
		// Returns "" when there is no text, no selection, or an empty or reversed range. Otherwise
		// both bounds are clamped to the text, so a selection of 3..50 in a 10-character text
		// yields characters 3..10.
		if (text == null || get_selection_start() < 0 || get_selection_end() <= get_selection_start()) return "";
		int start = Math.max(0, Math.min(get_selection_start(), text.length()));
		int end = Math.max(start, Math.min(get_selection_end(), text.length()));
		return text.subSequence(start, end).toString();
	}

	@Override
	public final void show2() {
	}

	@Override
	public final void applyResult(NotifyingSpannableBuilder rs, String label) {
	}

	@Override
	public final void hideKeyboard() {
	}

	@Override
	public final void close() {
		// Scrolls the enclosing scroll view to its bottom, looking it up first if it is not
		// cached; if there is no such ancestor, nothing happens.
		if (scrollView == null) attachScrollView();
		if (scrollView != null) scrollView.fullScroll(FOCUS_DOWN);
	}

	@Override
	public final void dismiss() {
		EditorEventListener listener = getDelegate();
		if (listener != null) listener.onFinished();
	}

	@Override
	public final void showDialog(String markdown, RowColumnPair source) {
		// No-op
	}

	@Override
	public final void requestAi(int snackType, String message, String info, NotifyingSpannableBuilder original) {
		// No-op
	}

	@Override
	public final void onResult(NotifyingSpannableBuilder result) {
		// No-op
	}

	@Override
	public final void onCancel() {
		// No-op
	}

	@Override
	public final void setLoading(boolean loading) {
		// No-op
	}

	@Override
	public final void setStatus(@Nullable String text) {
		// No-op
	}

	@Override
	public final void insertText(String text) {
		// No-op
	}

	@Override
	public final void insertImage(int identifier, String url, String caption, int column) {
		// The flag and a one-second deadline are raised, and both bounds are reset to -1, before
		// delegating, so only the selection the superclass insert leaves behind gets recorded.
		removeCallbacks(selectionTask);
		selectionActive = true;
		selectionDeadline = SystemClock.uptimeMillis() + 1000;
		selectionStart = -1;
		selectionEnd = -1;
		super.insertImage(identifier, url, caption, column);
		selectionStart = get_selection_start();
		selectionEnd = get_selection_end();
		// A negative bound means the editor has no selection, so the flag is dropped and no
		// selectionTask is posted.
		if (selectionStart < 0 || selectionEnd < 0) {
			selectionActive = false;
			return;
		}
		if (selectionActive) {
			removeCallbacks(selectionTask);
			post(selectionTask);
		}
	}

	@Override
	public final void replaceTextAt(int row, String html) {
		// No-op
	}

	@Override
	public final void setVisibleAt(int position, boolean forceScroll) {
		if (scrollView == null) attachScrollView();
		if (scrollView == null) return;
		// Jumps instantly unless forceScroll is true and no image-insert selection is pending;
		// only in that case is the scroll animated.
		if (!forceScroll || selectionActive) {
			scrollView.scrollBy(0, position);
		} else {
			scrollView.smoothScrollBy(0, position);
		}
	}

	@Override
	public final void selectItem(int position, @Nullable final String reason) {
		// No-op
	}

	@Override
	public final void setHint(String key) {
		// No-op
	}

	@Override
	public final void finishEdit() {
		// No-op
	}

	@Override
	public final void reset() {
		// No-op
	}

	@Override
	public final void reloadData() {
		// No-op
	}

	/** Height available inside the enclosing scroll view, or this view's height without one. */
	@Override
	public final int getCount() {
		if (scrollView == null) attachScrollView();
		if (scrollView == null) return getHeight();
		// For example, a scroll view 800 px high with 16 px top and bottom padding gives 768; the
		// clamp turns padding larger than the height into 0.
		return Math.max(0, scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom());
	}

	/** Removes footnote and table embeds ("![fnt:...]" and "![tbl:...]") from the text. */
	@Override
	public final String stripEmbeds(String text) {
		Pattern pattern = MarkdownParser3.LINK_PATTERN;
		String[] prefixes = {"![fnt:", "![tbl:"};
		String defaultText = Database.defaultText;
		if (text == null) text = "";
		if (text.isEmpty()) return text;
		StringBuilder builder = new StringBuilder();
		int length = text.length();
		// Each pass finds the earliest of the two prefixes at or after i, copies the text before
		// it, and moves i to the embed's closing bracket, which the loop's i++ then skips. For
		// "a![fnt:x]b" this copies "a", moves i to the ']' at index 8, then copies "b", giving
		// "ab".
		for (int i = 0; i < length; i++) {
			int start = -1;
			String prefix = null;
			for (int p = 0; p < 2; p++) {
				String candidate = prefixes[p];
				int index = text.indexOf(candidate, i);
				if (index >= 0 && (start < 0 || index < start)) {
					prefix = candidate;
					start = index;
				}
			}
			// When no embed is left, the rest of the text is copied unchanged.
			if (start < 0) {
				builder.append(text.substring(i));
				break;
			}
			if (start > i) {
				builder.append(text, i, start);
			}
			// Continue after the closing bracket of the embed.
			i = text.indexOf(']', prefix.length() + start);
			// An embed with no closing bracket is kept as it is, from its prefix to the end of the
			// text.
			if (i < 0) {
				builder.append(text.substring(start));
				break;
			}
		}
		return builder.toString();
	}

	public void set_footnote_delegate(EditorEventListener listener) {
		delegateRef = new WeakReference<>(listener);
	}

	public void set_footnote_text(String text) {
		if (text == null) text = "";
		footnoteText = text;
		// Without a measured width the text is only stored in pendingText2; onSizeChanged posts
		// resizeTask once a positive width arrives.
		int usable = getWidth() - getPaddingLeft() - getPaddingRight();
		if (usable > 0) {
			setRowIndex(usable);
			set_standalone_content(text);
			// Once this flag is set, later size changes also schedule a scroll.
			hasPendingContent = true;
			scheduleScroll();
		} else {
			pendingText2 = text;
		}
	}

	public void set_readonly_footnote_text(String text) {
		// readOnly2 is set before the text is applied and is never cleared here.
		readOnly2 = true;
		set_footnote_text(text);
	}

	public final void attachScrollView() {
		ViewParent parent = getParent();
		while (parent != null && !(parent instanceof wm_ScrollView)) parent = parent.getParent();
		if (!(parent instanceof wm_ScrollView)) return;
		wm_ScrollView sv = (wm_ScrollView) parent;
		this.scrollView = sv;
		// Removing before adding keeps the layout listener registered only once, however often
		// this runs.
		sv.removeOnLayoutChangeListener(layoutChangeListener);
		sv.addOnLayoutChangeListener(layoutChangeListener);
		sv.setOnScrollChangeListener(new ResponseDispatcher(15, this));
	}

	public final void scheduleScroll() {
		// Removing first merges repeated calls, so the scroll task runs once, 80 ms after the last
		// call.
		removeCallbacks(scrollTask);
		postDelayed(scrollTask, 80);
	}
}
