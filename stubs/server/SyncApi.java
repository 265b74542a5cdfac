// Part of the stand-in for the app's backend (see NotesServer): what the app syncs. Directories
// (groups), sheets, tags and attachment files are kept per account exactly as the app sends them,
// so that what one device uploads another downloads. Versions: every sheet and tag has its own
// "usn": a change is taken when sent with the usn the server holds (or a later one) and the record
// then has that usn plus one; one sent with an older usn is not applied and the current record is
// answered instead. A sheet body has its own "content_usn" and the tag order its "order_usn", taken
// the same way; directories share one counter per account and always take the last change.
// Deleted sheets, directories and tags stay as tombstones so other devices learn of the deletion.
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SyncApi {
    private final NotesServer server;
    private final Store store;

    SyncApi(NotesServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    // ----- api.app.example/api/v1/...

    boolean handle(Call c) {
        String p = c.path;
        boolean ours = p.startsWith("directory") || p.startsWith("alldata/") || p.startsWith("article") || p.equals("rubbish/delete")
                || p.startsWith("tags") || p.equals("file") || p.equals("user/file");
        if (!ours) {
            return false;
        }
        Store.User user = c.user;
        if (user == null) {
            c.http(401, "unauthorized");
            return true;
        }
        if (p.equals("directory")) {
            Map<String, Object> dir = saveDirectory(user, new LinkedHashMap<>(c.params));
            if (dir == null) {
                c.fail(400, "missing local_id");
            } else {
                c.ok(named("directory", list(out(dir))));
            }
        } else if (p.equals("directory/batch")) {
            List<Object> saved = new ArrayList<>();
            for (Map<String, Object> entry : objects(c.param("data"))) {
                Map<String, Object> dir = saveDirectory(user, entry);
                if (dir != null) {
                    saved.add(out(dir));
                }
            }
            c.ok(named("directory", saved));
        } else if (p.equals("directory/delete")) {
            List<Object> deleted = new ArrayList<>();
            for (String id : c.param("local_id").split(",")) {
                Map<String, Object> dir = user.dirs.get(id.trim());
                if (dir != null && !isDeleted(dir)) {
                    dir.put("deleted", "1");
                    dir.put("usn", ++user.dirUsn);
                    deleted.add(idOnly(id.trim()));
                }
            }
            Map<String, Object> data = named("directory", liveDirectories(user));
            data.put("delete", deleted);
            c.ok(data);
        } else if (p.equals("alldata/directory/locked")) {
            Map<String, Object> data = named("directory", liveDirectories(user));
            List<Object> deleted = new ArrayList<>();
            for (Map<String, Object> dir : user.dirs.values()) {
                if (isDeleted(dir)) {
                    deleted.add(idOnly((String) dir.get("local_id")));
                }
            }
            data.put("delete", deleted);
            c.ok(data);
        } else if (p.equals("article")) {
            newSheet(c, user);
        } else if (p.equals("article/batch")) {
            articleBatch(c, user);
        } else if (p.equals("article/delete")) {
            List<Object> deleted = new ArrayList<>();
            for (String id : c.param("local_id").split(",")) {
                Store.Sheet sheet = user.sheets.get(id.trim());
                if (sheet != null && !sheet.deleted) {
                    sheet.deleted = true;
                    sheet.usn++;
                }
                if (!id.trim().isEmpty()) {
                    deleted.add(idOnly(id.trim()));
                }
            }
            c.ok(named("delete", deleted));
        } else if (p.startsWith("article/") && p.endsWith("/tags")) {
            String id = Call.decode(p.substring("article/".length(), p.length() - "/tags".length()));
            Store.Sheet sheet = user.sheets.get(id);
            if (sheet == null || sheet.deleted) {
                c.fail(404, "no such sheet");
            } else if (toInt(c.param("usn")) < sheet.usn) {
                c.reply(400, "usn mismatch", out(sheet));
            } else {
                sheet.meta.put("tag_local_ids", idList(c.param("tag_local_ids")));
                sheet.usn = toInt(c.param("usn")) + 1;
                c.ok(out(sheet));
            }
        } else if (p.startsWith("article/")) {
            Store.Sheet sheet = user.sheets.get(c.rest("article/"));
            if (sheet == null || sheet.deleted) {
                c.fail(404, "no such sheet");
            } else {
                Map<String, Object> data = out(sheet);
                if (sheet.text != null) {
                    data.put("plain_content", sheet.text);
                } else {
                    data.put("zip_content", sheet.zipContent);
                    data.put("zip_md5", sheet.zipMd5);
                }
                c.ok(data);
            }
        } else if (p.equals("alldata/article")) {
            allArticles(c, user);
        } else if (p.equals("rubbish/delete")) {
            emptyTrash(c, user);
        } else if (p.startsWith("tags")) {
            tags(c, user);
        } else if (p.equals("file")) {
            file(c, user);
        } else if (p.equals("user/file")) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Store.StoredFile> entry : user.files.entrySet()) {
                if (entry.getValue().complete()) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("url", entry.getKey());
                    item.put("size", String.valueOf(entry.getValue().size));
                    item.put("created_at", Store.time(entry.getValue().createdAt));
                    list.add(item);
                }
            }
            c.ok(named("file", list));
        }
        return true;
    }

    // ----- other hosts: upload./files./storage.

    /** /sheet and /file on the upload hosts, /file/KEY, /data_v2/USER-GUID.json and /avatar/... on the file hosts. */
    boolean handleHost(Call c) {
        String p = c.path;
        if (p.equals("/sheet") || p.equals("/file")) {
            if (c.user == null) {
                c.http(401, "unauthorized");
            } else if (p.equals("/sheet")) {
                uploadBody(c, c.user);
            } else {
                uploadChunk(c, c.user);
            }
            return true;
        }
        if (p.startsWith("/file/")) {
            String key = Call.decode(p.substring("/file/".length()));
            Store.StoredFile file = findFile(c.user, key);
            if (file == null) {
                c.http(404, "no such file");
            } else {
                c.raw("text/plain", Base64.getEncoder().encode(file.bytes));
            }
            return true;
        }
        if (p.startsWith("/data_v2/") && p.endsWith(".json")) {
            String name = p.substring("/data_v2/".length(), p.length() - ".json".length());
            int dash = name.indexOf('-');
            Store.User user = dash < 0 ? null : store.users.get(name.substring(0, dash));
            Store.Sheet sheet = user == null ? null : user.sheets.get(name.substring(dash + 1));
            if (sheet == null || sheet.deleted) {
                c.http(404, "no such sheet");
            } else {
                Map<String, Object> data = out(sheet);
                data.put("zip_content", sheet.zipContent);
                data.put("zip_md5", sheet.zipMd5);
                c.ok(data);
            }
            return true;
        }
        if (p.startsWith("/avatar/") && p.endsWith(".jpeg")) {
            String name = p.substring("/avatar/".length(), p.length() - ".jpeg".length());
            int dash = name.lastIndexOf('-');
            Store.User user = dash < 0 ? null : store.users.get(name.substring(0, dash));
            if (user == null || user.avatar == null) {
                c.http(404, "no avatar");
            } else {
                c.raw("image/jpeg", user.avatar);
            }
            return true;
        }
        return false;
    }

    // ----- directories

    private Map<String, Object> saveDirectory(Store.User user, Map<String, Object> fields) {
        String id = str(fields.get("local_id"));
        if (id.isEmpty()) {
            return null;
        }
        Map<String, Object> dir = user.dirs.get(id);
        if (dir == null) {
            dir = new LinkedHashMap<>();
            dir.put("local_id", id);
            user.dirs.put(id, dir);
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (!entry.getKey().equals("usn") && !entry.getKey().equals("local_id")) {
                dir.put(entry.getKey(), str(entry.getValue()));
            }
        }
        dir.remove("deleted");
        dir.put("usn", ++user.dirUsn);
        return dir;
    }

    private List<Object> liveDirectories(Store.User user) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> dir : user.dirs.values()) {
            if (!isDeleted(dir)) {
                list.add(out(dir));
            }
        }
        return list;
    }

    private static boolean isDeleted(Map<String, Object> record) {
        return "1".equals(record.get("deleted"));
    }

    // ----- sheets

    /** A sheet's metadata as it goes out; the body is never part of it. */
    private Map<String, Object> out(Store.Sheet sheet) {
        Map<String, Object> data = new LinkedHashMap<>(sheet.meta);
        data.put("usn", sheet.usn);
        data.put("content_usn", sheet.contentUsn);
        // Bodies the server could read go out as text through article/GUID (version 1); others
        // are fetched as uploaded from files.app.example/data_v2/ and opened by the app (version 2).
        data.put("get_api_ver", sheet.text != null ? "1" : "2");
        return data;
    }

    private static Map<String, Object> out(Map<String, Object> record) {
        Map<String, Object> data = new LinkedHashMap<>(record);
        data.remove("deleted");
        return data;
    }

    /** Takes the fields of a sheet (not body nor versions), with tag_local_ids kept as a list. */
    private static void takeMeta(Store.Sheet sheet, Map<String, ?> fields) {
        for (Map.Entry<String, ?> entry : fields.entrySet()) {
            String key = entry.getKey();
            if (key.equals("usn") || key.equals("content_usn") || key.equals("content") || key.equals("zip_content")
                    || key.equals("zip_md5") || key.equals("get_api_ver")) {
                continue;
            }
            Object value = entry.getValue();
            if (key.equals("tag_local_ids")) {
                sheet.meta.put(key, value instanceof List ? value : idList(str(value)));
            } else {
                sheet.meta.put(key, str(value));
            }
        }
    }

    /**
     * Stores a body sent as zip_content (checked against zip_md5) or as plain "content". Returns
     * an error text, or null when taken.
     */
    private String takeBody(Call c, Store.User user, Store.Sheet sheet) {
        String zip = c.param("zip_content");
        String md5 = c.param("zip_md5");
        if (!zip.isEmpty() && !md5.isEmpty() && !md5.equalsIgnoreCase(SheetZip.md5(zip))) {
            return "zip_md5 does not match";
        }
        if (!zip.isEmpty()) {
            sheet.zipContent = zip;
            sheet.zipMd5 = SheetZip.md5(zip);
            sheet.text = SheetZip.decode(zip, user.id);
        } else {
            sheet.zipContent = "";
            sheet.zipMd5 = "";
            sheet.text = c.param("content");
        }
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("content_usn", sheet.contentUsn);
        version.put("modified_at", c.param("modified_at"));
        version.put("text", sheet.text);
        version.put("zip_content", sheet.zipContent);
        sheet.history.add(version);
        while (sheet.history.size() > 50) {
            sheet.history.remove(0);
        }
        return null;
    }

    private boolean tooBig(Call c) {
        return c.param("zip_content").length() + c.param("content").length() > server.maxSheetBytes;
    }

    /** article: a new sheet with its first body. Sending one again answers the stored record. */
    private void newSheet(Call c, Store.User user) {
        String id = c.param("local_id");
        if (id.isEmpty()) {
            c.fail(400, "missing local_id");
            return;
        }
        if (tooBig(c)) {
            c.http(413, "sheet too large");
            return;
        }
        Store.Sheet sheet = user.sheets.get(id);
        if (sheet != null && !sheet.deleted) {
            c.ok(out(sheet));
            return;
        }
        boolean revived = sheet != null;
        if (sheet == null) {
            sheet = new Store.Sheet();
        }
        sheet.meta.put("local_id", id);
        takeMeta(sheet, c.params);
        if (!sheet.meta.containsKey("created_at")) {
            sheet.meta.put("created_at", Store.time(Store.now()));
        }
        sheet.deleted = false;
        sheet.usn = revived ? sheet.usn + 1 : 1;
        sheet.contentUsn = revived ? sheet.contentUsn + 1 : 1;
        String error = takeBody(c, user, sheet);
        if (error != null) {
            c.fail(400, error);
            return;
        }
        user.sheets.put(id, sheet);
        c.ok(out(sheet));
    }

    /** upload.notes.example/sheet: a new body for a sheet, sent with the content_usn it was based on. */
    private void uploadBody(Call c, Store.User user) {
        Store.Sheet sheet = user.sheets.get(c.param("local_id"));
        if (sheet == null || sheet.deleted) {
            c.fail(404, "no such sheet");
            return;
        }
        if (tooBig(c)) {
            c.http(413, "sheet too large");
            return;
        }
        if (toInt(c.param("content_usn")) < sheet.contentUsn) {
            c.reply(409, "content_usn mismatch", out(sheet));
            return;
        }
        int before = sheet.contentUsn;
        sheet.contentUsn = toInt(c.param("content_usn")) + 1;
        String error = takeBody(c, user, sheet);
        if (error != null) {
            sheet.contentUsn = before;
            c.fail(400, error);
            return;
        }
        if (!c.param("modified_at").isEmpty()) {
            sheet.meta.put("modified_at", c.param("modified_at"));
        }
        if (!c.param("directory_local_id").isEmpty()) {
            sheet.meta.put("directory_local_id", c.param("directory_local_id"));
        }
        c.ok(out(sheet));
    }

    private void articleBatch(Call c, Store.User user) {
        List<Object> articles = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        for (Map<String, Object> item : objects(c.param("data"))) {
            String id = str(item.get("local_id"));
            Store.Sheet sheet = user.sheets.get(id);
            if (sheet == null) {
                continue;
            }
            if (sheet.deleted) {
                deleted.add(idOnly(id));
                continue;
            }
            int usn = toInt(str(item.get("usn")));
            if (usn >= sheet.usn) {
                takeMeta(sheet, item);
                sheet.usn = usn + 1;
            }
            articles.add(out(sheet));
        }
        Map<String, Object> data = named("article", articles);
        data.put("delete", deleted);
        c.ok(data);
    }

    /**
     * alldata/article: the app lists the sheets it holds with their versions (an empty list asks
     * for everything); the answer has every live sheet it lacks or holds in an older version, and
     * those of its sheets that were deleted here.
     */
    private void allArticles(Call c, Store.User user) {
        String text = c.params.containsKey("zip_data") ? SheetZip.ungzip(c.param("zip_data")) : c.param("data");
        Map<String, Map<String, Object>> known = new LinkedHashMap<>();
        for (Map<String, Object> item : objects(text)) {
            known.put(str(item.get("local_id")), item);
        }
        List<Object> articles = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        for (Map.Entry<String, Store.Sheet> entry : user.sheets.entrySet()) {
            Store.Sheet sheet = entry.getValue();
            Map<String, Object> mine = known.get(entry.getKey());
            if (sheet.deleted) {
                if (mine != null) {
                    deleted.add(idOnly(entry.getKey()));
                }
            } else if (mine == null || toInt(str(mine.get("usn"))) < sheet.usn || toInt(str(mine.get("content_usn"))) < sheet.contentUsn) {
                articles.add(out(sheet));
            }
        }
        Map<String, Object> data = named("article", articles);
        data.put("delete", deleted);
        c.ok(data);
    }

    /** rubbish/delete: deletes the sheets in the trash (directory "1") and the directories moved there. */
    private void emptyTrash(Call c, Store.User user) {
        LinkedHashSet<String> dirs = new LinkedHashSet<>();
        dirs.add("1");
        boolean grew = true;
        while (grew) {
            grew = false;
            for (Map<String, Object> dir : user.dirs.values()) {
                String id = (String) dir.get("local_id");
                if (!isDeleted(dir) && !dirs.contains(id) && dirs.contains(str(dir.get("primary_directory_local_id")))) {
                    dirs.add(id);
                    grew = true;
                }
            }
        }
        List<Object> sheets = new ArrayList<>();
        for (Map.Entry<String, Store.Sheet> entry : user.sheets.entrySet()) {
            Store.Sheet sheet = entry.getValue();
            if (!sheet.deleted && dirs.contains(str(sheet.meta.get("directory_local_id")))) {
                sheet.deleted = true;
                sheet.usn++;
                sheets.add(idOnly(entry.getKey()));
            }
        }
        List<Object> removed = new ArrayList<>();
        for (String id : dirs) {
            Map<String, Object> dir = user.dirs.get(id);
            if (dir != null && !id.equals("1")) {
                dir.put("deleted", "1");
                dir.put("usn", ++user.dirUsn);
                removed.add(idOnly(id));
            }
        }
        Map<String, Object> data = named("delete", sheets);
        data.put("delete_directory", removed);
        c.ok(data);
    }

    // ----- tags

    private void tags(Call c, Store.User user) {
        String p = c.path;
        if (p.equals("tags") && c.method.equals("GET")) {
            List<Object> live = new ArrayList<>();
            List<Object> deleted = new ArrayList<>();
            for (String id : user.tagOrder) {
                live.add(out(user.tags.get(id)));
            }
            for (Map<String, Object> tag : user.tags.values()) {
                if (isDeleted(tag)) {
                    deleted.add(idOnly((String) tag.get("local_id")));
                }
            }
            Map<String, Object> data = named("tags", live);
            data.put("deleted_tags", deleted);
            data.put("order_usn", user.orderUsn);
            c.ok(data);
        } else if (p.equals("tags")) {
            String id = c.param("local_id");
            Map<String, Object> tag = user.tags.get(id);
            if (id.isEmpty() || c.param("text").trim().isEmpty()) {
                c.fail(422, "local_id and text are needed");
            } else if (tag != null && !isDeleted(tag)) {
                c.ok(out(tag));
            } else if (sameName(user, id, c.param("text")) != null) {
                c.reply(409, "tag name in use", out(sameName(user, id, c.param("text"))));
            } else {
                tag = new LinkedHashMap<>();
                tag.put("local_id", id);
                tag.put("text", c.param("text"));
                tag.put("color", c.param("color").toUpperCase(Locale.ROOT));
                tag.put("rank", String.valueOf(toInt(c.param("rank"))));
                tag.put("usn", 1);
                tag.put("created_at", Store.time(Store.now()));
                user.tags.put(id, tag);
                user.tagOrder.remove(id);
                user.tagOrder.add(id);
                c.ok(out(tag));
            }
        } else if (p.equals("tags/order")) {
            if (toInt(c.param("order_usn")) < user.orderUsn) {
                c.reply(409, "order_usn mismatch", order(user));
                return;
            }
            List<String> order = new ArrayList<>();
            for (Object id : idList(c.param("tag_local_ids"))) {
                Map<String, Object> tag = user.tags.get(str(id));
                if (tag != null && !isDeleted(tag) && !order.contains(str(id))) {
                    order.add(str(id));
                }
            }
            for (String id : user.tagOrder) {
                if (!order.contains(id)) {
                    order.add(id);
                }
            }
            user.tagOrder.clear();
            user.tagOrder.addAll(order);
            for (int i = 0; i < order.size(); i++) {
                user.tags.get(order.get(i)).put("rank", String.valueOf(i));
            }
            user.orderUsn = toInt(c.param("order_usn")) + 1;
            c.ok(order(user));
        } else {
            String id = c.rest("tags/");
            Map<String, Object> tag = user.tags.get(id);
            if (c.method.equals("DELETE")) {
                if (tag != null && !isDeleted(tag)) {
                    tag.put("deleted", "1");
                    tag.put("usn", toInt(str(tag.get("usn"))) + 1);
                    user.tagOrder.remove(id);
                }
                c.ok(order(user));
            } else if (tag == null || isDeleted(tag)) {
                c.fail(404, "no such tag");
            } else if (toInt(c.param("usn")) < toInt(str(tag.get("usn")))) {
                c.reply(400, "usn mismatch", out(tag));
            } else if (c.params.containsKey("text") && sameName(user, id, c.param("text")) != null) {
                c.reply(409, "tag name in use", out(tag));
            } else {
                for (String key : new String[]{"text", "color", "rank"}) {
                    if (c.params.containsKey(key)) {
                        String value = c.param(key);
                        tag.put(key, key.equals("color") ? value.toUpperCase(Locale.ROOT) : key.equals("rank") ? String.valueOf(toInt(value)) : value);
                    }
                }
                tag.put("usn", toInt(c.param("usn")) + 1);
                c.ok(out(tag));
            }
        }
    }

    private static Map<String, Object> sameName(Store.User user, String id, String text) {
        String name = text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        for (Map<String, Object> tag : user.tags.values()) {
            String other = str(tag.get("text")).trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
            if (!isDeleted(tag) && !id.equals(tag.get("local_id")) && other.equals(name)) {
                return tag;
            }
        }
        return null;
    }

    private static Map<String, Object> order(Store.User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_usn", user.orderUsn);
        data.put("tag_local_ids", new ArrayList<>(user.tagOrder));
        return data;
    }

    // ----- attachment files

    /**
     * file: with is_delete the file is removed; otherwise {url, size} opens (or resumes) an
     * upload and the answer tells how many bytes are already here ("position").
     */
    private void file(Call c, Store.User user) {
        String key = c.param("url");
        if (key.isEmpty()) {
            c.fail(400, "missing url");
            return;
        }
        if ("1".equals(c.param("is_delete"))) {
            user.files.remove(key);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("url", key);
            c.ok(data);
            return;
        }
        Store.StoredFile file = openFile(c, user, key, c.param("size"));
        if (file != null) {
            c.ok(fileState(key, file));
        }
    }

    /** upload.app.example/file: {name, content (Base64 of the next bytes), position, size}. */
    private void uploadChunk(Call c, Store.User user) {
        String key = c.param("name");
        if (key.isEmpty()) {
            c.fail(400, "missing name");
            return;
        }
        Store.StoredFile file = openFile(c, user, key, c.param("size"));
        if (file == null) {
            return;
        }
        byte[] chunk;
        try {
            chunk = Base64.getDecoder().decode(c.param("content").replace(' ', '+').trim());
        } catch (IllegalArgumentException e) {
            c.fail(400, "content is not Base64");
            return;
        }
        if (toLong(c.param("position")) != file.bytes.length) {
            c.reply(400, "position mismatch", fileState(key, file));
            return;
        }
        if (file.bytes.length + chunk.length > file.size) {
            c.reply(400, "more bytes than the size given", fileState(key, file));
            return;
        }
        byte[] joined = new byte[file.bytes.length + chunk.length];
        System.arraycopy(file.bytes, 0, joined, 0, file.bytes.length);
        System.arraycopy(chunk, 0, joined, file.bytes.length, chunk.length);
        file.bytes = joined;
        c.ok(fileState(key, file));
    }

    /** The stored (or a new) file; answers 413 and returns null past the size or the account's space. */
    private Store.StoredFile openFile(Call c, Store.User user, String key, String sizeText) {
        Store.StoredFile file = user.files.get(key);
        long size = toLong(sizeText);
        if (file != null && (size <= 0 || size == file.size)) {
            return file;
        }
        long used = 0;
        for (Map.Entry<String, Store.StoredFile> entry : user.files.entrySet()) {
            if (!entry.getKey().equals(key)) {
                used += entry.getValue().size;
            }
        }
        long quota = user.paidUntil > Store.now() ? server.memberQuotaBytes : server.quotaBytes;
        if (size > server.maxUploadBytes || used + size > quota) {
            c.http(413, "file too large");
            return null;
        }
        file = new Store.StoredFile();
        file.size = Math.max(0, size);
        file.createdAt = Store.now();
        user.files.put(key, file);
        return file;
    }

    private static Map<String, Object> fileState(String key, Store.StoredFile file) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url", key);
        data.put("size", String.valueOf(file.size));
        data.put("position", String.valueOf(file.bytes.length));
        data.put("exists", file.complete() ? "1" : "0");
        return data;
    }

    /** A complete file by key: the caller's own first, else any account's. */
    Store.StoredFile findFile(Store.User caller, String key) {
        Store.StoredFile file = caller == null ? null : caller.files.get(key);
        if (file == null) {
            for (Store.User user : store.users.values()) {
                if (user.files.containsKey(key)) {
                    file = user.files.get(key);
                }
            }
        }
        return file != null && file.complete() ? file : null;
    }

    // ----- helpers

    private static Map<String, Object> named(String key, Object value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(key, value);
        return data;
    }

    private static List<Object> list(Object item) {
        List<Object> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    private static Map<String, Object> idOnly(String id) {
        return named("local_id", id);
    }

    static String str(Object value) {
        return value == null ? "" : value instanceof String ? (String) value : value instanceof List || value instanceof Map ? Json.write(value) : String.valueOf(value);
    }

    static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** A JSON array of ids ("[\"a\",\"b\"]"); anything else gives an empty list. */
    static List<Object> idList(String text) {
        Object value = Json.tryParse(text);
        List<Object> ids = new ArrayList<>();
        if (value instanceof List) {
            for (Object id : (List<?>) value) {
                ids.add(str(id));
            }
        }
        return ids;
    }

    /** The objects of a JSON array text, as maps. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objects(String text) {
        List<Map<String, Object>> list = new ArrayList<>();
        Object value = Json.tryParse(text);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                }
            }
        }
        return list;
    }
}
