/*
 * Search box listener: each text change lowercases the query and queues a search of SheetStore on
 * the sheet-thread executor, with a callback bound to the activity's list fragment. It returns
 * true so the change counts as handled. Submit returns false, so SearchView keeps its default
 * submit behaviour.
 */
package app.ui;

import androidx.appcompat.widget.SearchView;

import app.editor2.SheetStore;
import app.sync.ExecutorUtil;
import co.renbevio.android.activities.wm_SearchActivity;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final wm_SearchActivity activity;

    public SearchQueryListener(wm_SearchActivity wm_searchactivity) {
        this.activity = wm_searchactivity;
    }

    @Override
    public final boolean onQueryTextChange(String str) {
        // toLowerCase() without arguments uses the default locale.
        String lowerCase = str.toLowerCase();
        SheetListFragment sheetListFragment = this.activity.listFragment;
        SheetStore instance = SheetStore.getInstance();
        SheetViewCallback resultHandler = new SheetViewCallback(sheetListFragment, 0);
        ExecutorUtil.execute2("co.renbevio.android.sheet_thread", new ActionRunnable(instance, lowerCase, resultHandler, 20));
        return true;
    }

    @Override
    public final boolean onQueryTextSubmit(String str) {
        return false;
    }
}
