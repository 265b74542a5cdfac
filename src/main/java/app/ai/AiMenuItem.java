package app.ai;

import java.util.ArrayList;

/**
 * One entry of the keyboard's AI menu. An entry with an action id runs that AI action; an entry
 * with a null id opens its children as a sub-list.
 */
public final class AiMenuItem {
    public final String id;
    public final CharSequence title;
    public final int iconRes;          // 0: no icon
    public final ArrayList children;   // null for an action entry

    public AiMenuItem(String id, CharSequence title, int iconRes, ArrayList children) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.children = children;
    }
}
