/*
 * Holds one entry of a folder and tag tree in memory and writes each change to it through to
 * storage. Most setters return early when the value is unchanged; the rest always update the field
 * and then persist it. Sheet and selection for built-in entries, which have fixed guids such as
 * "0", "1", "all", "fav", "search", "muse", "tags_root" or a tag prefix, go to named settings.
 * Other changes go to the entry's row in the groups table. Row updates that check need_sync hold
 * the Database lock across the read and the write. moveTo and applySheet work together to reparent
 * a group and, when the target is hidden, the group's descendants.
 */
package app.editor2;

import android.text.TextUtils;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import app.settings.adapters.ExperimentToggleRunnable;

import java.util.ArrayList;

import app.apiclient.StringUtils;
import app.sync.Database;
import app.sync.ExecutorUtil;

import com.google.android.material.internal.b;
import app.sync.DatabaseLock;

public final class Group {
    /**
     * rank is the position among siblings under parentFolder; originalParent and originalRank are
     * set by moveTo and persisted alongside them.
     */
    public int rank;
    public int level;
    public final boolean folder;
    public boolean expanded;
    public String parentFolder;
    public String originalParent;
    public int originalRank;
    public String title;
    public final String guid;
    public final boolean pinned;
    public String icon;
    /**
     * Stays null until filled from outside; applySheet calls size() on it, so callers must check
     * for null first, as moveTo does.
     */
    public ArrayList children;
    /**
     * Starts at -1 from the constructor.
     */
    public int cachedIndex;
    public String sheet;
    public boolean selected;
    public boolean dirty;
    public int sortIndex;

    public Group(String guid, String title, String parentFolder, String originalParent, int rank, int level,
                 boolean folder, boolean expanded, boolean selected, String icon, int originalRank, String sheet,
                 int sortIndex, boolean pinned) {
        this.guid = guid;
        this.title = title;
        this.parentFolder = parentFolder;
        this.originalParent = originalParent;
        this.icon = icon;
        this.rank = rank;
        this.originalRank = originalRank;
        this.level = level;
        this.folder = folder;
        this.expanded = expanded;
        this.children = null;
        this.cachedIndex = -1;
        this.dirty = false;
        this.sheet = sheet;
        this.sortIndex = sortIndex;
        this.selected = selected;
        this.pinned = pinned;
    }

    /**
     * Walks the subtree depth-first and moves each child that GroupManager.canExpand accepts to
     * rank 0 under the given value, which moveTo uses as the new parent guid. The parent's
     * children list must be non-null.
     */
    public static void applySheet(Group parent, String sheet) {
        ArrayList children = parent.children;
        int size = children.size();
        int i = 0;
        while (i < size) {
            Group child = (Group) children.get(i);
            i++;
            if (GroupManager.getInstance().canExpand(child.getGuid())) {
                // keepOriginal false makes the child's original position equal to the new one: the
                // given parent at rank 0.
                child.moveTo(0, sheet, false);
            }
            // Recursion skips null or empty lists, so a leaf never reaches the size() call in a
            // deeper frame.
            if (child.children != null && !child.children.isEmpty()) {
                // A child is searched even when canExpand rejected it, so its own descendants can
                // still move.
                applySheet(child, sheet);
            }
        }
    }

    /**
     * Null is reported as "", so callers can compare or concatenate without a null check.
     */
    public final String getSheet() {
        String sheet = this.sheet;
        if (sheet != null) {
            return sheet;
        }
        return "";
    }

    public final String getGuid() {
        String guid = this.guid;
        if (guid != null) {
            return guid;
        }
        return "";
    }

    /**
     * The icon must be non-null. Dashes become underscores and the result is lowercased, so
     * "Folder-Blue" gives "group_folder_blue". Without a dash the case is kept, so "Star" gives
     * "group_Star".
     */
    public final String getIconKey() {
        String iconStr = this.icon;
        if (iconStr.contains("-")) {
            return StringUtils.concat("group_", iconStr.replace("-", "_").toLowerCase());
        }
        return "group_" + iconStr;
    }

    /**
     * True for the tag root itself and for guids starting with "tag:" or "tags:". Any other guid,
     * including "all", returns false.
     */
    public final boolean isTag() {
        String guid = this.guid;
        if (!guid.equals("tags_root")) {
            return guid.startsWith("tag:") || guid.startsWith("tags:");
        }
        return true;
    }

