/*
 * Callbacks for loaded results: a title/artist/path triple, a single path, a path with its tokens,
 * and plain text.
 */
package app.editor;

import java.util.ArrayList;

public interface ResultListener {
    void onTriple(String title, String artist, String path);
    void onNameLoaded(String path);
    void onNamesLoaded(String path, ArrayList<String> tokens);
    void onText(String text);
}
