/*
 * Links the keyboard's search field to the editor. A submitted query goes to the delegate's
 * insertText2, and every text change disables both search arrows.
 */
package app.editor;

import androidx.appcompat.widget.SearchView;

import co.renbevio.android.editor.wm_KeyboardView;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final wm_KeyboardView keyboard;
    @Override
    public final boolean onQueryTextSubmit(final String s) {
        if (this.keyboard.delegate != null && this.keyboard.delegate.get() != null) {
            ((EditorCallback)this.keyboard.delegate.get()).insertText2(s);
        }
        // Returning true marks the submit as handled, even when no delegate exists.
        return true;
    }
    
    @Override
    public final boolean onQueryTextChange(final String s) {
        this.keyboard.searchLeftButton.setEnabled(false);
        this.keyboard.searchRightButton.setEnabled(false);
        return true;
    }
    
    public SearchQueryListener(final wm_KeyboardView keyboard) {
        this.keyboard = keyboard;
    }
}
