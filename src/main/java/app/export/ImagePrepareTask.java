/*
 * Background job that prepares image export around a stamp file. It prunes old caches next to the
 * stamp file, prepares the asset cache, and writes the data JSON for the image list. On success it
 * records the cache directory and gives the stamp file a fresh modification time. Mode 0 passes
 * false to prepareAssetCache and any other mode passes true. Both paths post an ExportCheckTask to
 * the main handler with the request id, the success flag and 0 or 1, even when the file is null or
 * a step throws.
 */
package app.export;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public final class ImagePrepareTask implements Runnable {
    public final int mode;
    public final ImageExporter exporter;
    public final File file;
    /**
     * Passed to writeDataJson as it is.
     */
    public final ArrayList images;
    public final int requestId;

    public ImagePrepareTask(ImageExporter imageExporter, File stampFile, ArrayList imagePaths, int id, int mode) {
        this.mode = mode;
        this.exporter = imageExporter;
        this.file = stampFile;
        this.images = imagePaths;
        this.requestId = id;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ImageExporter imageExporter = this.exporter;
                File file = this.file;
                ArrayList list = this.images;
                int id = this.requestId;
                boolean stampResult = false;
                // A null stamp file skips all the work and reports failure.
                if (file != null) {
                    try {
                        ImageExporter.pruneOldCaches(file);
                        File cacheDir = imageExporter.prepareAssetCache(false);
                        // assetCacheDir and the stamp time change only when both the cache and the
                        // JSON succeed, so a failed attempt leaves the earlier cache directory in
                        // place.
                        if (cacheDir != null && imageExporter.writeDataJson(file, list)) {
                            imageExporter.assetCacheDir = cacheDir;
                            file.setLastModified(System.currentTimeMillis());
                            stampResult = true;
                        }
                    } catch (Throwable th2) {
                        // Catching Throwable turns errors into a logged failure, so the result is
                        // still posted afterwards.
                        Log.e("RenbevioExportImage", "Failed to prepare image-export WebView", th2);
                    }
                }
                // The trailing 0 tells the check task the result came from this branch; the other
                // branch passes 1.
                imageExporter.mainHandler.post(new ExportCheckTask(imageExporter, id, stampResult, 0));
                return;
            }
            default: {
                ImageExporter imageExporter = this.exporter;
                File file = this.file;
                ArrayList list = this.images;
                int id = this.requestId;
                boolean asyncResult = false;
                if (file != null) {
                    try {
                        ImageExporter.pruneOldCaches(file);
                        File cacheDir = imageExporter.prepareAssetCache(true);
                        if (cacheDir != null && imageExporter.writeDataJson(file, list)) {
                            imageExporter.assetCacheDir = cacheDir;
                            file.setLastModified(System.currentTimeMillis());
                            asyncResult = true;
                        }
                    } catch (Throwable th2) {
                        // Same steps as mode 0, but the asset cache is prepared with true and a
                        // failure is logged as a rebuild.
                        Log.e("RenbevioExportImage", "Failed to rebuild image-export WebView", th2);
                    }
                }
                imageExporter.mainHandler.post(new ExportCheckTask(imageExporter, id, asyncResult, 1));
                return;
            }
        }
    }
}
