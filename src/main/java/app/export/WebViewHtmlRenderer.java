/*
 * HTML renderer tied to a WebView. When saveFile completes the document, onHtmlComplete hands it
 * to ExecutorUtil under the main key as an ExportRunnable. finish later deletes the cached image
 * copies, reports the result to the callback and removes this renderer from the registry.
 */
package app.export;

import android.webkit.WebView;

import java.io.File;
import java.lang.ref.Reference;
import java.util.ArrayList;

import app.sync.ExportRunnable;
import app.sync.ExecutorUtil;
import app.ui.JsResultDispatcher;

public abstract class WebViewHtmlRenderer extends HtmlRenderer {

    public final WebView webView;

    public WebViewHtmlRenderer(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onHtmlComplete(String str) {
        ExecutorUtil.execute2("main", new ExportRunnable(10, this, str));
    }

    @Override
    public final boolean isDetachable() {
        return false;
    }

    public final void finish(String result) {
        // Cache copies are deleted before the callback fires, so none remain when a listener runs.
        // Clearing the list means a second finish has nothing left to delete.
        ArrayList<File> arrayList = this.tempFiles;
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            File file = arrayList.get(i);
            i++;
            file.delete();
        }
        arrayList.clear();
        JsResultDispatcher jsResultDispatcher = this.callback;
        if (jsResultDispatcher != null) {
            // A null result is dispatched as failure; any string, even an empty one, is dispatched
            // as success.
            if (result != null) {
                jsResultDispatcher.dispatch(result, true);
            } else {
                jsResultDispatcher.dispatch(null, false);
            }
        }
        Reference owner = this.owner;
        // The registry is reached through a reference that may already be cleared. Removing this
        // renderer drops the registry's hold on it.
        if (owner != null && owner.get() != null) {
            ((RendererRegistry) this.owner.get()).renderers.remove(this);
        }
    }
}
