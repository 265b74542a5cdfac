package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import app.sync.UiHandler;
import app.theme.ThemeManager;
import app.ui2.BaseActivity;
import app.ui2.TableActivityTask;
import app.ui2.TableAnimatorListener;
import app.ui2.TableClickListener;
import app.ui2.TopMarginAnimatorListener2;
import app.ui.TableBridge;
import app.ui.TableDataCallback;
import app.webview.client.DispatchingWebViewClient;

import java.util.UUID;

/**
 * Tablet table editor. It slides a panel over the main screen in which the table of the
 * paragraph (extra "table_text", the packed "![tbl:…]" text; "para_location" -1 for a new table)
 * is edited in the table page (assets table/table.html). Saving returns RESULT_OK with "table_id", "para_location" and
 * "table_text" to the main screen (request 7004).
 */
public class wm_Tablet_TableActivity extends BaseActivity {
    // Read by callers before acting on this screen; it carries no data.
    public static final int DEFAULT_CODE = 0;
    public FrameLayout rootLayout;
    // The sliding panel; its top margin is animated.
    public View tableContainer;
    // Shown once the page has loaded (ClipboardTask 1).
    public View contentView;
    public WebView webView;
    public View closeButton;
    public View saveButton;
    // Set by the web client once the page has finished loading.
    public boolean ready;
    // Set once the page has taken the table text.
    public boolean pageLoaded;
    public int paraLocation;
    public String tableText;
    // The table read back from the page when saving; finishTable returns it.
    public String savedText;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_activity_table;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        paraLocation = extras != null ? extras.getInt("para_location", -1) : -1;
        tableText = extras != null ? extras.getString("table_text", "") : "";
        if (tableText == null) {
            tableText = "";
        }
        rootLayout = findViewById(R.id.table_root);
        tableContainer = findViewById(R.id.table_container);
        contentView = findViewById(R.id.table_content);
        webView = findViewById(R.id.table_web_view);
        closeButton = findViewById(R.id.table_close_btn);
        saveButton = findViewById(R.id.table_save_btn);
        // The panel stays hidden until the slide-in starts (TableAnimatorListener 0), and its
        // content until the page has loaded.
        tableContainer.setVisibility(View.GONE);
        contentView.setVisibility(View.INVISIBLE);
        // Centred, at 77% of the long side and 49% of the short side, as the history panel.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tableContainer.getLayoutParams();
        if (isLandscape) {
            params.height = (int) (wm_Application.getScreenHeight() * 0.77);
            params.width = (int) (wm_Application.getScreenWidth() * 0.49);
        } else {
            params.height = (int) (wm_Application.getScreenHeight() * 0.49);
            params.width = (int) (wm_Application.getScreenWidth() * 0.77);
        }
        params.gravity = Gravity.CENTER;
        tableContainer.setLayoutParams(params);
        closeButton.setOnClickListener(new TableClickListener(this, 1));
        saveButton.setOnClickListener(new TableClickListener(this, 0));
        TableBridge.open(webView, this, new DispatchingWebViewClient(10, this));
        UiHandler.postDelayed(new TableActivityTask(this, 1), 100L);
    }

    @Override
    public final void setupContent() {
    }

    @Override
    public final void applyToolbarStyle() {
        super.applyToolbarStyle();
        GradientDrawable background = new GradientDrawable();
        background.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.panelBackgroundColor()));
        tableContainer.setBackground(background);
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
     * Back works as the close button: unsaved changes are asked about first.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            closeButton.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Slides the panel out and finishes (TableAnimatorListener 1), keeping any result set before.
     */
    public final void closeTable() {
        ValueAnimator animator = ValueAnimator.ofInt(0, wm_Application.getScreenHeight()).setDuration(100L);
        animator.addUpdateListener(new TopMarginAnimatorListener2(this, 1));
        animator.addListener(new TableAnimatorListener(this, 1));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(animator);
        animatorSet.start();
    }

    /**
     * Hands the saved table back to the main screen and closes.
     */
    public final void finishTable() {
        Intent data = new Intent();
        data.putExtra("table_id", UUID.randomUUID().toString());
        data.putExtra("para_location", paraLocation);
        data.putExtra("table_text", savedText);
        setResult(RESULT_OK, data);
        closeTable();
    }
}
