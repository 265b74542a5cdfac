package app.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.mindmap.layout.MindMapRequest;

import co.renbevio.android.wm_Application;

import java.util.ArrayList;

/**
 * Process-wide state of the running session that is not stored: the list and sheet on screen,
 * the download and sign-in flags of the screens, and the device maker flags set at start.
 * Nothing here survives a restart.
 */
public final class DownloadState {
    public static DownloadState instance;

    /**
     * Guards currentContent and pendingUrls, which the sync threads read while the editor writes.
     */
    public final Object lock = new Object();

    // The group or list shown on screen ("all", "fav", "search", "tags:…" or a group guid).
    public volatile String currentGroup;
    // The sheet open in the editor, and its text as last handed over by the editor.
    public volatile String currentSheet;
    public String currentContent;
    // Image urls inserted in the editor whose sheet may not be saved yet. Guarded by lock.
    public final ArrayList<String> pendingUrls = new ArrayList<>();

    // The first download of the sheets is running; downloadFailed marks that it failed.
    public boolean downloading;
    public boolean downloadFailed;
    // Asked for a full reload with the next refresh event.
    public boolean fullRefresh;

    // Failed e-mail verification codes, shared by the screens that send a code.
    public int failureCount;
    public long lastFailureTime;

    // Time the subscription-expired alert was last shown; 0 when never.
    public long expiredAlertTime;
    public boolean syncIndicatorShown;
    public boolean notified;
    // A sign-in screen was opened and no sign-in has ended it yet.
    public boolean loginShown;
    public boolean restoreOnLaunch;
    public boolean inBackground;
    public boolean busy;
    public boolean consentRequired;
    public boolean policyConsentRequired;
    public boolean cameraAsked;
    public boolean cameraDenied;
    public boolean aiDisabled;
    public boolean useBlockCursor;
    public boolean lightMode;
    public boolean plainEditor;
    public long museRefreshTime;
    public MindMapRequest mindMapRequest;

    public boolean isMeizu;
    public boolean isXiaomi;
    public boolean isHuawei;
    public boolean isVivo;
    public boolean isOppo;
    public boolean isSamsung;

    public static synchronized DownloadState getInstance() {
        if (instance == null) {
            instance = new DownloadState();
        }
        return instance;
    }

    public String getCurrentSheet() {
        return currentSheet;
    }

    /**
     * The guid and content change together under the lock, so a sync thread never pairs the
     * content of one sheet with the guid of another.
     */
    public void setCurrentSheet(String guid, String content) {
        synchronized (lock) {
            currentSheet = guid;
            currentContent = content;
        }
    }

    /**
     * Forgets what is on screen: the list and the open sheet.
     */
    public void clear() {
        currentGroup = null;
        setCurrentSheet(null, null);
    }

    /**
     * Used at sign-out: everything that belongs to the signed-in session goes, the device flags
     * stay.
     */
    public void reset() {
        clear();
        synchronized (lock) {
            pendingUrls.clear();
        }
        downloading = false;
        downloadFailed = false;
        fullRefresh = false;
        failureCount = 0;
        lastFailureTime = 0L;
        expiredAlertTime = 0L;
        syncIndicatorShown = false;
        notified = false;
        loginShown = false;
        busy = false;
        mindMapRequest = null;
    }

    public boolean isAiDisabled() {
        return aiDisabled;
    }

    /**
     * After five wrong codes another try is refused for ten minutes from the last failure; the
     * count starts again after that.
     */
    public boolean canRetry() {
        if (failureCount < 5) {
            return true;
        }
        if (System.currentTimeMillis() - lastFailureTime >= 10 * 60 * 1000L) {
            failureCount = 0;
            lastFailureTime = 0L;
            return true;
        }
        return false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) wm_Application.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
