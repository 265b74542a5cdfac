/*
 * Keeps the in-memory list of sheets for the current list id, plus two guid-keyed caches, in step
 * with the Database singleton. Reads check pendingSheets first, then sheetsByGuid, and fall back
 * to the database. Sheets with unsaved live edits are guarded so incoming remote changes cannot
 * overwrite them. Writes go to the database and set the changed flag, then call scheduleSync or
 * reloadSheets. Those re-query the current list and hand the results to tasks on the "main"
 * executor. diffSheetLists turns two list orders into small insert/delete/move/update steps, or a
 * full-refresh marker when there are too many.
 */
package app.editor2;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import app.events.SheetEvent;
import app.markdown.MarkdownParser3;
import app.mindmap.layout.ActionTask;
import app.ui.ActionRunnable;
import app.ui.FragmentRefreshCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.SyncCallback2;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import app.sync.ValueMapper;
import org.greenrobot.eventbus.EventBus;
import app.markdown.FileStore;
import app.sync.DatabaseLock;

public final class SheetStore {
    /**
     * Filter or search text captured by scheduleSync and applyBatch and passed as the last
     * argument of reloadSheets. It is volatile because it is read from both the main thread and
     * worker threads.
     */
    public volatile String syncKey = null;

    /**
     * Set to true after any database write made through this store (create, delete, move, batch
     * apply). It is never reset here.
     */
    public boolean changed = false;
    /**
     * Shared instance, created lazily by getInstance.
     */
    public static SheetStore instance;
    /**
     * Incremented under the instance lock on every reloadSheets call. Each reload passes its new
     * value to the background abstract task.
     */
    public int revision = 0;
    public boolean paused = false;

    /**
     * Sheets of the list currently shown, in display order. updateSheet and findSheet swap entries
     * in place by index, so positions stay stable.
     */
    public final ArrayList sheets = new ArrayList<>();
    /**
     * Cache of the most recently loaded Sheet object for each guid. It may also hold sheets that
     * are not in the sheets list.
     */
    public final ConcurrentHashMap sheetsByGuid = new ConcurrentHashMap<>();
    /**
     * Sheets registered separately from the main cache. findSheet, updateSheet and getSyncState
     * check this map before sheetsByGuid. notifySheetChanged only posts events for guids held
     * here.
     */
    public final ConcurrentHashMap pendingSheets = new ConcurrentHashMap<>();

    public SheetStore() {
    }

