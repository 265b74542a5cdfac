/*
 * A Runnable that carries an action code and a SheetListFragment, together with a title and file
 * for exports, and acts on that fragment. Action 0 finishes a deferred refresh check: it clears
 * refreshPosted, then consumes needsRefresh, and starts a sheet sync only when the fragment is in
 * its tags view. Action 3 hides the loading view and shares the exported file through a
 * FileProvider URI. Every other action hides the loading view and reports the failure in a toast.
 * The constructor with two arguments leaves title and file null, so it is usable only for codes
 * that do not share a file.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

import android.widget.Toast;

import app.editor2.SheetStore;
import co.renbevio.android.R;
import android.content.pm.PackageManager;

/**
 * Runs one of the actions on the sheet list fragment, chosen by action.
 */
public final class DeferredUiTask implements Runnable {
    // 0: deferred refresh check, 3: share an exported file, otherwise report a failed export
    public final int action;
    public final SheetListFragment fragment;

    public final String title;
    public final File file;

    public DeferredUiTask(SheetListFragment sheetListFragment, int i) {
        this.action = i;
        this.fragment = sheetListFragment;
        this.title = null;
        this.file = null;
    }

    /** Action 3 shares the exported file through the system chooser. */
    public DeferredUiTask(SheetListFragment sheetListFragment, String title, File file, int i) {
        this.action = i;
        this.fragment = sheetListFragment;
        this.title = title;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                SheetListFragment sheetListFragment = this.fragment;
                // Cleared before any check, so the flag is reset on every path, even when the
                // fragment is no longer added.
                sheetListFragment.refreshPosted = false;
                if (sheetListFragment.isAdded()) {
                    if (sheetListFragment.sheetsView != null && !sheetListFragment.actionMenuOpen && !sheetListFragment.selectionMode) {
                        // needsRefresh is consumed whenever the view checks pass, but the sync is
                        // scheduled only when the flag was set and the fragment shows tags.
                        boolean z = sheetListFragment.needsRefresh && sheetListFragment.isTagsView();
                        sheetListFragment.needsRefresh = false;
                        if (z) {
                            SheetStore.getInstance().scheduleSync(true, null);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3: {
                SheetListFragment host = this.fragment;
                host.loadingView.setVisibility(View.GONE);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.TITLE", this.title);
                intent.setType("application/octet-stream");
                // FileProvider.getUriForFile throws IllegalArgumentException unless a provider
                // with the authority packageName + ".fileprovider" is declared and covers the
                // file's path.
                Uri uri = FileProvider.getUriForFile(host.requireContext(), host.requireActivity().getPackageName() + ".fileprovider", this.file);
                intent.putExtra("android.intent.extra.STREAM", uri);
                Intent chooser = Intent.createChooser(intent, this.title);
                // Read permission on the URI is granted to each package that resolves the send
                // intent in the default category.
                for (ResolveInfo info : host.requireActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    host.requireActivity().grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                host.startActivity(chooser);
                // export_succ is used as a format string, with the file's absolute path filling
                // its placeholder.
                Toast.makeText(host.requireContext(), String.format(host.getString(R.string.export_succ), this.file.getAbsolutePath()), Toast.LENGTH_LONG).show();
                return;
            }
            default:
                SheetListFragment sheetListFragment2 = this.fragment;
                sheetListFragment2.loadingView.setVisibility(View.GONE);
                Toast.makeText(sheetListFragment2.requireContext(), R.string.export_failed, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
