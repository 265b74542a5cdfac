/*
 * Keeps the in-memory folder tree behind the group list and the changes made to it. rebuildTree
 * reads group rows, selection flags and tags from Database and builds built-in entries plus user
 * groups into tree and itemsById. It then hands the flattened list to a SheetUpdateTask. flatten
 * turns tree into the depth-first items list, and computeDiff compares two such lists as row
 * indexes. While the account is subscribed, a pinned group's children stay out of the tree unless
 * its guid is in the expanded set. addGroup, moveGroup, reparent and removeGroups write through
 * Database or Group and then run callbacks or queued tasks, and EventBus events schedule rebuilds
 * on worker threads.
 */
package app.editor2;

import android.os.Handler;
import android.text.TextUtils;

import app.mindmap.layout.ActionTask;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExportRunnable;
import app.sync.ExecutorUtil;
import app.sync.SheetShortcuts;
import app.sync.SyncCallback2;
import app.sync.UserAccount;
import app.ui.BackgroundTask;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;


import app.events.ConfigEvent;
import app.events.ExportEvent;
import app.events.TagsChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.sync.DatabaseLock;

/**
 * The shared instance comes from getInstance, and the constructor subscribes it to the default
 * EventBus, so it receives events from its creation onward.
 */
public final class GroupManager {
    /**
     * Set by getInstance on its first call; later calls return this same object.
     */
    public static GroupManager instance;

    /**
     * Depth-first flattened view of tree, where each entry's cachedIndex holds its depth.
     * setExpanded and applyTreeChanges replace its contents, and getItemAt, nextRank, moveGroup
     * and swapTags index into it.
     */
    public final ArrayList<Group> items = new ArrayList<>();
    /**
     * Root entries in display order, replaced as a whole near the end of rebuildTree; flatten
     * walks it to produce items.
     */
    public final ArrayList tree = new ArrayList();
    /**
     * Subset of items without built-in entries, hidden groups and tags, refilled by
     * buildVisibleList and read by getVisibleAt.
     */
    public final ArrayList visibleItems = new ArrayList();
    /**
     * Maps guid to Group; isHidden counts a guid as hidden only when it maps to a non-null Group.
     */
    public final HashMap hiddenIds = new HashMap();
    /**
     * Guid lookup for every indexed entry, including built-ins and tag children. rebuildTree
     * assigns a freshly built map rather than editing this one, so a reader sees either the whole
     * old map or the whole new one.
     */
    public volatile HashMap itemsById = new HashMap();
    /**
     * Guids of pinned groups that were opened; while subscribed, a pinned group's children are
     * attached only when its guid is here. rebuildTree removes ids that no longer resolve to a
     * pinned group.
     */
    public final HashSet expandedIds = new HashSet();
    /**
     * Grows in setExpanded and serves as the unlocked set for both sides of the diff in
     * applyTreeChanges; reset empties it.
     */
    public final HashSet visitedIds = new HashSet();
    /**
     * Subscription state captured by reset and setExpanded; applyTreeChanges passes it to
     * isStillLocked.
     */
    public boolean premium;
    /**
     * rebuildTree forces the muse selection from the launch folder setting only while this is
     * true.
     */
    public boolean loaded;
    public boolean pending;

    /**
     * Empties the lists and maps but leaves expandedIds and visibleItems untouched, then re-reads
     * the subscription state.
     */
    public final void reset() {
        this.items.clear();
        this.tree.clear();
        this.hiddenIds.clear();
        this.itemsById.clear();
        this.visitedIds.clear();
        this.premium = UserAccount.getInstance().isSubscribed();
        this.loaded = true;
    }

    /**
     * Compares the old and the new flattened lists and returns the indexes of
     * inserted, deleted, moved and updated rows, or null when rows were reordered.
     */
    public static HashMap computeDiff(ArrayList oldItems, ArrayList newItems, HashSet oldUnlocked, HashSet newUnlocked, HashSet oldHidden, HashSet newHidden, boolean oldPremium, boolean newPremium) {
        // Each result list holds positions: deleted points into oldItems, while inserted and
        // updated point into newItems.
        ArrayList inserted = new ArrayList();
        ArrayList deleted = new ArrayList();
        ArrayList moved = new ArrayList();
        ArrayList updated = new ArrayList();
        HashMap oldIndexes = new HashMap();
        // Collecting the new guids first lets the deletion pass test each old row with one set
        // lookup.
        HashSet newGuids = new HashSet();
        Iterator it = newItems.iterator();
        while (it.hasNext()) {
            Group group = (Group) it.next();
            if (group != null) {
                newGuids.add(group.getGuid());
            }
        }
        for (int i = 0; i < oldItems.size(); i++) {
            Group oldGroup = (Group) oldItems.get(i);
            if (oldGroup != null) {
                // If a guid occurs twice in oldItems, the later index is the one kept.
                oldIndexes.put(oldGroup.getGuid(), Integer.valueOf(i));
                if (!newGuids.contains(oldGroup.getGuid())) {
                    deleted.add(Integer.valueOf(i));
                }
            }
        }
        // Matched rows must keep increasing old positions. Old [A, B, C] against new [A, C, D]
        // gives del [1] for B; A matches old 0, C matches old 2, and D gives ins [2]. New [B, A]
        // against old [A, B] returns null, because A's old index 0 is below B's 1.
        int lastIndex = -1;
        for (int i2 = 0; i2 < newItems.size(); i2++) {
            Group newGroup = (Group) newItems.get(i2);
            if (newGroup != null) {
                Integer num = (Integer) oldIndexes.get(newGroup.getGuid());
                if (num == null) {
                    inserted.add(Integer.valueOf(i2));
                } else if (num.intValue() < lastIndex) {
                    return null;
                } else {
                    lastIndex = num.intValue();
                    Group oldGroup = (Group) oldItems.get(lastIndex);
                    if (oldGroup != null) {
                        boolean oldHasChildren = oldGroup.children != null && !oldGroup.children.isEmpty();
                        boolean newHasChildren = newGroup.children != null && !newGroup.children.isEmpty();
                        // A matched row counts as updated when its locked state differs under the
                        // respective sets and premium flags, or when any shown property differs:
                        // having children, pinned, expanded, selected, depth, sortIndex, title or
                        // icon key.
                        if (isStillLocked(oldGroup, oldUnlocked, oldHidden, oldPremium) != isStillLocked(newGroup, newUnlocked, newHidden, newPremium)
                                || !(oldHasChildren == newHasChildren && oldGroup.pinned == newGroup.pinned && oldGroup.expanded == newGroup.expanded && oldGroup.selected == newGroup.selected && oldGroup.cachedIndex == newGroup.cachedIndex && oldGroup.sortIndex == newGroup.sortIndex && TextUtils.equals(oldGroup.getDisplayTitle(), newGroup.getDisplayTitle()) && TextUtils.equals(oldGroup.getIconKey(), newGroup.getIconKey()))) {
                            updated.add(Integer.valueOf(i2));
                        }
                    }
                }
            }
        }
        // The consumer reads the lists by the keys "ins", "del", "mov" and "upd".
        HashMap hashMap = new HashMap();
        hashMap.put("ins", inserted);
        hashMap.put("del", deleted);
        hashMap.put("mov", moved);
        hashMap.put("upd", updated);
        return hashMap;
    }

