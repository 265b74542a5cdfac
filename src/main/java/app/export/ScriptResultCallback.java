/*
 * Receives JavaScript results from the export WebView and moves the PDF print flow forward. Kind 0
 * first checks whether the exporter's page has started. If so, it asks the page whether it is
 * ready and hands a step-0 PrintTask to a ScriptReadyCallback; if not, it runs that task at once.
 * Any other kind reads the scroll height from the result, lays the renderer's WebView out at 697
 * pixels wide by that height, and posts the step-1 PrintTask that prints it.
 */
package app.export;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.sync.Database;
import app.webview.client.DispatchingWebViewClient;

public final class ScriptResultCallback implements ValueCallback<String> {

    public final int kind;
    public final DispatchingWebViewClient owner;
    public final WebView webView;

    public ScriptResultCallback(DispatchingWebViewClient owner, WebView webView, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(String value) {
        String html = value;
        switch (this.kind) {
            case 0: {
                WebViewHtmlRenderer renderer = (WebViewHtmlRenderer) this.owner.obj;
                PrintTask printTask = new PrintTask(this.owner, this.webView);
                HtmlExporter exportWebView = (HtmlExporter) renderer;
                if (exportWebView.pageStarted) {
                    // The script returns true when the body marks its footnotes ready, or when
                    // there is neither a stage attribute nor a footnote section, meaning nothing
                    // is left to wait for.
                    this.webView.evaluateJavascript("(function(){var body=document.body,stage=body?body.getAttribute('data-renbevio-pdf-stage'):null,footnoteReady=body&&body.getAttribute('data-renbevio-pdf-footnotes')==='ready',hasFootnotes=!!document.querySelector('section.footnotes');return footnoteReady||(!stage&&!hasFootnotes);})()", new ScriptReadyCallback(exportWebView, 0, printTask, this.webView));
                    return;
                }
                printTask.run();
                return;
            }
            default: {
                WebViewHtmlRenderer renderer = (WebViewHtmlRenderer) this.owner.obj;
                String name = Database.name;
                int scrollHeight = 0;
                try {
                    // evaluateJavascript delivers a number as a string. A null or non-numeric
                    // result leaves 0, and the WebView's own content height then takes over
                    // through Math.max.
                    scrollHeight = Integer.parseInt(html);
                } catch (Exception e) {
                }
                int contentHeight = Math.max(scrollHeight, this.webView.getContentHeight());
                WebView rendererView = renderer.webView;
                // Lay the export view out at a fixed width with a bounded height before printing
                int height = Math.max(1, Math.min(contentHeight, 50000));
                rendererView.setLayoutParams(new FrameLayout.LayoutParams(697, height));
                rendererView.layout(0, 0, 697, height);
                // Posting to the renderer's view runs the print step on a later pass of the
                // message queue, after this layout call.
                rendererView.post(new PrintTask(this.owner, this.webView, height));
                return;
            }
        }
    }
}
