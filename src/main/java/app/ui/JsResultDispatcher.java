/*
 * Forwards a web view result string and shared flag to an ExportFileTask posted to the executor
 * under 'main', together with the web view, url and code captured at construction. The mode picks
 * the owner type and is passed on as the task's last argument.
 */
package app.ui;

import android.webkit.WebView;

import app.sync.ExecutorUtil;

import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class JsResultDispatcher {
    public final int code;
    public final Object target;
    public final String url;
    public final WebView webView;
    public final int mode;

    public JsResultDispatcher(Object target, WebView webView, String url, int code, int mode) {
        this.mode = mode;
        this.target = target;
        this.webView = webView;
        this.url = url;
        this.code = code;
    }

    /**
     * Mode 0 expects the editor info activity, 1 the sheet list fragment and any other mode the
     * tablet main activity; a mismatched target throws ClassCastException.
     */
    public void dispatch(String str, boolean shared) {
        switch (this.mode) {
            case 0: {
                wm_EditorInfoActivity activity = (wm_EditorInfoActivity) this.target;
                int flag = wm_EditorInfoActivity.INITIAL_VALUE;
                ExecutorUtil.execute2("main", new ExportFileTask(activity, this.webView, shared, this.url, this.code, str, 0));
                return;
            }
            case 1: {
                SheetListFragment fragment = (SheetListFragment) this.target;
                ExecutorUtil.execute2("main", new ExportFileTask(fragment, this.webView, shared, this.url, this.code, str, 1));
                return;
            }
            default: {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) this.target;
                int flag = wm_Tablet_MainActivity.NO_PERMISSION_ACTION;
                ExecutorUtil.execute2("main", new ExportFileTask(activity, this.webView, shared, this.url, this.code, str, 2));
            }
        }
    }
}
