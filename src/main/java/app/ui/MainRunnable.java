/*
 * Loads the root sheet for a list position in two stages chosen by type. Type 0 waits until
 * GroupManager knows the root group, then posts a type-1 runnable with the same activity and
 * position to the "main" executor. Type 1 reads the root group's sheet content and, if there is
 * any, schedules a sync with a SheetOpenCallback that carries the position, activity and content.
 */
package app.ui;

import android.text.TextUtils;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.ExecutorUtil;

import co.renbevio.android.activities.wm_MainActivity;

public final class MainRunnable implements Runnable {
    public final int type;
    public final wm_MainActivity activity;
    public final int position;

    /**
     * Arguments come in the order activity, position, type, although the type field is assigned
     * first.
     */
    public MainRunnable(wm_MainActivity mainActivity, int i, int i2) {
        this.type = i2;
        this.activity = mainActivity;
        this.position = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0: {
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                // Wait until the root group has been loaded.
                Group rootGroup = GroupManager.getInstance().findItem("0");
                // Polls every 100 ms with no time limit, blocking the running thread until root
                // group "0" exists. An interruption is rethrown as an unchecked exception.
                while (rootGroup == null) {
                    try {
                        Thread.sleep(100);
                        rootGroup = GroupManager.getInstance().findItem("0");
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                ExecutorUtil.execute2("main", new MainRunnable(this.activity, this.position, 1));
                return;
            }
            default: {
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                Group rootGroup = GroupManager.getInstance().findItem("0");
                if (rootGroup != null) {
                    String sheetContent = SheetStore.getInstance().saveSheetContent(rootGroup.getGuid(), null);
                    // Null or empty content skips scheduling, so nothing more happens.
                    if (!TextUtils.isEmpty(sheetContent)) {
                        SheetStore.getInstance().scheduleSync(false, new SheetOpenCallback(this.position, this.activity, sheetContent));
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
