package app.ui;

import android.webkit.JavascriptInterface;

import app.sync.ExecutorUtil;
import co.renbevio.android.activities.wm_LoginAppleActivity;

/**
 * JavaScript interface for the Apple sign-in WebView; hands the received
 * token over to the main thread.
 */
public final class AppleLoginJsBridge {

    public final wm_LoginAppleActivity activity;

    public AppleLoginJsBridge(wm_LoginAppleActivity activity) {
        this.activity = activity;
    }

    /**
     * The page script calls this method by its name, on a WebView background thread, so the token
     * is posted to "main".
     */
    @JavascriptInterface
    public void show_token(String authToken) {
        ExecutorUtil.execute2("main",
                new androidx.browser.trusted.TrustedTaskRunnable(9, this, authToken));
    }
}
