/*
 * Runs one deferred action on a TabletEditorFragment, picked by the mode fixed at construction.
 * Mode 0 calls finishSuspend, mode 1 moves focus into the editor in read-only mode with the soft
 * keyboard kept down, and mode 2 lays out the footnote panel. Any other mode asks for delayed
 * focus on the footnote editor.
 */
package app.ui2;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class FragmentTask implements Runnable {
    
    public final int mode;
    public final TabletEditorFragment fragment;
    
    public FragmentTask(TabletEditorFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        switch (this.mode) {
            case 0: this.fragment.finishSuspend(); return;
            case 1: TabletEditorFragment fragment = this.fragment;
        // Does nothing unless the fragment is read-only and still added, because requireActivity
        // throws on a detached fragment.
        if (fragment.readonlyMode && fragment.isAdded()) {
            final View currentFocus = fragment.requireActivity().getCurrentFocus();
            final InputMethodManager inputMethodManager = (InputMethodManager)fragment.requireActivity().getSystemService("input_method");
            if (currentFocus != null) {
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                currentFocus.clearFocus();
            }
            // Show-on-focus is switched off before requestFocus, so the editor can take focus
            // without the keyboard coming back up.
            fragment.editor.setShowSoftInputOnFocus(false);
            fragment.editor.requestFocus();
            fragment.restoreKeyboardState(fragment.keyboardOffset, true, false);
        }
        return;
            case 2: this.fragment.layoutFootnotePanel(); return;
        }
        TabletEditorFragment fragment2 = this.fragment;
        fragment2.focusViewDelayed(fragment2.footnoteEditor);
    }
}
