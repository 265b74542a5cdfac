package app.mindmap.layout;

/**
 * Told by StylePopup which layout style the user picked.
 */
public interface MindMapCallbacks {
    void onMindMapStyleSelected(int style);
}
