/*
 * Applies a login screen update through the notifier's weakly held listener, and does nothing once
 * that activity is gone. Kind 0 reports a login failure with the flag, and any other kind shows or
 * hides the loading view.
 */
package app.sync;

import android.view.View;

import co.renbevio.android.activities.wm_LoginActivity;

/**
 * Updates the login screen on behalf of the notifier; kind selects the update.
 */
public final class LoginViewTask implements Runnable {
    public final int kind;
    public final AuthNotifierBase owner;
    public final boolean visible;

    public LoginViewTask(AuthNotifierBase owner, boolean visible, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public final void run() {
        // The activity is held only weakly, so this is null once it has been collected.
        wm_LoginActivity activity = (wm_LoginActivity) owner.weakListener.get();
        if (activity == null) {
            return;
        }
        switch (kind) {
            case 0: {
                activity.handleLoginFailure(visible);
                break;
            }
            default: {
                if (visible) {
                    activity.loadingView.setVisibility(View.VISIBLE);
                } else {
                    activity.loadingView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
}
