/*
 * Runnable carrying one int offset. Modes 0, 1 and 2 each collapse the selection onto that offset.
 * Any other mode passes it to applyHeading instead.
 */
package app.editor;

import co.renbevio.android.editor.wm_Editor;

public final class EditorLineRunnable implements Runnable {
    public final int mode;
    public final wm_Editor editor;
    public final int line;

    public EditorLineRunnable(wm_Editor editor, int line, int mode) {
        this.mode = mode;
        this.editor = editor;
        this.line = line;
    }

    @Override
    public final void run() {
        wm_Editor editor = this.editor;
        int line = this.line;
        switch (this.mode) {
            case 0:
                int i = wm_Editor.DEFAULT_FLAGS;
                editor.setSafeSelection(line, line);
                break;
            case 1:
                int i2 = wm_Editor.DEFAULT_FLAGS;
                editor.setSafeSelection(line, line);
                break;
            case 2:
                int i3 = wm_Editor.DEFAULT_FLAGS;
                editor.setSafeSelection(line, line);
                break;
            default:
                int i4 = wm_Editor.DEFAULT_FLAGS;
                // Only values outside 0 to 2 reach applyHeading.
                editor.applyHeading(line);
                break;
        }
    }
}
