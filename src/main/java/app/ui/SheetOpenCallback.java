/*
 * Action callback that opens the editor for a sheet. When onDone fires, it packs the sheet id, the
 * widget type and a request to show the keyboard into a Bundle and launches wm_EditorActivity from
 * the main activity.
 */
package app.ui;

import android.os.Bundle;

import app.editor2.ActionCallback;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MainActivity;

public final class SheetOpenCallback implements ActionCallback {
    public final wm_MainActivity activity;
    public final String sheetId;
    public final int widgetType;

    /**
     * MainImportCallback passes widget type 3 for an imported sheet.
     */
    public SheetOpenCallback(int widgetType, wm_MainActivity activity, String sheetId) {
        this.activity = activity;
        this.sheetId = sheetId;
        this.widgetType = widgetType;
    }


    @Override
    public final void onDone() {
        wm_MainActivity activity = this.activity;
        Bundle bundle = new Bundle();
        String sheetId = this.sheetId;
        bundle.putString("sheet_id", sheetId);
        int widgetType = this.widgetType;
        bundle.putInt("widget_type", widgetType);
        bundle.putBoolean("auto_show_keyboard", true);
        activity.launchActivityWithExtras(activity, wm_EditorActivity.class, bundle, 0);
    }


}
