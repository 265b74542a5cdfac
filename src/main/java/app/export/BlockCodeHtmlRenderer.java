/*
 * Specialises the HTML renderer for rendering into a string. It turns comment text on, wraps code
 * blocks in pre and blockcode tags, adds a showingsize attribute to images, and copies images into
 * the file cache under an img_ name without adding them to tempFiles. renderToString runs a whole
 * export through beginExport and then returns the contents of the output buffer.
 */
package app.export;

import android.text.TextUtils;

import app.apiclient.StringUtils;
import app.sync.Database;
import app.sync.FileCache;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import app.sync.FileCopier;

public class BlockCodeHtmlRenderer extends HtmlRenderer {

    @Override
    public void writeHeaderText(String s) {
        // Only non-empty header text closes a paragraph; null and empty strings append nothing.
        if (s != null && !TextUtils.isEmpty(s))
            output.append("</p>");
    }

    @Override
    public void writeLink(String className, boolean isLastChild) {
        // A paragraph opens only when a class name is given; isLastChild has no effect here.
        if (!TextUtils.isEmpty(className))
            output.append("<p>");
    }

    @Override
    public final boolean showsComments() {
        return true;
    }

    @Override
    public final void writeRichText(String body, String paragraphClass, boolean subId, boolean invokeNextOnNotHandled, boolean clientArg, boolean eventId, boolean surfaceEnabled, boolean showedViewPresent, boolean extraEnabled, boolean fragmentTypeUnsupported) {
        // The last flag is dropped and the rest are forwarded in order. Because showsComments
        // returns true here, writeText never skips text that has surfaceEnabled set.
        writeText(body, paragraphClass, subId, invokeNextOnNotHandled, clientArg, eventId, surfaceEnabled, showedViewPresent, extraEnabled);
    }

    @Override
    public final String codeBlockStart() {
        return "<pre><blockcode>";
    }

    @Override
    public final String codeBlockEnd() {
        return "</blockcode></pre>";
    }

    @Override
    public final String imageSizeAttribute(String paragraphClass) {
        StringBuilder builder = new StringBuilder("showingsize=\"");
        String name = Database.name;
        // A null class is passed on as an empty string, so the attribute value is empty rather
        // than the text null.
        return StringUtils.buildString(builder, paragraphClass != null ? paragraphClass : "", "\"");
    }

    @Override
    public final String copyImageFile(File srcFile, String assetPath, String prefix) {
        // The cache name is built with StringUtils.prefix from img_ and the asset path. An
        // existing file under that name is reused without copying, so two images with the same
        // path share one copy.
        File cacheFile = new File(FileCache.getCacheDirectory(), StringUtils.prefix("img_", assetPath));
        if (!cacheFile.exists()) {
            try {
                FileCopier.copy(srcFile, cacheFile);
                cacheFile.setLastModified(new Date().getTime());
            } catch (IOException ignored) {
                // A failed copy returns an empty path, and renderBlock then writes no img tag for
                // this image.
                return "";
            }
        }
        // The base class adds its copy to tempFiles, but this override does not, so this copy
        // stays in the cache after the export ends.
        return "file://" + cacheFile.getAbsolutePath();
    }

    @Override
    public final boolean isStringMode() {
        return true;
    }

    public final String renderToString(String text) {
        beginExport(text, "", null);
        return output.toString();
    }
}
