/*
 * Sizes an image embed for layout and writes its markdown suffix. The static computeSize fits an
 * image's pixel size into a content width by size mode, keeping the aspect ratio. measure chooses
 * the mode, reads missing dimensions from the cached original file, and stores the result in size
 * and maxSize. In "tag" mode, or when state marks the image invalid, it sizes a short styled text
 * flag instead.
 */
package app.markdown;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.io.File;
import java.io.IOException;

import app.sync.DisplaySettings;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;

public final class ImageCell extends Embed {

    /**
     * Modes "medium" and "medium+" bound a smaller width; any other mode uses contentW less 24dp.
     * Landscape or square images, and every "large" or "medium+" image, are bound by width; other
     * portrait images bound their height. For example a 2000x1000 image with maxWidth 1000 gives
     * 1000x500, and a 600x1200 "medium" image with maxWidth 300 gives 150x300. Neither side grows
     * past the original, and height is capped at 8000.
     */
    public static Size computeSize(int contentW, int origW, int origH, String sizeMode) {
        int maxWidth;
        if ("medium".equals(sizeMode)) {
            maxWidth = (int) Math.round(Math.max(DisplayUtils.dpToPx(51, true), Math.floor(contentW / 3.0f) - DisplayUtils.dpToPx(12, true)));
        } else if ("medium+".equals(sizeMode)) {
            // The recursion stops after one level because "medium" and "large" take the other
            // branches; the result is the floored midpoint of the two widths.
            int mI = computeSize(contentW, origW, origH, "medium").getWidth();
            int lI = computeSize(contentW, origW, origH, "large").getWidth();
            maxWidth = (int) Math.round(Math.floor((mI + lI) / 2.0f));
        } else {
            maxWidth = (int) Math.round(Math.floor(contentW) - DisplayUtils.dpToPx(24, true)); // padding
        }
        int targetWidth, targetHeight;
        if (origW >= origH || "large".equals(sizeMode) || "medium+".equals(sizeMode)) {
            targetWidth = maxWidth;
            if (targetWidth > origW && origW > 0) targetWidth = origW;
            // A zero origW gives a square box instead of dividing by zero.
            targetHeight = origW > 0 ? Math.min(8000, (targetWidth * origH) / origW) : targetWidth;
        } else {
            targetHeight = maxWidth;
            if (targetHeight > origH && origH > 0) targetHeight = origH;
            targetWidth = origH > 0 ? (targetHeight * origW) / origH : targetHeight;
        }
        // A result narrower than 80dp is widened to 80dp with the height re-derived from the
        // aspect ratio, unless the original is under 80 pixels wide.
        int minSubAreaSize = DisplayUtils.dpToPx(80, true);
        if (targetWidth < minSubAreaSize && origW >= 80) {
            targetWidth = minSubAreaSize;
            targetHeight = origW > 0 ? Math.min(8000, (targetWidth * origH) / origW) : targetWidth;
        }
        return new Size(targetWidth, Math.min(8000, targetHeight));
    }

    public String caption, extra;
    public String sizeMode;
    /**
     * width and height hold the original pixel size; zero in either means unknown.
     */
    public int width, height;
    public int maxSize2;        // available width, screenWidth when not above zero
    public int margin;          // subtracted from the available width
    public int spanLength;      // span text size, used first when above zero
    public int styleMode;       // 1-3: heading sizes, 4: bold, else plain
    public Bitmap bitmap;
    public int state;           // -1: invalid image

    public ImageCell(String src) {
        super(src);
    }

    @Override
    public final String getTypeName() {
        return "img";
    }

    @Override
    public final String getSuffix() {
        // Caption "cat", 640x480 and extra "medium" give "?cat?640x480?medium"; extra is written
        // only together with a size.
        StringBuilder b = new StringBuilder();
        if (!TextUtils.isEmpty(caption)) b.append("?").append(caption);
        if (width > 0 && height > 0) {
            b.append("?").append(width).append("x").append(height);
            if (!TextUtils.isEmpty(extra)) b.append("?").append(extra);
        }
        return b.toString();
    }

