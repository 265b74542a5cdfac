/*
 * A WebViewClient with no overrides, so every callback keeps the platform's default behavior.
 */
package app.settings.adapters;

import android.webkit.WebViewClient;

public final class DefaultWebViewClient extends WebViewClient {
}
