/*
 * Parses and acts on one message from the export page, or reports a frontend error for one WebView
 * generation. The bridge queues the parse-and-dispatch variant on the exporter's bridge executor.
 * That variant turns each recognised action into work posted to the exporter's main handler. A
 * frontend error comes back as the second variant, which starts WebView recovery if the generation
 * still matches.
 */
package app.export;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import app.ui.ActionRunnable;

/** Handles a message from the export page's bridge, or reports a frontend error for a session. */
public final class BridgeMessageTask implements Runnable {
	/**
	 * Selects the branch in run. The argument order alone sets it: message before session id gives
	 * 0, session id before message gives 1.
	 */
	public final int kind;
	public final ImageExporter exporter;
	public final int sessionId;
	public final String message;


	/**
	 * Error-reporting variant; the frontend stage name arrives here as the message.
	 */
	public BridgeMessageTask(ImageExporter exporter, int sessionId, String message) {
		this.kind = 1;
		this.exporter = exporter;
		this.sessionId = sessionId;
		this.message = message;
	}

	/**
	 * Parse-and-dispatch variant, the one ExporterBridge queues for every non-empty page message.
	 */
	public BridgeMessageTask(ImageExporter exporter, String message, int sessionId) {
		this.kind = 0;
		this.exporter = exporter;
		this.message = message;
		this.sessionId = sessionId;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				ImageExporter exporter = this.exporter;
				String message = this.message;
				int sessionId = this.sessionId;
				// Drops messages from an older WebView generation or after destruction, so a stale
				// page cannot drive the current export.
				if (exporter.destroyed.get() || sessionId != exporter.webViewGeneration) {
					return;
				}

				try {
					JSONObject json = new JSONObject(message);
					String action = json.optString("action", "");
					if ("renbevio-export-image-ready".equals(action)) {
						exporter.mainHandler.post(new androidx.core.content.res.MainThreadAnswer(exporter, sessionId, 5));
					} else if ("renbevio-export-image-error".equals(action)) {
						String stage = json.optString("stage", "frontend");
						String error = json.optString("message", "unknown error");
						String stack = json.optString("stack", "");
						Log.e("RenbevioExportImage",
								"Image-export frontend error ["
										+ stage
										+ "]: "
										+ error
										+ (!TextUtils.isEmpty(stack) ? "\n" + stack : ""));
						// Reposted as the error-reporting variant on the main handler. There the
						// generation is compared again before recovery starts.
						exporter.mainHandler.post(new BridgeMessageTask(exporter, sessionId, stage));
					} else if ("renbevio-export-image-save".equals(action)) {
						exporter.saveExportedImage(json);
					} else if ("renbevio-export-image-finished".equals(action)) {
						exporter.exportStarted = false;
						// A new list is built from exportedFiles, so the posted main-thread task
						// works on the files present at this moment.
						ArrayList files = new ArrayList<>(exporter.exportedFiles);
						String shareAction = exporter.shareAction;
						exporter.mainHandler.post(new ActionRunnable(exporter, files, shareAction, 17));
					} else if ("renbevio-export-image-upgrade-watermark".equals(action)) {
						exporter.mainHandler.post(new ExportActionTask(exporter, 0));
					} else if ("renbevio-export-image-close".equals(action)) {
						exporter.mainHandler.post(new ExportActionTask(exporter, 1));
					}
				} catch (Throwable error) {
					Log.e("RenbevioExportImage", "Invalid image-export bridge message", error);
				}

				return;
			}

			default: {
				ImageExporter exporter = this.exporter;
				int sessionId = this.sessionId;
				String message = this.message;
				// Only the generation that reported the error triggers recovery. For example,
				// stage "render" gives the reason "frontend error: render".
				if (sessionId == exporter.webViewGeneration) {
					exporter.recoverWebView("frontend error: " + message);
				}

				return;
			}
		}
	}
}
