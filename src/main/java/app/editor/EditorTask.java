/*
 * Defers one editor operation, chosen by an integer code, so it can be run later as a Runnable.
 * The task holds only the target wm_Editor and the code, both final, so one instance can be posted
 * any number of times. run() switches on the code and makes one call or flag change on the editor,
 * such as refreshing spans, re-measuring table spans to the editor's content width, scrolling to
 * the selection, restarting input or toggling block formatting.
 */
package app.editor;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.inputmethod.InputMethodManager;

import co.renbevio.android.R;
import co.renbevio.android.editor.wm_Editor;

import java.util.ArrayList;

import app.span.TableSpan;
import app.sync.DisplayUtils;

public final class EditorTask implements Runnable {
    public final wm_Editor editor;
    /**
     * Codes 0 to 15 each have their own case; any other value, negatives included, falls to the
     * default branch and applies an ordered list.
     */
    public final int action;

    public EditorTask(wm_Editor editor, int action) {
        this.action = action;
        this.editor = editor;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                editor.refreshSpans();
                return;
            case 1:
                SpannableStringBuilder buf = editor.content;

                // Only the content buffer is searched for table spans, but each found span is
                // re-set on getEditableText(), so it is expected to be attached there too.
                ArrayList<TableSpan> spans = DisplayUtils.getSpans(buf, 0, buf.length(), TableSpan.class);

                if (!spans.isEmpty()) {
                    Editable editable = editor.getEditableText();

                    for (TableSpan tableSpan : spans) {
                        // Tables are fitted to the width inside the padding; for example a
                        // measured width of 1080 with 32 pixels of padding on each side gives a
                        // maxWidth of 1016.
                        tableSpan.model.maxWidth = editor.getMeasuredWidth() - editor.getPaddingLeft() - editor.getPaddingRight();
                        tableSpan.model.measure();
                        // Setting an attached span again at its own range makes the Editable
                        // report a span change, so the text is laid out again with the table's new
                        // measurement.
                        editable.setSpan(tableSpan, editable.getSpanStart(tableSpan), editable.getSpanEnd(tableSpan), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                return;
            case 2:
                int close = wm_Editor.DEFAULT_FLAGS;
                editor.scrollToSelection(true);
                return;
            case 3:
                editor.scrollLocked = false;
                return;
            case 4:
                editor.autoLinking = false;
                return;
            case 5:
                close = wm_Editor.DEFAULT_FLAGS;
                editor.scrollToSelection(true);
                return;
            case 6:
                // Both the reference and its referent are checked, so a missing or cleared
                // listener just skips the call.
                if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                    ((EditorListener) editor.listenerRef.get()).setEnabledState(false);
                }
                return;
            case 7:
                if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                    ((EditorListener) editor.listenerRef.get()).setEnabledState(true);
                }
                return;
            case 8:
                if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                    ((EditorListener) editor.listenerRef.get()).setItemChecked(R.string.ai_text_too_large, true);
                }
                return;
            case 9:
                if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                    ((EditorListener) editor.listenerRef.get()).setItemChecked(R.string.ai_text_too_large, true);
                }
                return;
            case 10:
                close = wm_Editor.DEFAULT_FLAGS;

                // Layout is requested only while the view is attached to a window.
                if (editor.isAttachedToWindow()) {
                    editor.requestLayout();
                }
                return;
            case 11:
                editor.firstLayout = false;

                // The input method is restarted only while the editor is focused and editable and
                // lastSaveTime differs from lastEditTime; getSystemService may return null, which
                // is checked.
                if (editor.isFocused() && editor.isEditable() && editor.lastSaveTime != editor.lastEditTime) {
                    InputMethodManager inputMethodManager = (InputMethodManager) editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputMethodManager != null) {
                        inputMethodManager.restartInput(editor);
                    }
                }
                return;
            case 12:
                editor.reset2();
                return;
            case 13:
                close = wm_Editor.DEFAULT_FLAGS;
                editor.toggleQuote();
                return;
            case 14:
                close = wm_Editor.DEFAULT_FLAGS;
                editor.toggleComment();
                return;
            case 15:
                close = wm_Editor.DEFAULT_FLAGS;
                editor.toggleCode();
                return;
            default:
                close = wm_Editor.DEFAULT_FLAGS;
                editor.applyOrderedList();
        }
    }
}
