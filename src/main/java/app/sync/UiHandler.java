/*
 * Static helpers that post or cancel Runnables on one Handler bound to the application's main
 * looper. Both are synchronized on the class.
 */
package app.sync;

import android.os.Handler;

import co.renbevio.android.wm_Application;

public abstract class UiHandler {
    /**
     * This is built when the class loads, so wm_Application.instance must be set before the first
     * use.
     */
    public static final Handler mainHandler = new Handler(wm_Application.instance.getMainLooper());

    public static synchronized void cancel(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static synchronized void postDelayed(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }
}
