/*
 * Runs one attachment step of a sync session and checks after each slow step that the session,
 * given by version plus a name or guid, is still current, stopping quietly if it is not. Kind 0
 * posts a state event that flags a sheet as too big. Kind 1 drops cached variants of a deleted
 * attachment and has a dirty event posted. Kind 2 matches the server's attachment list against
 * local URLs and every image key still referenced, handles unreferenced entries, then queues a
 * DelayedNotifyTask. Kind 3 downloads one attachment. Other kinds pass a URL set on, and steps
 * that touch session state go through runIfNotPaused.
 */
package app.sync;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;


import app.events.StateEvent;
import app.markdown.MarkdownParser;
import org.greenrobot.eventbus.EventBus;

/**
 * Runs one attachment step of a sync session; kind selects the step and payload holds its argument.
 */
public final class FileSyncTask implements Runnable {
    /**
     * Step selector: 0 too-big notice, 1 deletion, 2 attachment list cleanup, 3 download, and any
     * other value forwards a URL set.
     */
    public final int kind;
    /**
     * Argument of the step: a guid String for kinds 0 to 3, and a HashSet of URLs for the default
     * kind.
     */
    public final Serializable payload;
    public final SyncScheduler owner;
    public final String name;
    /**
     * Session version captured when the task was made; every step compares it through
     * isCurrentSession.
     */
    public final long version;

    public FileSyncTask(SyncScheduler owner, long version, String name, Serializable payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.version = version;
        this.name = name;
        this.payload = payload;
    }

