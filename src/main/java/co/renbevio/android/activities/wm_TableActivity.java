package co.renbevio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import co.renbevio.android.R;

import app.editor.KeyboardHeightPopup;
import app.theme.ThemeManager;
import app.ui.ActionRunnable;
import app.ui.BaseActivity;
import app.ui.TableBridge;
import app.ui.TableClickListener;
import app.ui.TableDataCallback;
import app.ui.TableFocusChangeListener;
import app.webview.client.DispatchingWebViewClient;

import java.util.UUID;

/**
 * Phone table editor. The table of the paragraph (extra "table_text", the packed text of its
 * "![tbl:…]"; "para_location" is -1 for a new table) is edited in a web page (assets
 * table/table.html); saving returns RESULT_OK with "table_id", "para_location" and the packed
 * "table_text" to the editor (request 7004).
 */
public class wm_TableActivity extends BaseActivity {
    public static final int DEFAULT_CODE = 0;
    public static final int DEFAULT_FLAG = 0;
    public LinearLayout rootLayout;
    public View contentView;
    public WebView webView;
    // Space under the page that the keyboard covers.
    public View bottomPanel;
    public View closeButton;
    public View saveButton;
    // Set by the web client once the page has finished loading.
    public boolean ready;
    // Set once the page has taken the table text.
    public boolean pageLoaded;
    public int paraLocation;
    public String tableText;
    public KeyboardHeightPopup keyboardPopup;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_table;
    }

    @Override
    public final int getToolbarId() {
        return 0;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        paraLocation = extras != null ? extras.getInt("para_location", -1) : -1;
        tableText = extras != null ? extras.getString("table_text", "") : "";
        if (tableText == null) {
            tableText = "";
        }
        rootLayout = findViewById(R.id.table_root);
        contentView = findViewById(R.id.table_content);
        webView = findViewById(R.id.table_web_view);
        bottomPanel = findViewById(R.id.table_bottom_panel);
        closeButton = findViewById(R.id.table_close_btn);
        saveButton = findViewById(R.id.table_save_btn);
        // The content shows once the page has loaded (TableClipboardTask 0).
        contentView.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(new TableClickListener(this, 1));
        saveButton.setOnClickListener(new TableClickListener(this, 0));
        TableBridge.open(webView, this, new DispatchingWebViewClient(3, this));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && keyboardPopup == null) {
            keyboardPopup = new KeyboardHeightPopup(this);
            keyboardPopup.heightListener = new TableFocusChangeListener(this, 0);
            keyboardPopup.showWhenFocused();
        }
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        rootLayout.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
    }

    @Override
    public final void onDestroy() {
        if (keyboardPopup != null) {
            keyboardPopup.dismiss();
            keyboardPopup = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the page once it is ready: the table it starts with (rows of cell texts).
     */
    @JavascriptInterface
    public final String get_table_text() {
        pageLoaded = true;
        return TableDataCallback.pageTable(tableText);
    }

    /**
     * Leaving the screen asks the page for its table first, so changes are not lost unasked.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && ready && pageLoaded) {
            TableDataCallback callback = new TableDataCallback(this, new TableFocusChangeListener(this, 0), 0);
            runOnUiThread(new ActionRunnable(this, TableBridge.READ_TABLE, callback, 4));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the page above the keyboard.
     */
    public final void adjustForKeyboard(int heightPx) {
        bottomPanel.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomPanel.getLayoutParams();
        if (params.height != heightPx) {
            params.height = heightPx;
            bottomPanel.setLayoutParams(params);
        }
        rootLayout.requestLayout();
    }

    /**
     * Hands the edited table back to the editor.
     */
    public final void saveTable(String text) {
        Intent data = new Intent();
        data.putExtra("table_id", UUID.randomUUID().toString());
        data.putExtra("para_location", paraLocation);
        data.putExtra("table_text", text);
        setResult(RESULT_OK, data);
        finish();
    }
}