    public final String getParentFolder() {
        String parentFolder = this.parentFolder;
        if (parentFolder != null) {
            return parentFolder;
        }
        return "";
    }

    /**
     * Writes on every call, even when the sheet is unchanged. Null is stored as "".
     */
    public final void setSheet(String sheet) {
        String curSheet;
        this.sheet = sheet;
        String guid = this.guid;
        if (guid.equals("0")) {
            String value = sheet == null ? "" : sheet;
            Database.getInstance().setSetting(value, "sheet_inbox");
        } else if (guid.equals("1")) {
            String value = sheet == null ? "" : sheet;
            Database.getInstance().setSetting(value, "sheet_trash");
        } else if (guid.equals("all")) {
            String value = sheet == null ? "" : sheet;
            Database.getInstance().setSetting(value, "sheet_all");
        } else if (guid.equals("fav")) {
            String value = sheet == null ? "" : sheet;
            Database.getInstance().setSetting(value, "sheet_fav");
        } else if (guid.equals("search")) {
            String value = sheet == null ? "" : sheet;
            Database.getInstance().setSetting(value, "sheet_search");
        } else if (guid.equals("tags_root") || guid.startsWith("tag:")) {
            String value = sheet == null ? "" : sheet;
            Database.getInstance().setSetting(value, "sheet_" + guid);
        } else {
            Database helper = Database.getInstance();
            if (sheet == null) {
                curSheet = "";
            } else {
                curSheet = sheet;
            }
            // The argument order matches the placeholders: cur_sheet first, then guid.
            String[] selectionArgs = {curSheet, guid};
            DatabaseLock lock = helper.lock;
            lock.lock();
            // finally releases the lock even if the query throws, so later writers are not
            // blocked.
            try {
                helper.query("UPDATE groups set cur_sheet = ? where guid = ?", selectionArgs);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Only a real change is scheduled. The write runs on the group thread executor, not the
     * caller's thread.
     */
    public final void setExpanded(boolean expanded) {
        if (expanded != this.expanded) {
            this.expanded = expanded;
            String guid = this.guid;
            if (guid.equals("1")) {
                // The trash ("1") and the tag root pass the new value with codes 1 and 2. Every
                // other group passes itself, the value and 11 to b.
                ExecutorUtil.execute2("co.renbevio.android.group_thread", new ExperimentToggleRunnable(expanded, 1));
            } else if (guid.equals("tags_root")) {
                ExecutorUtil.execute2("co.renbevio.android.group_thread", new ExperimentToggleRunnable(expanded, 2));
            } else {
                ExecutorUtil.execute2("co.renbevio.android.group_thread", new b(this, expanded, 11));
            }
        }
    }

    /**
     * A null icon is ignored entirely, and so is an icon equal to the current one.
     */
    public final void setIcon(String icon) {
        if (icon != null && !icon.equals(this.icon)) {
            this.icon = icon;
            Database helper = Database.getInstance();
            String iconStr = this.icon;
            DatabaseLock lock = helper.lock;
            // The lock spans both the need_sync read and the update, so no other holder of this
            // lock can change the row between them.
            lock.lock();
            String[] selectionArgs = new String[1];
            selectionArgs[0] = this.guid;
            ArrayList result = helper.query("SELECT need_sync FROM groups where guid = ?", selectionArgs);
            // If no row exists for this guid, the field has already changed in memory, but nothing
            // is written.
            if (!result.isEmpty()) {
                int needSync = 0;
                String needSyncStr = (String) ((ArrayList) result.get(0)).get(0);
                try {
                    // Unparsable or missing values leave needSync at 0, so the row gets flagged.
                    needSync = Integer.parseInt(needSyncStr);
                } catch (Exception e1) {
                    // unparsable values count as 0
                }
                // need_sync is raised from 0 to 1 only. A row already at, say, 2 keeps 2, and only
                // its icon changes.
                if (needSync == 0) {
                    helper.query("UPDATE groups set icon = ?, need_sync = 1 where guid = ?",
                            new String[]{iconStr == null ? "" : iconStr, this.guid});
                } else {
                    helper.query("UPDATE groups set icon = ? where guid = ?",
                            new String[]{iconStr == null ? "" : iconStr, this.guid});
                }
            }
            lock.unlock();
        }
    }

    /**
     * No equality check. Tags keep their rank in memory only.
     */
    public final void setRank(int rank) {
        this.rank = rank;
        if (!this.isTag()) {
            Database helper = Database.getInstance();
            // rank is stored as text through String.valueOf, for example 7 becomes "7".
            int rankValue = this.rank;
            DatabaseLock lock = helper.lock;
            lock.lock();
            String[] selectionArgs = new String[1];
            selectionArgs[0] = this.guid;
            ArrayList result = helper.query("SELECT need_sync FROM groups where guid = ?", selectionArgs);
            if (!result.isEmpty()) {
                int needSync = 0;
                String needSyncStr = (String) ((ArrayList) result.get(0)).get(0);
                try {
                    needSync = Integer.parseInt(needSyncStr);
                } catch (Exception e1) {
                }
                if (needSync == 0) {
                    helper.query("UPDATE groups set rank = ?, need_sync = 1 where guid = ?",
                            new String[]{String.valueOf(rankValue), this.guid});
                } else {
                    helper.query("UPDATE groups set rank = ? where guid = ?",
                            new String[]{String.valueOf(rankValue), this.guid});
                }
            }
            lock.unlock();
        }
    }

    /**
     * Selection is saved as "1" or "0". Built-ins and "tag:" guids each get a sel_ setting; other
     * groups update the selected column.
     */
    public final void setSelected(boolean selected) {
        String selValue;
        if (selected != this.selected) {
            this.selected = selected;
            String guid = this.guid;
            if (guid.equals("all")) {
                String value = selected ? "1" : "0";
                Database.getInstance().setSetting(value, "sel_all");
            } else if (guid.equals("0")) {
                String value = selected ? "1" : "0";
                Database.getInstance().setSetting(value, "sel_inbox");
            } else if (guid.equals("1")) {
                String value = selected ? "1" : "0";
                Database.getInstance().setSetting(value, "sel_trash");
            } else if (guid.equals("fav")) {
                String value = selected ? "1" : "0";
                Database.getInstance().setSetting(value, "sel_fav");
            } else if (guid.equals("search")) {
                String value = selected ? "1" : "0";
                Database.getInstance().setSetting(value, "sel_search");
            } else if (guid.equals("muse")) {
                String value = selected ? "1" : "0";
                Database.getInstance().setSetting(value, "sel_muse");
            } else if (guid.equals("tags_root")) {
                String value = selected ? "1" : "0";
                Database.getInstance().setSetting(value, "sel_tags_root");
            } else if (guid.startsWith("tag:")) {
                String value = selected ? "1" : "0";
                Database.getInstance().setSetting(value, "sel_" + guid);
            } else {
                Database helper = Database.getInstance();
                if (selected) {
                    selValue = "1";
                } else {
                    selValue = "0";
                }
                String[] selectionArgs = {selValue, guid};
                DatabaseLock lock = helper.lock;
                lock.lock();
                try {
                    helper.query("UPDATE groups set selected = ? where guid = ?", selectionArgs);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * For all, fav, search, muse and tags, the level is forced to 2 and not persisted. Calling
     * setLevel(5) on "fav" leaves level 2.
     */
    public final void setLevel(int level) {
        if (this.level != level) {
            this.level = level;
            String guid = this.guid;
            if (guid.equals("all") || guid.equals("fav") || guid.equals("search") ||
                    guid.equals("muse") || isTag()) {
                this.level = 2;
            } else if (guid.equals("0")) {
                Database.getInstance().updateGroupLevel(level, "0");
            } else {
                Database.getInstance().updateGroupLevel(level, guid);
            }
        }
    }

    public final void setTitle(String title) {
        String value = title;
        if (TextUtils.isEmpty(value)) {
            value = wm_Application.getStringResource(R.string.no_title);
        }
        // The comparison happens after the empty title is replaced. Passing "" to a group whose
        // title is already the no_title text does nothing.
        if (!value.equals(this.title)) {
            this.title = value;
            String guid = this.guid;
            // built-in folders and tags keep their titles out of the database
            if (!guid.equals("2") && !guid.equals("0") &&
                    !guid.equals("fav") && !guid.equals("1") &&
                    !guid.equals("all") && !guid.equals("muse") && !isTag()) {
                Database helper = Database.getInstance();
                String titleValue = this.title;
                DatabaseLock lock = helper.lock;
                lock.lock();
                ArrayList result = helper.query("SELECT need_sync FROM groups where guid = ?", new String[]{this.guid});
                if (!result.isEmpty()) {
                    int needSync = 0;
                    String needSyncStr = (String) ((ArrayList) result.get(0)).get(0);
                    try {
                        needSync = Integer.parseInt(needSyncStr);
                    } catch (Exception e1) {
                    }
                    if (needSync == 0) {
                        // need_sync handling matches setIcon: it is flagged only when it was 0,
                        // and a missing row means no write.
                        helper.query("UPDATE groups set title = ?, need_sync = 1 where guid = ?", new String[]{
                                titleValue == null ? "" : titleValue, this.guid});
                    } else {
                        helper.query("UPDATE groups set title = ? where guid = ?", new String[]{
                                titleValue == null ? "" : titleValue, this.guid});
                    }
                }
                lock.unlock();
            }
        }
    }

    /**
     * Built-in guids always show their localized resource string, whatever title holds. Other
     * groups return title as stored, which may be null.
     */
    public final String getDisplayTitle() {
        switch (getGuid()) {
            case "1":
                return wm_Application.getStringResource(R.string.trash);
            case "0":
                return wm_Application.getStringResource(R.string.inbox);
            case "tags_root":
                return wm_Application.getStringResource(R.string.tags);
            case "fav":
                return wm_Application.getStringResource(R.string.fav);
            case "all":
                return wm_Application.getStringResource(R.string.all);
            case "2":
                return wm_Application.getStringResource(R.string.introduction);
            case "muse":
                return wm_Application.getStringResource(R.string.muse);
            default:
                return this.title;
        }
    }

    public final void moveTo(int newRank, String newParent, boolean keepOriginal) {
        // A group is never made its own parent; such a call changes nothing.
        if (!this.guid.equals(newParent)) {
            if (GroupManager.getInstance().isHidden(newParent)) {
                if (this.children != null && !this.children.isEmpty()) {
                    // This runs before parentFolder is reassigned, so the qualifying children move
                    // to the group's current parent, not to newParent.
                    applySheet(this, this.getParentFolder());
                }
            }
            // Example: rank 3 under "A", moved to rank 0 under "B". With keepOriginal the original
            // stays A/3. Without it, the original becomes B/0.
            if (keepOriginal) {
                this.originalParent = this.parentFolder;
                this.originalRank = this.rank;
            } else {
                this.originalParent = newParent;
                this.originalRank = newRank;
            }
            this.parentFolder = newParent;
            this.rank = newRank;
            Database helper = Database.getInstance();
            // Values are read back after assignment, so the row receives exactly the in-memory
            // state. Null parents are written as "".
            String parentValue = this.parentFolder;
            int rankValue = this.rank;
            String originalParentValue = this.originalParent;
            int originalRankValue = this.originalRank;
            DatabaseLock lock = helper.lock;
            lock.lock();
            ArrayList result = helper.query("SELECT need_sync FROM groups where guid = ?", new String[]{this.guid});
            if (!result.isEmpty()) {
                int needSync = 0;
                String needSyncStr = (String) ((ArrayList) result.get(0)).get(0);
                try {
                    needSync = Integer.parseInt(needSyncStr);
                } catch (Exception e1) {
                }
                // One statement writes all four position columns, so a reader never sees the new
                // parent paired with the old rank.
                if (needSync == 0) {
                    helper.query("UPDATE groups set parent_folder = ?, original_parent = ?, rank = ?, original_rank = ?, need_sync = 1 where guid = ?"
                            , new String[]{parentValue == null ? "" : parentValue,
                                    originalParentValue == null ? "" : originalParentValue,
                                    String.valueOf(rankValue), String.valueOf(originalRankValue),
                                    this.guid});
                } else {
                    helper.query("UPDATE groups set parent_folder = ?, original_parent = ?, rank = ?, original_rank = ? where guid = ?"
                            , new String[]{parentValue == null ? "" : parentValue,
                                    originalParentValue == null ? "" : originalParentValue,
                                    String.valueOf(rankValue), String.valueOf(originalRankValue),
                                    this.guid});
                }
            }
            lock.unlock();
        }
    }
}
