package app.editor;

/**
 * Listener interface for keyboard height changes.
 */
public interface KeyboardHeightListener {
    /**
     * The height is never negative. isOpen carries the hardware-keyboard flag from
     * KeyboardHeightPopup.
     */
    void onHeightChanged(int height, boolean isOpen);
}
