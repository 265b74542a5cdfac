/*
 * Exports the current sheet to a file and hands it to the Android share chooser in two tasks. Mode
 * 0 writes the sheet whose id comes from the activity's current sheet into file. On success it
 * posts a mode 1 task with the same file and name to the executor under 'main'; on failure it
 * posts a different task instead. Mode 1 hides the progress view, turns the file into a
 * FileProvider content uri and starts a chooser for a SEND intent.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.constraintlayout.helper.widget.a_2;
import androidx.core.content.FileProvider;

import app.renbevio.sheet.SheetFileUtil;
import app.sync.ExecutorUtil;

import co.renbevio.android.activities.wm_EditorInfoActivity;

import java.io.File;
import java.util.Iterator;
import android.content.pm.PackageManager;

public final class FileShareTask implements Runnable {
    public final wm_EditorInfoActivity activity;
    public final File file;
    public final String fileName;
    public final int mode;

    /**
     * Argument order (File, String) selects the export step; the other constructor, with (String,
     * File), selects the share step.
     */
    public FileShareTask(wm_EditorInfoActivity activity, File file, String fileName) {
        mode = 0;
        this.activity = activity;
        this.file = file;
        this.fileName = fileName;
    }

    public FileShareTask(wm_EditorInfoActivity activity, String fileName, File file) {
        this.mode = 1;
        this.activity = activity;
        this.fileName = fileName;
        this.file = file;
    }

    public void run() {
        switch (this.mode) {
            case 0: {
                wm_EditorInfoActivity activity = this.activity;
                String sheetId = activity.currentSheet.guid;
                File file = this.file;
                boolean exported = SheetFileUtil.exportSheetFile(file, sheetId);
                if (exported) {
                    ExecutorUtil.execute2("main", new FileShareTask(activity, this.fileName, file));
                    return;
                } else {
                    ExecutorUtil.execute2("main", new a_2(12, activity));
                    return;
                }
            }
            default: {
                wm_EditorInfoActivity activity = this.activity;
                activity.loadingProgress.setVisibility(View.GONE);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                String title = this.fileName;
                intent.putExtra("android.intent.extra.TITLE", title);
                intent.setType("application/octet-stream");
                File file = this.file;
                // The authority is the package name plus '.fileprovider'; getUriForFile throws
                // IllegalArgumentException if no such provider is declared or if file lies outside
                // its paths.
                Uri uri = FileProvider.getUriForFile(activity.getBaseContext(), activity.getPackageName() + ".fileprovider", file);
                intent.putExtra("android.intent.extra.STREAM", uri);
                Intent chooser = Intent.createChooser(intent, title);
                // Every package that can handle the share gets read permission on the uri, so it
                // can open the stream.
                Iterator iterator = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).iterator();
                while (iterator.hasNext()) {
                    ResolveInfo info = (ResolveInfo) iterator.next();
                    activity.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // Starting the chooser rather than the bare intent makes the user pick a target
                // each time.
                activity.startActivity(chooser);
            }
        }
    }
}
