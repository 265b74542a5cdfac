package app.editor;

import co.renbevio.android.editor.wm_Editor;

/**
 * Next step of a large text load: appends text[offset, end) through wm_Editor.streamText, which
 * posts the step after it while version is still the one expected.
 */
public final class AppendStep implements Runnable {
    public final wm_Editor editor;
    public final String text;
    public final int offset;
    public final int end;
    public final int version;

    public AppendStep(wm_Editor editor, String text, int offset, int end, int version) {
        this.editor = editor;
        this.text = text;
        this.offset = offset;
        this.end = end;
        this.version = version;
    }

    @Override
    public final void run() {
        editor.streamText(offset, end, version, text);
    }
}
