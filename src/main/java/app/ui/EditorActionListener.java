package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import co.renbevio.android.editor.wm_KeyboardView;

/**
 * Handles the IME action of an input field.
 *
 * Modes:
 *   0 — TagDialogFragment: saves the edit when saving is enabled.
 *   1 — wm_KeyboardView: sends the AI message on "done" or Enter.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final Object target;

    public EditorActionListener(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent event) {
        switch (this.mode) {
            case 0: {
                final TagDialogFragment frag = (TagDialogFragment)this.target;
                // When saving is disabled the action is still consumed by returning true, so no
                // default IME handling follows.
                if (frag.saveButton.isEnabled()) {
                    frag.saveEdit();
                }
                return true;
            }
            default: {
                final wm_KeyboardView s = (wm_KeyboardView)this.target;
                // 6 is IME_ACTION_DONE, 66 is KEYCODE_ENTER
                if (actionId != 6) {
                    if (event == null || event.getKeyCode() != 66) {
                        return false;
                    }
                }
                s.sendAiMessage();
                return true;
            }
        }
    }
}
