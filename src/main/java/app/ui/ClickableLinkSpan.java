/*
 * Handles taps on clickable text links, where the type number picks both the kind of object held
 * in target and what the tap does. Types 0 and 1 open the forgot-password screen with an email and
 * a login flag in the extras; type 2 and every other type show a reset-folder-password dialog with
 * a confirm button and a cancel button. Every branch ends by setting the tapped TextView's
 * highlight colour to transparent.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.wm_LoginEmailActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

import app.settings.adapters.ChangeLockPasswordClickListener;
import app.sync.Database;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui2.DialogDismissListener;
import app.ui2.FolderPasswordDialogListener;
import app.ui2.LockPasswordFragment;

import java.util.Objects;

public final class ClickableLinkSpan extends ClickableSpan {
    /**
     * Picks the branch in onClick: 0, 1 and 2 have their own cases, and every other value takes
     * the fragment branch.
     */
    public final int type;
    /**
     * Must match the cast made by the chosen branch, or onClick throws ClassCastException: the
     * login-email activity for 0, the password-edit activity for 1, the change-lock-password
     * activity for 2 and a LockPasswordFragment otherwise.
     */
    public final Object target;

    public ClickableLinkSpan(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0: {
                wm_LoginEmailActivity activity = (wm_LoginEmailActivity) target;

                EditText emailEt = activity.emailLayout.getEditText();
                // The forgot-password screen is launched only when the layout has an edit text,
                // but the highlight reset below still runs either way.
                if (emailEt != null) {
                    String email = emailEt.getText().toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("email", email);
                    bundle.putBoolean("login", true);
                    activity.launchActivityWithExtras(activity, wm_PasswordForgotActivity.class, bundle, 400);
                }

                // The span must sit in a TextView; a transparent highlight stops the tapped link
                // from staying tinted after the click.
                TextView textView = (TextView) view;
                textView.setHighlightColor(activity.getColor(android.R.color.transparent));
                break;
            }
            case 1: {
                wm_PasswordEditActivity activity = (wm_PasswordEditActivity) target;

                int i = wm_PasswordEditActivity.DEFAULT_FLAG;
                String email = UserAccount.getInstance().email;
                // A null account email becomes an empty string, so the extra passed on is never
                // null.
                if (email == null)
                    email = "";
                String databaseName = Database.NAME;
                Bundle bundle = new Bundle();
                bundle.putString("email", email);
                bundle.putBoolean("login", false);
                activity.launchActivityWithExtras(activity, wm_PasswordForgotActivity.class, bundle, 700);
                TextView textView2 = (TextView) view;
                textView2.setHighlightColor(activity.getResources().getColor(android.R.color.transparent, null));
                break;
            }
            case 2: {
                wm_ChangeLockPasswordActivity activity = (wm_ChangeLockPasswordActivity) target;

                int s = wm_ChangeLockPasswordActivity.NONE;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                builder.setMessage(activity.getResources().getString(R.string.reset_folder_password));
                builder.setPositiveButton(activity.getResources().getString(R.string.login_now), new ChangeLockPasswordClickListener(activity, 0));

                // Action 11 of DialogDismissListener2 cancels, so the cancel button runs any
                // cancel listener before the dialog closes.
                builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogDismissListener2(11));

                AlertDialog dialogForget = builder.create();
                // Show listener kind 21 restyles the buttons once show() has created them.
                dialogForget.setOnShowListener(new DialogShowListener(dialogForget, 21));

                // Throws NullPointerException here, before any styling, if the dialog has no
                // window.
                Objects.requireNonNull(dialogForget.getWindow());
                dialogForget.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                dialogForget.show();
                TextView textView3 = (TextView) view;
                textView3.setHighlightColor(activity.getResources().getColor(android.R.color.transparent, null));
                break;
            }
            default: {
                // Unlike type 2, this branch shows the dialog straight from the builder, with no
                // show listener or background override, and uses DialogDismissListener instead of
                // DialogDismissListener2.
                LockPasswordFragment fragment = (LockPasswordFragment) target;
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.alert_dialog_theme);
                builder.setMessage(fragment.getResources().getString(R.string.reset_folder_password));
                builder.setPositiveButton(fragment.getResources().getString(R.string.login_now), new FolderPasswordDialogListener(fragment, 0));

                builder.setNegativeButton(fragment.getResources().getString(R.string.cancel), new DialogDismissListener(19));

                builder.show();
                TextView textView4 = (TextView) view;
                textView4.setHighlightColor(fragment.getResources().getColor(android.R.color.transparent, null));
                break;
            }
        }
    }
}
