/*
 * Wraps an InputConnection so that a trailing newline in committed text, and a backspace of
 * exactly one character, reach the target as Enter and DEL key events instead of text edits. Every
 * other call passes straight through to the wrapped connection.
 */
package app.editor;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

public final class SoftKeyInputConnection extends InputConnectionWrapper {
	public SoftKeyInputConnection(InputConnection target, boolean mutable) {
		super(target, mutable);
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		// Only LF is checked here; a trailing CR is committed as ordinary text.
		if (!TextUtils.isEmpty(text) && text.charAt(text.length() - 1) == '\n') {
			// Characters before a trailing newline are committed first; the newline is sent as an Enter key press instead.
			if (text.length() > 1) {
				// The prefix is committed with cursor position 1 whatever newCursorPosition is,
				// and its result does not affect the return value.
				super.commitText(text.subSequence(0, text.length() - 1), 1);
			}
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
			// Key Up is sent only after a successful Down; a failed Down returns false.
			if (sendKeyEvent(keyEvent)) {
				keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
				return sendKeyEvent(keyEvent);
			}
			return false;
		}
		return super.commitText(text, newCursorPosition);
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		// Only one character before and none after becomes a DEL press; requests such as (2, 0) or
		// (1, 1) go to the target unchanged.
		if (beforeLength == 1 && afterLength == 0) {
			KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			if (sendKeyEvent(keyEvent)) {
				keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
				return sendKeyEvent(keyEvent);
			}
			return false;
		}
		return super.deleteSurroundingText(beforeLength, afterLength);
	}
}
