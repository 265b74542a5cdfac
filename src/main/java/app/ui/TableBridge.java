package app.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.apiclient.StringUtils;
import app.export.BlockCodeHtmlRenderer;
import app.export.StringExporter;

/**
 * What the phone and the tablet table screens (wm_TableActivity, wm_Tablet_TableActivity) both
 * use to talk to the table page (assets table/table.html): opening it, reading its table back,
 * running a script in it, and its copy and paste links.
 */
public final class TableBridge {
    /** Reads the page's table: "TEXT:" and the table as JSON (see TableDataCallback). */
    public static final String READ_TABLE = "'TEXT:' + JSON.stringify(get_table_data());";

    /** Opens the table page in webView; host answers the page's calls as "table_host". */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static void open(WebView webView, Object host, WebViewClient client) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        webView.addJavascriptInterface(host, "table_host");
        webView.setWebViewClient(client);
        webView.loadUrl("file:///android_asset/table/table.html");
    }

    /** Runs the script in the page; when that fails the callback gets null. */
    public static void evaluate(WebView webView, String js, ValueCallback<String> callback) {
        try {
            if (webView != null) {
                webView.evaluateJavascript(js, callback);
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    /**
     * The script that pastes the clipboard into the page (link renbevio://table/paste), or null
     * when the clipboard holds no text.
     */
    public static String pasteScript(Context context) {
        String value = "";
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null) {
                Intent intent;
                int fromOriginal;
                // A second clip item carrying an intent takes priority. Its extra is used even if
                // it is null, and then item 0 is not read.
                if (primaryClip.getItemCount() > 1
                        && (intent = primaryClip.getItemAt(1).getIntent()) != null) {
                    value = intent.getStringExtra("co.renbevio.original");
                    fromOriginal = 1;
                } else if (primaryClip.getDescription().getExtras() != null
                        && primaryClip.getDescription().getExtras().getString("co.renbevio.original") != null) {
                    // A clip rewritten by rewriteClipboard keeps its source in the description extras.
                    value = primaryClip.getDescription().getExtras().getString("co.renbevio.original");
                    fromOriginal = 1;
                } else {
                    fromOriginal = 0;
                }
                if (fromOriginal == 0 && primaryClip.getItemCount() > 0) {
                    ClipData.Item itemAt = primaryClip.getItemAt(0);
                    if (itemAt.getText() != null) {
                        value = itemAt.getText().toString();
                    }
                }
            }
        }
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Backslashes are escaped first, then backticks and "${", so the text fits inside a JS
        // template literal. For example, a`b becomes a\`b. Escaping backslashes later would double
        // the ones just added.
        return StringUtils.concat("window.set_table_paste_data(`",
                value.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${"), "`);");
    }

    /**
     * After the page copied (link renbevio://table/copy): replaces the copied text with a plain
     * text / HTML pair and keeps the original in the extras.
     */
    public static void rewriteClipboard(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService("clipboard");
        // Nothing changes when there is no clip, the clip has no items or the first item has no
        // text. Only item 0 is read, so any further items are dropped by the rewrite.
        if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            if (primaryClip != null && primaryClip.getItemCount() > 0) {
                ClipData.Item item = primaryClip.getItemAt(0);
                if (item.getText() != null) {
                    String string = item.getText().toString();
                    String html = new BlockCodeHtmlRenderer().renderToString(string);
                    String string2 = new StringExporter().exportToString(string);
                    ClipDescription description = new ClipDescription("html", new String[] {"text/plain", "text/html"});
                    PersistableBundle extras = new PersistableBundle();
                    extras.putString("co.renbevio.original", string);
                    description.setExtras(extras);
                    // Both representations come from the same source string, and the unchanged
                    // source is also kept under the "co.renbevio.original" extra.
                    clipboardManager.setPrimaryClip(new ClipData(description, new ClipData.Item(string2, html)));
                }
            }
        }
    }
}
