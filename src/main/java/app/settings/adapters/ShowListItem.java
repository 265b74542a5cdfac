/*
 * Describes one row of a settings list by an int type plus optional parts; each part the row does
 * not use is null.
 */
package app.settings.adapters;

public final class ShowListItem {
    public final int type;
    public final StringSupplier titleSupplier;
    public final SettingLabelProvider payload;
    public final ShowActivityTarget activityTarget;
    public final Checkable switchListener;

    public ShowListItem(int type,
                        StringSupplier titleSupplier,
                        SettingLabelProvider payload,
                        ShowActivityTarget activityTarget,
                        Checkable switchListener) {
        this.type = type;
        this.titleSupplier = titleSupplier;
        this.payload = payload;
        this.activityTarget = activityTarget;
        this.switchListener = switchListener;
    }

    /**
     * The factories fix these type codes: 1 is a switch row with a title and a Checkable, 2 is a
     * title-only row, and 3 is a divider with no parts. Rows that carry a payload or an activity
     * target must use the constructor directly.
     */
    public static ShowListItem ofTitle(StringSupplier titleSupplier) {
        return new ShowListItem(2, titleSupplier, null, null, null);
    }

    public static ShowListItem ofDivider() {
        return new ShowListItem(3, null, null, null, null);
    }

    public static ShowListItem ofSwitch(StringSupplier titleSupplier, Checkable switchListener) {
        return new ShowListItem(1, titleSupplier, null, null, switchListener);
    }
}
