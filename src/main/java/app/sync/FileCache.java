/*
 * Groups file helpers with one class whose single Object field, target, is read differently by
 * each instance method. The same field can be a weak listener list, the files directory, a URL, a
 * zoomable image view, a settings adapter or an auth object. The static helpers copy a content URI
 * into the cache under a unique, cleaned name, make temporary paths, and read or write whole files
 * as bytes or UTF-8 text. Callers must build an instance with the target type the method they call
 * expects, because each method casts target directly. The two lazily created singletons hold the
 * files-directory mode and the small-list mode.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import com.alipay.sdk.app.AuthTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.apiclient.StringUtils;
import app.auth.Authenticatable;
import app.listeners.EventListener;
import app.settings.adapters.SettingsDelegate;
import app.ui2.CheckableItem;
import app.ui2.SettingsAdapter2;
import app.ui.ZoomableImageView;

public final class FileCache implements CheckableItem, Authenticatable {
    /**
     * Typed only as Object. Its runtime type is fixed by the constructor used and must match the
     * cast in the method called.
     */
    public Object target;
    public static FileCache instance;
    public static FileCache listInstance;

    public FileCache(Object target) {
        this.target = target;
    }

    /**
     * Returns null for a null argument, a missing cache directory, a null input stream or any copy
     * error. Failures while looking up the display name or the MIME type are swallowed, and
     * fallbacks are used instead.
     */
    public static File copyUriToCache(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String displayName = null;
        try (Cursor cursor = contentResolver.query(uri, new String[]{"_display_name"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }

        String mimeExtension = null;
        try {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeExtension = mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));
        } catch (Exception ignored) {
        }
        // A missing or unknown MIME type falls back to jpg. Lowercasing with Locale.US keeps
        // extensions such as JPG the same on every device locale.
        String extension = TextUtils.isEmpty(mimeExtension) ? "jpg" : mimeExtension;
        extension = extension.toLowerCase(Locale.US);

        String fileName;
        if (TextUtils.isEmpty(displayName)) {
            fileName = DisplayUtils.generateName() + "." + extension;
        } else {
            fileName = FileCache.sanitizeFileName(displayName);
            // 46 is the '.' character. A name with no dot, a leading dot only (lastDot 0, as in
            // .hidden) or a trailing dot gets a dot and the derived extension appended, so photo
            // with an image/png type becomes photo.png.
            int lastDot = fileName.lastIndexOf(46);
            if (lastDot <= 0 || lastDot == fileName.length() - 1) {
                fileName = StringUtils.concat3(fileName, ".", extension);
            }
        }

        // Prefers the shared cache location and falls back to the context's internal cache when
        // that is null.
        File directory = FileCache.getCacheDirectory();
        if (directory == null) {
            directory = context.getCacheDir();
        }
        if (directory == null) {
            return null;
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // An existing name is never overwritten. A clash is renamed with a counter in parentheses.
        File destination = FileCache.uniqueFile(new File(directory, fileName), " (", ")");
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            // Both streams are closed by try-with-resources. The 16 KiB buffer is copied until
            // read returns -1.
            try (InputStream input = inputStream; FileOutputStream outputStream = new FileOutputStream(destination)) {
                byte[] buffer = new byte[0x4000];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            }
            return destination;
        } catch (Exception ignored) {
            // Deletes the partly written file so a failed copy leaves no truncated file behind.
            destination.delete();
        }
        return null;
    }

    /**
     * Creates and then deletes a temporary file, so the caller gets a fresh unique path with
     * nothing on disk. It returns null if creation throws. A null directory makes
     * File.createTempFile use the default temp directory.
     */
    public static File createTempFile() {
        File file = null;
        try {
            file = File.createTempFile(DisplayUtils.generateName(), null, FileCache.getCacheDirectory());
            if (file.exists()) {
                file.delete();
            }
        } catch (IOException ignored) {
        }
        return file;
    }

    public static File getCacheDirectory() {
        String state = Environment.getExternalStorageState();
        // The internal cache is used only when external storage is both not mounted and removable.
        // Otherwise the external cache directory is returned, which the platform may report as
        // null.
        File directory = !state.equals("mounted") && Environment.isExternalStorageRemovable() ? wm_Application.instance.getCacheDir() : wm_Application.instance.getExternalCacheDir();
        return directory;
    }

    /**
     * The app's own download folder on external storage, where update packages are saved; the
     * files directory when there is no external storage.
     */
    public static String getDownloadDir() {
        File directory = wm_Application.instance.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            directory = wm_Application.instance.getFilesDir();
        }
        // The mkdirs result is not checked. It returns false when the folder already exists, which
        // is the common case.
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    public static File uniqueFile(File file, String prefix, String suffix) {
        // Example, assuming the extension read is png: for a.png that exists, the base becomes a,
        // and the loop tries a (1).png, a (2).png and so on until one is free. With no extension,
        // the counter is added to the end of the whole path.
        String extension = FileCopier.getExtension(file.getAbsolutePath());
        String basePath = file.getAbsolutePath();
        int counter = 0;
        if (!TextUtils.isEmpty(extension)) {
            basePath = basePath.substring(0, basePath.length() - extension.length() - 1);
        }

        while (file.exists()) {
            ++counter;
            file = new File(basePath + prefix + counter + suffix + (TextUtils.isEmpty(extension) ? "" : StringUtils.concat(".", extension)));
        }

        return file;
    }

    public static String sanitizeFileName(String name) {
        int maxLength = 0x50;
        // Removes the characters : * ? " < > | \ / and keeps the first 80 characters. A name that
        // ends up empty, such as "???", is replaced by the localized no_title string.
        String sanitized = name.replace(":", "").replace("*", "").replace("?", "").replace("\"", "").replace("<", "").replace(">", "").replace("|", "").replace("\\", "").replace("/", "");
        if (sanitized.length() > maxLength) {
            sanitized = sanitized.substring(0, maxLength);
        }

        if (TextUtils.isEmpty(sanitized)) {
            sanitized = wm_Application.getStringResource(R.string.no_title);
        }

        return sanitized;
    }

    public static byte[] readBytes(File file) {
        byte[] bytes = null;
        try {
            try (FileInputStream inputStream = new FileInputStream(file)) {
                // The array size is the file length at open time, cast to int. On IOException the
                // method returns null, though a partly filled array can be returned if the
                // exception comes after allocation.
                bytes = new byte[((int) file.length())];
                inputStream.read(bytes);
            }
        } catch (IOException ignored) {
        }

        return bytes;
    }

    public static String readText(File file) {
        byte[] bytes = FileCache.readBytes(file);
        if (bytes != null) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return null;
    }

    public static void writeText(File file, String text) {
        // The boolean result of writeBytes is dropped, so callers of writeText cannot tell whether
        // the write failed.
        FileCache.writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean writeBytes(File file, byte[] bytes) {
        try {
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(bytes);
                outputStream.flush();
                // sync() forces the bytes to the storage device before true is returned. Any
                // exception, including one from sync, gives false.
                outputStream.getFD().sync();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static synchronized FileCache getInstance() {
        if (FileCache.instance == null) {
            // Mode 0 uses the default branch, so this shared instance wraps the app's files
            // directory and is the one deleteFile works on.
            FileCache.instance = new FileCache(0);
        }

        return FileCache.instance;
    }

    public static FileCache getListInstance() {
        if (FileCache.listInstance == null) {
            // Mode 5 holds a plain ArrayList with initial capacity 6.
            FileCache.listInstance = new FileCache(5);
        }

        return FileCache.listInstance;
    }

    // app.auth.Authenticatable
    @Override
    public void authenticate() {
        AuthTask.a(((AuthTask) this.target));
    }

    public void deleteFile(String name) {
        // Null and empty names are skipped, so an empty child can never resolve to the directory
        // itself and delete it.
        if (!TextUtils.isEmpty(name)) {
            new File(((File) this.target), name).delete();
        }
    }

    /**
     * target must be the CopyOnWriteArrayList of WeakReference entries. The iterator walks a
     * snapshot, so references added or removed during the walk do not disturb it. The catch is
     * inside the loop, so one failing listener does not stop the others.
     */
    public void forEachListener(SettingsDelegate callback) {
        CopyOnWriteArrayList references = (CopyOnWriteArrayList) this.target;
        Iterator iterator = references.iterator();
        while (iterator.hasNext()) {
            try {
                Object reference = iterator.next();
                EventListener listener = (EventListener) ((WeakReference) reference).get();
                if (listener != null) {
                    callback.onAccountUpdate(listener);
                } else {
                    // Iterators of a CopyOnWriteArrayList cannot remove, so drop the reference from the list itself
                    references.remove(reference);
                }
            } catch (Exception ignored) {
            }
        }
    }

    // app.ui2.CheckableItem
    @Override
    public boolean isChecked() {
        // Stored value 2 means unchecked and any other value means checked. setChecked writes only
        // 0 or 2.
        return DisplaySettings.getInstance().avatarWhenExport != 2;
    }

    // app.ui.ZoomableImageView
    public void zoomAt(float min, float f1, float f2) {
        ZoomableImageView imageView = (ZoomableImageView) this.target;
        // A factor below 1 (zooming out) is always applied. A factor of 1 or more is applied only
        // while the current scale is under maxScale, so at maximum a factor of 1.1 is ignored
        // while 0.9 still works.
        if (imageView.getScale() < imageView.maxScale || min < 1.0f) {
            imageView.matrix.postScale(min, min, f1, f2);
            imageView.applyMatrix();
        }
    }

    /**
     * Reads the whole stream as UTF-8, one char at a time, into a string and parses it as one JSON
     * object. The stream is closed in finally, even when reading or parsing throws.
     */
    public JSONObject fetchJson() throws IOException, JSONException {
        InputStream inputStream = ((URL) this.target).openStream();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            while (true) {
                int read = reader.read();
                if (read == -1) {
                    break;
                }

                builder.append(((char) read));
            }

            return new JSONObject(builder.toString());
        } finally {
            inputStream.close();
        }
    }

    // Mode 4 holds a listener list, mode 5 a small list, any other mode the app's files directory
    public FileCache(int mode) {
        switch (mode) {
            case 4:
                this.target = new CopyOnWriteArrayList<>();
                return;
            case 5:
                this.target = new ArrayList<>(6);
                return;
            default:
                this.target = wm_Application.instance.getFilesDir();
                return;
        }
    }

    // app.ui2.CheckableItem
    @Override
    public void setChecked(boolean z) {
        // setChecked(false) stores 2, so isChecked then returns false. The adapter is refreshed
        // afterwards so the list redraws with the new state.
        DisplaySettings.getInstance().setAvatarWhenExport((z ? 0 : 2));
        ((SettingsAdapter2) this.target).notifyDataSetChanged();
    }

    /**
     * target stays null here until assigned, so any instance method that dereferences it would
     * fail.
     */
    public FileCache() {
    }
}
