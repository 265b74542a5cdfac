/*
 * Runs when a dialog is shown. It reads the current text of an input field and enables the
 * dialog's positive button only if that text contains something other than whitespace, then sets
 * the text color of a button through a_2.p to the theme's accent color. Modes 0, 1 and 2 cast the
 * target to an EditText; any other mode casts it to a GroupFragment and reads its nameInput. All
 * four branches trim and check the text the same way, so changing the rule means editing each
 * branch.
 */
package app.settings.adapters;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.theme.ThemeManager;
import app.ui2.GroupFragment;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import com.tencent.mm.opensdk.modelbiz.a_2;

/** Enables the positive button only while the trimmed input is not empty. */
public final class InputValidationListener implements DialogInterface.OnShowListener {
    /**
     * Decides how target is cast; a target of the wrong type throws ClassCastException when the
     * dialog is shown.
     */
    public final int mode;
    /**
     * An EditText for modes 0 to 2, and a GroupFragment for any other mode.
     */
    public final Object target;
    /**
     * AlertDialog.getButton returns the buttons only once the dialog is shown, which is why this
     * work happens in onShow.
     */
    public final AlertDialog dialog;

    public InputValidationListener(Object target, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                final EditText t0 = (EditText) target; {
                    int opt = wm_AccountActivity.NONE;
                    // This listener reads the text only at the moment the dialog is shown.
                    final String s = t0.getText().toString();
                    final int length = s.length();

                    // Scans forward by code point, so a surrogate pair counts as one character and
                    // is never split.
                    int start = 0;
                    while (start < length) {
                        // Character.isWhitespace is not the same test as String.trim: it skips
                        // Unicode spaces such as U+3000 but not the no-break space U+00A0.
                        final int c = s.codePointAt(start);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        start += Character.charCount(c);
                    }

                    // Scans back from the end but never past start, so text that is all whitespace
                    // gives an empty range. Example: "  ab " gives start 2, end 4 and "ab"; "   "
                    // gives start 3 and end 3, an empty string.
                    int end = length;
                    while (end > start) {
                        final int c = Character.codePointBefore(s, end);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        end -= Character.charCount(c);
                    }

                    final String trim = s.substring(start, end);
                    // Empty text, or text made only of whitespace, leaves the positive button
                    // disabled.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(trim));
                    // a_2.p receives the theme, the negative button, the dialog and the positive
                    // button id; its result is then given the theme's accent as its text color.
                    a_2.p(ThemeManager.getInstance().theme, dialog.getButton(AlertDialog.BUTTON_NEGATIVE), dialog, AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.accentColor());
                }
                break;
            case 1:
                final EditText t1 = (EditText) target; {
                    int opt = wm_SubscribeActivity.requestCode;
                    // Runs the same trim and enable steps as mode 0.
                    final String s = t1.getText().toString();
                    final int length = s.length();

                    int start = 0;
                    while (start < length) {
                        final int c = s.codePointAt(start);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        start += Character.charCount(c);
                    }

                    int end = length;
                    while (end > start) {
                        final int c = Character.codePointBefore(s, end);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        end -= Character.charCount(c);
                    }

                    final String trim = s.substring(start, end);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(trim));
                    a_2.p(ThemeManager.getInstance().theme, dialog.getButton(AlertDialog.BUTTON_NEGATIVE), dialog, AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.accentColor());
                }
                break;
            case 2:
                final EditText t2 = (EditText) target; {
                    // Runs the same steps as mode 0.
                    final String s = t2.getText().toString();
                    final int length = s.length();

                    int start = 0;
                    while (start < length) {
                        final int c = s.codePointAt(start);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        start += Character.charCount(c);
                    }

                    int end = length;
                    while (end > start) {
                        final int c = Character.codePointBefore(s, end);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        end -= Character.charCount(c);
                    }

                    final String trim = s.substring(start, end);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(trim));
                    a_2.p(ThemeManager.getInstance().theme, dialog.getButton(AlertDialog.BUTTON_NEGATIVE), dialog, AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.accentColor());
                }
                break;
            default:
                // Here the text comes from the fragment's nameInput field, not from target itself.
                final GroupFragment t3 = ((GroupFragment) target); {
                    final String s = t3.nameInput.getText().toString();
                    final int length = s.length();

                    int start = 0;
                    while (start < length) {
                        final int c = s.codePointAt(start);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        start += Character.charCount(c);
                    }

                    int end = length;
                    while (end > start) {
                        final int c = Character.codePointBefore(s, end);
                        if (!Character.isWhitespace(c)) {
                            break;
                        }
                        end -= Character.charCount(c);
                    }

                    final String trim = s.substring(start, end);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(trim));
                    a_2.p(ThemeManager.getInstance().theme, dialog.getButton(AlertDialog.BUTTON_NEGATIVE), dialog, AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeManager.getInstance().theme.accentColor());
                }
                break;
        }
    }
}
