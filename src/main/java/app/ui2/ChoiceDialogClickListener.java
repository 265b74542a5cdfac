/*
 * Handles taps in a group fragment's choice dialogs; mode picks which dialog the listener belongs
 * to and which (the tapped row) picks the action. Mode 0 restores a hidden folder or offers to
 * erase it, mode 1 opens the sort dialog, mode 2 opens the group's sheets in the main activity,
 * and any other mode stores the tapped index as the group's level and schedules a sync. Items are
 * looked up by name through GroupManager at click time, and every branch dismisses the dialog
 * before returning.
 */
package app.ui2;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.settings.adapters.SettingsDelegate;
import app.sync.SyncScheduler;
import app.theme.ThemeManager;
import app.ui.DialogActionListener;
import app.ui.DialogDismissListener2;
import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.Objects;

public final class ChoiceDialogClickListener implements DialogInterface.OnClickListener {
    private final GroupFragment owner;
    private final String itemName;
    private final int mode;

    public ChoiceDialogClickListener(GroupFragment owner, String itemName, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.itemName = itemName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                GroupFragment f = this.owner;
                String name = this.itemName;
                // Row 0 restores a hidden folder to its saved rank and parent. The parent falls
                // back to the empty guid when it is null, equals the current parent folder, or is
                // itself hidden; e.g. a folder whose saved parent is hidden goes back with an
                // empty parent.
                if (which == 0) {
                    Group item = GroupManager.getInstance().findItem(name);
                    if (item != null && f.isActivityReady()) {
                        if (item.folder && GroupManager.getInstance().isHidden(item.getGuid())) {
                            String parent = item.originalParent;
                            String empty = "";
                            if (parent == null) {
                                parent = empty;
                            }
                            if (parent.equals(item.getParentFolder()) || GroupManager.getInstance().isHidden(parent)) {
                                parent = empty;
                            }
                            item.moveTo(item.originalRank, parent, false);
                        }
                        // The change notification runs whenever the item exists and the activity
                        // is ready, even if the item was not a hidden folder and nothing moved.
                        GroupManager.getInstance().notifyChanged(new SettingsDelegate(24));
                    }
                } else if (which == 1) {
                    Group item2 = GroupManager.getInstance().findItem(name);
                    if (item2 != null && item2.folder && GroupManager.getInstance().isHidden(item2.getGuid())) {
                        SingleOwnerList list = new SingleOwnerList(f, item2);
                        AlertDialog.Builder builder = new AlertDialog.Builder(f.requireActivity());
                        builder.setTitle(R.string.erase_warning1);
                        builder.setMessage(R.string.erase_warning2);
                        builder.setPositiveButton(R.string.erase_confirm, new DialogActionListener(8, f, list));
                        builder.setNegativeButton(R.string.cancel, new DialogDismissListener2(28));
                        AlertDialog dialog2 = builder.create();
                        dialog2.setOnShowListener(new DialogButtonColorizer(dialog2, 6));
                        Window window = dialog2.getWindow();
                        // A created dialog is expected to have a window; requireNonNull throws
                        // here otherwise, before the themed background is set.
                        Objects.requireNonNull(window);
                        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                        f.showDialog(dialog2);
                    }
                }
                dialog.dismiss();
                return;
            case 1:
                this.owner.showSortDialog(this.itemName);
                dialog.dismiss();
                return;
            case 2:
                Fragment f2 = this.owner;
                String name2 = this.itemName;
                // Only row 0 acts, and only when the group can be expanded and the fragment is
                // still attached, since requireActivity throws on a detached fragment.
                if (which == 0 && GroupManager.getInstance().canExpand(name2) && f2.isAdded()) {
                    ((wm_Tablet_MainActivity) f2.requireActivity()).showGroupSheets(name2);
                }
                dialog.dismiss();
                return;
            default:
                GroupFragment f3 = this.owner;
                String name3 = this.itemName;
                f3.getClass();
                Group item3 = GroupManager.getInstance().findItem(name3);
                if (item3 != null) {
                    // The tapped row index itself becomes the level, so row order must match the
                    // level values; e.g. tapping row 2 calls setLevel(2).
                    item3.setLevel(which);
                    // lastMetadataSyncTime is reset to 0 before the sync is scheduled.
                    SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                    SheetStore.getInstance().scheduleSync(false, null);
                }
                dialog.dismiss();
                return;
        }
    }
}
