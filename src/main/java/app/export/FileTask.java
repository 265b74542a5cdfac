/*
 * Finishes a PDF export in two steps selected by mode. Mode 0 waits for the file to have content,
 * adds page numbers to it and queues a new task on the "main" executor with mode 1. Mode 1, or any
 * other value, reports the result to the HtmlExporter, or null when the file is still empty.
 */
package app.export;

import android.os.SystemClock;

import java.io.File;

import app.sync.ExecutorUtil;

public final class FileTask implements Runnable {
    public final int mode;
    public final ExportCallback owner;
    public final File file;
    public final String result;

    public FileTask(ExportCallback owner, File file, String result, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.file = file;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
            int attempts = 0;
                File f1 = file;

                // Polls every 100 ms and gives up after 21 sleeps, about 2.1 seconds, if the file
                // is still empty.
                while (f1.length() == 0) {
                    SystemClock.sleep(100L);

                    if (++attempts > 20) {
                        break;
                    }

                    f1 = file;
                }

                if (f1.length() > 0) {
                    try {
                        // A failure while numbering pages is ignored, so the export still finishes
                        // with the file as it is.
                        new PdfPageNumbering().addPageNumbers(f1);
                    } catch (Exception e) {
                        // Do nothing.
                    }
                }

                ExecutorUtil.execute("main", new FileTask(owner, f1, result, 1));
            break;
            default:
                HtmlExporter exporter = owner.owner;
                if (file.length() == 0) exporter.finish(null);
                else exporter.finish(result);
                break;
        }
    }
}
