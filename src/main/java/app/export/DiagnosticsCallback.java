package app.export;

import android.util.Log;
import android.webkit.ValueCallback;

/** Logs the result of the ready-timeout diagnostics script. */
public final class DiagnosticsCallback implements ValueCallback {
	@Override
	public final void onReceiveValue(Object result) {
		// The cast assumes the script result is a String, either the JSON text or the caught error
		// text.
		Log.e("RenbevioExportImage", "Image-export ready timeout diagnostics: " + (String) result);
	}
}