    // Computes an incremental diff (ins/del/mov/upd) between two sheet lists,
    // or {"full": true} when more than 5 changes of a kind are needed.
    public static HashMap diffSheetLists(ArrayList arrayList, ArrayList arrayList2) {
        ArrayList arrayList3 = arrayList;
        ArrayList arrayList4 = arrayList2;
        ArrayList arrayList5 = new ArrayList();
        ArrayList arrayList6 = new ArrayList();
        ArrayList arrayList7 = new ArrayList();
        ArrayList arrayList8 = new ArrayList();
        // Guid-to-index maps for the old list and the new list. They let the existence checks
        // below run without nested scans.
        HashMap hashMap = new HashMap(arrayList3.size());
        HashMap hashMap2 = new HashMap(arrayList4.size());
        for (int i5 = 0; i5 < arrayList3.size(); i5++) {
            hashMap.put(((Sheet) arrayList3.get(i5)).guid, Integer.valueOf(i5));
        }
        for (int i6 = 0; i6 < arrayList4.size(); i6++) {
            hashMap2.put(((Sheet) arrayList4.get(i6)).guid, Integer.valueOf(i6));
        }
        // Deletions are indices in the old list whose guid no longer appears in the new list.
        for (int i7 = 0; i7 < arrayList3.size(); i7++) {
            if (!hashMap2.containsKey(((Sheet) arrayList3.get(i7)).guid)) {
                arrayList6.add(Integer.valueOf(i7));
            }
        }
        // Insertions are indices in the new list whose guid is absent from the old list. Updates
        // are indices in the new list whose matching old sheet differs in sync, emptiness,
        // favorite, pinned, word count or update time.
        for (int i8 = 0; i8 < arrayList4.size(); i8++) {
            Sheet sheet = (Sheet) arrayList4.get(i8);
            Integer num = (Integer) hashMap.get(sheet.guid);
            if (num == null) {
                arrayList5.add(Integer.valueOf(i8));
            } else {
                Sheet sheet2 = (Sheet) arrayList3.get(num.intValue());
                if (!(sheet2.pendingSync == sheet.pendingSync && sheet2.isEmpty() == sheet.isEmpty() && sheet2.favorite == sheet.favorite && sheet2.pinned == sheet.pinned && sheet2.wordCount == sheet.wordCount && sheet2.getUpdateTime().getTime() == sheet.getUpdateTime().getTime())) {
                    arrayList7.add(Integer.valueOf(i8));
                }
            }
        }
        // Returns early before the more costly move detection.
        if (arrayList5.size() > 5 || arrayList6.size() > 5 || arrayList7.size() > 5) {
            HashMap hashMap3 = new HashMap();
            hashMap3.put("full", true);
            return hashMap3;
        }
        // Replays the deletions and insertions on a list of old guids. After this it should hold
        // the same set of guids as the new list, differing only in order.
        ArrayList arrayList9 = new ArrayList(arrayList.size());
        for (int i9 = 0; i9 < arrayList.size(); i9++) {
            arrayList9.add(((Sheet) arrayList.get(i9)).guid);
        }
        boolean valid = true;
        // Removals are applied from the highest index down so earlier indices stay valid.
        for (int i10 = arrayList6.size() - 1; i10 >= 0; i10--) {
            int intValue = ((Integer) arrayList6.get(i10)).intValue();
            if (intValue < 0 || intValue >= arrayList9.size()) {
                valid = false;
                break;
            }
            arrayList9.remove(intValue);
        }
        // Insertions run in ascending new-list order, so each index is valid once the earlier
        // inserts are in place. An index beyond the current size marks the diff as unusable.
        if (valid) {
            for (int i11 = 0; i11 < arrayList5.size(); i11++) {
                int intValue2 = ((Integer) arrayList5.get(i11)).intValue();
                if (intValue2 < 0 || intValue2 > arrayList9.size()) {
                    valid = false;
                    break;
                }
                arrayList9.add(intValue2, ((Sheet) arrayList4.get(intValue2)).guid);
            }
        }
        boolean complete = false;
        // Walks the new order and records each out-of-place guid as a [from, to] pair, then
        // performs that move on the working list. Example: old [A,B,C], new [C,A,D] gives del [1]
        // and leaves [A,C]; ins [2] makes [A,C,D]; at 0, C is found at 1, so mov gets [1,0] and
        // the list becomes [C,A,D]; the rest match and complete becomes true.
        if (valid && arrayList9.size() == arrayList2.size()) {
            int i12 = 0;
            while (true) {
                if (i12 < arrayList2.size()) {
                    String str = ((Sheet) arrayList4.get(i12)).guid;
                    if (str.equals(arrayList9.get(i12))) {
                        i12++;
                        continue;
                    }
                    int indexOf = arrayList9.indexOf(str);
                    // A guid missing from the working list leaves complete false, which forces a
                    // full refresh.
                    if (indexOf < 0) {
                        break;
                    }
                    ArrayList arrayList10 = new ArrayList();
                    arrayList10.add(Integer.valueOf(indexOf));
                    arrayList10.add(Integer.valueOf(i12));
                    arrayList8.add(arrayList10);
                    arrayList9.add(i12, (String) arrayList9.remove(indexOf));
                    // A sixth move ends the walk early. complete is still set, but the size check
                    // below then chooses a full refresh.
                    if (arrayList8.size() <= 5) {
                        i12++;
                        continue;
                    }
                }
                complete = true;
                break;
            }
        }
        HashMap hashMap4 = new HashMap();
        // Any failed replay or any kind with more than five entries yields only the "full" key.
        // Otherwise all four lists are returned, even when empty.
        if (!complete || arrayList5.size() > 5 || arrayList6.size() > 5 || arrayList8.size() > 5 || arrayList7.size() > 5) {
            hashMap4.put("full", true);
        } else {
            hashMap4.put("ins", arrayList5);
            hashMap4.put("del", arrayList6);
            hashMap4.put("mov", arrayList8);
            hashMap4.put("upd", arrayList7);
        }
        return hashMap4;
    }

