/*
 * Shows the advanced display settings list and refreshes it in response to ExportEvent and
 * ConfigEvent posts. Each event type has its own buffer. onEvent appends to that buffer and
 * flushes at once unless the activity is stopped, and onStartPrepare flushes updates first and
 * config events second. Building the content also sets two SyncScheduler flags, fetchingGroups and
 * backupPaused, to true; nothing in this class sets them back.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.ShowSettingsAdapter;

import java.util.ArrayList;

import app.sync.SyncScheduler;


import app.events.ConfigEvent;
import app.events.ExportEvent;

import app.theme.ThemeManager;
import org.greenrobot.eventbus.Subscribe;

public class wm_ShowActivity extends BaseActivity {
    // Read by callers before launching this screen; it carries no data.
    public static final int requestCode = 0;


    public final ShowSettingsAdapter adapter = new ShowSettingsAdapter(this);
    public RecyclerView recyclerView;
    /**
     * Both buffers are emptied after every flush, so each holds only the events received since the
     * last flush.
     */
    public final ArrayList<ExportEvent> pendingUpdates = new ArrayList<>();
    public final ArrayList<ConfigEvent> pendingEvents = new ArrayList<>();

    @Override
    public final String getTitleText() {
        return getResources().getString(R.string.settings_adv);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_show;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        recyclerView = findViewById(R.id.show_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        SyncScheduler.getInstance().fetchingGroups = true;
        SyncScheduler.getInstance().backupPaused = true;
    }

    @Override
    public final void onStartPrepare() {
        flushUpdates();
        flushEvents();
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        pendingUpdates.add(event);
        // While the activity is stopped, the event only waits in pendingUpdates until
        // onStartPrepare.
        if (!stopped) flushUpdates();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        recyclerView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        if (adapter != null)
          adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Subscribe
    public void onEvent(ConfigEvent event) {
        pendingEvents.add(event);
        // ConfigEvent follows the same buffering rule: while the activity is stopped, the event
        // waits for onStartPrepare.
        if (!stopped) flushEvents();
    }

    public final void flushEvents() {
        for (ConfigEvent event : pendingEvents) {
            // Any of five flags qualifies, and the loop does not stop at a match, so two
            // qualifying events give two notifyDataSetChanged calls.
            if (event.readingSpeedChanged || event.footerChanged || event.creationDateChanged
                    || event.groupsChanged || event.showTagsChanged) {
                adapter.notifyDataSetChanged();
            }
        }
        // Events with none of the five flags set are dropped without a refresh.
        pendingEvents.clear();
    }

    public final void flushUpdates() {
        for (ExportEvent event : pendingUpdates) {
            // Again there is one refresh per event that has subscriptionChanged set.
            if (event.subscriptionChanged) adapter.notifyDataSetChanged();
        }
        pendingUpdates.clear();
    }
}
