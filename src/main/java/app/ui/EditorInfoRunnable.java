/*
 * Job with three modes. Mode 0 and the default mode read a value for the given text through
 * PrefsHelper with two IntRef holders, then post a ViewUpdateTask to the main executor. Mode 0
 * targets a wm_EditorInfoActivity with task mode 0, and the default mode targets a
 * wm_Tablet_EditorInfoView with task mode 2. Mode 1 instead evaluates a readiness script in a
 * WebView and hands the result to a ScriptReadyCallback. That callback carries the HtmlExporter,
 * an incremented index, the print task and the WebView.
 */
package app.ui;

import android.webkit.WebView;

import app.editor2.Sheet;
import app.export.HtmlExporter;
import app.export.PrintTask;
import app.export.ScriptReadyCallback;
import app.renbevio.sheet.PrefsHelper;
import app.sync.ExecutorUtil;
import app.sync.IntRef;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorInfoView;

public final class EditorInfoRunnable implements Runnable {
    /**
     * 0, 1 or anything else; the meaning of target, argument and callback, and the types they are
     * cast to in run, depend on it.
     */
    public final int mode;

    public final Object target;
    public final Object argument;
    public final int index;
    public final Object callback;

    public EditorInfoRunnable(Object target, Object argument, int index, Object callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
        this.index = index;
        this.callback = callback;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                wm_EditorInfoActivity activity = (wm_EditorInfoActivity) target;
                String text = (String) argument;
                Sheet sheet = (Sheet) callback;
                // Fresh holders are made for each run, handed to loadValue and then carried into
                // the task that updates the view.
                IntRef firstValue = new IntRef();
                IntRef secondValue = new IntRef();
                PrefsHelper.loadValue(text, 0, firstValue, secondValue);
                ViewUpdateTask task = new ViewUpdateTask(activity, index, sheet, text, firstValue, secondValue, 0);
                // The update runs on the executor named "main" instead of on the thread that runs
                // this job.
                ExecutorUtil.runOn("main", task);
                return;
            }
            case 1: {
                HtmlExporter exporter = (HtmlExporter) target;
                WebView webView = (WebView) argument;
                PrintTask printTask = (PrintTask) callback;
                // The callback receives index + 1, e.g. 0 becomes 1, rather than the index this
                // run was created with.
                int nextIndex = index + 1;
                // Resolves to true once footnotes are rendered, or when none are expected.
                String script = "(function(){var body=document.body,stage=body?body.getAttribute('data-renbevio-pdf-stage'):null,footnoteReady=body&&body.getAttribute('data-renbevio-pdf-footnotes')==='ready',hasFootnotes=!!document.querySelector('section.footnotes');return footnoteReady||(!stage&&!hasFootnotes);})()";
                webView.evaluateJavascript(script, new ScriptReadyCallback(exporter, nextIndex,
                        printTask, webView));
                return;
            }
            default: {
                wm_Tablet_EditorInfoView view = (wm_Tablet_EditorInfoView) target;
                String text = (String) argument;
                Sheet sheet = (Sheet) callback;
                IntRef firstValue = new IntRef();
                IntRef secondValue = new IntRef();
                PrefsHelper.loadValue(text, 0, firstValue, secondValue);
                ExecutorUtil.runOn("main", new ViewUpdateTask(view, index, sheet, text, firstValue, secondValue, 2));
                return;
            }
        }
    }
}
