/*
 * Performs one image-export step selected by a code and is posted to the exporter's main handler.
 * Code 2 starts preparation: it opens a new recovery session, arms a 45-second timeout and hands a
 * snapshot of the items to ImagePrepareTask on the background executor. Code 4 ends a session that
 * has outlived its timeout. Code 3 handles a page that never became ready. Codes 0 and 1 forward
 * watermark-upgrade and close requests to the preview host.
 */
package app.export;

import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.sync.DisplayUtils;
import app.ui2.ExportPreviewHost;

/** Runs one of the image-export actions selected by {@code kind}. */
public final class ExportActionTask implements Runnable {
	/**
	 * 0 notifies the host for the upgrade-watermark message, 1 closes, 2 starts preparation, 3
	 * handles the ready timeout and 4 handles the preparation timeout. Any other value just shows
	 * the error dialog.
	 */
	public final int kind;
	public final ImageExporter exporter;

	public ExportActionTask(ImageExporter exporter, int kind) {
		this.kind = kind;
		this.exporter = exporter;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				ExportPreviewHost host = this.exporter.exportSource.findHost();
				if (host != null) {
					host.onPreviewShown();
				}

				return;
			}

			case 1: {
				ImageExporter exporter = this.exporter;
				WebView webView = exporter.webView;
				if (webView != null) {
					try {
						// The script checks that the cancel function exists, so a page that never
						// defined it is harmless. Failures are ignored so the dismissal still
						// reaches the host.
						webView.evaluateJavascript("window.renbevioCancelExport && window.renbevioCancelExport()", null);
						exporter.webView.stopLoading();
					} catch (Throwable exception) {
						// ignored
					}
				}

				ExportPreviewHost host = exporter.exportSource.findHost();
				if (host != null) {
					host.onDismissRequested();
				}

				return;
			}

			case 2: {
				ImageExporter exporter = this.exporter;
				exporter.active = false;
				// The finished flag lets preparation start at most once per exporter. Note that
				// active is cleared even on this early return.
				if (!exporter.attached || exporter.destroyed.get() || exporter.finished) {
					return;
				}

				exporter.finished = true;
				exporter.progressBar.setVisibility(android.view.View.VISIBLE);
				exporter.webViewAllowed = false;
				// The incremented counter becomes this session's id, and any ExportCheckTask
				// carrying an older id is then discarded. recoveryToken records which session the
				// timeout posted below belongs to.
				int sessionId = exporter.recoveryCounter.incrementAndGet();
				// Removing before posting leaves only one pending timeout.
				exporter.mainHandler.removeCallbacks(exporter.recoveryTimeoutTask);
				exporter.recoveryToken = sessionId;
				exporter.mainHandler.postDelayed(exporter.recoveryTimeoutTask, 45000L);
				ArrayList items = new ArrayList<>(exporter.items);
				File cacheRoot = exporter.getExternalCacheDir();
				if (cacheRoot == null) {
					cacheRoot = exporter.getCacheDir();
				}

				File sessions = new File(cacheRoot, "export_image_sessions");
				File exportDir = new File(sessions, DisplayUtils.sessionName());
				// mkdirs returns false for an existing directory, so isDirectory tells reuse apart
				// from failure. On failure a null workDir is stored and passed on to
				// ImagePrepareTask.
				exportDir = (!exportDir.mkdirs() && !exportDir.isDirectory()) ? null : exportDir;
				exporter.workDir = exportDir;
				exporter.executor.execute(new ImagePrepareTask(exporter, exportDir, items, sessionId, 0));
				return;
			}

			case 3: {
				ImageExporter exporter = this.exporter;
				// A page that has loaded, an error already shown, or a detached exporter makes
				// this timeout stale, so it does nothing.
				if (exporter.destroyed.get()
						|| exporter.webView == null
						|| exporter.pageLoaded
						|| exporter.errorShown
						|| !exporter.attached) {
					return;
				}

				try {
					// DiagnosticsCallback logs the result asynchronously; recovery below starts
					// without waiting for it.
					exporter.webView.evaluateJavascript("(function(){try{return JSON.stringify({readyState:document.readyState,href:location.href,hasApp:!!document.getElementById('app'),appChildren:document.getElementById('app')?document.getElementById('app').childElementCount:-1,storedEditor:localStorage.getItem('editor')!==null});}catch(e){return String(e);}})()",
							new DiagnosticsCallback());
				} catch (Throwable diagnosticError) {
					Log.e(
							"RenbevioExportImage",
							"Unable to collect image-export timeout diagnostics",
							diagnosticError);
				}

				exporter.recoverWebView("frontend ready timeout");
				return;
			}

			case 4: {
				ImageExporter exporter = this.exporter;
				AtomicInteger counter = exporter.recoveryCounter;
				// Acts only if no newer session started since the timeout was armed. The increment
				// that follows makes a late ExportCheckTask for this session be ignored.
				if (exporter.destroyed.get()
						|| exporter.errorShown
						|| exporter.recoveryToken != counter.get()) {
					return;
				}

				Log.e("RenbevioExportImage", "Image-export preparation timed out");
				counter.incrementAndGet();
				exporter.showErrorDialog();
				return;
			}

			default: {
				this.exporter.showErrorDialog();
				return;
			}
		}
	}
}
