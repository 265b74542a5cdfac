/*
 * Keeps attachment files on local storage: originals under attachmentsDir and rendered JPEG size
 * variants under cacheDir, both placed in four nested one-character directories taken from the
 * start of the key. storeFile and insertImage copy an incoming file into the store after the size
 * and quota checks, then record its key in attachKeys and in the database; promptCompress decides
 * whether to downscale first, and may ask the user, before calling insertImage, which also places
 * the image in the active editor. getVariant renders missing variants on demand through
 * renderSizes, and isValidVariant remembers checked paths in trackedPaths. prepareDownload renders
 * variants for a downloaded file inside private directories under the global lock. The shared sets
 * are guarded by synchronizing on the set itself.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.activity.AttachmentAndAbstractTask;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.helper.widget.a_2;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.navigation.ui.c;

import app.apiclient.StringUtils;
import app.events.Event;
import app.markdown.FootnoteEmbed;
import app.markdown.MarkdownParser;
import app.markdown.MarkdownParser3;
import app.theme.ThemeManager;
import app.ui.DialogDismissListener2;
import app.ui2.TabletEditorFragment;
import app.util.StringRef;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.wm_Application;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import org.greenrobot.eventbus.EventBus;

public final class AttachmentCache {

	/**
	 * Per-file size limit in bytes (20 × 1024 × 1024); checkSize, promptCompress and insertImage
	 * compare a file's length against it, and equality passes.
	 */
	private static final long MAX_FILE_SIZE = 20971520L;

	/**
	 * Striped locks: getVariant and removeVariants choose one by floorMod of the variant path's
	 * hash code, so work on the same file is serialized while different files mostly avoid
	 * contention; floorMod keeps the index in 0..31 even for negative hash codes.
	 */
	public static final Object[] locks = new Object[32];
	static {
		for(int i = 0; i < 32; i++)
			locks[i] = new Object();
	}

	// --- Singleton ---
	public static AttachmentCache instance;
	/**
	 * prepareDownload holds this lock around renderSizes, so downloads that go through it render
	 * their variants one at a time.
	 */
	public static final Object lock = new Object();

	public final HashSet<String> attachKeys = new HashSet<>(); // full-size originals
	/**
	 * getFootnote skips keys in this set when marking referenced images for sync.
	 */
	public final HashSet<String> missingKeys = new HashSet<>();
	/**
	 * Measured footnotes keyed by a string built from every getFootnote argument, so any change in
	 * text or layout values makes a new entry instead of reusing an old one.
	 */
	public final HashMap<String, FootnoteEmbed> footnoteCache = new HashMap<>();
	// measured image, link and table cells, keyed by their source and layout values
	public final HashMap<String, Object> renderSizes = new HashMap<>();
	/**
	 * Absolute paths of variants that passed isValidVariant or were just rendered, so later checks
	 * skip reading the file header; a path is removed when its file is deleted or fails
	 * validation.
	 */
	public final HashSet<String> trackedPaths = new HashSet<>();
	// Keys whose upload hit the upload limit; SyncScheduler.pushAttachments takes them into the next batch.
	public final HashSet<String> pendingKeys = new HashSet<>();
	public final File attachmentsDir;
	public final File cacheDir;

	/**
	 * The constructor creates directories and reads the database, so the first call does that work
	 * while holding the class lock.
	 */
	public static synchronized AttachmentCache getInstance() {
		if(instance == null)
			instance = new AttachmentCache();

		return instance;
	}



    /**
     * listFiles returns null when a directory cannot be read, which is why each result is checked
     * before the matched files are handed to ExecutorUtil.execute2.
     */
    public AttachmentCache() {
        attachmentsDir = new File(wm_Application.instance.getFilesDir(), "attachments");
        attachmentsDir.mkdirs();
        cacheDir = new File(wm_Application.instance.getFilesDir(), "cached");
        cacheDir.mkdirs();

		var files = attachmentsDir.listFiles(new CacheFileFilter(0));
		if(files != null)
			ExecutorUtil.execute2(null, new a_2(23, files));

		var cachedFiles = cacheDir.listFiles(new CacheFileFilter(0));
		if(cachedFiles != null)
			ExecutorUtil.execute2(null, new a_2(23, cachedFiles));

        // Seeds the in-memory key set from the database; a null or empty result leaves it empty.
        ArrayList<String> keys = Database.getInstance().getAttachmentKeys();
        if(keys != null && !keys.isEmpty())
            synchronized(attachKeys) {
                attachKeys.addAll(keys);
            }
    }

    /**
     * Removes the key from the in-memory set only; the original file and its database row stay as
     * they are.
     */
    public void forgetKey(String key) {
        synchronized(attachKeys) { attachKeys.remove(key); }
    }

    public void onUploadLimited(String key) {
        synchronized(pendingKeys) { pendingKeys.add(key); }
    }

    /**
     * Requires a key of at least four characters; for example "abcd1.jpeg" gives "a/b/c/d/".
     * storeFile and insertImage build the same prefix inline, so all three must agree.
     */
    public static String getSharded(String key) {
        return key.charAt(0) + "/" + key.charAt(1) + "/" + key.charAt(2) + "/" + key.charAt(3) + "/";
    }

    /**
     * Each delete has its own try block, so a failure on the download directory still lets the
     * variant directory be removed.
     */
    public static void deleteDownload(AttachmentDescriptor v) {
		if(v == null)
			return;
	    try {
			FileCopier.deleteFile((File)v.downloadDir);
		} catch(IOException ignore) {}
	    try {
			FileCopier.deleteFile((File)v.variantDir);
		} catch(IOException ignore) {}
	}

    /**
     * Stores the absolute path, so the same file reached through different relative paths matches
     * one entry.
     */
    public void markTracked(File file) {
		var path = file.getAbsolutePath();
        synchronized(trackedPaths) {
            trackedPaths.add(path);
        }
    }

    /**
     * The parent directory is created first because the move does not create it. ATOMIC_MOVE makes
     * Files.move throw when the move cannot be atomic, for example across file systems, and that
     * case returns false rather than copying.
     */
    public static boolean renameFile(File f, File target) {
		if(f == null || !f.exists())
			return false;

		File p = target.getParentFile();
		if(p != null && !p.exists())
			p.mkdirs();

		try {
			var sourcePath = f.toPath();
			var targetPath = target.toPath();

			java.nio.file.Files.move(sourcePath, targetPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
				java.nio.file.StandardCopyOption.ATOMIC_MOVE);
			if(!target.exists())
				return false;

			return true;
		}
		catch(IOException e) {
			return false;
		}
    }



    /**
     * The quota flag (value) is always reset first, so a reused CallbackResult cannot keep a stale flag.
     */
    public static boolean checkSize(File file, CallbackResult callbackResult) {
        // A file over the size limit is rejected; one that fits but exceeds the
        // remaining account space is rejected with the quota flag set.
        callbackResult.value = false;
        long length = file.length();
        // Example: a file of exactly 20971520 bytes fits, while one byte more is rejected without
        // the quota flag.
        boolean fits = length <= MAX_FILE_SIZE;

        // A space of 0 or less means no quota is known, so only the file-size limit applies.
        // Example: with space 100 MB and 95 MB used, a 6 MB file is rejected with the quota flag
        // set.
        if(fits && UserAccount.getInstance().space > 0L && length > UserAccount.getInstance().space - UserAccount.getInstance().usedSpace) {
            callbackResult.value = true;
            return false;
        }

        return fits;
    }

    /**
     * Returns the size names written successfully. The shouldContinue check runs before each
     * stage, and a cancellation returns the sizes produced so far; files already written stay on
     * disk. Sizes are given as a name-to-target map, and the names pick dimensions and quality
     * below.
     */
    public static HashSet<String> renderSizes(final File source, final HashMap<String, File> outputs, final DelayedAction shouldContinue) {
		HashSet<String> producedSizes = new HashSet<>();
		if(source == null || !source.exists() || outputs.isEmpty() || shouldContinue != null && !shouldContinue.getAsBoolean())
			return producedSizes;

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the header is read; on a decode failure the width and
		// height come back as -1, which the check below turns into an empty result.
		BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);

		int srcW = bounds.outWidth;
		int srcH = bounds.outHeight;

		// Check EXIF orientation - rotate dimensions if needed
		try {
			ExifInterface exif = new ExifInterface(source);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Dimensions are swapped for 90 and 270 degree orientations because the decoded bitmap
			// is later rotated by rotateByExif, so every canvas is computed in displayed
			// orientation.
			if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				int temp = srcW;
				srcW = srcH;
				srcH = temp;
			}
		}
		catch(IOException ignore) {}

		if(srcW <= 0 || srcH <= 0)
			return producedSizes;

		// JPEG originals that need no scaling can be copied as they are
		String origExt = BitmapUtil.detectImageType(source);
		boolean isOrigJpeg = "jpeg".equals(origExt);

		// Phase 1: file copies for undersized images, dimension collection for the rest
		HashMap<String, SpannedText> bitmapResizeMap = new HashMap<>();
		int maxPw = 0;
		int maxPh = 0;

		for(String size : outputs.keySet()) {
			if(shouldContinue != null && !shouldContinue.getAsBoolean())
				return producedSizes;

			File target = outputs.get(size);
			if(target == null)
				continue;

			File targetDir = target.getParentFile();
			if(targetDir != null && !targetDir.exists())
				targetDir.mkdirs();

			// Target pixel dimension and quality for this size
			int targetDimension;
			int targetQuality;
			// Unknown size names fall back to 1000 px at quality 80, the same values as "large".
			if("2k".equals(size)) {
				targetDimension = 2160;
				targetQuality = 100;
			}
			else if("large100".equals(size)) {
				targetDimension = 1080;
				targetQuality = 100;
			}
			else if("large".equals(size)) {
				targetDimension = 1000;
				targetQuality = 80;
			}
			else if("medium+".equals(size)) {
				targetDimension = 720;
				targetQuality = 80;
			}
			else if("medium".equals(size)) {
				targetDimension = 540;
				targetQuality = 70;
			}
			else if("small".equals(size)) {
				targetDimension = 200;
				targetQuality = 60;
			}
			else {
				targetDimension = 1000;
				targetQuality = 80;
			}

			int effectiveTarget = targetDimension;

			SpannedText result;
			if("small".equals(size)) {
				// square thumbnail
				int t = Math.min(Math.min(effectiveTarget, srcW), srcH);
				result = new SpannedText(target, t, t, targetQuality, true, false);
			}
			else {
				// Determine target dimensions preserving aspect ratio
				int canvasW;
				int canvasH;
				boolean copyDirect = false;

				// Portrait sources fit the height, except for "large" and "large100", which always
				// fit the width. Example: a 3000×4000 source at "medium" gives 405×540, while at
				// "large" it takes the width branch and gives 1000×1333.
				if(srcW < srcH && (!"large".equals(size) && !"large100".equals(size))) {
					// portrait: fit the height
					if(srcH <= effectiveTarget) {
						canvasH = srcH;
						canvasW = srcW;
						copyDirect = true;
					}
					else {
						// The multiplication is done in long so large sources cannot overflow int
						// before the division.
						canvasW = (int)Math.min(Integer.MAX_VALUE, (long)effectiveTarget * srcW / srcH);
						canvasH = effectiveTarget;
					}
				}
				else {
					// Landscape and square sources fit the width; a source already within the
					// target keeps its own size and is marked for a direct copy.
					if(srcW <= effectiveTarget) {
						canvasH = srcH;
						canvasW = srcW;
						copyDirect = true;
					}
					else {
						canvasH = (int)Math.min(Integer.MAX_VALUE, (long)effectiveTarget * srcH / srcW);
						canvasW = effectiveTarget;
					}
				}

				// Keep at least 100px width unless the source is narrower
				if(canvasW < 100 && srcW >= 100) {
					canvasW = 100;
					canvasH = (int)Math.min(Integer.MAX_VALUE, (long)canvasW * srcH / srcW);
				}

				// Integer division can produce 0 for extreme aspect ratios, so each side is raised
				// to at least 1.
				canvasW = Math.max(1, canvasW);
				canvasH = Math.max(1, canvasH);

				// Cap each side at 8192 px and the area at 4 megapixels
				double scale = 1.0;
				int longest = Math.max(canvasW, canvasH);
				if(longest > 8192)
					scale = Math.min(1.0, 8192.0 / longest);

				long area = (long)canvasH * canvasW;
				// Example: a 2160×2160 "2k" canvas has 4,665,600 pixels, so it is scaled by about
				// 0.948 to roughly 2048 px per side.
				if(area > 4194304L)
					scale = Math.min(scale, Math.sqrt(4_194_304.0 / area));

				// Any scaling rules out the direct copy, because the copy would keep the source's
				// larger size.
				boolean scaled = scale < 1.0;
				if(scaled) {
					canvasW = Math.max(1, (int)Math.floor(canvasW * scale));
					canvasH = Math.max(1, (int)Math.floor(canvasH * scale));
				}

				// An unscaled JPEG is copied instead of re-encoded
				result = new SpannedText(target, canvasW, canvasH, targetQuality, false, copyDirect && isOrigJpeg && !scaled);
			}

			// Copy entries are stored too, so the phase 2 loop can recognise and skip them.
			bitmapResizeMap.put(size, result);

			// A copy counts only when the target has the source's exact length; otherwise the
			// partial file is removed. That size then stays unproduced, because phase 2 also skips
			// entries marked copyOriginal.
			if(result.copyOriginal) {
				try {
					FileCopier.copy(source, target);
					if(target.exists() && target.length() == source.length()) {
						producedSizes.add(size);
						continue;
					}
				}
				catch(IOException ignore) {}

				if(target.exists())
					target.delete();
			}
			else {
				// Track the largest dimensions needed for the shared decode
				maxPw = Math.max(maxPw, result.width);
				maxPh = Math.max(maxPh, result.height);
			}
		}

		// When every size was copied or nothing needs encoding, the method stops here without
		// decoding.
		if(maxPw <= 0 || maxPh <= 0 || shouldContinue != null && !shouldContinue.getAsBoolean())
			return producedSizes;

		// Phase 2: decode once at the largest needed size, then encode each size from it
		Bitmap raw = null;
		Bitmap cropped = null;

		if(source.exists() && srcW > 0 && srcH > 0 && maxPw > 0 && maxPh > 0) {
			// Largest power-of-two sample size that still covers the needed dimensions
			int sampleSize = 1;
			while(sampleSize <= 1073741823) {
				int next = sampleSize * 2;
				if(srcW / next < maxPw || srcH / next < maxPh)
					break;

				sampleSize = next;
			}

			// Pixel budget of 6 × 1024 × 1024 = 6,291,456. The ceiling division estimates the
			// decoded size: if the first loop stopped at 1 for a 4000×3000 source, its 12,000,000
			// px exceed the budget, so sample 2 (2000×1500) is used.
			final long MAX_CANVAS_PIXELS = 6L * 1024 * 1024;

			// Keep doubling until the decoded bitmap fits the pixel budget
			for(; sampleSize <= 1073741823; sampleSize *= 2) {
				long sample = sampleSize;
				long needW = Math.max(1L, (srcW + sample - 1L) / sample);
				long needH = Math.max(1L, (srcH + sample - 1L) / sample);
				if(needH * needW <= MAX_CANVAS_PIXELS)
					break;
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			try {
				raw = BitmapFactory.decodeFile(source.getAbsolutePath(), opts);
				if(raw != null) {
					// rotateByExif may return the same bitmap or a new one; raw is recycled only
					// when it differs, so the bitmap kept in cropped stays usable.
					cropped = BitmapUtil.rotateByExif(source, raw);
					if(cropped != raw)
						raw.recycle();
				}
				else
					cropped = null;
			}
			catch(OutOfMemoryError oom) {
				if(raw != null && !raw.isRecycled())
					raw.recycle();

				cropped = null;
			}
		}

		if(cropped == null)
			return producedSizes;

		try {
			// Encode each size from the master bitmap.
			for(String size : bitmapResizeMap.keySet()) {
				if(shouldContinue != null && !shouldContinue.getAsBoolean())
					return producedSizes;

				var resizeTarget = bitmapResizeMap.get(size);
				if(resizeTarget.copyOriginal) continue;

				if(BitmapUtil.saveScaled(cropped, resizeTarget.target, resizeTarget.width, resizeTarget.height, ThemeManager.getInstance().theme.backgroundColor(), resizeTarget.quality, resizeTarget.square))
					producedSizes.add(size);
			}
		}
		finally {
			cropped.recycle();
		}

		return producedSizes;
	}

    /**
     * Every variant name ends in ".jpeg", including one copied from a JPEG original; for example
     * key "abcd1.png" at "small" gives cacheDir/a/b/c/d/abcd1.png_small.jpeg.
     */
    public File variantFile(String key, String size) {
        File shardDir = new File(cacheDir, getSharded(key));
        return new File(shardDir, key + "_" + size + ".jpeg");
    }

    /**
     * A missing file is invalid. A failed check deletes the file, so the next getVariant renders
     * it again.
     */
    public boolean isValidVariant(File file) {
        if(!file.exists())
            return false;

        String path = file.getAbsolutePath();

        synchronized(trackedPaths) {
            if(trackedPaths.contains(path))
                return true; // already validated this session
        }

        // Read dimensions without decoding full bitmap
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

        int w = opts.outWidth;
        int h = opts.outHeight;

        // Check EXIF orientation for rotated JPEGs
        try {
            ExifInterface exif = new ExifInterface(file);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                int temp = w;
                w = h;
                h = temp;
            }
        }
        catch(IOException ignore) {}

        // Same limits as rendering: at most 8192 px per side and 4 megapixels
        boolean valid = (w > 0 && h > 0 && Math.max(w, h) <= 8192 && (long)w * h <= 4_194_304L);

        if(valid)
            markTracked(file);
        else {
            file.delete();
            synchronized(trackedPaths) {
                trackedPaths.remove(file.getAbsolutePath());
            }
        }

        return valid;
    }

    /**
     * An empty size name falls back to the size from DisplaySettings. The striped lock lets only
     * one thread check or render a given file at a time.
     */
    public File getVariant(String key, String size) {
        if(TextUtils.isEmpty(size))
            size = DisplaySettings.getInstance().getImageSize();

        File file = variantFile(key, size);
        synchronized(locks[Math.floorMod(file.getAbsolutePath().hashCode(), 32)]) {
            if(!file.exists() || !isValidVariant(file)) {
                // The file can exist here only if isValidVariant rejected it and its delete did
                // not remove it; null is returned rather than rendering over it.
                if(file.exists())
                    return null;

                // Render the missing variant from the original
                File original = getOriginal(key);
                HashMap<String, File> outputs = new HashMap<>();
                outputs.put(size, file);
                // With no local original, getOriginal returns null and renderSizes returns an
                // empty set, so the result is null.
                if(!renderSizes(original, outputs, null).contains(size))
                    return null;

                markTracked(file);
                return file;
            }
        }

        return file;
    }

    public File getOriginal(String key) {
        File sharded = new File(attachmentsDir, getSharded(key));
        File file = new File(sharded, key);
        return file.exists() ? file : null;
    }

    public void removeVariants(String key) {
		// The length guard protects getSharded, which reads four characters.
		if(TextUtils.isEmpty(key) || key.length() < 4)
			return;

		File sharded = new File(attachmentsDir, getSharded(key));
		File original = new File(sharded, key);
		if(original.exists())
			original.delete();

		// Remove all cached variants
		String[] sizes = { "small", "medium", "medium+", "large", "large100", "2k" };
		// Only these six size names are removed; a variant file named with any other size stays in
		// cacheDir.
		for(String size : sizes) {
			File v = variantFile(key, size);
			// Uses the same stripe as getVariant for this path, so a delete cannot interleave with
			// a render of the same file.
			synchronized(locks[Math.floorMod(v.getAbsolutePath().hashCode(), locks.length)]) {
				if(v.exists())
					v.delete();

				synchronized(trackedPaths) {
					trackedPaths.remove(v.getAbsolutePath());
				}
			}
		}
    }

    /**
     * Arguments land in fields with other names: widthOverride sets fontSizeOverride, align sets
     * fontStyle and singleLine sets monospace. A null markdown is written as an empty string in
     * the cache key. Sync marking runs only on a cache miss, so a repeated call with the same
     * arguments returns the cached object without scanning again.
     */
    public FootnoteEmbed getFootnote(String markdown, int lineCount, int widthOverride,
                                     int availableWidth, int align, boolean bold, boolean singleLine) {
        String cacheKey = "footnote_" + (markdown != null ? markdown : "") + "_" + lineCount
            + "_" + widthOverride + "_" + availableWidth
            + "_" + align + "_" + (bold ? "1" : "0") + "_" + (singleLine ? "single_line" : "multi_line");
		var fenced = footnoteCache.get(cacheKey);
		if(fenced == null) {
			// Mark referenced images without a local original for sync
			if(!TextUtils.isEmpty(markdown)) {
				String expanded = MarkdownParser3.expandNestedFootnotes(0, markdown);
				// A plain substring test comes first, so only text containing an image reference
				// pays for full key extraction.
				if(expanded.contains("![img:")) {
					HashSet<String> fnKeys = new MarkdownParser().extractImageKeys(expanded);
					for(String key : fnKeys) {
						// The key also serves as the original file name when markNeedSync must
						// insert a new row.
						if(getOriginal(key) == null && !missingKeys.contains(key))
							markNeedSync(key, key);
					}
				}
			}

			var footnote = new FootnoteEmbed("");
			footnote.monospace = singleLine;
			footnote.text = markdown;
			footnote.lineCount = lineCount;
			footnote.reservedWidth = availableWidth;
			footnote.fontStyle = align;
			footnote.bold = bold;
			footnote.fontSizeOverride = widthOverride;
			footnote.measure();
			footnoteCache.put(cacheKey, footnote);
			return footnote;
		}

    	return fenced;
    }

    /**
     * Copies a file into the attachment store. Large images are downscaled
     * to JPEG unless the image type setting is negative or a thumbnail is requested.
     *
     * @return the new attachment key, or null on failure
     */
    public String storeFile(File source, boolean isThumbnail,
					        IntRef outWidth, IntRef outHeight, StringRef outOriginalName) {
		File working = source;
		// The outputs are reset first, so any early null return leaves 0, 0 and an empty name.
		outWidth.value = 0;
		outHeight.value = 0;
		outOriginalName.value = "";

		String rid = DisplayUtils.generateId();
		String ext = FileCopier.getExtension(source.getAbsolutePath()).toLowerCase();

		if(!source.exists())
			return null;

		CallbackResult callbackResult = new CallbackResult();

		// Size already checked before any resizing
		boolean sat;
		// A negative image type means no downscaling, so the original is checked at once and the
		// later check is skipped through sat; the two failure points post FlagPostTask with 0 and
		// 1 respectively.
		if(DisplaySettings.getInstance().imageType < 0) {
			if(!checkSize(source, callbackResult)) {
				var postTask = new FlagPostTask(callbackResult, 0);
				ExecutorUtil.execute2("main", postTask);
				return null;
			}
			sat = true;
		}
		else
			sat = false;

		if(!BitmapUtil.readImageSize(source, outWidth, outHeight))
			return null;

		File resized = FileCache.createTempFile();
		if(resized == null)
			return null;

		int maxDim = Math.max(outWidth.value, outHeight.value);
		// Example: 4000×3000 becomes 2160×1620. For portrait, 1000×5000 first gives 432×2160; 432
		// is below 540, so it becomes 540×2700, taller than 2160.
		if(maxDim > 2160 && DisplaySettings.getInstance().imageType >= 0 && !isThumbnail) {
			int targetLarge = 2160;
			int targetSmall = 540;
			int targetW;
			int targetH;
			if(outWidth.value > outHeight.value) {
				targetW = targetLarge;
				targetH = outHeight.value * targetLarge / outWidth.value;
			}
			else {
				targetH = targetLarge;
				targetW = outWidth.value * targetLarge / outHeight.value;
				if(targetW < targetSmall) {
					targetW = targetSmall;
					targetH = outHeight.value * targetSmall / outWidth.value;
				}
			}

			// If compression fails, the original file and its extension are stored instead; the
			// temp file is deleted on the later exits.
			if(BitmapUtil.compressToJpeg(source, resized, targetW, targetH, ThemeManager.getInstance().theme.backgroundColor())) {
				working = resized;
				ext = "jpeg";
				outWidth.value = targetW;
				outHeight.value = targetH;
			}
		}

		if(!sat && !checkSize(working, callbackResult)) {
			var postTask = new FlagPostTask(callbackResult, 1);
			ExecutorUtil.execute2("main", postTask);
			if(resized.exists())
				resized.delete();

			return null;
		}

		String hashKey = StringUtils.concat(rid, ".", ext);
		// The key is the generated id plus the extension, sharded by its first four characters
		// like getSharded.
		File sharded = new File(attachmentsDir, hashKey.charAt(0) + "/" + hashKey.charAt(1) + "/" + hashKey.charAt(2) + "/" + hashKey.charAt(3) + "/");
		sharded.mkdirs();
		File cached = new File(sharded, hashKey);
		try {
			FileCopier.copy(working, cached);
		}
		catch(Exception e) {
			cached.delete();
			if(resized.exists())
				resized.delete();

			return null;
		}

		synchronized(attachKeys) {
			attachKeys.add(hashKey);
		}

		// Square brackets in the source name become parentheses before the name is returned and
		// recorded.
		outOriginalName.value = source.getName().replace("[", "(").replace("]", ")");

		// Record the attachment with its original name
		Database.getInstance().addAttachment(hashKey, outOriginalName.value);

		if(resized.exists())
			resized.delete();

		return hashKey;
	}

	/**
	 * Flow: with a negative image type the original is checked against the limit and quota first;
	 * otherwise insertImage checks whatever file is inserted. Images over 2160 px are compressed
	 * to a temp JPEG and may be offered to the user; anything else is inserted at its original
	 * size. An unreadable image size leaves the method with nothing inserted.
	 */
	public void promptCompress(File originalFile, Context context, c cb) {
		IntRef fw = new IntRef();
		IntRef fh = new IntRef();
		String fext = FileCopier.getExtension(originalFile.getAbsolutePath()).toLowerCase();

		if(!originalFile.exists())
			return;

		// Size gate
		boolean sat = DisplaySettings.getInstance().imageType < 0;
		if(sat) {
			long spaceNeeded = originalFile.length();
			boolean sizePass = (spaceNeeded <= MAX_FILE_SIZE);
			boolean overQuota = false;
			if(sizePass && UserAccount.getInstance().space > 0L && spaceNeeded > UserAccount.getInstance().space - UserAccount.getInstance().usedSpace) {
				sizePass = false;
				overQuota = true;
			}

			// Without a context a rejected file returns silently; with one, a quota failure posts
			// a storage-full Event and a size failure shows a dialog.
			if(!sizePass) {
				if(context != null) {
					if(overQuota) {
						Event event = new Event();
						event.storageFull = true;
						EventBus.getDefault().post(event);
						return;
					}

					String msg = String.format(context.getString(R.string.image_too_big), DisplayUtils.formatSize(MAX_FILE_SIZE));
					AlertDialog.Builder b = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
					b.setMessage(msg);
					b.setPositiveButton(context.getString(R.string.ok), new DialogDismissListener2(18));
					b.show();
					return;
				}
				return;
			}
		}

		// Read the image size
		var hasFormat = BitmapUtil.readImageSize(originalFile, fw, fh);

		if(hasFormat) {
			File temp = FileCache.createTempFile();
			if(temp == null)
				return;

			// Downscale images larger than 2160 px
			int lg = 2160;
			int sm = 540;
			int maxDim = Math.max(fw.value, fh.value);
			// The same target arithmetic as storeFile: 4000×3000 gives 2160×1620, and very narrow
			// portraits are widened to 540 px.
			if(maxDim > lg && DisplaySettings.getInstance().imageType >= 0) {
				int targetW, targetH;
				if(fw.value > fh.value) {
					targetW = lg;
					targetH = fh.value * targetW / fw.value;
				}
				else {
					targetH = lg;
					targetW = fw.value * targetH / fh.value;
					if(targetW < sm) {
						targetW = sm;
						targetH = fh.value * targetW / fw.value;
					}
				}

				if(BitmapUtil.compressToJpeg(originalFile, temp, targetW, targetH, ThemeManager.getInstance().theme.backgroundColor())) {
					// Only image type 0 with a context asks the user; any other non-negative type,
					// or a null context, inserts the compressed temp file and lets insertImage
					// delete it afterwards.
					if(DisplaySettings.getInstance().imageType == 0 && context != null) {
						String sizeNote = String.format(context.getString(R.string.image_bigsize), DisplayUtils.formatSize(originalFile.length()), DisplayUtils.formatSize(temp.length()));
						AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
						// Tablets use a plain title; other devices use a custom title view with
						// the theme text color, 10 dp padding and 16 sp text.
						if(DisplayUtils.isTablet())
							builder.setTitle(sizeNote);
						else {
							TextView titleView = new TextView(context);
							titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
							int pad = DisplayUtils.dpToPx(10.0F, true);
							titleView.setPadding(pad, pad, pad, pad);
							titleView.setText(sizeNote);
							titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
							builder.setCustomTitle(titleView);
						}

						builder.setItems(
							new CharSequence[]{ context.getString(R.string.image_compress), context.getString(R.string.image_compress_all), context.getString(R.string.image_original), context.getString(R.string.image_original_all) },
							new SaveChoiceListener(this, temp, targetW, targetH, sat, context, cb, originalFile, fext, fw, fh));

						Dialog dialog = builder.create();
						if(DisplayUtils.isTablet())
							dialog.getWindow().setBackgroundDrawable(
								ResourcesCompat.getDrawable(context.getResources(), R.drawable.wm_tablet_attach_dialog_background, null));

						dialog.show();
					}
					else {
						insertImage(temp, "jpeg", targetW, targetH, sat, true, context, cb);
					}
					return;
				}

				// resize failed - fall through to original-size handling
			}

			// Insert at original size
			if(temp.exists())
				temp.delete();

			insertImage(originalFile, fext, fw.value, fh.value, sat, false, context, cb);
		}
	}

	/**
	 * The insertion runs as a task on the executor named "main", which receives this cache, the
	 * key, the position and the value 4.
	 */
	public void dispatchInsert(final int insertPosition, final String key) {
		ExecutorUtil.execute2("main", new AttachmentAndAbstractTask(this, key, insertPosition, 4));
	}

	/**
	 * Only the two directories, attachKeys and trackedPaths are reset here; both directories are
	 * recreated so later writes have somewhere to go.
	 */
	public void clearAll() {
		try {
			FileCopier.deleteFile(attachmentsDir);
		}
		catch(IOException ignore) {}
		try {
			FileCopier.deleteFile(cacheDir);
		}
		catch(IOException ignore) {}

		attachmentsDir.mkdirs();
		cacheDir.mkdirs();
		synchronized(attachKeys) {
			attachKeys.clear();
		}
		synchronized(trackedPaths) {
			trackedPaths.clear();
		}
	}

	public void insertImage(final File source, final String ext, final int width, final int height,
	                        final boolean skipCheck, final boolean deleteOriginal,
	                        final Context context, final c cb) {
		// The check is the same size and quota gate as in promptCompress; on rejection a file
		// marked deleteOriginal is still removed so temp files do not accumulate.
		if(!skipCheck) {
			long spaceNeeded = source.length();
			boolean sizePass = (spaceNeeded <= MAX_FILE_SIZE);
			boolean overQuota = false;
			if(sizePass && UserAccount.getInstance().space > 0L && spaceNeeded > UserAccount.getInstance().space - UserAccount.getInstance().usedSpace) {
				overQuota = true;
				sizePass = false;
			}

			if(!sizePass) {
				if(context != null) {
					if(overQuota) {
						Event event = new Event();
						event.storageFull = true;
						EventBus.getDefault().post(event);
					}
					else {
						String msg = String.format(context.getString(R.string.image_too_big), DisplayUtils.formatSize(MAX_FILE_SIZE));
						AlertDialog.Builder b = new AlertDialog.Builder(context, R.style.alert_dialog_theme);
						b.setMessage(msg);
						b.setPositiveButton(context.getString(R.string.ok), new DialogDismissListener2(18));
						b.show();
					}
				}

				if(deleteOriginal)
					source.delete();

				return;
			}
		}

		String rid = DisplayUtils.generateId();
		String hashKey = rid + "." + ext;
		File sharded = new File(attachmentsDir, hashKey.charAt(0) + "/" + hashKey.charAt(1) + "/" + hashKey.charAt(2) + "/" + hashKey.charAt(3) + "/");
		sharded.mkdirs();
		File cached = new File(sharded, hashKey);
		try {
			FileCopier.copy(source, cached);
		}
		catch(Exception e) {
			cached.delete();
			if(deleteOriginal && source.exists())
				source.delete();

			return;
		}

		synchronized(attachKeys) {
			attachKeys.add(hashKey);
		}

		// Store in database with the picked file's name (not a compressed copy's), extension
		// matching the stored format
		String originalName = ((File)cb.d).getName().replace("[", "(").replace("]", ")");
		if(!ext.equals(FileCopier.getExtension(originalName).toLowerCase()))
			originalName = StringUtils.concat(originalName, ".", ext);

		Database.getInstance().addAttachment(hashKey, originalName);

		if(deleteOriginal && source.exists())
			source.delete();

		// Insert the image into the active editor
		switch(cb.a) {
			case 1 -> {
				wm_EditorActivity what = (wm_EditorActivity)cb.c;
				boolean deleteTemp = cb.b;
				var temp = (File)cb.d;
				if(deleteTemp)
					temp.delete();

				// When the footnote editor is open the image goes there; only the main editor also
				// receives requestFocus.
				if(!what.isFootnoteEditorShown()) {
					what.editor.insertImage(width, hashKey, originalName, height);
					what.editor.requestFocus();
					what.show_keyboard(what.editor);
				}
				else {
					what.footnoteEditor.insertImage(width, hashKey, originalName, height);
					what.show_keyboard(what.footnoteEditor);
				}
			}
			default -> {
				var fragment = (TabletEditorFragment)cb.c;
				boolean deleteTemp = cb.b;
				var temp = (File)cb.d;
				if(deleteTemp)
					temp.delete();

				if(!fragment.isFootnoteOpen()) {
					fragment.editor.insertImage(width, hashKey, originalName, height);
					fragment.editor.requestFocus();
					fragment.focusViewDelayed(fragment.editor);
				}
				else {
					fragment.footnoteEditor.insertImage(width, hashKey, originalName, height);
					fragment.focusViewDelayed(fragment.footnoteEditor);
				}
			}
		}
	}

	/**
	 * Unlike renderSizes, shouldContinue must be non-null here. The directory name combines the
	 * caller's id with a fresh generated id, so concurrent downloads of one key get separate
	 * directories, and every cancellation point deletes both.
	 */
	public AttachmentDescriptor prepareDownload(String key, File source, long id, DelayedAction shouldContinue) {
		if(TextUtils.isEmpty(key) || key.length() < 4 || !source.exists() || !shouldContinue.getAsBoolean())
			return null;

		// Work in private directories so a cancelled download leaves nothing behind
		String dirName = ".download_" + id + "_" + DisplayUtils.generateId();
		File downloadDir = new File(attachmentsDir, dirName);
		File variantDir = new File(cacheDir, dirName);
		downloadDir.mkdirs();
		variantDir.mkdirs();

		File copy = new File(downloadDir, key);
		AttachmentDescriptor descriptor = new AttachmentDescriptor(key, downloadDir, variantDir, copy);
		try {
			FileCopier.copy(source, copy);
		}
		catch(IOException ignore) {}

		if(!copy.exists()) {
			deleteDownload(descriptor);
			return null;
		}

		if(!shouldContinue.getAsBoolean()) {
			deleteDownload(descriptor);
			return null;
		}

		// Only four sizes are prepared for downloads; large100 and 2k are left to getVariant.
		String[] sizes = { "small", "medium", "medium+", "large" };
		HashMap<String, File> outputs = new HashMap<>();
		for(String size : sizes)
			outputs.put(size, new File(variantDir, key + "_" + size + ".jpeg"));

		HashSet<String> produced;
		synchronized(lock) {
			// Cancellation is checked again after acquiring the lock, since another download's
			// render may have kept this thread waiting.
			produced = !shouldContinue.getAsBoolean() ? new HashSet<>() : renderSizes(copy, outputs, shouldContinue);
		}

		if(!shouldContinue.getAsBoolean()) {
			deleteDownload(descriptor);
			return null;
		}

		// Only successfully produced sizes go into the descriptor's variant map, so a caller can
		// find some sizes absent.
		for(String size : produced) {
			File variant = outputs.get(size);
			if(variant != null)
				((HashMap)descriptor.variants).put(size, variant);
		}

		return descriptor;
	}

	/**
	 * Returns false only when the existing row holds -1, leaving that row unchanged; otherwise it
	 * updates or inserts with need_sync 1 and returns true. The whole read-then-write runs under
	 * the database lock.
	 */
	public static boolean markNeedSync(String key, String originalName) {
		Database database = Database.getInstance();
		DatabaseLock dbLock = database.lock;
			dbLock.acquire();
		// Set need_sync=1 if key exists (unless it is -1), or insert new row with need_sync=1
		var results = database.query("SELECT need_sync FROM attachments WHERE key = ?", new String[]{key});
		if(!results.isEmpty()) {
			// Rows come back as lists of column values. A null or non-numeric value parses to 0,
			// so such a row is updated like any other.
			String value = (String)((ArrayList<?>)results.get(0)).get(0);
			String server = value != null ? value : "";
			int serverInt = 0;
			try {
				serverInt = Integer.parseInt(server);
			}
			catch(Exception ignore) {}

			if(serverInt == -1) {
				dbLock.release();
				return false;
			}

			database.query("UPDATE attachments SET need_sync = 1 WHERE key = ?", new String[]{ key });
		}
		else
			database.query("INSERT INTO attachments (key, original_filename, need_sync) VALUES (?, ?, 1)", new String[]{ key, originalName });

		dbLock.release();
		return true;
	}

}
