/*
 * Holds one tag's guid, title, colour and rank, parses colour strings with a grey fallback, and
 * counts its sheets through the shared Database and GroupManager instances.
 */
package app.editor2;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Date;

import app.sync.Database;

public final class Tag {
    public String color;
    public final String guid;
    public final int rank;
    public String title;
    public Tag(String guid, String title, String color, int rank, Date createTime) {
        if (guid == null) guid = "";
        this.guid = guid;
        this.title = title;
        this.color = color;
        this.rank = rank;
    }
    /**
     * Only "#" followed by six hex digits reaches Color.parseColor. Anything else, including null,
     * gives opaque grey 0xFF888888.
     */
    public static int parseColorOrDefault(String color) {
        try {
            String v = (color != null ? color : "").trim();
            if (!v.matches("^#[0-9A-Fa-f]{6}$")) {
                return 0xFF888888;
            }
            return Color.parseColor(v);
        } catch (RuntimeException ex) {
            return 0xFF888888;
        }
    }
    /**
     * The count comes from Database.countSheets, given this guid and GroupManager's unlocked ids.
     */
    public final int getSheetCount() {
        Database db = Database.getInstance();
        ArrayList<String> unlockedGuids = GroupManager.getInstance().getUnlockedIds();
        return db.countSheets(guid, unlockedGuids);
    }
}
