/*
 * Finishes an asynchronous sheet lookup for a SheetFragment and opens the sheet only while the
 * request is still current. Each callback carries the fragment's loadToken and query from when the
 * request was made, and results are dropped once either no longer matches or the fragment is
 * detached.
 */
package app.ui2;

import android.text.TextUtils;

import app.editor2.ActionCallback;
import app.editor2.ResultCallback;
import app.editor2.Sheet;
import app.editor2.SheetStore;

public final class FragmentRequestCallback implements ResultCallback, ActionCallback {

    public final long sequence;
    public final String expectedValue;
    public final String cacheKey;
    public final SheetFragment fragment;
    public final int mode;

    public FragmentRequestCallback(SheetFragment fragment, long seq, String expected, String key, int mode) {
        this.fragment = fragment;
        this.sequence = seq;
        this.expectedValue = expected;
        this.cacheKey = key;
        this.mode = mode;
    }

    @Override
    public void onDone() {
        SheetFragment localSheetFragment = this.fragment;
        // A stale callback returns before loading is cleared, so only the latest request ends the
        // loading state, and it does so even when the fragment has been detached.
        if (this.sequence != localSheetFragment.loadToken) return;
        localSheetFragment.loading = false;
        if (!localSheetFragment.isAdded()) return;
        if (!TextUtils.equals(this.expectedValue, localSheetFragment.currentQuery)) return;
        SheetStore localSheetStore = SheetStore.getInstance();
        String str = this.cacheKey;
        Sheet localSheet = localSheetStore.findSheet(str);
        int mode = this.mode;
        // If the sheet is missing, it is requested with a copy of this callback, whose onResult
        // then opens it.
        if (localSheet == null) {
            SheetStore.getInstance().requestSheet(str, new FragmentRequestCallback(localSheetFragment, this.sequence, this.expectedValue, this.cacheKey, mode));
            return;
        }
        SheetListAdapter localSheetListAdapter = localSheetFragment.adapter;
        if (localSheetListAdapter != null) {
            localSheetListAdapter.refresh();
        }
        localSheetFragment.scrollToCurrent();
        SheetStore.getInstance().indexOfSheet(str);
        localSheetFragment.openSheet(mode, str, true);
    }

    @Override
    public void onResult(Sheet sheet) {
        SheetFragment localSheetFragment = this.fragment;
        if (this.sequence != localSheetFragment.loadToken) return;
        // Unlike onDone, this leaves loading as it is and ignores a null result.
        if (sheet == null) return;
        if (!localSheetFragment.isAdded()) return;
        if (TextUtils.equals(this.expectedValue, localSheetFragment.currentQuery)) {
            String str = this.cacheKey;
            SheetStore.getInstance().indexOfSheet(str);
            localSheetFragment.openSheet(this.mode, str, true);
        }
    }
}
