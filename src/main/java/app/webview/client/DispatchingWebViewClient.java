/*
 * Routes WebView callbacks for several unrelated screens through one WebViewClient. It picks
 * behaviour by the integer kind and casts the single host object to the screen type that kind
 * expects. Page start and finish events toggle each host's loading indicator, readiness flag or
 * privacy layout. Clicks on links with the app's custom scheme are parsed into actions: opening
 * sheets, requesting AI content, starting payments, or reading and copying table data. Kind 7
 * instead serves an image-export page from local files and in-memory asset maps through request
 * interception, blocks navigation to anything else, and reports load errors and renderer loss to
 * the exporter.
 */
package app.webview.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_LoginAppleActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;

import app.ui.ActionRunnable;
import app.ui.MuseActionTask;
import app.ui.TableBridge;
import app.ui.TableClipboardTask;
import app.ui.TableDataCallback;
import app.ui.TableFocusChangeListener;

import app.api.ApiClient;
import app.export.ExportTarget;
import app.export.ImageExporter;
import app.export.ScriptResultCallback;
import app.pay.request.DebugLog;
import app.sync.UserAccount;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.ExportRunnable;
import app.sync.HttpRequest;
import app.sync.PrivacyPolicyDialog;
import app.sync.UiHandler;
import app.ui2.ClipboardTask;
import app.ui2.EditorRunnable;
import app.ui2.TableActivityArgs;
import app.ui2.TabletEditorFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * WebViewClient shared by several screens; {@code kind} selects which host is held in {@code obj}.
 */
public final class DispatchingWebViewClient extends WebViewClient {
    /**
     * Chooses the branch in each callback. The shown casts pair 1 with wm_LoginAppleActivity, 2
     * with wm_MuseActivity, 3 with wm_TableActivity, 4 with wm_SubscribeActivity, 5 with
     * PrivacyPolicyDialog, 7 with a WeakReference to ImageExporter, 8 with
     * wm_Tablet_EditorMuseView, 9 with wm_Tablet_SettingsSubscribeActivity and 10 with
     * wm_Tablet_TableActivity. Kind 6 never casts obj in this class.
     */
    public final int kind;
    /**
     * Host for the chosen kind. It is cast again in every callback that uses it, so a host of the
     * wrong type throws ClassCastException in the first such callback rather than at construction.
     */
    public final Object obj;

    /**
     * Stores the pair without checking it. Kind 7 branches unwrap obj as a WeakReference, so kind
     * 7 clients come from the ImageExporter constructor below rather than from this one.
     */
    public DispatchingWebViewClient(int kind, Object obj) {
        this.kind = kind;
        this.obj = obj;
    }