    /**
     * Sets the same fields, with name and version swapped in the parameter order; here payload is
     * always a String.
     */
    public FileSyncTask(SyncScheduler owner, String name, long version, String payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.name = name;
        this.version = version;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SyncScheduler owner = this.owner;
                long version = this.version;
                String name = this.name;
                String guid = (String) this.payload;
                if (!owner.isCurrentSession(version, name)) {
                    return;
                }
                EventBus bus = EventBus.getDefault();
                StateEvent event = new StateEvent();
                event.data = new HashMap<>();
                event.data.put("guid", guid);
                event.sheetTooBig = true;
                bus.post(event);
                return;
            }
            case 1: {
                SyncScheduler owner = this.owner;
                String name = this.name;
                long version = this.version;
                String deletedGuid = (String) this.payload;
                // Variants are removed before the session check, so a stale task still clears the
                // cache; in this kind the session key is the payload, not name.
                AttachmentCache.getInstance().removeVariants(name);
                if (!owner.isCurrentSession(version, deletedGuid)) {
                    return;
                }
                AttachmentCache.getInstance().dispatchInsert(-1, name);
                // The dirty notice runs on the main executor through SyncTask2 kind 3.
                ExecutorUtil.execute2("main", new SyncTask2(owner, version, deletedGuid, 3));
                return;
            }
            case 2: {
                SyncScheduler owner = this.owner;
                long version = this.version;
                String name = this.name;
                String guid = (String) this.payload;
                // The binding is fetched first and the session checked afterwards, since the
                // request may outlast a session change.
                BindingResult result = owner.fetchBinding(version, name, guid);
                // Check if session still active
                if (!owner.isCurrentSession(version, name)) {
                    return;
                }
                boolean success = false;
                // A null or unsuccessful result skips all cleanup and ends the step with a
                // DelayedNotifyTask marked false.
                if (result != null && result.success) {
                    // Build set of URLs from result items
                    HashSet<String> urlSet = new HashSet<>();
                    if (result.items != null) {
                        ArrayList<HashMap<String, String>> list = result.items;
                        int n = list.size();
                        int i = 0;
                        while (i < n) {
                            HashMap <String, String> item = list.get(i);
                            i++;
                            HashMap <String, String> map = (HashMap<String, String>) item;
                            String url = map.get("url");
                            // Missing or empty url entries are left out of the set.
                            if (!TextUtils.isEmpty(url)) {
                                urlSet.add(url);
                            }
                        }
                    }
                    ArrayList<String> urls = Database.getInstance().getUrls();
                    if (urls != null) {
                        ArrayList<String> list = urls;
                        int n = list.size();
                        int i = 0;
                        while (i < n) {
                            String urlItem = list.get(i);
                            i++;
                            // Each local URL that the server also lists is handed to an UploadTask
                            // under the pause check; the boolean that call returns is ignored
                            // here.
                            if (urlSet.contains(urlItem) && !TextUtils.isEmpty(urlItem)) {
                                owner.runIfNotPaused(version, name, new UploadTask(owner, urlItem, 1));
                            }
                        }
                    }
                    // Collect the image keys referenced by sheets, their history and the download state
                    HashSet<String> referencedUrls = new HashSet<>();
                    MarkdownParser parser = new MarkdownParser();
                    Database database = Database.getInstance();
                    database.getClass();
                    ArrayList<String> content = new ArrayList<>();
                    DatabaseLock lock = database.lock;
                    // Both queries run under the database lock, which is released in finally even
                    // if a query throws.
                    lock.acquire();
                    ArrayList <ArrayList<String>> sheetsRows;
                    ArrayList <ArrayList<String>> historyRows;
                    try {
                        sheetsRows = database.rawQuery("SELECT content FROM sheets", null);
                        historyRows = database.rawQuery("SELECT content FROM sheets_history", null);
                    } finally {
                        lock.release();
                    }
                    // Current sheets and their history go into one list, so keys used only by
                    // older revisions still count as referenced.
                    if (!sheetsRows.isEmpty()) {
                        ArrayList<ArrayList<String>> list = sheetsRows;
                        int n = list.size();
                        int i = 0;
                        while (i < n) {
                            ArrayList <String> row = list.get(i);
                            i++;
                            ArrayList <String> rowItem = (ArrayList<String>) row;
                            String text = rowItem.get(0);
                            content.add(text);
                        }
                    }
                    if (!historyRows.isEmpty()) {
                        ArrayList<ArrayList<String>> list2 = historyRows;
                        int n2 = list2.size();
                        int i2 = 0;
                        while (i2 < n2) {
                            ArrayList<String> row = list2.get(i2);
                            i2++;
                            ArrayList<String> rowItem2 = (ArrayList<String>) row;
                            String text2 = rowItem2.get(0);
                            content.add(text2);
                        }
                    }
                    ArrayList <String> contentList = content;
                    int listSize = contentList.size();
                    int j = 0;
                    while (j < listSize) {
                        String markdown = contentList.get(j);
                        j++;
                        referencedUrls.addAll(parser.extractImageKeys(markdown));
                    }
                    DownloadState downloadState = DownloadState.getInstance();
                    String currentUrl;
                    // The current download content and the pending list are each read under the
                    // download state's lock; the list is copied so that later changes don't affect
                    // this pass.
                    synchronized (downloadState.lock) {
                        currentUrl = downloadState.currentContent;
                    }
                    if (currentUrl != null) {
                        referencedUrls.addAll(parser.extractImageKeys(currentUrl));
                    }
                    DownloadState downloadState2 = DownloadState.getInstance();
                    ArrayList<String> pendingUrls;
                    synchronized (downloadState2.lock) {
                        pendingUrls = new ArrayList<>(downloadState2.pendingUrls);
                    }
                    // Pending URLs are added as they are, without parsing.
                    referencedUrls.addAll(pendingUrls);
                    // Handle the result URLs that nothing references
                    boolean allClean = true;
                    // Example: urlSet {a, b} with only a referenced skips a, fetches b, then
                    // removes b through a SyncTask and clears its cache variants.
                    Iterator<String> it = urlSet.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        String urlEntry = it.next();
                        if (referencedUrls.contains(urlEntry)) {
                            continue;
                        }
                        // A failed fetch stops the loop and marks the pass unclean, leaving the
                        // remaining entries for a later run.
                        if (!owner.fetchWithTimeout(urlEntry, version, name, guid)) {
                            allClean = false;
                            break;
                        }
                        if (!owner.isCurrentSession(version, name)) {
                            return;
                        }
                        // A paused or stale session ends the step here without the follow-up
                        // notify.
                        if (!owner.runIfNotPaused(version, name, new SyncTask(urlEntry, 5))) {
                            return;
                        }
                        AttachmentCache.getInstance().removeVariants(urlEntry);
                    }
                    // success is true only if every unreferenced URL was handled.
                    success = allClean;
                    if (!owner.isCurrentSession(version, name)) {
                        return;
                    }
                    if (!owner.runIfNotPaused(version, name, new androidx.browser.trusted.TrustedTaskRunnable(21, referencedUrls, urlSet))) {
                        return;
                    }
                    // DelayedNotifyTask receives success as its force flag: with true it only
                    // finishes the step, and with false it also reposts the session step after
                    // five minutes.
                    ExecutorUtil.execute2("co.renbevio.android.apischeduler_thread", new DelayedNotifyTask(owner, version, name, success));
                    return;
                }
                // Failed
                ExecutorUtil.execute2("co.renbevio.android.apischeduler_thread", new DelayedNotifyTask(owner, version, name, false));
                return;
            }
            case 3: {
                SyncScheduler owner = this.owner;
                String name = this.name;
                long version = this.version;
                String guid = (String) this.payload;
                // Both holders are passed to fetchBytes and later handed to the apply task with
                // the outcome.
                CallbackResult errorMessage = new CallbackResult();
                CallbackResult errorCode = new CallbackResult();
                File tempFile = null;
                File destDir = null;
                AttachmentDescriptor download = null;
                boolean failed = false;
                try {
                    // The file is requested by name with a 30 second limit, and its body is
                    // decoded from Base64 before it is written.
                    String url = "https://files.example/file/" + name;
                    byte[] responseBytes = DisplayUtils.fetchBytes(url, 30000, errorCode, errorMessage);
                    // A null body or a session change leaves failed false and download null, so
                    // the step goes straight to cleanup and SheetApplyTask.
                    if (responseBytes != null && owner.isCurrentSession(version, guid)) {
                        byte[] decoded = Base64.decode(responseBytes, Base64.NO_WRAP);
                        File written = FileCache.createTempFile();
                        // A failed write sets written to null, and that counts as a failure below.
                        if (written != null && !FileCache.writeBytes(written, decoded)) {
                            written = null;
                        }
                        tempFile = written;
                        if (tempFile == null || !tempFile.exists()) {
                            failed = true;
                        } else {
                            String extension = DisplayUtils.extensionOf(guid);
                            // The copy goes into a new, randomly named folder under the cache
                            // directory, and that folder is deleted again if the copy fails.
                            File cacheDir = new File(FileCache.getCacheDirectory(), DisplayUtils.randomName());
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs();
                            }
                            if (!DisplayUtils.copyFile(tempFile, cacheDir, extension)) {
                                try {
                                    FileCopier.deleteFile(cacheDir);
                                } catch (IOException ignored) {
                                }
                                cacheDir = null;
                            }
                            destDir = cacheDir;
                            if (destDir == null) {
                                failed = true;
                            } else {
                                File cached = new File(destDir, name);
                                // prepareDownload receives the cached file and a DelayedAction
                                // bound to this session; a null return counts as failure.
                                download = AttachmentCache.getInstance().prepareDownload(name, cached, version, new DelayedAction(owner, version, guid));
                                if (download == null) {
                                    failed = true;
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // On a RuntimeException the local files are removed and the failure is
                    // reported with MetaApplyTask kind 0; the next run is scheduled even if
                    // reporting throws, and the exception is not rethrown.
                    if (destDir != null) {
                        try {
                            FileCopier.deleteFile(destDir);
                        } catch (IOException ignored) {
                        }
                    }
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                    try {
                        owner.runIfNotPaused(version, guid, new MetaApplyTask(owner, name, errorMessage, errorCode, 0));
                    } finally {
                        owner.scheduleRun(version);
                    }
                    return;
                } catch (Throwable e) {
                    // Any other Throwable gets the same cleanup, is reported with kind 1 and is
                    // then rethrown.
                    if (destDir != null) {
                        try {
                            FileCopier.deleteFile(destDir);
                        } catch (IOException ignored) {
                        }
                    }
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                    try {
                        owner.runIfNotPaused(version, guid, new MetaApplyTask(owner, name, errorMessage, errorCode, 1));
                    } finally {
                        owner.scheduleRun(version);
                    }
                    throw e;
                }
                // Cleanup local files
                if (destDir != null) {
                    try {
                        FileCopier.deleteFile(destDir);
                    } catch (IOException ignored) {
                    }
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
                // SheetApplyTask receives the download, the failure flag and both holders; the
                // download is deleted and the next run scheduled even if applying throws or the
                // session is paused.
                try {
                    owner.runIfNotPaused(version, guid, new SheetApplyTask(owner, download, name, errorMessage, failed, errorCode, 0));
                } finally {
                    AttachmentCache.deleteDownload(download);
                    owner.scheduleRun(version);
                }
                return;
            }
            default: {
                SyncScheduler owner = this.owner;
                long version = this.version;
                String name = this.name;
                HashSet<String> urls = (HashSet<String>) this.payload;
                owner.getClass();
                // The URL set is passed on together with the scheduler, under the pause check.
                owner.runIfNotPaused(version, name, new androidx.browser.trusted.TrustedTaskRunnable(20, owner, urls));
                return;
            }
        }
    }
}
