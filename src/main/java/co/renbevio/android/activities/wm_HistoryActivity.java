/*
 * Lists the saved versions of one sheet and passes a chosen version back to whoever opened this
 * screen. onInitViews loads the versions from the database using the sheet GUID in the intent. It
 * then attaches a new adapter and shows the tip view only when the list is empty. When the preview
 * started with request code 1 returns OK, its "guid" extra is copied into this activity's result,
 * and the activity finishes.
 */
package co.renbevio.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.HistoryAdapter;
import app.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.sync.Database;

import app.theme.ThemeManager;

/**
 * List of the saved versions of a sheet, given by the
 * {@code "history_sheet_guid"} extra. A GUID returned by the preview
 * (request code 1) is passed back as this activity's result.
 */
public class wm_HistoryActivity extends BaseActivity {

    public RecyclerView                  historyList;
    /**
     * A raw list that starts empty and is replaced by the database result when a sheet GUID is
     * supplied.
     */
    public ArrayList                     versions;
    public HistoryAdapter              historyAdapter;
    public TextView                    tipView;
    /**
     * Formats to minute precision using the device's default locale.
     */
    public final SimpleDateFormat              dateFormat;
    /**
     * Read from the "readonly" extra, defaulting to false; it stays false without extras.
     */
    public boolean                             readOnly;

    { dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        versions = new ArrayList<>(); }

    @Override
    public final String getTitleText() {
        return getString(R.string.version_history);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_history;
    }

    @Override
    public final void initContent(final Bundle savedInstanceState) {
        historyList = findViewById(R.id.history_view);
        historyList.setHasFixedSize(true);
        final LinearLayoutManager listLayout = new LinearLayoutManager(this);
        historyList.setLayoutManager(listLayout);
        tipView = findViewById(R.id.tip_view);
    }

    @Override
    public final void onInitViews() {
        // Clearing first means an empty or missing GUID leaves an empty list, which shows the tip
        // view.
        versions.clear();
        final Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            final String sheetGuid = intent.getExtras().getString("history_sheet_guid");
            readOnly = intent.getExtras().getBoolean("readonly", false);
            if (!TextUtils.isEmpty(sheetGuid)) {
                versions = Database.getInstance().getHistoryList(sheetGuid);
            }
        }

        // A new adapter is made on every call, replacing any earlier one on the list.
        historyAdapter = new HistoryAdapter(this);
        historyList.setAdapter(historyAdapter);

        if (versions.isEmpty()) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes, cancelled results and null intents are ignored, and the activity
        // stays open.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1) && (intent != null)) {
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                // A result without extras also leaves this activity open and sets no result.
                return;
            }
            final String guid = extras.getString("guid");
            final Intent next = new Intent();
            final Bundle bundle = new Bundle();
            // Only the GUID is passed on; other extras from the preview are dropped.
            bundle.putString("guid", guid);
            next.putExtras(bundle);
            setResult(Activity.RESULT_OK, next);
            finish();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        historyList.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }
}
