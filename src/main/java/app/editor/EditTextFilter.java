/*
 * An InputFilter whose mode picks which of two text views it guards and whether each edit passes.
 * Returning null keeps the change. Returning the destination's replaced range, or an empty string
 * for a pure insertion, leaves the old text in place. Mode 0 hands edits to the block editor, and
 * any other mode refuses typed newlines.
 */
package app.editor;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import co.renbevio.android.editor.wm_Editor;

public final class EditTextFilter implements InputFilter {
    public final int mode;
    public final EditText editText;
    @Override
	/**
	 * Filters edits to the editor, or newlines in a styled text field.
	 */
	public final CharSequence filter(final CharSequence charSequence, int start, int end, final Spanned spanned, final int dstart, final int dend) {
        switch (this.mode) {
            case 0: {
                final wm_Editor editor = (wm_Editor) this.editText;
                if (editor.composing3 || editor.batching || editor.hasFocusBlock || editor.aiInsertActive || editor.isEditable()) {
                    // replaceInBlock comes last, so it runs only when the editor is editable, no
                    // flag is set and the block cache has entries. A true result accepts the edit
                    // and false rejects it. Example: a deletion of 3..5 that it refuses returns
                    // those two original characters, so the text stays.
                    if (editor.composing3 || editor.batching || editor.hasFocusBlock || editor.blockCache.isEmpty() || editor.aiInsertActive || editor.replaceInBlock(dstart, dend, charSequence.subSequence(start, end).toString())) {
                        return null;
                    }
                    if (dstart != dend) {
                        return spanned.subSequence(dstart, dend);
                    }
                    return "";
                }
                else {
                    // A non-editable editor with no flag set refuses every edit the same way.
                    if (dstart != dend) {
                        return spanned.subSequence(dstart, dend);
                    }
                    return "";
                }
            }
            default: {
                final StyledEditText styledEditText = (StyledEditText)this.editText;
                if (!styledEditText.updatingText && !styledEditText.suppressed && charSequence.subSequence(start, end).toString().contains("\n")) {
                    if (dstart != dend) {
                        return spanned.subSequence(dstart, dend);
                    }
                    return "";
                }
                else {
                    return null;
                }
            }
        }
    }

    public EditTextFilter(EditText editText, int mode) {
        this.mode = mode;
        this.editText = editText;
    }
}
