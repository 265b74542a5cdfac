/*
 * Keeps the process-wide tag list and applies tag edits to the database. Each edit writes through
 * Database; notifyTagsChanged then reloads the list from the tags table, posts a TagsChangedEvent
 * and clears the scheduler's metadata sync time. Edits that touch sheets also post a
 * SheetChangedEvent for each sheet. The tags field is swapped whole for a new unmodifiable list,
 * so readers take it once and iterate that snapshot. Removing a sheet-tag link is written as
 * need_sync = -1 rather than a delete, and reads filter on need_sync >= 0.
 */
package app.editor2;

import app.events.SheetChangedEvent;
import app.events.TagsChangedEvent;
import app.mindmap.layout.ActionTask;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.SyncScheduler;
import app.ui.SheetViewCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.greenrobot.eventbus.EventBus;
import app.sync.DatabaseLock;

public final class TagManager {
    /**
     * The palette is in uppercase, the form normalizeColor returns, so pickUnusedColor can compare
     * it with uppercased tag colours.
     */
    public static final List<String> defaultColors = Collections.unmodifiableList(Arrays.asList(
            "#FF3B30", "#FF9500", "#FFCC00", "#34C759", "#00C7BE",
            "#007AFF", "#5856D6", "#AF52DE", "#FF2D55", "#8E8E93"));
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * manager.
     */
    public static volatile TagManager instance;
    /**
     * Replaced as a whole by loadTags and never changed in place; volatile makes each new list
     * visible to other threads.
     */
    public volatile List<Tag> tags;
    /**
     * A sheet cannot be tagged if its guid begins with "ext:" or "introduction", or if it is in
     * the database's excluded set. A null guid is treated as "".
     */
    public static boolean canTag(String guid) {
        String g = (guid != null ? guid : "");
        if (g.startsWith("ext:") || g.startsWith("introduction")) {
            return false;
        }
        if (Database.getInstance().getExcludedSheetGuids().contains(g)) {
            return false;
        }
        return true;
    }
    /**
     * Trims and uppercases, then returns the result only if it is "#" plus six hex digits, else
     * null. Example: " #ff3b30 " gives "#FF3B30".
     */
    public static String normalizeColor(String raw) {
        String v = (raw != null ? raw : "").trim().toUpperCase(Locale.ROOT);
        if (!v.matches("^#[0-9A-F]{6}$")) return null;
        return v;
    }
    /**
     * Trims and collapses each run of whitespace to one space, then cuts to 50 code points so a
     * surrogate pair is never split. Example: a 60-emoji title keeps its first 50 emoji.
     */
    public static String truncateTitle(String raw) {
        String v = (raw != null ? raw : "").trim().replaceAll("\\s+", " ");
        int max = 50;
        int len = v.codePointCount(0, v.length());
        if (len <= max) return v;
        int end = v.offsetByCodePoints(0, max);
        return v.substring(0, end);
    }
    /**
     * loadTags fills the list before instance is assigned, so no caller sees the empty placeholder
     * list.
     */
    public static TagManager getInstance() {
        if (instance == null) {
            synchronized (TagManager.class) {
                if (instance == null) {
                    TagManager manager = new TagManager();
                    manager.tags = Collections.emptyList();
                    manager.loadTags();
                    instance = manager;
                }
            }
        }
        return instance;
    }
    // 0: no sheet has the tag, 1: some sheets have it, 2: all sheets have it
    public static int getSelectionState(String tagGuid, ArrayList<String> sheetGuids) {
        if (sheetGuids == null || sheetGuids.isEmpty()) return 0;
        int count = 0;
        for (String sheetGuid : sheetGuids) {
            if (Database.getInstance().getTagGuids(sheetGuid).contains(tagGuid)) {
                count++;
            }
        }
        if (count == 0) return 0;
        if (count == sheetGuids.size()) return 2;
        return 1;
    }
    public final void attachTag(String tagGuid, String sheetGuid) {
        // Unknown tags and sheets rejected by canTag are ignored. A sheet already holding 50 tags
        // takes no new tag, though re-adding a tag it already has still goes through.
        if (findTag(tagGuid) == null) return;
        if (!canTag(sheetGuid)) return;
        ArrayList<String> attached = Database.getInstance().getTagGuids(sheetGuid);
        if (!attached.contains(tagGuid) && Database.getInstance().getTagCount(sheetGuid) >= 50) {
            return;
        }
        Database.getInstance().addSheetTag(tagGuid, sheetGuid);
        EventBus.getDefault().post(new SheetChangedEvent(sheetGuid));
        notifyTagsChanged();
    }
    /**
     * With tagged true, the tag is added to each allowed sheet under the same 50-tag limit; with
     * tagged false, existing links are marked removed. All writes share one transaction, and ok
     * reaches endTransaction as true only when the loop finishes without throwing. Events are then
     * posted for every listed sheet, including sheets that were skipped.
     */
    public final void setTagOnSheets(String tagGuid, List<String> sheetGuids, boolean tagged) {
        if (sheetGuids == null || sheetGuids.isEmpty()) return;
        // Removal runs even when the tag is unknown; only adding requires the tag to exist.
        if (tagged && findTag(tagGuid) == null) return;
        Database.getInstance().beginTransaction();
        boolean ok = false;
        try {
            final int guidsCount = sheetGuids.size();
            for (int i = 0; i < guidsCount; i++) {
                String sheetGuid = sheetGuids.get(i);
                if (!canTag(sheetGuid)) continue;
                if (tagged) {
                    ArrayList<String> attached = Database.getInstance().getTagGuids(sheetGuid);
                    if (!attached.contains(tagGuid) && Database.getInstance().getTagCount(sheetGuid) >= 50) continue;
                    Database.getInstance().addSheetTag(tagGuid, sheetGuid);
                } else {
                    // Mark the link as removed so that sync deletes it
                    Database db = Database.getInstance();
                    DatabaseLock lock = db.lock;
                    // The database lock is held around each raw execSql, as loadTags does around
                    // its query.
                    lock.lock();
                    try {
                        db.execSql("UPDATE sheet_tags set need_sync = -1 where sheet_guid = ? and tag_guid = ?",
                                new String[]{sheetGuid, tagGuid});
                    } finally {
                        lock.unlock();
                    }
                }
            }
            ok = true;
        } finally {
            Database.getInstance().endTransaction(ok);
        }
        final int notifyCount = sheetGuids.size();
        for (int i = 0; i < notifyCount; i++) {
            String sheetGuid = sheetGuids.get(i);
            EventBus.getDefault().post(new SheetChangedEvent(sheetGuid));
        }
        notifyTagsChanged();
    }
    /**
     * Marks every live tag link of each taggable sheet as removed, all inside one transaction. It
     * then posts events and, when a callback is given, refreshes that callback's fragment adapter.
     * The need_sync >= 0 condition leaves links that are already removed untouched.
     */
    public final void markSheetsForSync(ArrayList<Sheet> sheets, SheetViewCallback callback) {
        Database.getInstance().beginTransaction();
        boolean ok = false;
        try {
            for (Sheet sheet : sheets) {
                if (canTag(sheet.guid)) {
                    Database db = Database.getInstance();
                    DatabaseLock lock = db.lock;
                    lock.lock();
                    try {
                        db.execSql("UPDATE sheet_tags set need_sync = -1 where sheet_guid = ? and need_sync >= 0",
                                new String[]{sheet.guid});
                    } finally {
                        lock.unlock();
                    }
                }
            }
            ok = true;
        } finally {
            Database.getInstance().endTransaction(ok);
        }
        for (Sheet sheet : sheets) {
            EventBus.getDefault().post(new SheetChangedEvent(sheet.guid));
        }
        notifyTagsChanged();
        if (callback != null) {
            callback.fragment.adapter.refresh();
        }
    }
    /**
     * If any given tag has its "sel_tag:" flag set, open groups are collapsed, tag selections are
     * cleared and a value is stored under "sel_tags_root". The break makes this happen at most
     * once. The tags are then removed through removeTags and the list is reloaded.
     */
    public final void selectTags(ArrayList<String> tagGuids) {
        for (String guid : tagGuids) {
            if (!Database.getInstance().getFlag("sel_tag:" + guid)) continue;
            GroupManager.getInstance().collapseOpened();
            GroupManager.getInstance();
            GroupManager.clearTagSelections();
            Database.getInstance().putValue("1", "sel_tags_root");
            break;
        }
        ArrayList<String> list = new ArrayList<String>(tagGuids);
        Database.getInstance().removeTags(list);
        notifyTagsChanged();
    }
    /**
     * Merges the given tags into the one on the most sheets (the earlier one on a tie): its tag
     * is put on every sheet of the others, then the others are deleted. Fewer than two known
     * tags do nothing.
     */
    public final void mergeTags(java.util.Collection<String> tagGuids) {
        ArrayList<Tag> merged = new ArrayList<Tag>();
        for (Tag tag : getTags()) {
            if (tagGuids.contains(tag.guid)) {
                merged.add(tag);
            }
        }
        if (merged.size() < 2) return;
        // Starts from the first match in list order. The loop switches only on a strictly greater
        // count, so a tie keeps the earlier tag.
        Tag target = merged.get(0);
        int most = target.getSheetCount();
        for (Tag tag : merged) {
            int count = tag.getSheetCount();
            if (count > most) {
                most = count;
                target = tag;
            }
        }
        ArrayList<String> removed = new ArrayList<String>();
        for (Tag tag : merged) {
            if (tag == target) continue;
            ArrayList<String> sheetGuids = new ArrayList<String>();
            // Only live links are read. Sheets move to the target through setTagOnSheets, which
            // applies canTag and the 50-tag limit, so a sheet that fails either check can end up
            // without the target tag once its old tag is removed.
            ArrayList rows = Database.getInstance().query("SELECT sheet_guid FROM sheet_tags WHERE tag_guid = ? AND need_sync >= 0", new String[]{tag.guid});
            for (Object row : rows) {
                sheetGuids.add((String) ((ArrayList) row).get(0));
            }
            setTagOnSheets(target.guid, sheetGuids, true);
            removed.add(tag.guid);
        }
        // The tags merged into the target are deleted through selectTags.
        selectTags(removed);
    }
    /**
     * Scans one snapshot of tags linearly. A null guid finds nothing, because equals(null) is
     * false.
     */
    public final Tag findTag(String guid) {
        List<Tag> tagsSnapshot = this.tags;
        for (Tag tag : tagsSnapshot) {
            if (tag.guid.equals(guid)) {
                return tag;
            }
        }
        return null;
    }
    /**
     * Returns a copy, so callers can sort or change it without touching the shared list.
     */
    public final ArrayList<Tag> getTags() {
        return new ArrayList<Tag>(this.tags);
    }
    /**
     * Guids with no loaded tag, for example tags already marked removed, are skipped.
     */
    public final ArrayList<Tag> getTagsForSheet(String sheetGuid) {
        ArrayList<Tag> result = new ArrayList<Tag>();
        ArrayList<String> guids = Database.getInstance().getTagGuids(sheetGuid);
        for (String guid : guids) {
            Tag tag = findTag(guid);
            if (tag != null) {
                result.add(tag);
            }
        }
        return result;
    }
    /**
     * Reads live tags under the database lock, ordered by rank, then create time, then guid. A
     * null title or colour becomes "", and an unparsable rank becomes 0. The list is built in full
     * before it is assigned, so readers never see a partial list.
     */
    public final void loadTags() {
        List<Tag> loaded = new ArrayList<Tag>();
        Database db = Database.getInstance();
        DatabaseLock lock = db.lock;
        lock.lock();
        try {
            String sql = "SELECT guid, title, color, rank, usn, create_time FROM tags where need_sync >= 0 order by rank, create_time, guid";
            ArrayList<ArrayList<String>> rows = db.query(sql, null);
            final int rowCount = rows.size();
            for (int i = 0; i < rowCount; i++) {
                ArrayList<String> row = rows.get(i);
                String loadedGuid = row.get(0);
                String loadedTitle = row.get(1);
                if (loadedTitle == null) loadedTitle = "";
                String loadedColor = row.get(2);
                if (loadedColor == null) loadedColor = "";
                int r;
                try {
                    r = Integer.parseInt(row.get(3));
                } catch (Exception e) {
                    r = 0;
                }
                // The usn column is parsed but not kept
                int u;
                try {
                    u = Integer.parseInt(row.get(4));
                } catch (Exception e) {
                    u = 0;
                }
                long createTimeMs = Database.parseTime(row.get(5));
                Date created = new Date(createTimeMs);
                loaded.add(new Tag(loadedGuid, loadedTitle, loadedColor, r, created));
            }
        } finally {
            lock.unlock();
        }
        this.tags = Collections.unmodifiableList(new ArrayList<Tag>(loaded));
    }
    /**
     * Returns the first default colour that no tag uses, comparing case-insensitively. When all
     * ten are taken, it cycles by tag count: 13 tags give index 3, "#34C759".
     */
    public final String pickUnusedColor() {
        HashSet<String> existing = new HashSet<String>();
        for (Tag tag : this.tags) {
            existing.add(tag.color.toUpperCase(Locale.ROOT));
        }
        for (String c : defaultColors) {
            if (!existing.contains(c)) {
                return c;
            }
        }
        return defaultColors.get(this.tags.size() % defaultColors.size());
    }
    /**
     * The list is reloaded before the event is posted, so handlers that call getTags already see
     * the new tags.
     */
    public final void notifyTagsChanged() {
        loadTags();
        EventBus.getDefault().post(new TagsChangedEvent());
        SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
    }
    /**
     * Hands an ActionTask, built from this manager and the flag, to ExecutorUtil.execute2 under
     * the named thread key.
     */
    public final void refreshTagsAsync(boolean isPull) {
        ExecutorUtil.execute2("com.example.app.tag_thread", new ActionTask(this, isPull));
    }

