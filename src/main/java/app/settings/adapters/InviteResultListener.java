/*
 * Serves the invite activity as both a list-result callback and an activity-result callback. List
 * results are passed, together with the activity and the flag, to work scheduled on the "main"
 * executor. A granted result resumes card sharing for any pending link.
 */
package app.settings.adapters;

import androidx.activity.result.ActivityResultCallback;

import app.sync.ListCallback;
import app.sync.ExecutorUtil;

import co.renbevio.android.activities.settings.wm_InviteActivity;

import java.util.ArrayList;

public final class InviteResultListener implements ActivityResultCallback, ListCallback {
    public final wm_InviteActivity inviteActivity;

    public InviteResultListener(wm_InviteActivity inviteActivity) {
        this.inviteActivity = inviteActivity;
    }

    @Override
    public void onListResult(String mSubscribePosition, ArrayList arrayList, boolean mSubscribeStatus) {
        int requestCode = wm_InviteActivity.requestCode;
        ExecutorUtil.execute2("main", new androidx.fragment.app.c(this.inviteActivity, mSubscribeStatus, mSubscribePosition, arrayList, 3));
    }

    @Override
    public void onActivityResult(Object result) {
        // The result is read as the grant flag. Nothing happens when it is false, or when the
        // activity stored no pending link.
        Boolean isGranted = (Boolean) result;
        int requestCode = wm_InviteActivity.requestCode;
        wm_InviteActivity activity = this.inviteActivity;
        if (isGranted) {
            // Retry the save that was waiting for the permission
            String pendingCode = activity.pendingLink;
            if (pendingCode != null) {
                activity.cardSharingHandle(pendingCode);
            }
        }
    }
}
