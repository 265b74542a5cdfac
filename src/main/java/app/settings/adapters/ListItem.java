/*
 * Immutable data for one settings list row: view type, label resource, two label providers, a
 * value provider, a click listener and an enabled flag.
 */
package app.settings.adapters;

import android.view.View;

public final class ListItem {
    public final View.OnClickListener clickListener;
    public final boolean enabled;
    public final int labelRes;
    public final LabelProvider primaryLabel;
    public final LabelProvider secondaryLabel;
    public final int viewType;
    public final IntProvider valueProvider;

    /**
     * Shortcut for the common row: it fixes view type 0 and enabled false, and the check argument
     * becomes valueProvider.
     */
    public static ListItem create(int labelRes, LabelProvider primaryLabel, LabelProvider secondaryLabel,
            IntProvider check, View.OnClickListener clickListener) {
        return new ListItem(0, labelRes, primaryLabel, secondaryLabel, check, clickListener, false);
    }

    public ListItem(int type, int labelRes, LabelProvider primaryLabel, LabelProvider secondaryLabel,
            IntProvider check, View.OnClickListener clickListener, boolean enabled) {
        this.viewType = type;
        this.labelRes = labelRes;
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        this.valueProvider = check;
        this.clickListener = clickListener;
        this.enabled = enabled;
    }
}
