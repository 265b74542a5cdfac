/*
 * Runnable for a wm_FootnoteEditor whose mode picks one step of layout-dependent work, coordinated
 * through flags on the editor. Mode 0 attaches the scroll view and refreshes spans. Mode 3 applies
 * text stashed in pendingText2 once the view is attached and has positive content width. The
 * default mode consumes hasPendingContent by scrolling once the sizes are known. Mode 2 keeps
 * checking the selection until selectionDeadline passes. Mode 1 only clears selectionChanged.
 */
package app.editor;

import android.os.SystemClock;

import co.renbevio.android.editor.wm_FootnoteEditor;

public final class FootnoteEditorRunnable implements Runnable {
    public final int mode;
    public final wm_FootnoteEditor editor;

    public FootnoteEditorRunnable(wm_FootnoteEditor editor, int mode) {
        this.mode = mode;
        this.editor = editor;
    }

    @Override
    public final void run() {
        wm_FootnoteEditor editor = this.editor;
        switch (this.mode) {
            case 0:
                int i = wm_FootnoteEditor.INITIAL_VALUE;
                editor.attachScrollView();
                editor.refreshSpans();
                // scheduleScroll is called only while content is still waiting to be scrolled into
                // place.
                if (editor.hasPendingContent) {
                    editor.scheduleScroll();
                    break;
                }
                break;
            case 1:
                if (editor.selectionChanged) {
                    editor.selectionChanged = false;
                    break;
                }
                break;
            case 2:
                // Tracking stops without posting again if it was turned off or the view is
                // detached.
                if (!editor.selectionActive || !editor.isAttachedToWindow())
                    return;

                // Continues only while the selection still equals the recorded
                // selectionStart/selectionEnd. Any change to it ends tracking.
                if (editor.get_selection_start() == editor.selectionStart && editor.get_selection_end() == editor.selectionEnd) {

                    editor.scrollToSelection(false);
                    // Time left until selectionDeadline, with each retry capped at 80 ms. For
                    // example, 200 ms left posts again after 80 ms, 30 ms left posts after 30 ms,
                    // and 0 or less ends tracking.
                    long delay = editor.selectionDeadline - SystemClock.uptimeMillis();
                    if (delay > 0) {
                        editor.postDelayed(editor.selectionTask, Math.min(80, delay));
                    }
                    else {
                        editor.selectionActive = false;
                    }
                }
                else {
                    editor.selectionActive = false;
                }
                break;
            case 3:
                int i2 = wm_FootnoteEditor.INITIAL_VALUE;
                String effectiveText;
                // Width of the content area without horizontal padding. For example, a width of
                // 1080 with left and right padding of 32 each gives 1016.
                int width = editor.getWidth() - editor.getPaddingLeft() - editor.getPaddingRight();
                // If no text is stashed, the width is not positive yet, or the view is detached,
                // nothing changes. pendingText2 stays for a later run.
                if (editor.pendingText2 != null && width > 0 && editor.isAttachedToWindow()) {
                    effectiveText = editor.pendingText2;
                    // The field is cleared before the text is applied, so stashed text is applied
                    // at most once.
                    editor.pendingText2 = null;
                    editor.setRowIndex(width);
                    // Set so that the default mode scrolls once the new content has been laid out.
                    editor.hasPendingContent = true;
                    editor.set_standalone_content(effectiveText);
                    editor.scheduleScroll();
                }
                break;
            default:
                if (editor.hasPendingContent && editor.isAttachedToWindow()) {
                    // The scroll view is attached lazily here if mode 0 has not done it.
                    if (editor.scrollView == null) {
                        editor.attachScrollView();
                    }
                    // Scrolling needs a scroll view, a layout and positive heights for both views.
                    // Until all exist, hasPendingContent stays true and scheduleScroll is called
                    // again.
                    if (editor.scrollView == null || editor.getLayout() == null || editor.getHeight() <= 0 || editor.scrollView.getHeight() <= 0) {
                        editor.scheduleScroll();
                    }
                    else {
                        // Cleared only here, once a scroll can actually be applied.
                        editor.hasPendingContent = false;
                        if (editor.readOnly2) {
                            // Read-only content always starts at the top.
                            editor.scrollView.scrollTo(0, 0);
                        }
                        else if (editor.getSelectionEnd() == editor.length()) {
                            // With the caret at the end of the text, the view scrolls to the
                            // bottom. The target is editor height minus scroll view height plus
                            // its top and bottom padding, floored at 0. For example, 2400 - 1800 +
                            // 20 + 20 = 640, and a shorter editor gives 0. Any other caret
                            // position leaves the scroll offset unchanged.
                            editor.scrollView.scrollTo(0, Math.max(0, editor.getHeight() - editor.scrollView.getHeight() + editor.scrollView.getPaddingTop() + editor.scrollView.getPaddingBottom()));
                        }
                        editor.refreshSpans();
                    }
                }
                break;
        }
    }
}
