/*
 * A deferred keyboard action chosen by mode. Mode 0 shows the soft keyboard for the search field,
 * mode 1 opens the popup anchored to the AI menu button, and mode 2 and every other mode show it
 * for the AI input. The input method service comes from the application instance, not the view's
 * context.
 */
package app.editor;

import android.view.inputmethod.InputMethodManager;

import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.wm_Application;

public final class KeyboardShowRunnable implements Runnable {
    public final int mode;
    public final wm_KeyboardView keyboard;
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Mode 0 gives up unless the search container's visibility is 0, the search field
                // has focus, and the configuration's keyboard value is not 2.
                if (this.keyboard.searchContainer.getVisibility() != 0) {
                    break;
                }
                if (!this.keyboard.searchInput.isFocused()) {
                    break;
                }
                if (this.keyboard.getResources().getConfiguration().keyboard == 2) {
                    break;
                }
                final InputMethodManager inputMethodManager = (InputMethodManager)wm_Application.instance.getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(this.keyboard.searchInput, 0);
                    break;
                }
                break;
            }
            case 1: {
                this.keyboard.showPopup(this.keyboard.aiMenuButton);
                break;
            }
            case 2: {
                ((InputMethodManager)wm_Application.instance.getSystemService("input_method")).showSoftInput(this.keyboard.aiInput, 0);
                break;
            }
            default: {
                ((InputMethodManager)wm_Application.instance.getSystemService("input_method")).showSoftInput(this.keyboard.aiInput, 0);
                break;
            }
        }
    }

    public KeyboardShowRunnable(wm_KeyboardView keyboard, int mode) {
        this.mode = mode;
        this.keyboard = keyboard;
    }
}
