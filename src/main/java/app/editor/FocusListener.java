/*
 * A focus-change handler whose mode picks the target. Mode 0 passes the new focus state to the
 * editor's listener, and any other mode makes the keyboard view recompute its input height.
 */
package app.editor;

import android.view.View;

import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_KeyboardView;

public final class FocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final View view;
    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        switch (this.mode) {
            case 0: {
                final wm_Editor editor = (wm_Editor) this.view;
                // Both the reference and its target are checked, and the change is ignored when
                // either is null. hideKeyboard runs before setLoading.
                if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                    ((EditorListener)editor.listenerRef.get()).hideKeyboard();
                    ((EditorListener)editor.listenerRef.get()).setLoading(hasFocus);
                    break;
                }
                break;
            }
            default: {
                final wm_KeyboardView keyboardView = (wm_KeyboardView) this.view;
                keyboardView.update_input_height();
                break;
            }
        }
    }

    public FocusListener(final View view, final int mode) {
        this.mode = mode;
        this.view = view;
    }
}
