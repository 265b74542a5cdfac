/*
 * Reacts to connectivity changes by passing a flag to a host: "1" when a network becomes available
 * and "0" when one is lost. Kind 0 casts the host to wm_MuseActivity and posts a MuseActionTask of
 * kind 1. Any other kind casts it to wm_Tablet_EditorMuseView and posts an ExportRunnable of kind
 * 19. Both callbacks call the superclass first and post to the "main" executor queue instead of
 * calling the host directly.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.view.KeyEvent;

import app.sync.ExportRunnable;
import app.sync.ExecutorUtil;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    /**
     * Cast to a concrete class in each callback according to kind; a host of the wrong class fails
     * there with ClassCastException.
     */
    public final KeyEvent.Callback host;

    public NetworkStateCallback(KeyEvent.Callback host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onAvailable(Network network) {
        switch (kind) {
            case 0: {
                super.onAvailable(network);
                wm_MuseActivity activity = (wm_MuseActivity) host;
                int defaultFlag = wm_MuseActivity.DEFAULT_CODE;
                ExecutorUtil.execute2("main", new MuseActionTask(activity, "1", 1));
                break;
            }
            default: {
                super.onAvailable(network);
                wm_Tablet_EditorMuseView view = (wm_Tablet_EditorMuseView) host;
                int defaultFlag = wm_Tablet_EditorMuseView.DEFAULT_MODE;
                ExecutorUtil.execute2("main", new ExportRunnable(19, view, "1"));
                break;
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0: {
                super.onLost(network);
                wm_MuseActivity activity = (wm_MuseActivity) host;
                int defaultFlag = wm_MuseActivity.DEFAULT_CODE;
                ExecutorUtil.execute2("main", new MuseActionTask(activity, "0", 1));
                break;
            }
            default: {
                super.onLost(network);
                wm_Tablet_EditorMuseView view = (wm_Tablet_EditorMuseView) host;
                int defaultFlag = wm_Tablet_EditorMuseView.DEFAULT_MODE;
                ExecutorUtil.execute2("main", new ExportRunnable(19, view, "0"));
                break;
            }
        }
    }
}
