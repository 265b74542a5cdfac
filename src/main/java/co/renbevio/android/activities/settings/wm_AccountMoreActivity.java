/*
 * Shows a list of further account options through AccountMoreAdapter. Up closes the screen, and
 * the list background follows the theme. Unlike the delete screen, the adapter is created and
 * attached directly in initContent.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.AccountMoreAdapter;

import app.theme.ThemeManager;

public class wm_AccountMoreActivity extends BaseActivity {
    public static final int NONE = 0;
    public AccountMoreAdapter adapter;
    public RecyclerView moreView;
    @Override
    public final String getTitleText() {
        return getString(R.string.more);
    }
    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_more;
    }
    @Override
    public final void initContent(Bundle savedInstanceState) {
        moreView = findViewById(R.id.more_view);
        moreView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        moreView.setLayoutManager(layoutManager);
        adapter = new AccountMoreAdapter(this);
        moreView.setAdapter(adapter);
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public final boolean isAccountScreen() {
        return true;
    }
    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        moreView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        // The null check matters only if refreshChrome runs before initContent has assigned the
        // adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
