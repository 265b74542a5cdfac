/*
 * Acts on the button pressed in the large-image dialog. Choices 1 and 3 first store the image type
 * setting. Choices 0 and 1 then insert the compressed file as a JPEG, and any other choice deletes
 * that file and inserts the original with its own extension and size.
 */
package app.sync;

import android.content.Context;
import android.content.DialogInterface;

import androidx.navigation.ui.c;

import java.io.File;

/**
 * The choice offered for a large image (AttachmentCache.promptCompress): 0 inserts the compressed
 * copy, 1 does so and compresses from now on, 2 inserts the original, 3 does so and keeps
 * originals from now on (the image type setting: 1 compress, -1 original, 0 ask).
 */
public final class SaveChoiceListener implements DialogInterface.OnClickListener {
    public final AttachmentCache cache;
    public final File compressed;
    public final int width;
    public final int height;
    public final boolean skipCheck;
    public final Context context;
    public final c callback;
    public final File original;
    public final String extension;
    /**
     * These holders are read only when the click comes, not when the listener is built.
     */
    public final IntRef originalWidth;
    public final IntRef originalHeight;

    public SaveChoiceListener(AttachmentCache cache, File compressed, int width, int height, boolean skipCheck, Context context,
            c callback, File original, String extension, IntRef originalWidth, IntRef originalHeight) {
        this.cache = cache;
        this.compressed = compressed;
        this.width = width;
        this.height = height;
        this.skipCheck = skipCheck;
        this.context = context;
        this.callback = callback;
        this.original = original;
        this.extension = extension;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 1) {
            DisplaySettings.getInstance().setImageType(1);
        } else if (which == 3) {
            DisplaySettings.getInstance().setImageType(-1);
        }
        // Any which other than 0 or 1, including 2 and 3, takes the original branch.
        if (which == 0 || which == 1) {
            cache.insertImage(compressed, "jpeg", width, height, skipCheck, true, context, callback);
        } else {
            // The compressed copy is dropped once the original is chosen, and the result of delete
            // is ignored.
            compressed.delete();
            cache.insertImage(original, extension, originalWidth.value, originalHeight.value, skipCheck, false, context, callback);
        }
    }
}
