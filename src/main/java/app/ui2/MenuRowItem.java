/*
 * Holds the immutable data for one menu row: a type, a title resource, two text providers, an icon
 * supplier, a click listener and an enabled flag. The create factory builds a TYPE_ITEM row and
 * always passes false for enabled.
 */
package app.ui2;

import android.view.View;

public final class MenuRowItem {
    
    public static MenuRowItem create(int id, TextProvider provider, TextProvider provider2, ValueSupplier valueSupplier,
                                    View.OnClickListener listener) {
        // Rows built here are always disabled; an enabled row has to come from the constructor.
        return new MenuRowItem(MenuRowItem.TYPE_ITEM, id, provider, provider2, valueSupplier, listener, false);
    }

    public final int type;

    public static final int TYPE_ITEM = 0;

    public final int titleRes;
    public final TextProvider first;
    public final TextProvider second;
    public final ValueSupplier valueSupplier;
    public final View.OnClickListener clickListener;
    public final boolean enabled;

    public MenuRowItem(int type, int titleRes, TextProvider f, TextProvider s, ValueSupplier suppl,
                       View.OnClickListener listener, boolean enabled) {
        this.type = type;
        this.titleRes = titleRes;
        this.first = f;
        this.second = s;
        this.valueSupplier = suppl;
        this.clickListener = listener;
        this.enabled = enabled;
    }
}
