/*
 * Hosts the account-deletion screen: a list filled by DeleteAccountAdapter and a loading spinner,
 * both recolored from the current theme. initContent sets only the layout manager. The items list
 * and the adapter are created later in onInitViews, and refreshChrome skips the row refresh while
 * the adapter is still null.
 */
package co.renbevio.android.activities.settings;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.DeleteAccountAdapter;

import java.util.ArrayList;

import app.theme.ThemeManager;

public class wm_AccountDeleteActivity extends BaseActivity {
    public static final int NONE = 0;
    public RecyclerView deleteView;
    public ProgressBar loadingView;
    public DeleteAccountAdapter adapter;
    public ArrayList<String> items;
    @Override
    public final String getTitleText() {
        return getString(R.string.delete_account);
    }
    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_delete_account;
    }
    @Override
    public final void initContent(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.loading_view);
        deleteView = findViewById(R.id.delete_view);
        deleteView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        deleteView.setLayoutManager(layoutManager);
    }
    @Override
    public final void onInitViews() {
        // Rebuilt on each call with three identical "0" entries, before the adapter is created and
        // attached.
        items = new ArrayList<>();
        items.add("0");
        items.add("0");
        items.add("0");
        adapter = new DeleteAccountAdapter(this);
        deleteView.setAdapter(adapter);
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
        // Returns true, as the other account settings screens here do.
        return true;
    }
    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        deleteView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        // Assumes initContent has already assigned deleteView and loadingView; only the adapter is
        // guarded against null.
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
