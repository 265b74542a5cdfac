/*
 * Immutable description of one account-screen row: its view type, an optional label provider and
 * an optional click listener, as used by AccountAdapter.
 */
package app.settings.adapters;

import android.view.View;

public final class AccountRow {
    public final View.OnClickListener clickListener;
    public final TextProvider label;
    public final int viewType;

    public AccountRow(int type, TextProvider label, View.OnClickListener clickListener) {
        this.viewType = type;
        this.label = label;
        this.clickListener = clickListener;
    }
}
