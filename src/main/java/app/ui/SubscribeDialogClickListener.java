/*
 * Handles a dialog button for the sheet list fragment. Kind 0 opens the subscribe screen; any
 * other kind leaves the action menu and dismisses the dialog, which is what the erase
 * confirmation's cancel button uses kind 1 for.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;

public final class SubscribeDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final SheetListFragment fragment;

    public SubscribeDialogClickListener(SheetListFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        final SheetListFragment fragment = this.fragment;

        switch (this.kind) {
        default:
            fragment.exitActionMenu();
            dialog.dismiss();
            break;
        case 0:
            // requireActivity throws if the fragment is no longer attached when the button is
            // pressed.
            Intent intent = new Intent(fragment.requireActivity(), wm_SubscribeActivity.class);
            fragment.requireActivity().startActivity(intent);
            break;
        }
    }
}
