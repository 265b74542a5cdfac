/*
 * Runs one background job chosen by taskType, reading its inputs from four untyped fields that
 * each branch casts to the types it expects. The phone and tablet import branches turn a path or
 * URI into a readable File, copying content URIs into the cache first, then hand it to a
 * sheet-file importer or a text converter. The export branches write a sheet file and post sharing
 * or a failure task to the "main" executor queue. Other branches post a categorisation event,
 * write sheet rows and report through a one-slot boolean array, prune attachments after a sync,
 * reconcile a synced row inside a locked transaction, reorder a group's sheets, or forward
 * snapshots to named executor queues. Callers must pass objects whose runtime types match the
 * branch for taskType, since every cast happens inside run().
 */
package app.ui;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import app.ai.CategoryStore;
import app.editor.StyledEditText;
import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetSaveTask;
import app.editor2.SheetStore;
import app.renbevio.sheet.SheetConverter;
import app.renbevio.sheet.SheetFileUtil;
import app.events.AiEvent;
import app.markup.MarkdownConverter;
import app.markup.TableConverter;
import app.sync.AttachmentCache;
import app.sync.CountListener;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.IntRef;
import app.sync.ResultCallback;
import app.sync.SheetShortcuts;
import app.sync.SyncCallback2;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import app.ui2.MainActivityTask2;
import app.ui2.ShareFileRunnable;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import org.greenrobot.eventbus.EventBus;
import app.sync.CallbackResult;
import app.sync.DatabaseLock;

public final class BackgroundTask implements Runnable {
    /**
     * Picks the branch in run(). Values 0 to 11 each have their own case, and any other value runs
     * the tablet import in the default branch.
     */
    public final int taskType;
    /**
     * The object the job acts on. This is an activity, fragment, store or editor view; for kinds 3
     * and 5 it is a boolean array whose first slot receives the outcome.
     */
    public final Object target;
    /**
     * Positional payloads whose meaning depends on taskType. The constructors differ only in which
     * parameter lands in which of these fields.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * The String parameter, fourth in this signature, is stored as firstArg, while the second and
     * third Object parameters become secondArg and thirdArg in order.
     */
    public BackgroundTask(Object target, Object secondArg, Object thirdArg, String firstArg, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.firstArg = firstArg;
    }

