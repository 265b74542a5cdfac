/*
 * Delivers work finished elsewhere to a screen, or starts a document export, depending on kind.
 * Kind 0 writes character and word counts to an editor info activity. Kind 1 picks an exporter by
 * type and registers it with a RendererRegistry. Any other kind writes reading times to a tablet
 * info view. The two display branches drop results that no longer match what the target shows.
 */
package app.ui;

import android.view.KeyEvent;
import android.webkit.WebView;

import app.editor2.Sheet;
import app.export.DocumentExporter;
import app.export.HtmlExporter;
import app.export.MarkdownRenderer;
import app.export.PlainDocumentRenderer;
import app.export.RendererRegistry;
import app.export.TextExporter;
import app.sync.IntRef;

import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;

import java.lang.ref.WeakReference;

/** Applies a finished result to its target; {@code kind} selects the target type. */
public final class ViewUpdateTask implements Runnable {
  public final int kind;

  public final Object target;

  public final Object session;

  /**
   * IntRef in the display kinds; in kind 1 this holds the result dispatcher and resultY holds a
   * string.
   */
  public final Object resultX;

  public final Object resultY;

  /**
   * Load token in kind 0, export type in kind 1, and compared with the view's wordCount field in
   * the tablet branch.
   */
  public final int requestId;

  public final String key;

  public ViewUpdateTask(KeyEvent.Callback target, int requestId, Sheet session,
                 String key, IntRef resultX, IntRef resultY, int kind) {
    this.kind = kind;
    this.target = target;
    this.requestId = requestId;
    this.session = session;
    this.key = key;
    this.resultX = resultX;
    this.resultY = resultY;
  }

  public ViewUpdateTask(RendererRegistry target, int requestId, WebView session,
                 JsResultDispatcher resultX, String key, String resultY) {
    this.kind = 1;
    this.target = target;
    this.requestId = requestId;
    this.session = session;
    this.resultX = resultX;
    this.key = key;
    this.resultY = resultY;
  }

  public final void run() {
    switch (kind) {
      case 0:
        wm_EditorInfoActivity act1 = (wm_EditorInfoActivity) target;
        Sheet sheet = (Sheet) session;
        IntRef charRef = (IntRef) this.resultX;
        IntRef wordRef = (IntRef) this.resultY;
        // Stale results are skipped. The token must match, the activity must be alive and the
        // sheet must be the same instance. Its content must also be the same String object as key,
        // compared by reference, so even equal text in a new object discards the result.
        if (this.requestId == act1.loadToken && !act1.isFinishing() && !act1.isDestroyed() && act1.currentSheet == sheet && act1.currentSheet.getContent() == this.key) {
          act1.charCount = charRef.value;
          act1.wordCount = wordRef.value;
          act1.statsReady = true;
          act1.updateStatistics(act1.charCount, act1.wordCount);
        }
        break;
      case 1:
        RendererRegistry registry = (RendererRegistry) target;
        WebView webView = (WebView) session;
        JsResultDispatcher exportCallback = (JsResultDispatcher) resultX;
        int exportType = this.requestId;
        DocumentExporter exporter;
        // Types 5 through 14 get no exporter, and the callback receives null and false. Type 1 is
        // HTML, 2 plain and 3 Markdown; any other value, such as 0 or 4, falls to text.
        if (exportType != 6 && exportType != 7 && exportType != 8 && exportType != 9 && exportType != 10 && exportType != 11 && exportType != 12 && exportType != 13 && exportType != 14) {
          if (exportType == 2) {
            exporter = new PlainDocumentRenderer();
          } else if (exportType == 1) {
            HtmlExporter htmlExporter = new HtmlExporter(webView);
            htmlExporter.pageStarted = false;
            htmlExporter.inFootnote = false;
            exporter = htmlExporter;
          } else if (exportType == 3) {
            exporter = new MarkdownRenderer();
          } else if (exportType == 5) {
            exporter = null;
          } else {
            exporter = new TextExporter();
          }
        } else {
          exporter = null;
        }

        if (exporter == null) {
          exportCallback.dispatch(null, false);
        } else {
          // The exporter holds only a weak reference to the registry, while the registry's list
          // holds the exporter; both links are set before beginExport runs.
          exporter.owner = new WeakReference<>(registry);
          registry.renderers.add(exporter);
          exporter.beginExport(this.key, (String) resultY, exportCallback);
        }
        break;
      default:
        wm_Tablet_EditorInfoView view = (wm_Tablet_EditorInfoView) target;
        Sheet infoSheet = (Sheet) session;
        IntRef readRef = (IntRef) this.resultX;
        IntRef leftRef = (IntRef) this.resultY;
        // Same stale check as kind 0 but with no lifecycle test; the content comparison is again
        // by reference.
        if (this.requestId == view.wordCount && view.info == infoSheet && view.info.getContent() == this.key) {
          view.readSeconds = readRef.value;
          view.readSecondsLeft = leftRef.value;
          view.hasStatistics = true;
          view.updateStatistics(view.readSeconds, view.readSecondsLeft);
        }
    }
  }
}
