package androidx.constraintlayout.core.utils;

import android.content.pm.ShortcutInfo;

import java.util.Comparator;
import java.util.Date;

import app.editor2.Group;
import app.editor2.Sheet;
import app.markdown.StyledNode;
import app.sync.DisplayUtils;

/**
 * Sort orders chosen by {@code id}: 2 launcher shortcuts, 4 text spans, 6-8 groups, 9-13 sheets.
 */
public final class SortComparator implements Comparator {
    public final int id;

    public SortComparator(int i) {
        this.id = i;
    }

    private static long time(Date date) {
        return date != null ? date.getTime() : 0L;
    }

    /** The text as the store sorts it: ltrim(content). */
    private static String text(Sheet sheet) {
        return DisplayUtils.stripLeading(' ', Integer.MAX_VALUE, sheet.getContent());
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.id) {
            case 2:
                // By id, so the signature does not depend on the order the system listed them in.
                return ((ShortcutInfo) first).getId().compareTo(((ShortcutInfo) second).getId());
            case 4: {
                // By start; at the same start a paragraph comes before inline spans and a longer
                // span before a shorter one, so an enclosing span always precedes what it holds.
                StyledNode node1 = (StyledNode) first;
                StyledNode node2 = (StyledNode) second;
                if (node1.start != node2.start) {
                    return Integer.compare(node1.start, node2.start);
                }
                if (node1.paragraph != node2.paragraph) {
                    return node1.paragraph ? -1 : 1;
                }
                return Integer.compare(node2.length, node1.length);
            }
            case 6:
            case 7:
                // Child groups: lowest rank first.
                return Integer.compare(((Group) first).rank, ((Group) second).rank);
            case 8:
                // Root groups: highest rank first; the caller reverses the list afterwards.
                return Integer.compare(((Group) second).rank, ((Group) first).rank);
            case 9: {
                // "all" and "search": most recently modified first.
                Sheet sheet1 = (Sheet) first;
                Sheet sheet2 = (Sheet) second;
                return Long.compare(time(sheet2.getUpdateTime()), time(sheet1.getUpdateTime()));
            }
            default: {
                // Group lists: pinned sheets first, then the group's sort mode.
                Sheet sheet1 = (Sheet) first;
                Sheet sheet2 = (Sheet) second;
                if (sheet1.pinned != sheet2.pinned) {
                    return sheet1.pinned ? -1 : 1;
                }
                switch (this.id) {
                    case 10:
                        // Mode 1: by the text, as Database.sheetOrder does.
                        return text(sheet1).compareToIgnoreCase(text(sheet2));
                    case 11:
                        // Mode 2: most recently modified first.
                        return Long.compare(time(sheet2.getUpdateTime()), time(sheet1.getUpdateTime()));
                    case 12:
                        // Mode 3: most recently created first.
                        return Long.compare(time(sheet2.createTime), time(sheet1.createTime));
                    default:
                        // Mode 0: the manual order saved as positions.
                        return Integer.compare(sheet1.position, sheet2.position);
                }
            }
        }
    }
}
