/*
 * Wraps one SQLCipher connection behind two helpers: run executes statements that return no rows,
 * and select reads rows as string lists. Nearly every public method, including the many aliases,
 * reaches the database through these two under lock. Settings live in the info table and are read
 * through an in-memory cache, which setSetting and removeSetting keep in step. Changes to several
 * rows open a transaction with beginTransaction and must close it with endTransaction, which
 * commits only when passed true. Server records go through saveGroups, applySheet,
 * updateSheetFields, mergeRecords and saveParams, which compare need_sync codes and versions to
 * decide whether local or server values win.
 */
package app.sync;

import android.database.Cursor;
import android.text.TextUtils;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.SyncRecord;
import app.events.ConfigEvent;
import app.model.Note;
import app.renbevio.sheet.PrefsHelper;
import app.report.ReportSession;
import app.ai.CategoryStore;

import co.renbevio.android.wm_Application;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * The app's local store: one SQLCipher database opened once per process. Rows come back as lists
 * of column strings (null for SQL NULL). Every statement runs under lock, which is reentrant, so
 * a caller may hold it around several calls and a transaction.
 *
 * need_sync of sheets: 0 synced, 1 changed locally, 2 new, 3 new and being uploaded, -1 deleted
 * with its folder, -2 emptied from the trash, -3 deleted. need_sync_content: 0 synced, 1 changed
 * locally, 2 newer on the server (with version_content 0 also changed locally), 4 refused by the
 * server as too large. Groups use the same metadata codes, tags 0/1/2/-1 with dirty_fields 1
 * title, 2 colour, 4 rank, sheet_tags 0/2/-1, attachments 1 to upload, 3 in a batch, 0 synced, -1
 * to download, -3 given up, ai 2/3 to send, 1 waiting for the result, 0 done, -3 unknown to the
 * server.
 */
public final class Database {
    // Reads of these constants in the callers are left over from class initialisation; they carry
    // no data.
    public static final String name = "", DB_NAME = "", NAME = "", tag = "", defaultText = "", rootPath = "",
            current = "", currentId = "", deviceGuid = "", sessionKey = "", timestamp = "", path = "", serverDate = "", value = "";

    /**
     * Resolved in the app's database directory by the constructor.
     */
    private static final String FILE_NAME = "renbevio.db";

    // The schema of the store; every statement is idempotent and runs on each open.
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS info (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE IF NOT EXISTS groups (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, "
                    + "parent_folder TEXT DEFAULT '', original_parent TEXT DEFAULT '', title TEXT DEFAULT '', "
                    + "sort_type INTEGER DEFAULT 0, rank INTEGER DEFAULT 0, original_rank INTEGER DEFAULT 0, "
                    + "can_delete INTEGER DEFAULT 1, expanded INTEGER DEFAULT 0, selected INTEGER DEFAULT 0, "
                    + "icon TEXT DEFAULT '', cur_sheet TEXT DEFAULT '', locked INTEGER DEFAULT 0, "
                    + "create_time INTEGER DEFAULT 0, update_time INTEGER DEFAULT 0, need_sync INTEGER DEFAULT 0, "
                    + "usn INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS sheets (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, "
                    + "content TEXT DEFAULT '', folder TEXT DEFAULT '0', original_folder TEXT DEFAULT '', "
                    + "rank INTEGER DEFAULT 0, original_rank INTEGER DEFAULT 0, fav INTEGER DEFAULT 0, "
                    + "pin INTEGER DEFAULT 0, used_ai INTEGER DEFAULT 0, pos INTEGER DEFAULT 0, "
                    + "scroll_pos INTEGER DEFAULT 0, create_time INTEGER DEFAULT 0, update_time INTEGER DEFAULT 0, "
                    + "version INTEGER DEFAULT 0, version_content INTEGER DEFAULT 0, need_sync INTEGER DEFAULT 0, "
                    + "need_sync_content INTEGER DEFAULT 0, get_api_ver INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS sheets_history (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, "
                    + "sheet_guid TEXT, content TEXT, word_count INTEGER DEFAULT 0, update_time INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS tags (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE NOT NULL, "
                    + "title TEXT DEFAULT '', color TEXT DEFAULT '', rank INTEGER DEFAULT 0, "
                    + "create_time INTEGER DEFAULT 0, update_time INTEGER DEFAULT 0, need_sync INTEGER DEFAULT 0, "
                    + "dirty_fields INTEGER DEFAULT 0, usn INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS sheet_tags (id INTEGER PRIMARY KEY AUTOINCREMENT, sheet_guid TEXT, "
                    + "tag_guid TEXT, create_time INTEGER DEFAULT 0, need_sync INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS attachments (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE NOT NULL, "
                    + "original_filename TEXT DEFAULT '', need_sync INTEGER DEFAULT 0, err_count INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS ai (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE NOT NULL, "
                    + "type TEXT DEFAULT '', msg TEXT DEFAULT '', need_sync INTEGER DEFAULT 0, "
                    + "timestamp INTEGER DEFAULT 0, err_count INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT UNIQUE, "
                    + "content TEXT DEFAULT '', format TEXT DEFAULT '', shown INTEGER DEFAULT 0, "
                    + "create_time INTEGER DEFAULT 0)",
            "CREATE INDEX IF NOT EXISTS sheets_folder ON sheets (folder)",
            "CREATE INDEX IF NOT EXISTS sheet_tags_sheet ON sheet_tags (sheet_guid)",
            "CREATE INDEX IF NOT EXISTS sheet_tags_tag ON sheet_tags (tag_guid)",
            "CREATE INDEX IF NOT EXISTS history_sheet ON sheets_history (sheet_guid)",
    };

    // Columns read into a Sheet by toSheet.
    private static final String SHEET_COLUMNS = "guid, folder, original_folder, rank, original_rank, update_time, "
            + "create_time, version_content, used_ai, fav, pin, content, need_sync_content";

    // Data tables emptied when the account changes.
    private static final String[] DATA_TABLES = {"sheets", "sheets_history", "groups", "tags", "sheet_tags", "attachments", "ai", "messages"};

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    public static Database instance;

    /**
     * The one connection; apart from the constructor, clear and the transaction calls, it is used
     * only inside run and select.
     */
    public final SQLiteDatabase db;
    /**
     * Guards db and cache; beginTransaction takes it and endTransaction gives it back, so it is
     * held for the whole transaction.
     */
    public final DatabaseLock lock = new DatabaseLock();
    // Values of the info table by key, "" for a key that has no row.
    public final HashMap<String, String> cache = new HashMap<>();
    // The server's date format, used for modified_at and created_at.
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // Download keys handed out by nextAttachmentKey in this session.
    private final HashSet<String> claimedKeys = new HashSet<>();

    public Database() {
        File file = wm_Application.instance.getDatabasePath(FILE_NAME);
        File dir = file.getParentFile();
        // The database directory may not exist yet on a fresh install, so it is created before the
        // file is opened there.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(file, "", null, null);
        // Every schema statement uses IF NOT EXISTS, so running them on each open leaves existing
        // tables and their rows untouched.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        // Runs after the schema because it inserts into groups.
        seedGroups();
    }

    /**
     * Synchronized so that two threads calling at once cannot open two connections.
     */
    public static synchronized Database getInstance() {
        if (instance == null) {
            instance = new Database();
        }
        return instance;
    }

    /**
     * Each of the next three accessors returns the same instance as getInstance.
     */
    public static Database getDatabase() {
        return getInstance();
    }

    public static Database open() {
        return getInstance();
    }

    /** Holder of the usn that folder requests carry. */
    public static Database getSyncInfo() {
        return getInstance();
    }

    // ---------------------------------------------------------------------------------------------
    // Plain SQL

    private static boolean returnsRows(String sql) {
        // Decides by the first keyword after trimming; for example " select 1" gives SELECT and
        // returns rows. Any other leading word goes to run instead.
        String s = sql.trim().toUpperCase(Locale.ROOT);
        return s.startsWith("SELECT") || s.startsWith("WITH") || s.startsWith("PRAGMA");
    }

    private static String[] bindable(String[] args) {
        // Null arguments become empty text, because rawQuery binds strings only; a null argument
        // therefore matches rows holding '' rather than NULL.
        if (args == null) {
            return null;
        }
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = args[i] != null ? args[i] : "";
        }
        return out;
    }

