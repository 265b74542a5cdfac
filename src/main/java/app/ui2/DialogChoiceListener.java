/*
 * Handles a pick in a GroupPopupMenu opened from a SheetFragment. Mode 0 offers two sheet actions
 * and any other mode offers six ways of opening the sheets. Both modes pass a fresh copy of
 * SheetFragment.getSheets() to the chosen action and then dismiss the menu.
 */
package app.ui2;

import java.util.ArrayList;

public final class DialogChoiceListener implements ItemSelectListener {
    public final int mode;
    public final SheetFragment dialogHost;
    public final GroupPopupMenu dialog;

    public DialogChoiceListener(SheetFragment dialogHost, GroupPopupMenu dialog, int mode) {
        this.mode = mode;
        this.dialogHost = dialogHost;
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(int index) {
        switch (this.mode) {
            case 0: {
                // Copying gives the action its own list, separate from the one getSheets returns.
                ArrayList sheets = new ArrayList<>(SheetFragment.getSheets());
                SheetFragment sf = dialogHost;
                if (index == 0)
                    sf.refreshAfterUpdate(sheets);
                else if (index == 1)
                    sf.confirmDelete(sheets);
                // Dismissal happens for every index, including ones with no action here, such as
                // 2.
                dialog.dismiss();
                break;
            }

            // Every mode other than 0 lands here; indices 0 to 5 map in order to the six open
            // actions, and any other index only dismisses.
            default: {
                ArrayList sheets = new ArrayList<>(SheetFragment.getSheets());
                SheetFragment sf = dialogHost;
                if (index == 0) {
                    sf.sendToWindow(sheets);
                } else if (index == 1) {
                    sf.openInSidebar(sheets);
                } else if (index == 2) {
                    sf.openSheetsWindow(sheets);
                } else if (index == 3) {
                    sf.openInTab(sheets);
                } else if (index == 4) {
                    sf.openInSplit(sheets);
                } else if (index == 5) {
                    sf.openSheetsPane(sheets);
                }
                dialog.dismiss();
            }
        }
    }
}
