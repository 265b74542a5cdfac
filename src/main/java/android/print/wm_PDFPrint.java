/*
 * Drives a PrintDocumentAdapter through onStart, onLayout and onWrite so the printed document
 * lands in the given file, then reports through CallbackPrint. The file is opened only after
 * layout finishes. Each ending path (open error, layout or write failure, or cancellation) calls
 * onFinish and then exactly one callback method.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

/**
 * Prints a PrintDocumentAdapter (a WebView's) straight into a PDF file, without the system print
 * dialog: it lays the document out with the given attributes, then writes all pages into the file.
 * Kept in android.print beside the adapter's result callbacks.
 */
public final class wm_PDFPrint {

    /** Told when the file is written (with its path) or when printing fails. */
    public interface CallbackPrint {
        void success(String path);

        void failure();
    }

    public final void print(final PrintAttributes attributes, final PrintDocumentAdapter adapter, final File file, final CallbackPrint callback) {
        adapter.onStart();
        // The null cancellation signal means nothing here can cancel the layout, so
        // onLayoutCancelled comes only from the adapter itself.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor descriptor;
                try {
                    // MODE_TRUNCATE empties an existing file, so a longer older PDF leaves no
                    // trailing bytes after the new one.
                    descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (Exception e) {
                    Log.e("wm_PDFPrint", "Unable to open " + file, e);
                    // onFinish still runs here to pair with the earlier onStart, even though
                    // nothing was written.
                    adapter.onFinish();
                    callback.failure();
                    return;
                }
                // A final copy is needed because the anonymous write callback captures it.
                final ParcelFileDescriptor output = descriptor;
                // The signal is not kept anywhere, so the write is never cancelled from this
                // class.
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // The descriptor is closed before the path is reported, so the caller gets
                        // a finished file.
                        close(output);
                        adapter.onFinish();
                        callback.success(file.getAbsolutePath());
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Log.e("wm_PDFPrint", "Write failed: " + error);
                        close(output);
                        adapter.onFinish();
                        callback.failure();
                    }

                    @Override
                    public void onWriteCancelled() {
                        close(output);
                        adapter.onFinish();
                        callback.failure();
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e("wm_PDFPrint", "Layout failed: " + error);
                adapter.onFinish();
                callback.failure();
            }

            @Override
            public void onLayoutCancelled() {
                adapter.onFinish();
                callback.failure();
            }
        }, null);
    }

    /**
     * Close errors are ignored; the outcome already chosen is reported as it stands.
     */
    static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (Exception ignored) {
        }
    }
}
