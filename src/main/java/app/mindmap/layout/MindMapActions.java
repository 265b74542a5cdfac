package app.mindmap.layout;

/**
 * Told by AiPopup which AI action the user picked: 0 extends the selected node, 1 writes an
 * article from the map.
 */
public interface MindMapActions {
    void onToolSelected(int type);
}
