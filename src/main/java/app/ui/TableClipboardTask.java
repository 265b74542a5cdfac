/*
 * Runs one step of the table screen for the wm_TableActivity held in owner.obj. Mode 0 makes the
 * content view visible, mode 1 re-queues this task as mode 2 on the executor named main, and every
 * other mode has TableBridge rewrite the clipboard.
 */
package app.ui;

import android.view.View;

import app.sync.ExecutorUtil;
import app.webview.client.DispatchingWebViewClient;

import co.renbevio.android.activities.wm_TableActivity;

public final class TableClipboardTask implements Runnable
{
  public final int mode;
  public final DispatchingWebViewClient owner;

  public TableClipboardTask(final DispatchingWebViewClient owner, final int mode) {
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final void run() {
    final int mode = this.mode;
    final DispatchingWebViewClient this0 = this.owner;
    switch (mode) {
      case 0:
        ((wm_TableActivity)this0.obj).contentView.setVisibility(View.VISIBLE);
        return;
      case 1:
        // Mode 1 only moves the clipboard rewrite onto the main queue and does no work itself.
        ExecutorUtil.execute2("main", new TableClipboardTask(this0, 2));
        return;
      default: {
        TableBridge.rewriteClipboard((wm_TableActivity)this0.obj);
        return;
      }
    }
  }
}
