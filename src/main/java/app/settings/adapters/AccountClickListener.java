/*
 * Carries out the account screen's row actions. Each instance stores an action id chosen by
 * AccountAdapter and, on click, switches on it to act on the adapter's activity. Several ids share
 * one behaviour: 0 and 6 open the modify-email dialog, 3, 7 and 9 open account settings, and 4, 8
 * and any id outside 0 to 9 sign out. So the same action can sit behind different rows.
 */
package app.settings.adapters;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.DialogDismissListener2;
import app.ui.DialogShowListener;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.wm_EmailBindActivity;

import java.util.Objects;

public final class AccountClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; selects the branch taken in onClick.
     */
    public final int actionId;
    public final AccountAdapter adapter;

    public AccountClickListener(AccountAdapter adapter, int actionId) {
        this.actionId = actionId;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        int actionId = this.actionId;
        AccountAdapter adapter = this.adapter;
        switch (actionId) {
            case 0: {
                wm_AccountActivity.showModifyEmailDialog(adapter.activity);
                break;
            }
            // Builds a themed confirmation dialog, with the OK button wired to
            // AccountDialogListener and cancel to DialogDismissListener2.
            case 1: {
                wm_AccountActivity activity = adapter.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                builder.setTitle(activity.getResources().getString(R.string.unbind_alert_title));
                builder.setMessage(activity.getResources().getString(R.string.unbind_alert_message));
                builder.setPositiveButton(activity.getResources().getString(R.string.ok),
                        new AccountDialogListener(activity, 0));
                builder.setNegativeButton(activity.getResources().getString(R.string.cancel),
                        new DialogDismissListener2(4));
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogShowListener(dialog, 17));
                Window window = dialog.getWindow();
                // Throws a NullPointerException here if the dialog has no window, before the
                // background colour is applied.
                Objects.requireNonNull(window);
                window.setBackgroundDrawable(
                        new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                dialog.show();
                break;
            }
            case 2: {
                BaseActivity activity = adapter.activity;
                // Opens the email bind screen; this is the action of the row shown when no email
                // is bound.
                activity.launchActivity(activity, wm_EmailBindActivity.class, 0);
                break;
            }
            case 3: {
                DisplayUtils.openAccountSettings(adapter.activity);
                break;
            }
            case 4: {
                wm_AccountActivity activity = adapter.activity;
                activity.signOut();
                break;
            }
            case 5: {
                // Starts the activity's picker limited to images; the chosen result goes to
                // whatever callback pickMediaLauncher was registered with.
                adapter.activity.pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                break;
            }
            case 6: {
                wm_AccountActivity.showModifyEmailDialog(adapter.activity);
                break;
            }
            case 7: {
                DisplayUtils.openAccountSettings(adapter.activity);
                break;
            }
            case 8: {
                wm_AccountActivity activity = adapter.activity;
                activity.signOut();
                break;
            }
            case 9: {
                DisplayUtils.openAccountSettings(adapter.activity);
                break;
            }
            // Ids 4 and 8 sign out under their own cases; this default also catches id 10 from
            // buildItems and any other unlisted id.
            default: {
                wm_AccountActivity activity = adapter.activity;
                activity.signOut();
                break;
            }
        }
    }
}
