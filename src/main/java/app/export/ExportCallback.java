/*
 * Receives the outcome of a PDF print into file: a failure finishes the owning HtmlExporter with
 * null at once, while a success runs a FileTask through ExecutorUtil, which adds page numbers
 * before finishing.
 */
package app.export;

import android.print.wm_PDFPrint;

import java.io.File;

import app.sync.ExecutorUtil;

public final class ExportCallback implements wm_PDFPrint.CallbackPrint {
    public final HtmlExporter owner;
    public final File file;

    public ExportCallback(final HtmlExporter owner, final File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public final void failure() {
        owner.finish(null);
    }

    @Override
    public final void success(final String result) {
        ExecutorUtil.execute(null, new FileTask(this, file, result, 0));
    }
}
