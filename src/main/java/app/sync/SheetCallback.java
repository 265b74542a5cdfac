/*
 * Handles server responses to sheet and tag sync requests, and item picks in a sheet popup menu.
 * The kind field chooses the onResponse branch. The four generic fields are cast to different
 * types for each role: SyncScheduler, SheetKey, tag-id HashMap and guid String for sync responses
 * and handleAck, and SheetFragment, label list, anchor View and popup for menu picks. Each sync
 * path first checks isCurrentSession with the key's generation and userId. It drops stale results
 * without releasing. Otherwise it ends with releaseDirectory or releaseUpload, except for the 400
 * download path, which leaves the release to SyncCallback.
 */
package app.sync;

import android.util.Log;
import android.view.View;

import app.api.ApiClient;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.TagManager;
import app.ui.ActionRunnable;
import app.ui.BackgroundTask;
import app.ui2.GroupPopupMenu;
import app.ui2.ItemSelectListener;
import app.ui2.SheetFragment;

import co.renbevio.android.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class SheetCallback implements ResponseCallback, ItemSelectListener {
    /**
     * Chooses the onResponse branch. Kinds 0 and 1 have their own cases, and any other value takes
     * the default case, including the 3 set by the four-argument constructor.
     */
    public final int kind;

    /**
     * The owner, source, data and extra slots are untyped so one object can serve both roles. Each
     * caller must pass the types its branch casts to, or the cast throws ClassCastException.
     */
    public final Object owner;

    public final Object source;

    public final Object data;

    public final Object extra;

    public SheetCallback(Object owner, Object source, Object data, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.source = source;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public void onResponse(boolean success, int code, JSONObject response) {
        switch (this.kind) {
            case 0: {
                SyncScheduler syncScheduler = ((SyncScheduler) this.owner);
                SheetKey key = ((SheetKey) this.source);
                HashMap tagIds = ((HashMap) this.data);
                String guid = ((String) this.extra);
                // A response for a session that is no longer current is dropped without any
                // release call.
                if (syncScheduler.isCurrentSession(key.generation, key.userId)) {
                    // A 409 or 422 counts as handled even though the request failed, so the shared
                    // release below reports true for them.
                    boolean handled = success || code == 409 || code == 422;
                    if (success) {
                        HashMap map = SyncScheduler.toMap(response);
                        // A parsable body whose TagSyncTask is accepted leads to a tag refresh. A
                        // null map or a rejected task releases with false and returns early,
                        // skipping the shared release.
                        if (map != null && syncScheduler.runIfActive(key, new TagSyncTask(map, tagIds, 1))) {
                            TagManager.getInstance().refreshTagsAsync(true);
                        } else {
                            syncScheduler.releaseDirectory(key, false);
                            return;
                        }
                    } else {
                        // A 409 resets lastPullTime to 0. A 422 queues SyncTask kind 10, refreshes
                        // tags and resets lastMetadataSyncTime. Any other failure code only
                        // releases with false.
                        if (code == 409) {
                            syncScheduler.lastPullTime = 0;
                        } else if (code == 422) {
                            syncScheduler.runIfActive(key, new SyncTask(guid, 10));
                            TagManager.getInstance().refreshTagsAsync(true);
                            syncScheduler.lastMetadataSyncTime = 0;
                        }
                    }
                    syncScheduler.releaseDirectory(key, handled);
                    return;
                }
                break;
            }
            case 1: {
                SyncScheduler syncScheduler = ((SyncScheduler) this.owner);
                SheetKey key = ((SheetKey) this.source);
                HashMap tagIds = ((HashMap) this.data);
                String guid = ((String) this.extra);
                if (syncScheduler.isCurrentSession(key.generation, key.userId)) {
                    // Here handled covers success alone. The codes 404, 409 and 422 are added at
                    // the release call below, so a failed 400 releases with false.
                    boolean handled = success;
                    if (success) {
                        HashMap map = SyncScheduler.toMap(response);
                        if (map != null && syncScheduler.runIfActive(key, new TagSyncTask(map, tagIds, 0))) {
                            TagManager.getInstance().refreshTagsAsync(true);
                        } else {
                            syncScheduler.releaseDirectory(key, false);
                            return;
                        }
                    } else {
                        if (code == 400) {
                            HashMap map = SyncScheduler.toMap(response);
                            // A 400 body that carries a usn key is passed to TagSyncRunnable.
                            // Without one, lastPullTime is reset so the next pull is not held back
                            // by the old time.
                            if (map != null && map.containsKey("usn")) {
                                syncScheduler.runIfActive(key, new TagSyncRunnable(map, guid, 0));
                            } else {
                                syncScheduler.lastPullTime = 0;
                            }
                        } else if (code == 404) {
                            syncScheduler.runIfActive(key, new SyncTask(guid, 6));
                            TagManager.getInstance().refreshTagsAsync(true);
                            syncScheduler.lastPullTime = 0;
                        } else if (code == 409 || code == 422) {
                            syncScheduler.runIfActive(key, new TagSyncRunnable(guid, tagIds));
                            syncScheduler.lastPullTime = 0;
                        }
                    }
                    // For example, a 409 queues TagSyncRunnable with the guid and tag ids, resets
                    // lastPullTime and releases with true. A 500 does nothing but release with
                    // false.
                    syncScheduler.releaseDirectory(key, handled || code == 404 || code == 409 || code == 422);
                    return;
                }
                break;
            }
            default: {
                SyncScheduler syncScheduler = ((SyncScheduler) this.owner);
                SheetKey key = ((SheetKey) this.source);
                HashMap tagIds = ((HashMap) this.data);
                String guid = ((String) this.extra);
                if (syncScheduler.isCurrentSession(key.generation, key.userId)) {
                    if (success) {
                        // mergeTagIds combines the parsed body with the stored tag ids. A null
                        // result or a rejected PreferenceTask releases with false and skips the
                        // follow-up SyncTask.
                        HashMap map = SyncScheduler.mergeTagIds(SyncScheduler.toMap(response), tagIds);
                        if (map == null || !syncScheduler.runIfActive(key, new PreferenceTask(map, 0))) {
                            syncScheduler.releaseDirectory(key, false);
                            return;
                        }
                        ExecutorUtil.execute2("main", new SyncTask(guid, 0));
                        syncScheduler.releaseDirectory(key, true);
                    } else if (code == 400 && response != null) {
                        // A 400 with a body starts an article download with the key's userId and
                        // token. No release happens here, because the SyncCallback given to
                        // downloadArticle calls releaseDirectory in its own handlers.
                        ApiClient.getInstance().downloadArticle(guid, true, key.userId, key.token, new SyncCallback(syncScheduler, key, guid));
                    } else if (code == 404) {
                        // A 404 queues SyncTask kind 4 and resets lastMetadataSyncTime. It then
                        // posts SyncTask kind 0 to main and releases with true, the same as a
                        // successful apply.
                        syncScheduler.runIfActive(key, new SyncTask(guid, 4));
                        syncScheduler.lastMetadataSyncTime = 0;
                        ExecutorUtil.execute2("main", new SyncTask(guid, 0));
                        syncScheduler.releaseDirectory(key, true);
                    } else {
                        // Only a 422 resets lastPullTime. Any other failure, including a 400 with
                        // a null body, just releases with false.
                        if (code == 422) {
                            syncScheduler.lastPullTime = 0;
                        }
                        syncScheduler.releaseDirectory(key, false);
                    }
                    return;
                }
                break;
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        // In the menu role the fields hold the fragment, the menu's label list, the anchor View
        // for the export menu and the popup to close.
        SheetFragment sheetFragment = ((SheetFragment) this.owner);
        ArrayList items = ((ArrayList) this.source);
        View anchor = ((View) this.data);
        GroupPopupMenu popupMenu = ((GroupPopupMenu) this.extra);
        // Handlers get a copy of the fragment's current sheet list rather than the list itself.
        ArrayList sheets = new ArrayList(SheetFragment.getSheets());
        // The position must be a valid index into items. The action is chosen by comparing the
        // label text, not by the position.
        String item = (String) items.get(position);
        // Labels are compared with localized strings. A label that matches none of them falls
        // through to the dismiss with no action.
        if (sheetFragment.getString(R.string.move_sheet).equals(item)) {
            sheetFragment.showGroupSelector(sheets);
        } else if (sheetFragment.getString(R.string.reveal_in_folder).equals(item)) {
            sheetFragment.switchToSheet(sheets);
        } else if (sheetFragment.getString(R.string.export).equals(item)) {
            sheetFragment.showExportMenu(anchor);
        } else if (sheetFragment.getString(R.string.del_sheet).equals(item)) {
            sheetFragment.moveSheets(sheets);
        } else if (sheetFragment.getString(R.string.menu_unfav).equals(item)) {
            sheetFragment.addToFavorites(sheets);
        } else if (sheetFragment.getString(R.string.menu_fav).equals(item)) {
            sheetFragment.addToFavoritesAndPin(sheets);
        } else if (sheetFragment.getString(R.string.menu_unpin).equals(item)) {
            sheetFragment.unpinSheets(sheets);
        } else if (sheetFragment.getString(R.string.menu_pin).equals(item)) {
            sheetFragment.pinSheets(sheets);
        } else if (sheetFragment.getString(R.string.sheet_shortcut_pin).equals(item)) {
            sheetFragment.addShortcut(sheets);
        } else if (sheetFragment.getString(R.string.sheet_quick_menu_add).equals(item)) {
            sheetFragment.addQuickMenu(sheets);
        } else if (sheetFragment.getString(R.string.sheet_quick_menu_remove).equals(item)) {
            // Removal from the quick menu acts only when the list holds exactly one sheet. It then
            // removes that sheet's guid from SheetShortcuts, and with zero or several sheets it
            // does nothing.
            if (sheets.size() == 1) {
                SheetShortcuts.getInstance().removeShortcut(sheetFragment.requireContext(), ((Sheet) sheets.get(0)).guid);
            }
        } else if (sheetFragment.getString(R.string.duplicate_sheet).equals(item)) {
            sheetFragment.duplicateSheet(sheets);
        } else if (sheetFragment.getString(R.string.tag_add).equals(item)) {
            sheetFragment.showTagDialog(sheets);
        } else if (sheetFragment.getString(R.string.tag_clear_all).equals(item)) {
            sheetFragment.clearTags(sheets);
        }
        // The popup is dismissed after every pick, whether or not a label matched.
        popupMenu.dismiss();
    }

    /**
     * Puts tagIds in data and guid in extra, the slots the handlers cast them from. It uses kind
     * 3, so onResponse takes the default branch.
     */
    public SheetCallback(SyncScheduler syncScheduler, SheetKey key, String guid, HashMap tagIds) {
        this(syncScheduler, key, tagIds, guid, 3);
    }

    /**
     * Applies a server acknowledgement for a new sheet. Once the session check passes, each path
     * ends in releaseUpload through the finally block.
     */
    public void handleAck(boolean success, boolean partial, boolean conflict, HashMap response) {
        SyncScheduler syncScheduler = ((SyncScheduler) this.owner);
        SheetKey key = ((SheetKey) this.source);
        String guid = ((String) this.extra);
        HashMap tagIds = ((HashMap) this.data);
        // The session values are kept so they can be checked again after the background task has
        // run.
        long sessionId = key.generation;
        String accountId = key.userId;
        if (!syncScheduler.isCurrentSession(sessionId, accountId)) {
            return;
        }
        boolean handled = false;
        try {
            // The acknowledgement only applies when it names this sheet and carries valid sequence numbers
            boolean acknowledged = false;
            // Example: a local_id equal to guid, a content_usn of "5" and a usn of "12" give
            // acknowledged true. A missing or negative content_usn leaves usn unread and
            // acknowledged false, since parseInt on null throws and leaves -1.
            if (success && response != null && guid != null && guid.equals(response.get("local_id"))) {
                int usn = -1;
                int contentUsn = -1;
                String text = (String) response.get("content_usn");
                try {
                    contentUsn = Integer.parseInt(text);
                } catch (Exception ignored) {
                }
                if (contentUsn >= 0) {
                    text = (String) response.get("usn");
                    try {
                        usn = Integer.parseInt(text);
                    } catch (Exception ignored) {
                    }
                    acknowledged = usn >= 0;
                }
            }
            if (acknowledged) {
                HashMap merged = SyncScheduler.mergeTagIds(response, tagIds);
                CallbackResult callbackResult = new CallbackResult();
                // The one-element array lets the BackgroundTask report back whether it applied the
                // merged values.
                final boolean[] applied = { false };
                if (syncScheduler.runIfActive(key, new BackgroundTask(applied, merged, tagIds, callbackResult, 5))) {
                    // The applied flag and the session are both checked again, because the session
                    // may have changed while the task ran.
                    if (applied[0] && syncScheduler.isCurrentSession(sessionId, accountId)) {
                        String text = (String) merged.get("content_usn");
                        // An unparsable content_usn writes 0 to wordCount.
                        int contentUsn = 0;
                        try {
                            contentUsn = Integer.parseInt(text);
                        } catch (Exception ignored) {
                        }
                        SheetStore store = SheetStore.getInstance();
                        Sheet sheet = (Sheet) store.sheetsByGuid.get(guid);
                        if (sheet != null) {
                            sheet.wordCount = contentUsn;
                        }
                        Sheet pendingSheet = (Sheet) store.pendingSheets.get(guid);
                        // The pending sheet is written only when it is a different object from the
                        // stored one, so the same sheet is not updated twice.
                        if (pendingSheet != null && pendingSheet != sheet) {
                            pendingSheet.wordCount = contentUsn;
                        }
                    }
                    // A true callbackResult.value set by the task asks for a follow-up sync, but
                    // only while the session is still current.
                    if (callbackResult.value && syncScheduler.isCurrentSession(sessionId, accountId)) {
                        SheetStore.getInstance().scheduleSync(false, null);
                    }
                }
            } else if (conflict) {
                // A conflict queues SyncTask kind 11. Only if that task is accepted does it post
                // ActionRunnable kind 9 to main. Handled stays false.
                if (syncScheduler.runIfActive(key, new SyncTask(guid, 11))) {
                    ExecutorUtil.execute2("main", new ActionRunnable(syncScheduler, key, guid, 9));
                }
            } else {
                // Any other outcome queues SyncTask kind 12, and it counts as handled only if
                // runIfActive accepts the task.
                if (syncScheduler.runIfActive(key, new SyncTask(guid, 12))) {
                    handled = true;
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException in the steps above, such as a ClassCastException from a
            // non-String field, is logged and treated as handled.
            handled = true;
            Log.e("wm_APIScheduler", "Failed to apply new-sheet acknowledgement", e);
        } finally {
            // Runs on every path past the session check, including early returns and caught
            // exceptions.
            syncScheduler.releaseUpload(key, handled, true);
        }
    }
}
