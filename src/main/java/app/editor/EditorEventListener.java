/*
 * Callbacks for name and name-list updates, a title/artist/path triple, flag toggles, finishing
 * and dismissal.
 */
package app.editor;

import java.util.ArrayList;

public interface EditorEventListener {
    void onNameUpdated(String path);
    void onNamesUpdated(String path, ArrayList<String> tokens);
    void onTripleUpdated(String title, String artist, String path);
    void onFlagChanged(int flag, boolean enabled);
    void onFinished();
    void onDismissed();
}