    /**
     * Plain positional form: the arguments map to firstArg, secondArg and thirdArg in the order
     * given.
     */
    public BackgroundTask(Object target, Object firstArg, Object secondArg, Object thirdArg, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    /**
     * Here the third parameter, a String, becomes firstArg, while the second and fourth become
     * secondArg and thirdArg, so argument order differs from field order.
     */
    public BackgroundTask(Object target, Object secondArg, String firstArg, Object thirdArg, int taskType) {
        this.taskType = taskType;
        this.target = target;
        this.secondArg = secondArg;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
    }

    /**
     * Builds a kind 2 task. The title is stored in secondArg and the list in thirdArg, matching
     * how case 2 reads them back.
     */
    public BackgroundTask(CategoryStore categoryStore, String groupId, ArrayList sheetList, String title) {
        this.taskType = 2;
        this.target = categoryStore;
        this.firstArg = groupId;
        this.thirdArg = sheetList;
        this.secondArg = title;
    }

    /**
     * Every branch ends in return or a thrown exception, so a single job runs per call, on
     * whatever thread the caller uses.
     */
    @Override
    public final void run() {
        int taskType = this.taskType;

        switch (taskType) {
            case 0: {
                boolean isTempCopy;
                wm_MainActivity wm_mainactivity = (wm_MainActivity) this.target;
                String path = (String) this.firstArg;
                String mimeType = (String) this.secondArg;
                String groupId = (String) this.thirdArg;
                int defaultFlag = wm_MainActivity.DEFAULT_FLAG;
                
                File file;
                try {
                    Uri androidUri = Uri.parse((String) (path));
                    String scheme = androidUri.getScheme();
                    
                    if (TextUtils.isEmpty(scheme)) {
                        File file2 = new File((String) (path));
                        file = file2;
                        isTempCopy = false;
                    } else if ("file".equalsIgnoreCase(scheme)) {
                        // getPath can return null, in which case the File constructor throws and
                        // the outer catch hides the indicator.
                        File file3 = new File(androidUri.getPath());
                        file = file3;
                        isTempCopy = false;
                    } else if ("content".equalsIgnoreCase(scheme)) {
                        // Content URIs cannot be opened as files, so the stream is copied into the
                        // cache under a freshly generated id plus the resolved extension. The
                        // extension matters because the type checks below also look at the copy's
                        // name.
                        String fileExt = wm_mainactivity.resolveFileExtension(androidUri);
                        String sheetId = DisplayUtils.generateFileId();
                        File file4 = new File(FileCache.getCacheDirectory(), sheetId + fileExt);
                        try (InputStream input = wm_mainactivity.getContentResolver().openInputStream(androidUri);
                             FileOutputStream output = new FileOutputStream(file4)) {

                            // Copies in 4096-byte chunks until read returns -1. The flush and
                            // fd.sync push the bytes to storage before the copy is read back.
                            byte[] buffer = new byte[4096];
                            int len;
                            while (true) {
                                len = input.read(buffer);
                                if (-1 == len) {
                                    break;
                                }
                                output.write(buffer, 0, len);
                            }

                            output.flush();
                            FileDescriptor fd = output.getFD();
                            fd.sync();
                            output.close();
                            input.close();

                            file = file4;
                            isTempCopy = true;
                        } catch (Exception exception) {
                            // Any failure while opening or copying removes the partial copy and
                            // hides the loading indicator before giving up.
                            file4.delete();
                            wm_mainactivity.setLoadingVisible(false);
                            return;
                        }
                    } else {
                        // Schemes other than none, file and content are not imported; the
                        // indicator is hidden and the task ends.
                        wm_mainactivity.setLoadingVisible(false);
                        return;
                    }
                } catch (Exception exception) {
                    // Catches failures in Uri parsing or File construction and ends the import
                    // with the indicator hidden.
                    wm_mainactivity.setLoadingVisible(false);
                    return;
                }

                // A path that no longer exists ends the import with the indicator hidden.
                boolean exists = file.exists();
                if (!exists) {
                    wm_mainactivity.setLoadingVisible(false);
                    return;
                }

                // Fresh flags and a fresh list that only the import callback below receives. The
                // converter path replaces arraylist and never reads the flags.
                AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
                ArrayList arraylist = new ArrayList();
                String name = file.getName();
                // Locale.US keeps lowercasing independent of the device locale, so "NOTES.MD"
                // reliably matches ".md".
                String lowerFile = name.toLowerCase(Locale.US);

                // Either the MIME type or the extension is enough. The .renbevio import finishes
                // asynchronously: this branch returns without hiding the indicator or deleting the
                // copy, and instead passes isTempCopy and the two flags to ExportRunnable (kind
                // 0).
                boolean isRenbevioFile = "application/renbevio".equalsIgnoreCase(mimeType) || lowerFile.endsWith(".renbevio");
                if (isRenbevioFile) {
                    File fileObj = file;
                    // The sheet-file importer gets the phone activity, both flags, the list, the
                    // File, the target group, the temp-copy flag and kind 0 in one
                    // MainImportCallback.
                    SheetFileUtil.importSheetFile(fileObj, true, new MainImportCallback(wm_mainactivity, atomicBoolean, atomicBoolean2, arraylist, fileObj, groupId, isTempCopy, 0));
                    return;
                }

                SheetConverter converter = null;

                // Markdown types or .md use MarkdownConverter; text/plain or .txt use
                // TableConverter. If neither matches, nothing is imported; the indicator is hidden
                // either way.
                if ("text/markdown".equalsIgnoreCase(mimeType) || "text/x-markdown".equalsIgnoreCase(mimeType) || lowerFile.endsWith(".md")) {
                    converter = new MarkdownConverter();
                } else if ("text/plain".equalsIgnoreCase(mimeType) || lowerFile.endsWith(".txt")) {
                    converter = new TableConverter();
                }

                // Only the converter branches read the file. Without a converter, control falls
                // through to hiding the indicator.
                if (converter != null) {
                    arraylist = new ArrayList();
                    ArrayList items = new ArrayList();
                    // An empty or null text result skips conversion entirely, so an empty file
                    // imports nothing.
                    String importText = FileCache.readText((File) file);

                    if (!TextUtils.isEmpty(importText)) {
                        if (!TextUtils.isEmpty(importText)) {
                            // convert fills items, and only the first entry is used.
                            // resolveSheetText takes it together with groupId; an empty result
                            // means nothing is opened and the copy is kept.
                            converter.convert(importText, items);
                            importText = SheetStore.getInstance().resolveSheetText((String) items.get(0), groupId);

                            if (!TextUtils.isEmpty(importText)) {
                                SheetStore sheetStore = SheetStore.getInstance();
                                // Sync is scheduled with the first flag false, and a
                                // SheetOpenCallback of kind 2 carries the resolved text.
                                SheetOpenCallback sheetOpenCallback2 = new SheetOpenCallback(2, wm_mainactivity, importText);
                                sheetStore.scheduleSync(false, sheetOpenCallback2);

                                // The cache copy is deleted only here, after a non-empty result;
                                // paths and file URIs are never deleted because isTempCopy is
                                // false for them.
                                if (isTempCopy) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }

                // Reached both after a conversion and for files matching no known type.
                wm_mainactivity.setLoadingVisible(false);
                return;
            }

            // Phone export: the first list entry is used directly as the sheet id passed to
            // exportSheetFile.
            case 1: {
                SheetListFragment sheetListFragment = (SheetListFragment) this.target;
                ArrayList sheetList = (ArrayList) this.secondArg;
                File file = (File) this.thirdArg;
                String title = (String) this.firstArg;

                boolean success = SheetFileUtil.exportSheetFile(file, (String) sheetList.get(0));
                if (success) {
                    // On success, DeferredUiTask kind 3 gets the title and file; on failure, kind
                    // 1 gets only the fragment. Both go to the "main" queue.
                    DeferredUiTask deferredUiTask = new DeferredUiTask(sheetListFragment, title, file, 3);
                    String deferredUiTask2 = "main";
                    ExecutorUtil.execute2(deferredUiTask2, deferredUiTask);
                } else {
                    DeferredUiTask fragmentUiTask = new DeferredUiTask(sheetListFragment, 1);
                    String deferredUiTask4 = "main";
                    ExecutorUtil.execute2(deferredUiTask4, fragmentUiTask);
                }

                return;
            }

            case 2: {
                CategoryStore categoryStore = (CategoryStore) this.target;
                String groupId = (String) this.firstArg;
                ArrayList items = (ArrayList) this.thirdArg;
                String newTitle = (String) this.secondArg;

                ((HashMap) categoryStore.pendingMap).remove(groupId);
                // The pending entry for groupId is removed just before this, so the event is
                // announced with success set to true, the categories list and the title on the
                // default EventBus.
                EventBus bus = EventBus.getDefault();
                AiEvent event = new AiEvent();
                event.success = true;
                event.key = groupId;
                event.categories = items;
                event.text = newTitle;
                bus.post(event);
                return;
            }

            // Writes sheetData for uniqueId and stores the outcome in the caller's one-element
            // array. The caller can only read tempResult[0] after run has returned.
            case 3: {
                boolean[] tempResult = (boolean[]) this.target;
                HashMap sheetData = (HashMap) this.secondArg;
                String uniqueId = (String) this.firstArg;
                CallbackResult callback = (CallbackResult) this.thirdArg;

                Database database = Database.getInstance();
                // The callback is passed through to updateSheetFields unchanged.
                boolean success = database.updateSheetFields(sheetData, uniqueId, callback);
                tempResult[0] = success;
                return;
            }

            // Runs after a sync pass. Each local attachment guid missing from the remote set is
            // deleted, but only when its original file is still cached.
            case 4: {
                SyncScheduler syncScheduler = (SyncScheduler) this.target;
                HashSet localGuids = (HashSet) this.firstArg;
                HashSet remoteGuids = (HashSet) this.secondArg;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.thirdArg;

                // getClass on the target throws NullPointerException at once when no scheduler was
                // passed.
                syncScheduler.getClass();

                for (String guid : (HashSet<String>) localGuids) {
                    if (!remoteGuids.contains(guid)) {
                        AttachmentCache attachmentCache = AttachmentCache.getInstance();
                        File cachedFile = attachmentCache.getOriginal(guid);
                        if (cachedFile != null && cachedFile.exists()) {
                            Database database2 = Database.getInstance();
                            // The same guid is passed as both arguments of deleteAttachment.
                            database2.deleteAttachment(guid, guid);
                        }
                    }
                }

                // syncingKeys is locked on itself, so removing this batch and testing emptiness
                // happen together. The flag becomes true when other keys remain after the removal.
                // Example: keys {a, b, c} minus local {a, b} leaves {c}, so the flag is set to
                // true.
                synchronized (syncScheduler.syncingKeys) {
                    syncScheduler.syncingKeys.removeAll((HashSet<String>) localGuids);
                    boolean hasSheetsInFlight = syncScheduler.syncingKeys.isEmpty();
                    boolean neg = !hasSheetsInFlight;
                    atomicBoolean.set(neg);
                }

                return;
            }

            // Reconciles a downloaded sheet with its local row. It proceeds only when both maps
            // exist, dbEntry has a non-empty local_id and syncData carries the same local_id;
            // otherwise tempResult[0] ends up false.
            case 5: {
                boolean[] tempResult = (boolean[]) this.target;
                HashMap dbEntry = (HashMap) this.firstArg;
                HashMap syncData = (HashMap) this.secondArg;
                CallbackResult callback = (CallbackResult) this.thirdArg;

                Database database = Database.getInstance();
                SQLiteDatabase sqLiteDatabase = database.db;
                DatabaseLock databaseLock = database.lock;

                boolean updateSuccess = false;
                if (dbEntry != null && syncData != null) {
                    String guid = (String) dbEntry.get("local_id");
                    if (!TextUtils.isEmpty(guid)) {
                        Object syncedGuid = syncData.get("local_id");
                        boolean matches = guid.equals(syncedGuid);
                        if (matches) {
                            // The lock is taken before the transaction starts and is released if
                            // beginTransaction throws, so a failed start never leaves the lock
                            // held.
                            databaseLock.acquire();
                            try {
                                sqLiteDatabase.beginTransaction();
                            } catch (Throwable throwable) {
                                databaseLock.release();
                                throw throwable;
                            }

                            String localId = guid;
                            String needSync;
                            int currentNeedSync;
                            ArrayList cachedSheets;

                            try {
                                // Reads the row's sync state plus the five fields compared below,
                                // in the column order that the cachedRow indexes 0 to 5 rely on.
                                String query = "SELECT need_sync, folder, original_folder, rank, fav, pin FROM sheets WHERE guid = ?";
                                String[] bindings = new String[1];
                                bindings[0] = localId;
                                cachedSheets = database.rawQuery(query, bindings);
                                
                                // With no matching row nothing is written and the transaction ends
                                // without being marked successful, so updateSuccess stays false.
                                if (!cachedSheets.isEmpty()) {
                                    ArrayList cachedRow = (ArrayList) cachedSheets.get(0);
                                    needSync = (String) cachedRow.get(0);
                                    
                                    // From here on guid holds the empty string and serves as the
                                    // default for null columns and map values.
                                    guid = "";
                                    needSync = needSync != null ? needSync : guid;
                                    
                                    try {
                                        // Unparsable values count as 0, so null, "" and "0" all
                                        // compare equal in every numeric comparison below.
                                        currentNeedSync = Integer.parseInt(needSync);
                                    } catch (Exception e) {
                                        currentNeedSync = 0;
                                    }
                                    
                                    boolean noUpdate = false;
                                    // Only rows in state 3 are reconciled. noUpdate becomes true
                                    // only when folder, original folder, rank, fav and pin all
                                    // equal the server's values. Example: folders "f1" and "f1",
                                    // original folders null and null (both ""), rank "5" and "5",
                                    // fav null and "0" (both 0), pin "1" and "1" give true.
                                    if (currentNeedSync == 3) {
                                        String oldFolder = (String) cachedRow.get(1);
                                        oldFolder = oldFolder != null ? oldFolder : guid;
                                        
                                        String newFolder = (String) syncData.get("directory_local_id");
                                        newFolder = newFolder != null ? newFolder : guid;
                                        
                                        // Both folder fields are compared as strings, with null
                                        // treated as "".
                                        boolean folderMatch = oldFolder.equals(newFolder);
                                        if (folderMatch) {
                                            oldFolder = (String) cachedRow.get(2);
                                            oldFolder = oldFolder != null ? oldFolder : guid;
                                            
                                            newFolder = (String) syncData.get("history_directory_local_id");
                                            newFolder = newFolder != null ? newFolder : guid;
                                            
                                            if (oldFolder.equals(newFolder)) {
                                                String currentRank = (String) cachedRow.get(3);
                                                currentRank = currentRank != null ? currentRank : guid;
                                                
                                                int rankValue;
                                                try {
                                                    rankValue = Integer.parseInt(currentRank);
                                                } catch (Exception e) {
                                                    rankValue = 0;
                                                }
                                                
                                                String serverRank = (String) syncData.get("sort");
                                                serverRank = serverRank != null ? serverRank : guid;
                                                
                                                int serverRankValue;
                                                try {
                                                    serverRankValue = Integer.parseInt(serverRank);
                                                } catch (Exception e) {
                                                    serverRankValue = 0;
                                                }
                                                
                                                // Rank, fav and pin are compared as parsed integers,
                                                // so "05" matches "5".
                                                boolean rankMatch = rankValue == serverRankValue;
                                                if (rankMatch) {
                                                    String currentFav = (String) cachedRow.get(4);
                                                    currentFav = currentFav != null ? currentFav : guid;
                                                    
                                                    int favValue;
                                                    try {
                                                        favValue = Integer.parseInt(currentFav);
                                                    } catch (Exception e) {
                                                        favValue = 0;
                                                    }
                                                    
                                                    String serverFav = (String) syncData.get("fav");
                                                    serverFav = serverFav != null ? serverFav : guid;
                                                    
                                                    int serverFavValue;
                                                    try {
                                                        serverFavValue = Integer.parseInt(serverFav);
                                                    } catch (Exception e) {
                                                        serverFavValue = 0;
                                                    }
                                                    
                                                    boolean favMatch = favValue == serverFavValue;
                                                    if (favMatch) {
                                                        String currentPin = (String) cachedRow.get(5);
                                                        currentPin = currentPin != null ? currentPin : guid;
                                                        
                                                        int pinValue;
                                                        try {
                                                            pinValue = Integer.parseInt(currentPin);
                                                        } catch (Exception e) {
                                                            pinValue = 0;
                                                        }
                                                        
                                                        String serverPin = (String) syncData.get("pin");
                                                        serverPin = serverPin != null ? serverPin : guid;
                                                        
                                                        int serverPinValue;
                                                        try {
                                                            serverPinValue = Integer.parseInt(serverPin);
                                                        } catch (Exception e) {
                                                            serverPinValue = 0;
                                                        }
                                                        
                                                        noUpdate = pinValue == serverPinValue;
                                                    }
                                                }
                                            }
                                        }
                                        
                                        // Matching rows move to need_sync 0 and differing ones to
                                        // 1. The need_sync = 3 condition in the statement leaves
                                        // rows in any other state untouched.
                                        String newStatus = noUpdate ? "0" : "1";
                                        String[] updateBindings = new String[2];
                                        updateBindings[0] = newStatus;
                                        updateBindings[1] = localId;
                                        String updateQuery = "UPDATE sheets set need_sync = ? where guid = ? and need_sync = 3";
                                        database.execSql(updateQuery, updateBindings);
                                    }
                                    
                                    String sheetContent = (String) syncData.get("content");
                                    sheetContent = sheetContent != null ? sheetContent : guid;
                                    
                                    // The content, defaulting to "", is encoded and written
                                    // together with dbEntry's fields. This runs for any row that
                                    // was found, whatever its need_sync.
                                    String encodedContent = DisplayUtils.encodeContent(sheetContent);
                                    updateSuccess = database.updateSheetFields(dbEntry, encodedContent, callback);
                                    
                                    // The transaction is marked successful only after both writes,
                                    // so an exception from either rolls both back when
                                    // endTransaction runs.
                                    sqLiteDatabase.setTransactionSuccessful();
                                }
                            } finally {
                                // The nested finally blocks release the lock even if
                                // endTransaction throws.
                                try {
                                    sqLiteDatabase.endTransaction();
                                } finally {
                                    databaseLock.release();
                                }
                            }
                        }
                    }
                }

                // Reached only when no exception escaped; a thrown exception propagates without
                // writing tempResult.
                tempResult[0] = updateSuccess;
                return;
            }

            // Copies expandedIds into a new set, so the shortcut task on its named queue works on
            // a snapshot that later changes to the manager's set cannot alter.
            case 6: {
                SheetShortcuts sheetShortcuts = (SheetShortcuts) this.target;
                Context context = (Context) this.secondArg;
                CountListener countListener = (CountListener) this.thirdArg;
                String groupId = (String) this.firstArg;

                GroupManager groupManager = GroupManager.getInstance();
                groupManager.getClass();

                HashSet<String> expandedIds = new HashSet<>(groupManager.expandedIds);
                // The shortcut setting is read on this thread and passed in with the other inputs.
                boolean enabled = DisplayUtils.isShortcutEnabled();

                ImportShortcutRunnable importTask = new ImportShortcutRunnable(sheetShortcuts, context, countListener, groupId, expandedIds, enabled);
                String taskId = "co.renbevio.android.sheet_shortcuts";
                ExecutorUtil.execute2(taskId, importTask);

                return;
            }

            case 7: {
                StyledEditText styledEditText = (StyledEditText) this.target;
                IntRef intRef = (IntRef) this.firstArg;
                IntRef intRef2 = (IntRef) this.secondArg;
                Editable editable = (Editable) this.thirdArg;

                // Hands both IntRefs and the Editable to the editor's static selection helper.
                StyledEditText.applyAdjustedSelection(styledEditText, intRef, intRef2, editable);
                return;
            }

            case 8: {
                GroupManager groupManager = (GroupManager) this.target;
                SyncCallback2 syncCallback = (SyncCallback2) this.firstArg;
                ArrayList items = (ArrayList) this.secondArg;
                SyncCallback2 completionCallback = (SyncCallback2) this.thirdArg;

                // Takes the same expandedIds snapshot as case 6 and gives it to SheetSaveTask on
                // the group queue, along with both callbacks and the items.
                HashSet<String> expandedIds = new HashSet<>(groupManager.expandedIds);
                SheetSaveTask saveTask = new SheetSaveTask(groupManager, syncCallback, items, expandedIds, completionCallback);
                String taskId = "co.renbevio.android.group_thread";
                ExecutorUtil.execute2(taskId, saveTask);

                return;
            }

            // callback.onResult runs once per run. It gets false on an Error or another
            // non-Runtime throwable, which is then rethrown; otherwise it gets success.
            case 9: {
                SheetStore sheetStore = (SheetStore) this.target;
                FragmentRefreshCallback refreshCallback = (FragmentRefreshCallback) this.firstArg;
                HashMap sheetData = (HashMap) this.secondArg;
                ResultCallback callback = (ResultCallback) this.thirdArg;

                boolean success = false;
                try {
                    try {
                        // success is true only when an account is logged in, refreshCallback still
                        // reports valid, and applyLocalChange returns any value other than 3.
                        UserAccount userAccount = UserAccount.getInstance();
                        boolean loggedIn = userAccount.isLoggedIn();

                        if (loggedIn) {
                            boolean stillValid = refreshCallback.isStillValid();
                            if (stillValid) {
                                int result = sheetStore.applyLocalChange(sheetData, refreshCallback);
                                success = (result != 3);
                            }
                        }
                    } catch (RuntimeException exception) {
                        // A RuntimeException is logged and leaves success false, so the callback
                        // still reports failure normally.
                        String tag = "wm_Sheets";
                        String message = "Failed to apply a downloaded sheet body";
                        Log.e(tag, message, exception);
                    }
                } catch (Throwable throwable) {
                    callback.onResult(false);
                    throw throwable;
                }

                callback.onResult(success);
                return;
            }

            // Stores a new sheet order for groupId, marks the store changed, then schedules a sync
            // with the first flag true and the given callback.
            case 10: {
                SheetStore sheetStore = (SheetStore) this.target;
                ArrayList sheetList = (ArrayList) this.secondArg;
                String groupId = (String) this.firstArg;
                androidx.navigation.ui.d callback = (androidx.navigation.ui.d) this.thirdArg;

                // The reversed copy is used only on the hidden-group path, and sheetList itself
                // keeps its order. Example: [A, B, C] is inserted as C, B, A.
                ArrayList reversedSheets = new ArrayList(sheetList);
                Collections.reverse(reversedSheets);

                GroupManager groupManager = GroupManager.getInstance();
                boolean isHidden = groupManager.isHidden(groupId);

                if (isHidden) {
                    Database database = Database.getInstance();
                    // The inserts run inside a batch that endBatch(true) closes; each sheet is
                    // inserted with its guid, title and position under groupId.
                    database.beginBatch();

                    Iterator iterator = reversedSheets.iterator();
                    while (iterator.hasNext()) {
                        Sheet sheet = (Sheet) iterator.next();
                        Database database2 = Database.getInstance();
                        String sheetId = sheet.guid;
                        String title = sheet.title;
                        long position = sheet.position;
                        database2.insertSheet(sheetId, groupId, title, position);
                    }

                    Database.getInstance().endBatch(true);
                    sheetStore.changed = true;
                } else {
                    // Visible groups have their sheet list replaced in one call, with the guids in
                    // the list's original order.
                    ArrayList guids = new ArrayList();
                    Iterator iterator2 = sheetList.iterator();

                    while (iterator2.hasNext()) {
                        Sheet sheet = (Sheet) iterator2.next();
                        guids.add(sheet.guid);
                    }

                    Database database3 = Database.getInstance();
                    database3.replaceFolderSheets(groupId, guids);
                    sheetStore.changed = true;
                }

                // Runs for both paths, after the changed flag has been set.
                sheetStore.scheduleSync(true, callback);
                return;
            }

            // Tablet export. Unlike case 1, the first list entry is looked up with findSheet and
            // that sheet's guid is exported.
            case 11: {
                wm_Tablet_MainActivity wm_tablet = (wm_Tablet_MainActivity) this.target;
                ArrayList sheetList = (ArrayList) this.secondArg;
                File file = (File) this.thirdArg;
                String title = (String) this.firstArg;
                int defaultFlag = wm_Tablet_MainActivity.DEFAULT_FLAG;

                String sheetGuid = SheetStore.getInstance().findSheet((String) sheetList.get(0)).guid;
                boolean success = SheetFileUtil.exportSheetFile(file, sheetGuid);
                if (success) {
                    // Success posts ShareFileRunnable kind 0 with the title and file, and failure
                    // posts MainActivityTask2 kind 3; both go to the "main" queue.
                    ShareFileRunnable shareFileRunnable = new ShareFileRunnable(wm_tablet, title, file, 0);
                    ExecutorUtil.execute2("main", shareFileRunnable);
                } else {
                    MainActivityTask2 mainActivityTask2 = new MainActivityTask2(wm_tablet, 3);
                    ExecutorUtil.execute2("main", mainActivityTask2);
                }

                return;
            }

            // Tablet import, following case 0 with three differences. Extensions are tested on the
            // lowercased original path, not the file name, so for content URIs the copied file's
            // extension is not consulted. The .renbevio import uses ExportRunnable kind 1. Converted
            // text goes straight into the group and detail view instead of through scheduleSync.
            default: {
                // The copying, cleanup and failure handling match case 0, but use display_loading
                // and getFileExtension on the tablet activity.
                boolean isTempCopy;
                
                wm_Tablet_MainActivity wm_tablet = (wm_Tablet_MainActivity) this.target;
                String path = (String) this.firstArg;
                String mimeType = (String) this.secondArg;
                String groupId = (String) this.thirdArg;
                int defaultFlag = wm_Tablet_MainActivity.DEFAULT_FLAG;
                
                File file;
                try {
                    Uri androidUri = Uri.parse(path);
                    String scheme = androidUri.getScheme();
                    
                    if (TextUtils.isEmpty(scheme)) {
                        File file2 = new File(path);
                        file = file2;
                        isTempCopy = false;
                    } else if ("file".equalsIgnoreCase(scheme)) {
                        File file3 = new File(androidUri.getPath());
                        file = file3;
                        isTempCopy = false;
                    } else if ("content".equalsIgnoreCase(scheme)) {
                        String fileExt = wm_tablet.getFileExtension(androidUri);
                        String sheetId = DisplayUtils.generateFileId();
                        File file4 = new File(FileCache.getCacheDirectory(), sheetId + fileExt);
                        
                        try (InputStream input = wm_tablet.getContentResolver().openInputStream(androidUri);
                             FileOutputStream output = new FileOutputStream(file4)) {
                            
                            byte[] buffer = new byte[4096];
                            int len;
                            while (true) {
                                len = input.read(buffer);
                                if (-1 == len) {
                                    break;
                                }
                                output.write(buffer, 0, len);
                            }
                            
                            output.flush();
                            FileDescriptor fd = output.getFD();
                            fd.sync();
                            output.close();
                            input.close();
                            
                            file = file4;
                            isTempCopy = true;
                        } catch (Exception exception) {
                            file4.delete();
                            wm_tablet.display_loading(false);
                            return;
                        }
                    } else {
                        wm_tablet.display_loading(false);
                        return;
                    }
                } catch (Exception exception) {
                    wm_tablet.display_loading(false);
                    return;
                }
                
                boolean exists = file.exists();
                if (!exists) {
                    wm_tablet.display_loading(false);
                    return;
                } else {
                    AtomicBoolean atomicBoolean = new AtomicBoolean(false);
                    AtomicBoolean atomicBoolean2 = new AtomicBoolean(false);
                    ArrayList arraylist = new ArrayList();
                    String name = path.toLowerCase(Locale.US);

                    boolean isRenbevioFile = "application/renbevio".equalsIgnoreCase(mimeType) || name.endsWith(".renbevio");
                    if (isRenbevioFile) {
                        // Passes kind 1 so the callback can tell the tablet activity apart from
                        // the phone one.
                        SheetFileUtil.importSheetFile(file, true, new MainImportCallback(wm_tablet, atomicBoolean, atomicBoolean2, arraylist, file, groupId, isTempCopy, 1));
                        return;
                    }

                    SheetConverter converter = null;

                    if ("text/markdown".equalsIgnoreCase(mimeType) || "text/x-markdown".equalsIgnoreCase(mimeType) || name.endsWith(".md")) {
                        converter = new MarkdownConverter();
                    } else if ("text/plain".equalsIgnoreCase(mimeType) || name.endsWith(".txt")) {
                        converter = new TableConverter();
                    }

                    if (converter != null) {
                        arraylist = new ArrayList();
                        ArrayList items = new ArrayList();
                        String importText = FileCache.readText((File) file);

                        if (!TextUtils.isEmpty(importText)) {
                            if (!TextUtils.isEmpty(importText)) {
                                converter.convert(importText, items);
                                importText = SheetStore.getInstance().resolveSheetText((String) items.get(0), groupId);

                                if (!TextUtils.isEmpty(importText)) {
                                    // Previously opened groups are collapsed before the target
                                    // group is selected and given the text. The detail view is
                                    // then shown from the "main" queue with the same text and
                                    // groupId.
                                    GroupManager groupManager = GroupManager.getInstance();
                                    Group group = groupManager.findItem(groupId);
                                    GroupManager.getInstance().collapseOpened();
                                    group.setSelected(true);
                                    group.setSheet(importText);
                                    String sheet = importText;
                                    ExecutorUtil.execute2("main", () -> wm_tablet.showImportedSheet(sheet, groupId));

                                    // As in case 0, the cache copy is removed only after a
                                    // non-empty result.
                                    if (isTempCopy) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                    }

                    // Reached after a conversion and for files matching no known type.
                    wm_tablet.display_loading(false);
                    return;
                }
            }
        }
    }
}
