/*
 * Text-range operations an editor target provides: clearing, inserting, deleting, reading and
 * replacing.
 */
package app.editor;

public interface TextEditorOps {

    void clear2();
    void insertAt(int position, int cursor);
    void deleteAt(int start, int end);
    String textBetween(int start, int end);
    boolean replaceRange(int start, int end, String text);
}