    /**
     * Runs once a page finishes loading. For most kinds it undoes what onPageStarted set up: it
     * hides progress indicators, shows the WebView and marks the host ready. Kinds 4, 5, 7 and 9
     * also call the superclass; the other kinds do not.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 1:
                // Acts only when the finished URL equals the host's targetUrl exactly. The
                // javascript: URL runs in the current page and passes the whole html element's
                // inner markup to java_obj.show_token. Any other page is ignored.
                if (url.equals(((wm_LoginAppleActivity) this.obj).targetUrl)) {
                    view.loadUrl("javascript:window.java_obj.show_token(document.getElementsByTagName('html')[0].innerHTML);");
                }
                return;
            case 2:
                {
                    wm_MuseActivity museActivity = (wm_MuseActivity) this.obj;
                    // Set back to true here after onPageStarted cleared it. The progress bar and
                    // the WebView swap visibility in the opposite direction to the start of the
                    // load.
                    museActivity.pageLoaded = true;
                    museActivity.progressBar.setVisibility(8);
                    museActivity.webView.setVisibility(0);
                    return;
                }
            case 3:
                {
                    wm_TableActivity tableActivity = (wm_TableActivity) this.obj;
                    // Marked ready before the clipboard task is queued, so the task and any later
                    // cancel link see the loaded state. The task is posted 50 ms later, and only
                    // when the activity already has a WebView.
                    tableActivity.ready = true;
                    if (tableActivity.webView != null) {
                        UiHandler.postDelayed(new TableClipboardTask(this, 0), 50L);
                    }
                    return;
                }
            case 4:
                {
                    wm_SubscribeActivity subscribeActivity = (wm_SubscribeActivity) this.obj;
                    // The privacy layout is shown only while the loaded page is under the pay URL
                    // prefix. Every other page hides it, including the local index file loaded
                    // after repeated errors.
                    if (url.startsWith(DisplayUtils.getPayUrlPrefix())) {
                        subscribeActivity.privacyLayout.setVisibility(0);
                    } else {
                        subscribeActivity.privacyLayout.setVisibility(8);
                    }
                    super.onPageFinished(view, url);
                    return;
                }
            case 5:
                {
                    super.onPageFinished(view, url);
                    // The superclass runs first. The loading view is then hidden and the dialog's
                    // two buttons are made visible once the policy page is in place.
                    PrivacyPolicyDialog privacyDialog = (PrivacyPolicyDialog) this.obj;
                    privacyDialog.loadingView.setVisibility(8);
                    privacyDialog.dialog.getButton(-2).setVisibility(0);
                    privacyDialog.dialog.getButton(-1).setVisibility(0);
                    return;
                }
            case 6:
                // Asks the page for document.readyState and passes the string result, together
                // with the view, to ScriptResultCallback. This branch never calls the superclass.
                view.evaluateJavascript("document.readyState", new ScriptResultCallback(this, view, 0));
                return;
            case 7:
                super.onPageFinished(view, url);
                // Only pages served through the export URI get the style change. It disables the
                // long-press callout on the document element, and the null callback discards the
                // script's result.
                if (ImageExporter.isExportUri(Uri.parse(url))) {
                    view.evaluateJavascript("document.documentElement.style.webkitTouchCallout='none'", null);
                }
                return;
            case 8:
                {
                    wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) this.obj;
                    museView.loaded = false;
                    museView.progressBar.setVisibility(8);
                    museView.webView.setVisibility(0);
                    return;
                }
            case 9:
                {
                    wm_Tablet_SettingsSubscribeActivity settingsActivity = (wm_Tablet_SettingsSubscribeActivity) this.obj;
                    // The privacy layout is toggled only while the DownloadState singleton has
                    // either consent flag set. Otherwise it keeps whatever visibility it already
                    // had.
                    if (DownloadState.getInstance().consentRequired || DownloadState.getInstance().policyConsentRequired) {
                        if (url.startsWith(DisplayUtils.getPayUrlPrefix())) {
                            settingsActivity.privacyLayout.setVisibility(0);
                        } else {
                            settingsActivity.privacyLayout.setVisibility(8);
                        }
                    }
                    super.onPageFinished(view, url);
                    return;
                }
            // Catches kind 10 and any value not listed above. All of them are treated as a tablet
            // table activity: marked ready, then a ClipboardTask with code 1 is posted 50 ms
            // later.
            default:
                ((wm_Tablet_TableActivity) this.obj).ready = true;
                UiHandler.postDelayed(new ClipboardTask(this, 1), 50L);
                return;
        }
    }

    /**
     * Runs when navigation to a new page begins. Kinds 2, 3, 5, 8 and 10 reset readiness or show
     * loading indicators. Every other kind, including 1, 4, 6, 7 and 9, falls through to the
     * superclass.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (kind) {
            case 2:
                {
                    wm_MuseActivity museActivity = (wm_MuseActivity) this.obj;
                    // Cleared so the host treats the view as loading until onPageFinished sets it
                    // again. The progress bar is shown and the WebView hidden for the duration.
                    museActivity.pageLoaded = false;
                    museActivity.progressBar.setVisibility(0);
                    museActivity.webView.setVisibility(8);
                    return;
                }
            case 3:
                ((wm_TableActivity) this.obj).ready = false;
                return;
            case 5:
                super.onPageStarted(view, url, favicon);
                ((PrivacyPolicyDialog) this.obj).loadingView.setVisibility(0);
                return;
            case 8:
                {
                    wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) this.obj;
                    museView.loaded = true;
                    museView.progressBar.setVisibility(0);
                    museView.webView.setVisibility(8);
                    return;
                }
            case 10:
                ((wm_Tablet_TableActivity) this.obj).ready = false;
                return;
            default:
                super.onPageStarted(view, url, favicon);
                return;
        }
    }

    /**
     * Every kind uses the superclass here. Kinds 4, 7 and 9 handle load errors in the
     * WebResourceRequest overload further down.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        switch (kind) {
            default:
                super.onReceivedError(view, errorCode, description, failingUrl);
                return;
        }
    }

    /**
     * Only kind 7 reacts to HTTP errors. It logs responses with status 400 or above while the
     * exporter is still reachable. Lower statuses, a null response and a cleared reference are
     * ignored after the superclass call.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        switch (kind) {
            case 7:
                {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // get() returns null once the exporter has been garbage collected. Every kind
                    // 7 branch checks for that before touching it.
                    ImageExporter exporter = (ImageExporter) ((WeakReference) obj).get();
                    if (exporter != null && errorResponse != null && errorResponse.getStatusCode() >= 400) {
                        ImageExporter.logResourceError(exporter, request.getUrl(), request.isForMainFrame(),
                                "HTTP " + errorResponse.getStatusCode());
                    }
                    return;
                }
            default:
                super.onReceivedHttpError(view, request, errorResponse);
                return;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        switch (this.kind) {
            default:
                super.onReceivedSslError(view, handler, error);
                return;
        }
    }

    /**
     * For kind 7 the method returns true, telling the WebView the app has dealt with the lost
     * renderer so the app process is not killed. It returns true even when the exporter is gone.
     * When the exporter is still there, an ExportRunnable with code 13 carrying the detail is
     * posted to the exporter's main handler.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (kind) {
            case 7:
                {
                    ImageExporter exporter = (ImageExporter) ((WeakReference) obj).get();
                    if (exporter != null) {
                        exporter.mainHandler.post(new ExportRunnable(13, exporter, detail));
                    }
                    return true;
                }
            default:
                return super.onRenderProcessGone(view, detail);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        switch (this.kind) {
            default:
                return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        switch (this.kind) {
            default:
                return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /** Holds the exporter weakly so the WebView does not keep it alive. */
    public DispatchingWebViewClient(ImageExporter exporter) {
        // Fixes kind at 7, the only kind whose branches read obj through a WeakReference. The
        // WebView therefore never holds the exporter strongly.
        kind = 7;
        obj = new WeakReference<>(exporter);
    }

