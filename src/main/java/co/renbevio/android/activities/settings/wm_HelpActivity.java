package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.renbevio.android.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.webview.client.ChromeClient;

import app.ui.BaseActivity;

import app.settings.adapters.DefaultWebViewClient;

import app.theme.ThemeManager;

public class wm_HelpActivity extends BaseActivity {

    /**
     * Stays null until onInitViews finds extras, so the title can be null.
     */
    public String title;
    public WebView webView;
    public final ChromeClient chromeClient = new ChromeClient(this, 1);
    public final DefaultWebViewClient webViewClient = new DefaultWebViewClient();
    public LinearProgressIndicator progressBar;

    /**
     * Gets the toolbar title text. Returns page title saved in [title].
     *
     * @return The page's title.
     */
    @Override
    public final String getTitleText(){
        return title;
    }

    /**
     * Gets the layout resource ID used by this activity.
     *
     * @return The ID of the activity's layout file.
     */
    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_help;
    }

    /**
     * Initializes all UI components within the activity.
     *
     * @param savedInstanceState The saved state of the activity.
     */
    @Override
    public final void initContent(Bundle savedInstanceState) {
        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");

        // Clearing the cache, including disk files, together with LOAD_NO_CACHE above, makes the
        // page always come from the network.
        webView.clearCache(true);

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Initializes screen content after views are created, including loading the title/link
     * from intent extras and triggering the web content load.
     */
    @Override
    public final void onInitViews() {
        String link = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "" defaults mean a missing key gives an empty string, not null.
            title = extras.getString("title", "");
            link = extras.getString("link", "");
        }

        // TextUtils.isEmpty covers both null (no extras) and "" (no "link" key), and in either
        // case nothing is loaded.
        if (!TextUtils.isEmpty(link)) {
            webView.loadUrl(link);
            // A javascript: URL runs inside the current page instead of navigating. This one asks
            // the page to reload itself.
            webView.loadUrl("javascript:window.location.reload(true)");
        }
    }

    /**
     * Handles the back navigation action from the toolbar.
     *
     * @param item The pressed menu item.
     * @return True if the event was handled.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the current theme colors to the webview progress indicator.
     */
    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        // Both colors are re-read from the current theme on each refresh.
        progressBar.setIndicatorColor(ThemeManager.getInstance().theme.progressColor());
        progressBar.setTrackColor(ThemeManager.getInstance().theme.progressTrackColor());
    }
}
