package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.navigation.ui.d;

import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.SyncScheduler;

import co.renbevio.android.activities.wm_HistoryPreviewActivity;

/**
 * Mode 0 saves the previewed version as a new sheet in the sheet's group. Every other mode returns the guid to the
 * caller and closes the screen.
 */
public final class HistoryPreviewClickListener implements DialogInterface.OnClickListener {
    public final wm_HistoryPreviewActivity activity;
    public final int mode;

    public HistoryPreviewClickListener(wm_HistoryPreviewActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0: {
                wm_HistoryPreviewActivity activity = this.activity;
                int flag = wm_HistoryPreviewActivity.DEFAULT_FLAG;
                Sheet findSheet = SheetStore.getInstance().findSheet(activity.sheetGuid);
                if (findSheet != null) {
                    String content = activity.content;
                    // The version's text (null as "") goes into a new sheet in the sheet's group
                    // (Sheet.title). A missing sheet or a null resolved text makes the click do nothing.
                    String text = SheetStore.getInstance().resolveSheetText(content != null ? content : "", findSheet.title);
                    if (text != null) {
                        SheetStore store = SheetStore.getInstance();
                        d callback = new d(3, activity, text);
                        // The sync is scheduled first, and then the search runs over the previewed
                        // content.
                        store.scheduleSync(false, callback);
                        SyncScheduler.getInstance().runSearch(activity.content);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            default: {
                wm_HistoryPreviewActivity activity = this.activity;
                int flag = wm_HistoryPreviewActivity.DEFAULT_FLAG;
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("guid", activity.guid);
                intent.putExtras(bundle);
                // -1 is RESULT_OK, and the caller reads the guid back under the "guid" key.
                activity.setResult(-1, intent);
                activity.finish();
            }
        }
    }
}