    @Override
    public final void measure() {
        // The mode falls back from sizeMode to extra to the image-size setting.
        String mode = !TextUtils.isEmpty(sizeMode) ? sizeMode : extra;
        if (TextUtils.isEmpty(mode)) mode = DisplaySettings.getInstance().getImageSize();
        int sizeW = width;
        int sizeH = height;
        // unknown size: read it from the cached original
        if ((sizeH == 0 || sizeW == 0)) {
            File f = AttachmentCache.getInstance().getOriginal(source);
            if (f != null) {
                BitmapFactory.Options bmp = new BitmapFactory.Options();
                // Only the bounds are decoded, so no pixels are loaded; a failed decode gives
                // nonpositive bounds, which the check below ignores, leaving the size unknown.
                bmp.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), bmp);
                int w = bmp.outWidth, h = bmp.outHeight;
                try {
                    ExifInterface exif = new ExifInterface(f);
                    int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // EXIF rotations of 90 or 270 degrees swap width and height to match the
                    // displayed orientation.
                    if (ori == ExifInterface.ORIENTATION_ROTATE_90 || ori == ExifInterface.ORIENTATION_ROTATE_270) { h = bmp.outWidth; w = bmp.outHeight; }
                } catch (IOException ignored) {}
                if (w > 0 && h > 0) { sizeW = w; sizeH = h; }
            }
        }
        boolean invalid = state == -1;
        if ("tag".equals(mode) || invalid) {
            String flag = invalid ? wm_Application.getStringResource(R.string.flag_invalid_img) : wm_Application.getStringResource(R.string.flag_img);
            AttributedString a = new AttributedString(flag);
            StyledNode span;
            if (spanLength > 0) {
                span = new StyledNode(0, 0, null, false, true, false, false, spanLength, false);
            } else if (styleMode == 1) {
                // A heading size equal to the body font size is passed as 0, the value the bold
                // and plain branches pass.
                int size = DisplaySettings.getInstance().heading1Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading1Size : 0;
                span = new StyledNode(0, 0, null, false, true, false, false, size, false);
            } else if (styleMode == 2) {
                int size = DisplaySettings.getInstance().heading2Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading2Size : 0;
                span = new StyledNode(0, 0, null, false, true, false, false, size, false);
            } else if (styleMode == 3) {
                int size = DisplaySettings.getInstance().heading3Size != DisplaySettings.getInstance().fontSize ? DisplaySettings.getInstance().heading3Size : 0;
                span = new StyledNode(0, 0, null, false, true, false, false, size, false);
            } else if (styleMode == 4) {
                span = new StyledNode(0, 0, null, false, true, false, false, 0, false);
            } else {
                span = new StyledNode(0, 0, null, false, false, false, false, 0, false);
            }
            int length = a.text.length();
            span.start = 0;
            span.length = length;
            a.addSpan(span);

            // The flag text gets 10dp of horizontal and 4dp of vertical padding; maxSize adds 8dp
            // more width, as on the image path.
            int w = DisplayUtils.measureWidth(a.getSpannable(true)) + DisplayUtils.dpToPx(10, true);
            int h = DisplayUtils.measureHeight(a.getSpannable(true)) + DisplayUtils.dpToPx(4, true);
            size = new Size(w, h);
            maxSize = new Size(w + DisplayUtils.dpToPx(8, true), h);
            return;
        }

        // Only "large" may use a width wider than the app's screen width.
        int maxW = maxSize2 > 0 ? maxSize2 : screenWidth;
        if (!"large".equals(mode)) maxW = Math.min(maxW, wm_Application.getScreenWidth());
        Size s;
        if ("small".equals(mode)) {
            // Small mode ignores the original size and gives a square a ninth of the width less
            // 7dp, never under 60dp.
            int maxWidth = (int) Math.max(DisplayUtils.dpToPx(60, true), Math.floor(maxW / 9.0f) - DisplayUtils.dpToPx(7, true));
            s = new Size(maxWidth, maxWidth);
        } else {
            // margin takes priority. firstLineIndent is subtracted only when no margin is set, never
            // both.
            if (margin > 0) {
                if (maxW > maxW - margin) maxW = maxW - margin;
            } else if (MarkdownParser2.getInstance().firstLineIndent > 0) {
                if (maxW > maxW - MarkdownParser2.getInstance().firstLineIndent) maxW = maxW - MarkdownParser2.getInstance().firstLineIndent;
            }
            // computeSize receives the already reduced width, so its own 24dp padding comes on top
            // of the margin or indent.
            s = computeSize(maxW, sizeW, sizeH, mode);
        }
        size = new Size(s.getWidth(), s.getHeight());
        maxSize = new Size(s.getWidth() + DisplayUtils.dpToPx(8, true), s.getHeight());
    }
}
