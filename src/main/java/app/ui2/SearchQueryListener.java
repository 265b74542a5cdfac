/*
 * On every text change, stores the raw query on the fragment and queues a lowercased search of the
 * sheet store on a named background executor, with results going to SheetCallbacks mode 2.
 * Submitting returns false, so the SearchView's default submit handling still runs.
 */
package app.ui2;

import androidx.appcompat.widget.SearchView;

import app.editor2.SheetStore;
import app.sync.ExecutorUtil;
import app.ui.ActionRunnable;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final SheetFragment fragment;

    public SearchQueryListener(SheetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onQueryTextChange(String searchText) {
        SheetFragment f = this.fragment;
        f.searchText = searchText;
        String s = searchText.toLowerCase();
        SheetStore sheetStore = SheetStore.getInstance();
        SheetCallbacks callbacks = new SheetCallbacks(f, 2);
        ExecutorUtil.execute2("co.renbevio.android.sheet_thread", new ActionRunnable(sheetStore, s, callbacks, 20));
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String searchText) {
        return false;
    }
}
