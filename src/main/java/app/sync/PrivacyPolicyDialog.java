/*
 * Builds the privacy-policy alert dialog entirely inside the constructor: it inflates the layout,
 * points its WebView at the policy page with caching off, adds OK and Cancel buttons, creates the
 * AlertDialog and then styles its window. The builder hands itself to a web-view client, a click
 * listener and a show listener, and it keeps dialog, loadingView and owner public so code holding
 * the builder can reach them. The dialog is created here but never shown.
 */
package app.sync;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_LoginActivity;

import app.apiclient.PrivacyCallback;
import app.ui.DialogClickListener3;
import app.ui.DialogShowListener2;
import app.webview.client.DispatchingWebViewClient;

import java.util.Objects;

/**
 * Privacy policy WebView dialog.
 * Shows the privacy policy page in a WebView. Accept/Decline buttons.
 * Supports a tablet layout.
 */
public final class PrivacyPolicyDialog extends AlertDialog.Builder {
    /**
     * Set once by create() inside the constructor, and the constructor then gives its window a
     * background.
     */
    public final AlertDialog dialog;
    /**
     * Found in the inflated layout and kept public so code holding this builder can reach it.
     */
    public final ProgressBar loadingView;
    public final PrivacyCallback owner;

    public PrivacyPolicyDialog(wm_LoginActivity activity, PrivacyCallback owner) {
        super(activity, R.style.alert_dialog_theme);

        // The client gets this builder before owner and loadingView are assigned below.
        DispatchingWebViewClient client = new DispatchingWebViewClient(5, this);

        this.owner = owner;
        View root = LayoutInflater.from(activity).inflate(R.layout.wm_layout_privacy, null);
        loadingView = root.findViewById(R.id.loading_view);
        WebView webView = root.findViewById(R.id.privacy_webview);
        // The load is requested before the settings and client below are applied.
        webView.loadUrl("https://www.notes-app.example/privacy_for_app");
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 2 is WebSettings.LOAD_NO_CACHE, so the page is not served from the cache. The
        // clearCache(true) call below also drops the cached files on disk.
        settings.setCacheMode(2);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.clearCache(true);
        webView.setWebViewClient(client);

        setView(root);

        String okText = activity.getString(R.string.privacy_ok);
        DialogClickListener3 okListener = new DialogClickListener3(7, this);
        // The OK button is handled by DialogClickListener3, which gets this builder. The Cancel
        // button has no listener, so clicking it only dismisses the dialog, as any AlertDialog
        // button does.
        setPositiveButton(okText, okListener);

        String cancelText = activity.getString(R.string.privacy_cancel);
        setNegativeButton(cancelText, null);

        // create() must come after setView and the button calls, because the AlertDialog is built
        // from what the builder holds at that moment.
        AlertDialog createdDialog = create();
        dialog = createdDialog;
        DialogShowListener2 showListener = new DialogShowListener2(1, this);
        createdDialog.setOnShowListener(showListener);

        // The cast requires the WebView's parent in the layout to be a FrameLayout, or a
        // ClassCastException is thrown. The margins are what DisplayUtils.toPx returns for 10, 45
        // and 10, with no bottom margin.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        layoutParams.setMargins(
                DisplayUtils.toPx(10.0f, true),
                DisplayUtils.toPx(45.0f, true),
                DisplayUtils.toPx(10.0f, true),
                0
        );

        // On tablets the WebView also gets a fixed height from toPx(450) and a separate background
        // drawable. Phones keep the layout's own height. In both branches requireNonNull throws if
        // the dialog has no window.
        if (DisplayUtils.isTablet()) {
            layoutParams.height = DisplayUtils.toPx(450.0f, true);
            Window window = dialog.getWindow();
            Objects.requireNonNull(window);
            Resources resources = activity.getResources();
            Drawable background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.wm_tablet_privacy_background,
                    null
            );
            window.setBackgroundDrawable(background);
        } else {
            Window window = dialog.getWindow();
            Objects.requireNonNull(window);
            Resources resources = activity.getResources();
            Drawable background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.wm_privacy_background,
                    null
            );
            window.setBackgroundDrawable(background);
        }
    }
}
