package app.ai;

import android.text.TextUtils;

import app.events.AiEvent;
import app.markdown.KeyValue;
import app.model.Note;
import app.sync.Database;
import app.sync.DatabaseLock;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AI tasks of the editor. A task is a chat (user and assistant messages) kept in the ai table
 * under a key; a sheet shows it as "![ait:KEY?MESSAGES]" while the answer is awaited and as
 * "![aic:KEY?MESSAGES]" once it is in. MESSAGES is the chat as URL-encoded JSON
 * ([{"role":…,"content":…}]); the table keeps it as plain JSON. The embeds drawn for the tags are
 * cached here by key.
 */
public final class CategoryStore {
    public static CategoryStore instance;

    // Thinking embeds (AiThinkingEmbed) and answer cards (AiCardEmbed) by task key.
    public final HashMap embeds = new HashMap();
    public final HashMap cards = new HashMap();
    // Keys whose answer is being written into a sheet.
    public final HashMap pendingMap = new HashMap();
    // AI actions by name that also take text that is only blank (Boolean.TRUE).
    public final HashMap flags = new HashMap();
    // Embeds may be refreshed from the table.
    public boolean ready = true;
    // The account has used up its AI allowance: no tasks are sent and the blocks say so.
    public boolean aiLimited;
    // Tasks wait to be sent again.
    public boolean needsSync;

    /**
     * The server's answer on AI: refused (limited) or allowed. A change redraws the editor's AI
     * blocks (AiEvent finished) and lets the scheduler send tasks again once allowed.
     */
    public final void setAiLimited(boolean limited) {
        if (aiLimited != limited) {
            aiLimited = limited;
            AiEvent event = new AiEvent();
            event.finished = true;
            postOnMain(event);
        }
    }

    /** The editor's subscribers touch its views: events reach them on the main thread. */
    private static void postOnMain(AiEvent event) {
        ExecutorUtil.execute("main", () -> EventBus.getDefault().post(event));
    }

