/*
 * Exposed to the page's JavaScript. Each non-empty message goes to the bridge executor tagged with
 * the WebView generation this bridge was created for.
 */
package app.export;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/** JavaScript interface that forwards messages from the export page to the exporter. */
public final class ExporterBridge {
	/**
	 * Held weakly so the page's bridge does not keep the exporter alive.
	 */
	public final WeakReference exporterRef;
	public final int sessionId;


	public ExporterBridge(ImageExporter exporter, int sessionId) {
		this.exporterRef = new WeakReference<>(exporter);
		this.sessionId = sessionId;
	}

	@JavascriptInterface
	public void postMessage(String message) {
		ImageExporter exporter = (ImageExporter) this.exporterRef.get();
		if (exporter == null) {
			return;
		}

		int sessionId = this.sessionId;
		if (exporter.destroyed.get() || TextUtils.isEmpty(message)) {
			return;
		}

		// A failed hand-off is ignored so nothing propagates back into the JavaScript call.
		try {
			exporter.bridgeExecutor.execute(new BridgeMessageTask(exporter, message, sessionId));
		} catch (Throwable exception) {
			// ignored
		}
	}
}