    // Removes leading and trailing code points for which Character.isWhitespace is true.
    private static String stripWhitespace(String line) {
        int start = 0;
        int end = line.length();
        // Steps by whole code points, so a surrogate pair is kept or removed as one unit.
        while (start < end) {
            int codePoint = line.codePointAt(start);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        while (end > start) {
            // codePointBefore reads a whole surrogate pair when the string ends with one.
            int codePoint = Character.codePointBefore(line, end);
            if (!Character.isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return line.substring(start, end);
    }

    /**
     * Builds a display title from the first meaningful line of the text and falls back to the
     * no_title string resource.
     */
    public static String extractTitle(String str) {
        String trim;
        // A limit of -1 keeps trailing empty strings. Every line is therefore in the array,
        // including a blank last line.
        String[] split = str.split("\n", -1);
        if (split.length > 0) {
            trim = stripWhitespace(split[0]);
            int i3 = 0;
            // Skip blank lines, list markers and horizontal rules.
            while ((TextUtils.isEmpty(trim) || trim.equals("\n") || "*".equals(trim) || "-".equals(trim) || "+".equals(trim) || MarkdownParser3.isHorizontalRule(trim)) && i3 < split.length - 1) {
                i3++;
                trim = stripWhitespace(split[i3]);
            }
        } else {
            trim = "";
        }
        // Ensures the store is initialized.
        FileStore.getInstance();
        // The chosen line goes through the Markdown line parser, and only its text part is kept.
        // Empty parsed text gives the localized no-title string.
        String str2 = FileStore.parseLine(trim).text.toString();
        return TextUtils.isEmpty(str2) ? wm_Application.getStringResource(R.string.no_title) : str2;
    }

    public static boolean isKnownGuid(String str) {
        // Ensures the database is initialized.
        Database.getInstance();
        // Checks membership in the database's set of known guids.
        return Database.getKnownGuids().contains(str);
    }

    /**
     * Not synchronized. Later calls return the instance created by the first call.
     */
    public static SheetStore getInstance() {
        if (instance == null) {
            instance = new SheetStore();
        }
        return instance;
    }

    /**
     * Despite its name, it returns a sheet count for a list id. "all" and "fav" take entries 0 and
     * 1 of the same counts query. "muse" counts group "0". "tags_root" counts tagged sheets.
     * "tag:x" counts tag x. Any other id is treated as a group id.
     */
    public static int getSheetPosition(String str) {
        if ("all".equals(str)) {
            ArrayList unlockedIds = GroupManager.getInstance().getUnlockedIds();
            Database database = Database.getInstance();
            return database.getSheetCounts(DisplaySettings.getInstance().showIntro, unlockedIds, database.getCountOptions())[0];
        } else if ("fav".equals(str)) {
            ArrayList unlockedIds2 = GroupManager.getInstance().getUnlockedIds();
            Database database2 = Database.getInstance();
            return database2.getSheetCounts(DisplaySettings.getInstance().showIntro, unlockedIds2, database2.getCountOptions())[1];
        } else if ("muse".equals(str)) {
            return Database.getInstance().getGroupSheetCount("0");
        } else {
            if ("tags_root".equals(str)) {
                return Database.getInstance().getTaggedSheetCount(GroupManager.getInstance().getUnlockedIds());
            }
            if (str.startsWith("tag:")) {
                return Database.getInstance().getTagSheetCount(str.substring(4), GroupManager.getInstance().getUnlockedIds());
            }
            return Database.getInstance().getGroupSheetCount(str);
        }
    }

    /**
     * Puts a freshly loaded copy into the caches. The existing instance is returned and kept
     * instead when it is being edited or pinned by keepLoaded.
     */
    public final Sheet updateSheet(Sheet sheet) {
        Sheet sheet2 = sheet;
        ConcurrentHashMap concurrentHashMap = sheetsByGuid;
        if (sheet2 == null) {
            return null;
        }
        String str = sheet2.guid;
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        Sheet sheet3 = (Sheet) pendingSheets.get(str);
        if (sheet3 == null) {
            sheet3 = (Sheet) concurrentHashMap.get(str);
        }
        if (sheet3 != null && sheet3.isEdited()) {
            return sheet3;
        }
        if (sheet3 != null) {
            synchronized (sheet3) {
                // keepLoaded is read while holding the sheet's monitor, so it is consistent with
                // code that sets it under the same lock.
                if (sheet3.keepLoaded) {
                    return sheet3;
                }
            }
        }
        // Copies the closed flag across so the new object keeps the display state of the one it
        // replaces.
        if (sheet3 != null) {
            sheet2.closed = sheet3.closed;
        }
        concurrentHashMap.put(str, sheet2);
        // replace only changes pendingSheets when the guid is already present, so this never adds
        // new pending entries.
        pendingSheets.replace(str, sheet2);
        int index = indexOfSheet(str);
        if (index >= 0) {
            sheets.set(index, sheet2);
        }
        return sheet2;
    }

    /**
     * Applies one remote sheet map to the database and returns a status. 3 means rejected or
     * failed, 2 means deferred because a live edit exists, and 1 means handled. Handled includes
     * the case where the database reported nothing applied.
     */
    public final int applyLocalChange(HashMap hashMap, FragmentRefreshCallback fragmentRefreshCallback) {
        HashMap map = hashMap;
        if (map == null) {
            return 3;
        }
        String str = (String) map.get("local_id");
        if (TextUtils.isEmpty(str)) {
            return 3;
        }
        int state = getSyncState(str);
        if (state == 3) {
            return 3;
        }
        if (state == 2) {
            return 2;
        }
        Sheet sheet2 = (Sheet) pendingSheets.get(str);
        // A pending sheet that is still unsynced and whose content differs from the incoming
        // content is also deferred, to avoid losing local text.
        if (sheet2 != null && sheet2.pendingSync && !TextUtils.equals(sheet2.getContent(), (CharSequence) map.get("content"))) {
            return 2;
        }
        // One-element arrays hold the results from inside the synchronized block. The before and
        // after copies are loaded under the same database lock as the apply, so nothing else can
        // write between them.
        Sheet[] sheetArr = {null};
        Sheet[] sheetArr2 = {null};
        boolean[] zArr = {false};
        synchronized (Database.getInstance().lock) {
            // Login state and callback validity are checked under the lock. A logout or a closed
            // screen then stops the write before it starts.
            if (!UserAccount.getInstance().isLoggedIn() || !fragmentRefreshCallback.isStillValid()) {
                return 3;
            }
            sheetArr[0] = Database.getInstance().loadSheet(str);
            zArr[0] = Database.getInstance().applyRemoteSheet(map);
            if (zArr[0]) {
                sheetArr2[0] = Database.getInstance().loadSheet(str);
            }
        }
        if (!zArr[0]) {
            return 1;
        }
        Sheet sheet3 = sheetArr[0];
        Sheet sheet4 = sheetArr2[0];
        if (sheet4 == null) {
            return 3;
        }
        // Title and position changes are only flagged when a previous copy existed. For a new
        // sheet both flags are false.
        boolean z2 = sheet3 != null && !TextUtils.equals(sheet3.title, sheet4.title);
        boolean z3 = sheet3 != null && sheet3.position != sheet4.position;
        boolean containsKey = map.containsKey("tag_local_ids");
        // The UI follow-up runs on the main executor with the reloaded sheet and the change flags,
        // including whether tag ids were part of the map.
        ExecutorUtil.execute2("main", new SheetUpdateTask(this, fragmentRefreshCallback, z2, z3, containsKey, str, sheet4));
        return 1;
    }

    /**
     * Applies two lists of remote sheet maps as one unit. It returns false without writing
     * anything when an entry lacks a local_id, when any id is in sync state 3, or when the user
     * logged out or the callback went inactive.
     */
    public final boolean applyBatch(ArrayList arrayList, ArrayList arrayList2, boolean z2, SyncCallback2 syncCallback2) {
        for (int i = 0; i < arrayList.size(); i++) {
            HashMap hashMap = (HashMap) arrayList.get(i);
            if (hashMap == null || TextUtils.isEmpty((CharSequence) hashMap.get("local_id"))) {
                return false;
            }
        }
        for (int i = 0; i < arrayList2.size(); i++) {
            HashMap hashMap = (HashMap) arrayList2.get(i);
            if (hashMap == null || TextUtils.isEmpty((CharSequence) hashMap.get("local_id"))) {
                return false;
            }
        }
        // Ids whose local edits take precedence over the incoming changes.
        HashSet hashSet = new HashSet();
        HashSet hashSet2 = new HashSet();
        // Gathers the ids of both lists into one set, so each id's sync state is checked once.
        for (int i = 0; i < arrayList.size(); i++) {
            HashMap hashMap2 = (HashMap) arrayList.get(i);
            if (hashMap2 != null && !TextUtils.isEmpty((CharSequence) hashMap2.get("local_id"))) {
                hashSet2.add((String) hashMap2.get("local_id"));
            }
        }
        for (int i = 0; i < arrayList2.size(); i++) {
            HashMap hashMap3 = (HashMap) arrayList2.get(i);
            if (hashMap3 != null && !TextUtils.isEmpty((CharSequence) hashMap3.get("local_id"))) {
                hashSet2.add((String) hashMap3.get("local_id"));
            }
        }
        for (Object id : hashSet2) {
            int state = getSyncState((String) id);
            if (state == 3) {
                return false;
            }
            if (state == 2) {
                hashSet.add(id);
            }
        }
        ArrayList arrayList4 = new ArrayList();
        for (int i = 0; i < arrayList.size(); i++) {
            HashMap hashMap4 = (HashMap) arrayList.get(i);
            if (!hashSet.contains((String) hashMap4.get("local_id"))) {
                arrayList4.add(hashMap4);
            }
        }
        // Entries of the second list are also dropped when their id is held in pendingSheets.
        // Entries of the first list are dropped only for deferred ids.
        ArrayList arrayList5 = new ArrayList();
        for (int i = 0; i < arrayList2.size(); i++) {
            HashMap hashMap5 = (HashMap) arrayList2.get(i);
            String str = (String) hashMap5.get("local_id");
            if (!pendingSheets.containsKey(str) && !hashSet.contains(str)) {
                arrayList5.add(hashMap5);
            }
        }
        // Shared flag handed to the task run below and read after it. When true, it triggers the
        // change flag, the reset of sync times and a reload of the current list.
        boolean[] zArr = {false};
        Database database = Database.getInstance();
        androidx.fragment.app.c task = new androidx.fragment.app.c(zArr, z2, arrayList4, arrayList5, 7);
        synchronized (database.lock) {
            if (!UserAccount.getInstance().isLoggedIn() || !syncCallback2.isActive()) {
                return false;
            }
            task.run();
        }
        if (zArr[0]) {
            changed = true;
            SyncScheduler.getInstance().clearSyncTimes();
            // Reloads the list id in DownloadState with the current syncKey and no callback.
            reloadSheets(true, null, DownloadState.getInstance().currentGroup, syncKey);
        }
        return true;
    }

    /**
     * Deletes by guid in one database call and then schedules a sync that also reloads.
     */
    public final void deleteSheets(ArrayList arrayList, ActionCallback actionCallback) {
        ArrayList arrayList2 = new ArrayList();
        for (int i = 0; i < arrayList.size(); i++) {
            arrayList2.add(((Sheet) arrayList.get(i)).guid);
        }
        Database.getInstance().deleteSheets(arrayList2);
        changed = true;
        scheduleSync(true, actionCallback);
    }

    /**
     * Makes a database copy of an unsynced sheet with its title, position, content and favorite
     * flag, passing the source guid to createSheet. It returns the new guid, or null when the
     * sheet is missing or already synced.
     */
    public final String formatSheetName(String str) {
        Sheet sheet = (Sheet) sheetsByGuid.get(str);
        // The cached copy is used only if it is unsynced and loaded. Otherwise the current row is
        // read from the database.
        if (sheet == null || !sheet.pendingSync || !sheet.isLoaded()) {
            sheet = Database.getInstance().loadSheet(str);
        }
        if (sheet == null || !sheet.pendingSync) {
            return null;
        }
        String newGuid = Database.getInstance().createSheet(sheet.title, true, sheet.position, str, sheet.getContent(), sheet.favorite);
        if (!TextUtils.isEmpty(newGuid)) {
            changed = true;
        }
        return newGuid;
    }

    /**
     * 1 means no live edit, so changes may be applied. 2 means a loaded sheet finished saving
     * through waitForSave, so the caller defers. 3 means the edit could not be confirmed as saved.
     */
    public final int getSyncState(String str) {
        Sheet sheet = (Sheet) pendingSheets.get(str);
        if (sheet == null) {
            sheet = (Sheet) sheetsByGuid.get(str);
        }
        if (sheet == null || !sheet.isEdited()) {
            return 1;
        }
        if (sheet.isLoaded() && sheet.waitForSave()) {
            return 2;
        }
        Log.e("wm_Sheets", "Deferred remote sheet apply because a live edit was not persisted");
        return 3;
    }

    public final ArrayList getPendingSheets() {
        // Returns a new list of the sheets that pass VisibilityFilter(0). Changing the result does
        // not change the sheets list.
        ArrayList arrayList = (ArrayList) sheets.stream().filter(new VisibilityFilter(0)).collect(Collectors.toList());
        return arrayList;
    }

    /**
     * Linear scan by guid that skips null entries and returns -1 when the guid is absent.
     */
    public final int indexOfSheet(String str) {
        int i2 = 0;
        while (true) {
            ArrayList arrayList = sheets;
            if (i2 >= arrayList.size()) {
                return -1;
            }
            Sheet sheet = (Sheet) arrayList.get(i2);
            if (sheet != null && sheet.guid.equals(str)) {
                return i2;
            }
            i2++;
        }
    }

    public final Sheet getSheetAt(int i2) {
        if (i2 < 0 || i2 >= sheets.size()) {
            return null;
        }
        return (Sheet) sheets.get(i2);
    }

    /**
     * Creates a sheet holding the given text. Virtual list ids (all, fav, tags_root, search, muse,
     * tag:, tags:), empty ids, and expandable or hidden groups are redirected to group "0".
     */
    public final String resolveSheetText(String str, String str2) {
        if ("all".equals(str2) || "fav".equals(str2) || "tags_root".equals(str2) || "search".equals(str2) || "muse".equals(str2) || (str2 != null && (str2.startsWith("tag:") || str2.startsWith("tags:"))) || TextUtils.isEmpty(str2) || GroupManager.getInstance().canExpand(str2) || GroupManager.getInstance().isHidden(str2)) {
            str2 = "0";
        }
        String newGuid = Database.getInstance().createSheet(str2, false, 0, "", str, false);
        if (!TextUtils.isEmpty(newGuid)) {
            changed = true;
        }
        return newGuid;
    }

    public final void requestSheet(String str, ResultCallback resultCallback) {
        if (TextUtils.isEmpty(str)) {
            // An empty id still answers the callback on the main thread, through ActionTask mode
            // 4.
            ExecutorUtil.runOnMain(new ActionTask(4, resultCallback));
            return;
        }
        ExecutorUtil.runOnMain(new SheetLookup(this, str, resultCallback, 0));
    }

    /**
     * Re-queries sheets for list id str, filtered by str2, and posts the new list to the main
     * executor. z2 is forwarded to ListRefresher. The local flag z3 starts true and is cleared for
     * empty ids, expandable groups, and groups whose count mode is not 1 or 2.
     */
    public final void reloadSheets(boolean z2, ActionCallback actionCallback, String str, String str2) {
        int i2;
        boolean z3;
        synchronized (this) {
            int current = this.revision;
            z3 = true;
            i2 = this.revision = current + 1;
        }
        ArrayList entries;
        HashMap hashMap;
        // An empty list id gives an empty list with both flags cleared. The UI is still refreshed,
        // but with no rows.
        if (TextUtils.isEmpty(str)) {
            entries = new ArrayList();
            hashMap = new HashMap();
            z2 = false;
            z3 = false;
        } else {
            boolean isSubscribed = UserAccount.getInstance().isSubscribed();
            if (str.equals("all") || str.equals("search")) {
                ArrayList unlockedIds = GroupManager.getInstance().getUnlockedIds();
                entries = Database.getInstance().querySheets(DisplaySettings.getInstance().showIntro, unlockedIds, str.equals("search") ? str2 : null, false, false);
            } else if (str.equals("fav")) {
                // Favorites and all tag-based lists need a subscription. Without one they produce
                // empty lists instead of querying.
                if (UserAccount.getInstance().isSubscribed()) {
                    ArrayList unlockedIds2 = GroupManager.getInstance().getUnlockedIds();
                    entries = Database.getInstance().querySheets(DisplaySettings.getInstance().showIntro, unlockedIds2, str2, true, isSubscribed);
                } else {
                    entries = new ArrayList();
                }
            } else if (str.equals("tags_root")) {
                if (UserAccount.getInstance().isSubscribed()) {
                    ArrayList arrayList3 = (ArrayList) TagManager.getInstance().getTags().stream().map(new ValueMapper(7)).collect(Collectors.toCollection(ArrayList::new));
                    if (arrayList3.isEmpty()) {
                        entries = new ArrayList();
                    } else {
                        entries = Database.getInstance().querySheetsByTags(arrayList3, GroupManager.getInstance().getUnlockedIds(), isSubscribed);
                    }
                } else {
                    entries = new ArrayList();
                }
            } else if (str.startsWith("tags:")) {
                if (UserAccount.getInstance().isSubscribed()) {
                    ArrayList arrayList4 = new ArrayList();
                    // Tag ids come from the comma list after the prefix. Empty pieces are dropped,
                    // so "tags:a,,b" queries tags a and b, and "tags:" gives an empty list.
                    String[] split = str.substring(5).split(",");
                    for (String str4 : split) {
                        if (!TextUtils.isEmpty(str4)) {
                            arrayList4.add(str4);
                        }
                    }
                    if (arrayList4.isEmpty()) {
                        entries = new ArrayList();
                    } else {
                        entries = Database.getInstance().querySheetsByTags(arrayList4, GroupManager.getInstance().getUnlockedIds(), isSubscribed);
                    }
                } else {
                    entries = new ArrayList();
                }
            } else if (str.startsWith("tag:")) {
                if (UserAccount.getInstance().isSubscribed()) {
                    ArrayList arrayList5 = new ArrayList();
                    arrayList5.add(str.substring(4));
                    entries = Database.getInstance().querySheetsByTags(arrayList5, GroupManager.getInstance().getUnlockedIds(), isSubscribed);
                } else {
                    entries = new ArrayList();
                }
            } else if (str.equals("muse")) {
                // The group's count mode selects the query variant and decides whether z3 stays
                // true.
                int i3 = GroupManager.getInstance().getCountFor("0");
                if (i3 != 1 && i3 != 2) {
                    z3 = false;
                }
                entries = Database.getInstance().querySheetsInGroup(i3, "0", str2, isSubscribed);
            } else if (GroupManager.getInstance().canExpand(str)) {
                entries = new ArrayList();
                z2 = false;
                z3 = false;
            } else {
                int i3 = GroupManager.getInstance().getCountFor(str);
                if (i3 != 1 && i3 != 2) {
                    z3 = false;
                }
                entries = Database.getInstance().querySheetsInGroup(i3, str, str2, isSubscribed);
            }
            // Abstracts of the first 24 sheets are loaded now, the rest on a background thread.
            int min = Math.min(24, entries.size());
            // Each abstract is computed while holding that sheet's monitor, so a concurrent editor
            // of the same sheet is not interleaved. The loop covers indices 0 to min-1.
            if (!entries.isEmpty()) {
                int max = Math.max(0, 0);
                int min2 = Math.min(min, entries.size());
                while (max < min2) {
                    Sheet sheet = (Sheet) entries.get(max);
                    if (sheet != null) {
                        synchronized (sheet) {
                            sheet.getAbstract();
                        }
                    }
                    max++;
                }
            }

            hashMap = new HashMap<>();
            // Builds a lookup map from the entries through MapCollector. It is passed to the list
            // refresher along with the list itself.
            entries.forEach(new MapCollector(hashMap));
        }

        ExecutorUtil.execute2("main", new ListRefresher(this, str, str2, actionCallback, z2, entries, z3, hashMap));

        // Lists of 24 or fewer sheets already had every abstract computed above, so no background
        // work is started.
        if (entries.size() <= 24) {
            return;
        }

        // The remaining abstracts and attachments are handled on the dedicated abstract thread.
        // The task is given this reload's revision number.
        ExecutorUtil.execute2("co.renbevio.android.sheet_abstract_thread", new androidx.activity.AttachmentAndAbstractTask(this, entries, i2, 5));
    }

    /**
     * Stores each sheet's current list position as its rank, offset by 200. The third sheet, at
     * index 2, gets rank 202. All updates run in one transaction, followed by a sync without
     * reload.
     */
    public final void saveSheetRanks(ActionCallback actionCallback) {
        ArrayList arrayList = new ArrayList(sheets.size());
        // Works on a snapshot, so changes to the sheets list during the loop do not change which
        // sheets are ranked.
        arrayList.addAll(sheets);
        Database.getInstance().beginTransaction();
        for (int i2 = 0; i2 < arrayList.size(); i2++) {
            Sheet sheet = (Sheet) arrayList.get(i2);
            sheet.position = i2 + 200;
            Database database = Database.getInstance();
            String str = sheet.guid;
            int position = sheet.position;
            DatabaseLock dbLock = database.lock;
            dbLock.lock();
            // The lock is held per row while need_sync is read and rank is written, so the read
            // and the update are not split.
            ArrayList rows = database.execute("SELECT need_sync from sheets where guid = ?", new String[]{str});

            int parseInt;
            if (!rows.isEmpty()) {
                String str2 = (String) ((ArrayList) rows.get(0)).get(0);
                if (str2 == null) {
                    str2 = "";
                }
                try {
                    // A missing row, a null value or a non-numeric value counts as 0.
                    parseInt = Integer.parseInt(str2);
                } catch (Exception e) {
                    parseInt = 0;
                }
            } else {
                parseInt = 0;
            }

            // need_sync values 2 and 3 are kept as they are. Any other value is set to 1 along
            // with the new rank.
            if (parseInt == 2 || parseInt == 3) {
                database.execute("UPDATE sheets set rank = ? where guid = ?", new String[]{String.valueOf(position), str});
            } else {
                database.execute("UPDATE sheets set rank = ?, need_sync = 1 where guid = ?", new String[]{String.valueOf(position), str});
            }
            dbLock.unlock();
        }
        Database.getInstance().endTransaction(true);
        scheduleSync(false, actionCallback);
    }

    /**
     * Creates a sheet with the given text for list id str and returns its new guid. Virtual,
     * hidden and expandable ids, "-" and "2" place it in group "0". "fav" marks it as a favorite,
     * and "tag:x" attaches tag x after it is created.
     */
    public final String saveSheetContent(String str, String str2) {
        boolean equals = "fav".equals(str);
        String str3;
        String str4;
        // str4 chooses which group item is selected afterwards. It keeps "tag:x" as it is, maps
        // tags_root and "tags:" ids to "0", and leaves other ids unchanged. Example: "tag:work"
        // gives str3 "work", str4 "tag:work", and creation in "0".
        if (str != null && str.startsWith("tag:")) {
            str3 = str.substring(4);
            str4 = str;
        } else {
            str4 = !"tags_root".equals(str) && (str == null || !str.startsWith("tags:")) ? str : "0";
            str3 = null;
        }
        String str5 = !TextUtils.isEmpty(str) && !GroupManager.getInstance().isHidden(str) && !str.equals("-") && !str.equals("all")
                && !str.equals("fav") && !str.equals("2") && !str.equals("search") && !str.equals("muse")
                && !str.equals("tags_root") && !str.startsWith("tag:") && !str.startsWith("tags:") && !GroupManager.getInstance().canExpand(str) ? str
                : "0";
        Group findItem = GroupManager.getInstance().findItem(str4);
        if (str2 == null) {
            str2 = "";
        }
        String newGuid = Database.getInstance().createSheet(str5, false, 0, "", str2, equals);
        // Selection and tagging only happen when creation returned a guid.
        if (!TextUtils.isEmpty(newGuid)) {
            changed = true;
            GroupManager.getInstance().collapseOpened();
            if (findItem != null) {
                findItem.setSelected(true);
                findItem.setSheet(newGuid);
            }
            if (str3 != null) {
                TagManager.getInstance().attachTag(str3, newGuid);
            }
        }
        return newGuid;
    }

    /**
     * Posts a sheet-changed event carrying the guid and the sheet object, but only for guids held
     * in pendingSheets.
     */
    public final void notifySheetChanged(String str, Sheet sheet) {
        if (!pendingSheets.containsKey(str)) {
            return;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("guid", str);
        hashMap.put("object", sheet);
        EventBus dispatcher = EventBus.getDefault();
        SheetEvent sheetEvent = new SheetEvent();
        sheetEvent.sheetChanged = true;
        sheetEvent.data = hashMap;
        dispatcher.post(sheetEvent);
    }

    /**
     * Takes the current list id and syncKey now, so the task uses the values from the moment of
     * the call.
     */
    public final void scheduleSync(boolean z2, ActionCallback actionCallback) {
        String listId = DownloadState.getInstance().currentGroup;
        String str = syncKey;
        // Called on the main thread, it posts SheetOpTask mode 0 to the sheet worker thread.
        // Called from any other thread, it posts mode 1 to the main executor.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ExecutorUtil.execute2("co.renbevio.android.sheet_thread", new SheetOpTask(this, z2, actionCallback, listId, str, 0));
            return;
        }
        ExecutorUtil.execute2("main", new SheetOpTask(this, z2, actionCallback, listId, str, 1));
    }

    /**
     * Resets the closed display flag on every sheet in the current list.
     */
    public final void clearChangedFlags() {
        for (int i = 0; i < sheets.size(); i++) {
            Sheet sheet = (Sheet) sheets.get(i);
            if (sheet.closed) {
                sheet.closed = false;
            }
        }
    }

    /**
     * Sorts a copy of the list and posts it to the main executor with a change map. The map holds
     * either "full" or only the non-empty diff parts. Nothing happens when no list id is current.
     */
    public final void sortSheets() {
        ArrayList arrayList = new ArrayList(sheets);
        ArrayList arrayList2 = new ArrayList(arrayList);
        if (DownloadState.getInstance().currentGroup != null) {
            String listId = DownloadState.getInstance().currentGroup;
            int countFor = GroupManager.getInstance().getCountFor(listId);
            // "all" and "search" use comparator 9. Other lists pick comparators 10 to 12 by group
            // count mode 1 to 3, and 13 for any other mode.
            if ("all".equals(listId) || "search".equals(listId)) {
                arrayList2.sort(new androidx.constraintlayout.core.utils.SortComparator(9));
            } else if (countFor == 1) {
                arrayList2.sort(new androidx.constraintlayout.core.utils.SortComparator(10));
            } else if (countFor == 2) {
                arrayList2.sort(new androidx.constraintlayout.core.utils.SortComparator(11));
            } else if (countFor == 3) {
                arrayList2.sort(new androidx.constraintlayout.core.utils.SortComparator(12));
            } else {
                arrayList2.sort(new androidx.constraintlayout.core.utils.SortComparator(13));
            }
            HashMap hashMap = new HashMap();
            HashMap diffSheetLists = diffSheetLists(arrayList, arrayList2);
            ArrayList arrayList4 = (ArrayList) diffSheetLists.get("del");
            ArrayList arrayList5 = (ArrayList) diffSheetLists.get("ins");
            ArrayList arrayList6 = (ArrayList) diffSheetLists.get("mov");
            ArrayList arrayList7 = (ArrayList) diffSheetLists.get("upd");
            if (Boolean.TRUE.equals(diffSheetLists.get("full"))) {
                hashMap.put("full", Boolean.TRUE);
            } else {
                if (arrayList4 != null && !arrayList4.isEmpty()) {
                    hashMap.put("del", arrayList4);
                }
                if (arrayList5 != null && !arrayList5.isEmpty()) {
                    hashMap.put("ins", arrayList5);
                }
                if (arrayList6 != null && !arrayList6.isEmpty()) {
                    hashMap.put("mov", arrayList6);
                }
                if (arrayList7 != null && !arrayList7.isEmpty()) {
                    hashMap.put("upd", arrayList7);
                }
            }
            ExecutorUtil.execute2("main", new ActionRunnable(this, arrayList2, hashMap, 19));
        }
    }

    public final Sheet findSheet(String str) {
        Sheet sheet;
        ConcurrentHashMap concurrentHashMap = sheetsByGuid;
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        Sheet sheet2 = (Sheet) pendingSheets.get(str);
        if (sheet2 != null) {
            return sheet2;
        }
        Sheet sheet3 = (Sheet) concurrentHashMap.get(str);
        // A cached sheet is reloaded from the database when it is unsynced but not loaded. The
        // reloaded copy keeps the closed flag and replaces the list entry at the same index.
        if (sheet3 == null || (sheet3.pendingSync && !sheet3.isLoaded())) {
            sheet = Database.getInstance().loadSheet(str);
            if (sheet != null) {
                if (sheet3 != null) {
                    sheet.closed = sheet3.closed;
                }
                concurrentHashMap.put(str, sheet);
                int index = indexOfSheet(str);
                if (index >= 0) {
                    sheets.set(index, sheet);
                }
                return sheet;
            }
        }
        // If the database returns nothing, the cached object is returned as it is, and that may be
        // null.
        sheet = sheet3;
        return sheet;
    }

    /**
     * Moves the given sheets to group "1" in reverse order, in one transaction, skipping sheets
     * whose title is "1". It then marks the store changed and schedules a sync that reloads.
     */
    public final void saveSheetOrder(ArrayList arrayList, ActionCallback actionCallback) {
        ArrayList arrayList2 = new ArrayList(arrayList);
        Collections.reverse(arrayList2);
        ArrayList arrayList3 = new ArrayList();
        Database.getInstance().beginTransaction();
        for (int i = 0; i < arrayList2.size(); i++) {
            Sheet sheet = (Sheet) arrayList2.get(i);
            if (!sheet.title.equals("1")) {
                // Unsynced sheets without content are deleted instead of moved.
                if (sheet.pendingSync && (sheet.getContent() == null || sheet.getContent().length() == 0)) {
                    arrayList3.add(sheet.guid);
                } else {
                    Database.getInstance().moveSheet(sheet.guid, "1", sheet.title, sheet.position);
                }
            }
        }
        if (arrayList3.size() > 0) {
            // The delete runs after all moves, inside the same transaction, so it commits together
            // with them.
            Database.getInstance().deleteSheets(arrayList3);
        }
        Database.getInstance().endTransaction(true);
        changed = true;
        scheduleSync(true, actionCallback);
    }
}
