/*
 * Finishes a document export. It resets the WebView used for rendering to a fixed small layout and
 * a blank page, hides the owner's loading indicator, and, on success, shares the file at filePath.
 * Sharing builds an ACTION_SEND intent with a FileProvider content URI, grants read access to each
 * matching handler and opens a chooser; on failure an export_failed toast is shown instead. Mode 0
 * does nothing at all unless its activity is still alive and still holds this same WebView, while
 * modes 1 and 2 always reset the WebView. Modes 1 and 2 also toast the saved path on success.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;
import android.content.pm.PackageManager;

/**
 * Tears down the off-screen WebView after a document export and, on success,
 * shares the exported file through the system chooser.
 *
 * Modes:
 *   0 — wm_EditorInfoActivity
 *   1 — SheetListFragment
 *   2 — wm_Tablet_MainActivity
 */
public final class ExportFileTask implements Runnable {
    /**
     * Any value other than 0 and 1 takes the wm_Tablet_MainActivity branch; a target of the wrong
     * type makes the cast there throw ClassCastException.
     */
    public final int mode;
    public final Object target;
    public final WebView webView;
    /**
     * Only chooses between the share chooser and the failure toast; the WebView reset and the
     * loading-indicator hide happen either way.
     */
    public final boolean exportSuccess;
    public final String documentTitle;
    /**
     * Selects the MIME type. In every mode, 1 is PDF and 2 is a Word document; 3 and all other
     * values are handled differently per mode, as traced in run.
     */
    public final int exportFormat;
    /**
     * Wrapped in a File and turned into a content URI; FileProvider.getUriForFile throws
     * IllegalArgumentException when the path lies outside the roots configured for that authority.
     */
    public final String filePath;

    public ExportFileTask(
            final Object target,
            final WebView webView,
            final boolean exportSuccess,
            final String documentTitle,
            final int exportFormat,
            final String filePath,
            final int mode) {
        this.mode = mode;
        this.target = target;
        this.webView = webView;
        this.exportSuccess = exportSuccess;
        this.documentTitle = documentTitle;
        this.exportFormat = exportFormat;
        this.filePath = filePath;
    }

    @Override
    public final void run() {
        // Fields are copied into locals once; run never changes any field, so every branch sees
        // the same values.
        final String filePath = this.filePath;
        final int exportFormat = this.exportFormat;
        final String documentTitle = this.documentTitle;
        final boolean exportSuccess = this.exportSuccess;
        final WebView webView = this.webView;

        switch (this.mode) {

            case 0: {
                final wm_EditorInfoActivity activity = (wm_EditorInfoActivity)target;

                // Guards against a late callback: if the activity is finishing, destroyed, or now
                // holds a different WebView, nothing is touched, not even the WebView passed in.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.webView == webView) {
                    // Shrinks the WebView to a fixed frame, removes its client so the activity's
                    // page callbacks stop, and loads a blank page to drop the rendered document.
                    webView.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
                    webView.setWebViewClient(null);
                    webView.loadUrl("about:blank");
                    activity.loadingProgress.setVisibility(View.GONE);
                    if (exportSuccess) {
                        final Intent intent = new Intent();
                        intent.setAction("android.intent.action.SEND");
                        intent.putExtra("android.intent.extra.TITLE", documentTitle);
                        // Unlike modes 1 and 2, every format other than 1 and 2 becomes
                        // text/markdown here. For example, format 4 is shared as markdown in this
                        // mode but as text/plain in the others.
                        if (exportFormat == 1) {
                            intent.setType("application/pdf");
                        } else if (exportFormat == 2) {
                            intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                        } else {
                            intent.setType("text/markdown");
                        }
                        // The authority is the package name plus .fileprovider; it has to match a
                        // declared FileProvider authority, or getUriForFile throws.
                        final Uri uriForFile = FileProvider.getUriForFile(activity.getBaseContext(),
                                activity.getPackageName() + ".fileprovider", new File(filePath));
                        intent.putExtra("android.intent.extra.STREAM", uriForFile);
                        // The chooser wraps the send intent; the type and stream extra stay on the
                        // inner intent, which is also the intent queried for handlers below.
                        final Intent chooser = Intent.createChooser(intent, documentTitle);
                        // Let every app that can take the share read the exported file
                        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                            // Every default handler is granted read access before the chooser
                            // opens.
                            activity.grantUriPermission(info.activityInfo.packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        activity.startActivity(chooser);
                    }
                    else {
                        // This mode shows no success toast; only a failed export gets a message.
                        Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            case 1: {
                // requireContext and requireActivity throw IllegalStateException once the fragment
                // is detached, so this mode stops after the WebView reset if the fragment is no
                // longer attached when it runs.
                final SheetListFragment fragment = (SheetListFragment)target;

                // The reset happens before the isAdded check, so even a detached fragment releases
                // the rendered page; the client is replaced with a plain WebViewClient rather than
                // null.
                webView.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("about:blank");
                if (!fragment.isAdded()) {
                    return;
                }
                fragment.loadingView.setVisibility(View.GONE);
                // Reached only while the fragment is attached, so every require call in this
                // branch returns normally.
                if (exportSuccess) {
                    final Intent intent = new Intent();
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.TITLE", documentTitle);
                    if (exportFormat == 1) {
                        intent.setType("application/pdf");
                    } else if (exportFormat == 2) {
                        intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    } else if (exportFormat == 3) {
                        intent.setType("text/markdown");
                    } else {
                        intent.setType("text/plain");
                    }
                    final Uri uriForFile = FileProvider.getUriForFile(fragment.requireContext(),
                            fragment.requireActivity().getPackageName() + ".fileprovider", new File(filePath));
                    intent.putExtra("android.intent.extra.STREAM", uriForFile);
                    final Intent chooser = Intent.createChooser(intent, documentTitle);
                    for (ResolveInfo info : fragment.requireActivity().getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        fragment.requireActivity().grantUriPermission(info.activityInfo.packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // After the chooser starts, the export_succ pattern is filled with filePath,
                    // so the user also sees where the file was written.
                    fragment.startActivity(chooser);
                    Toast.makeText(
                                fragment.requireActivity(),
                                String.format(fragment.getString(R.string.export_succ), filePath), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(
                                fragment.requireContext(), R.string.export_failed, Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                final wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity)target;

                // As in mode 1, the reset and display_loading(false) run without checking whether
                // the activity is finishing or destroyed.
                webView.setLayoutParams(new FrameLayout.LayoutParams(800, 100));
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl("about:blank");
                activity.display_loading(false);
                if (exportSuccess) {
                    final Intent intent = new Intent();
                    intent.setAction("android.intent.action.SEND");
                    intent.putExtra("android.intent.extra.TITLE", documentTitle);
                    // Example: format 3 gives text/markdown, and format 0 or 5 gives text/plain.
                    if (exportFormat == 1) {
                        intent.setType("application/pdf");
                    } else if (exportFormat == 2) {
                        intent.setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                    } else if (exportFormat == 3) {
                        intent.setType("text/markdown");
                    } else {
                        intent.setType("text/plain");
                    }
                    // The activity itself is the Context for FileProvider here, whereas mode 0
                    // passes getBaseContext().
                    final Uri uriForFile = FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider", new File(filePath));
                    intent.putExtra("android.intent.extra.STREAM", uriForFile);
                    final Intent chooser = Intent.createChooser(intent, documentTitle);
                    for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                        activity.grantUriPermission(info.activityInfo.packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    activity.startActivity(chooser);
                    Toast.makeText(activity, String.format(activity.getString(R.string.export_succ), filePath), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
}
