package androidx.navigation.ui;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ui2.FileStore;
import app.ui2.WindowInsetsHandler;

/**
 * Insets listener of the tablet main window: reports the soft keyboard height, as
 * wm_Tablet_MainActivity.updateImeInsets does, with the hardware-keyboard state read when the
 * handler was built.
 */
public final class ImeInsetsListener implements OnApplyWindowInsetsListener {
    public final WindowInsetsHandler handler;
    public final boolean hardKeyboard;

    public ImeInsetsListener(WindowInsetsHandler handler, boolean hardKeyboard) {
        this.handler = handler;
        this.hardKeyboard = hardKeyboard;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        int bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        // A visible IME that reports 0 height counts as 5, so a shown keyboard never reads as 0.
        if (insets.isVisible(WindowInsetsCompat.Type.ime()) && bottom == 0) {
            bottom = 5;
        }
        FileStore store = this.handler.store;
        if (store != null) {
            store.update(Math.max(0, bottom), this.hardKeyboard);
        }
        // The window still lays itself out with the insets as usual.
        return ViewCompat.onApplyWindowInsets(view, insets);
    }
}
