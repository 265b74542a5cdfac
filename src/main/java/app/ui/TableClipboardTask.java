package app.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;
import android.view.View;

import app.export.BlockCodeHtmlRenderer;
import app.export.StringExporter;
import app.sync.ExecutorUtil;
import app.webview.client.DispatchingWebViewClient;

import co.renbevio.android.activities.wm_TableActivity;

/**
 * Works on a DispatchingWebViewClient whose target must be a wm_TableActivity. Mode 0 shows the
 * content view, mode 1 queues mode 2 on the "main" executor, and any other mode rewrites the
 * clipboard.
 */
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
        ExecutorUtil.execute2("main", new TableClipboardTask(this0, 2));
        return;
      default: {
        // Replace the copied text with a plain text / HTML pair and keep the original in the extras
        final Context that2 = (wm_TableActivity)this0.obj;
        final ClipboardManager clipboardManager = (ClipboardManager)that2.getSystemService("clipboard");
        // Nothing changes when there is no clip, the clip has no items or the first item has no
        // text. Only item 0 is read, so any further items are dropped by the rewrite.
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
          final ClipData primaryClip = clipboardManager.getPrimaryClip();
          if (primaryClip != null && primaryClip.getItemCount() > 0) {
            final ClipData.Item item = primaryClip.getItemAt(0);
            if (item.getText() != null) {
              final String string = item.getText().toString();
              final String html = new BlockCodeHtmlRenderer().renderToString(string);
              final String string2 = new StringExporter().exportToString(string);
              final ClipDescription description = new ClipDescription("html", new String[] { "text/plain", "text/html" });
              final PersistableBundle extras = new PersistableBundle();
              extras.putString("co.renbevio.original", string);
              description.setExtras(extras);
              // Both representations come from the same source string, and the unchanged source is
              // also kept under the "co.renbevio.original" extra.
              final ClipData.Item newItem = new ClipData.Item(string2, html);
              clipboardManager.setPrimaryClip(new ClipData(description, newItem));
            }
          }
        }
        return;
      }
    }
  }
}
