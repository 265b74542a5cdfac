/*
 * Renders HTML for image export. Instead of copying images into a cache, it registers each image
 * file in the owning ImageExporter's htmlResources map under a numbered name and returns a URL
 * built from that name.
 */
package app.export;

import android.net.Uri;
import android.text.TextUtils;

import app.sync.ResponseDispatcher;

import java.io.File;

public final class ImageExportRenderer extends HtmlRenderer {
    public final ResponseDispatcher owner2;

    public ImageExportRenderer(ResponseDispatcher responseDispatcher) {
        this.owner2 = responseDispatcher;
    }

    @Override
    public final String copyImageFile(File srcFile, String assetPath, String prefix) {
        ResponseDispatcher exporter = owner2;
        if (exporter != null) {
            ImageExporter imageExporter = (ImageExporter) exporter.target;
            // Only regular files are registered. A null dispatcher or a path that is not a file
            // returns an empty string, and renderBlock then drops the image.
            if (srcFile.isFile()) {
                // The extension comes from the file name, then from the prefix argument, and falls
                // back to jpg. sanitizeFormat also has jpg as its fallback.
                String format = ImageExporter.getExtension(srcFile.getName());
                if (TextUtils.isEmpty(format)) {
                    format = ImageExporter.getExtension(prefix);
                }
                String extension = ImageExporter.sanitizeFormat(TextUtils.isEmpty(format) ? "jpg" : format, "jpg");
                // getAndIncrement gives every image handled by one exporter a distinct number,
                // even across threads.
                String imageName = "export_image_" + imageExporter.imageCounter.getAndIncrement() + "." + extension;
                imageExporter.htmlResources.put(imageName, new ExportTarget(srcFile, null));
                // Uri.encode escapes the name so it is safe to place in the URL path.
                return "https://export-image.example/export-images/" + Uri.encode(imageName);
            }
        }
        return "";
    }
}
