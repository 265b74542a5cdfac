/*
 * Handles taps on the tablet editor info view, choosing its behaviour by the action code fixed at
 * construction. Code 0 copies the info content to the system clipboard as both plain text and HTML
 * and reports the outcome in a toast; every other code animates the view's width.
 */
package app.ui2;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;
import co.renbevio.android.wm_Application;

import app.export.BlockCodeHtmlRenderer;
import app.export.StringExporter;

public final class EditorInfoClickListener implements View.OnClickListener {

    public final wm_Tablet_EditorInfoView editorView;
    public final int action;

    public EditorInfoClickListener(
            wm_Tablet_EditorInfoView editorView,
            int action
    ) {
        this.editorView = editorView;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Copy to clipboard
                String text = editorView.info.getContent();
                Context context = editorView.context;
                // Empty or null content returns before any rendering or toast, so nothing is
                // copied and nothing is shown.
                if (TextUtils.isEmpty(text)) return;
                
                BlockCodeHtmlRenderer htmlRenderer = new BlockCodeHtmlRenderer();
                String html = htmlRenderer.renderToString(text);
                
                StringExporter stringExporter = new StringExporter();
                String plainText = stringExporter.exportToString(text);
                
                // The description lists both MIME types so a pasting app can take either plain
                // text or HTML.
                android.content.ClipDescription description = new android.content.ClipDescription("html",
                        new String[] { "text/plain", "text/html" });
                android.os.PersistableBundle bundle = new android.os.PersistableBundle();
                // The unrendered content rides along in the description extras under its own key,
                // next to the two converted forms.
                bundle.putString("co.renbevio.original", text);
                description.setExtras(bundle);
                
                android.content.ClipData.Item item = new android.content.ClipData.Item(plainText, html);
                android.content.ClipData clipData = new android.content.ClipData(description, item);
                
                ClipboardManager clipboard = (ClipboardManager) wm_Application.instance.getSystemService(Context.CLIPBOARD_SERVICE);
                // setPrimaryClip can throw; the catch shows the failure toast and returns, so the
                // success toast after it is skipped.
                try {
                    clipboard.setPrimaryClip(clipData);
                } catch (Exception e) {
                    Toast.makeText(context, R.string.copy_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(context, R.string.copied, Toast.LENGTH_LONG).show();
                break;
            // Codes 1 through 6 pass their own number to animateWidth; any other code, negatives
            // included, passes -1.
            case 1:
                editorView.animateWidth(1);
                break;
            case 2:
                editorView.animateWidth(2);
                break;
            case 3:
                editorView.animateWidth(3);
                break;
            case 4:
                editorView.animateWidth(4);
                break;
            case 5:
                editorView.animateWidth(5);
                break;
            case 6:
                editorView.animateWidth(6);
                break;
            default:
                editorView.animateWidth(-1);
                break;
        }
    }
}
