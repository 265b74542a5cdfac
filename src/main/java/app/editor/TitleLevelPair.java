/*
 * Immutable pair of a title string and an int level.
 */
package app.editor;

public final class TitleLevelPair {
    public final String title;
    public final int level;

    public TitleLevelPair(String title, int level) {
        this.title = title;
        this.level = level;
    }
}
