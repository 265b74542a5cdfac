/*
 * Extends EditText with a rounded, bordered background and a selection that steps around
 * replacement spans instead of landing inside them. Every selection change, whether it comes from
 * the framework through onSelectionChanged, from setSelection or from the arrow-key handling, is
 * passed through adjustSelectionForSpans, which compares the proposed range with the previous one
 * and moves its start or length off any span. onSelectionUpdated then stores the result in
 * cachedSelStart and cachedSelLength, which become the previous range for the next comparison.
 * suppressSelectionChange is raised around selection calls made here so that the
 * onSelectionChanged override does not adjust them a second time. Enter and Tab are consumed, and
 * text is loaded from markup through set_text with its newlines removed.
 */
package app.editor;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.constraintlayout.helper.widget.a_2;

import co.renbevio.android.wm_Application;

import app.apiclient.ChangeHistory;
import app.markdown.AttributedString;
import app.markdown.Embed;
import app.markdown.MarkdownParser2;
import app.span.BaseReplacementSpan;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.IntRef;
import app.sync.UiHandler;
import app.theme.ThemeManager;
import app.ui.BackgroundTask;
import app.ui.SwitchingTextWatcher;

import java.util.ArrayList;

public final class StyledEditText extends EditText implements TextEditorOps {

	/**
	 * Run when Enter is pressed; Enter is consumed whether or not this is set.
	 */
	public Runnable onDoneListener = null;

	public final int cornerRadius;
	/**
	 * True only while replaceRange's Editable.replace call is running.
	 */
	public boolean replacing = false;
	public final int borderWidth;
	public final int inset;
	/**
	 * Which end a shift-arrow selection is moving: positive means the end moves (1 by line, 2 by
	 * character), negative means the start moves (-1, -2), and 0 means none. onSelectionUpdated
	 * resets it to 0, so the key handlers store it again after each setSelection.
	 */
	public int selectionDirection = 0;
	public Paint strokePaint = null;
	public Paint fillPaint = null;

	/**
	 * Set just before a selection change caused by a right or down arrow, so that a collapsed
	 * caret inside a span is pushed forward instead of back; every adjustSelectionForSpans call
	 * clears it.
	 */
	public boolean arrowKeyMove = false;
	/**
	 * While true, onSelectionChanged returns at once, so selections set from inside this class are
	 * neither re-adjusted nor reported twice.
	 */
	public boolean suppressSelectionChange = false;
	/**
	 * Last selection stored by onSelectionUpdated, given as the old range to
	 * adjustSelectionForSpans; -1 until the first update, and canDeleteBackward falls back to
	 * these values when the live selection is unset.
	 */
	public int cachedSelStart = -1;
	public int cachedSelLength = 0;
	public Runnable selectionChangedListener = null;

