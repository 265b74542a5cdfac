/*
 * Handles the positive button of a confirmation for hiding a row in the group list. For a
 * subscribed account, the row at the stored adapter position is removed and a display setting is
 * switched off so the row stays hidden. For any other account the row stays and a follow-up alert
 * is shown instead. Kind 0 covers the favourites row, whose alert offers the subscription page;
 * any other kind covers the intro row, whose alert only dismisses.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AlertDialog;

import app.ui.DialogDismissListener2;
import app.sync.DisplaySettings;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.util.Objects;

/**
 * Consolidated OnClickListener for confirmation dialogs.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final GroupFragment owner;
    public final int kind;
    /**
     * Adapter position of the row to remove. notifyItemRemoved uses it as is, so it must still
     * match that row when the click arrives.
     */
    public final int position;

    public ConfirmDialogListener(GroupFragment targetFragment, int p, int type) {
        this.kind = type;
        this.owner = targetFragment;
        this.position = p;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                //maybe show the fav alert dialog if subscription isn't valid
                boolean subscribed = UserAccount.getInstance().isSubscribed();
                GroupFragment f = owner;
                if (subscribed) {
                    // The adapter is told about the removal before the setting is written; both
                    // steps happen only for subscribed accounts.
                    f.adapter.notifyItemRemoved(position);
                    DisplaySettings.getInstance().setShowFav(false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(f.requireActivity());
                    builder.setMessage(R.string.fav_sub_alert);
                    // DialogButtonHandler kind 2 opens the subscription page through the main
                    // activity.
                    builder.setPositiveButton(R.string.show_subscrptions, new DialogButtonHandler(f, 2));
                    builder.setNegativeButton(f.getString(R.string.cancel), new DialogDismissListener2(24));
                    AlertDialog dialog_alert = builder.create();
                    // The show listener receives the alert itself, together with its own kind
                    // value.
                    dialog_alert.setOnShowListener(new DialogButtonColorizer(dialog_alert, 2));
                    Objects.requireNonNull(dialog_alert.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    f.showDialog(dialog_alert);
                }
                // Dismissed in both branches, so the confirmation closes whether or not the
                // follow-up alert appears.
                dialog.dismiss();
                break;
            }
            default: {
                //maybe show the intro alert dialog if subscription isn't valid
                boolean subscribed = UserAccount.getInstance().isSubscribed();
                GroupFragment f = owner;
                if (subscribed) {
                    f.adapter.notifyItemRemoved(position);
                    DisplaySettings.getInstance().setShowIntro(false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(f.requireActivity());
                    builder.setMessage(R.string.close_intro_alert);
                    builder.setPositiveButton(R.string.ok, new DialogDismissListener2(25));
                    AlertDialog dialog_alert = builder.create();
                    dialog_alert.setOnShowListener(new DialogButtonColorizer(dialog_alert, 3));
                    Objects.requireNonNull(dialog_alert.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    f.showDialog(dialog_alert);
                }
                dialog.dismiss();
            }
        }
    }
}
