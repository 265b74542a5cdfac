/*
 * Receives the result of a script check run in a WebView and decides whether printing can start.
 * Any value other than "true", ignoring case, schedules an EditorInfoRunnable on the view 50 ms
 * later to check again, as long as delayMs is below 2400. Once the value is "true", or delayMs has
 * reached that limit, onDone runs.
 */
package app.export;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.ui.EditorInfoRunnable;

public final class ScriptReadyCallback implements ValueCallback {
    public final PrintTask onDone;
    public final int delayMs;
    public final HtmlExporter editor;
    public final WebView view;

    public ScriptReadyCallback(final HtmlExporter editor, final int delayMs, final PrintTask onDone, final WebView view) {
        this.editor = editor;
        this.delayMs = delayMs;
        this.onDone = onDone;
        this.view = view;
    }

    @Override
    public final void onReceiveValue(final Object value) {
        // A null value also fails the equalsIgnoreCase test, so it counts as not ready.
        if (!"true".equalsIgnoreCase((String) value) && (delayMs < 2400)) {
            WebView v = view;
            v.postDelayed(new EditorInfoRunnable(editor, v, delayMs, onDone, 1), 50L);
        } else {
            onDone.run();
        }
    }
}
