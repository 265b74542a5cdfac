/*
 * Runs one of a set of unrelated deferred actions, picked by an integer kind (0 through 24, with
 * every other value going to a default branch), on two untyped arguments whose real types depend
 * on that kind. The actions cover several areas: launcher shortcut bookkeeping, editor span and
 * selection updates, preparing HTML for a WebView export, copying exported images into the shared
 * Pictures collection, drawing and saving an invite card, and handling payment and order-status
 * results. Some kinds hand their output to a follow-up ExportRunnable on the "main" executor: 21
 * queues 22, and 23 queues 24. Most branches read or change fields on the objects passed in rather
 * than on this runnable.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ai.CategoryStore;
import app.editor.AiActionItem;
import app.editor.BulletItem;
import app.editor.EditorListener;
import app.editor.TableMarker;
import app.editor.KeyboardHeightPopup;
import app.editor.RowColumnPair;
import app.editor2.ActionCallback;
import app.editor2.Callback;
import app.editor2.GroupManager;
import app.editor2.GroupUpdateTask;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.export.HtmlExporter;
import app.export.ImageExporter;
import app.export.WebViewHtmlRenderer;
import app.mindmap.layout.MindMapEvent;
import app.mindmap.layout.MindMapListener;
import app.settings.adapters.ItemKey;
import app.span.BaseReplacementSpan;
import app.span.StrikeTitleSpan;
import app.span.TableSpan;
import app.ui2.DialogDismissListener;
import app.ui2.GroupFragment;
import app.ui2.InviteFragment;
import app.ui2.SelectionTask;
import app.ui2.TabletEditorFragment;
import app.webview.client.DispatchingWebViewClient;

import co.renbevio.android.R;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.wm_Application;

import com.alipay.sdk.app.PayTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.ui.BackgroundTask;

/**
 * Runs one of several deferred actions, selected by {@code kind}, on the two given arguments.
 */
