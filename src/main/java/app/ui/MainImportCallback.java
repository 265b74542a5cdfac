/*
 * Completion callback for importing one file; mode 0 serves the phone main activity and any other
 * mode the tablet one. It hides the loading indicator and records the outcome in an imported flag,
 * a replace flag and a list of failed files. It then either opens the resolved sheet directly, or
 * posts the conflict dialog and a failure task to the main executor. The flags and list come from
 * the caller, so other holders of them see the same values.
 */
package app.ui;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.editor2.SheetStore;
import app.export.StyleListener;
import app.sync.ExecutorUtil;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import app.editor2.Group;
import app.editor2.GroupManager;
import app.ui2.MainActivityTask2;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainImportCallback implements StyleListener {
    public final int mode;

    public final AppCompatActivity activity;
    /**
     * Once true, every call that reaches the end posts the conflict dialog.
     */
    public final AtomicBoolean importedFlag;
    /**
     * Takes the skip argument of a successful call and later picks the dialog's import_dup or
     * import_old message.
     */
    public final AtomicBoolean replaceFlag;
    /**
     * Collects files whose import failed; a non-empty list triggers the failure task.
     */
    public final ArrayList failedFiles;
    public final File sourceFile;
    public final String sheetId;
    public final boolean deleteSource;

    public MainImportCallback(
            AppCompatActivity activity, AtomicBoolean importedFlag, AtomicBoolean replaceFlag,
            ArrayList failedFiles, File sourceFile, String sheetId, boolean deleteSource, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.importedFlag = importedFlag;
        this.replaceFlag = replaceFlag;
        this.failedFiles = failedFiles;
        this.sourceFile = sourceFile;
        this.sheetId = sheetId;
        this.deleteSource = deleteSource;
    }


    @Override
    public final void apply(boolean flag, boolean success, boolean skip, boolean failed, String text) {
        ArrayList files = failedFiles;
        AtomicBoolean imported = importedFlag;
        AppCompatActivity host = activity;
        switch (mode) {
            case 0: {
                wm_MainActivity mainActivity = (wm_MainActivity) host;
                mainActivity.setLoadingVisible(false);
                AtomicBoolean replace = replaceFlag;
                File file = sourceFile;
                String id = sheetId;
                boolean delete = deleteSource;
                // When flag is false the call only records an outcome: success sets imported and
                // copies skip into replace, failed without success adds the file, and neither
                // changes nothing. For example success=true, skip=true makes the dialog show
                // import_dup.
                if (!flag) {
                    if (success) {
                        imported.set(true);
                        replace.set(skip);
                    } else if (failed) {
                        files.add(file);
                    }
                } else {
                    // With flag set, text is resolved for this sheet id. A non-empty result opens
                    // the sheet and ends the call, skipping the dialog and failure checks; an
                    // empty result falls through to them.
                    String resolved = SheetStore.getInstance().resolveSheetText(text, id);
                    if (!TextUtils.isEmpty(resolved)) {
                        // The editor launch is handed to scheduleSync as its callback, with widget
                        // type 3.
                        SheetStore.getInstance().scheduleSync(false, new SheetOpenCallback(3, mainActivity, resolved));
                        if (delete) {
                            file.delete();
                        }
                        return;
                    }
                }
                // The file is not deleted when the dialog is posted, because its buttons are given
                // the file; here it is deleted only when nothing was imported.
                if (imported.get()) {
                    ExecutorUtil.runOn("main",
                            new ImportShortcutRunnable(mainActivity, replace, file, id, delete, 0));
                } else if (delete) {
                    file.delete();
                }
                if (!files.isEmpty()) {
                    ExecutorUtil.runOn("main", new MainActivityTask(mainActivity, 4));
                }
                return;
            }
            default: {
                wm_Tablet_MainActivity tabletActivity = (wm_Tablet_MainActivity) host;
                tabletActivity.display_loading(false);
                AtomicBoolean replace = replaceFlag;
                File file = sourceFile;
                String id = sheetId;
                boolean delete = deleteSource;
                if (!flag) {
                    if (success) {
                        imported.set(true);
                        replace.set(skip);
                    } else if (failed) {
                        files.add(file);
                    }
                } else {
                    String resolved = SheetStore.getInstance().resolveSheetText(text, id);
                    if (!TextUtils.isEmpty(resolved)) {
                        GroupManager groupManager = GroupManager.getInstance();
                        Group group = groupManager.findItem(id);
                        GroupManager.getInstance().collapseOpened();
                        // Before the sheet is shown, open groups are collapsed and the group for
                        // this id is selected and given the resolved text.
                        group.setSelected(true);
                        group.setSheet(resolved);
                        ExecutorUtil.runOn("main", () -> tabletActivity.showImportedSheet(resolved, id));
                        if (delete) {
                            file.delete();
                        }
                        return;
                    }
                }
                if (imported.get()) {
                    ExecutorUtil.runOn("main",
                            new ImportShortcutRunnable(tabletActivity, replace, file, id, delete, 2));
                } else if (delete) {
                    file.delete();
                }
                if (!files.isEmpty()) {
                    ExecutorUtil.runOn("main", new MainActivityTask2(tabletActivity, 6));
                }
                return;
            }
        }
    }

}
