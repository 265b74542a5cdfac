/*
 * Adapts two callback interfaces onto one InviteFragment: list results are handed off through
 * ExecutorUtil, and a Boolean activity result can trigger saving the card image for the fragment's
 * pending guid.
 */
package app.ui2;

import androidx.activity.result.ActivityResultCallback;

import java.util.ArrayList;

import app.sync.ExecutorUtil;
import app.sync.ListCallback;

/** Forwards an activity result and a list result to the invite fragment. */
public final class ActivityResultForwarder implements ActivityResultCallback, ListCallback {
    public final InviteFragment owner;

    public ActivityResultForwarder(InviteFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onListResult(String path, ArrayList entries, boolean retryable) {
        InviteFragment fragment = owner;
        // Packs the fragment, retry flag, path and entries into one task submitted under the
        // "main" executor name.
        ExecutorUtil.execute2("main",
                new androidx.fragment.app.c(fragment, retryable,
                        path, entries, 9));
    }

    @Override
    public void onActivityResult(Object result) {
        Boolean granted = (Boolean) result;
        InviteFragment fragment = owner;
        // The image is saved only when the result is true and a guid is waiting; otherwise the
        // result is ignored.
        if (granted && fragment.pendingGuid != null) {
            fragment.saveCardImage(fragment.pendingGuid);
        }
    }
}