    /**
     * Creates the instance lazily on first use.
     */
    public static GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    /**
     * reset fills premium and loaded before the instance is registered so that its three onEvent
     * methods receive posts.
     */
    public GroupManager() {
        reset();
        EventBus.getDefault().register(this);
    }

    public final HashMap applyTreeChanges() {
        // The old list is copied before items is cleared, because items is reused as the target
        // for the new flattened list.
        ArrayList arrayList = new ArrayList(this.items);
        ArrayList flatten = flatten(this.tree);
        this.items.clear();
        this.items.addAll(flatten);
        // Both sides use the same sets and premium value, so a row's locked state can change here
        // only through its pinned flag.
        HashSet unlocked = new HashSet(this.visitedIds);
        HashSet hidden = new HashSet(this.hiddenIds.keySet());
        boolean isPremium = this.premium;
        return computeDiff(arrayList, flatten, unlocked, unlocked, hidden, hidden, isPremium, isPremium);
    }

    /**
     * Pre-order walk of the given roots. A expanded with child B, where B is collapsed with child
     * C, yields [A depth 0, B depth 1]; C is left out.
     */
    public static ArrayList flatten(ArrayList list) {
        ArrayList arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            addFlattened((Group) it.next(), arrayList, 0);
        }
        return arrayList;
    }

    public static void addFlattened(Group group, ArrayList list, int i) {
        // computeDiff compares this depth, so a row that moves to another level shows up as
        // updated.
        group.cachedIndex = i;
        list.add(group);
        // Children of collapsed groups are not added, so they have no row in items.
        if (group.children != null && group.expanded) {
            Iterator it = group.children.iterator();
            while (it.hasNext()) {
                addFlattened((Group) it.next(), list, i + 1);
            }
        }
    }

    /**
     * Rebuilds group.children from itemsById and recurses into children whose contents may be
     * shown.
     */
    public final void attachChildren(Group group, HashSet hashSet) {
        if (group != null) {
            // HashSet.add returns false for a guid already seen, which stops the recursion on
            // repeated or circular parent links.
            if (hashSet.add(group.getGuid())) {
                ArrayList arrayList = new ArrayList();
                // Each visited group scans the whole index, so the cost grows with the number of
                // groups times the number of visited groups.
                Iterator it = this.itemsById.values().iterator();
                while (it.hasNext()) {
                    Group child = (Group) it.next();
                    if (child != null && group.getGuid().equals(child.getParentFolder()) && !isHidden(child.getGuid())) {
                        arrayList.add(child);
                    }
                }
                arrayList.sort(new androidx.constraintlayout.core.utils.SortComparator(6));
                // Empty child lists are stored as null; callers here test children for null and
                // emptiness before iterating.
                if (arrayList.isEmpty()) {
                    arrayList = null;
                }
                group.children = arrayList;
                if (arrayList != null) {
                    Iterator it2 = arrayList.iterator();
                    while (it2.hasNext()) {
                        Group child = (Group) it2.next();
                        // Recurses only into children that are not pinned, already in expandedIds,
                        // hidden, or seen without a subscription, the same test as isAccessible.
                        if (child != null && (!child.pinned || this.expandedIds.contains(child.getGuid()) || isHidden(child.getGuid()) || !UserAccount.getInstance().isSubscribed())) {
                            attachChildren(child, hashSet);
                        }
                    }
                }
            }
        }
    }

    /**
     * A group is still locked only when it is pinned, absent from both given sets, and the premium
     * flag is true; any other case counts as open.
     */
    public static boolean isStillLocked(Group group, HashSet hashSet, HashSet hashSet2, boolean z) {
        return group.pinned && !hashSet.contains(group.getGuid()) && !hashSet2.contains(group.getGuid()) && z;
    }

    public final void addGroup(String str, String str2, String str3, Callback callback) {
        // The rank comes from the in-memory tree before the new row exists, so it falls below its
        // future siblings' ranks.
        int nextRank = nextRank(str3);
        Database dbHelper = Database.getInstance();
        String lowerCase = DisplayUtils.newGuid().toLowerCase();
        long time = new Date().getTime();
        DatabaseLock lock = dbHelper.lock;
        lock.lock();
        // Clears the selection from every stored group and from the built-in selection flags, so
        // the inserted row, written with selected = 1, is the only selection.
        dbHelper.execute("UPDATE groups set selected = 0", null);
        lock.unlock();
        dbHelper.setInfo("0", "sel_all");
        dbHelper.setInfo("0", "sel_trash");
        dbHelper.setInfo("0", "sel_inbox");
        dbHelper.setInfo("0", "sel_fav");
        dbHelper.setInfo("0", "sel_muse");
        // A null parent is stored as an empty string, which rebuildTree treats as a root group.
        String parentFolder = str3 != null ? str3 : "";
        String originalParent = str3 != null ? str3 : "";
        // Values follow the placeholders in order. sort_type is 0, and both timestamps are the
        // current time in milliseconds, while can_delete, expanded, selected, need_sync and usn
        // are literals in the statement.
        String[] strArr = {lowerCase, parentFolder, originalParent, str, String.valueOf(0), String.valueOf(nextRank), String.valueOf(time), String.valueOf(time), str2};
        lock.lock();
        try {
            dbHelper.query("INSERT INTO groups (guid, parent_folder, original_parent, title, sort_type, rank, can_delete, create_time, update_time, expanded, selected, icon, need_sync, usn) VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?, 0, 1, ?, 2, 0)", strArr);
        } finally {
            lock.unlock();
        }
        // The callback is reached only through notifyChanged, after the insert has finished.
        notifyChanged(callback);
    }

    public final void notifyChanged(Callback callback) {
        // Hands this manager and the callback to an ExportRunnable posted to the main thread.
        ExecutorUtil.runOnMain(new ExportRunnable(15, this, callback));
    }

    /**
     * Must run after items is current, since it filters that list.
     */
    public final void buildVisibleList(Callback callback) {
        this.visibleItems.clear();
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            Group group = (Group) it.next();
            // Leaves out built-ins ("2" intro, "-" separator, "all", "fav", "1" trash, "search",
            // "muse"), hidden groups and tags; the inbox "0" is kept.
            if (!group.getGuid().equals("2") && !group.getGuid().equals("-") && !group.getGuid().equals("all") && !group.getGuid().equals("fav") && !group.getGuid().equals("1") && !isHidden(group.getGuid()) && !group.getGuid().equals("search") && !group.getGuid().equals("muse") && !group.isTag()) {
                this.visibleItems.add(group);
            }
        }
        // The callback runs synchronously on the calling thread once the list is complete.
        callback.onDone();
    }

    /**
     * Resets the dirty flag on every entry in items.
     */
    public final void clearFlags() {
        for (int i = 0; i < this.items.size(); i++) {
            Group group = (Group) this.items.get(i);
            if (group.dirty) {
                group.dirty = false;
            }
        }
    }

    /**
     * Removes every stored per-tag selection, both in the info table and in the database's key
     * cache, then clears the tags-root selection flag.
     */
    public static void clearTagSelections() {
        Database db = Database.getInstance();
        DatabaseLock lock = db.lock;
        lock.lock();
        try {
            // instr(key, ?) = 1 matches keys that begin with "sel_tag:".
            db.execute("DELETE FROM info WHERE instr(key, ?) = 1", new String[]{"sel_tag:"});
            if (db.cache != null) {
                // The keys are copied first, so removing entries from the cache cannot disturb the
                // iteration.
                ArrayList arrayList = new ArrayList(db.cache.keySet());
                for (int i = 0; i < arrayList.size(); i++) {
                    String str = (String) arrayList.get(i);
                    if (str.startsWith("sel_tag:")) {
                        db.cache.remove(str);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        // Written after the lock is released, through setInfo.
        Database.getInstance().setInfo("0", "sel_tags_root");
    }

    /**
     * Posts a BackgroundTask carrying the list and both callbacks to the main thread.
     */
    public final void updateGroups(ArrayList arrayList, SyncCallback2 callback, SyncCallback2 callback2) {
        ExecutorUtil.runOnMain(new BackgroundTask(this, callback, arrayList, callback2, 8));
    }

    /**
     * Opens a group by guid, attaches its children, and reflattens tree into items.
     */
    public final void setExpanded(String str) {
        // add is true only when the guid was new, so shortcuts are refreshed once per guid.
        boolean add = this.expandedIds.add(str);
        Group findItem = findItem(str);
        if (findItem != null) {
            // A fresh visited set lets attachChildren walk the whole subtree again.
            attachChildren(findItem, new HashSet());
        }
        // Rebuilt from tree, so items reflects the children attached just above.
        ArrayList flatten = flatten(this.tree);
        this.items.clear();
        this.items.addAll(flatten);
        this.visitedIds.add(str);
        this.premium = UserAccount.getInstance().isSubscribed();
        if (add) {
            SheetShortcuts.getInstance().refreshShortcuts(wm_Application.instance);
        }
    }

    /**
     * Clears the selected flag on every indexed group; expansion state is not changed.
     */
    public final void collapseOpened() {
        Iterator it = this.itemsById.values().iterator();
        while (it.hasNext()) {
            Group group = (Group) it.next();
            if (group.selected) {
                group.setSelected(false);
            }
        }
    }

    /**
     * Returns one below the smallest rank among the siblings a new child of str would get,
     * starting from a ceiling of 500.
     */
    public final int nextRank(String str) {
        Group parent;
        ArrayList arrayList = null;
        // An empty or unknown parent id falls through to items, the whole flattened list.
        if (TextUtils.isEmpty(str)) {
            parent = null;
        } else {
            parent = (Group) this.itemsById.get(str);
        }
        if (parent != null) {
            // A known parent without children leaves the list null, so the result is 499.
            if (parent.children != null && !parent.children.isEmpty()) {
                arrayList = parent.children;
            }
        } else {
            arrayList = this.items;
        }
        int i = 500;
        if (arrayList != null) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                Group child = (Group) it.next();
                // The intro group "2" is skipped only while its rank is 1.
                if (!child.getGuid().equals("2") || child.rank != 1) {
                    int rank = child.rank;
                    if (rank < i) {
                        i = rank;
                    }
                }
            }
        }
        // Sibling ranks 500, 320 and 410 give a minimum of 320 and a result of 319.
        return i - 1;
    }

    /**
     * True for unknown ids, for groups that are not pinned, opened, or hidden, and for any group
     * when not subscribed.
     */
    public final boolean isAccessible(String str) {
        Group group = findItem(str);
        return group == null || !group.pinned || this.expandedIds.contains(str) || isHidden(str) || !UserAccount.getInstance().isSubscribed();
    }

    /**
     * Returns the exact negation of isAccessible: true only for a known pinned group that is not
     * opened or hidden while subscribed.
     */
    public final boolean canExpand(String str) {
        Group group = findItem(str);
        if (group == null || !group.pinned || this.expandedIds.contains(str) || isHidden(str) || !UserAccount.getInstance().isSubscribed()) {
            return false;
        }
        return true;
    }

    /**
     * True only for a known pinned group already in expandedIds, not hidden, while subscribed.
     */
    public final boolean canCollapse(String str) {
        Group group = findItem(str);
        if (group == null || !group.pinned || !this.expandedIds.contains(str) || isHidden(str) || !UserAccount.getInstance().isSubscribed()) {
            return false;
        }
        return true;
    }

    /**
     * A key mapped to null counts as not hidden.
     */
    public final boolean isHidden(String str) {
        return ((Group) this.hiddenIds.get(str)) == null ? false : true;
    }

    /**
     * Looks up the index and, for unknown ids with the "tags:" prefix, builds a placeholder group.
     */
    public final Group findItem(String str) {
        if (str == null) {
            return null;
        }
        Group group = (Group) this.itemsById.get(str);
        // Builds the placeholder from the comma-separated tag guids after the prefix; guids with
        // no tag or an empty title are skipped.
        if (group == null && str.startsWith("tags:")) {
            ArrayList arrayList = new ArrayList();
            for (String str2 : str.substring(5).split(",")) {
                Tag tag = TagManager.getInstance().findTag(str2);
                if (tag != null && !TextUtils.isEmpty(tag.title)) {
                    arrayList.add(tag.title);
                }
            }
            // "tags:a,b", where a is titled Work and b is unknown, gives the title "Work"; when no
            // title remains, the tags string resource is used. Titles are joined with the
            // ideographic comma.
            String joinStrings = arrayList.isEmpty() ? wm_Application.getStringResource(R.string.tags) : TextUtils.join("\u3001", arrayList);
            // A new object is returned on each call and is not stored, so two calls never give the
            // same instance.
            return new Group(str, joinStrings, "", null, 0, 2, false, false, false, "icon_23", 0, "", 0, false);
        } else if (group == null) {
            return null;
        } else {
            return group;
        }
    }

    /**
     * Returns null for any index outside items instead of throwing.
     */
    public final Group getItemAt(int i) {
        if (i < 0 || this.items.isEmpty() || i >= this.items.size()) {
            return null;
        }
        return (Group) this.items.get(i);
    }

    /**
     * Same bounds rule as getItemAt, applied to visibleItems.
     */
    public final Group getVisibleAt(int i) {
        if (i < 0 || this.visibleItems.isEmpty() || i >= this.visibleItems.size()) {
            return null;
        }
        return (Group) this.visibleItems.get(i);
    }

    /**
     * Returns the level field of the indexed group, or 0 for an id that is not indexed.
     */
    public final int getCountFor(String str) {
        Group group = (Group) this.itemsById.get(str);
        if (group != null) {
            return group.level;
        }
        return 0;
    }

    /**
     * The first selected entry in items wins; without one, the default follows the launch folder
     * setting.
     */
    public final String getSelectedId() {
        String str = "muse_folder".equals(DisplaySettings.getInstance().launchFolder) ? "muse" : "all";
        for (int i = 0; i < this.items.size(); i++) {
            Group group = (Group) this.items.get(i);
            if (group != null && group.selected) {
                return group.getGuid();
            }
        }
        return str;
    }

    /**
     * Lists guids stored with locked = 1 that are not opened or hidden, and only while subscribed;
     * the result is empty otherwise.
     */
    public final ArrayList getUnlockedIds() {
        ArrayList arrayList = new ArrayList();
        Database dbHelper = Database.getInstance();
        ArrayList arrayList2 = new ArrayList();
        DatabaseLock lock = dbHelper.lock;
        lock.lock();
        ArrayList query;
        try {
            // Each row is a list of column strings; column 0 is the guid.
            query = dbHelper.query("SELECT guid FROM groups where locked = 1", null);
        } finally {
            lock.unlock();
        }
        if (!query.isEmpty()) {
            for (int i = 0; i < query.size(); i++) {
                arrayList2.add((String) ((ArrayList) query.get(i)).get(0));
            }
        }
        if (!arrayList2.isEmpty()) {
            Iterator it = arrayList2.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                if (!this.expandedIds.contains(str) && !isHidden(str) && UserAccount.getInstance().isSubscribed()) {
                    arrayList.add(str);
                }
            }
        }
        return arrayList;
    }

    /**
     * Rebuilds tree, itemsById and selection state from the database, then queues a
     * SheetUpdateTask with the flattened result.
     */
    public final void rebuildTree(boolean forceSync, HashSet expandedSet, boolean notifyListeners) {
        HashMap counts = new HashMap();
        Database dbHelper = Database.getInstance();
        ArrayList groups = new ArrayList();
        DatabaseLock lock = dbHelper.lock;
        lock.lock();
        ArrayList query;
        try {
            // Rows come grouped by parent and by descending rank; columns are read below by their
            // position in this select list.
            query = dbHelper.query("SELECT guid, parent_folder, original_parent, title, sort_type, rank, can_delete, expanded, create_time, update_time, icon, selected, original_rank, cur_sheet, locked FROM groups where need_sync >= 0 order by parent_folder, rank desc, id", null);
        } finally {
            lock.unlock();
        }
        // Per-guid int arrays; rebuildTree uses the first element as the count, or 0 when a guid
        // has no entry.
        HashMap loadCounts = dbHelper.loadCounts();
        counts.clear();
        counts.putAll(loadCounts);
        if (!query.isEmpty()) {
            for (int i = 0; i < query.size(); i++) {
                ArrayList row = (ArrayList) query.get(i);
                int[] rowCounts = (int[]) loadCounts.get(row.get(0));
                int count = rowCounts == null ? 0 : rowCounts[0];
                String guid = (String) row.get(0);
                String title = (String) row.get(3);
                String parentFolder = (String) row.get(1);
                String originalParent = (String) row.get(2);
                String rankText = (String) row.get(5);
                int rank = 0;
                // A null or non-numeric value leaves the default 0, because the parse exception is
                // swallowed.
                try {
                    rank = Integer.parseInt(rankText);
                } catch (Exception e) {
                }
                String sortTypeText = (String) row.get(4);
                int sortType = 0;
                try {
                    sortType = Integer.parseInt(sortTypeText);
                } catch (Exception e) {
                }
                boolean canDelete = Database.parseBoolean((String) row.get(6));
                boolean expanded = Database.parseBoolean((String) row.get(7));
                boolean selected = Database.parseBoolean((String) row.get(11));
                String icon = (String) row.get(10);
                String originalRankText = (String) row.get(12);
                int originalRank = 0;
                try {
                    originalRank = Integer.parseInt(originalRankText);
                } catch (Exception e) {
                }
                String curSheet = (String) row.get(13);
                boolean locked = Database.parseBoolean((String) row.get(14));
                groups.add(new Group(guid, title, parentFolder, originalParent, rank, sortType, canDelete, expanded, selected, icon, originalRank, curSheet, count, locked));
            }
        }
        // Groups whose guid is in this list go into lockedById, which lets them receive children
        // in the tree even when pinned.
        ArrayList loadGuids = Database.getInstance().loadGuids();
        ArrayList<Group> rootGroups = new ArrayList<>();
        HashMap groupsById = new HashMap();
        HashMap lockedById = new HashMap();
        Iterator it = groups.iterator();
        int inboxLevel = 0;
        int inboxCount = 0;
        int trashCount = 0;
        while (it.hasNext()) {
            Group group = (Group) it.next();
            // Rows "0" and "1" are not indexed; values read from them are carried into the inbox
            // and trash entries built below.
            if (group.getGuid().equals("0")) {
                inboxLevel = group.level;
                inboxCount = group.sortIndex;
                continue;
            }
            if (group.getGuid().equals("1")) {
                trashCount = group.sortIndex;
                continue;
            }
            groupsById.put(group.getGuid(), group);
            if (loadGuids.contains(group.getGuid())) {
                lockedById.put(group.getGuid(), group);
            }
        }
        boolean selAll = Database.getInstance().getFlag("sel_all");
        boolean selInbox = Database.getInstance().getFlag("sel_inbox");
        boolean selFav = Database.getInstance().getFlag("sel_fav");
        boolean selTrash = Database.getInstance().getFlag("sel_trash");
        boolean selSearch = Database.getInstance().getFlag("sel_search");
        boolean selMuse = Database.getInstance().getFlag("sel_muse");
        // The muse entry wins when the launch folder is "muse_folder" and loaded is set, or when
        // its flag is stored.
        boolean museSelected = "muse_folder".equals(DisplaySettings.getInstance().launchFolder) && this.loaded || selMuse;
        ArrayList tags = TagManager.getInstance().getTags();
        boolean selTagsRoot = Database.getInstance().getFlag("sel_tags_root");
        String selectedTag = null;
        Iterator it2 = tags.iterator();
        while (it2.hasNext()) {
            Tag tag = (Tag) it2.next();
            if (Database.getInstance().getFlag("sel_tag:".concat(tag.guid))) {
                selectedTag = tag.guid;
                break;
            }
        }
        boolean trashExpanded = Database.parseBoolean(Database.getInstance().getString("exp_trash"));
        boolean tagsRootExpanded = Database.getInstance().getFlag("exp_tags_root");
        String inboxSheet = Database.getInstance().getString("sheet_inbox");
        String trashSheet = Database.getInstance().getString("sheet_trash");
        String allSheet = Database.getInstance().getString("sheet_all");
        String searchSheet = Database.getInstance().getString("sheet_search");
        String favSheet = Database.getInstance().getString("sheet_fav");
        boolean hasSelection;
        boolean keepGroupSelection;
        // Priority order is muse, all, fav, inbox, trash, tags, search. For example, stored fav
        // and inbox flags reach the fav branch, which writes sel_inbox = 0. A winning built-in
        // also clears tag selections and drops stored group selections.
        if (museSelected) {
            if (selAll) {
                Database.getInstance().setInfo("0", "sel_all");
                selAll = false;
            }
            if (selInbox) {
                Database.getInstance().setInfo("0", "sel_inbox");
                selInbox = false;
            }
            if (selFav) {
                Database.getInstance().setInfo("0", "sel_fav");
                selFav = false;
            }
            if (selTrash) {
                Database.getInstance().setInfo("0", "sel_trash");
                selTrash = false;
            }
            if (selSearch) {
                Database.getInstance().setInfo("0", "sel_search");
                selSearch = false;
            }
            if (!selMuse) {
                Database.getInstance().setInfo("1", "sel_muse");
            }
            clearTagSelections();
            keepGroupSelection = false;
            selTagsRoot = false;
            hasSelection = true;
            selectedTag = null;
        } else if (selAll) {
            if (selInbox) {
                Database.getInstance().setInfo("0", "sel_inbox");
                selInbox = false;
            }
            if (selFav) {
                Database.getInstance().setInfo("0", "sel_fav");
                selFav = false;
            }
            if (selTrash) {
                Database.getInstance().setInfo("0", "sel_trash");
                selTrash = false;
            }
            if (selSearch) {
                Database.getInstance().setInfo("0", "sel_search");
                selSearch = false;
            }
            if (selMuse) {
                Database.getInstance().setInfo("0", "sel_muse");
            }
            clearTagSelections();
            keepGroupSelection = false;
            selTagsRoot = false;
            hasSelection = true;
            selectedTag = null;
        } else if (selFav) {
            if (selInbox) {
                Database.getInstance().setInfo("0", "sel_inbox");
                selInbox = false;
            }
            if (selTrash) {
                Database.getInstance().setInfo("0", "sel_trash");
                selTrash = false;
            }
            if (selSearch) {
                Database.getInstance().setInfo("0", "sel_search");
                selSearch = false;
            }
            if (selMuse) {
                Database.getInstance().setInfo("0", "sel_muse");
            }
            clearTagSelections();
            keepGroupSelection = false;
            selTagsRoot = false;
            hasSelection = true;
            selectedTag = null;
        } else if (selInbox) {
            if (selTrash) {
                Database.getInstance().setInfo("0", "sel_trash");
                selTrash = false;
            }
            if (selSearch) {
                Database.getInstance().setInfo("0", "sel_search");
                selSearch = false;
            }
            if (selMuse) {
                Database.getInstance().setInfo("0", "sel_muse");
            }
            clearTagSelections();
            keepGroupSelection = false;
            selTagsRoot = false;
            hasSelection = true;
            selectedTag = null;
        } else if (selTrash) {
            clearTagSelections();
            keepGroupSelection = false;
            selSearch = false;
            selTagsRoot = false;
            hasSelection = true;
            selectedTag = null;
        } else if (!selSearch) {
            // With no built-in or tag selected, a stored group selection is kept and decides the
            // selection later.
            if (!selTagsRoot && selectedTag == null) {
                hasSelection = false;
                keepGroupSelection = true;
            } else {
                if (selMuse) {
                    Database.getInstance().setInfo("0", "sel_muse");
                }
                if (selAll) {
                    Database.getInstance().setInfo("0", "sel_all");
                }
                if (selFav) {
                    Database.getInstance().setInfo("0", "sel_fav");
                }
                if (selInbox) {
                    Database.getInstance().setInfo("0", "sel_inbox");
                }
                if (selTrash) {
                    Database.getInstance().setInfo("0", "sel_trash");
                }
                if (selSearch) {
                    Database.getInstance().setInfo("0", "sel_search");
                }
                keepGroupSelection = false;
                selInbox = false;
                selTrash = false;
                selAll = false;
                selSearch = false;
                selFav = false;
                hasSelection = true;
                // Selecting a single tag expands the tags root so that the tag appears in the
                // flattened list.
                if (selectedTag != null) {
                    tagsRootExpanded = true;
                }
            }
        } else {
            clearTagSelections();
            keepGroupSelection = false;
            selTagsRoot = false;
            hasSelection = true;
            selectedTag = null;
        }
        ArrayList unlockedIds = getUnlockedIds();
        // Index 0 is used as the count for all and search, and index 1 as the count for fav.
        int[] sheetCounts = Database.getInstance().countSheets(DisplaySettings.getInstance().showIntro, unlockedIds, counts);
        int allCount = sheetCounts[0];
        // Built-in entries get rank 1000; their place in tree comes from the explicit inserts
        // further down.
        Group allGroup = new Group("all", wm_Application.getStringResource(R.string.all), "", null, 1000, 2, false, true, selAll, "all", 0, allSheet, allCount, false);
        Group inboxGroup = new Group("0", wm_Application.getStringResource(R.string.inbox), "", null, 1000, inboxLevel, false, false, selInbox, "inbox", 0, inboxSheet, inboxCount, false);
        Group favGroup;
        if (DisplaySettings.getInstance().showFav) {
            favGroup = new Group("fav", wm_Application.getStringResource(R.string.fav), "", null, 1000, 2, false, true, selFav, "fav", 0, favSheet, sheetCounts[1], false);
        } else {
            favGroup = null;
        }
        Group trashGroup = new Group("1", wm_Application.getStringResource(R.string.trash), "", null, 1000, 2, false, trashExpanded, selTrash, "trash", 0, trashSheet, trashCount, false);
        Group separatorGroup = new Group("-", "_", "", null, 1000, 0, false, false, false, "", 0, "", 0, false);
        Group searchGroup = new Group("search", wm_Application.getStringResource(R.string.search), "", null, 1000, 0, false, false, selSearch, "search", 0, searchSheet, allCount, false);
        Group museGroup = new Group("muse", wm_Application.getStringResource(R.string.muse), "", null, 1000, 2, false, false, museSelected, "muse", 0, "", 0, false);
        String tagsRootSheet = Database.getInstance().getString("sheet_tags_root");
        String tagsTitle = wm_Application.getStringResource(R.string.tags);
        int tagsRootCount = Database.getInstance().countForIds(unlockedIds);
        // Tags root is built with its children here instead of through parent lookups like user
        // groups.
        Group tagsRoot = new Group("tags_root", tagsTitle, "", null, 1000, 2, false, tagsRootExpanded, selTagsRoot, "icon_23", 0, tagsRootSheet, tagsRootCount, false);
        tagsRoot.children = new ArrayList();
        Iterator it3 = tags.iterator();
        while (it3.hasNext()) {
            Tag tag = (Tag) it3.next();
            String tagGuid = tag.guid;
            // Tag entries use the "tag:" prefix, so they differ from the "tags:" ids that findItem
            // synthesizes.
            String tagId = "tag:".concat(tagGuid);
            String tagTitle = tag.title;
            int tagRank = tag.rank;
            boolean equals = tagGuid.equals(selectedTag);
            String tagSheet = Database.getInstance().getString("sheet_" + tagId);
            int tagCount = Database.getInstance().countForTag(tagGuid, unlockedIds);
            Group tagGroup = new Group(tagId, tagTitle, "tags_root", null, tagRank, 2, false, false, equals, "icon_23", 0, tagSheet, tagCount, false);
            tagsRoot.children.add(tagGroup);
            groupsById.put(tagId, tagGroup);
        }
        // Trash also goes into lockedById, so its children are attached even when trash is pinned.
        lockedById.put("1", trashGroup);
        groupsById.put("1", trashGroup);
        groupsById.put("0", inboxGroup);
        groupsById.put("all", allGroup);
        groupsById.put("muse", museGroup);
        groupsById.put("tags_root", tagsRoot);
        if (DisplayUtils.isSearchAvailable()) {
            groupsById.put("search", searchGroup);
        }
        if (favGroup != null) {
            groupsById.put("fav", favGroup);
        }
        // ids of groups that are each other's parent
        ArrayList cycleIds = new ArrayList();
        Group introGroup = null;
        Iterator it4 = groups.iterator();
        while (it4.hasNext()) {
            Group group = (Group) it4.next();
            // Skips inbox, trash and search rows, and the intro row unless showIntro is set.
            if (!group.getGuid().equals("0") && !group.getGuid().equals("1") && (!group.getGuid().equals("2") || DisplaySettings.getInstance().showIntro) && !group.getGuid().equals("search")) {
                // A stored group selection survives only when no built-in or tag selection took
                // precedence.
                group.setSelected(group.selected && keepGroupSelection);
                if (!TextUtils.isEmpty(group.getParentFolder())) {
                    Group parent = (Group) groupsById.get(group.getParentFolder());
                    // When group and parent name each other as parent, both ids are recorded; each
                    // pair is found from both sides, so it is listed twice.
                    if (parent != null && group.getParentFolder().equals(parent.getGuid()) && group.getGuid().equals(parent.getParentFolder())) {
                        cycleIds.add(group.getGuid());
                        cycleIds.add(parent.getGuid());
                    }
                }
                if (group.selected) {
                    if (!hasSelection) {
                        hasSelection = true;
                    }
                    // expand every ancestor of the selected group
                    Group ancestor = group;
                    // Climbs until a group has an empty parent or its parent id is not in
                    // groupsById.
                    while (ancestor != null) {
                        if (TextUtils.isEmpty(ancestor.getParentFolder())) {
                            break;
                        }
                        ancestor = (Group) groupsById.get(ancestor.getParentFolder());
                        if (ancestor != null && !ancestor.expanded) {
                            ancestor.setExpanded(true);
                        }
                    }
                }
                // The intro group gets a localized title and is kept aside, to be placed at a
                // fixed spot among the roots.
                if (group.getGuid().equals("2")) {
                    group.setTitle(wm_Application.instance.getResources().getString(R.string.introduction));
                    introGroup = group;
                } else if (!TextUtils.isEmpty(group.getParentFolder())) {
                    Group parent = (Group) groupsById.get(group.getParentFolder());
                    // A child is attached only when its parent is not pinned, is in expandedSet or
                    // lockedById, or when not subscribed. Otherwise, and when the parent id is
                    // unknown, the group stays indexed but is absent from tree.
                    if (parent != null && (!parent.pinned || expandedSet.contains(parent.getGuid()) || lockedById.containsKey(parent.getGuid()) || !UserAccount.getInstance().isSubscribed())) {
                        if (parent.children == null) {
                            parent.children = new ArrayList();
                        }
                        parent.children.add(group);
                    }
                } else {
                    // Root groups have their parent normalized to an empty string.
                    group.parentFolder = "";
                    rootGroups.add(group);
                }
            }
        }
        Iterator it5 = groupsById.values().iterator();
        while (it5.hasNext()) {
            Group group = (Group) it5.next();
            if (group.children != null && group.children.size() > 1) {
                group.children.sort(new androidx.constraintlayout.core.utils.SortComparator(7));
            }
        }
        // Falls back to muse or all when nothing is selected yet.
        if (!hasSelection) {
            if ("muse_folder".equals(DisplaySettings.getInstance().launchFolder)) {
                museGroup.setSelected(true);
            } else {
                allGroup.setSelected(true);
            }
        }
        // After the sort and reverse, each add(0, …) prepends, so the final order is search, all,
        // muse, fav, tags root, intro, trash, separator, inbox, then the user root groups.
        rootGroups.sort(new androidx.constraintlayout.core.utils.SortComparator(8));
        Collections.reverse(rootGroups);
        rootGroups.add(0, inboxGroup);
        rootGroups.add(0, separatorGroup);
        rootGroups.add(0, trashGroup);
        if (introGroup != null) {
            rootGroups.add(0, introGroup);
        }
        rootGroups.add(0, tagsRoot);
        if (favGroup != null) {
            rootGroups.add(0, favGroup);
        }
        rootGroups.add(0, museGroup);
        rootGroups.add(0, allGroup);
        if (DisplayUtils.isSearchAvailable()) {
            rootGroups.add(0, searchGroup);
        }
        this.tree.clear();
        this.tree.addAll(rootGroups);
        // The new map is assigned before findItem is used below, so the pruning and cycle lookups
        // see the rebuilt entries.
        this.itemsById = groupsById;
        ArrayList flatten = flatten(rootGroups);
        // Only entries reachable in the flattened list can win, which is why selected ancestors
        // and the tags root were expanded earlier.
        Group selectedGroup = null;
        Iterator it6 = flatten.iterator();
        while (it6.hasNext()) {
            Group group = (Group) it6.next();
            if (group != null && group.selected) {
                selectedGroup = group;
                break;
            }
        }
        if (selectedGroup == null) {
            selectedGroup = "muse_folder".equals(DisplaySettings.getInstance().launchFolder) ? museGroup : allGroup;
        }
        // Enforces a single selection by identity across every indexed entry, built-ins and tags
        // included.
        Iterator it7 = groupsById.values().iterator();
        while (it7.hasNext()) {
            Group group = (Group) it7.next();
            group.setSelected(group == selectedGroup);
        }
        // Iterates a copy so ids can be removed from expandedIds during the loop.
        Iterator it8 = new HashSet(this.expandedIds).iterator();
        while (it8.hasNext()) {
            String id = (String) it8.next();
            Group group = findItem(id);
            if (group == null || !group.pinned) {
                this.expandedIds.remove(id);
            }
        }
        if (!cycleIds.isEmpty()) {
            ArrayList cycleCopy = new ArrayList(cycleIds);
            Iterator it9 = cycleCopy.iterator();
            while (it9.hasNext()) {
                Group group = findItem((String) it9.next());
                if (group != null) {
                    // Each group found in a two-way parent cycle gets an ActionTask queued on the
                    // "main" executor.
                    ExecutorUtil.execute2("main", new ActionTask(1, group));
                }
            }
        }
        boolean subscribed = UserAccount.getInstance().isSubscribed();
        // The subscription state is read once here and passed with the flattened list and maps to
        // SheetUpdateTask.
        ExecutorUtil.execute2("main", new SheetUpdateTask(this, forceSync, flatten, expandedSet, lockedById, subscribed, notifyListeners));
    }

    /**
     * Deletes each guid inside one transaction and notifies only when every deletion succeeded.
     */
    public final void removeGroups(ArrayList guids, Callback callback) {
        Database dbHelper = Database.getInstance();
        dbHelper.beginTransaction();
        try {
            Iterator it = guids.iterator();
            while (it.hasNext()) {
                dbHelper.deleteGroup((String) it.next());
            }
        } catch (Throwable th) {
            // On any failure the transaction ends with false and the exception is rethrown, so the
            // callback is not run.
            dbHelper.endTransaction(false);
            throw th;
        }
        dbHelper.endTransaction(true);
        notifyChanged(callback);
    }

    /**
     * Moves a group to a position in items, or into the target when dropping onto an expanded
     * target with children.
     */
    public final void moveGroup(String movedId, String targetId, int position, boolean dropInto, Callback callback) {
        Group target = findItem(targetId);
        Group moved = findItem(movedId);
        Group targetParent = findItem(target.getParentFolder());
        // This case is delegated to reparent with position -1, so a group already under the target
        // keeps its rank.
        if (target.children != null && !target.children.isEmpty() && target.expanded && dropInto) {
            reparent(movedId, targetId, -1, callback);
            return;
        }
        // The working copy reorders items without changing the shared list, and only the rank
        // assignments below take effect.
        ArrayList arrayList = new ArrayList(this.items);
        arrayList.remove(moved);
        arrayList.add(position, moved);
        // Groups before the drop position get ranks 0, 1, and so on, and the rest get 502 upward.
        // With four rows and position 2 the ranks are 0, 1, 502, 503, then the moved group is
        // reset to 500. Built-in rows (Inbox, Trash, ...) keep their ranks.
        int rank = 501;
        for (int i = 0; i < arrayList.size(); i++) {
            Group group = (Group) arrayList.get(i);
            // i still counts skipped entries, so ranks before the position can have gaps.
            if (!group.folder) {
                continue;
            }
            if (i < position) {
                group.setRank(i);
            } else {
                rank++;
                group.setRank(rank);
            }
        }
        // A move within the same parent only re-ranks; otherwise moveTo sets the rank together
        // with the new parent and its hidden flag.
        if (moved.getParentFolder().equals(target.getParentFolder())) {
            moved.setRank(500);
        } else {
            String guid = targetParent != null ? targetParent.getGuid() : "";
            moved.moveTo(500, guid, getInstance().isHidden(guid));
        }
        callback.onDone();
        // new Handler() binds to the calling thread's Looper, so the GroupTask runs 250 ms later
        // on that thread.
        new Handler().postDelayed(new GroupTask(this, 2), 250L);
    }

    /**
     * Moves a group under parentId, expanding that parent, with a rank that places it next to the
     * parent's current children.
     */
    public final void reparent(String movedId, String parentId, int position, Callback callback) {
        HashMap byId = this.itemsById;
        Group parent = (Group) byId.get(parentId);
        ArrayList arrayList = null;
        String guid;
        if (parent != null) {
            parent.setExpanded(true);
            guid = parent.getGuid();
            if (parent.children != null && !parent.children.isEmpty()) {
                arrayList = parent.children;
            }
        } else {
            guid = "";
        }
        int rank;
        // Children ranked 499 and 480 give nextRank 479 and a rank of 478; a parent with no
        // children, or an unknown one, gives 500.
        if (arrayList != null) {
            rank = nextRank(guid) - 1;
        } else {
            rank = 500;
        }
        Group moved = (Group) byId.get(movedId);
        if (moved != null) {
            // A group already under this parent is re-ranked only when position is 0 or more.
            if (moved.getParentFolder().equals(guid)) {
                if (position >= 0) {
                    moved.setRank(rank);
                }
            } else {
                moved.moveTo(rank, guid, getInstance().isHidden(guid));
            }
        }
        callback.onDone();
        new Handler().postDelayed(new GroupTask(this, 1), 250L);
    }

    /**
     * Moves a tag row within items and returns true only when both indexes are valid, distinct,
     * and point at "tag:" entries.
     */
    public final boolean swapTags(int i, int i2) {
        if (i < 0 || i2 < 0 || i >= this.items.size() || i2 >= this.items.size() || i == i2) {
            return false;
        }
        Group first = (Group) this.items.get(i);
        Group second = (Group) this.items.get(i2);
        if (!first.getGuid().startsWith("tag:") || !second.getGuid().startsWith("tag:")) {
            return false;
        }
        // Remove then insert shifts the rows between them: [t1, t2, t3] with 0 and 2 becomes [t2,
        // t3, t1]. Only the in-memory list changes.
        this.items.add(i2, (Group) this.items.remove(i));
        return true;
    }

    @Override
    public final void finalize() {
        // Unregisters from the default EventBus when the instance is finalized.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(TagsChangedEvent event) {
        // Any tag change queues a GroupTask on the "main" executor.
        ExecutorUtil.execute2("main", new GroupTask(this, 0));
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        // Only a subscription change triggers a rebuild.
        if (event.subscriptionChanged) {
            // The task receives a copy of expandedIds, so later changes to the field do not affect
            // it.
            HashSet hashSet = new HashSet(this.expandedIds);
            ExecutorUtil.execute2("co.renbevio.android.group_thread", new GroupUpdateTask(this, hashSet, 3));
        }
    }

    @Subscribe
    public void onEvent(ConfigEvent event) {
        // Only events that report a change to groups trigger a rebuild.
        if (event.groupsChanged) {
            HashSet hashSet = new HashSet(this.expandedIds);
            ExecutorUtil.execute2("co.renbevio.android.group_thread", new GroupUpdateTask(this, hashSet, 4));
        }
    }

    /**
     * True when any indexed entry is pinned, whether or not it was opened.
     */
    public final boolean hasLockedItems() {
        Iterator it = this.itemsById.values().iterator();
        while (it.hasNext()) {
            if (((Group) it.next()).pinned) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when folder "1" holds sheets with need_sync >= 0, or when more than one id is in
     * hiddenIds.
     */
    public final boolean hasUnsyncedSheets() {
        Database dbHelper = Database.getInstance();
        DatabaseLock lock = dbHelper.lock;
        lock.lock();
        ArrayList query;
        try {
            query = dbHelper.query("SELECT guid FROM sheets where folder = ? and need_sync >= 0", new String[]{"1"});
        } finally {
            lock.unlock();
        }
        if (query.isEmpty() && this.hiddenIds.size() <= 1) {
            return false;
        }
        return true;
    }
}
