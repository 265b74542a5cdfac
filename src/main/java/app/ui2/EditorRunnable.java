/*
 * Runnable that opens the main screen of the editor view held in the client's obj field. Both mode
 * branches make the same call, so the mode value does not change the result.
 */
package app.ui2;

import app.webview.client.DispatchingWebViewClient;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;

/**
 * Runnable that opens the editor's main screen; target.obj must be a wm_Tablet_EditorMuseView
 * or the cast throws.
 */
public final class EditorRunnable implements Runnable {

    public final int mode;

    public final DispatchingWebViewClient target;

    public EditorRunnable(DispatchingWebViewClient target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0:
                wm_Tablet_EditorMuseView.openMainScreen(((wm_Tablet_EditorMuseView)target.obj));
                break;
            default:
                wm_Tablet_EditorMuseView.openMainScreen(((wm_Tablet_EditorMuseView)target.obj));
                break;
        }
    }
}
