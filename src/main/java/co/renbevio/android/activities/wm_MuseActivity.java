/*
 * Screen that hosts a WebView whose main content is loaded on a background executor. When created,
 * it records connectivity as "1" or "0" and registers a network callback, which onDestroy
 * unregisters. ExportEvent objects from the event bus are queued and drained by processEvents,
 * either immediately or at onStartPrepare when the screen was stopped. A drain reloads the content
 * if any queued event reports an account or subscription change. shareContent turns a folder link
 * into sheet text and hands it to the sheets activity, closing this screen.
 */
package co.renbevio.android.activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.helper.widget.a_2;

import app.editor2.GroupManager;
import app.events.ExportEvent;
import app.ai.CategoryStore;
import app.ai.QueryParam;
import app.sync.ExecutorUtil;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.NetworkStateCallback;
import app.webview.client.DispatchingWebViewClient;

import co.renbevio.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import org.greenrobot.eventbus.Subscribe;

public class wm_MuseActivity extends BaseActivity {
    public static final int DEFAULT_CODE = 0;
    public FrameLayout rootLayout;
    public File cacheFile;
    public WebView webView;
    public ProgressBar progressBar;
    public String networkState;
    /**
     * Queue of ExportEvent objects waiting for processEvents; it is filled by onEvent and emptied
     * on every drain.
     */
    public final ArrayList events = new ArrayList();
    public boolean pageLoaded;
    /**
     * Registered in initContent and unregistered in onDestroy; it is nulled there so unregistering
     * happens at most once.
     */
    private NetworkStateCallback networkCallback;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_muse;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        rootLayout = (FrameLayout) findViewById(R.id.muse_root);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // With LOAD_NO_CACHE and the clearCache(true) call below, each load fetches fresh content,
        // and cached disk files are removed too.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        webView.clearCache(true);
        // The webViewClient field is initialized during construction, so it is already set when
        // initContent runs.
        webView.setWebViewClient(this.webViewClient);

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which is recorded as
        // "0" like a disconnected one.
        if (info != null && info.isConnected()) {
            this.networkState = "1";
        } else {
            this.networkState = "0";
        }
        this.networkCallback = new NetworkStateCallback(this, 0);
        manager.registerDefaultNetworkCallback(this.networkCallback);
    }

    public final DispatchingWebViewClient webViewClient = new DispatchingWebViewClient(2, this);

    @Override
    public final void onInitViews() {
        loadMain();
    }

    @Override
    public final void onStartPrepare() {
        processEvents();
    }

    @Override
    public void onDestroy() {
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ExportEvent event){
        events.add(event);
        // While the screen is stopped the event just stays queued; onStartPrepare drains it later.
        if (!stopped) {
            processEvents();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        webView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        rootLayout.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.muse);
    }

    public final void loadMain() {
        // The load is handed to ExecutorUtil under the "main" key instead of running on the
        // calling thread.
        ExecutorUtil.execute2("main", new a_2(14, this));
    }

    public final void shareContent(String folderId, String description){
        String url = CategoryStore.getInstance().createLink(folderId, null, description);
        // A null or empty link means nothing is opened and the screen stays. Otherwise, for folder
        // "f1" and link U, the text is "![ait:U?" plus the encoded user=f1 query, then "]\n".
        if (!TextUtils.isEmpty(url)) {
            ArrayList values = new ArrayList();
            values.add(new QueryParam("user", folderId));
            openSheet("![ait:" + url + "?" + CategoryStore.encodeQuery(values) + "]\n");
        }
    }

    public final void openSheet(String sheetContent) {
        // Nothing is launched, and the content is dropped, when group "0" is not found.
        if (GroupManager.getInstance().findItem("0") == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("group", "0");
        data.putBoolean("create_sheet", true);
        data.putString("sheet_conent", sheetContent);
        launchActivityWithExtras(this, wm_SheetsActivity.class, data, DEFAULT_CODE);
        // This screen finishes right after launching the sheets activity, so going back does not
        // return here.
        finish();
    }

    /**
     * This reloads at most once per call. The queue is cleared after the queued events have been
     * checked.
     */
    public final void processEvents() {
        ArrayList events = this.events;
        Iterator iterator = events.iterator();
        // Queued events are inspected until one needs a reload
        while (iterator.hasNext()) {
            ExportEvent exportEvent = (ExportEvent) iterator.next();
            // Either flag triggers the reload. For a queue of [plain, accountChanged,
            // subscriptionChanged], loadMain runs once, at the second event.
            if (exportEvent.accountChanged || exportEvent.subscriptionChanged) {
                loadMain();
                break;
            }
        }
        // Events after the break are discarded without inspection, since one reload has already
        // been started.
        events.clear();
    }
}
