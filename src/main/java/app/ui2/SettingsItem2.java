/*
 * Immutable description of one settings list row: a type code plus optional sources for its title,
 * subtitle, value and action. The factories fill only the fields each row kind needs.
 */
package app.ui2;

public final class SettingsItem2 {
    public final CheckableItem actionSource;
    public final StringGetter titleSource;
    /**
     * 1 is an action row, 2 a section header, 3 a separator. Other codes come only from the public
     * constructor.
     */
    public final int type;
    public final SettingsRow valueSource;
    public final SettingsLabelProvider subtitleSource;

    public SettingsItem2(int i, StringGetter stringGetter, SettingsLabelProvider settingsLabelProvider, SettingsRow settingsRow, CheckableItem checkableItem) {
        this.type = i;
        this.titleSource = stringGetter;
        this.subtitleSource = settingsLabelProvider;
        this.valueSource = settingsRow;
        this.actionSource = checkableItem;
    }

    /**
     * A header has only a title. Its subtitle, value and action are null.
     */
    public static SettingsItem2 forSection(StringGetter stringGetter) {
        return new SettingsItem2(2, stringGetter, null, null, null);
    }

    /**
     * All sources are null, so a separator row must not read any of them.
     */
    public static SettingsItem2 separator() {
        return new SettingsItem2(3, null, null, null, null);
    }

    /**
     * A row with a title and a CheckableItem action, but no subtitle or value.
     */
    public static SettingsItem2 withAction(StringGetter stringGetter, CheckableItem checkableItem) {
        return new SettingsItem2(1, stringGetter, null, null, checkableItem);
    }
}
