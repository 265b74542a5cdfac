/*
 * Delivers the outcome of background preparation for the session id it was created with. If that
 * id still equals recoveryCounter, it cancels the pending timeout, then either allows and creates
 * the WebView or shows the error dialog. Non-zero kinds also clear recoveryInProgress.
 */
package app.export;

/** Continues the export once preparation has finished, if the session is still current. */
public final class ExportCheckTask implements Runnable {
	public final int kind;
	public final ImageExporter exporter;
	public final int sessionId;
	public final boolean ready;


	public ExportCheckTask(ImageExporter exporter, int sessionId, boolean ready, int kind) {
		this.kind = kind;
		this.exporter = exporter;
		this.sessionId = sessionId;
		this.ready = ready;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				ImageExporter exporter = this.exporter;
				if (exporter.destroyed.get()) {
					return;
				}

				int sessionId = exporter.recoveryCounter.get();
				// A mismatch means the timeout or a newer start has already advanced the counter,
				// so this result is dropped.
				if (this.sessionId != sessionId) {
					return;
				}

				exporter.mainHandler.removeCallbacks(exporter.recoveryTimeoutTask);
				if (this.ready) {
					exporter.webViewAllowed = true;
					exporter.createWebView();
				} else {
					exporter.showErrorDialog();
				}

				return;
			}

			default: {
				ImageExporter exporter = this.exporter;
				if (exporter.destroyed.get()) {
					return;
				}

				int sessionId = exporter.recoveryCounter.get();
				if (this.sessionId != sessionId) {
					return;
				}

				exporter.mainHandler.removeCallbacks(exporter.recoveryTimeoutTask);
				exporter.recoveryInProgress = false;
				if (this.ready) {
					exporter.webViewAllowed = true;
					exporter.createWebView();
				} else {
					exporter.showErrorDialog();
				}

				return;
			}
		}
	}
}
