package app.editor;

import co.renbevio.android.editor.wm_Editor;

/**
 * Repeats wm_Editor.insertListItem with the same arguments once the collapsed list it targets has
 * been expanded.
 */
public final class InsertListItemTask implements Runnable {
    public final wm_Editor editor;
    public final String itemText;
    public final String blockKey;
    public final int position;
    public final int mode;

    public InsertListItemTask(wm_Editor editor, String itemText, String blockKey, int position, int mode) {
        this.editor = editor;
        this.itemText = itemText;
        this.blockKey = blockKey;
        this.position = position;
        this.mode = mode;
    }

    @Override
    public final void run() {
        editor.insertListItem(position, itemText, blockKey, mode);
    }
}
