/*
 * Runs when a sheet action completes and refreshes the sheet list UI. It updates the menu button
 * and the list adapter and resets the scheduler's last metadata sync time to zero. When asked to
 * refresh, it also re-activates the open sheet if that sheet is the one affected. Every value of
 * kind runs the same steps, so kind does not change the outcome.
 */
package app.ui2;

import android.text.TextUtils;

import app.editor2.ActionCallback;
import app.sync.DownloadState;
import app.sync.SyncScheduler;

public final class ClearSheetTask implements ActionCallback {
    public final SheetFragment fragment;
    /**
     * When false, onDone never re-activates a sheet, whatever guid and name hold.
     */
    public final boolean refresh;
    public final String guid;
    public final String name;

    public ClearSheetTask(SheetFragment fragment, boolean refresh, String guid, String name, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.refresh = refresh;
        this.guid = guid;
        this.name = name;
    }

    public final int kind;

    @Override
    public void onDone() {
        switch (this.kind) {
            case 0:
                SheetFragment fragment = this.fragment;
                boolean shouldRefresh = this.refresh;
                String targetGuid = this.guid;
                String targetName = this.name;
                fragment.updateMenuButton();
                SheetListAdapter adapter = fragment.adapter;
                // adapter is null until the list exists; the menu button and lastMetadataSyncTime are
                // still updated either way.
                if (adapter != null) {
                    adapter.refresh();
                }
                // This is written through the scheduler singleton, so every reader of
                // lastMetadataSyncTime sees zero once this task completes.
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                // Re-activation needs three matches: refresh must be set, guid must equal the
                // fragment's currentQuery, and name must equal DownloadState's current sheet.
                // TextUtils.equals counts two nulls as equal, so with guid "g" and currentQuery
                // "g", a null name still matches when no current sheet is set.
                if (shouldRefresh && TextUtils.equals(targetGuid, fragment.currentQuery)) {
                    DownloadState state = DownloadState.getInstance();
                    if (TextUtils.equals(targetName, state.getCurrentSheet())) {
                        fragment.activateSheet(1, null, false);
                    }
                }
                break;
            case 1:
                SheetFragment fragment2 = this.fragment;
                boolean shouldRefresh2 = this.refresh;
                String targetGuid2 = this.guid;
                String targetName2 = this.name;
                fragment2.updateMenuButton();
                SheetListAdapter adapter2 = fragment2.adapter;
                if (adapter2 != null) {
                    adapter2.refresh();
                }
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                if (shouldRefresh2 && TextUtils.equals(targetGuid2, fragment2.currentQuery)) {
                    DownloadState state2 = DownloadState.getInstance();
                    if (TextUtils.equals(targetName2, state2.getCurrentSheet())) {
                        fragment2.activateSheet(1, null, false);
                    }
                }
                break;
            // The default case catches every kind other than 0 and 1 and repeats the same steps.
            default:
                SheetFragment fragment3 = this.fragment;
                boolean shouldRefresh3 = this.refresh;
                String targetGuid3 = this.guid;
                String targetName3 = this.name;
                fragment3.updateMenuButton();
                SheetListAdapter adapter3 = fragment3.adapter;
                if (adapter3 != null) {
                    adapter3.refresh();
                }
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                if (shouldRefresh3 && TextUtils.equals(targetGuid3, fragment3.currentQuery)) {
                    DownloadState state3 = DownloadState.getInstance();
                    if (TextUtils.equals(targetName3, state3.getCurrentSheet())) {
                        fragment3.activateSheet(1, null, false);
                    }
                }
                break;
        }
    }
}
