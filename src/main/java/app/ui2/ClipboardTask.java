package app.ui2;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.PersistableBundle;

import co.renbevio.android.tablet.wm_Tablet_TableActivity;

import app.export.BlockCodeHtmlRenderer;
import app.export.StringExporter;
import app.sync.ExecutorUtil;
import app.webview.client.DispatchingWebViewClient;

/**
 * Kind 0 hands kind 2 to the "main" executor, kind 1 shows the table activity's content view, and
 * any other kind rewrites the clipboard.
 */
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
        switch (i) {
            case 0:
                ExecutorUtil.execute2("main", new ClipboardTask(dispatchingWebViewClient, 2));
                return;
            case 1:
                ((wm_Tablet_TableActivity) dispatchingWebViewClient.obj).contentView.setVisibility(0);
                return;
            default:
                int requestCode = wm_Tablet_TableActivity.DEFAULT_CODE;
                // The target must be a wm_Tablet_TableActivity, or this cast throws
                // ClassCastException.
                ClipboardManager clipboardManager = (ClipboardManager) ((wm_Tablet_TableActivity) dispatchingWebViewClient.obj).getSystemService("clipboard");
                if (clipboardManager.hasPrimaryClip()) {
                    ClipData primaryClip = clipboardManager.getPrimaryClip();
                    // Only the first clip item is read. Empty clips and items without text leave
                    // the clipboard as it is.
                    if (primaryClip != null && primaryClip.getItemCount() > 0) {
                        ClipData.Item itemAt = primaryClip.getItemAt(0);
                        if (itemAt.getText() != null) {
                            // Replace the plain clip with a text + HTML clip, keeping the original text in the extras.
                            String charSequence = itemAt.getText().toString();
                            String obj = new BlockCodeHtmlRenderer().renderToString(charSequence);
                            // The plain-text part is the exporter's output rather than the raw
                            // copy, and the HTML part comes from the renderer. The two MIME types
                            // below match this pair.
                            String exportToString = new StringExporter().exportToString(charSequence);
                            ClipDescription clipDescription = new ClipDescription("html", new String[]{"text/plain", "text/html"});
                            PersistableBundle persistableBundle = new PersistableBundle();
                            persistableBundle.putString("co.renbevio.original", charSequence);
                            clipDescription.setExtras(persistableBundle);
                            clipboardManager.setPrimaryClip(new ClipData(clipDescription, new ClipData.Item(exportToString, obj)));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
