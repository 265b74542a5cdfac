/*
 * Renders sheets to images by running a bundled web page in a WebView and saving what it sends
 * back. A preparation on the single-thread executor copies the page into the cache and writes
 * data.json. createWebView then builds the WebView, loads INDEX_URL and answers its requests
 * through buildAssetResponse. Every WebView gets a new generation number, and every recovery a new
 * session id, so work tied to an older one can be told apart. A load that times out or a required
 * resource that fails leads to recoverWebView, which allows two rebuilds before the error dialog.
 * Images the page draws are saved by saveExportedImage on the bridge thread.
 */
package app.export;

import android.annotation.SuppressLint;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.ExportRunnable;
import app.sync.ResponseDispatcher;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui2.ExportPreviewFragment;
import app.webview.client.DispatchingWebViewClient;
import co.renbevio.android.R;

/**
 * Image export of sheets through a WebView page. The page (assets/export_image) is served from the
 * virtual host export-image.example: index.html and assets/ from a copy of the page in the cache,
 * data.json (the sheets rendered to HTML, the options and the subscription state) from the
 * session's work folder, and the sheets' images and the editor font by name. The page draws each
 * sheet into an image and hands it back through the RenbevioExportBridge interface; the images are
 * then saved to the gallery or shared.
 *
 * The exporter is the Context of its own dialogs and toasts; it wraps the activity of the preview.
 */
public final class ImageExporter extends ContextWrapper {
    public static final String TAG = "RenbevioExportImage";
    /**
     * isExportUri accepts only requests to this host, and the CORS header of every served file
     * names it.
     */
    public static final String HOST = "export-image.example";
    public static final String INDEX_URL = "https://" + HOST + "/index.html";
    /**
     * The page reaches ExporterBridge under this name; cleanUp removes it again before destroying
     * the WebView.
     */
    public static final String BRIDGE_NAME = "RenbevioExportBridge";
    public static final String ASSET_DIR = "export_image";

    public final FragmentActivity activity;
    public final ExportPreviewFragment exportSource;
    public final FrameLayout container;
    public final ProgressBar progressBar;
    /** Guids of the sheets to export. */
    public final ArrayList<String> items;

