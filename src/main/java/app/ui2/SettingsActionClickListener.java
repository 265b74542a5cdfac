/*
 * Runs the actions behind the account settings rows. The kind value, set by
 * AccountSettingsAdapter, picks one: pick an avatar image, warn about email, confirm unbinding,
 * bind an email, sign out, or change the phone number. Each action reaches the AccountFragment
 * through owner.fragment. The three actions that need the activity first check isAdded and cast
 * the activity to wm_Tablet_SettingsActivity.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import app.ui.DialogClickListener3;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_EmailBindActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import java.util.Objects;

public final class SettingsActionClickListener implements View.OnClickListener {
    public final int kind;
    public final AccountSettingsAdapter owner;

    public SettingsActionClickListener(AccountSettingsAdapter accountSettingsAdapter, int i) {
        this.kind = i;
        this.owner = accountSettingsAdapter;
    }

    @Override
    public final void onClick(View view) {
        // 1 and 3 run the same email warning. Any value above 5 goes to the change-phone branch.
        switch (this.kind) {
            case 0:
                // The media request allows images only. The picked image goes to the callback
                // registered with imagePicker.
                this.owner.fragment.imagePicker.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                break;
            case 1:
                AccountFragment.showEmailWarning(this.owner.fragment);
                break;
            case 2:
                AccountFragment accountFragment = this.owner.fragment;
                // Only OK goes on, through DialogClickListener3 with code 10. Cancel just
                // dismisses the dialog through DialogDismissListener.
                AlertDialog.Builder builder = new AlertDialog.Builder(accountFragment.requireContext(), R.style.alert_dialog_theme);
                builder.setTitle(R.string.unbind_alert_title);
                builder.setMessage(R.string.unbind_alert_message);
                builder.setPositiveButton(R.string.ok, new DialogClickListener3(10, accountFragment));
                builder.setNegativeButton(R.string.cancel, new DialogDismissListener(12));
                AlertDialog create = builder.create();
                // Button colours are applied in the show listener because the dialog buttons do
                // not exist until the dialog is shown.
                create.setOnShowListener(new DialogButtonColorizer(create, 18));
                Window window = create.getWindow();
                Objects.requireNonNull(window);
                // The window background must be set before show() so the dialog first appears in
                // the theme's colour. requireNonNull above guards against a missing window.
                window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                create.show();
                break;
            case 3:
                AccountFragment.showEmailWarning(this.owner.fragment);
                break;
            case 4:
                AccountFragment accountFragment2 = this.owner.fragment;
                if (accountFragment2.isAdded()) {
                    wm_Tablet_SettingsActivity wm_tablet_settingsactivity = (wm_Tablet_SettingsActivity) accountFragment2.requireActivity();
                    // Opens the email binding screen, passing 0 as the final argument.
                    wm_tablet_settingsactivity.startScreen(wm_tablet_settingsactivity, wm_EmailBindActivity.class, 0);
                    break;
                }
                break;
            case 5:
                AccountFragment accountFragment3 = this.owner.fragment;
                if (accountFragment3.isAdded()) {
                    ((wm_Tablet_SettingsActivity) accountFragment3.requireActivity()).confirmSignOut();
                    break;
                }
                break;
            default:
                AccountFragment accountFragment4 = this.owner.fragment;
                if (accountFragment4.isAdded()) {
                    wm_Tablet_SettingsActivity wm_tablet_settingsactivity2 = (wm_Tablet_SettingsActivity) accountFragment4.requireActivity();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("change_phone", true);
                    // The change_phone flag is true, which tells wm_AIBindPhoneActivity this is a
                    // change rather than a first binding. 600 is passed as the final argument.
                    wm_tablet_settingsactivity2.startScreenWithBundle(wm_tablet_settingsactivity2, wm_AIBindPhoneActivity.class, bundle, 600);
                    break;
                }
                break;
        }
    }
}