    public static synchronized CategoryStore getInstance() {
        if (instance == null) {
            instance = new CategoryStore();
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------------
    // Chats as text

    private static ArrayList<ChatMessage> fromJson(String json) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return messages;
        }
        String text = json.trim();
        if (!text.startsWith("[")) {
            // The query of a tag is URL-encoded.
            try {
                text = URLDecoder.decode(text, "UTF-8").trim();
            } catch (Exception e) {
                return messages;
            }
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    messages.add(new ChatMessage(item.optString("role"), item.optString("content")));
                }
            }
        } catch (Exception e) {
            messages.clear();
        }
        return messages;
    }

    private static String plainJson(ArrayList messages) {
        JSONArray array = new JSONArray();
        if (messages != null) {
            for (Object o : messages) {
                String role;
                String content;
                if (o instanceof ChatMessage) {
                    role = ((ChatMessage) o).role;
                    content = ((ChatMessage) o).content;
                } else if (o instanceof QueryParam) {
                    role = ((QueryParam) o).role;
                    content = ((QueryParam) o).content;
                } else if (o instanceof KeyValue) {
                    role = ((KeyValue) o).key;
                    content = ((KeyValue) o).value;
                } else {
                    continue;
                }
                try {
                    JSONObject item = new JSONObject();
                    item.put("role", role);
                    item.put("content", content);
                    array.put(item);
                } catch (Exception e) {
                    // put only fails for non-finite numbers
                }
            }
        }
        return array.toString();
    }

    /** A chat as the query of a tag. */
    public static String toJson(ArrayList messages) {
        try {
            return URLEncoder.encode(plainJson(messages), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String join(ArrayList messages) {
        return toJson(messages);
    }

    public static String serialize(ArrayList messages) {
        return toJson(messages);
    }

    public static String encodeQuery(ArrayList params) {
        return toJson(params);
    }

    public static String encodeParams(ArrayList<QueryParam> params) {
        return toJson(params);
    }

    /** A chat as the table and the server keep it. */
    public static String serializeMessages(ArrayList messages) {
        return plainJson(messages);
    }

    /** The chat of a tag's query or of stored JSON; empty when it cannot be read. */
    public static ArrayList parseMessages(String json) {
        return fromJson(json);
    }

    public static ArrayList<ChatMessage> parseItems(String query) {
        return fromJson(query);
    }

    public static ArrayList parseCategories(String query) {
        return fromJson(query);
    }

    public static ArrayList load(String query) {
        return fromJson(query);
    }

    public static ArrayList splitItems(String query) {
        return fromJson(query);
    }

    /** The chat of a tag's query as role (key) and text (value). */
    public static ArrayList<KeyValue> parseParams(String query) {
        ArrayList<KeyValue> values = new ArrayList<>();
        for (ChatMessage message : fromJson(query)) {
            values.add(new KeyValue(message.content, message.role));
        }
        return values;
    }

    private static String lastOf(ArrayList messages, String role) {
        if (messages != null) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Object o = messages.get(i);
                if (o instanceof ChatMessage && role.equals(((ChatMessage) o).role)) {
                    return ((ChatMessage) o).content;
                }
                if (o instanceof KeyValue && role.equals(((KeyValue) o).key)) {
                    return ((KeyValue) o).value;
                }
            }
        }
        return "";
    }

    /** The question of a chat: its last user message. */
    public static String getPreviewText(ArrayList<KeyValue> values) {
        return lastOf(values, "user");
    }

    /** The answer of a chat: its last assistant message, "" while there is none. */
    public static String getSummary(ArrayList<KeyValue> values) {
        return lastOf(values, "assistant");
    }

    public static String formatList(ArrayList messages) {
        return lastOf(messages, "assistant");
    }

    public static String extractLabel(ArrayList messages) {
        return lastOf(messages, "assistant");
    }

    /** Puts text in as the chat's answer, replacing the last assistant message or adding one. */
    public static void mergeFromText(String text, ArrayList messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Object o = messages.get(i);
            if (o instanceof ChatMessage && "assistant".equals(((ChatMessage) o).role)) {
                ((ChatMessage) o).content = text != null ? text : "";
                return;
            }
        }
        messages.add(new ChatMessage("assistant", text));
    }

    public static void store(String text, ArrayList messages) {
        mergeFromText(text, messages);
    }

    // ---------------------------------------------------------------------------------------------
    // Tasks

    /**
     * Starts an AI task of the given type: the chat so far (may be null) and the new user text are
     * stored to be sent. Returns the task's key, which goes into the tag.
     */
    public static String buildPrompt(String text, ArrayList<ChatMessage> history, String type) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        ArrayList<ChatMessage> messages = new ArrayList<>();
        if (history != null) {
            messages.addAll(history);
        }
        messages.add(new ChatMessage("user", text));
        String key = DisplayUtils.generateId();
        Database database = Database.getInstance();
        DatabaseLock lock = database.lock;
        lock.lock();
        try {
            database.execSql("INSERT INTO ai (key, type, msg, need_sync, timestamp) VALUES (?, ?, ?, 2, ?)",
                    new String[]{key, type != null ? type : "", serializeMessages(messages), String.valueOf(System.currentTimeMillis())});
        } finally {
            lock.unlock();
        }
        return key;
    }

    public final String createLink(String text, ArrayList<ChatMessage> history, String type) {
        return buildPrompt(text, history, type);
    }

    public final String buildTagCode(String text, ArrayList<ChatMessage> history, String type) {
        return buildPrompt(text, history, type);
    }

    /** The answer of a task is in the sheet: the task is deleted here and then on the server. */
    public final void complete(String key) {
        pendingMap.remove(key);
        Database database = Database.getInstance();
        DatabaseLock lock = database.lock;
        lock.lock();
        try {
            database.execSql("UPDATE ai SET need_sync = -1 WHERE key = ?", new String[]{key});
        } finally {
            lock.unlock();
        }
    }

    /** Drops what is cached for a task and tells the editor its block is gone. */
    public static void removeCategory(String key) {
        clearSheetCategories(key);
        AiEvent event = new AiEvent();
        event.removed = true;
        event.key = key;
        postOnMain(event);
    }

    public static void clearSheetCategories(String key) {
        CategoryStore store = getInstance();
        store.pendingMap.remove(key);
        store.embeds.remove(key);
        store.cards.remove(key);
    }

    /**
     * After a result download: each answered task is handed to the editor with its chat, and each
     * task the server no longer knows is removed.
     */
    public final void onSynced(ArrayList updated, ArrayList notExists) {
        if (updated != null) {
            for (Object o : updated) {
                String key = (String) o;
                Note note = Database.getInstance().findNote(key);
                if (note == null) {
                    continue;
                }
                embeds.remove(key);
                AiEvent event = new AiEvent();
                event.success = true;
                event.key = key;
                event.text = lastOf(note.messages, "assistant");
                event.categories = note.messages;
                postOnMain(event);
            }
        }
        if (notExists != null) {
            for (Object o : notExists) {
                removeCategory((String) o);
            }
        }
    }
}
