/*
 * Static image helpers: EXIF rotation, size reading, format sniffing from leading bytes, square
 * cropping, thumbnails, JPEG output and QR drawing. compressToJpeg decodes a file, passes it
 * through rotateByExif and then scales or flattens it before encoding. readImageSize swaps width
 * and height for the same quarter-turn orientations that rotateByExif rotates. Undecodable files,
 * unreadable EXIF and encoder errors come back as false, null or the unchanged input.
 */
package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public abstract class BitmapUtil {
    /**
     * Reads the Orientation tag, which defaults to 1, and maps 6, 3 and 8 to rotations of 90, 180
     * and 270 degrees; any other value, or any exception while reading, returns bm unchanged. A
     * rotation yields a new filtered bitmap and leaves bm unrecycled, so the caller still owns it.
     */
    public static Bitmap rotateByExif(File path, Bitmap bm) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt("Orientation", 1);
            int rotate = 0;
            if (orientation == 6) {
                rotate = 90;
            } else if (orientation == 3) {
                rotate = 180;
            } else if (orientation == 8) {
                rotate = 270;
            }
            if (rotate > 0) {
                Matrix mat = new Matrix();
                mat.setRotate(rotate);
                return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
            }
            return bm;
        } catch (Exception e) {
            return bm;
        }
    }

    /**
     * The square's side is the shorter dimension, offset by half the difference along the longer
     * one: 400x300 gives a 300 square at left 50, and 300x400 gives one at top 50.
     */
    public static Bitmap cropToSquare(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int left = 0;
        int top;
        int size;
        if (width > height) {
            size = source.getHeight();
            left = (source.getWidth() - source.getHeight()) / 2;
            top = 0;
        } else {
            size = source.getWidth();
            top = (source.getHeight() - source.getWidth()) / 2;
        }
        return Bitmap.createBitmap(source, left, top, size, size);
    }

    /**
     * Writes a JPEG at quality 90 sized exactly targetWidth by targetHeight, whatever the source
     * aspect ratio. It returns false when decoding fails or the output step throws, and true
     * otherwise.
     */
    public static boolean compressToJpeg(File originalFile, File compressedFile, int targetWidth, int targetHeight, int backgroundColor) {
        Bitmap original = BitmapFactory.decodeFile(originalFile.getAbsolutePath());
        if (original == null) {
            return false;
        }

        original = rotateByExif(originalFile, original);

        try (FileOutputStream out = new FileOutputStream(compressedFile)) {
            // JPEG has no alpha channel, so a bitmap with alpha is drawn over backgroundColor and
            // its transparent areas come out in that color.
            if (original.hasAlpha()) {
                Bitmap flattened = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(flattened);
                canvas.drawColor(backgroundColor);
                canvas.drawBitmap(original, new Rect(0, 0, original.getWidth(), original.getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);
                original = flattened;
            } else {
                original = Bitmap.createScaledBitmap(original, targetWidth, targetHeight, true);
            }
            original.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean readImageSize(File imageFile, IntRef outWidth, IntRef outHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile allocates no pixels and only fills outWidth and
        // outHeight. These are -1 when the file can't be decoded, and the final check turns that
        // into false.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        outWidth.value = options.outWidth;
        outHeight.value = options.outHeight;
        try {
            int orientation = new ExifInterface(imageFile).getAttributeInt("Orientation", 1);
            // These are the quarter turns, so a stored 4000x3000 image is reported as 3000x4000;
            // an IOException keeps the unswapped size.
            if (orientation == 6 || orientation == 8) {
                int temp = outWidth.value;
                outWidth.value = outHeight.value;
                outHeight.value = temp;
            }
        } catch (IOException e) {
        }
        if (outWidth.value <= 0 || outHeight.value <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns gif, jpeg, png, bmp or riff for the matching leading-byte signature. It returns null
     * for a missing file, one shorter than 8 bytes, or no match; riff covers any file starting
     * with that tag.
     */
    public static String detectImageType(File imageFile) {
        if (imageFile.exists() && imageFile.length() >= 8) {
            byte[] buffer = new byte[8];
            try {
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(imageFile));
                is.read(buffer, 0, buffer.length);
                is.close();
            } catch (Exception e) {
            }
            char[] head = new char[8];
            for (int i = 0; i < head.length; i++) {
                // Masking with 255 keeps each byte in 0..255, so the comparisons below with values
                // above 127 can match; a plain cast of a negative byte gives a char near 0xFFFF.
                head[i] = (char) (buffer[i] & 255);
            }
            if (head[0] == 'G' && head[1] == 'I' && head[2] == 'F') {
                return "gif";
            }
            if (head[0] == 255 && head[1] == 216 && head[2] == 255) {
                return "jpeg";
            }
            if (head[0] == 137 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G' && head[4] == '\r' && head[5] == '\n' && head[6] == 26 && head[7] == '\n') {
                return "png";
            }
            if (head[0] == 'B' && head[1] == 'M') {
                return "bmp";
            }
            if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F') {
                return "riff";
            }
            return null;
        }
        return null;
    }

    /**
     * Scales so the shorter side is 150, keeping the aspect ratio, then crops the centre to
     * 150x150; width and height must be non-zero, since both are divisors. For 300x200 the width
     * becomes 225 and the crop starts at x = 112 - 75 = 37. For 200x400 the first width, 75, is
     * under 150, so the height becomes 300 and the crop starts at y = 75.
     */
    public static Bitmap makeThumbnail(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int scaledWidth = width * 150 / height;
        int scaledHeight = 150;
        if (scaledWidth < 150) {
            scaledHeight = height * 150 / width;
            scaledWidth = 150;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        int tWidth = thumb.getWidth();
        int tHeight = thumb.getHeight();
        if (tWidth < tHeight) {
            return Bitmap.createBitmap(thumb, 0, (thumb.getHeight() / 2) - (thumb.getWidth() / 2), tWidth, tWidth);
        }
        return Bitmap.createBitmap(thumb, (thumb.getWidth() / 2) - (thumb.getHeight() / 2), 0, tHeight, tHeight);
    }

    /**
     * Draws source into a new width by height bitmap and returns whether the JPEG compress
     * succeeded. Without cover the whole source is stretched to fit; with cover it is first cut to
     * the target aspect ratio.
     */
    public static boolean saveScaled(Bitmap source, File outputFile, int width, int height, int bgColor, int jpegQuality, boolean cover) {
        if (source.isRecycled() || width <= 0 || height <= 0) {
            return false;
        }
        Bitmap scaled = null;
        boolean saved = false;
        try {
            scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaled);
            if (source.hasAlpha()) {
                canvas.drawColor(bgColor);
            }
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            Rect sourceRect = new Rect(0, 0, sourceWidth, sourceHeight);
            if (cover) {
                // crop the source to the target aspect ratio, centered
                long sourceWidthHeightProduct = (long) sourceWidth * height;
                long sourceHeightWidthProduct = (long) sourceHeight * width;
                // The aspect ratios are compared by cross-multiplying in long, with no division
                // and no int overflow. Source 400x200 into 100x100 gives 40000 > 20000, so the
                // source is wider: it keeps 20000/100 = 200 columns from left 100. Equal products
                // keep the full rect.
                if (sourceWidthHeightProduct > sourceHeightWidthProduct) {
                    int outputSourceWidth = Math.max(1, (int) (sourceHeightWidthProduct / height));
                    int outputSourceLeft = (sourceWidth - outputSourceWidth) / 2;
                    sourceRect.set(outputSourceLeft, 0, outputSourceLeft + outputSourceWidth, sourceHeight);
                } else if (sourceWidthHeightProduct < sourceHeightWidthProduct) {
                    int outputSourceHeight = Math.max(1, (int) (sourceWidthHeightProduct / width));
                    int outputSourceTop = (sourceHeight - outputSourceHeight) / 2;
                    sourceRect.set(0, outputSourceTop, sourceWidth, outputSourceTop + outputSourceHeight);
                }
            }
            Paint paint = new Paint(7);
            canvas.drawBitmap(source, sourceRect, new Rect(0, 0, width, height), paint);
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                saved = scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
            } catch (Throwable th) {
                try {
                    out.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
            out.close();
        } catch (Exception e) {
            saved = false;
        } catch (OutOfMemoryError e2) {
            saved = false;
        } catch (Throwable th) {
            saved = false;
            throw th;
        } finally {
            // scaled is always recycled here, while source stays with the caller. A false result
            // deletes outputFile, even one that existed before the call.
            if (scaled != null) {
                scaled.recycle();
            }
            if (!saved && outputFile.exists()) {
                outputFile.delete();
            }
        }
        return saved;
    }

    /**
     * Draws data as a square QR code of size minus twice margin, centered on a white square of
     * size. The encoder's own margin is set to 0, so the white border is exactly margin pixels. An
     * encoder WriterException returns null.
     */
    public static Bitmap makeQrCode(int size, int margin, String data) {
        Bitmap src;
        HashMap<EncodeHintType, String> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, "0");
        int qrSize = size - (margin * 2);
        try {
            BitMatrix bitMatrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, qrSize, qrSize, hints);
            // Row-major index, matching the stride qrSize passed to createBitmap.
            int[] pixels = new int[qrSize * qrSize];
            for (int y = 0; y < qrSize; y++) {
                for (int x = 0; x < qrSize; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[(y * qrSize) + x] = Color.BLACK;
                    } else {
                        pixels[(y * qrSize) + x] = Color.WHITE;
                    }
                }
            }
            src = Bitmap.createBitmap(pixels, 0, qrSize, qrSize, qrSize, Bitmap.Config.RGB_565);
            Bitmap returnBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(returnBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(new Rect(0, 0, returnBitmap.getWidth(), returnBitmap.getHeight()), paint);
            canvas.drawBitmap(src, margin, margin, null);
            // src was only needed for the draw; returnBitmap goes to the caller.
            src.recycle();
            return returnBitmap;
        } catch (WriterException e) {
            return null;
        }
    }

    public static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
}
