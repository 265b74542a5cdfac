package app.editor;

/**
 * Delegate of the keyboard bar (wm_KeyboardView): void methods issue commands and boolean methods
 * report state for the bar's buttons. Implemented by the phone editor screen and the tablet main
 * screen.
 */
public interface EditorCallback {
    // search bar: previous match, next match, query typed
    void appendText(String text);

    void copyText(String text);

    void insertText2(String text);

    // undo bar: open, step back, step forward, close
    void onNoteAdded();

    void saveAsync();

    void clearFormatting();

    void restoreEditorKeyboard();

    // search bar closed, search bar opened
    void hideFootnote();

    void focusActiveEditor();

    // style button, format button, style panel item
    void switchToEditorTab();

    void switchToContentTab();

    void onToolbarAction(int action);

    // cursor left and right
    void undo();

    void onRedo();

    // list indent and outdent
    void expandSelection();

    void continueList();

    // image menu: camera, picture library, link, footnote, table
    void openCamera();

    void pickImage();

    void onUndo();

    void addFootnote();

    void insertTable();

    // AI row: hide the soft keyboard, send a request
    void markKeyboardHidePending();

    void onEditorSaveInput(String text, String type, String extra);

    // AI menu: run the action on the selection or the whole text
    void wrapSelection(String action);

    // undo bar arrows
    boolean isComposing();

    boolean isEditable();

    // cursor arrows
    boolean canRedo();

    boolean isAutoCorrecting();

    // picture button disabled
    boolean hasSelection();

    // indent and outdent buttons shown
    boolean canDeleteBackward();

    boolean isAutoCapitalizing();

    // AI menu shows the short list
    boolean isInputActive();
}
