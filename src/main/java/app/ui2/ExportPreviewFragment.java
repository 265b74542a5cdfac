/*
 * Hosts a web-based image export preview. initViews builds an ImageExporter from the web view
 * container, the progress bar and the sheet GUIDs passed in the arguments, and the lifecycle
 * callbacks then drive that exporter. onResume marks it attached, may queue its startup task,
 * creates the web view and arms a load timeout; onPause detaches it and cancels the timeout.
 * onDestroyView tears it down at most once and drops the reference, so later callbacks see null.
 * ExportEvent subscription changes are forwarded to the page.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.events.ExportEvent;
import app.export.ImageExporter;
import app.sync.CacheFileFilter;
import app.sync.ResponseDispatcher;
import co.renbevio.android.R;

import java.io.File;
import java.util.ArrayList;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ExportPreviewFragment extends BaseFragment {

    public ImageExporter exporter;
    /**
     * Registered while the fragment is constructed, as the Activity Result API requires before
     * creation; the permission result goes to a ResponseDispatcher built with 22 and this
     * fragment.
     */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ResponseDispatcher(22, this));

    @Override
    public final int getLayoutId() {
        return R.layout.wm_fragment_export_preview_web;
    }

    @Override
    public final void initViews(View view) {
        FrameLayout webViewContainer = view.findViewById(R.id.webview_container);
        ProgressBar loadingView = (ProgressBar) view.findViewById(R.id.loading_view);
        ArrayList<String> guids;
        Bundle args = getArguments();
        // With no arguments bundle, or no list under the key, the exporter receives a null GUID
        // list.
        if (args == null) {
            guids = null;
        } else {
            guids = args.getStringArrayList("export_sheet_guids");
        }
        exporter = new ImageExporter(requireActivity(), this, webViewContainer, loadingView, guids);
    }

    @Override
    public final void applyTheme() {
        if (exporter != null) {
            exporter.applyThemeBackground();
        }
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        // Only subscription changes are handled; the null check covers events that arrive after
        // onDestroyView has cleared the exporter.
        if (event.subscriptionChanged) {
            ImageExporter localExporter = exporter;
            if (localExporter != null) {
                localExporter.pushSubscriptionState();
            }
        }
    }

    @Override
    public final void onPause() {
        ImageExporter localExporter = exporter;
        if (localExporter != null) {
            // Marks the exporter detached and cancels its pending load timeout, so the timeout
            // cannot fire while the fragment is paused.
            localExporter.attached = false;
            localExporter.cancelTimeout();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ImageExporter localExporter = exporter;
        if (localExporter != null) {
            localExporter.attached = true;
            // The startup task is queued only on a first start: not finished, not already active,
            // web view not yet allowed or created, and at least one item to export. It then runs
            // 50 ms later on the main handler while the progress bar shows.
            if (!localExporter.finished && !localExporter.active && !localExporter.webViewAllowed && localExporter.webView == null) {
                ArrayList<?> items = localExporter.items;
                if (items != null && !items.isEmpty()) {
                    localExporter.active = true;
                    localExporter.progressBar.setVisibility(View.VISIBLE);
                    localExporter.mainHandler.postDelayed(localExporter.startupTask, 50L);
                }
            }
            // These run on every resume, not just the first; the timeout is re-armed only while a
            // web view exists and its page has not loaded, matching the cancel in onPause.
            localExporter.createWebView();
            localExporter.pushSubscriptionState();
            if (localExporter.webView != null && !localExporter.pageLoaded) {
                localExporter.scheduleLoadTimeout();
            }
        }
    }

    @Override
    public final void onDestroyView() {
        ImageExporter localExporter = exporter;
        if (localExporter != null) {
            // compareAndSet lets exactly one caller run the teardown, even if this path is reached
            // more than once for the same exporter.
            if (localExporter.destroyed.compareAndSet(false, true)) {
                localExporter.generation.incrementAndGet();
                // Removes queued startup and delayed tasks from the main handler so neither runs
                // after the view is gone.
                localExporter.mainHandler.removeCallbacks(localExporter.startupTask);
                localExporter.mainHandler.removeCallbacks(localExporter.delayedTask);
                localExporter.cancelTimeout();
                WebView webView = localExporter.webView;
                if (webView != null) {
                    // Any failure while cancelling or stopping the page is swallowed so the
                    // remaining cleanup still runs.
                    try {
                        // Cancel any export still running in the page.
                        webView.evaluateJavascript("window.renbevioCancelExport && window.renbevioCancelExport()", null);
                        localExporter.webView.stopLoading();
                    } catch (Throwable ignored) {
                    }
                }
                localExporter.cleanUp();
                File workDir = localExporter.workDir;
                if (workDir != null) {
                    // The work directory is deleted only when its exported subfolder holds no
                    // files accepted by CacheFileFilter(1); listFiles returns null when that
                    // folder is missing, which counts as empty.
                    File[] exportedFiles = new File(workDir, "exported").listFiles(new CacheFileFilter(1));
                    if (exportedFiles == null || exportedFiles.length == 0) {
                        ImageExporter.deleteDir(workDir);
                    }
                }
                // shutdownNow interrupts running tasks on both executors and discards queued ones.
                localExporter.executor.shutdownNow();
                localExporter.bridgeExecutor.shutdownNow();
            }
            // Cleared even when teardown had already run, so onResume, onPause, applyTheme and
            // events after this point do nothing.
            exporter = null;
        }
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        // Unregisters from the default EventBus only when this fragment is currently registered
        // there.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Checks the parent fragment first, then the activity; returns null when neither implements
     * ExportPreviewHost, so callers must check.
     */
    public final ExportPreviewHost findHost() {
        Fragment parent = getParentFragment();
        if (parent instanceof ExportPreviewHost) {
            return (ExportPreviewHost) parent;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof ExportPreviewHost) {
            return (ExportPreviewHost) activity;
        }
        return null;
    }
}
