package app.sync;

import java.io.File;

/**
 * One size of an image to write: the target file, its width and height, the JPEG quality,
 * whether it is cut to a square, and whether the original is copied as it is instead.
 */
public final class SpannedText {
    public final File target;
    public final int width;
    public final int height;
    public final int quality;
    public final boolean square;
    public final boolean copyOriginal;

    public SpannedText(File target, int width, int height, int quality, boolean square, boolean copyOriginal) {
        this.target = target;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.square = square;
        this.copyOriginal = copyOriginal;
    }
}
