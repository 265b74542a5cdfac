package app.ui;

import android.widget.Toast;

import app.editor2.SheetStore;
import co.renbevio.android.R;

/**
 * Runs one of two actions on the sheet list fragment, chosen by action.
 */
public final class DeferredUiTask implements Runnable {
    // 0: deferred refresh check, otherwise report a failed export
    public final int action;
    public final SheetListFragment fragment;

    public DeferredUiTask(SheetListFragment sheetListFragment, int i) {
        this.action = i;
        this.fragment = sheetListFragment;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                SheetListFragment sheetListFragment = this.fragment;
                // Cleared first, so a new refresh can be posted even when this run exits early.
                sheetListFragment.refreshPosted = false;
                if (sheetListFragment.isAdded()) {
                    // While the action menu or selection mode is open, needsRefresh is left set,
                    // so the refresh survives to a later run.
                    if (sheetListFragment.sheetsView != null && !sheetListFragment.actionMenuOpen && !sheetListFragment.selectionMode) {
                        // A sync is scheduled only in tags view, but the pending flag is cleared
                        // in every view.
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
            default:
                SheetListFragment sheetListFragment2 = this.fragment;
                // 8 is View.GONE and 1 is Toast.LENGTH_LONG.
                sheetListFragment2.loadingView.setVisibility(8);
                Toast.makeText(sheetListFragment2.requireContext(), R.string.export_failed, 1).show();
                return;
        }
    }
}
