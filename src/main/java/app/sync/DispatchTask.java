package app.sync;

import androidx.browser.trusted.TrustedTaskRunnable;

import app.ui2.GroupFragment;
import app.ui2.InviteFragment;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;

/**
 * One Runnable for small jobs posted to a view or an executor; kind picks the job, target is the
 * object it works on and arg its argument.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public DispatchTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 19: {
                // Network state of the tablet muse view ("1" available, "0" lost); the page is told
                // only when the state really changed, as the phone muse screen does.
                wm_Tablet_EditorMuseView view = (wm_Tablet_EditorMuseView) this.target;
                String state = (String) this.arg;
                if (!state.equals(view.networkFlag)) {
                    view.networkFlag = state;
                    view.webView.loadUrl("javascript:network_changed(" + state + ")");
                }
                return;
            }
            case 20: {
                // After revealGroup jumped to the row, the laid-out row is brought fully on screen.
                GroupFragment fragment = (GroupFragment) this.target;
                if (fragment.isAdded() && fragment.getView() != null) {
                    int index = fragment.indexOfGroup((String) this.arg);
                    if (index != -1) {
                        fragment.scrollToItem(index, true);
                    }
                }
                return;
            }
            case 21: {
                // Draws the invite card for the code and saves it to the pictures folder, as the
                // phone invite screen does.
                InviteFragment fragment = (InviteFragment) this.target;
                if (fragment.isAdded()) {
                    new TrustedTaskRunnable(11, fragment.requireActivity(), this.arg).run();
                }
                return;
            }
            default:
                throw new IllegalStateException("unknown kind " + this.kind);
        }
    }
}