    // Runs a statement that returns no rows and gives the number of rows it changed.
    private int run(String sql, String[] args) {
        // The lock keeps compile and execute together, so a statement from another thread cannot
        // land inside a caller's open transaction.
        lock.lock();
        try {
            SQLiteStatement statement = db.compileStatement(sql);
            try {
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        // Unlike select, run binds a null argument as SQL NULL, so inserts can
                        // store real NULLs.
                        if (args[i] == null) {
                            statement.bindNull(i + 1);
                        } else {
                            statement.bindString(i + 1, args[i]);
                        }
                    }
                }
                String s = sql.trim().toUpperCase(Locale.ROOT);
                // An insert counts as one changed row when executeInsert returns a row id and as
                // none when it returns -1.
                if (s.startsWith("INSERT") || s.startsWith("REPLACE")) {
                    return statement.executeInsert() != -1 ? 1 : 0;
                }
                // UPDATE, DELETE and any other statement return the number of rows they changed.
                return statement.executeUpdateDelete();
            } finally {
                // The statement is closed on every path, including when binding or execution
                // throws.
                statement.close();
            }
        } finally {
            lock.unlock();
        }
    }

    private ArrayList<ArrayList<String>> select(String sql, String[] args) {
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        lock.lock();
        try {
            Cursor cursor = db.rawQuery(sql, bindable(args));
            try {
                int columns = cursor.getColumnCount();
                while (cursor.moveToNext()) {
                    ArrayList<String> row = new ArrayList<>(columns);
                    for (int i = 0; i < columns; i++) {
                        // SQL NULL stays null, so callers can tell it from ''; numbers come back
                        // as their text form.
                        row.add(cursor.isNull(i) ? null : cursor.getString(i));
                    }
                    rows.add(row);
                }
            } finally {
                // The cursor is closed before the lock is released, even when reading throws.
                cursor.close();
            }
        } finally {
            lock.unlock();
        }
        return rows;
    }

    /** Runs any statement; a SELECT gives its rows, anything else an empty list. */
    public final ArrayList query(String sql, String[] args) {
        // The choice of path comes from returnsRows; a statement without rows is still run, and
        // its change count is dropped.
        if (returnsRows(sql)) {
            return select(sql, args);
        }
        run(sql, args);
        return new ArrayList();
    }

    public final ArrayList<ArrayList<String>> rawQuery(String sql, String[] args) {
        return select(sql, args);
    }

    public final ArrayList executeQuery(String sql, String[] args) {
        return query(sql, args);
    }

    public final ArrayList execute(String sql, String[] args) {
        return query(sql, args);
    }

    /** With mustChange, true only when the statement changed a row; otherwise true when it ran. */
    public final boolean execute(String sql, String[] args, boolean mustChange) {
        // Failures are logged and reported as false; the overloads without mustChange let the
        // exception reach the caller.
        try {
            int changed = run(sql, args);
            return !mustChange || changed > 0;
        } catch (RuntimeException e) {
            android.util.Log.e("wm_DB", "Statement failed: " + sql, e);
            return false;
        }
    }

    public final boolean executeUpdate(String sql, String[] args, boolean mustChange) {
        return execute(sql, args, mustChange);
    }

    public final void executeUpdate(String sql, String[] args) {
        run(sql, args);
    }

    public final void execSql(String sql, String[] args) {
        run(sql, args);
    }

    public final void execSql(String sql, String[] args, boolean mustChange) {
        execute(sql, args, mustChange);
    }

    public final void execSQL(String sql, String[] args) {
        run(sql, args);
    }

    public final boolean exists(String sql) {
        // True when the query yields at least one row; it takes no arguments.
        return !select(sql, null).isEmpty();
    }

    /** Each row becomes a map from the given keys, in column order. */
    public final ArrayList<Map<String, String>> queryMaps(String sql, String[] keys) {
        ArrayList<Map<String, String>> maps = new ArrayList<>();
        for (ArrayList<String> row : select(sql, null)) {
            HashMap<String, String> map = new HashMap<>();
            // Stops at the shorter of keys and columns; extra keys get no entry, and extra columns
            // are dropped.
            for (int i = 0; i < keys.length && i < row.size(); i++) {
                map.put(keys[i], row.get(i));
            }
            maps.add(map);
        }
        return maps;
    }

    private String first(String sql, String... args) {
        ArrayList<ArrayList<String>> rows = select(sql, args);
        // Null when there is no row or the first value is NULL; for example, max(usn) over an
        // empty table gives one row holding NULL, so the result is null.
        return rows.isEmpty() || rows.get(0).isEmpty() ? null : rows.get(0).get(0);
    }

    private ArrayList<String> column(String sql, String... args) {
        ArrayList<String> values = new ArrayList<>();
        for (ArrayList<String> row : select(sql, args)) {
            // Only the first column of each row is kept.
            values.add(row.get(0));
        }
        return values;
    }

    /** Takes the lock and opens a transaction; endTransaction closes both. */
    public final void beginTransaction() {
        // If beginTransaction throws, the lock is released at once; otherwise it stays held until
        // endTransaction.
        lock.lock();
        try {
            db.beginTransaction();
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    /**
     * Every beginTransaction must be paired with this call; success false rolls the work back.
     */
    public final void endTransaction(boolean success) {
        try {
            if (success) {
                db.setTransactionSuccessful();
            }
            // The lock is released in finally even when ending the transaction throws, so a failed
            // commit cannot leave it held.
            db.endTransaction();
        } finally {
            lock.unlock();
        }
    }

    public final void beginBatch() {
        beginTransaction();
    }

    public final void endBatch(boolean success) {
        endTransaction(success);
    }

    // ---------------------------------------------------------------------------------------------
    // Values: the info table, read through cache

    public final String getSetting(String key) {
        // The check and the fill of the cache happen under the lock, so setSetting cannot slip in
        // between them.
        lock.lock();
        try {
            String stored = cache.get(key);
            // A missing row is cached as "", so it is queried only once; callers cannot tell a
            // missing key from a stored empty value.
            if (stored == null) {
                stored = first("SELECT value FROM info WHERE key = ?", key);
                if (stored == null) {
                    stored = "";
                }
                cache.put(key, stored);
            }
            return stored;
        } finally {
            lock.unlock();
        }
    }

    public final void setSetting(String newValue, String key) {
        // Null is stored as "", matching what getSetting returns for a missing key.
        String stored = newValue != null ? newValue : "";
        lock.lock();
        try {
            run("INSERT OR REPLACE INTO info (key, value) VALUES (?, ?)", new String[]{key, stored});
            // The cache changes only after the write, inside the same lock.
            cache.put(key, stored);
        } finally {
            lock.unlock();
        }
    }

    private void removeSetting(String key) {
        lock.lock();
        try {
            run("DELETE FROM info WHERE key = ?", new String[]{key});
            // Dropping the cache entry makes the next read query the table again and then cache
            // "".
            cache.remove(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * This and the next three methods are aliases of getSetting.
     */
    public final String get(String key) {
        return getSetting(key);
    }

    public final String getValue(String key) {
        return getSetting(key);
    }

    public final String getString(String key) {
        return getSetting(key);
    }

    public final String getPreference(String key) {
        return getSetting(key);
    }

    /**
     * Read as a flag through isTrue, so a missing key gives false.
     */
    public final boolean getFlag(String key) {
        return isTrue(getSetting(key));
    }

    public final boolean hasFlag(String key) {
        return isTrue(getSetting(key));
    }

    /**
     * Aliases of setSetting; each takes the value first and the key second.
     */
    public final void put(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void setInfo(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void putSetting(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void putValue(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void setValue(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void saveSetting(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void saveValue(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void setOption(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void setPreference(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void putString(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void logEvent(String newValue, String key) {
        setSetting(newValue, key);
    }

    public final void updateField(String newValue, String key) {
        setSetting(newValue, key);
    }

    // ---------------------------------------------------------------------------------------------
    // Parsing of stored strings

    public static boolean isTrue(String text) {
        if (text == null) {
            return false;
        }
        // Accepts "true" in any case or any whole number other than zero: " 1 " gives true, while
        // "0", "yes" and "1.5" give false.
        String s = text.trim();
        if ("true".equalsIgnoreCase(s)) {
            return true;
        }
        try {
            return Long.parseLong(s) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Aliases of isTrue.
     */
    public static boolean parseFlag(String text) {
        return isTrue(text);
    }

    public static boolean toBoolean(String text) {
        return isTrue(text);
    }

    public static boolean parseBoolean(String text) {
        return isTrue(text);
    }

    public static boolean isFlagSet(String text) {
        return isTrue(text);
    }

    /**
     * Tries a whole number first, then a decimal cut toward zero: "12.9" gives 12, and null or
     * "abc" give 0.
     */
    public static long toLong(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            try {
                return (long) Double.parseDouble(text.trim());
            } catch (Exception e2) {
                return 0L;
            }
        }
    }

    private static int toInt(String text) {
        // The long is narrowed to int, so values outside the int range wrap around.
        return (int) toLong(text);
    }

    /** Stored times are milliseconds; a server date in dateFormat's form is also read. */
    public static long parseTime(String text) {
        // Null or empty text means no time.
        if (TextUtils.isEmpty(text)) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
        }
        try {
            return (long) Double.parseDouble(text.trim());
        } catch (Exception e) {
        }
        try {
            // Reads the yyyy-MM-dd HH:mm:ss form in the device's default time zone; any other text
            // gives 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text.trim()).getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** A server date as milliseconds, or now when the text is missing or unreadable. */
    public final long toTimestamp(long now, String text) {
        // Zero or negative results fall back to now: "" gives now, and "1500" gives 1500.
        long time = parseTime(text);
        return time > 0 ? time : now;
    }

    /** The ids of a JSON array text in order; an unreadable text gives an empty list. */
    public static ArrayList parseIdList(String text) {
        ArrayList<String> ids = new ArrayList<>();
        // Null or empty text gives an empty list without parsing.
        if (TextUtils.isEmpty(text)) {
            return ids;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                String id = array.optString(i);
                if (!TextUtils.isEmpty(id)) {
                    ids.add(id);
                }
            }
        } catch (Exception e) {
            // A parse error returns an empty list, never a partial one.
            ids.clear();
        }
        return ids;
    }

    /** Each id mapped to its index; null when an id repeats. */
    public static HashMap buildRankMap(ArrayList ids) {
        HashMap<String, Integer> ranks = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            // HashMap.put returns the earlier index when an id repeats: ["a","b"] gives {a=0,
            // b=1}, while ["a","b","a"] gives null.
            if (ranks.put((String) ids.get(i), i) != null) {
                return null;
            }
        }
        return ranks;
    }

    /** A tag id list as a sorted JSON array without repeats, so two lists compare by equals. */
    public static String normalizeTagIds(String text) {
        // Example: ["b","a","b"] becomes ["a","b"], and unreadable text becomes [].
        ArrayList<String> ids = new ArrayList<>(new HashSet<String>(parseIdList(text)));
        Collections.sort(ids);
        return new JSONArray(ids).toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Groups

    private void seedGroups() {
        // The inbox ("0") and trash ("1") rows hold their sort type; they are never deleted.
        String now = String.valueOf(System.currentTimeMillis());
        // INSERT OR IGNORE leaves existing rows, with their sort type and times, unchanged; the
        // seeded rows get can_delete 0.
        for (String guid : new String[]{"0", "1"}) {
            run("INSERT OR IGNORE INTO groups (guid, parent_folder, original_parent, title, rank, can_delete, "
                    + "create_time, update_time, need_sync, usn) VALUES (?, '', '', '', 0, 0, ?, ?, 0, 0)", new String[]{guid, now, now});
        }
    }

    /** Guids of the groups inside the trash, at any depth. */
    public final ArrayList loadGuids() {
        HashMap<String, String> parents = new HashMap<>();
        // Only folders not marked deleted (need_sync >= 0) take part in the walk.
        for (ArrayList<String> row : select("SELECT guid, parent_folder FROM groups WHERE need_sync >= 0", null)) {
            parents.put(row.get(0), row.get(1) != null ? row.get(1) : "");
        }
        ArrayList<String> trashed = new ArrayList<>();
        for (String guid : parents.keySet()) {
            HashSet<String> seen = new HashSet<>();
            String parent = parents.get(guid);
            // Walks up the parent chain until it meets the trash, an empty parent or a parent
            // already seen, which stops cycles. For C in B in 1, both C and B are listed; 1 itself
            // has no parent and is not.
            while (!TextUtils.isEmpty(parent) && seen.add(parent)) {
                if ("1".equals(parent)) {
                    trashed.add(guid);
                    break;
                }
                parent = parents.get(parent);
            }
        }
        return trashed;
    }

    /** The highest usn of the groups, which folder requests carry. */
    public final int getUsn() {
        // Groups with no usn, or no groups at all, give 0.
        return toInt(first("SELECT max(usn) FROM groups"));
    }

    public final void updateGroupLevel(int level, String guid) {
        // Only a synced folder (0) is marked changed; new (2) or deleted folders keep their code.
        run("UPDATE groups SET sort_type = ?, need_sync = CASE WHEN need_sync = 0 THEN 1 ELSE need_sync END WHERE guid = ?",
                new String[]{String.valueOf(level), guid});
    }

    /**
     * A folder and its sub-folders are removed with their sheets: rows the server never had go at
     * once, the rest wait at need_sync -1 for the server to confirm.
     */
    public final void deleteGroup(String guid) {
        // Empty guids and the built-in inbox and trash are never deleted.
        if (TextUtils.isEmpty(guid) || "0".equals(guid) || "1".equals(guid)) {
            return;
        }
        // Recursive calls open nested transactions inside this one; the lock is reentrant, so the
        // same thread can take it again.
        beginTransaction();
        boolean ok = false;
        try {
            for (String child : column("SELECT guid FROM groups WHERE parent_folder = ? AND need_sync >= 0", guid)) {
                // A folder that names itself as parent is skipped so it does not recurse into
                // itself.
                if (!guid.equals(child)) {
                    deleteGroup(child);
                }
            }
            // Sheets the server never had (2 or 3) are removed with their history and tag links.
            for (String sheet : column("SELECT guid FROM sheets WHERE folder = ? AND need_sync IN (2, 3)", guid)) {
                removeSheetRows(sheet);
            }
            // The remaining live sheets wait at -1 for the server.
            run("UPDATE sheets SET need_sync = -1 WHERE folder = ? AND need_sync >= 0", new String[]{guid});
            // A folder that is still new (2) is deleted at once; any other is marked -1 only when
            // can_delete is 1, so a built-in folder keeps its code.
            if (toInt(first("SELECT need_sync FROM groups WHERE guid = ?", guid)) == 2) {
                run("DELETE FROM groups WHERE guid = ?", new String[]{guid});
            } else {
                run("UPDATE groups SET need_sync = -1 WHERE guid = ? AND can_delete = 1", new String[]{guid});
            }
            ok = true;
        } finally {
            // An exception leaves ok false, so everything done in this call is rolled back.
            endTransaction(ok);
        }
    }

    /**
     * Empties a folder (the trash): sheets and sub-folders the server never had are deleted, the
     * others wait at need_sync -2 until the server has emptied its trash.
     */
    public final void clearGroup(String guid) {
        beginTransaction();
        boolean ok = false;
        try {
            ArrayList<String> folders = new ArrayList<>();
            folders.add(guid);
            // Only the trash also takes its nested folders from loadGuids, which is read before
            // any change; another folder is emptied of its own sheets only.
            if ("1".equals(guid)) {
                folders.addAll(loadGuids());
            }
            for (String folder : folders) {
                for (String sheet : column("SELECT guid FROM sheets WHERE folder = ? AND need_sync IN (2, 3)", folder)) {
                    removeSheetRows(sheet);
                }
                run("UPDATE sheets SET need_sync = -2 WHERE folder = ? AND need_sync >= 0", new String[]{folder});
                // The emptied folder itself stays; only the folders inside it go.
                if (!folder.equals(guid)) {
                    // The delete of new folders runs before the update, because marking first
                    // would turn 2 into -2 and the row would never be deleted.
                    run("DELETE FROM groups WHERE guid = ? AND need_sync = 2 AND can_delete = 1", new String[]{folder});
                    run("UPDATE groups SET need_sync = -2 WHERE guid = ? AND need_sync >= 0 AND can_delete = 1", new String[]{folder});
                }
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    public final void removeAll(String guid) {
        clearGroup(guid);
    }

    /**
     * Any value is read through toString, so numbers in server maps arrive as text; a missing key
     * gives null.
     */
    private static String get(Map map, String key) {
        Object v = map.get(key);
        return v != null ? v.toString() : null;
    }

    /**
     * Writes folders sent by the server. A folder with no local changes takes the server's
     * values; one with changes keeps them unless it is among the sent rows and still holds what
     * was sent, which the server has now confirmed. Returns whether a row changed.
     */
    public final boolean saveGroups(ArrayList folders, ArrayList sent) {
        // Without folders nothing is written and nothing counts as changed.
        if (folders == null) {
            return false;
        }
        HashMap<String, Map> sentById = new HashMap<>();
        if (sent != null) {
            for (Object o : sent) {
                // Sent rows are indexed by local_id, so each server folder can be matched with
                // what this device sent.
                if (o instanceof Map && get((Map) o, "local_id") != null) {
                    sentById.put(get((Map) o, "local_id"), (Map) o);
                }
            }
        }
        boolean changed = false;
        beginTransaction();
        boolean ok = false;
        try {
            String now = String.valueOf(System.currentTimeMillis());
            for (Object o : folders) {
                if (!(o instanceof Map)) {
                    continue;
                }
                Map folder = (Map) o;
                String guid = get(folder, "local_id");
                if (TextUtils.isEmpty(guid)) {
                    continue;
                }
                ArrayList<ArrayList<String>> local = select("SELECT need_sync, title, icon, parent_folder, rank, sort_type, usn FROM groups WHERE guid = ?", new String[]{guid});
                String title = get(folder, "name");
                String icon = get(folder, "icon");
                String parent = get(folder, "primary_directory_local_id");
                String originalParent = get(folder, "history_primary_directory_id");
                String rank = get(folder, "sort");
                String sortType = get(folder, "sort_type");
                String usn = get(folder, "usn");
                String locked = get(folder, "is_locked");
                if (local.isEmpty()) {
                    // The built-in guids 0, 1 and 2 are inserted as not deletable.
                    boolean builtIn = "0".equals(guid) || "1".equals(guid) || "2".equals(guid);
                    // A folder new to this device is stored synced (0); a missing history parent
                    // falls back to the parent, and the rank also becomes original_rank.
                    run("INSERT INTO groups (guid, parent_folder, original_parent, title, sort_type, rank, original_rank, can_delete, "
                                    + "expanded, selected, icon, locked, create_time, update_time, need_sync, usn) "
                                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?, ?, 0, ?)",
                            new String[]{guid, orEmpty(parent), orEmpty(originalParent != null ? originalParent : parent), orEmpty(title),
                                    String.valueOf(toInt(sortType)), String.valueOf(toInt(rank)), String.valueOf(toInt(rank)), builtIn ? "0" : "1",
                                    orEmpty(icon), isTrue(locked) ? "1" : "0", now, now, String.valueOf(toInt(usn))});
                    changed = true;
                    continue;
                }
                ArrayList<String> row = local.get(0);
                int needSync = toInt(row.get(0));
                // A folder deleted here keeps waiting for its deletion to go up; server values are
                // ignored.
                if (needSync < 0) {
                    continue;
                }
                Map mine = sentById.get(guid);
                // Each field the sent map holds must still equal the local value, and fields it
                // lacks do not block. For example, if "A" was sent as the name and the user has
                // since renamed the folder "B", confirmed is false and "B" is kept.
                boolean confirmed = needSync != 0 && mine != null
                        && (!mine.containsKey("name") || orEmpty(get(mine, "name")).equals(orEmpty(row.get(1))))
                        && (!mine.containsKey("icon") || orEmpty(get(mine, "icon")).equals(orEmpty(row.get(2))))
                        && (!mine.containsKey("primary_directory_local_id") || orEmpty(get(mine, "primary_directory_local_id")).equals(orEmpty(row.get(3))))
                        && (!mine.containsKey("sort") || toInt(get(mine, "sort")) == toInt(row.get(4)))
                        && (!mine.containsKey("sort_type") || toInt(get(mine, "sort_type")) == toInt(row.get(5)));
                if (needSync == 0 || confirmed) {
                    // Only the fields the server sent are written.
                    ArrayList<String> sets = new ArrayList<>();
                    ArrayList<String> args = new ArrayList<>();
                    // The titles of the inbox and trash rows are never taken from the server.
                    if (title != null && !"0".equals(guid) && !"1".equals(guid)) {
                        sets.add("title = ?");
                        args.add(title);
                    }
                    if (icon != null) {
                        sets.add("icon = ?");
                        args.add(icon);
                    }
                    if (parent != null) {
                        sets.add("parent_folder = ?");
                        args.add(parent);
                    }
                    if (originalParent != null) {
                        sets.add("original_parent = ?");
                        args.add(originalParent);
                    }
                    if (rank != null) {
                        sets.add("rank = ?");
                        args.add(String.valueOf(toInt(rank)));
                    }
                    if (sortType != null) {
                        sets.add("sort_type = ?");
                        args.add(String.valueOf(toInt(sortType)));
                    }
                    if (locked != null) {
                        sets.add("locked = ?");
                        args.add(isTrue(locked) ? "1" : "0");
                    }
                    sets.add("usn = ?");
                    // The usn never goes down: a server usn of 5 over a local 7 keeps 7.
                    args.add(String.valueOf(Math.max(toInt(usn), toInt(row.get(6)))));
                    // Every update in this branch leaves the folder synced.
                    sets.add("need_sync = 0");
                    args.add(guid);
                    // A folder counts as changed when the UPDATE matched its row.
                    if (run("UPDATE groups SET " + TextUtils.join(", ", sets) + " WHERE guid = ?", args.toArray(new String[0])) > 0) {
                        changed = true;
                    }
                } else if (usn != null && toInt(usn) > toInt(row.get(6))) {
                    // While local changes are unconfirmed, only a higher server usn is taken.
                    run("UPDATE groups SET usn = ? WHERE guid = ?", new String[]{String.valueOf(toInt(usn)), guid});
                }
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
        return changed;
    }

    public final void mergeRows(ArrayList folders, ArrayList sent) {
        saveGroups(folders, sent);
    }

    // ---------------------------------------------------------------------------------------------
    // Sheets

    private static String orEmpty(String text) {
        return text != null ? text : "";
    }

    private static Sheet toSheet(ArrayList<String> row) {
        // The indexes follow SHEET_COLUMNS, where update_time (5) comes before create_time (6);
        // changing that string means changing these indexes.
        Sheet sheet = new Sheet(row.get(0), orEmpty(row.get(1)), orEmpty(row.get(2)), toInt(row.get(3)), toInt(row.get(4)),
                new Date(parseTime(row.get(5))), new Date(parseTime(row.get(6))), toInt(row.get(7)),
                isTrue(row.get(8)), isTrue(row.get(9)), isTrue(row.get(10)));
        // The body is at hand unless the server holds a newer one that is not downloaded yet.
        sheet.pendingSync = toInt(row.get(12)) != 2;
        // The content is handed over together with the pendingSync flag worked out just above.
        sheet.setContent(orEmpty(row.get(11)), sheet.pendingSync);
        return sheet;
    }

    /** A sheet that is not deleted, with its content; null when there is none. */
    public final Sheet loadSheet(String guid) {
        // Rows marked deleted (need_sync < 0) count as absent.
        ArrayList<ArrayList<String>> rows = select("SELECT " + SHEET_COLUMNS + " FROM sheets WHERE guid = ? AND need_sync >= 0", new String[]{guid});
        return rows.isEmpty() ? null : toSheet(rows.get(0));
    }

    public final Sheet getSheet(String guid) {
        return loadSheet(guid);
    }

    /** Folders whose sheets are not listed: the trash and folders in it, closed locked folders, and the introduction unless shown. */
    private HashSet<String> hiddenFolders(boolean showIntro, ArrayList lockedIds) {
        // Starts from the folders inside the trash, then adds the trash itself.
        HashSet<String> hidden = new HashSet<String>(loadGuids());
        hidden.add("1");
        if (!showIntro) {
            // Folder "2" is hidden unless showIntro.
            hidden.add("2");
        }
        if (lockedIds != null) {
            for (Object id : lockedIds) {
                hidden.add((String) id);
            }
        }
        return hidden;
    }

    private ArrayList<Sheet> sheets(String sql, ArrayList<String> args, HashSet<String> hiddenFolders) {
        ArrayList<Sheet> sheets = new ArrayList<>();
        for (ArrayList<String> row : select(sql, args.toArray(new String[0]))) {
            // Hidden folders are filtered here, after the query, by the folder column at index 1.
            if (hiddenFolders == null || !hiddenFolders.contains(orEmpty(row.get(1)))) {
                sheets.add(toSheet(row));
            }
        }
        return sheets;
    }

    private static String likeArg(String text) {
        // Backslash is escaped first so the escapes added after it are not doubled; "50%_off"
        // becomes "%50\%\_off%".
        return "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    /**
     * The sheets of "all", "search" and "fav": every listed folder, newest first, optionally only
     * favourites, only sheets containing text, and pinned sheets first.
     */
    public final ArrayList querySheets(boolean showIntro, ArrayList lockedIds, String text, boolean favOnly, boolean pinnedFirst) {
        StringBuilder sql = new StringBuilder("SELECT " + SHEET_COLUMNS + " FROM sheets WHERE need_sync >= 0");
        ArrayList<String> args = new ArrayList<>();
        if (favOnly) {
            sql.append(" AND fav = 1");
        }
        if (!TextUtils.isEmpty(text)) {
            // The search is a substring match over the raw body, with ESCAPE matching likeArg's
            // backslashes.
            sql.append(" AND content LIKE ? ESCAPE '\\'");
            args.add(likeArg(text));
        }
        sql.append(pinnedFirst ? " ORDER BY pin DESC, update_time DESC" : " ORDER BY update_time DESC");
        return sheets(sql.toString(), args, hiddenFolders(showIntro, lockedIds));
    }

    // Sort types of a folder: 0 manual, 1 title, 2 modification, 3 creation.
    private static String sheetOrder(int sortType) {
        switch (sortType) {
            case 1:
                // The title order uses the body with leading blanks trimmed, compared without
                // case; ties go by rank.
                return "ltrim(content) COLLATE NOCASE, rank";
            case 2:
                return "update_time DESC, rank";
            case 3:
                return "create_time DESC, rank";
            default:
                // Manual order (0 or any unknown type) is ascending rank, then the newest created
                // first.
                return "rank, create_time DESC";
        }
    }

    /** The sheets of one folder in its sort type, optionally only those containing text. */
    public final ArrayList querySheetsInGroup(int sortType, String folder, String text, boolean pinnedFirst) {
        // No folders are hidden here, so a trashed or locked folder's sheets come back when it is
        // asked for directly.
        StringBuilder sql = new StringBuilder("SELECT " + SHEET_COLUMNS + " FROM sheets WHERE folder = ? AND need_sync >= 0");
        ArrayList<String> args = new ArrayList<>();
        args.add(folder);
        if (!TextUtils.isEmpty(text)) {
            sql.append(" AND content LIKE ? ESCAPE '\\'");
            args.add(likeArg(text));
        }
        // Pinned sheets, when asked for, go ahead of the folder's own order.
        sql.append(" ORDER BY ").append(pinnedFirst ? "pin DESC, " : "").append(sheetOrder(sortType));
        return sheets(sql.toString(), args, null);
    }

    public final ArrayList querySheets(int sortType, String folder, String text, boolean pinnedFirst) {
        return querySheetsInGroup(sortType, folder, text, pinnedFirst);
    }

    private static String placeholders(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Example: 3 gives "?, ?, ?".
            marks.append(i == 0 ? "?" : ", ?");
        }
        return marks.toString();
    }

    /** Sheets carrying any of the tags, newest first. */
    public final ArrayList querySheetsByTags(ArrayList tagGuids, ArrayList lockedIds, boolean pinnedFirst) {
        ArrayList<String> args = new ArrayList<>();
        for (Object guid : tagGuids) {
            args.add((String) guid);
        }
        String sql = "SELECT " + SHEET_COLUMNS + " FROM sheets WHERE need_sync >= 0 AND guid IN (SELECT sheet_guid FROM sheet_tags "
                + "WHERE need_sync >= 0 AND tag_guid IN (" + placeholders(args.size()) + "))"
                + (pinnedFirst ? " ORDER BY pin DESC, update_time DESC" : " ORDER BY update_time DESC");
        // The introduction folder is always included in tag lists; the trash and locked folders
        // are not.
        return sheets(sql, args, hiddenFolders(true, lockedIds));
    }

    /** Per folder: {sheets, favourites}. */
    public final HashMap<String, int[]> loadCounts() {
        HashMap<String, int[]> counts = new HashMap<>();
        // Counts include hidden folders; countSheets leaves them out. A NULL folder is keyed as
        // "".
        for (ArrayList<String> row : select("SELECT folder, count(*), sum(fav) FROM sheets WHERE need_sync >= 0 GROUP BY folder", null)) {
            counts.put(orEmpty(row.get(0)), new int[]{toInt(row.get(1)), toInt(row.get(2))});
        }
        return counts;
    }

    public final HashMap<String, int[]> getGroupSheetCounts() {
        return loadCounts();
    }

    public final HashMap<String, int[]> getCountOptions() {
        return loadCounts();
    }

    /** {sheets, favourites} over the listed folders of the per-folder counts. */
    public final int[] countSheets(boolean showIntro, ArrayList lockedIds, HashMap counts) {
        // Sums the {sheets, favourites} pairs of every folder that is not hidden.
        HashSet<String> hidden = hiddenFolders(showIntro, lockedIds);
        int[] total = new int[2];
        for (Object entry : counts.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (!hidden.contains((String) e.getKey())) {
                int[] count = (int[]) e.getValue();
                total[0] += count[0];
                total[1] += count[1];
            }
        }
        return total;
    }

    public final int[] getRootCounts(boolean showIntro, ArrayList lockedIds, HashMap<String, int[]> counts) {
        return countSheets(showIntro, lockedIds, counts);
    }

    public final int[] getSheetCounts(boolean showIntro, ArrayList lockedIds, HashMap<String, int[]> counts) {
        return countSheets(showIntro, lockedIds, counts);
    }

    public final int getGroupSheetCount(String folder) {
        // Counts the live sheets of one folder, hidden or not.
        return toInt(first("SELECT count(*) FROM sheets WHERE folder = ? AND need_sync >= 0", folder));
    }

    public final int countSheets(String folder) {
        return getGroupSheetCount(folder);
    }

    public final int countFolderItems(String folder) {
        return getGroupSheetCount(folder);
    }

    // Listed sheets carrying the tag, or any tag when tagGuid is null.
    private int countTaggedSheets(String tagGuid, ArrayList lockedIds) {
        // With a null tag, any sheet with a live link counts once; the subquery keeps a sheet with
        // several tags from being counted twice.
        ArrayList<String> folders = tagGuid == null
                ? column("SELECT folder FROM sheets WHERE need_sync >= 0 AND guid IN (SELECT sheet_guid FROM sheet_tags WHERE need_sync >= 0)")
                : column("SELECT folder FROM sheets WHERE need_sync >= 0 AND guid IN (SELECT sheet_guid FROM sheet_tags WHERE need_sync >= 0 AND tag_guid = ?)", tagGuid);
        HashSet<String> hidden = hiddenFolders(true, lockedIds);
        int count = 0;
        for (String folder : folders) {
            // Hidden folders are left out here, as in the lists, so the counts match what is
            // shown.
            if (!hidden.contains(orEmpty(folder))) {
                count++;
            }
        }
        return count;
    }

    public final int countForTag(String tagGuid, ArrayList lockedIds) {
        return countTaggedSheets(tagGuid, lockedIds);
    }

    public final int getTagSheetCount(String tagGuid, ArrayList lockedIds) {
        return countTaggedSheets(tagGuid, lockedIds);
    }

    public final int countSheets(String tagGuid, ArrayList<String> lockedIds) {
        return countTaggedSheets(tagGuid, lockedIds);
    }

    public final int countForIds(ArrayList lockedIds) {
        return countTaggedSheets(null, lockedIds);
    }

    public final int countTagged(ArrayList lockedIds) {
        return countTaggedSheets(null, lockedIds);
    }

    public final int getTaggedSheetCount(ArrayList lockedIds) {
        return countTaggedSheets(null, lockedIds);
    }

    // The rank that puts a sheet first in a folder's manual order.
    private int topRank(String folder) {
        // One below the lowest live rank, or 1000 for an empty folder: ranks 5 and 8 give 4.
        String min = first("SELECT min(rank) FROM sheets WHERE folder = ? AND need_sync >= 0", folder);
        return min == null ? 1000 : toInt(min) - 1;
    }

    /**
     * Creates a sheet in folder, first in its manual order or at rank when keepRank. A copy names
     * its source, whose tags it takes. Returns the new guid.
     */
    public final String createSheet(String folder, boolean keepRank, int rank, String sourceGuid, String content, boolean fav) {
        // Guids are stored in lower case.
        String guid = DisplayUtils.newGuid().toLowerCase(Locale.ROOT);
        // A missing folder means the inbox "0".
        String target = TextUtils.isEmpty(folder) ? "0" : folder;
        String now = String.valueOf(System.currentTimeMillis());
        beginTransaction();
        boolean ok = false;
        try {
            // topRank is read inside the transaction, so no other insert can take the same rank
            // between the read and the insert.
            int sheetRank = keepRank ? rank : topRank(target);
            // New sheets start at need_sync 2 with need_sync_content 0, and their own folder and
            // rank as the place to return to.
            run("INSERT INTO sheets (guid, content, folder, original_folder, rank, original_rank, fav, pin, used_ai, create_time, "
                            + "update_time, version, version_content, need_sync, need_sync_content) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?, 0, 0, 2, 0)",
                    new String[]{guid, content != null ? content : "", target, target, String.valueOf(sheetRank), String.valueOf(sheetRank),
                            fav ? "1" : "0", now, now});
            if (!TextUtils.isEmpty(sourceGuid)) {
                // Each of the source's live tags is linked again through addSheetTag, so every new
                // link waits for upload at 2.
                for (String tagGuid : getTagGuids(sourceGuid)) {
                    addSheetTag(tagGuid, guid);
                }
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
        return guid;
    }

    // Marks a metadata change for upload unless the sheet is new.
    private static final String MARK_CHANGED = "need_sync = CASE WHEN need_sync IN (2, 3) THEN need_sync ELSE 1 END";

    /**
     * Moves a sheet to a folder, first in its manual order, remembering where it came from (the
     * trash puts it back there).
     */
    public final void moveSheet(String guid, String folder, String originalFolder, int originalRank) {
        // Holding the lock keeps the topRank read and the update together.
        lock.lock();
        try {
            // The target rank always puts the sheet first; the original place comes from the
            // caller.
            run("UPDATE sheets SET folder = ?, rank = ?, original_folder = ?, original_rank = ?, " + MARK_CHANGED + " WHERE guid = ?",
                    new String[]{folder, String.valueOf(topRank(folder)), orEmpty(originalFolder), String.valueOf(originalRank), guid});
        } finally {
            lock.unlock();
        }
    }

    public final void moveSheetToGroup(String guid, String folder, String originalFolder, int originalRank) {
        moveSheet(guid, folder, originalFolder, originalRank);
    }

    public final void insertSheet(String guid, String folder, String originalFolder, long originalRank) {
        moveSheet(guid, folder, originalFolder, (int) originalRank);
    }

    /** Moves the sheets to a folder for good: the folder also becomes their original place. */
    public final void moveSheetsToGroup(String folder, ArrayList guids) {
        beginTransaction();
        boolean ok = false;
        try {
            for (Object guid : guids) {
                // topRank is read again for each sheet, so each one goes above the one before: [a,
                // b] into a folder whose lowest rank is 5 gives a 4 and b 3, so b comes first.
                int rank = topRank(folder);
                run("UPDATE sheets SET folder = ?, rank = ?, original_folder = ?, original_rank = ?, " + MARK_CHANGED + " WHERE guid = ?",
                        new String[]{folder, String.valueOf(rank), folder, String.valueOf(rank), (String) guid});
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    /** Puts the sheets into the folder ahead of its other sheets, in the given order. */
    public final void replaceFolderSheets(String folder, ArrayList guids) {
        beginTransaction();
        boolean ok = false;
        try {
            // Builds a block of ranks ending just below the current top. With a lowest rank of 5
            // and three sheets, they get 2, 3 and 4 in the given order.
            int rank = topRank(folder) - guids.size() + 1;
            for (Object guid : guids) {
                run("UPDATE sheets SET folder = ?, rank = ?, original_folder = ?, original_rank = ?, " + MARK_CHANGED + " WHERE guid = ?",
                        new String[]{folder, String.valueOf(rank), folder, String.valueOf(rank), (String) guid});
                rank++;
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    // Removes a sheet with its history and tag links.
    private void removeSheetRows(String guid) {
        // History and tag links go before the sheet row, so none are left pointing at a missing
        // sheet.
        run("DELETE FROM sheets_history WHERE sheet_guid = ?", new String[]{guid});
        run("DELETE FROM sheet_tags WHERE sheet_guid = ?", new String[]{guid});
        run("DELETE FROM sheets WHERE guid = ?", new String[]{guid});
    }

    /** Deletes sheets: new ones at once, the others at need_sync -3 until the server confirms. */
    public final void deleteSheets(ArrayList guids) {
        beginTransaction();
        boolean ok = false;
        try {
            for (Object o : guids) {
                String guid = (String) o;
                // A missing row reads as 0 and falls to the update, which matches only live rows,
                // so missing or already deleted sheets stay as they are.
                int needSync = toInt(first("SELECT need_sync FROM sheets WHERE guid = ?", guid));
                if (needSync == 2 || needSync == 3) {
                    removeSheetRows(guid);
                } else {
                    run("UPDATE sheets SET need_sync = -3 WHERE guid = ? AND need_sync >= 0", new String[]{guid});
                }
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    /** Removes a sheet the server no longer has; false when there was no such sheet. */
    public final boolean deleteSheet(String guid) {
        // Only a live sheet is removed; one deleted here and not yet confirmed stays.
        beginTransaction();
        boolean ok = false;
        boolean found = false;
        try {
            found = first("SELECT guid FROM sheets WHERE guid = ? AND need_sync >= 0", guid) != null;
            if (found) {
                removeSheetRows(guid);
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
        return found;
    }

    /**
     * Keeps an edit made over a body the server refused (it goes up again) or over a newer server
     * body (version_content 0: the two are merged on download).
     */
    public final boolean updateConflictedContent(String guid, String content) {
        // SQLite evaluates every SET expression on the old values, so both CASEs see the old
        // need_sync_content: 4 becomes 1, and 2 keeps its code while version_content becomes 0.
        // The text and update_time are written in every case.
        return run("UPDATE sheets SET content = ?, need_sync_content = CASE need_sync_content WHEN ? THEN ? ELSE need_sync_content END, "
                        + "version_content = CASE need_sync_content WHEN ? THEN ? ELSE version_content END, update_time = ? WHERE guid = ?",
                new String[]{content != null ? content : "", "4", "1", "2", "0", String.valueOf(System.currentTimeMillis()), guid}) > 0;
    }

    /** Bodies of the sheets in the given order, joined by blank lines. */
    public final String getSheetsText(ArrayList guids) {
        StringBuilder text = new StringBuilder();
        for (Object guid : guids) {
            // Deleted sheets are included too; a missing guid is skipped without a separator, so
            // [A, missing, C] gives "A\n\nC".
            String content = first("SELECT content FROM sheets WHERE guid = ?", (String) guid);
            if (content != null) {
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                text.append(content);
            }
        }
        return text.toString();
    }

    public final String getSheets(ArrayList<String> guids) {
        return getSheetsText(guids);
    }

    public final String querySheets(ArrayList<String> guids) {
        return getSheetsText(guids);
    }

    public final String buildJson(ArrayList<String> guids) {
        return getSheetsText(guids);
    }

    public final String buildExportJson(ArrayList<String> guids) {
        return getSheetsText(guids);
    }

    /** The sheets by guid and the folders above them, with title, parent and lock. */
    public final ReportSession loadSheetTree(ArrayList<String> guids, boolean includeDeleted) {
        HashMap<String, Sheet> sheets = new HashMap<>();
        for (String guid : guids) {
            // With includeDeleted, sheets marked deleted are read as well.
            ArrayList<ArrayList<String>> rows = select("SELECT " + SHEET_COLUMNS + " FROM sheets WHERE guid = ?"
                    + (includeDeleted ? "" : " AND need_sync >= 0"), new String[]{guid});
            if (!rows.isEmpty()) {
                sheets.put(guid, toSheet(rows.get(0)));
            }
        }
        HashMap<String, RemoteItem> folders = new HashMap<>();
        // Every live folder is loaded, keyed by guid, not only those holding the sheets.
        for (ArrayList<String> row : select("SELECT guid, title, parent_folder, locked FROM groups WHERE need_sync >= 0", null)) {
            folders.put(row.get(0), new RemoteItem(row.get(0), row.get(1), row.get(2), isTrue(row.get(3))));
        }
        // Kind 0, not done; only the sheet and folder maps are filled.
        ReportSession tree = new ReportSession(0, false);
        tree.sheets = sheets;
        tree.folders = folders;
        return tree;
    }

    // Guids of the introduction sheets: they are not tagged, synced or offered for copying.
    private static HashSet<String> introGuids() {
        // Every sheet in folder "2", whatever its sync state.
        return new HashSet<String>(getInstance().column("SELECT guid FROM sheets WHERE folder = ?", "2"));
    }

    public static HashSet<String> getKnownGuids() {
        return introGuids();
    }

    public static HashSet<String> getNewSheetGuids() {
        return introGuids();
    }

    public static HashSet<String> getSheetGuidSet() {
        return introGuids();
    }

    public static Set<String> getLockedGuids() {
        return introGuids();
    }

    public final HashSet<String> getExcludedSheetGuids() {
        return introGuids();
    }

    /** Sheets whose changes would be lost at sign-out: new, changed or deleted and not yet sent. */
    public final ArrayList<String> getConflictGuids() {
        // The codes that still need sending: changed, new, in upload, the three deleted states, or
        // a body changed here.
        return column("SELECT guid FROM sheets WHERE need_sync IN (1, 2, 3, -1, -2, -3) OR need_sync_content = 1");
    }

    public final ArrayList getEncryptedSheets() {
        return getConflictGuids();
    }

    /** New sheets to upload, as the request maps of the article call. */
    public final ArrayList unsyncedNewSheets() {
        ArrayList<HashMap<String, String>> sheets = new ArrayList<>();
        HashSet<String> intro = introGuids();
        // Only new sheets (2) whose body was not refused (4) are listed, in creation order; sheets
        // at 3 are not listed.
        for (ArrayList<String> row : select("SELECT guid, content, folder, original_folder, rank, fav, pin, create_time, update_time "
                + "FROM sheets WHERE need_sync = 2 AND need_sync_content <> ? ORDER BY id", new String[]{"4"})) {
            if (intro.contains(row.get(0))) {
                continue;
            }
            HashMap<String, String> sheet = new HashMap<>();
            sheet.put("local_id", row.get(0));
            sheet.put("content", orEmpty(row.get(1)));
            sheet.put("directory_local_id", orEmpty(row.get(2)));
            sheet.put("history_directory_local_id", orEmpty(row.get(3)));
            sheet.put("sort", String.valueOf(toInt(row.get(4))));
            sheet.put("fav", isTrue(row.get(5)) ? "1" : "0");
            sheet.put("pin", isTrue(row.get(6)) ? "1" : "0");
            // Times go out in dateFormat's form, in the device's default time zone.
            sheet.put("created_at", dateFormat.format(new Date(parseTime(row.get(7)))));
            sheet.put("modified_at", dateFormat.format(new Date(parseTime(row.get(8)))));
            // The current live tag links go as a JSON array.
            sheet.put("tag_local_ids", getTagLocalIds(row.get(0)));
            sheets.add(sheet);
        }
        return sheets;
    }

    /**
     * Takes a sheet from the server. Metadata is taken unless keepMetadata (local changes not yet
     * sent). A body from the server replaces the local one unless the local one has unsent edits;
     * then the local body stays and goes up on top of the server's version, and edits made over a
     * newer server body are kept after that body and go up with it.
     */
    private boolean applySheet(HashMap map, boolean keepMetadata) {
        String guid = get(map, "local_id");
        if (TextUtils.isEmpty(guid)) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A field missing from the map reads as null and leaves its column unchanged.
        String content = get(map, "content");
        String usn = get(map, "usn");
        String contentUsn = get(map, "content_usn");
        String folder = get(map, "directory_local_id");
        String originalFolder = get(map, "history_directory_local_id");
        String rank = get(map, "sort");
        String fav = get(map, "fav");
        String pin = get(map, "pin");
        String modified = get(map, "modified_at");
        beginTransaction();
        boolean ok = false;
        boolean changed = false;
        try {
            ArrayList<ArrayList<String>> rows = select("SELECT need_sync, need_sync_content, content, version, version_content FROM sheets WHERE guid = ?", new String[]{guid});
            if (rows.isEmpty()) {
                String target = TextUtils.isEmpty(folder) ? "0" : folder;
                String created = String.valueOf(toTimestamp(now, get(map, "created_at")));
                // A sheet new to this device is stored synced; without a body it is marked
                // need_sync_content 2, so the body is fetched later.
                run("INSERT INTO sheets (guid, content, folder, original_folder, rank, original_rank, fav, pin, create_time, update_time, "
                                + "version, version_content, need_sync, need_sync_content) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
                        new String[]{guid, orEmpty(content), target, originalFolder != null ? originalFolder : target, String.valueOf(toInt(rank)),
                                String.valueOf(toInt(rank)), isTrue(fav) ? "1" : "0", isTrue(pin) ? "1" : "0", created,
                                String.valueOf(toTimestamp(now, modified)), String.valueOf(toInt(usn)), String.valueOf(toInt(contentUsn)),
                                content != null ? "0" : "2"});
                changed = true;
            } else {
                ArrayList<String> row = rows.get(0);
                int needSyncContent = toInt(row.get(1));
                ArrayList<String> sets = new ArrayList<>();
                ArrayList<String> args = new ArrayList<>();
                // With keepMetadata, folder, rank, favourite and pin stay as set here.
                if (!keepMetadata) {
                    if (folder != null) {
                        sets.add("folder = ?");
                        args.add(folder);
                    }
                    if (originalFolder != null) {
                        sets.add("original_folder = ?");
                        args.add(originalFolder);
                    }
                    if (rank != null) {
                        sets.add("rank = ?");
                        args.add(String.valueOf(toInt(rank)));
                    }
                    if (fav != null) {
                        sets.add("fav = ?");
                        args.add(isTrue(fav) ? "1" : "0");
                    }
                    if (pin != null) {
                        sets.add("pin = ?");
                        args.add(isTrue(pin) ? "1" : "0");
                    }
                }
                if (usn != null) {
                    sets.add("version = ?");
                    // The version only grows, as with folder usns.
                    args.add(String.valueOf(Math.max(toInt(usn), toInt(row.get(3)))));
                }
                // A body changed here (1) or refused by the server (4) still has to go up.
                boolean localEdits = needSyncContent == 1 || needSyncContent == 4;
                // Local edits over a newer server body are marked 2 with version_content 0, so the
                // download brings that body and both are kept.
                boolean newer = content == null && contentUsn != null && toInt(contentUsn) > toInt(row.get(4));
                // A sheet at 2 with version_content 0 holds edits made over a newer server body
                // that has not been downloaded yet.
                boolean unmerged = needSyncContent == 2 && toInt(row.get(4)) == 0;
                if (contentUsn != null) {
                    sets.add("version_content = ?");
                    // A newer body that was not sent stores version_content 0 when there are local
                    // edits, which marks the row for merging. For example, local 1 at
                    // version_content 3 and content_usn 5 without a body give version_content 0
                    // with need_sync_content 2.
                    args.add(newer && (localEdits || unmerged) ? "0" : String.valueOf(toInt(contentUsn)));
                }
                if (content != null) {
                    // If the arriving body does not already contain the local text, the server
                    // body comes first, then a blank line, then the local text, and the result
                    // waits for upload. If it does contain the text, the next branch takes the
                    // server body, since 2 is not a local edit.
                    if (unmerged && !DisplayUtils.normalize(content).contains(DisplayUtils.normalize(row.get(2)))) {
                        sets.add("content = ?");
                        args.add(content + "\n\n" + row.get(2));
                        sets.add("need_sync_content = 1");
                    } else if (!localEdits) {
                        sets.add("content = ?");
                        args.add(content);
                        sets.add("need_sync_content = 0");
                        if (modified != null) {
                            sets.add("update_time = ?");
                            args.add(String.valueOf(toTimestamp(now, modified)));
                        }
                    } else if (DisplayUtils.normalize(content).equals(DisplayUtils.normalize(row.get(2)))) {
                        sets.add("need_sync_content = 0");
                    } else {
                        // Differing local edits stay at 1, so they go up over the server's
                        // version; a refused body (4) also becomes 1.
                        sets.add("need_sync_content = 1");
                    }
                } else if (newer) {
                    // The body on the server is newer and was not sent, so the row is marked for
                    // download.
                    sets.add("need_sync_content = 2");
                }
                // The UPDATE runs only when some field was given; changed tells whether it matched
                // the row.
                if (!sets.isEmpty()) {
                    args.add(guid);
                    changed = run("UPDATE sheets SET " + TextUtils.join(", ", sets) + " WHERE guid = ?", args.toArray(new String[0])) > 0;
                }
            }
            // Tags are applied through setSheetTags, which keeps them as they are while the sheet
            // has unsent link changes.
            if (map.containsKey("tag_local_ids")) {
                setSheetTags(guid, normalizeTagIds(get(map, "tag_local_ids")));
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
        return changed;
    }

    /**
     * Takes the server's metadata as well.
     */
    public final boolean applyRemoteSheet(HashMap map) {
        return applySheet(map, false);
    }

    /**
     * Keeps local metadata and merges only versions, body and tags.
     */
    public final boolean mergeRemoteSheet(HashMap map) {
        return applySheet(map, true);
    }

    /**
     * Applies the server's answer to an uploaded body: the new versions are stored and the body
     * counts as synced if it still is what was sent. callback.value is set when the sheet's sync
     * state changed.
     */
    public final boolean updateSheetFields(HashMap response, String sentContent, CallbackResult callback) {
        String guid = get(response, "local_id");
        if (TextUtils.isEmpty(guid)) {
            return false;
        }
        beginTransaction();
        boolean ok = false;
        boolean updated = false;
        try {
            ArrayList<ArrayList<String>> rows = select("SELECT content, need_sync_content, version FROM sheets WHERE guid = ?", new String[]{guid});
            if (!rows.isEmpty()) {
                ArrayList<String> row = rows.get(0);
                int needSyncContent = toInt(row.get(1));
                // The stored body is compared, after normalising, with what was sent, so edits
                // made during the upload are noticed.
                boolean unchanged = DisplayUtils.normalize(row.get(0)).equals(DisplayUtils.normalize(sentContent));
                // Only 1 becomes 0, and only when the body is unchanged: if "abc" was sent and
                // "abcd" is stored now, the row stays 1. Codes 2 and 4 are kept.
                int newNeedSyncContent = unchanged && needSyncContent == 1 ? 0 : needSyncContent;
                run("UPDATE sheets SET version_content = ?, version = ?, need_sync_content = ? WHERE guid = ?",
                        new String[]{String.valueOf(toInt(get(response, "content_usn"))),
                                String.valueOf(Math.max(toInt(get(response, "usn")), toInt(row.get(2)))),
                                String.valueOf(newNeedSyncContent), guid});
                // Set only when the code changed; the flag is never cleared here.
                if (callback != null && newNeedSyncContent != needSyncContent) {
                    callback.value = true;
                }
                updated = true;
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
        return updated;
    }

    /** Events for lists that show the sheets and groups after a change made here. */
    public final void notifyChanged() {
        // The event tells lists to reload sheets and groups, and the sync that follows uploads the
        // change.
        ConfigEvent event = new ConfigEvent();
        event.groupsChanged = true;
        EventBus.getDefault().post(event);
        SheetStore.getInstance().scheduleSync(true, null);
    }

    public final void notifySheetsChanged() {
        notifyChanged();
    }

    // ---------------------------------------------------------------------------------------------
    // History

    private static int words(String text) {
        // A limit of 0 counts the whole text.
        IntRef characters = new IntRef();
        IntRef wordCount = new IntRef();
        PrefsHelper.countWords(text != null ? text : "", 0, characters, wordCount);
        return wordCount.value;
    }

    /** The current version of a sheet followed by its saved versions, newest first. */
    public final ArrayList getHistoryList(String sheetGuid) {
        ArrayList<SyncRecord> records = new ArrayList<>();
        ArrayList<ArrayList<String>> current = select("SELECT content, update_time FROM sheets WHERE guid = ?", new String[]{sheetGuid});
        if (!current.isEmpty()) {
            // The current text comes first, with the sheet's own guid as its id and false as its
            // flag; saved versions get true.
            records.add(new SyncRecord(sheetGuid, sheetGuid, words(current.get(0).get(0)), parseTime(current.get(0).get(1)), false));
        }
        for (ArrayList<String> row : select("SELECT guid, word_count, update_time FROM sheets_history WHERE sheet_guid = ? ORDER BY update_time DESC", new String[]{sheetGuid})) {
            records.add(new SyncRecord(row.get(0), sheetGuid, toInt(row.get(1)), parseTime(row.get(2)), true));
        }
        return records;
    }

    public final ArrayList getSheetHistory(String sheetGuid) {
        return getHistoryList(sheetGuid);
    }

    /** A saved version's text; the sheet's own guid names its current text. */
    public final String getHistoryContent(String historyGuid, String sheetGuid) {
        // The sheet's own guid selects its live text; any other guid must belong to that sheet's
        // history. A miss gives "".
        String content = TextUtils.equals(historyGuid, sheetGuid)
                ? first("SELECT content FROM sheets WHERE guid = ?", sheetGuid)
                : first("SELECT content FROM sheets_history WHERE guid = ? AND sheet_guid = ?", historyGuid, sheetGuid);
        return orEmpty(content);
    }

    public final String readSheetContent(String historyGuid, String sheetGuid) {
        return getHistoryContent(historyGuid, sheetGuid);
    }

    // ---------------------------------------------------------------------------------------------
    // Tags

    public final ArrayList<String> getTagGuids(String sheetGuid) {
        // Live links in the order they were added.
        return column("SELECT tag_guid FROM sheet_tags WHERE sheet_guid = ? AND need_sync >= 0 ORDER BY id", sheetGuid);
    }

    public final int getTagCount(String sheetGuid) {
        return getTagGuids(sheetGuid).size();
    }

    /** The sheet's tags as the JSON array the server takes. */
    public final String getTagLocalIds(String sheetGuid) {
        return new JSONArray(getTagGuids(sheetGuid)).toString();
    }

    public final String getTagIds(String sheetGuid) {
        return getTagLocalIds(sheetGuid);
    }

    public final void addSheetTag(String tagGuid, String sheetGuid) {
        lock.lock();
        try {
            // A new link is inserted at 2 and a deleted one (< 0) is revived at 2; a live link is
            // left as it is. The lock keeps the check and the insert together.
            String needSync = first("SELECT need_sync FROM sheet_tags WHERE sheet_guid = ? AND tag_guid = ?", sheetGuid, tagGuid);
            if (needSync == null) {
                run("INSERT INTO sheet_tags (sheet_guid, tag_guid, create_time, need_sync) VALUES (?, ?, ?, 2)",
                        new String[]{sheetGuid, tagGuid, String.valueOf(System.currentTimeMillis())});
            } else if (toInt(needSync) < 0) {
                run("UPDATE sheet_tags SET need_sync = 2 WHERE sheet_guid = ? AND tag_guid = ?", new String[]{sheetGuid, tagGuid});
            }
        } finally {
            lock.unlock();
        }
    }

    /** Takes the server's tags of a sheet, unless the sheet has link changes not yet sent. */
    public final void setSheetTags(String sheetGuid, String tagIds) {
        lock.lock();
        try {
            // Any link not at 0 means unsent changes, and the server's list is then ignored.
            if (first("SELECT id FROM sheet_tags WHERE sheet_guid = ? AND need_sync <> 0 LIMIT 1", sheetGuid) != null) {
                return;
            }
            // The server's list replaces every link, and all of them are stored synced.
            run("DELETE FROM sheet_tags WHERE sheet_guid = ?", new String[]{sheetGuid});
            String now = String.valueOf(System.currentTimeMillis());
            for (Object tagGuid : parseIdList(tagIds)) {
                run("INSERT INTO sheet_tags (sheet_guid, tag_guid, create_time, need_sync) VALUES (?, ?, ?, 0)", new String[]{sheetGuid, (String) tagGuid, now});
            }
        } finally {
            lock.unlock();
        }
    }

    public final void clearSheetTags(String sheetGuid) {
        // Rows are removed outright, without marking anything for upload.
        run("DELETE FROM sheet_tags WHERE sheet_guid = ?", new String[]{sheetGuid});
    }

    /** Forgets the stored selection and shown sheet of a tag. */
    public final void deleteLocalTag(String tagGuid) {
        // Both keys also leave the cache through removeSetting.
        removeSetting("sel_tag:" + tagGuid);
        removeSetting("sheet_tag:" + tagGuid);
    }

    /** Deletes tags and their links; tags the server has wait at need_sync -1 to be deleted there. */
    public final void removeTags(ArrayList<String> tagGuids) {
        beginTransaction();
        boolean ok = false;
        try {
            for (String guid : tagGuids) {
                // Links to the tag are removed outright, including synced ones.
                run("DELETE FROM sheet_tags WHERE tag_guid = ?", new String[]{guid});
                // A tag still new (2) is removed at once; any other waits at -1 with its field
                // bits cleared.
                if (toInt(first("SELECT need_sync FROM tags WHERE guid = ?", guid)) == 2) {
                    run("DELETE FROM tags WHERE guid = ?", new String[]{guid});
                } else {
                    run("UPDATE tags SET need_sync = -1, dirty_fields = 0 WHERE guid = ?", new String[]{guid});
                }
                deleteLocalTag(guid);
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    public final void deleteTags(ArrayList<String> tagGuids) {
        removeTags(tagGuids);
    }

    private static final String MARK_TAG_CHANGED = "need_sync = CASE WHEN need_sync = 0 THEN 1 ELSE need_sync END";

    /** Changes a tag's title or colour, marking that field (dirtyBit) for upload. */
    public final void updateField(String tagGuid, String field, String newValue, int dirtyBit) {
        // Only title and color are accepted, because the field name is placed into the SQL text.
        if (!"title".equals(field) && !"color".equals(field)) {
            return;
        }
        // Field bits accumulate: title (1), then colour (2), gives 3.
        run("UPDATE tags SET " + field + " = ?, dirty_fields = dirty_fields | ?, update_time = ?, " + MARK_TAG_CHANGED + " WHERE guid = ?",
                new String[]{orEmpty(newValue), String.valueOf(dirtyBit), String.valueOf(System.currentTimeMillis()), tagGuid});
    }

    public final void setTagRank(int rank, String tagGuid) {
        // Marks the rank bit (4) without touching update_time.
        run("UPDATE tags SET rank = ?, dirty_fields = dirty_fields | 4, " + MARK_TAG_CHANGED + " WHERE guid = ?",
                new String[]{String.valueOf(rank), tagGuid});
    }

    public final void updateUsn(int usn, String tagGuid) {
        // Overwrites the usn even when the new one is lower.
        run("UPDATE tags set usn = ? where guid = ?", new String[]{String.valueOf(usn), tagGuid});
    }

    /**
     * Applies the server's answer to a tag that was sent (created or changed): the usn is stored
     * and each sent field that still holds the sent value counts as synced.
     */
    public final void mergeRecords(HashMap response, HashMap sent) {
        // The guid comes from the sent map first, falling back to the response.
        String guid = sent != null ? get(sent, "local_id") : null;
        if (TextUtils.isEmpty(guid)) {
            guid = get(response, "local_id");
        }
        if (TextUtils.isEmpty(guid)) {
            return;
        }
        lock.lock();
        try {
            ArrayList<ArrayList<String>> rows = select("SELECT title, color, rank, need_sync, dirty_fields FROM tags WHERE guid = ?", new String[]{guid});
            if (rows.isEmpty()) {
                return;
            }
            ArrayList<String> row = rows.get(0);
            int needSync = toInt(row.get(3));
            // A tag deleted here keeps waiting for its deletion to go up.
            if (needSync < 0) {
                return;
            }
            // A new tag (2), or a changed one with no bits, counts all three fields as unsent.
            int dirty = needSync == 2 ? 7 : toInt(row.get(4));
            if (needSync == 1 && dirty == 0) {
                dirty = 7;
            }
            // The server's "text" is compared with the title column; the colour is compared
            // without case.
            Map values = sent != null ? sent : response;
            if (values.containsKey("text") && orEmpty(get(values, "text")).equals(orEmpty(row.get(0)))) {
                dirty &= ~1;
            }
            if (values.containsKey("color") && orEmpty(get(values, "color")).equalsIgnoreCase(orEmpty(row.get(1)))) {
                dirty &= ~2;
            }
            if (values.containsKey("rank") && toInt(get(values, "rank")) == toInt(row.get(2))) {
                dirty &= ~4;
            }
            // The row is synced once no bits remain. Example: a new tag sent with text "A" and a
            // colour but no rank goes from 7 to 4 and stays at 1.
            run("UPDATE tags SET usn = ?, need_sync = ?, dirty_fields = ? WHERE guid = ?",
                    new String[]{String.valueOf(toInt(get(response, "usn"))), dirty == 0 ? "0" : "1", String.valueOf(dirty), guid});
        } finally {
            lock.unlock();
        }
    }

    /**
     * Applies the server's answer to a sheet's tags that were sent: the sheet's usn is stored and,
     * if the sheet still has the sent tags, its links count as synced.
     */
    public final void saveParams(HashMap params) {
        String guid = get(params, "local_id");
        if (TextUtils.isEmpty(guid)) {
            return;
        }
        beginTransaction();
        boolean ok = false;
        try {
            String usn = get(params, "usn");
            if (usn != null) {
                // Only raises the version; a lower usn is ignored.
                run("UPDATE sheets SET version = ? WHERE guid = ? AND version < ?", new String[]{String.valueOf(toInt(usn)), guid, String.valueOf(toInt(usn))});
            }
            // Both lists are normalised, so order and repeats do not matter.
            if (params.containsKey("tag_local_ids")
                    && normalizeTagIds(get(params, "tag_local_ids")).equals(normalizeTagIds(getTagLocalIds(guid)))) {
                // Removed links are dropped and the rest are marked synced.
                run("DELETE FROM sheet_tags WHERE sheet_guid = ? AND need_sync < 0", new String[]{guid});
                run("UPDATE sheet_tags SET need_sync = 0 WHERE sheet_guid = ?", new String[]{guid});
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    /**
     * The server does not know these records: tags of these guids are dropped with their links,
     * and pending link changes of sheets of these guids are settled.
     */
    public final void updateRecords(ArrayList guids) {
        beginTransaction();
        boolean ok = false;
        try {
            for (Object o : guids) {
                String guid = (String) o;
                // Each guid is treated both as a tag guid and as a sheet guid.
                run("DELETE FROM sheet_tags WHERE tag_guid = ?", new String[]{guid});
                if (run("DELETE FROM tags WHERE guid = ?", new String[]{guid}) > 0) {
                    // Stored list state is forgotten only when a tag row was really deleted.
                    deleteLocalTag(guid);
                }
                // Settles pending link changes when the guid is a sheet's.
                run("DELETE FROM sheet_tags WHERE sheet_guid = ? AND need_sync < 0", new String[]{guid});
                run("UPDATE sheet_tags SET need_sync = 0 WHERE sheet_guid = ?", new String[]{guid});
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    /**
     * Single-guid form of updateRecords.
     */
    public final void updateRecord(String guid) {
        ArrayList<String> guids = new ArrayList<>();
        guids.add(guid);
        updateRecords(guids);
    }

    // ---------------------------------------------------------------------------------------------
    // Attachments

    /** Records an attachment to upload; one waiting for download (-1) is left alone. */
    public final void addAttachment(String key, String originalName) {
        lock.lock();
        try {
            // A new key is inserted at 1 with its file name. Any other existing row except -1,
            // including synced or given-up rows, goes back to 1, and its stored name is kept.
            String needSync = first("SELECT need_sync FROM attachments WHERE key = ?", key);
            if (needSync == null) {
                run("INSERT INTO attachments (key, original_filename, need_sync) VALUES (?, ?, 1)", new String[]{key, orEmpty(originalName)});
            } else if (toInt(needSync) != -1) {
                run("UPDATE attachments SET need_sync = 1 WHERE key = ?", new String[]{key});
            }
        } finally {
            lock.unlock();
        }
    }

    public final void deleteAttachment(String key, String originalName) {
        // The original name is not used; the row goes whatever its state.
        run("DELETE FROM attachments WHERE key = ?", new String[]{key});
    }

    /** The server removed this file: its row goes. */
    public final void refreshRecord(String key) {
        run("DELETE FROM attachments WHERE key = ?", new String[]{key});
    }

    public final ArrayList<String> getAttachmentKeys() {
        // Keys in every sync state.
        return column("SELECT key FROM attachments");
    }

    public final ArrayList pendingAttachmentKeys() {
        // Keys waiting to upload, in the order they were added.
        return column("SELECT key FROM attachments WHERE need_sync = 1 ORDER BY id");
    }

    public final ArrayList<String> getUrls() {
        return column("SELECT key FROM attachments WHERE need_sync = 1 ORDER BY id");
    }

    public final void markAttachmentsBatched(ArrayList keys) {
        beginTransaction();
        boolean ok = false;
        try {
            for (Object key : keys) {
                // Only rows still at 1 move to 3, so a row changed in the meantime is not batched.
                run("UPDATE attachments SET need_sync = 3 WHERE key = ? AND need_sync = 1", new String[]{(String) key});
            }
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    /** An upload refused for the upload limit goes back to waiting. */
    public final void markAttachmentLimited(String key) {
        // Only a row in a batch (3) goes back to 1.
        run("UPDATE attachments SET need_sync = 1 WHERE key = ? AND need_sync = 3", new String[]{key});
    }

    public final void onUploadLimited(String key) {
        markAttachmentLimited(key);
    }

    /** The next attachment to download not handed out before in this session, or null. */
    public final String nextAttachmentKey() {
        // claimedKeys keeps a key from being handed out twice until clear. With rows k1 and k2 at
        // -1, calls give k1, then k2, then null.
        lock.lock();
        try {
            for (String key : column("SELECT key FROM attachments WHERE need_sync = -1 ORDER BY id")) {
                if (!TextUtils.isEmpty(key) && claimedKeys.add(key)) {
                    return key;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // AI tasks and messages

    /** An AI task with its messages, or null when it has none to send. */
    public final Note getNote(String key) {
        Note note = findNote(key);
        // A task whose message list is empty counts as missing.
        return note == null || note.messages == null || note.messages.isEmpty() ? null : note;
    }

    /** An AI entry and its state, or null when there is no row for key. */
    public final Note findNote(String key) {
        ArrayList<ArrayList<String>> rows = select("SELECT type, msg, need_sync FROM ai WHERE key = ?", new String[]{key});
        if (rows.isEmpty()) {
            return null;
        }
        ArrayList<String> row = rows.get(0);
        String msg = row.get(1);
        // An empty msg, or one that parses to null, gives an empty message list.
        ArrayList messages = TextUtils.isEmpty(msg) ? new ArrayList() : CategoryStore.parseMessages(msg);
        // The three request flags are always false for entries read here.
        Note note = new Note(key, messages != null ? messages : new ArrayList(), orEmpty(row.get(0)), false, false, false);
        int needSync = toInt(row.get(2));
        // -3 or lower means deleted, and -1 or -2 pending; 0 with a message means a result has
        // arrived.
        note.deleted = needSync <= -3;
        note.pending = needSync < 0 && !note.deleted;
        note.dirty = needSync == 0 && !TextUtils.isEmpty(msg);
        return note;
    }

    /** The oldest message not shown yet as {msg_id, content, format}; empty when there is none. */
    public final HashMap<String, String> getPendingMessage() {
        HashMap<String, String> message = new HashMap<>();
        // Reads the oldest unshown message without marking it shown.
        ArrayList<ArrayList<String>> rows = select("SELECT msg_id, content, format FROM messages WHERE shown = 0 ORDER BY id LIMIT 1", null);
        if (!rows.isEmpty()) {
            message.put("msg_id", rows.get(0).get(0));
            message.put("content", orEmpty(rows.get(0).get(1)));
            message.put("format", orEmpty(rows.get(0).get(2)));
        }
        return message;
    }

    // ---------------------------------------------------------------------------------------------
    // Account change

    // Info keys that belong to the account's data rather than to the device.
    private static final String[] ACCOUNT_KEYS = {"tag_order_usn", "tag_order_sync_v2", "sync_empty_trash", "check_attachment_deletion", "upload_limited"};
    /**
     * Info keys starting with these prefixes hold per-account list state.
     */
    private static final String[] ACCOUNT_KEY_PREFIXES = {"sel_", "sheet_", "exp_"};

    /** Empties the account's data (sheets, groups, tags, attachments, AI, messages) and its list state. */
    public final void clear() {
        beginTransaction();
        boolean ok = false;
        try {
            for (String table : DATA_TABLES) {
                // Table names come from DATA_TABLES, so they can be joined into the SQL text
                // directly.
                db.execSQL("DELETE FROM " + table);
            }
            for (String key : ACCOUNT_KEYS) {
                run("DELETE FROM info WHERE key = ?", new String[]{key});
            }
            for (String prefix : ACCOUNT_KEY_PREFIXES) {
                // instr(key, prefix) = 1 matches keys that start with the prefix without LIKE
                // wildcards, so "sel_tag:x" goes.
                run("DELETE FROM info WHERE instr(key, ?) = 1", new String[]{prefix});
            }
            // The whole cache is emptied, so values for the device are read from the table again.
            cache.clear();
            // Downloads can be handed out again for the new account.
            claimedKeys.clear();
            // The inbox and trash rows are seeded again, because groups has just been emptied.
            seedGroups();
            ok = true;
        } finally {
            endTransaction(ok);
        }
    }

    public final void clearAll() {
        clear();
    }

    public final void reset() {
        clear();
    }
}
