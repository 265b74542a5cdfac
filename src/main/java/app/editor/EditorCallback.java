package app.editor;

/**
 * Editor contract: void methods issue commands and boolean methods report state. notifyChanged is
 * the one command that also returns a result.
 */
public interface EditorCallback {
    void appendText(String text);

    void clearComposing();

    void clearFormatting();

    void clearSelection();

    void commitText();

    void copyText(String text);

    void cursorToEnd();

    void cursorToStart();

    void hide();

    void insertText2(String text);

    boolean isAutoCapitalizing();

    boolean isAutoCorrecting();

    boolean isComposing();

    boolean isEditable();

    boolean isLocked();

    boolean isSelecting();

    boolean isVisible();

    void lock();

    boolean notifyChanged();

    void redo();

    void refreshView();

    void replaceWord(String target, String replacement, String source);

    void resetView();

    void scrollToCursor();

    void selectAll();

    void setCursorPosition(int position);

    void setPreviewText(String text);

    void show();

    void showKeyboard();

    void toggleMode();

    void undo();

    void unlock();
}
