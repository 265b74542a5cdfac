/*
 * Lists the sheet shortcut entries from SheetShortcuts, with a text view for the empty state.
 * reload runs from onInitViews and again on every onResume. Each run hides the empty text, numbers
 * the request through requestId and posts an ExportRunnable to the main thread. That runnable
 * carries an ItemKey callback holding this activity and the request number.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.ItemKey;
import app.settings.adapters.ShortcutsAdapter;

import app.sync.ExportRunnable;
import app.sync.SheetShortcuts;
import app.sync.ExecutorUtil;

import app.theme.ThemeManager;

public class wm_SheetShortcutsActivity extends BaseActivity {
    public ShortcutsAdapter adapter;
    public RecyclerView recyclerView;
    public TextView emptyView;
    /**
     * Starts at 0, so the first reload uses 1; the counter only ever grows.
     */
    public long requestId = 0;

    @Override
    public final String getTitleText() {
        return getResources().getString(R.string.settings_sheet_quick_menu);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_sheet_shortcuts;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        recyclerView = findViewById(R.id.sheet_shortcuts_list);
        emptyView = findViewById(R.id.sheet_shortcuts_empty);
        emptyView.setText(R.string.sheet_quick_menu_empty);
        adapter = new ShortcutsAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onInitViews() {
        reload();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the list is requested again each time, not
        // only on first display.
        reload();
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        // The root view is looked up by id on each call instead of being kept in a field.
        findViewById(R.id.sheet_shortcuts_root).setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        emptyView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        // emptyView and adapter are used without null checks, so initContent must have run first.
        adapter.notifyDataSetChanged();
    }

    public final void reload() {
        // Each reload gets a new id that is handed to the result callback
        final long id = ++requestId;
        // Nothing in this class makes emptyView visible again; it is hidden at the start of every
        // reload.
        emptyView.setVisibility(View.GONE);
        SheetShortcuts shortcuts = SheetShortcuts.getInstance();
        ItemKey callback = new ItemKey(this, id, 0);
        ExecutorUtil.runOnMain(new ExportRunnable(1, shortcuts, callback));
    }
}
