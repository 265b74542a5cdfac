/*
 * Editor-action listener for a password-style dialog, shared by three host activities chosen by
 * mode, and the cast fails with ClassCastException if the host does not match. Only action id 6 is
 * handled; any other id returns false so the editor's default handling applies. On done, the
 * dialog is dismissed first, the text is trimmed of leading and trailing whitespace code point by
 * code point, and the sheet name and trimmed text go to the host's unlock or verify method. The
 * three branches differ only in the cast and in the host method they call.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/**
 * Handles the "done" action of a text input dialog: dismisses the dialog and hands the
 * trimmed input to the owning activity.
 */
public final class TrimmedInputActionListener implements TextView.OnEditorActionListener {
    // 0: wm_MainActivity, 1: wm_SheetsActivity, otherwise wm_Tablet_MainActivity
    public final int mode;
    public final AppCompatActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final String sheetName;

    public TrimmedInputActionListener(AppCompatActivity appCompatActivity, AlertDialog alertDialog, EditText editText, String str, int i) {
        this.mode = i;
        this.activity = appCompatActivity;
        this.dialog = alertDialog;
        this.input = editText;
        this.sheetName = str;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        String str;
        int length;
        switch (this.mode) {
            case 0:
                wm_MainActivity wm_mainactivity = (wm_MainActivity) this.activity;
                int i2 = wm_MainActivity.NO_REQUEST_CODE;
                // 6 is EditorInfo.IME_ACTION_DONE
                int i3 = 6;
                // Any id other than 6 sets the marker to -1, so the test below returns false.
                if (i != 6) {
                    i3 = -1;
                }
                if (i3 != 6) {
                    return false;
                }
                this.dialog.dismiss();
                str = this.input.getText().toString();
                int i4 = 0;
                length = str.length();
                // The trim walks by code point, with charCount stepping over surrogate pairs, and
                // uses Character.isWhitespace; this differs from String.trim, which removes only
                // characters up to U+0020, and U+00A0 is kept here.
                while (i4 < length && Character.isWhitespace(str.codePointAt(i4))) {
                    i4 += Character.charCount(str.codePointAt(i4));
                }
                // For example "  abc\t" gives a start of 2 and an end of 5, so "abc" is passed on;
                // an input of only whitespace gives an empty string, because the end loop stops at
                // the start index.
                while (length > i4 && Character.isWhitespace(str.codePointBefore(length))) {
                    length -= Character.charCount(str.codePointBefore(length));
                }
                wm_mainactivity.checkAndUnlock(this.sheetName, str.substring(i4, length));
                return true;
            case 1:
                wm_SheetsActivity wm_sheetsactivity = (wm_SheetsActivity) this.activity;
                int i5 = wm_SheetsActivity.NO_FLAGS;
                int i6 = 6;
                if (i != 6) {
                    i6 = -1;
                }
                if (i6 != 6) {
                    return false;
                }
                this.dialog.dismiss();
                String obj = this.input.getText().toString();
                int i7 = 0;
                int length2 = obj.length();
                while (i7 < length2 && Character.isWhitespace(obj.codePointAt(i7))) {
                    i7 += Character.charCount(obj.codePointAt(i7));
                }
                while (length2 > i7 && Character.isWhitespace(obj.codePointBefore(length2))) {
                    length2 -= Character.charCount(obj.codePointBefore(length2));
                }
                // The sheets host receives the trimmed input through requestFolderUnlock.
                wm_sheetsactivity.requestFolderUnlock(this.sheetName, obj.substring(i7, length2));
                return true;
            default:
                wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) this.activity;
                int i8 = wm_Tablet_MainActivity.NO_PERMISSION_ACTION;
                int i9 = 6;
                if (i != 6) {
                    i9 = -1;
                }
                if (i9 != 6) {
                    return false;
                }
                this.dialog.dismiss();
                str = this.input.getText().toString();
                int i10 = 0;
                length = str.length();
                while (i10 < length && Character.isWhitespace(str.codePointAt(i10))) {
                    i10 += Character.charCount(str.codePointAt(i10));
                }
                while (length > i10 && Character.isWhitespace(str.codePointBefore(length))) {
                    length -= Character.charCount(str.codePointBefore(length));
                }
                // The tablet host, the default for any mode other than 0 or 1, receives the
                // trimmed input through verifyFolderPassword.
                wm_tablet_mainactivity.verifyFolderPassword(this.sheetName, str.substring(i10, length));
                return true;
        }
    }
}
