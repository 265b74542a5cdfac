/*
 * Installs a window-insets listener on the main activity's decor view when constructed.
 */
package app.ui2;

import android.content.res.Configuration;

import androidx.core.view.ViewCompat;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;


public final class WindowInsetsHandler {

    public final wm_Tablet_MainActivity activity;
    public FileStore store;

    public WindowInsetsHandler(wm_Tablet_MainActivity activity) {
        this.activity = activity;
        // The hardware keyboard state is read once, at construction, and passed to the listener.
        boolean hadHardwareKeyboardAttached = activity.getResources().getConfiguration().keyboard
                == Configuration.KEYBOARD_QWERTY;
        ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(),
                new androidx.navigation.ui.ImeInsetsListener(this, hadHardwareKeyboardAttached));
    }
}
