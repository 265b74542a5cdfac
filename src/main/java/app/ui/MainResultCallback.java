/*
 * Combines three callback roles for wm_MainActivity in one class, with the type set at
 * construction choosing the branch where it matters. onResult and most onDone branches post work
 * to the "main" executor instead of running it inline, while onDone types 3, 4 and 5 act on the
 * activity directly. onFragmentResult ignores both the type and the request key and uses the
 * bundle to scroll the list to a tag's group.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

import app.editor2.Callback;
import app.sync.ExecutorUtil;
import app.sync.ResultListener;
import app.sync.SyncScheduler;

import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;

public final class MainResultCallback implements ResultListener, Callback, FragmentResultListener {
    public final int type;
    public final wm_MainActivity activity;

    /**
     * Any type not named in a switch takes that switch's default branch.
     */
    public MainResultCallback(wm_MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success, boolean hasMore, ArrayList list) {
        switch (this.type) {
            case 0: {
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                // Type 0 passes 1 as the runnable's last argument and every other type passes 0.
                // Success, list and hasMore are passed along unchanged.
                ExecutorUtil.execute2("main", new WxLoginRunnable(this.activity, success, list, hasMore, 1));
                return;
            }
            default: {
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                ExecutorUtil.execute2("main", new WxLoginRunnable(this.activity, success, list, hasMore, 0));
                return;
            }
        }
    }

    @Override
    public void onDone() {
        // Switch matches by value, not by order. Type 1 posts MainActivityTask 2, types 3 and 4 leave
        // action mode and zero lastMetadataSyncTime, type 5 highlights the header, and every other type
        // posts MainActivityTask 3.
        switch (this.type) {
            case 1: {
                wm_MainActivity mainActivity = this.activity;
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                // Both the type-1 and default paths post a MainActivityTask instead of calling the
                // activity, so that work runs wherever the "main" executor runs it.
                ExecutorUtil.execute2("main", new MainActivityTask(mainActivity, 2));
                return;
            }
            default: {
                wm_MainActivity mainActivity = this.activity;
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                ExecutorUtil.execute2("main", new MainActivityTask(mainActivity, 3));
                return;
            }
            case 3: {
                wm_MainActivity mainActivity = this.activity;
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                mainActivity.setActionMode(false);
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                return;
            }
            case 4: {
                wm_MainActivity mainActivity = this.activity;
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                mainActivity.setActionMode(false);
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                return;
            }
            case 5: {
                wm_MainActivity mainActivity = this.activity;
                int flag = wm_MainActivity.NO_REQUEST_CODE;
                mainActivity.startSyncIndicator();
                return;
            }
        }
    }

    @Override // androidx.fragment.app.FragmentResultListener
    public void onFragmentResult(String requestKey, Bundle bundle) {
        int flag = wm_MainActivity.NO_REQUEST_CODE;
        wm_MainActivity mainActivity = this.activity;
        // Assumes a non-null bundle. A missing "tag_guid" key leaves pendingTagName null before
        // findAndScrollToGroup runs.
        mainActivity.pendingTagName = bundle.getString("tag_guid");
        mainActivity.findAndScrollToGroup();
    }
}
