package androidx.window.area;

import co.renbevio.android.editor.wm_Editor;

/**
 * First step of wm_Editor.loadLargeText: shows the text up to chunkEnd; streamText then
 * appends the rest chunk by chunk while version is still the one expected.
 */
public final class StreamTextRunnable implements Runnable {
    public final wm_Editor editor;
    public final String text;
    public final int chunkEnd;
    public final int version;

    public StreamTextRunnable(wm_Editor editor, String text, int chunkEnd, int version) {
        this.editor = editor;
        this.text = text;
        this.chunkEnd = chunkEnd;
        this.version = version;
    }

    @Override
    public final void run() {
        this.editor.streamText(0, this.chunkEnd, this.version, this.text);
    }
}
