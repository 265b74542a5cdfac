/*
 * Two-step runnable that prints a WebView into a PDF file. Step 0, made by the two-argument
 * constructor, asks the page for its scroll height and passes the answer to a ScriptResultCallback
 * of kind 1. That callback sizes the view and posts a step-1 task. Step 1 builds A4 print
 * attributes and prints the WebView's print adapter into a uniquely named PDF in the public
 * Documents folder, reporting through an ExportCallback.
 */
package app.export;

import android.os.Environment;
import android.print.PrintAttributes;
import android.print.wm_PDFPrint;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.File;

import app.sync.DisplayUtils;
import app.sync.FileCache;
import app.webview.client.DispatchingWebViewClient;

public final class PrintTask implements Runnable {
    public final int step;
    public final DispatchingWebViewClient owner;
    public final WebView webView;

    public PrintTask(DispatchingWebViewClient owner, WebView webView) {
        step = 0;
        this.owner = owner;
        this.webView = webView;
    }

    /**
     * The int argument only selects step 1; its value is not stored.
     */
    public PrintTask(DispatchingWebViewClient owner, WebView webView, int ignored) {
        step = 1;
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0: {
                // Math.max covers pages where either the body or the document element reports the
                // larger height.
                webView.evaluateJavascript("Math.max(document.body.scrollHeight,document.documentElement.scrollHeight)", new ScriptResultCallback(owner, webView, 1));
                return;
            }
            default: {
                // owner.obj is cast to WebViewHtmlRenderer here and to HtmlExporter below, so the
                // object must be both.
                WebViewHtmlRenderer exporter = (WebViewHtmlRenderer) owner.obj;
                // The page is A4 at 600 dpi. Margins are in mils (thousandths of an inch), so 60
                // is about 1.5 mm and the bottom 40 about 1 mm.
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution(
                                "pdf", "pdf", 600, 600))
                        .setMinMargins(new PrintAttributes.Margins(
                                60, 60, 60, 40))
                        .build();
                wm_PDFPrint printer = new wm_PDFPrint();
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS);
                // Creates the Documents folder if it is missing, before the output file is placed
                // in it.
                if (!dir.exists()) dir.mkdirs();
                String nameBase;
                // The exporter's file name is used when it is not empty; otherwise a default name
                // is used. Notes becomes Notes.pdf before the name is sanitised.
                if (!TextUtils.isEmpty(((HtmlExporter) exporter).getFileName())) {
                    nameBase = ((HtmlExporter) exporter).getFileName();
                } else {
                    nameBase = DisplayUtils.defaultFileName();
                }
                String fileName = FileCache.sanitizeFileName(nameBase + ".pdf");
                File outFile = FileCache.uniqueFile(new File(dir, fileName), "(", ")");
                String jobName = DisplayUtils.printJobName();
                printer.print(attributes, webView.createPrintDocumentAdapter(jobName),
                        outFile, new ExportCallback((HtmlExporter) exporter, outFile));
                return;
            }
        }
    }
}
