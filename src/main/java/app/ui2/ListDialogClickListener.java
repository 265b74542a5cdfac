/*
 * Handles clicks in dialogs shown by a SheetFragment.
 */
package app.ui2;

import android.content.DialogInterface;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

/**
 * Mode 0 handles the put-back/erase list. Any other mode opens the subscription page of the main
 * activity.
 */
public final class ListDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final SheetFragment owner;

    public ListDialogClickListener(SheetFragment owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                // Copies the sheets into a new list, so both actions work on a snapshot taken at
                // click time.
                ArrayList sheets = new ArrayList<>(SheetFragment.getSheets());

                // Item 0 refreshes with the copy and item 1 asks to confirm deletion; any other
                // index only dismisses.
                if (which == 0) {
                    owner.refreshAfterUpdate(sheets);
                } else if (which == 1) {
                    owner.confirmDelete(sheets);
                }

                dialog.dismiss();
                break;
            }
            default: {
                // isAdded guards requireActivity; the cast requires a wm_Tablet_MainActivity host.
                if (owner.isAdded()) {
                    wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) owner.requireActivity();
                    activity.openSubscribePage();
                }
                break;
            }
        }
    }
}
