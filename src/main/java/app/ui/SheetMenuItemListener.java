/*
 * Menu click handler for the group row at the stored position. The "2" and "fav" rows can be
 * hidden only by subscribers: an unsubscribed user gets a subscribe prompt, while a subscriber's
 * row is removed from the adapter, action mode ends and the matching display setting is turned
 * off. Other groups, or a missing group at that position, do nothing. Every path returns true, so
 * the click is always treated as consumed.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.sync.DisplaySettings;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.Objects;

public final class SheetMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final wm_MainActivity activity;
    public final int position;

    public SheetMenuItemListener(wm_MainActivity wm_mainactivity, int i) {
        this.activity = wm_mainactivity;
        this.position = i;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int i = wm_MainActivity.NO_REQUEST_CODE;
        GroupManager instance = GroupManager.getInstance();
        int i2 = this.position;
        Group itemAt = instance.getItemAt(i2);
        if (itemAt != null) {
            boolean equals = itemAt.getGuid().equals("2");
            wm_MainActivity wm_mainactivity = this.activity;
            if (equals) {
                UserAccount instance2 = UserAccount.getInstance();
                if (!instance2.isSubscribed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(wm_mainactivity, R.style.alert_dialog_theme);
                    builder.setMessage(wm_mainactivity.getString(R.string.close_intro_alert));
                    builder.setPositiveButton(wm_mainactivity.getString(R.string.ok), new MainDialogClickListener(wm_mainactivity, 0));
                    // The dialog is stored on the activity before it is shown, and the button
                    // colour listener is attached to that stored instance.
                    wm_mainactivity.subscribeDialog = builder.create();
                    wm_mainactivity.subscribeDialog.setOnShowListener(new ButtonColorListener(wm_mainactivity, 0));
                    AlertDialog alertDialog = wm_mainactivity.subscribeDialog;
                    // Throws NullPointerException if the dialog has no window, before its
                    // background is set.
                    Objects.requireNonNull(alertDialog.getWindow());
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
                    wm_mainactivity.subscribeDialog.show();
                } else {
                    // The adapter is told that the row at position is gone, the action mode ends,
                    // and the intro row stays hidden through DisplaySettings.
                    wm_mainactivity.groupAdapter.notifyItemRemoved(i2);
                    wm_mainactivity.setActionMode(false);
                    DisplaySettings.getInstance().setShowIntro(false);
                }
            } else if (itemAt.getGuid().equals("fav")) {
                UserAccount instance3 = UserAccount.getInstance();
                if (!instance3.isSubscribed()) {
                    // The favourites row uses the activity's own subscribe prompt rather than the
                    // dialog built above.
                    wm_mainactivity.showFavoriteSubscribe();
                } else {
                    wm_mainactivity.groupAdapter.notifyItemRemoved(i2);
                    wm_mainactivity.setActionMode(false);
                    DisplaySettings.getInstance().setShowFav(false);
                }
            }
        }
        return true;
    }
}
