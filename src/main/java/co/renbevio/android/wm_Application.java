/*
 * Application entry point. onCreate sets the static instance, registers a single ActivityTracker
 * and adds appInitializer to the tracker's listener list. It then creates a fixed set of
 * singletons, records the device manufacturer as a DownloadState flag and saves the current theme
 * name. Finally it registers itself for lifecycle callbacks to keep the resumed activity in
 * currentActivity. The static helpers read assets, strings and screen size through instance, so
 * they work only after onCreate has set it.
 */
package co.renbevio.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.a_2;

import app.api.ApiClient;

import app.editor2.GroupManager;
import app.editor2.SheetStore;

import app.sync.ActivityTracker;
import app.sync.AttachmentCache;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DownloadState;
import app.sync.FileCache;
import app.sync.SyncScheduler;
import app.sync.UserAccount;

import app.theme.ThemeManager;

import app.listeners.EventListener;


import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import app.markdown.FileStore;

public class wm_Application extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds an activity between its resume and pause, and null otherwise. The pause check keeps a
     * late pause from one activity from clearing another that has already resumed.
     */
    public Activity currentActivity = null;

    /**
     * Set before anything else in onCreate; every static helper below reads it.
     */
    public static wm_Application instance;

    public final EventListener appInitializer = new EventListener(this);
    // Runs when the app has been in the background for two minutes (SettingsDelegate 18).
    public final a_2 timeoutTask = new a_2(9, this);

    // The theme name when the app last went to the background; compared when it comes back.
    public String themeName;

    @Override

    public final void onCreate() {

        super.onCreate();

        instance = this;

        ActivityTracker activityTracker = ActivityTracker.instance;
        // The tracker is created and registered only when none exists yet, so its lifecycle
        // callbacks are registered at most once.
        if(activityTracker == null){
            activityTracker = new ActivityTracker();
            ActivityTracker.instance = activityTracker;
            registerActivityLifecycleCallbacks(activityTracker);
        }

        // The list holds appInitializer only through a WeakReference. The final field keeps it
        // reachable for as long as this Application lives. The cast requires target to be a
        // CopyOnWriteArrayList at runtime (FileCache mode 4).
        FileCache listeners = ActivityTracker.instance.listeners;
        WeakReference<EventListener> reference = new WeakReference<>(appInitializer);
        ((CopyOnWriteArrayList) listeners.target).add(reference);

        // These getInstance calls only create the singletons early and in this order; their
        // results are discarded.
        Database.getInstance();
        DownloadState.getInstance();

        UserAccount.getInstance();
        DisplaySettings.getInstance();
        AttachmentCache.getInstance();
        ApiClient.getInstance();
        SyncScheduler.getInstance();
        FileStore.getInstance();

        GroupManager.getInstance();

        SheetStore.getInstance();

        // Names are compared ignoring case, and only the first match sets a flag; any other
        // manufacturer leaves all six flags unchanged.
        String manufacturerName = Build.MANUFACTURER;

        if (manufacturerName.equalsIgnoreCase("meizu")) {
            DownloadState.getInstance().isMeizu = true;
        }else if (manufacturerName.equalsIgnoreCase("xiaomi")) {
            DownloadState.getInstance().isXiaomi = true;
        }else if (manufacturerName.equalsIgnoreCase("huawei")) {
            DownloadState.getInstance().isHuawei = true;
        }else if (manufacturerName.equalsIgnoreCase("vivo")) {
            DownloadState.getInstance().isVivo = true;
        }else if (manufacturerName.equalsIgnoreCase("oppo")) {
            DownloadState.getInstance().isOppo = true;
        }else if (manufacturerName.equalsIgnoreCase("samsung")) {
            DownloadState.getInstance().isSamsung = true;
        }

        themeName = ThemeManager.getInstance().getCurrentThemeName();

        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Reads assets/<name> through the class loader in 4096-byte chunks into one array, returning
     * null on IOException; try-with-resources closes the stream either way. Example: a 10000-byte
     * asset takes reads of 4096, 4096 and 1808 before read returns -1.
     */
    public static byte[] loadAssetBytes(String cartridge) {
        try (InputStream is = instance.getClassLoader().getResourceAsStream("assets/".concat(cartridge))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static String getStringResource(int id) {
        return instance.getResources().getString(id);
    }

    public static int getScreenHeight() {
        // Height uses getRealMetrics, which includes system decoration areas, while getScreenWidth
        // uses getMetrics, which can leave them out. The two values may therefore describe
        // different areas.
        WindowManager wm = (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);
        return realMetrics.heightPixels;
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    @Override
    public final void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public final void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public final void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;

    }

    @Override
    public final void onActivityPaused(@NonNull Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    @Override
    public final void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(@NonNull Activity activity) {

    }

}
