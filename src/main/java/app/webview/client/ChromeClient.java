package app.webview.client;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import co.renbevio.android.activities.settings.wm_HelpActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

/**
 * Page-loading progress of the web screens, shown on the screen's own indicator: kind 1 the help
 * page (a determinate bar), 2 the phone subscribe page, 4 the tablet subscribe page (spinners
 * shown until the page is loaded).
 */
public final class ChromeClient extends WebChromeClient {
    public final Object owner;
    public final int kind;

    public ChromeClient(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        boolean loading = newProgress < 100;
        switch (kind) {
            case 1: {
                wm_HelpActivity activity = (wm_HelpActivity) owner;
                if (activity.progressBar != null) {
                    activity.progressBar.setProgress(newProgress);
                    activity.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                }
                return;
            }
            case 2:
                ((wm_SubscribeActivity) owner).showProgress(loading);
                return;
            default:
                ((wm_Tablet_SettingsSubscribeActivity) owner).setLoading(loading);
        }
    }
}
