/*
 * Receives the outcome of a sheet import and, on success, opens the resulting sheet on either the
 * phone or the tablet main screen, as chosen by kind. Both branches pass the returned text and the
 * stored key to SheetStore.resolveSheetText and stop when the result is empty. Of the arguments to
 * apply, only success and text are read.
 */
package app.ui;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.export.StyleListener;
import app.sync.ExecutorUtil;

import java.io.File;

public final class FileActionCallback implements StyleListener {
    public final AppCompatActivity activity;
    public final boolean deleteFile;
    public final File file;
    public final String key;
    public final int kind;

    public FileActionCallback(int kind, AppCompatActivity appCompatActivity, File file, String key, boolean deleteFile) {
        this.kind = kind;
        this.activity = appCompatActivity;
        this.key = key;
        this.deleteFile = deleteFile;
        this.file = file;
    }

    @Override
    public void apply(boolean success, boolean secondFlag, boolean thirdFlag, boolean fourthFlag, String text) {
        // Kind 0 expects a wm_MainActivity and opens the sheet through a sync pass with
        // SheetOpenCallback; every other kind expects the tablet main activity.
        if (kind == 0) {
            wm_MainActivity activity = (wm_MainActivity) this.activity;
            int flag = wm_MainActivity.DEFAULT_FLAG;
            if (success) {
                String key2 = SheetStore.getInstance().resolveSheetText(text, this.key);
                if (!TextUtils.isEmpty(key2)) {
                    SheetStore.getInstance().scheduleSync(false, new SheetOpenCallback(0, activity, key2));
                }
            }

            // Runs whether or not the import succeeded; the result of delete is ignored.
            if (this.deleteFile) {
                this.file.delete();
            }
        } else {
            wm_Tablet_MainActivity activity2 = (wm_Tablet_MainActivity) activity;
            int i = wm_Tablet_MainActivity.DEFAULT_FLAG;

            if (success) {
                String key3 = SheetStore.getInstance().resolveSheetText(text, this.key);
                if (!TextUtils.isEmpty(key3)) {
                    Group item = GroupManager.getInstance().findItem(this.key);
                    // Any open group is collapsed before the group found for key is selected and
                    // pointed at the new sheet.
                    GroupManager.getInstance().collapseOpened();
                    item.setSelected(true);
                    item.setSheet(key3);
                    // Showing the imported sheet is posted to the executor named main.
                    ExecutorUtil.runOn("main", () -> activity2.showImportedSheet(key3, this.key));
                }
            }

            if (this.deleteFile) {
                this.file.delete();
            }
        }
    }
}
