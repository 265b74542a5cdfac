/*
 * Runnable that acts on the wm_Tablet_TableActivity held in a DispatchingWebViewClient's obj
 * field, with the action picked by the kind fixed at construction.
 */
package app.ui2;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

import app.sync.ExecutorUtil;
import app.ui.TableBridge;
import app.webview.client.DispatchingWebViewClient;
import android.view.View;

public final class ClipboardTask implements Runnable {

    public final int kind;

    public final DispatchingWebViewClient owner;

    public ClipboardTask(DispatchingWebViewClient wTable2Activity, int mode) {
        this.kind = mode;
        this.owner = wTable2Activity;
    }

    @Override
    public final void run() {
        int i = kind;
        DispatchingWebViewClient dispatchingWebViewClient = owner;
        // Kind 0 only queues a new kind-2 task on the "main" executor, so the clipboard rewrite
        // happens later; kind 1 shows the content view; any other kind rewrites the clipboard.
        // Each cast throws if obj is not a wm_Tablet_TableActivity.
        switch (i) {
            case 0:
                ExecutorUtil.execute2("main", new ClipboardTask(dispatchingWebViewClient, 2));
                return;
            case 1:
                ((wm_Tablet_TableActivity) dispatchingWebViewClient.obj).contentView.setVisibility(View.VISIBLE);
                return;
            default:
                TableBridge.rewriteClipboard((wm_Tablet_TableActivity) dispatchingWebViewClient.obj);
        }
    }
}
