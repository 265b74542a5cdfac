/*
 * Writes one sheet into a zip archive and reads such an archive back. Export loads the sheet from
 * Database, then writes its details as JSON, its text, and the stored original of each image key
 * that MarkdownParser finds in the text; if anything fails, the partial file is deleted. Import
 * first reads every entry into memory. It then either asks the caller to confirm, when the sheet
 * already exists here, or stores the images the cache lacks and hands the text to the five-flag
 * callback.
 */
package app.renbevio.sheet;

import android.util.Log;

import app.editor2.Sheet;
import app.export.StyleListener;
import app.markdown.MarkdownParser;
import app.sync.AttachmentCache;
import app.sync.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * The .renbevio file of one sheet: a zip holding sheet.json (guid and times), content.md (the
 * text) and attachments/KEY for each image the text shows.
 */
public final class SheetFileUtil {
    private static final String INFO = "sheet.json";
    private static final String CONTENT = "content.md";
    /**
     * Prefix of image entries; the rest of the entry name is the attachment key.
     */
    private static final String ATTACHMENTS = "attachments/";

    /** Writes the sheet to file; false when there is no such sheet or the file cannot be written. */
    public static boolean exportSheetFile(File file, String sheetGuid) {
        Sheet sheet = Database.getInstance().loadSheet(sheetGuid);
        if (sheet == null) {
            return false;
        }
        // A sheet with null content still gets an empty content.md, so import always finds that
        // entry.
        String content = sheet.getContent() != null ? sheet.getContent() : "";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            JSONObject info = new JSONObject();
            info.put("guid", sheet.guid);
            // Missing times are written as 0; with update_time 0, import counts the file as newer
            // only when the local sheet is also at 0.
            info.put("create_time", sheet.createTime != null ? sheet.createTime.getTime() : 0L);
            info.put("update_time", sheet.getUpdateTime() != null ? sheet.getUpdateTime().getTime() : 0L);
            write(zip, INFO, info.toString().getBytes(StandardCharsets.UTF_8));
            write(zip, CONTENT, content.getBytes(StandardCharsets.UTF_8));
            for (String key : new MarkdownParser().extractImageKeys(content)) {
                File original = AttachmentCache.getInstance().getOriginal(key);
                // An image whose original is not in the cache is left out of the archive, while
                // the text still names its key.
                if (original != null) {
                    zip.putNextEntry(new ZipEntry(ATTACHMENTS + key));
                    try (InputStream in = new FileInputStream(original)) {
                        copy(in, zip);
                    }
                    zip.closeEntry();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("wm_SheetFile", "Failed to export sheet " + sheetGuid, e);
            // The stream is already closed when the catch runs, so the partly written archive can
            // be deleted and no truncated file is left.
            file.delete();
            return false;
        }
    }

    /**
     * Reads a sheet file and hands its text to callback.apply(true, false, false, false, text),
     * after storing its images. With confirm, a file whose sheet is already here asks first:
     * apply(false, true, newer, false, null), newer telling whether the file is not older than the
     * sheet here. An unreadable file gives apply(false, false, false, true, null).
     */
    public static void importSheetFile(File file, boolean confirm, StyleListener callback) {
        HashMap<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries carry no data; every other entry is kept under its full name,
                // such as "attachments/KEY".
                if (!entry.isDirectory()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    copy(zip, bytes);
                    entries.put(entry.getName(), bytes.toByteArray());
                }
            }
        } catch (Exception e) {
            Log.e("wm_SheetFile", "Failed to read sheet file " + file, e);
            // Entries read before the error are dropped, so a half-read archive takes the same
            // path as one without content.md.
            entries.clear();
        }
        if (!entries.containsKey(CONTENT)) {
            callback.apply(false, false, false, true, null);
            return;
        }
        String content = new String(entries.get(CONTENT), StandardCharsets.UTF_8);
        // Without sheet.json there is no guid to look up, and the file is imported without asking.
        if (confirm && entries.containsKey(INFO)) {
            try {
                JSONObject info = new JSONObject(new String(entries.get(INFO), StandardCharsets.UTF_8));
                Sheet local = Database.getInstance().loadSheet(info.optString("guid"));
                if (local != null) {
                    long localTime = local.getUpdateTime() != null ? local.getUpdateTime().getTime() : 0L;
                    // Example: file update_time 5000 and local 4000 give newer true; equal times
                    // also count as newer.
                    callback.apply(false, true, info.optLong("update_time") >= localTime, false, null);
                    return;
                }
            } catch (Exception e) {
                // A file without readable details is imported without asking.
            }
        }
        AttachmentCache cache = AttachmentCache.getInstance();
        for (String name : entries.keySet()) {
            if (!name.startsWith(ATTACHMENTS)) {
                continue;
            }
            String key = name.substring(ATTACHMENTS.length());
            // Keys under four characters or with a slash are skipped, as are keys the cache
            // already holds, so an existing image file is never overwritten.
            if (key.length() < 4 || key.contains("/") || cache.getOriginal(key) != null) {
                continue;
            }
            File target = new File(new File(cache.attachmentsDir, AttachmentCache.getSharded(key)), key);
            target.getParentFile().mkdirs();
            // A failed write deletes the partial file and skips registering the key, so the cache
            // never lists it.
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(entries.get(name));
            } catch (IOException e) {
                target.delete();
                continue;
            }
            synchronized (cache.attachKeys) {
                cache.attachKeys.add(key);
            }
            AttachmentCache.markNeedSync(key, key);
        }
        // The text is handed over only after the loop, when every new image is already on disk and
        // registered.
        callback.apply(true, false, false, false, content);
    }

    private static void write(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB blocks until end of stream; neither stream is closed here, so a zip
        // entry can be closed by the caller.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
