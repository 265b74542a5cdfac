/*
 * A Runnable for the editor fragment that does one of two layout jobs, picked by kind. Kind 0
 * recomputes the width available to embedded content and reapplies the editor's spans. Any other
 * kind restores the keyboard state using a bottom padding.
 */
package app.ui2;

import app.markdown.Embed;
import app.sync.DisplayUtils;

import co.renbevio.android.editor.wm_Editor;

/**
 * Consolidated runnable for editor layout operations:
 * 1. Recalculates the available width and reapplies the editor spans
 * 2. Applies the bottom padding to the fragment
 */
public final class EditorLayoutTask implements Runnable {
    public final TabletEditorFragment fragment;
    /**
     * Holds whichever integer the constructor received: a total width for kind 0, a bottom padding
     * for other kinds.
     */
    public final int width;
    public final int kind;

    public EditorLayoutTask(TabletEditorFragment targetFragment, int paddingBottom, int type) {
        this.kind = type;
        this.fragment = targetFragment;
        this.width = paddingBottom;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                wm_Editor editor = fragment.editor;
                // Read-only editors are left untouched.
                if (!editor.readOnly) {
                    int paddingLeft = editor.getPaddingLeft();
                    int paddingRight = editor.getPaddingRight();
                    int padding = paddingLeft + paddingRight;

                    int widthTemp = this.width;
                    int scaledTableBorder = DisplayUtils.dpToPx(80, true);
                    // Example: a width of 1200 with left and right padding of 24 each, and 160
                    // returned for 80 dp, gives 1200 - 48 - 160 = 992.
                    int width = widthTemp - padding - scaledTableBorder;
                    // Embed.screenWidth is static, so every embed shares the value; reapplySpans
                    // follows so that existing spans pick it up.
                    Embed.screenWidth = width;
                    editor.reapplySpans();
                }
                break;
            }
            default: {
                int paddingBottom = this.width;
                fragment.restoreKeyboardState(paddingBottom, fragment.hardwareKeyboard, true);
                break;
            }
        }
    }
}