public final class ExportRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 24 have their own cases, and any other value
     * reaches the default order-status branch.
     */
    public final int kind;
    /**
     * First argument. It is cast to a different type in each branch, so a mismatched kind fails
     * with a ClassCastException when run() executes.
     */
    public final Object first;
    /**
     * Second argument, also cast per branch. For kind 16 it is a one-element boolean array used as
     * an out-parameter.
     */
    public final Object second;

    public ExportRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Switches on kind, casts the two arguments, performs the matching action and returns. Whether
     * a branch may touch views or must stay off the UI thread is decided by whichever executor or
     * handler runs this runnable.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Context context = (Context) first;
                String id = (String) second;
                // getSystemService(Class) can return null, so usage is reported only when the
                // manager exists.
                android.content.pm.ShortcutManager shortcutManager = context.getSystemService(android.content.pm.ShortcutManager.class);
                if (shortcutManager != null) {
                    try {
                        // Any RuntimeException thrown while reporting, for example for an unknown
                        // shortcut id, is logged and swallowed so the caller keeps going.
                        shortcutManager.reportShortcutUsed(id);
                    } catch (RuntimeException e) {
                        android.util.Log.w("wm_SheetShortcuts", "Unable to report launcher shortcut usage", e);
                    }
                }
                return;
            }
            case 1: {
                SheetShortcuts shortcuts = (SheetShortcuts) first;
                ItemKey active = (ItemKey) second;
                ArrayList snapshot;
                // The list is copied while holding the shortcuts object's monitor, so the
                // background task works on a stable snapshot even if other threads change the list
                // afterwards.
                synchronized (shortcuts) {
                    snapshot = new ArrayList<>(shortcuts.shortcuts);
                }
                GroupManager groupManager = GroupManager.getInstance();
                // The expanded ids are copied too, so later expand or collapse changes don't alter
                // the input of the queued work.
                HashSet expandedIds = new HashSet<>(groupManager.expandedIds);
                // The subscription state is read here and passed along with the snapshots to the
                // work queued below.
                boolean allShortcuts = UserAccount.getInstance().isSubscribed();
                // The snapshots, the active key and the subscription flag are handed to the named
                // executor, so the rebuild runs off the calling thread.
                ExecutorUtil.execute(
                        "co.renbevio.android.sheet_shortcuts",
                        new androidx.fragment.app.c(
                                shortcuts,
                                snapshot,
                                expandedIds,
                                allShortcuts,
                                active,
                                6
                        )
                );
                return;
            }
            case 2: {
                ItemKey key = (ItemKey) first;
                SheetItem sheetItem = (SheetItem) second;
                // The key's payload carries the activity that requested the lookup, and key.id
                // carries the request number it was given.
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) key.payload;
                long shortcutId = key.id;
                // A finishing or destroyed activity can no longer show dialogs, so the result is
                // dropped.
                if (activity.isFinishing()) return;
                if (activity.isDestroyed()) return;
                // Only the newest request is applied. If requestCounter has moved on since this
                // lookup started (say it is 5 and this key holds 4), the stale result is ignored.
                if (shortcutId == activity.requestCounter) {
                    // A null item, or one not found, with a missing parent, or unresolved, counts
                    // as deleted. The pending guid is cleared, the shortcuts are refreshed and the
                    // "deleted" alert is shown.
                    if (sheetItem == null || !sheetItem.found || sheetItem.missingParent || !sheetItem.resolved) {
                        activity.pendingSheetGuid = null;
                        SheetShortcuts.getInstance().refreshShortcuts(activity);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                        builder.setMessage(activity.getString(R.string.sheet_shortcut_deleted_alert));
                        builder.setPositiveButton(activity.getString(R.string.ok), new DialogDismissListener(6));
                        activity.showDialog(builder.create());
                    } else {
                        // Here the first test has already failed, so found, parent and resolution
                        // are all fine and only protectedAncestor decides. Without it the item is
                        // opened directly.
                        if (sheetItem.found && !sheetItem.missingParent && sheetItem.resolved && !sheetItem.protectedAncestor) {
                            activity.pendingSheetItem = sheetItem;
                            activity.applyPendingSheets();
                            return;
                        }
                        // A protected ancestor blocks opening the item. Pending sheets are applied
                        // with selectAllPending set, and the "locked" alert follows.
                        activity.pendingSheetGuid = null;
                        activity.selectAllPending = true;
                        activity.applyPendingSheets();
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                        builder.setMessage(activity.getString(R.string.sheet_shortcut_locked_alert));
                        builder.setPositiveButton(activity.getString(R.string.ok), new DialogDismissListener(5));
                        activity.showDialog(builder.create());
                    }
                }
                return;
            }
            case 3: {
                wm_Editor editor = (wm_Editor) first;
                StrikeTitleSpan titleSpan = (StrikeTitleSpan) second;
                // The span's source supplies both the sheet guid and the serialized categories.
                String sheetGuid = titleSpan.source.source;
                String categoryJson = titleSpan.source.query;
                String deviceGuid = Database.deviceGuid;
                // A null category string is treated like an empty one, which sends it to the
                // clearing branch below.
                if (categoryJson == null) {
                    categoryJson = "";
                }
                // autoSave is switched on before the categories change, whichever branch runs.
                editor.autoSave = true;
                CategoryStore categoryStore = CategoryStore.getInstance();
                if (!TextUtils.isEmpty(categoryJson)) {
                    ArrayList categories = CategoryStore.parseCategories(categoryJson);
                    // If the text is non-empty but parses to no categories, nothing is stored or
                    // cleared.
                    if (!categories.isEmpty()) {
                        String categoriesJson = CategoryStore.extractLabel(categories);
                        // The parsed list and its extracted label are saved on the "main" executor
                        // through a BackgroundTask.
                        ExecutorUtil.execute("main", new BackgroundTask(categoryStore, sheetGuid, categories, categoriesJson));
                    }
                } else {
                    // An empty category string removes every category stored for this sheet.
                    CategoryStore.clearSheetCategories(sheetGuid);
                }
                return;
            }
            case 4: {
                wm_Editor editor = (wm_Editor) first;
                BaseReplacementSpan aiGeneratingSpan = (BaseReplacementSpan) second;
                // The span is redrawn in place, for example to update an AI-generation
                // placeholder.
                editor.refreshSpan(aiGeneratingSpan);
                return;
            }
            case 5: {
                wm_Editor editor = (wm_Editor) first;
                RowColumnPair target = (RowColumnPair) second;
                // The selection is set from the target's row with 0 as the second value, then the
                // editor scrolls so that selection is visible.
                editor.setSafeSelection(target.row, 0);
                editor.scrollToSelection(true);
                return;
            }
            case 6: {
                wm_Editor editor = (wm_Editor) first;
                BulletItem event = (BulletItem) second;
                // The bullet event is forwarded to the editor's toggle handler.
                editor.onToggleClick(event);
                return;
            }
            case 7: {
                final wm_Editor editor = (wm_Editor) first;
                TableMarker e = (TableMarker) second;
                int startPosition = e.position;
                // In editable mode the listener rewrites the text at the marker's position. In
                // read-only mode the span there is only redrawn, and only when it is a table span.
                if (editor.isEditable()) {
                    // The listener is held through a reference that can be empty, so both the
                    // reference and what it holds are checked before use.
                    if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                        ((EditorListener) editor.listenerRef.get()).replaceTextAt(startPosition, e.text);
                    }
                } else {
                    BaseReplacementSpan span = editor.getSpanAt(startPosition);
                    if (span instanceof TableSpan) {
                        editor.refreshSpan(span);
                    }
                }
                return;
            }
            case 8: {
                wm_Editor editor = (wm_Editor) first;
                AiActionItem item = (AiActionItem) second;
                String key = item.name;
                // item.kind picks the action and item.limit supplies the index. 0 selects through
                // the listener, 1 and -1 both remove the key asynchronously, 2 removes the span
                // for the key, and -2 resets the listener. Any other value does nothing.
                int action = item.kind;
                int index = item.limit;
                if (action == 0) {
                    if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                        ((EditorListener) editor.listenerRef.get()).selectItem(index, key);
                    }
                } else if (action == 1) {
                    editor.removeKeyAsync(key);
                } else if (action == 2) {
                    editor.removeSpanByKey(key);
                } else if (action == -1) {
                    editor.removeKeyAsync(key);
                } else if (action == -2) {
                    if (editor.listenerRef != null && editor.listenerRef.get() != null) {
                        ((EditorListener) editor.listenerRef.get()).reset();
                    }
                }
                return;
            }
            case 9:
                ((KeyboardHeightPopup) first).showAtLocation((View) second, android.view.Gravity.NO_GRAVITY, 0, 0);
                return;
            case 10: {
                HtmlExporter me = (HtmlExporter) first;
                String value = (String) second;
                // The exporter's WebView is reset and set up for a one-off render before the HTML
                // is loaded into it.
                WebView webView = me.webView;
                // The cache and history are cleared and LOAD_NO_CACHE is set, so earlier exports
                // can't leak into this render.
                webView.clearCache(true);
                webView.clearHistory();
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDatabaseEnabled(false);
                webView.getSettings().setDomStorageEnabled(false);
                // File access, including access from file URLs, lets the page load local images
                // and the asset script it refers to.
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setAllowFileAccessFromFileURLs(true);
                webView.setInitialScale(100);
                // Page events are routed back to this exporter through the dispatching client,
                // with 6 as its selector.
                webView.setWebViewClient(new DispatchingWebViewClient(6, me));
                HtmlExporter renderer = me;
                String result = value;
                // The image pass runs only when an "[img:" marker is present. Each
                // "[img:path?caption]" token, with or without a leading "!", is replaced by an img
                // tag or by nothing.
                if (!TextUtils.isEmpty(result) && result.contains("[img:")) {
                    Pattern pattern = Pattern.compile("!?\\[img:([^\\]]*)\\]");
                    Matcher m = pattern.matcher(result);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        String format = m.group(1);
                        // The -1 limit keeps trailing empty parts. "photo.png?" splits into
                        // ["photo.png", ""], giving an empty caption. Text after a second "?" is
                        // ignored.
                        String[] parts = format.split("\\?", -1);
                        String path = parts.length > 0 ? parts[0] : "";
                        String caption = parts.length > 1 ? parts[1] : "";
                        String htmlImage = "";
                        // Paths shorter than four characters are dropped without a lookup. A path
                        // whose file is missing, or whose copy returns an empty path, also turns
                        // its token into an empty string.
                        if (path.length() >= 4) {
                            File imageFile = renderer.resolveImageFile(path);
                            if (imageFile != null && imageFile.exists()) {
                                String exportPath = renderer.copyImageFile(imageFile, path, caption);
                                if (!TextUtils.isEmpty(exportPath)) {
                                    StringBuilder html = new StringBuilder();
                                    html.append("<img src=\"");
                                    html.append(exportPath);
                                    html.append("\"/>");
                                    htmlImage = html.toString();
                                }
                            }
                        }
                        // quoteReplacement stops "$" or "\" in the generated HTML from being read
                        // as group references by appendReplacement.
                        m.appendReplacement(sb, Matcher.quoteReplacement(htmlImage));
                    }
                    m.appendTail(sb);
                    result = sb.toString();
                }
                if (!TextUtils.isEmpty(result) && result.contains("[lnk:")) {
                    // Matches "[lnk:name?url?tooltip]", with or without a leading "!". Name and
                    // url may not contain "?" or "]", and the tooltip may not contain "]". A token
                    // with fewer than two "?" separators is left as plain text.
                    Pattern pattern = Pattern.compile("!?\\[lnk:([^?\\]]*)\\?([^?\\]]*)\\?([^\\]]*)\\]");
                    Matcher m = pattern.matcher(result);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        String rawName = m.group(1);
                        String rawUrl = m.group(2);
                        String rawTooltip = m.group(3);
                        // Each group is decoded with DisplayUtils.decode before use. The decoded
                        // text is HTML-escaped again when the anchor is built.
                        String name = DisplayUtils.decode(rawName);
                        String url = DisplayUtils.decode(rawUrl);
                        String tooltip = DisplayUtils.decode(rawTooltip);
                        String replacement;
                        // An empty url yields only the escaped name. A non-empty url yields an
                        // anchor, which gets a title attribute only when the tooltip is non-empty.
                        if (!url.isEmpty()) {
                            if (!tooltip.isEmpty()) {
                                replacement = "<a href=\"" + TextUtils.htmlEncode(url) + "\" title=\""
                                        + TextUtils.htmlEncode(tooltip) + "\">"
                                        + TextUtils.htmlEncode(name) + "</a>";
                            } else {
                                replacement = "<a href=\"" + TextUtils.htmlEncode(url) + "\">"
                                        + TextUtils.htmlEncode(name) + "</a>";
                            }
                        } else {
                            replacement = TextUtils.htmlEncode(name);
                        }
                        m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
                    }
                    m.appendTail(sb);
                    result = sb.toString();
                }
                // Pages with a footnotes section get a config object and the footnote layout
                // script. pageStarted records which kind of page is being loaded.
                if (result.contains("<section class=\"footnotes\">")) {
                    renderer.pageStarted = true;
                    String config = "<script>window.__renbevioPdfFootnoteConfig={pageHeight:1020,noteBottom:985,bodyBottomSafety:8,bodyHeightTolerance:0,bodyNoteGapTolerance:-14,tailMergeTolerance:54,tailMergeExtraRemaining:72,tailMergeExtraTolerance:84,footnoteImageMaxWidth:160,footnoteImageMaxHeight:106,keepEmptyLines:"
                            + renderer.isExportAllowed()
                            + "};</script><script src=\"wm_export_pdf_footnotes.js?v=20260711b\"></script>";
                    // The scripts go just before the last "</body>". Without one, nothing is
                    // injected, yet pageStarted is still set to true.
                    int index = result.lastIndexOf("</body>");
                    if (index >= 0) {
                        result = result.substring(0, index) + config + result.substring(index);
                    }
                } else {
                    renderer.pageStarted = false;
                }
                webView.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", "");
                return;
            }
            case 11: {
                final ImageExporter me = (ImageExporter) first;
                final ArrayList<File> files = (ArrayList<File>) second;
                boolean success = true;
                // Each source file is copied into the shared Pictures collection. It is deleted
                // only after a successful copy; otherwise the overall result becomes false.
                for (File sourceFile : files) {
                    boolean saved = false;
                    // After the exporter is destroyed, the remaining files are skipped and counted
                    // as failures.
                    if (!me.destroyed.get()) {
                        // On Android 10 and above the image goes through MediaStore under
                        // Pictures. IS_PENDING=1 keeps the row hidden until the bytes are written.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            final ContentResolver resolver = me.getContentResolver();
                            final ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.getName());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                            Uri pending = null;
                            Throwable exportError = null;
                            try {
                                pending = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                if (pending != null) {
                                    try (final InputStream input = new BufferedInputStream(new FileInputStream(sourceFile));
                                         final OutputStream output = resolver.openOutputStream(pending)) {
                                        // openOutputStream can return null. That is turned into an
                                        // IOException so it takes the same cleanup path as any
                                        // other failure.
                                        if (output == null) throw new IOException("Unable to open MediaStore output");
                                        ImageExporter.copyStream(input, output);
                                    }
                                    ContentValues published = new ContentValues();
                                    published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                    // Clearing IS_PENDING publishes the finished image. saved is
                                    // set only after this succeeds.
                                    resolver.update(pending, published, null, null);
                                    saved = true;
                                }
                            } catch (final Throwable e) {
                                exportError = e;
                            }
                            // After any failure, a row that was already inserted is deleted so no
                            // empty or partial entry stays in the gallery.
                            if (exportError != null) {
                                if (pending != null) {
                                    resolver.delete(pending, null, null);
                                }
                                Log.e("NotesExportImage", "Failed to save image to MediaStore", exportError);
                            }
                        } else {
                            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            // The folder must exist or be created. If neither holds, the file is
                            // skipped and counted as failed.
                            if (pictures.mkdirs() || pictures.isDirectory()) {
                                // uniqueFile is given "(" and ")" as the text around its
                                // distinguishing part, so an existing name is not overwritten.
                                File target = FileCache.uniqueFile(new File(pictures, sourceFile.getName()), "(", ")");
                                try (final InputStream input = new BufferedInputStream(new FileInputStream(sourceFile));
                                     final FileOutputStream fos = new FileOutputStream(target);
                                     final OutputStream output = new BufferedOutputStream(fos)) {
                                    ImageExporter.copyStream(input, output);
                                    output.flush();
                                    // The data is flushed and synced to disk before the media
                                    // scanner is asked to index the new file.
                                    fos.getFD().sync();
                                    MediaScannerConnection.scanFile(me,
                                            new String[]{target.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                                    saved = true;
                                } catch (final Throwable e) {
                                    // A failed copy removes the partly written target.
                                    ImageExporter.deleteRecursively(target);
                                    Log.e("NotesExportImage", "Failed to save legacy image", e);
                                }
                            }
                        }
                    }
                    if (saved) {
                        ImageExporter.deleteRecursively(sourceFile);
                    } else {
                        success = false;
                    }
                }
                final boolean finalSuccess = success;
                // The overall result is posted to the exporter's main-thread handler.
                me.mainHandler.post(new com.google.android.material.internal.b(me, finalSuccess, 9));
                return;
            }
            case 12: {
                ImageExporter me = (ImageExporter) first;
                String description = (String) second;
                // A failed required resource is passed on as the reason for recovering the
                // WebView.
                me.recoverWebView("required resource failed: " + description);
                return;
            }
            case 13: {
                ImageExporter me = (ImageExporter) first;
                RenderProcessGoneDetail detail = (RenderProcessGoneDetail) second;
                // A null detail, or one where didCrash() is false, is reported as a killed
                // renderer. Only a confirmed crash is reported as crashed.
                String reason = detail != null && detail.didCrash()
                        ? "renderer process crashed"
                        : "renderer process was killed";
                me.recoverWebView(reason);
                return;
            }
            case 14: {
                wm_MindMapView mindMapView = (wm_MindMapView) first;
                MindMapEvent mindMapEvent = (MindMapEvent) second;
                int type = mindMapEvent.type;
                String data = mindMapEvent.data;
                // Type 2 is forwarded as a sticky tap and type 1 as an item tap. Other types are
                // ignored.
                if (type == 2) {
                    ((MindMapListener) mindMapView.listenerRef.get()).onStickyTap(data);
                } else if (type == 1) {
                    ((MindMapListener) mindMapView.listenerRef.get()).onItemTap(data);
                }
                return;
            }
            case 15: {
                GroupManager me = (GroupManager) first;
                Callback callback = (Callback) second;
                // The callback runs before the recompute is queued, so it does not wait for the
                // new group items.
                if (callback != null) callback.onDone();
                // Recompute the group items on the group thread.
                HashSet expandedIds = new HashSet<>(me.expandedIds);
                // A copy of the expanded ids is passed so the group thread works on a fixed set.
                ExecutorUtil.execute("co.renbevio.android.group_thread", new GroupUpdateTask(me, expandedIds, 0));
                return;
            }
            case 16: {
                final Sheet sheet = (Sheet) first;
                final boolean[] success = (boolean[]) second;
                // The result goes back through the caller's one-element array, which the caller
                // reads after this runnable finishes.
                success[0] = sheet.saveToDatabase();
                return;
            }
            case 17: {
                SheetStore sheetStore = (SheetStore) first;
                ActionCallback actionCallback = (ActionCallback) second;
                // Asks the store to schedule a sync with true as the first argument, passing the
                // callback along.
                sheetStore.scheduleSync(true, actionCallback);
                return;
            }
            case 18: {
                final TabletEditorFragment fragment = (TabletEditorFragment) first;
                final String noteGUID = (String) second;
                // Focus and selection are applied only when the fragment is editable and still
                // shows the sheet this request was made for.
                if (!fragment.readonlyMode) {
                    if (TextUtils.equals(noteGUID, fragment.sheetGuid)) {
                        fragment.focusViewDelayed(fragment.editor);
                        final int length = fragment.editor.length();
                        // With an empty editor no selection is scheduled. Otherwise a
                        // SelectionTask carrying the text length runs 100 ms later.
                        if (length > 0) {
                            fragment.editor.postDelayed(new SelectionTask(fragment, noteGUID, length, 0), 100);
                        }
                    }
                }
                return;
            }
            case 19: {
                wm_Tablet_EditorMuseView editorMuseView = (wm_Tablet_EditorMuseView) first;
                String networkFlag = (String) second;
                // The page is notified only when the flag changes. The flag string is placed
                // directly into the JavaScript call as its argument.
                if (!editorMuseView.networkFlag.equals(networkFlag)) {
                    editorMuseView.networkFlag = networkFlag;
                    editorMuseView.webView.loadUrl("javascript:network_changed(" + editorMuseView.networkFlag + ")");
                }
                return;
            }
            case 20: {
                final GroupFragment groupFragment = (GroupFragment) first;
                String groupId = (String) second;
                // Scrolling happens only when the fragment is attached, its view exists and the
                // group is still the current download group, so late results for another group are
                // ignored.
                if (groupFragment.isAdded() && groupFragment.getView() != null && TextUtils.equals(groupId, DownloadState.getInstance().currentGroup)) {
                    int index = groupFragment.indexOfGroup(groupId);
                    // indexOfGroup returns -1 when the group is not in the list, and then there is
                    // nothing to scroll to.
                    if (index != -1) {
                        groupFragment.scrollToItem(index, false);
                    }
                }
                return;
            }
            case 21: {
                final InviteFragment fragment = (InviteFragment) first;
                final String inviteCode = (String) second;

                // Load the base invite card design.
                Bitmap cardBackground = decodeResourceBitmap("assets/invite_card_img.png");
                // The code frame, divider and background are read from the app's bundled
                // resources.
                Bitmap inviteCode2 = decodeResourceBitmap("assets/invite_card_code_img.png");
                Bitmap inviteCodeDivider = decodeResourceBitmap("assets/invite_card_line_img.png");
                Bitmap userAvatar = UserAccount.getInstance().getAvatarBitmap();
                // 240 and 5 are passed to makeQrCode. The bitmap it returns is later drawn at its
                // own size.
                Bitmap qrCode = BitmapUtil.makeQrCode(240, 5, "https://www.notesapp.example/invited/");

                // Create a blank bitmap for the new invite card.
                final Bitmap bitmap = Bitmap.createBitmap(cardBackground.getWidth(), cardBackground.getHeight(), Bitmap.Config.ARGB_8888);
                // Create a new Canvas object with the blank bitmap.
                Canvas canvas = new Canvas(bitmap);
                // Draw the template image on the blank bitmap using the drawBitmap() method.
                canvas.drawBitmap(cardBackground, 0, 0, null);

                TextPaint textPaint = new TextPaint();
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(40);

                // Draw the text on the new bitmap using the drawText() method.
                String textToDraw = fragment.getString(R.string.card_tips);
                // The tip is drawn centered horizontally, with its baseline at 48% of the card's
                // height.
                canvas.drawText(textToDraw, cardBackground.getWidth() / 2.f, cardBackground.getHeight() * 0.48f, textPaint);

                // The code frame starts 730 px from the top. Its bottom edge and the divider, 60
                // px lower, are measured from here.
                int codeTop = 730;
                // Draw Inviter Code
                {
                    canvas.drawBitmap(inviteCode2, (cardBackground.getWidth() - inviteCode2.getWidth()) / 2.f, codeTop, null);

                    TextPaint tp = new TextPaint();
                    tp.setTextAlign(Paint.Align.CENTER);
                    DisplaySettings displaySettings = DisplaySettings.getInstance();
                    displaySettings.loadFontTypeface();
                    tp.setTypeface(displaySettings.codeTypeface);
                    tp.setColor(Color.BLACK);
                    tp.setTextSize(85);
                    // The baseline sits at 60% of the frame's height. For a 200 px frame that is
                    // 730 + 120 = 850.
                    canvas.drawText(inviteCode, cardBackground.getWidth() / 2.f, codeTop + inviteCode2.getHeight() * 0.6f, tp);
                }

                int codeBottom = codeTop + inviteCode2.getHeight();
                int lineTop = codeBottom + 60;
                // Draw divider
                {
                    canvas.drawBitmap(inviteCodeDivider, (cardBackground.getWidth() - inviteCodeDivider.getWidth()) / 2.f, lineTop, null);
                }

                int avaLeft = 80;
                int avaTop = 1000;
                // The avatar occupies a 120 px square at (80, 1000), from x 80 to 200 and y 1000
                // to 1120.
                Rect avaRect = new Rect(avaLeft, avaTop, avaLeft + 120, avaTop + 120);
                // Draw avatar
                {
                    canvas.save();
                    Path path = new Path();
                    // The corner radius of 60 is half the 120 px side, so the clip is a circle.
                    path.addRoundRect(new RectF(avaRect), 60, 60, Path.Direction.CW);
                    canvas.clipPath(path);
                    // The whole avatar is scaled into the 120 px square.
                    canvas.drawBitmap(userAvatar, new Rect(0, 0, userAvatar.getWidth(), userAvatar.getHeight()), avaRect, null);
                    canvas.restore();
                }

                // The QR code is placed 80 px in from the right edge at the avatar's top. On a
                // 1080 px card with a 240 px code it spans x 760 to 1000.
                int qrLeft = cardBackground.getWidth() - avaLeft - qrCode.getWidth();
                Rect qrRect = new Rect(qrLeft, avaTop, cardBackground.getWidth() - avaLeft, avaTop + qrCode.getHeight());
                // Draw QrCode
                {
                    canvas.drawBitmap(qrCode, new Rect(0, 0, qrCode.getWidth(), qrCode.getHeight()), qrRect, null);
                }

                // The name sits between the avatar and the QR code.
                Rect textRect = new Rect(avaRect.right + 15, avaRect.top, qrRect.left - 15, avaRect.bottom);
                // Draw user's name
                {
                    String userName = UserAccount.getInstance().getName();

                    TextPaint tp = new TextPaint();
                    tp.setTextSize(50);
                    tp.setColor(Color.argb(255, 251, 241, 90));

                    // The name wraps to at most two lines and is cut off with an ellipsis at the
                    // end.
                    StaticLayout staticLayout = StaticLayout.Builder.obtain(userName, 0, userName.length(), tp, (int) textRect.width())
                            .setEllipsize(TextUtils.TruncateAt.END)
                            .setMaxLines(2)
                            .build();

                    canvas.save();
                    // A layout shorter than the box is centered vertically. For an 80 px layout
                    // that is (120 - 80) / 2 = 20 px down. A taller one is drawn from the top.
                    if (staticLayout.getHeight() < textRect.height()) {
                        canvas.translate(textRect.left, textRect.top + (textRect.height() - staticLayout.getHeight()) / 2.f);
                    } else {
                        canvas.translate(textRect.left, textRect.top);
                    }
                    staticLayout.draw(canvas);
                    canvas.restore();
                }

                // Draw "invites you"
                {
                    String youTip = fragment.getString(R.string.invites_you);
                    // The width runs from 15 px right of the avatar's left edge to the name box's
                    // right edge. With the numbers above that is 745 - 95 = 650.
                    int textWidth = textRect.right - (avaRect.left + 15);
                    StaticLayout staticLayout = StaticLayout.Builder.obtain(youTip, 0, youTip.length(), textPaint, textWidth)
                            .setMaxLines(2)
                            .build();
                    canvas.save();
                    // The layout is shifted to that span's midpoint (325 + 95 = 420) and placed 15
                    // px below the avatar, using the shared paint with centered alignment.
                    canvas.translate(textWidth / 2.f + (avaRect.left + 15), avaRect.bottom + 15);
                    staticLayout.draw(canvas);
                    canvas.restore();
                }

                // Draw url
                {
                    textPaint.setTextSize(36);
                    // The shared paint is reduced to 36 px, and the line is drawn centered with
                    // its baseline 36 px above the bottom edge.
                    canvas.drawText(fragment.getString(R.string.card_home_url, "notesapp.example"), cardBackground.getWidth() / 2.f, cardBackground.getHeight() - 36, textPaint);
                }

                // The source bitmaps are no longer needed once drawn onto the card, so their
                // memory is freed before the JPEG is written.
                cardBackground.recycle();
                inviteCode2.recycle();
                inviteCodeDivider.recycle();
                userAvatar.recycle();
                qrCode.recycle();

                final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!pictures.exists()) pictures.mkdirs();
                // uniqueFile is given " " and "" for the name suffix, keeping an existing
                // IMG_<code>.jpeg from being overwritten.
                final File file = FileCache.uniqueFile(new File(pictures, "IMG_".concat(inviteCode).concat(".jpeg")), " ", "");
                boolean saved = true;
                try (final FileOutputStream out = new FileOutputStream(file)) {
                    // Saved as JPEG at quality 100, then flushed and synced before the file is
                    // announced.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.getFD().sync();
                } catch (final Exception e) {
                    saved = false;
                    Log.e("InviteFragment", "Failed to save invite card image", e);
                }
                // Only after a successful write is the bitmap recycled and kind 22 queued on the
                // "main" executor to confirm the save.
                if (saved) {
                    bitmap.recycle();
                    ExecutorUtil.execute("main", new ExportRunnable(22, fragment, file));
                }
                return;
            }
            case 22: {
                final InviteFragment fragment = (InviteFragment) first;
                File file = (File) second;
                // The toast is shown first, and then the file is registered so it shows up in the
                // gallery.
                Toast.makeText(fragment.requireContext(), R.string.saved, Toast.LENGTH_SHORT).show();
                // On Android 9 and below a MediaStore row is inserted directly with the file path
                // in DATA, with timestamps in milliseconds for DATE_TAKEN and seconds for the
                // other two.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    ContentResolver resolver = fragment.requireActivity().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, file.getName());
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
                    values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                    values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    intent.setData(Uri.fromFile(file));
                } else {
                    // On newer versions the media scanner indexes the file instead.
                    MediaScannerConnection.scanFile(fragment.requireContext(), new String[]{file.toString()}, new String[]{"image/jpeg"}, null);
                }
                return;
            }
            case 23: {
                wm_Tablet_SettingsSubscribeActivity activity = (wm_Tablet_SettingsSubscribeActivity) first;
                String mPayOrderInfo = (String) second;
                PayTask task = new PayTask(activity);
                // payV2 takes the order string and true, and returns its result map. That map is
                // passed to kind 24 on the "main" executor.
                Map<String, String> payResult = task.payV2(mPayOrderInfo, true);
                ExecutorUtil.execute("main", new ExportRunnable(24, activity, payResult));
                return;
            }
            case 24: {
                wm_Tablet_SettingsSubscribeActivity activity = (wm_Tablet_SettingsSubscribeActivity) first;
                Map<String, String> result = (Map<String, String>) second;
                // An empty result map means there is nothing to report, so the screen is left as
                // it is.
                if (result.isEmpty()) return;
                String resultStatus = result.get("resultStatus");
                // The "9000" status takes the success path. Any other status shows the memo text
                // from the result as a toast.
                if (TextUtils.equals(resultStatus, "9000")) {
                    activity.onPaySuccess();
                    activity.animateReveal();
                } else {
                    Toast.makeText(activity, result.get("memo"), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                wm_Tablet_SettingsSubscribeActivity activity = (wm_Tablet_SettingsSubscribeActivity) first;
                HashMap<String, String> data = (HashMap<String, String>) second;
                // This default branch handles order-status data. Only status "1" is acted on, and
                // every other status is ignored.
                String status = data.get("status");
                String priceText = data.get("commodity_price");
                if (status != null && status.equals("1")) {
                    String orderSn = data.get("order_sn");
                    // The order must be one this activity is waiting for and must equal cachedUrl.
                    // This stops stale or repeated notifications from completing a purchase twice.
                    if (activity.pendingTasks.contains(orderSn) && activity.cachedUrl.equals(orderSn)) {
                        if (activity.dialog != null && activity.dialog.isShowing()) {
                            activity.dialog.dismiss();
                        }
                        // The waiting state is torn down before success is reported: pending
                        // orders cleared, cachedUrl reset and the timer cancelled.
                        activity.pendingTasks.clear();
                        activity.cachedUrl = null;
                        if (activity.timer != null) {
                            activity.timer.cancel();
                            activity.timer = null;
                        }
                        activity.onPaySuccess();
                        activity.animateReveal();
                        activity.pendingTasks.remove(orderSn);
                    }
                }
                return;
            }
        }
    }

    /**
     * Loads an image from the app's class-loader resources by path and decodes it. The stream is
     * closed in finally, whether or not decoding succeeds.
     */
    private static Bitmap decodeResourceBitmap(String name) {
        InputStream in = wm_Application.instance.getClassLoader().getResourceAsStream(name);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // A null stream is not closed, and an IOException from close is ignored because the
            // decoded bitmap is already in hand.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
