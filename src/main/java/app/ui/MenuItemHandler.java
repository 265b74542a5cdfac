package app.ui;

import android.view.MenuItem;

import co.renbevio.android.activities.wm_MainActivity;

/**
 * Menu item added by wm_MainActivity.addMenuAction for a selected tag row: kind 0 leaves action
 * mode and runs the item's action.
 */
public final class MenuItemHandler implements MenuItem.OnMenuItemClickListener {
    public final wm_MainActivity activity;
    public final Runnable action;
    public final int kind;

    public MenuItemHandler(wm_MainActivity activity, Runnable action, int kind) {
        this.activity = activity;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (kind) {
            default:
                activity.setActionMode(false);
                action.run();
                return true;
        }
    }
}