    /**
     * Kinds 4 and 9 react only to failures whose URL contains the pay URL prefix, and they never
     * call the superclass. Errors for other URLs are dropped silently. Kind 7 logs every error
     * after the superclass call. All other kinds take the default.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (kind) {
            case 4:
                {
                    wm_SubscribeActivity subscribeActivity = (wm_SubscribeActivity) this.obj;
                    if (request.getUrl().toString().contains(DisplayUtils.getPayUrlPrefix())) {
                        // Each pay page failure increments the counter before the test. The first
                        // error takes flags 0 to 1 and retries, the second takes it to 2 and
                        // retries again, and the third reaches 3 and falls back to the local index
                        // file. Nothing in this class resets the counter, so later failures keep
                        // loading the fallback.
                        if (++subscribeActivity.flags < 3) {
                            subscribeActivity.loadPayPage();
                        } else {
                            String absolutePath = subscribeActivity.indexFile.getAbsolutePath();
                            subscribeActivity.webView.loadUrl("file://" + absolutePath);
                            subscribeActivity.privacyLayout.setVisibility(8);
                        }
                    }
                    return;
                }
            case 7:
                {
                    super.onReceivedError(view, request, error);
                    ImageExporter exporter = (ImageExporter) ((WeakReference) this.obj).get();
                    if (exporter != null) {
                        // A non-null error becomes "code: description". A null error is logged
                        // with the fixed text "WebView error".
                        String description = error == null ? "WebView error" : error.getErrorCode() + ": " + error.getDescription();
                        ImageExporter.logResourceError(exporter, request.getUrl(), request.isForMainFrame(), description);
                    }
                    return;
                }
            case 9:
                {
                    wm_Tablet_SettingsSubscribeActivity settingsActivity = (wm_Tablet_SettingsSubscribeActivity) this.obj;
                    if (request.getUrl().toString().contains(DisplayUtils.getPayUrlPrefix())) {
                        // The same three-attempt rule as kind 4, counted in mode. Here the privacy
                        // layout is hidden before the fallback file is loaded rather than after.
                        if (++settingsActivity.mode < 3) {
                            settingsActivity.loadPayPage();
                        } else {
                            settingsActivity.privacyLayout.setVisibility(8);
                            String absolutePath = settingsActivity.indexFile.getAbsolutePath();
                            settingsActivity.webView.loadUrl("file://" + absolutePath);
                        }
                    }
                    return;
                }
            default:
                super.onReceivedError(view, request, error);
                return;
        }
    }

    /**
     * Returns true when the link was consumed by the app and false or the superclass result
     * otherwise. value starts empty and is filled only by the pay branches of kinds 4 and 9.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String value = "";
        Object host = this.obj;
        switch (kind) {
            case 2:
                {
                    wm_MuseActivity museActivity = (wm_MuseActivity) host;
                    String link = request.getUrl().toString();
                    boolean handled;
                    // Every link under the idea prefix is consumed and returns true, even when no
                    // branch below recognises it. Links outside that prefix go to the superclass.
                    if (link.startsWith("renbevio://idea/")) {
                        if (link.startsWith("renbevio://idea/?new_sheet_with_text=")) {
                            try {
                                // 37 is the length of the full "…idea/?new_sheet_with_text="
                                // prefix tested above.
                                String text = URLDecoder.decode(DisplayUtils.getQueryString(link), "UTF-8").substring(37);
                                // Non-empty text becomes a Markdown-style heading line: "Plan"
                                // opens a sheet starting with "# Plan" and a newline. Empty text
                                // opens the sheet with an empty string.
                                String content = !TextUtils.isEmpty(text) ? "# " + text + "\n" : text;
                                museActivity.openSheet(content);
                            } catch (UnsupportedEncodingException e) {
                                // Java platforms are required to support UTF-8, so this rethrow
                                // only guards a checked exception that cannot normally occur.
                                throw new RuntimeException(e);
                            }
                        } else if (link.startsWith("renbevio://idea/?new_sheet_with_ai=")) {
                            try {
                                // 35 is the length of the "…idea/?new_sheet_with_ai=" prefix.
                                String query = URLDecoder.decode(DisplayUtils.getQueryString(link), "UTF-8").substring(35);
                                // Only the first "&type=" splits the query, and its six characters
                                // are skipped. "poem about rain&type=story" gives prompt "poem
                                // about rain" and type "story". A query without the marker, or
                                // with either part empty, does nothing but is still consumed.
                                if (query.contains("&type=")) {
                                    int indexOf = query.indexOf("&type=");
                                    String prompt = query.substring(0, indexOf);
                                    String type = query.substring(indexOf + 6);
                                    if (!TextUtils.isEmpty(prompt) && !TextUtils.isEmpty(type)) {
                                        // Checks run in order: privacy notice not yet shown, then
                                        // no bound phone, then status already valid. Only when none
                                        // of these applies is the status fetched from the server
                                        // before continuing.
                                        if (!UserAccount.getInstance().aiPrivacyShown) {
                                            ExecutorUtil.execute2("main", new MuseActionTask(museActivity, type, 0));
                                        } else if (!UserAccount.getInstance().hasMobile()) {
                                            ExecutorUtil.execute2("main", new androidx.browser.trusted.TrustedTaskRunnable(27, museActivity, type));
                                        } else if (UserAccount.getInstance().isAiStatusValid()) {
                                            museActivity.shareContent(prompt, type);
                                        } else {
                                            // The progress bar is shown before the asynchronous
                                            // ai-status request. The request is sent with
                                            // requestV1 and carries the current user's token.
                                            museActivity.progressBar.setVisibility(0);
                                            ApiClient apiClient = ApiClient.getInstance();
                                            androidx.transition.a_2 onStatus = new androidx.transition.a_2(museActivity, prompt, type,
                                                    3);
                                            new HttpRequest("ai-status", UserAccount.getInstance().getToken(), null,
                                                    new androidx.fragment.app.i_2(apiClient, onStatus, 19)).requestV1();
                                        }
                                    }
                                }
                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            }
                        } else if (link.startsWith("renbevio://idea/?type=upgrade")) {
                            // These tests match by prefix, so extra text after "upgrade", "reload"
                            // or "refresh-error" still selects the branch. Reload and
                            // refresh-error both call loadMain.
                            museActivity.launchActivity(museActivity, wm_SubscribeActivity.class, 0);
                        } else if (link.startsWith("renbevio://idea/?type=reload")) {
                            museActivity.loadMain();
                        } else if (link.startsWith("renbevio://idea/?type=refresh-error")) {
                            museActivity.loadMain();
                        }
                        handled = true;
                    } else {
                        handled = super.shouldOverrideUrlLoading(view, request);
                    }
                    return handled;
                }
            case 3:
                {
                    wm_TableActivity tableActivity = (wm_TableActivity) host;
                    String link = request.getUrl().toString();
                    boolean handled;
                    // Table links are compared for exact equality, so any variant with a query or
                    // suffix falls through to the superclass.
                    if ("renbevio://table/paste".equals(link)) {
                        // When pasteScript returns null nothing runs, but the link is still
                        // consumed.
                        String script = TableBridge.pasteScript(tableActivity);
                        if (script != null) {
                            tableActivity.runOnUiThread(new ActionRunnable((Object) tableActivity, (Object) script, (Object) null, 4));
                        }
                        handled = true;
                    } else {
                        if ("renbevio://table/copy".equals(link)) {
                            // The copy runs on the "main" executor through TableClipboardTask with
                            // code 1. onPageFinished posts the same class with code 0.
                            ExecutorUtil.execute2("main", new TableClipboardTask(this, 1));
                        } else {
                            if (!"renbevio://table/cancel".equals(link)) {
                                return super.shouldOverrideUrlLoading(view, request);
                            }
                            // Before the page is ready, cancel simply finishes the activity. Once
                            // ready, the table is read first: TableBridge.READ_TABLE runs through
                            // an ActionRunnable with code 4, and its result goes to a
                            // TableDataCallback wrapping a TableFocusChangeListener.
                            if (!tableActivity.ready) {
                                tableActivity.finish();
                            } else {
                                TableFocusChangeListener listener = new TableFocusChangeListener(tableActivity, 0);
                                TableDataCallback callback = new TableDataCallback(tableActivity, listener, 0);
                                tableActivity.runOnUiThread(new ActionRunnable(tableActivity, TableBridge.READ_TABLE,
                                        callback, 4));
                            }
                        }
                        handled = true;
                    }
                    return handled;
                }
            case 4:
                {
                    wm_SubscribeActivity subscribeActivity = (wm_SubscribeActivity) host;
                    String link = request.getUrl().toString();
                    if (link.startsWith("renbevio://pay/")) {
                        String payPath = link.substring(15);
                        String product;
                        int payMethod;
                        if (payPath.startsWith("wechat/")) {
                            product = payPath.substring(7);
                            payMethod = 1;
                        } else if (payPath.startsWith("ali/")) {
                            product = payPath.substring(4);
                            payMethod = 2;
                        } else {
                            product = "";
                            payMethod = 0;
                        }
                        // A path with neither method prefix yields an empty product and method 0,
                        // so the link is consumed without starting any payment.
                        if (!TextUtils.isEmpty(product) && payMethod > 0) {
                            // "subscription+ai/" never matches the "subscription/" test because
                            // its thirteenth character is a plus sign. The order of the tests
                            // therefore does not matter.
                            if (product.startsWith("subscription/")) {
                                subscribeActivity.mode = 0;
                                value = product.substring(13);
                            } else if (product.startsWith("ai/")) {
                                subscribeActivity.mode = 1;
                                value = product.substring(3);
                            } else if (product.startsWith("subscription+ai/")) {
                                subscribeActivity.mode = 2;
                                value = product.substring(16);
                            }
                            // A product with none of the three prefixes leaves value empty and
                            // mode unchanged. That empty string is still stored and passed to the
                            // payment call.
                            subscribeActivity.lastUrl = value;
                            if (payMethod == 1) {
                                // state records which method was started: 1 for the "wechat/" path
                                // and 2 for the "ali/" path.
                                subscribeActivity.state = 1;
                                subscribeActivity.openWechatPay(value);
                            } else if (payMethod == 2) {
                                subscribeActivity.state = 2;
                                subscribeActivity.openPayUrl(value);
                            }
                        }
                    } else {
                        if (!link.startsWith("renbevio://link/")) {
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                        String target = link.substring(16);
                        subscribeActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(target)));
                    }
                    return true;
                }
            case 7:
                // For the export page, any URI that is not an export URI is blocked with true.
                // Export URIs return false and load inside the WebView, where
                // shouldInterceptRequest serves them.
                return !ImageExporter.isExportUri(request.getUrl());
            case 8:
                {
                    wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) host;
                    String link = request.getUrl().toString();
                    boolean handled;
                    // Uses the same idea-link scheme as kind 2, but acts on the tablet editor
                    // view. Every early return below still reports the link as consumed.
                    if (link.startsWith("renbevio://idea/")) {
                        if (!link.startsWith("renbevio://idea/?new_sheet_with_text=")) {
                            if (link.startsWith("renbevio://idea/?new_sheet_with_ai=")) {
                                try {
                                    String query = URLDecoder.decode(DisplayUtils.getQueryString(link), "UTF-8").substring(35);
                                    if (!query.contains("&type=")) {
                                        return true;
                                    }
                                    int indexOf = query.indexOf("&type=");
                                    String prompt = query.substring(0, indexOf);
                                    String type = query.substring(indexOf + 6);
                                    if (TextUtils.isEmpty(prompt) || TextUtils.isEmpty(type)) {
                                        return true;
                                    }
                                    // The delegate reference may be null or already cleared. In
                                    // either case the AI request is dropped.
                                    Reference<?> hostRef = museView.delegate;
                                    if (hostRef == null || hostRef.get() == null) {
                                        return true;
                                    }
                                    Fragment fragment = (TabletEditorFragment) museView.delegate.get();
                                    // A fragment that is not added counts as denied. Otherwise its
                                    // activity, which must be a wm_Tablet_MainActivity for the
                                    // cast to succeed, has to approve checkAiAccess for this type
                                    // before anything is inserted.
                                    if (fragment.isAdded()
                                            ? !((wm_Tablet_MainActivity) fragment.requireActivity()).checkAiAccess(type, true) : true) {
                                        return true;
                                    }
                                    // A valid AI status inserts the tag at once. Otherwise the
                                    // status is fetched first, with the progress bar shown, using
                                    // the same ai-status request as kind 2.
                                    if (UserAccount.getInstance().isAiStatusValid()) {
                                        museView.insertAiTag(prompt, type);
                                    } else {
                                        museView.progressBar.setVisibility(0);
                                        ApiClient apiClient = ApiClient.getInstance();
                                        androidx.transition.a_2 onStatus = new androidx.transition.a_2(museView, prompt, type, 7);
                                        new HttpRequest("ai-status", UserAccount.getInstance().getToken(), null,
                                                new androidx.fragment.app.i_2(apiClient, onStatus, 19)).requestV1();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    throw new RuntimeException(e);
                                }
                            } else if (link.startsWith("renbevio://idea/?type=upgrade")) {
                                // The upgrade link resets the editor fragment when the delegate is
                                // still reachable. When it is not, the link is only consumed.
                                Reference<?> hostRef = museView.delegate;
                                if (hostRef == null || hostRef.get() == null) {
                                    return true;
                                }
                                ((TabletEditorFragment) museView.delegate.get()).reset();
                            } else if (link.startsWith("renbevio://idea/?type=reload")) {
                                museView.refreshVisibility();
                            } else if (link.startsWith("renbevio://idea/?type=refresh-error")) {
                                museView.refreshVisibility();
                            } else {
                                // "show_input_dialog" posts EditorRunnable code 0 and
                                // "input_get_focus" posts code 1, each after a 100 ms delay. Any
                                // other idea link reaching here is consumed without action.
                                if (!link.startsWith("renbevio://idea/?type=show_input_dialog")) {
                                    if (link.startsWith("renbevio://idea/?type=input_get_focus")) {
                                        UiHandler.postDelayed(new EditorRunnable(this, 1), 100L);
                                    }
                                    return true;
                                }
                                UiHandler.postDelayed(new EditorRunnable(this, 0), 100L);
                            }
                        } else {
                            try {
                                // 37 is the length of the text prefix, as in kind 2. Non-empty
                                // text gets the "# " heading.
                                String text = URLDecoder.decode(DisplayUtils.getQueryString(link), "UTF-8").substring(37);
                                String content = !TextUtils.isEmpty(text) ? "# " + text + "\n" : text;
                                museView.resetAndNotify(content);
                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        handled = true;
                    } else {
                        handled = super.shouldOverrideUrlLoading(view, request);
                    }
                    return handled;
                }
            case 9:
                {
                    wm_Tablet_SettingsSubscribeActivity settingsActivity = (wm_Tablet_SettingsSubscribeActivity) host;
                    String link = request.getUrl().toString();
                    // Same parsing as kind 4, but the results go into paymentType, pendingUrl and
                    // retryCount. retryCount receives the method number, 1 or 2, and the second
                    // method calls openPayUrlWithWeChat.
                    if (link.startsWith("renbevio://pay/")) {
                        String payPath = link.substring(15);
                        String product;
                        int payMethod;
                        if (payPath.startsWith("wechat/")) {
                            product = payPath.substring(7);
                            payMethod = 1;
                        } else if (payPath.startsWith("ali/")) {
                            product = payPath.substring(4);
                            payMethod = 2;
                        } else {
                            product = "";
                            payMethod = 0;
                        }
                        if (!TextUtils.isEmpty(product) && payMethod > 0) {
                            if (product.startsWith("subscription/")) {
                                settingsActivity.paymentType = 0;
                                value = product.substring(13);
                            } else if (product.startsWith("ai/")) {
                                settingsActivity.paymentType = 1;
                                value = product.substring(3);
                            } else if (product.startsWith("subscription+ai/")) {
                                settingsActivity.paymentType = 2;
                                value = product.substring(16);
                            }
                            settingsActivity.pendingUrl = value;
                            if (payMethod == 1) {
                                settingsActivity.retryCount = 1;
                                settingsActivity.openPayUrlWithWeChat(value);
                            } else if (payMethod == 2) {
                                settingsActivity.retryCount = 2;
                                settingsActivity.openPayUrl(value);
                            }
                        }
                    } else {
                        if (!link.startsWith("renbevio://link/")) {
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                        String target = link.substring(16);
                        settingsActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(target)));
                    }
                    return true;
                }
            case 10:
                {
                    // Mirrors kind 3 for the tablet table. ActionRunnable uses code 25,
                    // ClipboardTask uses code 0 for copy, cancel before ready calls closeTable,
                    // and the read callback wraps TableActivityArgs.
                    wm_Tablet_TableActivity tableActivity = (wm_Tablet_TableActivity) host;
                    String link = request.getUrl().toString();
                    if ("renbevio://table/paste".equals(link)) {
                        String script = TableBridge.pasteScript(tableActivity);
                        if (script != null) {
                            tableActivity.runOnUiThread(new ActionRunnable((Object) tableActivity, (Object) script, (Object) null, 25));
                        }
                    } else if ("renbevio://table/copy".equals(link)) {
                        ExecutorUtil.execute2("main", new ClipboardTask(this, 0));
                    } else {
                        if (!"renbevio://table/cancel".equals(link)) {
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                        // Every recognised table link, including a paste whose script is null,
                        // ends by returning true.
                        if (!tableActivity.ready) {
                            tableActivity.closeTable();
                        } else {
                            TableActivityArgs args = new TableActivityArgs(tableActivity, 0);
                            TableDataCallback callback = new TableDataCallback(tableActivity, args, 1);
                            tableActivity.runOnUiThread(new ActionRunnable(tableActivity, TableBridge.READ_TABLE, callback,
                                    25));
                        }
                    }
                    return true;
                }
            default:
                return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * For kind 7, every request gets a response and none goes to the network. The status codes are
     * 410 once the exporter is collected, 403 for non-export URIs, 405 for methods other than GET,
     * 400 for paths rejected by isSafeRelativePath, and 404 for anything missing.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 7:
                {
                    ImageExporter exporter = (ImageExporter) ((WeakReference) obj).get();
                    WebResourceResponse response;
                    if (exporter == null) {
                        response = ImageExporter.errorResponse(410, "Gone");
                    } else {
                        Uri url = request.getUrl();
                        if (!ImageExporter.isExportUri(url)) {
                            response = ImageExporter.errorResponse(403, "Forbidden");
                        } else if (!"GET".equalsIgnoreCase(request.getMethod())) {
                            response = ImageExporter.errorResponse(405, "Method Not Allowed");
                        } else {
                            // The path is percent-decoded and normalised to a relative form. An
                            // empty path or "/" becomes "index.html", and "/export-images/a.png"
                            // becomes "export-images/a.png".
                            String path = Uri.decode(url.getEncodedPath());
                            if (TextUtils.isEmpty(path) || "/".equals(path)) {
                                path = "/index.html";
                            }
                            if (path.startsWith("/")) {
                                path = path.substring(1);
                            }
                            if (!ImageExporter.isSafeRelativePath(path)) {
                                response = ImageExporter.errorResponse(400, "Bad Request");
                            } else if (path.startsWith("export-images/")) {
                                // getName keeps only the last segment, so
                                // "export-images/sub/a.png" looks up "a.png" in htmlResources. A
                                // missing key passes null to buildAssetResponse.
                                String name = new File(path).getName();
                                response = exporter.buildAssetResponse((ExportTarget) exporter.htmlResources.get(name), false, false);
                            } else if (path.startsWith("export-fonts/")) {
                                String name = new File(path).getName();
                                response = exporter.buildAssetResponse((ExportTarget) exporter.fontAssets.get(name), false, false);
                            } else {
                                File baseDir;
                                // Only the exact path "data.json" is read from dataDir. Every
                                // other path, including nested ones, resolves under rootDir.
                                if ("data.json".equals(path)) {
                                    baseDir = exporter.dataDir;
                                } else {
                                    baseDir = exporter.rootDir;
                                }
                                if (baseDir == null) {
                                    response = ImageExporter.errorResponse(404, "Not Found");
                                } else {
                                    try {
                                        File file = new File(baseDir, path);
                                        // The trailing separator keeps a sibling such as
                                        // /x/root2/f from passing as inside /x/root. The
                                        // comparison uses canonical paths, so ".." segments and
                                        // symlinks are resolved first.
                                        String basePrefix = baseDir.getCanonicalPath() + File.separator;
                                        // Serve only regular files that stay inside the base directory.
                                        if (file.getCanonicalPath().startsWith(basePrefix) && file.isFile()) {
                                            // Only the top-level index.html is flagged as the
                                            // index, and only paths under "assets/" are flagged as
                                            // assets. Both flags go to buildAssetResponse.
                                            boolean isIndex = "index.html".equals(path);
                                            boolean isAsset = path.startsWith("assets/");
                                            response = exporter.buildAssetResponse(new ExportTarget(file, null), isIndex, isAsset);
                                        } else {
                                            response = ImageExporter.errorResponse(404, "Not Found");
                                        }
                                    } catch (Throwable e) {
                                        // Any failure while resolving or building the response,
                                        // including an IOException from getCanonicalPath, is
                                        // reported as 404 rather than thrown into the WebView.
                                        response = ImageExporter.errorResponse(404, "Not Found");
                                    }
                                }
                            }
                        }
                    }
                    return response;
                }
            default:
                return super.shouldInterceptRequest(view, request);
        }
    }
}
