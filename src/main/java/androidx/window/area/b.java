package androidx.window.area;

import co.renbevio.android.editor.wm_Editor;

/**
 * First step of wm_Editor.loadLargeText: shows the text up to the line end c; streamText then
 * appends the rest chunk by chunk while version d is still the one expected.
 */
public final class b implements Runnable {
    public final wm_Editor a;
    public final String b;
    public final int c;
    public final int d;

    public b(wm_Editor editor, String text, int chunkEnd, int version) {
        this.a = editor;
        this.b = text;
        this.c = chunkEnd;
        this.d = version;
    }

    @Override
    public final void run() {
        this.a.streamText(0, this.c, this.d, this.b);
    }
}
