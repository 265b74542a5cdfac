/*
 * Applies a display setting chosen in a show fragment's single-choice dialog. The chosen index
 * comes from the shared AtomicInteger, not from the click argument, and mode picks which setting
 * it maps to: image type, image size or launch folder. The row at the stored adapter position is
 * refreshed only when the choice differs from the original index.
 */
package app.ui2;

import android.content.DialogInterface;

import app.sync.DisplaySettings;
import app.sync.SyncScheduler;

import java.util.concurrent.atomic.AtomicInteger;

public final class ChoiceOptionClickListener implements DialogInterface.OnClickListener {
    private final ShowFragment owner;
    private final int position;
    private final AtomicInteger selected;
    private final int original;
    private final int mode;

    public ChoiceOptionClickListener(ShowFragment owner, AtomicInteger selected, int original, int position, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.selected = selected;
        this.original = original;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int position) {
        switch (this.mode) {
            case 0:
                ShowFragment f = this.owner;
                f.getClass();
                AtomicInteger choice = this.selected;
                // Index 0 maps to image type 1, index 1 to -1, and any other index to 0.
                if (choice.get() == 0) {
                    DisplaySettings.getInstance().setImageType(1);
                } else if (choice.get() == 1) {
                    DisplaySettings.getInstance().setImageType(-1);
                } else {
                    DisplaySettings.getInstance().setImageType(0);
                }
                if (this.original != choice.get()) {
                    f.adapter.notifyItemChanged(this.position);
                }
                return;
            case 1:
                ShowFragment f2 = this.owner;
                f2.getClass();
                AtomicInteger sizeChoice = this.selected;
                // Indices 0 to 2 map to small, medium and medium+, any other index to large; e.g.
                // original 1 and chosen 3 stores large, requests a settings sync and refreshes the
                // row.
                if (sizeChoice.get() == 0) {
                    DisplaySettings.getInstance().setImageSize("small");
                } else if (sizeChoice.get() == 1) {
                    DisplaySettings.getInstance().setImageSize("medium");
                } else if (sizeChoice.get() == 2) {
                    DisplaySettings.getInstance().setImageSize("medium+");
                } else {
                    DisplaySettings.getInstance().setImageSize("large");
                }
                if (this.original != sizeChoice.get()) {
                    // Only the size choice asks for a settings sync; the other two modes just
                    // refresh the row.
                    SyncScheduler.getInstance().requestSettingsSync();
                    f2.adapter.notifyItemChanged(this.position);
                }
                return;
            default:
                ShowFragment f3 = this.owner;
                f3.getClass();
                AtomicInteger folderChoice = this.selected;
                // Index 0 selects muse_folder; every other index selects other_folder.
                if (folderChoice.get() == 0) {
                    DisplaySettings.getInstance().setLaunchFolder("muse_folder");
                } else {
                    DisplaySettings.getInstance().setLaunchFolder("other_folder");
                }
                if (this.original != folderChoice.get()) {
                    f3.adapter.notifyItemChanged(this.position);
                }
                return;
        }
    }
}
