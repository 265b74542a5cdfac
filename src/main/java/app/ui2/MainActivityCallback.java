/*
 * Serves the tablet main activity as an activity-result callback, a result listener and a
 * completion callback in one object, with mode choosing a variant. onDone marks a download as
 * started, refreshes row 1 of the group list, shows what's new and posts follow-up work. onResult
 * posts a LockResultTask whose last argument depends on mode. onActivityResult, after a true
 * result, acts on the activity's pendingPermissionMode by exporting sheets and/or saving a
 * rendered mind map bitmap.
 */
package app.ui2;

import android.graphics.Bitmap;

import androidx.activity.result.ActivityResultCallback;

import co.renbevio.android.R;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import app.editor2.Callback;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.ResultListener;
import app.sync.WhatsNewChecker;
import app.ui.ActionRunnable;

import java.util.ArrayList;
import app.markdown.FileStore;

public final class MainActivityCallback implements ActivityResultCallback, ResultListener, Callback {

    public final int mode;
    public final wm_Tablet_MainActivity activity;

    public MainActivityCallback(wm_Tablet_MainActivity act, int state) {
        this.mode = state;
        this.activity = act;
    }

    @Override
    public void onDone() {
        // The flag is set and row 1 refreshed only on the change from not downloading; the steps
        // after this block run on every call.
        if (!DownloadState.getInstance().downloading) {
            DownloadState.getInstance().downloading = true;
            GroupFragment fragment = activity.groupFragment;
            if (fragment != null) {
                fragment.adapter.notifyItemChanged(1);
            }
        }
        WhatsNewChecker.getInstance().showWhatsNew(activity);
        ExecutorUtil.execute2("main", new MainActivityTask2(activity, 1));
    }

    @Override
    public void onResult(boolean process, boolean recursive, ArrayList updated) {
        // Mode 1 passes 0 as the task's last argument, and every other mode passes 1.
        switch (mode) {
            case 1:
                ExecutorUtil.execute2("main", new LockResultTask(
                        activity, process, updated, recursive, 0));
                break;
            default:
                ExecutorUtil.execute2("main", new LockResultTask(
                        activity, process, updated, recursive, 1));
                break;
        }
    }

    @Override
    public void onActivityResult(Object result) {
        // A false result returns without action; a null result would throw while being unboxed.
        boolean finished = (Boolean) result;
        if (!finished) {
            return;
        }
        // Modes 1 to 3 pass their own number to exportSheets, while 4 passes 5 and 5 passes 4.
        switch (activity.pendingPermissionMode) {
            case 1:
                activity.exportSheets(1);
                return;
            case 2:
                activity.exportSheets(2);
                return;
            case 3:
                activity.exportSheets(3);
                return;
            case 4:
                activity.exportSheets(5);
                return;
            case 5:
                // Mode 5 exports and then continues into the mode 10 branch, so it also renders
                // and saves the bitmap.
                activity.exportSheets(4);
                // fall through
            case 10:
                Bitmap bitmap = activity.mindMapView.renderToBitmap();
                if (bitmap != null) {
                    wm_MindMapView mapView = activity.mindMapView;
                    // The name is built from the parsed text of the root node, or is empty when
                    // the map has no root.
                    String filePath = (mapView.rootNode != null)
                            ? FileStore.parseLine(mapView.rootNode.text).text.toString()
                            : "";
                    ExecutorUtil.execute2(null, new ActionRunnable(activity, filePath,
                            bitmap, 24));
                    return;
                }
                // This toast shows only when renderToBitmap returned null.
                activity.showToast(R.string.mindmap_cannot_save);
                return;
            default:
                return;
        }
    }
}
