package app.editor;

/**
 * Bullet of an unordered list item as the editor paints it (x from the left padding, y in view
 * coordinates). position is where the item's line starts; collapsed is set while its deeper items
 * are folded, and nested while the next item is deeper, so the item can be folded.
 */
public final class BulletItem {
    public final String tag;
    public final int level;
    public final int position;
    public final int x;
    public final int y;
    public boolean collapsed;
    public boolean nested;

    public BulletItem(String tag, int level, int position, int x, int y) {
        this.tag = tag;
        this.level = level;
        this.position = position;
        this.x = x;
        this.y = y;
    }
}
