package app.ui2;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

/**
 * Holds a table activity together with a kind value.
 */
public final class TableActivityArgs {
    /**
     * Both fields are fixed at construction.
     */
    public final int kind;
    public final wm_Tablet_TableActivity activity;

    public TableActivityArgs(wm_Tablet_TableActivity a, int type) {
        this.kind = type;
        this.activity = a;
    }
}
