/*
 * Handles the two buttons of the export image screen. Kind 0 opens a preview of the chosen
 * template for the sheets being exported, and any other kind opens the export image settings
 * screen.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;

import app.export.ExportOption;
import app.sync.Database;
import app.sync.FileCache;

import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_ExportImageSettingsActivity;
import co.renbevio.android.activities.wm_ExportPreviewActivity;

import java.util.ArrayList;

public final class ExportImageClickListener implements View.OnClickListener {
    public final int kind;
    public final wm_ExportImageActivity activity;

    public ExportImageClickListener(wm_ExportImageActivity wm_exportimageactivity, int i) {
        this.kind = i;
        this.activity = wm_exportimageactivity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                final wm_ExportImageActivity wm_exportimageactivity = this.activity;
                int previewFlag = wm_ExportImageActivity.DEFAULT_FLAG;
                ArrayList targets = (ArrayList) FileCache.getListInstance().target;
                // currentTemplate indexes the option list held in
                // FileCache.getListInstance().target, and an index out of range in either
                // direction gives null. Example: with 3 options, currentTemplate 3 gives null and
                // the click is ignored.
                ExportOption selectedTarget = (wm_exportimageactivity.currentTemplate >= targets.size() || wm_exportimageactivity.currentTemplate < 0) ? null : (ExportOption) targets.get(wm_exportimageactivity.currentTemplate);
                ArrayList arrayList = wm_exportimageactivity.exportGuids;
                // With no sheets or no valid template the click does nothing.
                if (arrayList != null && arrayList.size() != 0 && selectedTarget != null) {
                    Database db = Database.getInstance();
                    String num = String.valueOf(wm_exportimageactivity.currentTemplate);
                    // The index is saved as a string under the name last_export_image_template.
                    // The index and the sheet guids then go to the preview in a Bundle.
                    db.saveSetting(num, "last_export_image_template");
                    Bundle bundle = new Bundle();
                    bundle.putInt("template_index", wm_exportimageactivity.currentTemplate);
                    bundle.putStringArrayList("export_sheet_guids", wm_exportimageactivity.exportGuids);
                    wm_exportimageactivity.launchActivityWithExtras(wm_exportimageactivity, wm_ExportPreviewActivity.class, bundle, 0);
                }
                return;
            default:
                wm_ExportImageActivity wm_exportimageactivity2 = this.activity;
                int settingsFlag = wm_ExportImageActivity.DEFAULT_FLAG;
                wm_exportimageactivity2.launchActivity(wm_exportimageactivity2, wm_ExportImageSettingsActivity.class, 0);
        }
    }
}
