package app.ui;

import android.content.DialogInterface;

import app.ui2.HistoryPreviewFragment;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;

public final class DismissClearListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final Object target;

    public DismissClearListener(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    /**
     * Clears the owner's dialog field once the dialog closes. Mode 0 clears it on the preview
     * activity, 2 on the phone editor screen (its hint dialog), and any other mode on the fragment.
     */
    public void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                ((wm_HistoryPreviewActivity) this.target).dialog = null;
                return;
            case 2:
                ((wm_EditorActivity) this.target).pendingDialog = null;
                return;
            default:
                ((HistoryPreviewFragment) this.target).dialog = null;
        }
    }
}
