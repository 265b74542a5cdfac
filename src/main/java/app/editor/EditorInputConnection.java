/*
 * Wraps an InputConnection for a wm_Editor and refuses input unless the editor's lastEditTime
 * still equals the value captured at construction and the editor is editable. Deletions are
 * computed directly against the editor's selection and content instead of going through the
 * wrapped target. Trailing line breaks, or a text that is a lone tab, are turned into key events
 * sent through this wrapper's own gated sendKeyEvent.
 */
package app.editor;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import co.renbevio.android.editor.wm_Editor;

public final class EditorInputConnection extends InputConnectionWrapper {
	public final wm_Editor editor;
	public final long sessionId;

	public EditorInputConnection(wm_Editor editor, InputConnection target) {
		// Passing true makes the wrapper mutable, so its target can later be swapped with
		// setTarget.
		super(target, true);
		this.editor = editor;
		// Snapshot compared in isSessionActive. Once lastEditTime changes, every gated call on
		// this connection returns false.
		this.sessionId = editor.lastEditTime;
	}

	// Input is only accepted while the editor session this connection was created for is still current.
	public boolean isSessionActive() {
		return this.sessionId == this.editor.lastEditTime && this.editor.isEditable();
	}

	/**
	 * Shared by both delete entry points. Negative lengths or an inactive session return false,
	 * while lengths of 0 and 0 succeed without touching the text.
	 */
	public boolean deleteAroundCursor(int beforeLength, int afterLength, boolean inCodePoints) {
		if (this.isSessionActive() && beforeLength >= 0 && afterLength >= 0) {
			if (beforeLength == 0 && afterLength == 0) {
				return true;
			} else {
				wm_Editor ed = this.editor;
				int selStart = ed.get_selection_start();
				int selEnd = ed.get_selection_end();
				if (!ed.isValidRange(selStart, selEnd)) {
					return false;
				} else {
					int from = inCodePoints ? this.offsetInCodePoints(selStart, -beforeLength) : Math.max(0, selStart - beforeLength);
					// The sum is widened to long so that a huge afterLength such as
					// Integer.MAX_VALUE clamps to the content length instead of overflowing.
					int to = inCodePoints ? this.offsetInCodePoints(selEnd, afterLength) : (int) Math.min(ed.content.length(), (long) selEnd + afterLength);
					if (selStart == selEnd) {
						if (from == to) {
							return true;
						}
						// With a collapsed cursor, the span to remove is selected and onBackspace
						// does the deletion; its result becomes this method's result.
						ed.setSafeSelection(from, to);
						return ed.onBackspace();
					} else {
						// batchEdit2 stays true across both deletes and is cleared in the finally
						// block even if a delete throws.
						ed.batchEdit2 = true;

						try {
							// The range after the selection is removed first so that selStart and
							// from are still valid for the second delete.
							if (to > selEnd) {
								ed.deleteRange(selEnd, to);
							}

							if (from < selStart) {
								ed.deleteRange(from, selStart);
							}

							// Worked case: text abcdef with selection 2 to 4 and lengths 1 and 1
							// gives from 1 and to 5. Removing e and then b leaves acdf, with cd
							// reselected at 1 to 3.
							int adjust = selEnd - selStart;
							ed.setSafeSelection(from, from + adjust);
						} finally {
							ed.batchEdit2 = false;
						}

						return true;
					}
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Moves fromIndex by whole code points, clamped to the text: backward by at most the code
	 * points before it, forward by at most those after it. A surrogate pair counts once, so moving
	 * back 1 from index 2 past an emoji lands on 0.
	 */
	public int offsetInCodePoints(int fromIndex, int codePoints) {
		if (codePoints == 0) {
			return fromIndex;
		}
		SpannableStringBuilder content = this.editor.content;
		if (content != null) {
			if (codePoints < 0) {
				int availableCodePoints = Character.codePointCount(content, 0, fromIndex);
				int totalCodePoints = -Math.min(-codePoints, availableCodePoints);
				return Character.offsetByCodePoints(this.editor.content, fromIndex, totalCodePoints);
			} else {
				int remainingCodePoints = Character.codePointCount(content, fromIndex,
						content.length());
				int totalCodePoints = Math.min(codePoints, remainingCodePoints);
				return Character.offsetByCodePoints(this.editor.content, fromIndex, totalCodePoints);
			}
		} else {
			return fromIndex;
		}
	}

	public boolean commitCompletion(CompletionInfo text) {
		return this.isSessionActive() && super.commitCompletion(text);
	}

	public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
		return this.isSessionActive() && super.commitContent(inputContentInfo, flags, opts);
	}

	public boolean commitCorrection(CorrectionInfo correctionInfo) {
		return this.isSessionActive() && super.commitCorrection(correctionInfo);
	}

	public boolean commitText(CharSequence text, int newCursorPosition) {
		// A null text or an inactive session returns false.
		if (this.isSessionActive() && text != null) {
			if (!TextUtils.isEmpty(text) && (text.charAt(text.length() - 1) == '\n'
					|| text.charAt(text.length() - 1) == '\r')) {
				int textLength = text.length() - 1;
				// A trailing CR LF is treated as one line break. For ab followed by CR LF,
				// textLength drops from 3 to 2 and only ab is committed.
				if (text.charAt(text.length() - 1) == '\n' && textLength > 0 && text.charAt(textLength - 1) == '\r') {
					--textLength;
				}

				// A text that is only a line break skips the commit and just sends Enter. If the
				// prefix commit fails, false is returned and no Enter is sent.
				if (textLength > 0 && !super.commitText(text.subSequence(0, textLength), newCursorPosition)) {
					return false;
				} else {
					boolean enterDown = this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
					boolean enterUp = this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
					// Both key events are sent before their results are combined, so Up follows
					// Down even when Down fails.
					return enterDown && enterUp;
				}
			} else if ("\t".contentEquals(text)) {
				boolean tabDown = this
						.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
				boolean tabUp = this.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
				return tabDown && tabUp;
			} else {
				return super.commitText(text, newCursorPosition);
			}
		} else {
			return false;
		}
	}

	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		return this.deleteAroundCursor(beforeLength, afterLength, false);
	}

	public boolean deleteSurroundingTextInCodePoints(int beforeLengthInChars, int afterLengthInChars) {
		// The counts reach deleteAroundCursor as code points, so a surrogate pair is removed as
		// one unit.
		return this.deleteAroundCursor(beforeLengthInChars, afterLengthInChars, true);
	}

	public boolean finishComposingText() {
		// Unlike the other gated calls, this checks only the session id and not isEditable, so
		// composing can still be finished on a non-editable editor.
		return this.sessionId == this.editor.lastEditTime && super.finishComposingText();
	}

	public boolean performContextMenuAction(int id) {
		return this.isSessionActive() && super.performContextMenuAction(id);
	}

	public boolean performPrivateCommand(String action, Bundle data) {
		return this.isSessionActive() && super.performPrivateCommand(action, data);
	}

	public boolean sendKeyEvent(KeyEvent event) {
		return this.isSessionActive() && super.sendKeyEvent(event);
	}

	public boolean setComposingRegion(int start, int end) {
		return this.isSessionActive() && super.setComposingRegion(start, end);
	}

	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		if (!this.isSessionActive()) {
			return false;
		} else {
			return super.setComposingText(text, newCursorPosition);
		}
	}

	public boolean setSelection(int start, int end) {
		return this.isSessionActive() && super.setSelection(start, end);
	}
}
