/*
 * Applies one on/off setting change when run. The constructor's int chooses which setting changes
 * and the boolean gives its new state.
 */
package app.settings.adapters;

import app.sync.Database;
import app.sync.SyncScheduler;

import co.renbevio.android.activities.settings.wm_InviteActivity;

public final class ExperimentToggleRunnable implements Runnable {
    public final int action;
    public final boolean enabled;

    public ExperimentToggleRunnable(boolean enabled, int i) {
        this.action = i;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        String str = "0";
        boolean z = this.enabled;
        // Cases 1 and 2 store the state as the option string "1" or "0" under their key. Case 0
        // and any other action only raise the sync scheduler's pendingDeletes flag when enabled,
        // and do nothing when disabled.
        switch (i) {
            case 0:
                int mSubscribePosition2 = wm_InviteActivity.requestCode;
                if (z) {
                    SyncScheduler.getInstance().pendingDeletes = true;
                    return;
                }
                return;
            case 1:
                Database.getInstance().setOption(z ? "1" : str, "exp_trash");
                return;
            case 2:
                Database.getInstance().setOption(z ? "1" : str, "exp_tags_root");
                return;
            default:
                if (z) {
                    SyncScheduler.getInstance().pendingDeletes = true;
                    return;
                }
                return;
        }
    }
}
