package app.mindmap.layout;

/**
 * The screen showing a mind map. wm_MindMapView asks it to change the sheet, which the editor
 * then parses again and hands back through wm_MindMapView.onNodeUpdated.
 */
public interface MindMapListener {
    /**
     * Adds a list item with text after the item at start whose block key is id.
     */
    void insertSibling(int start, String text, String id, int position);

    /**
     * Adds a list item with text under the heading or item at start whose block key is parentId.
     */
    void insertChild(String text, String parentId, int start, int position, boolean makeParent);

    /**
     * Replaces the text of the line at start whose block key is id.
     */
    void onConnectorUpdated(int start, String text, String id, int end);

    /**
     * Folds or unfolds the item at start whose block key is id.
     */
    void updateSpanText(int start, int end, String id);

    /**
     * Deletes the item at start whose block key is id, with the items under it.
     */
    void removeBlockStyle(int start, int end, String id);

    /**
     * Keeps the AI result of the label key.
     */
    void onStickyTap(String key);

    /**
     * Runs the AI again for the label key.
     */
    void onItemTap(String key);

    void showMessage(int resId);

    /**
     * Undoes the sheet's last change (Ctrl+Z in the map), as the keyboard bar's undo does.
     */
    void saveAsync();

    void redo();

    void onEditStarted();

    /**
     * The node editor's selection changed, so the cursor buttons may change.
     */
    void refreshView();

    void onNodeSelected(Connector node);
}
