/*
 * Routes a click to one of ten handlers picked by kind, casting target to the type that handler
 * expects. Most handlers pop the parent back stack of the target fragment. Kind 1 shows a themed
 * confirmation dialog, and kind 6 calls startScreen on the settings activity with the subscribe
 * activity class. The kind and target given to the constructor must agree, because each handler
 * casts target without checking and a mismatch throws ClassCastException.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.theme.ThemeManager;
import app.ui.DialogClickListener3;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Its runtime type depends on kind: for example, a MoreFragment for kind 0, a MoreListAdapter
     * for kind 1 and a SettingsAdapter2 for kind 6.
     */
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void onClickAbout(View view) {
        MoreFragment moreFragment = (MoreFragment) this.target;
        // The isAdded guard keeps getParentFragmentManager from throwing IllegalStateException
        // when the fragment is no longer attached, so a late click does nothing.
        if (moreFragment.isAdded()) {
            moreFragment.getParentFragmentManager().popBackStack();
        }
    }

    private void onClickDelete(View view) {
        MoreListAdapter moreListAdapter = (MoreListAdapter) this.target;
        Fragment moreFragment = moreListAdapter.fragment;
        // The dialog is built on the adapter's fragment, whose context must still be attached,
        // since requireContext throws otherwise.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(moreFragment.requireContext(), R.style.alert_dialog_theme);
        builder.setTitle(R.string.delete_account_title);
        builder.setMessage(R.string.delete_account_msg);

        builder.setPositiveButton(R.string.ok, new DialogClickListener3(11, moreFragment));
        builder.setNegativeButton(R.string.cancel, new DialogDismissListener(21));


        AlertDialog dialog = builder.create();
        // The colorizer is attached as a show listener because an AlertDialog's buttons only exist
        // once the dialog has been shown.
        dialog.setOnShowListener(new DialogButtonColorizer(dialog, 20));

        Window window = dialog.getWindow();
        // getWindow can return null, and requireNonNull turns that into an immediate
        // NullPointerException before the background is set.
        Objects.requireNonNull(window);
        ColorDrawable colorDrawable = new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor());
        window.setBackgroundDrawable(colorDrawable);

        dialog.show();
    }

    private void onClickPrivacyPolicy(View view) {
        StylePreviewFragment styleFragment = (StylePreviewFragment) this.target;
        if (styleFragment.isAdded()) {
            styleFragment.getParentFragmentManager().popBackStack();
        }
    }

    private void onClickPurchase(View view) {
        PrivacySettingsFragment purchaseSettingsFragment = (PrivacySettingsFragment) this.target;
        if (purchaseSettingsFragment.isAdded()) {
            purchaseSettingsFragment.getParentFragmentManager().popBackStack();
        }
    }

    private void onClickRestore(View view) {
        ShortcutsSheetFragment shortcutsSheetFragment = (ShortcutsSheetFragment) this.target;
        if (shortcutsSheetFragment.isAdded()) {
            shortcutsSheetFragment.getParentFragmentManager().popBackStack();
        }
    }

    private void onClickTips(View view) {
        ShowFragment showFragment = (ShowFragment) this.target;
        if (showFragment.isAdded()) {
            showFragment.getParentFragmentManager().popBackStack();
        }
    }

    private void onClickUpgrade(View view) {
        Fragment owner = ((SettingsAdapter2) this.target).owner;
        if (owner.isAdded()) {
            // The host activity must be a wm_Tablet_SettingsActivity or the cast throws; it is
            // then used both as the receiver and as the context argument of startScreen.
            BaseActivity baseActivity = (wm_Tablet_SettingsActivity) owner.requireActivity();
            baseActivity.startScreen(baseActivity, wm_Tablet_SettingsSubscribeActivity.class, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (this.kind) {
            case 0:
                onClickAbout(v);
                return;
            case 1:
                onClickDelete(v);
                return;
            case 2:
                onClickPrivacyPolicy(v);
                return;
            case 3:
                onClickPurchase(v);
                return;
            case 4:
                onClickRestore(v);
                return;
            case 5:
                onClickTips(v);
                return;
            case 6:
                onClickUpgrade(v);
                return;
            case 7:
                onClickSheetsBackup(v);
                return;
            case 8:
                onClickSheetsSync(v);
                return;
            // Any kind outside 0 to 8, including negative values, lands here and is treated as the
            // themes action.
            default:
                onClickThemes(v);
                return;
        }
    }

    private void onClickSheetsBackup(View view) {
        StorageFragment storageFragment = (StorageFragment) this.target;
        if (storageFragment.isAdded()) {
            storageFragment.getParentFragmentManager().popBackStack();
        }
    }

    private void onClickSheetsSync(View view) {
        StyleFragment styleFragment = (StyleFragment) this.target;
        if (styleFragment.isAdded()) {
            styleFragment.getParentFragmentManager().popBackStack();
        }
    }

    private void onClickThemes(View view) {
        ThemeFragment themeFragment = (ThemeFragment) this.target;
        if (themeFragment.isAdded()) {
            themeFragment.getParentFragmentManager().popBackStack();
        }
    }
}
