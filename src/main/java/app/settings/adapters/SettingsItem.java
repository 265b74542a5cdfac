/*
 * Describes one row of SettingsAdapter: its view type, up to two text suppliers and an optional
 * click listener, any of which may be null. create builds the usual view type 2 title-and-detail
 * row.
 */
package app.settings.adapters;

import android.view.View;

public final class SettingsItem {

    public final TextSupplier primary;
    public final TextSupplier secondary;
    public final View.OnClickListener listener;
    public final int viewType;

    public SettingsItem(int viewType,
                 TextSupplier primary,
                 TextSupplier secondary,
                 View.OnClickListener listener) {
        this.viewType = viewType;
        this.primary = primary;
        this.secondary = secondary;
        this.listener = listener;
    }

    public static SettingsItem create(TextSupplier primary,
                               TextSupplier secondary,
                               View.OnClickListener listener) {
        return new SettingsItem(2, primary, secondary, listener);
    }
}