    /**
     * Dragged guids that exist move to the front in the given order; unknown or repeated ones are
     * dropped, and the rest keep their current order. An unchanged order writes nothing. Example:
     * current [A,B,C] with dragged [C,X,A] gives [C,A,B].
     */
    public final void reorderTags(ArrayList<String> draggedGuids) {
        ArrayList<String> currentGuids = new ArrayList<String>();
        ArrayList<Tag> currentTags = getTags();
        final int currentTagCount = currentTags.size();
        for (int i = 0; i < currentTagCount; i++) {
            Tag tag = currentTags.get(i);
            currentGuids.add(tag.guid);
        }
        Set<String> remainingSet = new LinkedHashSet<String>(currentGuids);
        ArrayList<String> ordered = new ArrayList<String>();
        for (String dg : draggedGuids) {
            if (remainingSet.remove(dg)) {
                ordered.add(dg);
            }
        }
        ordered.addAll(remainingSet);
        if (ordered.equals(currentGuids)) {
            return;
        }
        Database.getInstance().beginTransaction();
        boolean ok = false;
        try {
            final int orderedCount = ordered.size();
            // Ranks are rewritten densely from 0 for every tag, all in one transaction.
            for (int rank = 0; rank < orderedCount; rank++) {
                String guid = ordered.get(rank);
                Database.getInstance().setTagRank(rank, guid);
            }
            ok = true;
        } finally {
            Database.getInstance().endTransaction(ok);
        }
        notifyTagsChanged();
    }
}