    public float textSize = 18.0f;
    /**
     * For each layout line, sets skipDraw on the replacement spans of the last line and clears it
     * on all other lines. A span is set again at its own range when its flag flips or when it is
     * measured, so the layout picks up the change.
     */
    public final void refreshSpanStyles() {
        Editable buf = getEditableText();
        if (buf == null) return;
        if (updatingText) {
            // While set_text is replacing the text, the walk is put off: an a_2 task with code 28
            // is posted after RELOCATE_DELAY.
            UiHandler.postDelayed(new a_2(28, this), RELOCATE_DELAY);
            return;
        }

        for (int layoutLine = 0; layoutLine < getLineCount(); layoutLine++) {
            int newEnd = getLayout().getLineEnd(layoutLine);

            ArrayList<BaseReplacementSpan> replacementSpans = DisplayUtils.getSpans(buf, getLayout().getLineStart(layoutLine), newEnd, BaseReplacementSpan.class);
            if (!replacementSpans.isEmpty()) {
                for (BaseReplacementSpan span : replacementSpans) {
                    boolean relocate = false;
                    int spanStart = -1;
                    int spanEnd = -1;

                    if (layoutLine == getLineCount() - 1) {
                        if (!span.skipDraw) {
                            span.skipDraw = true;
                            spanStart = buf.getSpanStart(span);
                            spanEnd = buf.getSpanEnd(span);
                            // getSpanStart and getSpanEnd return -1 for a span no longer in the
                            // buffer, so such a span is not set again.
                            if (spanStart >= 0 && spanEnd >= 0) relocate = true;
                        }
                    } else {
                        if (span.skipDraw) {
                            span.skipDraw = false;
                            spanStart = buf.getSpanStart(span);
                            spanEnd = buf.getSpanEnd(span);
                            if (spanStart >= 0 && spanEnd >= 0) relocate = true;
                        }
                    }

                    // Measured spans are set again even when their skipDraw flag did not change.
                    if (!relocate && span.measured) {
                        spanStart = buf.getSpanStart(span);
                        spanEnd = buf.getSpanEnd(span);
                        if (spanStart >= 0 && spanEnd >= 0) relocate = true;
                    }

                    // Spans are set again only while the view is enabled; invalidate still runs
                    // either way.
                    if (relocate && isEnabled())
                        buf.setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        invalidate();
    }
	public final void applyStyle() {
		// On screens that are not large, embeds are sized to the screen width minus this view's
		// horizontal padding.
		if (!DisplayUtils.isLargeScreen()) Embed.screenWidth = wm_Application.getScreenWidth() - getPaddingLeft() - getPaddingRight();
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		DisplaySettings displaySettings = DisplaySettings.getInstance();
		displaySettings.loadFontTypeface();
		setTypeface(displaySettings.typeface);
		// lineSpacingMultiplier is declared further down, but its initializer (1.2) runs before
		// the constructor body calls this method, so the value is already set.
		setLineSpacing(0.0f, lineSpacingMultiplier);
		setTextColor(ThemeManager.getInstance().theme.textColor());
		setBackgroundColor(Color.TRANSPARENT);
		// setTextCursorDrawable and the getTextSelectHandle getters exist only from API 29 (Q), so
		// the custom cursor and handle tint are skipped on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CursorDrawable cursorDrawable = new CursorDrawable(this, 1);
            ShapeDrawable shapeDrawable = new ShapeDrawable(cursorDrawable);
            // The cursor drawable is kept so onSelectionUpdated can tell that a custom cursor is
            // in use.
            this.cursorDrawable = shapeDrawable;
            setTextCursorDrawable(shapeDrawable);

            Drawable left = getTextSelectHandleLeft();
            if (left != null) {
                // SRC_IN keeps each handle's shape and alpha and replaces its color with the theme
                // accent.
                BlendModeColorFilter colorFilter = new BlendModeColorFilter(ThemeManager.getInstance().theme.accentColor(), BlendMode.SRC_IN);
                left.setColorFilter(colorFilter);
            }
            Drawable right = getTextSelectHandleRight();
            if (right != null) {
                BlendModeColorFilter colorFilter = new BlendModeColorFilter(ThemeManager.getInstance().theme.accentColor(), BlendMode.SRC_IN);
                right.setColorFilter(colorFilter);
            }
            Drawable handle = getTextSelectHandle();
            if (handle != null) {
                BlendModeColorFilter colorFilter = new BlendModeColorFilter(ThemeManager.getInstance().theme.accentColor(), BlendMode.SRC_IN);
                handle.setColorFilter(colorFilter);
            }
        }
	}

    /**
     * Field initializers, this one included, run before the constructor body, so the history
     * already exists when applyStyle runs.
     */
    public final ChangeHistory touchHelper = new ChangeHistory(this);
	public float lineSpacingMultiplier = 1.2f;
	public StyledEditText(Context context) {
		// The view is built on the application context, so getContext() returns that context
		// rather than the one passed in.
		super(context.getApplicationContext());

		// Border width 1 dp, inset 3 dp and corner radius 8 dp, converted to pixels once and fixed
		// for the view's life.
		borderWidth = DisplayUtils.dpToPx(1.0f, true);
		inset = DisplayUtils.dpToPx(3.0f, true);
		cornerRadius = DisplayUtils.dpToPx(8.0f, true);
        applyStyle();

		setMovementMethod(ArrowKeyMovementMethod.getInstance());
		addTextChangedListener(new SwitchingTextWatcher(6, this));
		setFilters(new InputFilter[] { new EditTextFilter(this, 1) });
	}

    // Applies a selection computed by onSelectionChanged once the current selection event has finished.
    public static void applyAdjustedSelection(StyledEditText editText, IntRef start, IntRef length, Editable editable) {
        // The range is clamped because the text may have changed since it was computed; for
        // example, start 8 with length 5 on a 10-character text becomes 8..10, and an end before
        // the start collapses onto it.
        int selStart = start.value;
        int selEnd = length.value + selStart;
        if (selStart > editable.length()) {
            selStart = editable.length();
        }
        if (selEnd > editable.length()) {
            selEnd = editable.length();
        }
        if (selEnd < selStart) {
            selEnd = selStart;
        }
        editText.suppressSelectionChange = true;
        // setSelectionDirect goes straight to EditText.setSelection, skipping this class's
        // override and its span adjustment, and the raised flag makes onSelectionChanged ignore
        // the change.
        editText.setSelectionDirect(selStart, selEnd);
        editText.suppressSelectionChange = false;
        editText.onSelectionUpdated(selStart, selEnd - selStart);
    }

    /**
     * Returns whether the range from one character further back (or from the same start when text
     * is selected) differs from the current selection after span adjustment. For example, with the
     * caret at 5 and no span nearby, the candidate start 4 is left as it is, differs from 5, and
     * gives true.
     */
    public final boolean canDeleteBackward() {
        int selectionStart = get_selection_start();

        if (selectionStart < 0) {
            selectionStart = cachedSelStart;
        }

        // There is nothing before offset 0 to step back over.
        if (selectionStart <= 0) return false;

        int selectionEnd = get_selection_end();

        if (selectionEnd < 0) {
            selectionEnd = selectionStart + cachedSelLength;
        }

        IntRef newStart = new IntRef();
        IntRef newLength = new IntRef();
        if (hasSelection()) {
            newStart.value = selectionStart;
        } else {
            newStart.value = selectionStart - 1;
        }

        int selectionLen = selectionEnd - selectionStart;

        adjustSelectionForSpans(selectionStart, selectionLen, newStart, newLength);

        return newStart.value != selectionStart || newLength.value != selectionLen;
    }

    public final boolean hasTextAfterCursor() {
        if (getEditableText() == null) return false;
        int selectionEnd = get_selection_end();
        return selectionEnd < getEditableText().length();
    }

    /**
     * Moves the proposed range in newStart and newLength off replacement spans, using the old
     * range to tell which end moved. A collapsed caret is walked out of a span (back by default,
     * forward after an arrow move). A range whose start stayed put has its end walked out. A start
     * that moved back while the range shrank is pushed forward past the span. Any other backward
     * move of the start either selects the whole span or skips past it. Returns true when the
     * result differs from the proposal.
     */
    public final boolean adjustSelectionForSpans(int oldStart, int oldLength, IntRef newStart, IntRef newLength) {
        android.text.Editable editable = getEditableText();
        if (editable == null) return false;

        boolean changed = false;
        int newStartValue = newStart.value;
        int newLengthValue = newLength.value;

        int spanStart;
        int spanEnd;
        int skipStart = 0;
        int skipLen = 0;

        if (newLengthValue == 0) {
            if (isInsideSpan(newStartValue)) {
                if (!arrowKeyMove) {
                    // The caret moves back one offset at a time until isInsideSpan is false; if
                    // that reaches 0 while still inside, it walks forward instead.
                    while (newStart.value > 0 && isInsideSpan(newStart.value)) {
                        newStart.value--;
                    }
                    if (newStart.value == 0) {
                        while (newStart.value < editable.length() && isInsideSpan(newStart.value)) {
                            newStart.value++;
                        }
                    }
                } else {
                    while (newStart.value < editable.length() && isInsideSpan(newStart.value)) {
                        newStart.value++;
                    }
                }
            }
        } else if (oldStart == newStartValue) {
            if (isInsideSpan(newStartValue + newLengthValue)) {
                // A shrinking or same-size range shrinks further until its end leaves the span; if
                // that empties it, the range grows instead. Growth stops one short of the text
                // length.
                if (oldLength >= newLength.value) {
                    while (newLength.value > 0 && isInsideSpan(newStart.value + newLength.value)) {
                        newLength.value--;
                    }
                    if (newLength.value == 0) {
                        while (newStart.value + newLength.value < editable.length() - 1 && isInsideSpan(newStart.value + newLength.value)) {
                            newLength.value++;
                        }
                    }
                } else {
                    while (newStart.value + newLength.value < editable.length() - 1 && isInsideSpan(newStart.value + newLength.value)) {
                        newLength.value++;
                    }
                }
            }
        } else if (oldStart > newStartValue && oldLength > newLengthValue) {
            int oldEnd = oldStart + oldLength;

            if (isInsideSpan(newStartValue)) {
                while (newStart.value + newLength.value < editable.length() && isInsideSpan(newStart.value)) {
                    newStart.value++;
                }

                // The start is kept at least one past the old start, and the length is recomputed
                // to keep the old end; for example, an old end of 15 and a start pushed to 9 give
                // length 6.
                if (newStart.value == oldStart) newStart.value++;

                newLength.value = oldEnd - newStart.value;
            }
        } else if (oldStart > newStartValue) {
            boolean insideSpan = false;
            android.text.Editable editable1 = getEditableText();

            if (editable1 != null) {
                // Finds the first span from 0..newStart that ends after the new start, remembering
                // its range.
                int bound = Math.min(newStartValue, editable1.length());
                ArrayList<BaseReplacementSpan> spans = DisplayUtils.getSpans(editable1, 0, bound, BaseReplacementSpan.class);

                if (!spans.isEmpty()) {
                    for (BaseReplacementSpan span : spans) {
                        spanStart = editable1.getSpanStart(span);
                        spanEnd = editable1.getSpanEnd(span);

                        if (spanEnd > newStartValue) {
                            skipStart = spanStart;
                            skipLen = spanEnd - spanStart;
                            insideSpan = true;
                            break;
                        }
                    }
                }
            }

            int newStartPtr = newStart.value;

            // When the start moved back exactly one character into a span, the move keeps going
            // back across the span, growing the length, so the whole span joins the selection.
            if (insideSpan && newStartPtr == oldStart - 1 && newLength.value == oldLength + 1) {
                while (newStartPtr > 0 && isInsideSpan(newStartPtr)) {
                    newStartPtr--;
                    newLength.value++;
                }
                newStart.value = newStartPtr;
            } else if (insideSpan && newStart.value == skipStart && newLength.value == skipLen) {
                // A selection that exactly matches a span collapses to a caret just after it.
                newStart.value = skipStart + skipLen;
                newLength.value = 0;
            }
        }

        // Last pass: if the start of a non-empty range still lies inside a span, the start moves
        // to the span's end while the end stays put; for example, span 3..8 with start 5 and
        // length 6 (end 11) becomes start 8, length 3.
        int adjustedStart = newStart.value;

        Editable editable2 = getEditableText();
        boolean foundSpan = false;
        spanStart = 0;
        spanEnd = 0;

        if (editable2 != null) {
            int safeEnd2 = Math.min(adjustedStart, editable2.length());
            ArrayList<BaseReplacementSpan> spans = DisplayUtils.getSpans(editable2, 0, safeEnd2, BaseReplacementSpan.class);

            if (!spans.isEmpty()) {
                for (BaseReplacementSpan span : spans) {
                    spanStart = editable2.getSpanStart(span);
                    spanEnd = editable2.getSpanEnd(span);

                    if (spanEnd > adjustedStart) {
                        foundSpan = true;
                        break;
                    }
                }
            }
        }

        if (foundSpan) {
            int length = newLength.value;
            if (length > 0) {
                int end = newStart.value + length;
                newStart.value = spanStart + (spanEnd - spanStart);
                newLength.value = end - newStart.value;
            }
        }
        if (newStart.value != newStartValue || newLength.value != newLengthValue) {
            changed = true;
        }

        // Cleared on every call, so an arrow key's flag affects only the next adjustment.
        arrowKeyMove = false;

        return changed;
    }

    /**
     * True when one of the spans DisplayUtils.getSpans returns for 0..offset ends after offset.
     */
    public final boolean isInsideSpan(int offset) {
        Editable editable = getEditableText();

        if (editable != null) {
            int bound = Math.min(offset, editable.length());
            ArrayList<BaseReplacementSpan> spans = DisplayUtils.getSpans(editable, 0, bound, BaseReplacementSpan.class);

            if (!spans.isEmpty()) {
                for (BaseReplacementSpan span : spans) {
                    editable.getSpanStart(span);
                    int spanEnd = editable.getSpanEnd(span);

                    if (spanEnd > offset) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the same horizontal pixel position one line down; on the last line the offset comes
     * back unchanged. Needs a non-null layout.
     */
    public final int getOffsetOnNextLine(int offset) {
        int line = getLayout().getLineForOffset(offset);
        int offsetOnNextLine = offset;

        if (line < getLayout().getLineCount() - 1) {
            offsetOnNextLine = getLayout().getOffsetForHorizontal(line + 1, getLayout().getPrimaryHorizontal(offset));
        }

        return offsetOnNextLine;
    }

    public final void setClampedSelection(int start, int end) {
        // Nothing happens only when both offsets are negative; otherwise both are clamped to
        // 0..length with the end no less than the start, so (-3, 50) on 20 characters becomes (0,
        // 20). The result still goes through the setSelection override.
        if (start < 0 && end < 0) return;

        if (start < 0) start = 0;
        if (end < 0) end = 0;
        if (start > getEditableText().length()) start = getEditableText().length();
        if (end > getEditableText().length()) end = getEditableText().length();
        if (end < start) end = start;

        setSelection(start, end);
    }

	@Override
	public final void onSelectionChanged(int selStart, int selEnd) {
		Editable buf = getEditableText();

		// Framework callbacks can arrive before a layout exists, and the span checks need one.
		if (suppressSelectionChange || buf == null || getLayout() == null) {
            return;
        }

		// A negative start means no selection: it is passed on unadjusted, spans are refreshed,
		// and the cache is not updated.
		if (selStart < 0) {
			super.onSelectionChanged(selStart, selEnd);
            refreshSpanStyles();
            return;
		}

        IntRef adjustedStart = new IntRef(selStart);
        IntRef adjustedLen = new IntRef(selEnd - selStart);
        // The proposal is compared with the cached previous range, not the live one, because the
        // live one already holds the new value.
        boolean adjusted = adjustSelectionForSpans(cachedSelStart, cachedSelLength, adjustedStart, adjustedLen);

        if (adjusted) {
            super.onSelectionChanged(adjustedStart.value, adjustedStart.value + adjustedLen.value);
            // The framework is told the adjusted range now, and the adjusted values are handed to
            // a BackgroundTask with code 7, executed on "main".
            ExecutorUtil.execute2("main", new BackgroundTask(this, adjustedStart, adjustedLen, buf, 7));
        } else {
            super.onSelectionChanged(selStart, selEnd);
            onSelectionUpdated(selStart, adjustedLen.value);
        }
	}

	/**
	 * Stores the range as the previous selection for the next adjustment, resets
	 * selectionDirection, redraws a custom caret when nothing is selected, posts an a_2 task with
	 * code 28 on "main", and then runs the listener.
	 */
	public final void onSelectionUpdated(int selStart, int selLength) {
		cachedSelStart = selStart;
		cachedSelLength = selLength;
		if (selectionDirection != 0) selectionDirection = 0;
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.Q && cursorDrawable != null && !hasSelection()) {
			invalidate();
		}
        ExecutorUtil.execute2("main", new a_2(28, this));
        if (selectionChangedListener != null) {
            selectionChangedListener.run();
        }
	}

    @Override
    public final void setSelection(int selStart, int selEnd) {
        IntRef start = new IntRef(selStart);
        IntRef length = new IntRef(selEnd - selStart);

        suppressSelectionChange = true;

        // Unlike onSelectionChanged, the old range here is the live selection, read before it is
        // replaced.
        boolean r = adjustSelectionForSpans(get_selection_start(), get_selection_end() - get_selection_start(), start, length);

        if (r) {
            // The flag was raised above, so this super call does not trigger a second adjustment
            // in onSelectionChanged; the cache is updated directly instead.
            super.setSelection(start.value, start.value + length.value);
            onSelectionUpdated(start.value, length.value);
        } else {
            super.setSelection(selStart, selEnd);
            onSelectionUpdated(selStart, selEnd - selStart);
        }

        suppressSelectionChange = false;
    }
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter is consumed in every case, so it never reaches the framework to insert a line
		// break.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (onDoneListener != null) {
				onDoneListener.run();
				return true;
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_TAB) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (event.isShiftPressed()) {
				if (selectionDirection > 0) {
					int selectionEnd = get_selection_end();
					int line = getLayout().getLineForOffset(selectionEnd);
					int px = 0;
					if (line > 0) {
						px = getLayout().getOffsetForHorizontal(line - 1, getLayout()
								.getPrimaryHorizontal(selectionEnd));
					} else {
						px = selectionEnd;
					}
					if (px >= 0) {
						if (px > get_selection_start()) {
						    // setSelection resets selectionDirection through onSelectionUpdated,
						    // so the direction is stored again after the call.
						    int oldDirection = selectionDirection;
							setSelection(get_selection_start(), px);
							selectionDirection = oldDirection;
						} else {
							// The end crossed above the start, so the range becomes px..start and
							// the start is now the moving end.
							setSelection(px, get_selection_start());
							selectionDirection = -1;
						}
					} else {
						selectionDirection = 0;
					}
					return true;
				} else {
					int selectionStart = get_selection_start();
					int line = getLayout().getLineForOffset(selectionStart);
					int px = 0;
					if (line > 0) {
						px = getLayout().getOffsetForHorizontal(line - 1, getLayout()
								.getPrimaryHorizontal(selectionStart));
					} else {
						px = selectionStart;
					}
					// The start moves only if the line above gives an offset strictly before it.
					if (px >= 0 && px < get_selection_start()) {
					    setSelection(px, get_selection_end());
					}
					selectionDirection = -1;
					return true;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (event.isShiftPressed()) {
				if (selectionDirection < 0) {
					// The start is moving down; if it passes the end, the range flips to end..px
					// and the end becomes the moving one.
					int px = getOffsetOnNextLine(get_selection_start());
					if (px >= 0) {
						if (px < get_selection_end()) {
						    int oldDirection = selectionDirection;
							setClampedSelection(px, get_selection_end());
							selectionDirection = oldDirection;
						} else {
							setClampedSelection(get_selection_end(), px);
							selectionDirection = 1;
						}
					} else {
						selectionDirection = 0;
					}
					return true;
				} else {
					int px = getOffsetOnNextLine(get_selection_end());
					if (px > get_selection_start()) {
						// A span under the new end is stepped forward in the following adjustment.
						arrowKeyMove = true;
						setClampedSelection(get_selection_start(), px);
					}
					selectionDirection = 1;
					return true;
                }
			} else {
				// A plain down arrow is handled by the framework, but the flag makes any span
				// adjustment move the caret forward.
				arrowKeyMove = true;
            }
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (event.isShiftPressed()) {
				if (selectionDirection > 0 && hasSelection()) {
				    int oldDirection = selectionDirection;
					// Shrinks a forward selection by one character from the end.
					setSelection(get_selection_start(), get_selection_end() - 1);
					selectionDirection = oldDirection;
					return true;
				} else if (canDeleteBackward()) {
					// Otherwise the start moves one character back, provided canDeleteBackward
					// reports that the move would change the range; shift+left is consumed in
					// every case.
					setSelection(get_selection_start() - 1, get_selection_end());
					selectionDirection = -2;
					return true;
				} else {
					return true;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (event.isShiftPressed()) {
				if (selectionDirection < 0 && hasSelection()) {
				    int oldDirection = selectionDirection;
					arrowKeyMove = true;
					setSelection(get_selection_start() + 1, get_selection_end());
					selectionDirection = oldDirection;
					return true;
				} else if (hasTextAfterCursor()) {
					arrowKeyMove = true;
					// Grows the selection by one character at the end while text remains after it.
					setSelection(get_selection_start(), get_selection_end() + 1);
					selectionDirection = 2;
					return true;
				}
				return true;
			} else {
				arrowKeyMove = true;
            }
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean suppressed = false;
	/**
	 * True while set_text calls setText; refreshSpanStyles checks it and holds off.
	 */
	public boolean updatingText = false;
	public ShapeDrawable cursorDrawable = null;

    /**
     * Delay passed to UiHandler.postDelayed when refreshSpanStyles is put off.
     */
    private static final int RELOCATE_DELAY = 6;
	@Override
	public final void onDraw(Canvas canvas) {
		// Both paints are created on the first draw from the theme's colors and reused after that.
		if (strokePaint == null) {
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setColor(ThemeManager.getInstance().theme.borderColor());
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(borderWidth);
		}
		if (fillPaint == null) {
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setColor(ThemeManager.getInstance().theme.inputBackgroundColor());
			fillPaint.setStyle(Paint.Style.FILL);
		}
        // Scroll offsets keep the rectangle fixed to the visible area while the text scrolls;
        // insetting by borderWidth keeps the stroke inside the view bounds.
        int left = getScrollX() + borderWidth;
        int top = getScrollY() + borderWidth;
        int right = getScrollX() + getWidth() - borderWidth;
        int bottom = getScrollY() + getHeight() - borderWidth;
		canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, fillPaint);
		canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, strokePaint);
		// Fill first, then border, then the text from super, so the text is drawn on top of both.
		super.onDraw(canvas);
	}

	@Override
	public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The framework's connection is wrapped in a SoftKeyInputConnection.
        return new SoftKeyInputConnection(super.onCreateInputConnection(outAttrs), true);
	}

    public int get_selection_start() {
		// The anchor can come after the cursor, so min and max give the start and end in order.
		return Math.min(getSelectionStart(), getSelectionEnd());
	}

    public int get_selection_end() {
        return Math.max(getSelectionStart(), getSelectionEnd());
    }

    public void set_text(String string) {
        // Newlines are removed before parsing with tag 18, and spans flagged by removeMarkedSpans
        // are dropped before display.
        AttributedString attributedString = MarkdownParser2.getInstance().parseTag(18, string.replace("\n", ""));
        attributedString.removeMarkedSpans();
        updatingText = true;
        setText(attributedString.getSpannable(false));
        updatingText = false;
    }

	public void set_on_done(Runnable runnable) {
		onDoneListener = runnable;
	}

	public void set_on_selection_changed(Runnable runnable) {
		selectionChangedListener = runnable;
	}

	@Override
	public final void insertAt(int paramInt, int paramInt2) {
	}

	@Override
	public final void deleteAt(int start, int end) {
		// Selects the clamped range; no text is changed here.
		setClampedSelection(start, end);
	}

	@Override
	public final String textBetween(int paramInt1, int paramInt2) {
		// Out-of-range offsets make subSequence throw.
		return getEditableText().subSequence(paramInt1, paramInt2).toString();
	}

	@Override
	public final boolean replaceRange(int start, int end, String paramString) {
		Editable localEditable = getEditableText();
		setCursorVisible(false);
		suppressSelectionChange = true;
		// The caret is collapsed to start directly, skipping span adjustment and the
		// onSelectionChanged callback, before the text is replaced.
		super.setSelection(start, start);
		suppressSelectionChange = false;
		replacing = true;
		localEditable.replace(start, end, paramString);
		replacing = false;
		// The caret goes after the inserted text, capped at the length; for example, replacing
		// 2..5 with "abcd" puts it at 6.
		int i = start + paramString.length();
		if (i > localEditable.length()) {
			i = localEditable.length();
		}
		setClampedSelection(i, i);
		setCursorVisible(true);
		return true;
	}

	@Override
	public final void clear2() {
	}

    /**
     * Lets the static applyAdjustedSelection reach EditText.setSelection without going through
     * this class's override.
     */
    private void setSelectionDirect(int start, int end) {
        super.setSelection(start, end);
    }
}
