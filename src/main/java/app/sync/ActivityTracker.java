/*
 * Tracks whether the app has an activity in the foreground and tells registered listeners when
 * that changes, by implementing the activity lifecycle callbacks. When an activity starts or
 * resumes, and not because of a configuration change, started becomes true and resumeCallback is
 * passed to every live listener in the weak-reference list. When the current activity stops,
 * started becomes false and pauseCallback is passed instead. A pause only posts a delayed task
 * that holds the activity through a weak reference, and a later start or stop cancels that task.
 * Because of the started flag, each change notifies listeners once, however many activity
 * callbacks arrive in between.
 */
package app.sync;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;

import androidx.browser.trusted.TrustedTaskRunnable;

import co.renbevio.android.wm_Application;

import app.settings.adapters.SettingsDelegate;

import java.lang.ref.WeakReference;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public static ActivityTracker instance;
    public static final SettingsDelegate resumeCallback;
    public static final SettingsDelegate pauseCallback;
    /**
     * Built in mode 4, so it holds weak listener references in a CopyOnWriteArrayList, which
     * forEachListener walks.
     */
    public final FileCache listeners;
    /**
     * A no-argument Handler binds to the constructing thread's looper, so the delayed pause task
     * runs on that thread.
     */
    public final Handler handler;
    public Activity currentActivity;
    /**
     * Holds the last posted pause task so that a later start or stop can remove it before it runs.
     */
    public TrustedTaskRunnable pendingStop;
    /**
     * Guards the notifications: resume listeners fire only on a false-to-true change and pause
     * listeners only on a true-to-false change.
     */
    public boolean started;

    static {
        resumeCallback = new SettingsDelegate(17);
        pauseCallback = new SettingsDelegate(18);
    }

    public ActivityTracker() {
        super();
        this.listeners = new FileCache(4);
        this.handler = new Handler();
    }

    /**
     * Reads the top activity of the first app task. It returns true for the platform permission
     * grant dialog, for a class ending in .app.ChooserActivity and for a class starting with
     * com.android.camera. A missing manager, an empty task list or no top activity gives a null
     * class name, so the result is false.
     */
    public static boolean isExcludedActivityOnTop() {
        String className;
        ComponentName topActivity;
        ActivityManager activityManager = (ActivityManager)wm_Application.instance.getSystemService("activity");
        if(activityManager != null && !activityManager.getAppTasks().isEmpty() && (topActivity = activityManager.getAppTasks().get(0).getTaskInfo().topActivity) != null) {
            className = topActivity.getClassName();
        }
        else {
            className = null;
        }

        boolean isPermissionDialog = "com.android.packageinstaller.permission.ui.GrantPermissionsActivity".equals(className);
        if(!isPermissionDialog && className != null && (className.endsWith(".app.ChooserActivity") || className.startsWith("com.android.camera."))) {
            return true;
        }

        return isPermissionDialog;
    }

    public final void handleBackground(Activity activity) {
        // Requiring activity == currentActivity means a late stop from an older activity, arriving
        // after a newer one started, does nothing. A configuration change is skipped because the
        // same activity comes straight back.
        if(this.started && activity == this.currentActivity && activity != null && !activity.isChangingConfigurations()) {
            this.started = false;
            this.listeners.forEachListener(ActivityTracker.pauseCallback);
        }
    }

    @Override  // android.app.Application$ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override  // android.app.Application$ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
    }

    @Override  // android.app.Application$ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
        if(!activity.isChangingConfigurations()) {
            // The activity is held only through a WeakReference, so the pending task does not keep
            // a finished activity in memory during the 2000 ms delay.
            TrustedTaskRunnable stopRunnable = new TrustedTaskRunnable(24, this, new WeakReference<>(activity));
            this.pendingStop = stopRunnable;
            this.handler.postDelayed(stopRunnable, 2000L);
        }
    }

    @Override  // android.app.Application$ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        // Resume goes through the start logic, so a resume on its own also marks the app started.
        // The started guard prevents a second notification when both start and resume arrive.
        this.onActivityStarted(activity);
    }

    @Override  // android.app.Application$ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override  // android.app.Application$ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
        TrustedTaskRunnable stopRunnable = this.pendingStop;
        if(stopRunnable != null) {
            // Removing the pending task means a pause task posted for the previous activity cannot
            // run after a new one has started.
            this.handler.removeCallbacks(stopRunnable);
        }

        if(!this.started && activity != null && !activity.isChangingConfigurations()) {
            this.started = true;
            this.listeners.forEachListener(ActivityTracker.resumeCallback);
        }
    }

    @Override  // android.app.Application$ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        // While a permission dialog, chooser or camera screen is on top, the stop is ignored, the
        // pending task stays posted and handleBackground is not called from here.
        if(ActivityTracker.isExcludedActivityOnTop()) {
            return;
        }

        TrustedTaskRunnable stopRunnable = this.pendingStop;
        if(stopRunnable != null) {
            this.handler.removeCallbacks(stopRunnable);
        }

        this.handleBackground(activity);
    }
}
