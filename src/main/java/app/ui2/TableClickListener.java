/*
 * Handles the table editor's buttons. Once the page has loaded, both actions post an
 * ActionRunnable (mode 25) to the UI thread that reads the table through TableBridge.READ_TABLE
 * and hands the data to a TableDataCallback. The two actions differ only in the TableActivityArgs
 * mode: 1 for action 0 and 0 for any other action. Before the page loads, action 0 does nothing,
 * while other actions close the table directly.
 */
package app.ui2;

import android.view.View;

import app.ui.ActionRunnable;
import app.ui.TableBridge;
import app.ui.TableDataCallback;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

public final class TableClickListener implements View.OnClickListener {
    public final int action;
    public final wm_Tablet_TableActivity activity;

    public TableClickListener(wm_Tablet_TableActivity wm_tablet_tableactivity, int i) {
        this.action = i;
        this.activity = wm_tablet_tableactivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        wm_Tablet_TableActivity wm_tablet_tableactivity = this.activity;
        switch (i) {
            case 0:
                // Read the table data from the page before handling it
                if (wm_tablet_tableactivity.pageLoaded) {
                    wm_tablet_tableactivity.runOnUiThread(new ActionRunnable(wm_tablet_tableactivity, TableBridge.READ_TABLE, new TableDataCallback(wm_tablet_tableactivity, new TableActivityArgs(wm_tablet_tableactivity, 1), 1), 25));
                    break;
                }
                break;
            default:
                int i2 = wm_Tablet_TableActivity.DEFAULT_CODE;
                if (wm_tablet_tableactivity.pageLoaded) {
                    wm_tablet_tableactivity.runOnUiThread(new ActionRunnable(wm_tablet_tableactivity, TableBridge.READ_TABLE, new TableDataCallback(wm_tablet_tableactivity, new TableActivityArgs(wm_tablet_tableactivity, 0), 1), 25));
                    break;
                } else {
                    // When the page has not loaded, the table is closed without reading any data.
                    wm_tablet_tableactivity.closeTable();
                    break;
                }
        }
    }
}
