/*
 * Callback shared by several SheetListFragment actions, where kind picks what happens when an
 * action finishes or an activity result arrives. onCount turns a status code into one of the
 * sheet_shortcut alert strings. Each path reads or updates fields of the fragment, such as
 * adapter, noDataView, revealSheetGuid and pendingPermissionAction, and then calls back into it.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.editor2.ActionCallback;
import app.editor2.SheetStore;
import app.sync.CountListener;
import app.sync.SyncScheduler;
import co.renbevio.android.R;

public final class SheetViewCallback implements ActionCallback, ActivityResultCallback, CountListener {
    public final int kind;
    public final SheetListFragment fragment;

    public SheetViewCallback(final SheetListFragment fragment, final int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onDone() {
        // kind is fixed at construction, so one instance always takes the same branch. Kinds 1, 2,
        // 7, 8 and any value above 11 fall to the reveal branch.
        switch (kind) {
            case 0 -> {
                final SheetListFragment fragment = this.fragment;
                fragment.adapter.reload();
                // The empty-state view is shown only when the store holds no sheets and
                // searchSheet is set. In every other case it is hidden.
                if (SheetStore.getInstance().sheets.size() <= 0 && fragment.searchSheet) {
                    fragment.noDataView.setVisibility(View.VISIBLE);
                }
                else {
                    fragment.noDataView.setVisibility(View.GONE);
                }
            }
            case 3, 9, 11 -> {
                final SheetListFragment fragment = this.fragment;
                fragment.exitActionMenu();
                fragment.updateTitle();
                // Each of these actions also sets the scheduler's lastMetadataSyncTime back to
                // zero.
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
            }
            case 4, 5, 6, 10 -> fragment.adapter.reload();
            default -> {
                final SheetListFragment fragment = this.fragment;
                // Nothing is revealed while the fragment is detached. revealPending is set before
                // scrollToReveal is called.
                if (fragment.isAdded()) {
                    fragment.revealPending = true;
                    fragment.scrollToReveal();
                }
            }
        }
    }

    @Override
    public void onCount(final int status) {
        final SheetListFragment fragment = this.fragment;
        // Status 1 shows nothing, and no alert appears once the fragment is detached. Statuses 2
        // to 5 map to their own alerts, and every other value, including 0 and negatives, gets the
        // request-failed alert.
        if (!fragment.isAdded() || status == 1) {
            return;
        }
        if (status == 2) {
            fragment.showMessageDialog(R.string.sheet_shortcut_already_pinned_alert);
        }
        else if (status == 3) {
            fragment.showMessageDialog(R.string.sheet_shortcut_unsupported_alert);
        }
        else if (status == 4) {
            fragment.showMessageDialog(R.string.sheet_shortcut_locked_alert);
        }
        else if (status == 5) {
            fragment.showMessageDialog(R.string.sheet_shortcut_deleted_alert);
        }
        else {
            fragment.showMessageDialog(R.string.sheet_shortcut_request_failed_alert);
        }
    }

    @Override
    public void onActivityResult(final Object result) {
        switch (kind) {
            case 1 -> {
                // For kind 1 the result is a Boolean. False ends here, and true runs the export
                // stored in pendingPermissionAction: values 1 to 5 select one of the five export
                // methods, and any other value runs nothing.
                if (!(Boolean)result) {
                    return;
                }
                final SheetListFragment fragment = this.fragment;
                final int pending = fragment.pendingPermissionAction;
                if (pending == 1) {
                    fragment.exportImage();
                }
                else if (pending == 2) {
                    fragment.exportPdf();
                }
                else if (pending == 3) {
                    fragment.exportDoc();
                }
                else if (pending == 4) {
                    fragment.exportRenbevio();
                }
                else if (pending == 5) {
                    fragment.exportMarkdown();
                }
            }
            default -> {
                final ActivityResult result2 = (ActivityResult)result;
                final SheetListFragment fragment = this.fragment;
                // -1 is Activity.RESULT_OK, so a result that is not OK, or one without an Intent,
                // is ignored.
                if (result2.getResultCode() != -1 || result2.getData() == null) {
                    return;
                }
                final String guid = result2.getData().getStringExtra("reveal_sheet_guid");
                if (TextUtils.isEmpty(guid)) {
                    return;
                }
                // A missing or empty reveal_sheet_guid extra leaves revealSheetGuid unchanged.
                // Otherwise the guid is stored before scrollToReveal is called.
                fragment.revealSheetGuid = guid;
                fragment.scrollToReveal();
            }
        }
    }
}