    /**
     * Timeouts, and recoveries triggered from WebView threads, are posted here so that they run on
     * the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Prepares the page and the data off the main thread. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("renbevio-export-prepare"));
    /** Handles the page's bridge messages in order, and saves images. */
    public final ExecutorService bridgeExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("renbevio-export-bridge"));

    /**
     * Once set, createWebView, recoverWebView, showErrorDialog and pushSubscriptionState all
     * return without acting.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    /** Source of the WebView generations; advanced once more when the preview is destroyed. */
    public final AtomicInteger generation = new AtomicInteger();
    /** Session id of the preparation in flight; a result with an older id is dropped. */
    public final AtomicInteger recoveryCounter = new AtomicInteger();
    public final AtomicInteger imageCounter = new AtomicInteger();

    /** Starts the first preparation; posted by the fragment when it resumes. */
    public final ExportActionTask startupTask = new ExportActionTask(this, 2);
    /** The page did not report ready in time. */
    public final ExportActionTask delayedTask = new ExportActionTask(this, 3);
    /** A preparation did not finish in time. */
    public final ExportActionTask recoveryTimeoutTask = new ExportActionTask(this, 4);

    public WebView webView;
    /**
     * Generation handed to the bridge of the current WebView.
     */
    public int webViewGeneration;
    public boolean attached;
    /**
     * createWebView needs attached and webViewAllowed to both be true; recoverWebView clears
     * webViewAllowed.
     */
    public boolean webViewAllowed;
    public boolean active;
    public boolean finished;
    public boolean pageLoaded;
    public boolean errorShown;
    /**
     * Set while a recovery's preparation runs, so that a second failure cannot start another
     * recovery on top of it.
     */
    public boolean recoveryInProgress;
    public int recoveryToken;
    /**
     * Counts recoveries for the whole life of the exporter; it is never lowered in this class.
     */
    public int recoveryAttempts;

    /** Session folder: data.json and the exported images (in "exported"). */
    public File workDir;
    /** Copy of the page, ready to be served. */
    public File assetCacheDir;
    public File rootDir;
    public File dataDir;

    /**
     * Concurrent because it is cleared during preparation and in cleanUp, while the WebView's
     * request threads read it.
     */
    public final ConcurrentHashMap<String, ExportTarget> htmlResources = new ConcurrentHashMap<>();
    /**
     * Filled by writeDataJson with name-only targets, which buildAssetResponse opens from the
     * app's assets.
     */
    public final HashMap<String, ExportTarget> fontAssets = new HashMap<>();

    public final ArrayList<File> exportedFiles = new ArrayList<>();
    public ArrayList<File> pendingExports;
    /**
     * Only the first saved image clears exportedFiles; later images are appended to it.
     */
    public boolean exportStarted;
    /**
     * The last non-empty target sent by the page; a message with no target keeps the previous
     * value.
     */
    public String shareAction = "";
    public CharSequence documentTitle = "";

    /**
     * super(activity) makes the activity this exporter's base Context, so its dialogs, toasts and
     * file paths resolve through it.
     */
    public ImageExporter(FragmentActivity activity, ExportPreviewFragment exportSource, FrameLayout container, ProgressBar progressBar, ArrayList<String> items) {
        super(activity);
        this.activity = activity;
        this.exportSource = exportSource;
        this.container = container;
        this.progressBar = progressBar;
        this.items = items;
        // No WebView exists yet, so only the container takes the theme colour here.
        applyThemeBackground();
    }

    // PAGE AND WEBVIEW ==========================================================

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void createWebView() {
        // Builds at most one WebView, and only once the page copy exists and the preview is
        // attached and allows it.
        if (destroyed.get() || !attached || !webViewAllowed || webView != null || assetCacheDir == null) {
            return;
        }
        WebView view = new WebView(activity);
        WebSettings settings = view.getSettings();
        // JavaScript is needed for the page to draw; file and content access are off because every
        // file is served through the virtual host.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The generation is raised before the bridge is built, so the first WebView gets 1 and a
        // rebuilt one 2.
        webViewGeneration = generation.incrementAndGet();
        view.addJavascriptInterface(new ExporterBridge(this, webViewGeneration), BRIDGE_NAME);
        view.setWebViewClient(new DispatchingWebViewClient(this));
        // Records which page copy and which session folder this WebView is served from.
        rootDir = assetCacheDir;
        dataDir = workDir;
        webView = view;
        // Stays false until the page reports that it loaded; pushSubscriptionState waits for it.
        pageLoaded = false;
        applyThemeBackground();
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.loadUrl(INDEX_URL);
        // delayedTask fires if the page has not reported ready within 20 seconds.
        scheduleLoadTimeout();
    }

    public final void scheduleLoadTimeout() {
        // Removing the task first means a repeated call restarts the timer instead of queueing a
        // second one.
        mainHandler.removeCallbacks(delayedTask);
        mainHandler.postDelayed(delayedTask, 20000L);
    }

    public final void cancelTimeout() {
        mainHandler.removeCallbacks(delayedTask);
    }

    /** Removes the WebView and forgets the served images. */
    public final void cleanUp() {
        // The field is cleared before the view is torn down, so the other methods see no WebView
        // even if destroy throws.
        WebView view = webView;
        webView = null;
        pageLoaded = false;
        if (view != null) {
            try {
                view.removeJavascriptInterface(BRIDGE_NAME);
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
                view.destroy();
            } catch (Throwable e) {
                Log.e(TAG, "Unable to release the image-export WebView", e);
            }
        }
        // The image table is refilled by the next writeDataJson.
        htmlResources.clear();
    }

    /**
     * Throws the WebView away and prepares a fresh one; after two failed recoveries the error
     * dialog is shown instead.
     */
    public final void recoverWebView(String reason) {
        // Does nothing once the preview is gone, after the error dialog, or while a recovery is
        // already running.
        if (destroyed.get() || errorShown || recoveryInProgress) {
            return;
        }
        Log.e(TAG, "Recovering image-export WebView: " + reason);
        // With attempts at 0 and then 1, the first two calls rebuild; the third call finds 2 and
        // shows the dialog instead.
        if (recoveryAttempts >= 2) {
            showErrorDialog();
            return;
        }
        recoveryAttempts++;
        recoveryInProgress = true;
        cancelTimeout();
        cleanUp();
        // Until it is allowed again, createWebView refuses to build, so no WebView can load stale
        // data during the new preparation.
        webViewAllowed = false;
        progressBar.setVisibility(View.VISIBLE);
        // The new session id goes both to the task and to recoveryToken, and a 45-second timer
        // guards the preparation.
        int sessionId = recoveryCounter.incrementAndGet();
        recoveryToken = sessionId;
        mainHandler.removeCallbacks(recoveryTimeoutTask);
        mainHandler.postDelayed(recoveryTimeoutTask, 45000L);
        // The task gets its own copy of the guid list; a null items list becomes an empty one.
        ArrayList<String> guids = items == null ? new ArrayList<String>() : new ArrayList<>(items);
        try {
            executor.execute(new ImagePrepareTask(this, workDir, guids, sessionId, 1));
        } catch (Throwable e) {
            // If the executor refuses the task, no preparation will ever finish, so the recovery
            // ends at the error dialog.
            recoveryInProgress = false;
            showErrorDialog();
        }
    }

    public final void showErrorDialog() {
        // errorShown makes the dialog appear only once and also blocks any later recovery.
        if (destroyed.get() || errorShown) {
            return;
        }
        errorShown = true;
        cancelTimeout();
        mainHandler.removeCallbacks(recoveryTimeoutTask);
        progressBar.setVisibility(View.GONE);
        // The timers are cancelled and the flags set even when the activity is closing; only the
        // dialog itself is skipped.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity, R.style.alert_dialog_theme)
                .setMessage(R.string.export_failed)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button runs ExportActionTask 1 directly in the click handler.
                        new ExportActionTask(ImageExporter.this, 1).run();
                    }
                })
                .show();
    }

    public final void applyThemeBackground() {
        // The container and the WebView share the theme's background colour.
        int color = ThemeManager.getInstance().theme.backgroundColor();
        container.setBackgroundColor(color);
        if (webView != null) {
            webView.setBackgroundColor(color);
        }
    }

    /** Tells the page whether to draw the watermark. */
    public final void pushSubscriptionState() {
        if (webView == null || !pageLoaded || destroyed.get()) {
            return;
        }
        boolean subscribed = UserAccount.getInstance().isSubscribed();
        // The && guard makes the script do nothing when the page has not defined the function; the
        // line sent looks like "window.renbevioSetSubscribed &&
        // window.renbevioSetSubscribed(true)".
        webView.evaluateJavascript("window.renbevioSetSubscribed && window.renbevioSetSubscribed(" + subscribed + ")", null);
    }

    // PREPARATION (executor thread) =============================================

    /**
     * Copies the page from the assets into the cache. The copy is reused while it matches the
     * installed app; rebuild always makes a fresh one.
     */
    public final File prepareAssetCache(boolean rebuild) {
        File dir = new File(getCacheDir(), "export_image_web");
        File stamp = new File(dir, ".version");
        String version;
        try {
            // The stamp is the package's lastUpdateTime as text, so any update of the app changes
            // it; if it cannot be read, "0" is used.
            version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
        } catch (Throwable e) {
            version = "0";
        }
        // The copy is reused only when rebuild is false, index.html exists and the stamp file
        // matches the version exactly.
        if (!rebuild && new File(dir, "index.html").isFile() && version.equals(readText(stamp))) {
            return dir;
        }
        // The old copy is removed entirely, so files dropped from the assets do not linger.
        deleteRecursively(dir);
        // null tells the caller that no usable copy exists.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }
        try {
            copyAssets(getAssets(), ASSET_DIR, dir);
            // The stamp is written only after every file was copied; a copy that failed part way
            // returns null without a stamp, so the next call rebuilds it.
            FileOutputStream out = new FileOutputStream(stamp);
            try {
                out.write(version.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to copy the image-export page", e);
            return null;
        }
        // The page counts as ready only if index.html was actually copied.
        return new File(dir, "index.html").isFile() ? dir : null;
    }

    public static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        // AssetManager.list returns an empty listing for a file, so an empty result is treated as
        // a file; a path that does not exist fails in open.
        if (names == null || names.length == 0) {
            InputStream in = assets.open(path);
            try {
                // A listing may name files below a sub-folder ("assets/app.css", as under
                // Robolectric), so the file's own folder is made first.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    copyStream(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return;
        }
        if (!target.mkdirs() && !target.isDirectory()) {
            throw new IOException("Unable to create " + target);
        }
        // Recurses into each entry, so export_image/assets/app.css ends up as dir/assets/app.css.
        for (String name : names) {
            copyAssets(assets, path + "/" + name, new File(target, name));
        }
    }

    /**
     * Writes data.json into dir: the sheets rendered to HTML by ImageExportRenderer (their images
     * registered in htmlResources), the template chosen on the template screen, the export options
     * and the subscription state.
     */
    public final boolean writeDataJson(File dir, ArrayList guids) {
        // With no guids, false is returned and no data.json is written.
        if (guids == null || guids.isEmpty()) {
            return false;
        }
        try {
            // Images from the previous run are dropped before the renderers register the new ones.
            htmlResources.clear();
            JSONArray sheets = new JSONArray();
            String firstTitle = null;
            for (Object guid : guids) {
                Sheet sheet = Database.getInstance().getSheet((String) guid);
                // A guid the database does not return is skipped; if every guid is skipped, the
                // check below returns false.
                if (sheet == null) {
                    continue;
                }
                String content = sheet.getContent();
                String title = SheetStore.extractTitle(content);
                // The first sheet found names the export; if its title is empty, the string
                // resource is used instead.
                if (firstTitle == null) {
                    firstTitle = title;
                }
                // The dispatcher only carries this exporter to the renderer (its target); none of
                // its callbacks runs here.
                ImageExportRenderer renderer = new ImageExportRenderer(new ResponseDispatcher(23, this));
                renderer.beginExport(content, title, null);
                JSONObject item = new JSONObject();
                item.put("guid", guid);
                item.put("title", title);
                item.put("html", renderer.output == null ? "" : renderer.output.toString());
                sheets.put(item);
            }
            if (sheets.length() == 0) {
                return false;
            }
            documentTitle = TextUtils.isEmpty(firstTitle) ? getString(R.string.export_image_title) : firstTitle;

            DisplaySettings settings = DisplaySettings.getInstance();
            String fontName = settings.fontName;
            String fontUrl = "";
            if (!TextUtils.isEmpty(fontName)) {
                // Only a font found in bundledFonts gets a URL; Uri.encode turns a space in its
                // name into %20. Any other font leaves the URL empty.
                for (String bundled : DisplaySettings.bundledFonts) {
                    if (bundled.equals(fontName)) {
                        fontAssets.put(fontName, new ExportTarget(null, fontName));
                        fontUrl = "export-fonts/" + Uri.encode(fontName);
                        break;
                    }
                }
            }
            int template = 0;
            try {
                // A missing or non-numeric setting makes parseInt throw, which leaves template at
                // 0.
                template = Integer.parseInt(Database.getInstance().getSetting("last_export_image_template"));
            } catch (Exception ignored) {
            }

            JSONObject data = new JSONObject();
            data.put("title", documentTitle.toString());
            data.put("template", template);
            data.put("subscribed", UserAccount.getInstance().isSubscribed());
            // The avatar is shown unless the setting is 2, the same rule the avatar switch uses.
            data.put("showAvatar", settings.avatarWhenExport != 2);
            data.put("ignoreEmptyLines", settings.exportIgnoreEmptyLine);
            data.put("dark", ThemeManager.getInstance().theme.isDark());
            data.put("footer", DocumentExporter.getFooterText());
            data.put("font", fontUrl);
            data.put("sheets", sheets);
            File file = new File(dir, "data.json");
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Unable to write image-export data", e);
            return false;
        }
    }

    // SERVING (WebView threads) =================================================

    /**
     * A file (directory set, no name) or an asset of the app (name set). The page itself is never
     * cached, so a recovered WebView always reads the fresh copy.
     */
    public final WebResourceResponse buildAssetResponse(ExportTarget target, boolean isIndex, boolean isAsset) {
        // A request that matched nothing gets a 404.
        if (target == null) {
            return errorResponse(404, "Not Found");
        }
        try {
            InputStream stream;
            String name;
            // A set fileName means an app asset opened by name; otherwise directory must be a
            // regular file, and a missing file or a folder gives a 404.
            if (target.fileName != null) {
                stream = getAssets().open(target.fileName);
                name = target.fileName;
            } else {
                if (target.directory == null || !target.directory.isFile()) {
                    return errorResponse(404, "Not Found");
                }
                stream = new FileInputStream(target.directory);
                name = target.directory.getName();
            }
            HashMap<String, String> headers = new HashMap<>();
            // /index.html and every non-asset file, such as data.json, get no-store; page assets
            // may be cached for an hour.
            headers.put("Cache-Control", isIndex || !isAsset ? "no-store" : "max-age=3600");
            headers.put("Access-Control-Allow-Origin", "https://" + HOST);
            return new WebResourceResponse(mimeType(name), "UTF-8", 200, "OK", headers, stream);
        } catch (Throwable e) {
            return errorResponse(404, "Not Found");
        }
    }

    public static String mimeType(String name) {
        // getExtension lower-cases, so "Font.TTF" maps to font/ttf; a name with no extension or an
        // unknown one falls to application/octet-stream.
        String extension = getExtension(name);
        switch (extension) {
            case "html":
                return "text/html";
            case "js":
                return "application/javascript";
            case "css":
                return "text/css";
            case "json":
                return "application/json";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "svg":
                return "image/svg+xml";
            case "ttf":
                return "font/ttf";
            case "otf":
                return "font/otf";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            default:
                return "application/octet-stream";
        }
    }

    public static WebResourceResponse errorResponse(int code, String reason) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        // The error response has an empty body and is never cached.
        return new WebResourceResponse("text/plain", "UTF-8", code, reason, headers, new ByteArrayInputStream(new byte[0]));
    }

    public static boolean isExportUri(Uri uri) {
        // The scheme and the host are compared without regard to case; a null uri is rejected.
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost());
    }

    /** A path below the served folder: not empty, not absolute, no "..", no backslash. */
    public static boolean isSafeRelativePath(String path) {
        // Rejects an empty path, a leading slash, a backslash or a NUL character; after that, any
        // "." or ".." segment fails. So "a/../b" is refused while "a/b.png" passes.
        if (TextUtils.isEmpty(path) || path.startsWith("/") || path.contains("\\") || path.indexOf('\0') >= 0) {
            return false;
        }
        for (String part : path.split("/")) {
            if ("..".equals(part) || ".".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A failed load of the page itself, its scripts or its data makes the page unusable, so the
     * WebView is rebuilt; a missing image is only logged.
     */
    public static void logResourceError(ImageExporter exporter, Uri uri, boolean mainFrame, String description) {
        Log.e(TAG, "Image-export resource failed: " + uri + " (" + description + ")");
        String path = uri == null ? "" : uri.getPath();
        // Required means the main frame, or a request to the host for "/", "/index.html",
        // "/data.json" or anything under "/assets/". A null path only counts when it is the main
        // frame.
        boolean required = mainFrame || (isExportUri(uri) && path != null
                && (path.equals("/") || path.equals("/index.html") || path.equals("/data.json") || path.startsWith("/assets/")));
        if (required && !exporter.destroyed.get()) {
            // The follow-up is posted to the main looper rather than run on the WebView thread
            // that reported the error.
            exporter.mainHandler.post(new ExportRunnable(12, exporter, uri + " " + description));
        }
    }

    // RESULTS (bridge thread) ===================================================

    /** Stores one image drawn by the page: {name, data (a data: URL or base64), target}. */
    public final void saveExportedImage(JSONObject json) {
        if (!exportStarted) {
            exportStarted = true;
            exportedFiles.clear();
        }
        String target = json.optString("target", "");
        if (!TextUtils.isEmpty(target)) {
            shareAction = target;
        }
        // For "data:image/jpeg;base64,AAAA" only "AAAA" is kept; plain base64 without the prefix
        // is used as it is.
        String data = json.optString("data", "");
        int comma = data.indexOf(',');
        if (data.startsWith("data:") && comma >= 0) {
            data = data.substring(comma + 1);
        }
        // An image with nothing to decode, or one that arrives before any session folder is set,
        // is dropped without notice.
        if (TextUtils.isEmpty(data) || workDir == null) {
            return;
        }
        String name = json.optString("name", "");
        // Each run of path or reserved characters and whitespace becomes a single underscore, so
        // "My note: 1/2" becomes "My_note_1_2".
        name = name.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        if (TextUtils.isEmpty(name)) {
            name = "renbevio_" + System.currentTimeMillis();
        }
        File dir = new File(workDir, "exported");
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return;
        }
        File file = new File(dir, name + ".jpg");
        // Existing files are never overwritten: if a.jpg is taken, the image goes to a(1).jpg,
        // then a(2).jpg.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "(" + i + ").jpg");
        }
        try {
            // Bad base64 throws; the partly written file is then deleted and left out of
            // exportedFiles.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            exportedFiles.add(file);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to save exported image", e);
            deleteRecursively(file);
        }
    }

    /** Sends one image to WeChat: scene 0 a chat, 1 the moments. */
    public final void shareImage(File file, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // WeChat receives a FileProvider content URI and a read grant for it, not a file path.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            WXImageObject image = new WXImageObject();
            image.setImagePath(uri.toString());
            WXMediaMessage message = new WXMediaMessage(image);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "img" + System.currentTimeMillis();
            req.message = message;
            // Scene 1 posts to the timeline; any other value sends the image to a chat.
            req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            if (!api.sendReq(req)) {
                Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Unable to share image to WeChat", e);
            Toast.makeText(this, R.string.export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // FILES =====================================================================

    /** Deletes session folders other than current that are older than a day. */
    public static void pruneOldCaches(File current) {
        File parent = current.getParentFile();
        File[] sessions = parent == null ? null : parent.listFiles();
        if (sessions == null) {
            return;
        }
        // The cutoff is 24 hours before now; a sibling folder last modified 25 hours ago is
        // deleted, while the current one is always kept.
        long limit = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File session : sessions) {
            if (!session.equals(current) && session.lastModified() < limit) {
                deleteRecursively(session);
            }
        }
    }

    public static void deleteDir(File dir) {
        deleteRecursively(dir);
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted before their folder because File.delete cannot remove a folder that
        // is not empty; failed deletes are ignored.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream; neither stream is closed here, so the callers
        // close both.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /** The text after the last dot of the last path segment, lower case; "" without one. */
    public static String getExtension(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Only the last path segment counts, so "a.b/c" gives "", "x.PNG" gives "png" and "x."
        // gives "".
        String last = name.substring(name.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 || dot == last.length() - 1 ? "" : last.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** An image extension the page can load, or fallback. */
    public static String sanitizeFormat(String format, String fallback) {
        // A null format becomes "" and falls to fallback; "JPEG" returns "jpeg" and "tiff" returns
        // fallback.
        String value = format == null ? "" : format.toLowerCase(Locale.ROOT);
        switch (value) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "webp":
            case "bmp":
                return value;
            default:
                return fallback;
        }
    }

    public static String readText(File file) {
        // A missing file or a read error gives "", which never equals a version stamp, so
        // prepareAssetCache rebuilds the copy.
        if (!file.isFile()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                copyStream(in, out);
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }
}
