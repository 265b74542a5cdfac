package app.ui2;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/**
 * Hands the soft keyboard height read from the window insets to the tablet editor, as
 * KeyboardHeightPopup does for the phone editor.
 */
public final class FileStore {
    public final wm_Tablet_MainActivity activity;

    public FileStore(wm_Tablet_MainActivity activity) {
        this.activity = activity;
    }

    public final void update(int height, boolean hardKeyboard) {
        TabletEditorFragment fragment = activity.editorFragment;
        if (fragment != null && fragment.isAdded()) {
            fragment.restoreKeyboardState(height, hardKeyboard, activity.keyboardView.hasFocus());
        }
    }
}
