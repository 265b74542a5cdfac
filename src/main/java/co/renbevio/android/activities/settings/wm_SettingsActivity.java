package co.renbevio.android.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.constraintlayout.helper.widget.a_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.SettingsAdapter2;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sync.ExecutorUtil;


import app.events.ConfigEvent;
import app.events.ExportEvent;

import app.theme.ThemeManager;
import org.greenrobot.eventbus.Subscribe;

/**
 * This activity handles settings configuration.
 */
public class wm_SettingsActivity extends BaseActivity {
    // Read by callers before launching a screen from the settings list; it carries no data.
    public static final int requestCode = 0;

    public SettingsAdapter2 adapter;
    public RecyclerView recyclerView;
    public long lastRefresh = 0;

    // Events buffered while the activity is stopped
    public final ArrayList<ConfigEvent> pendingEvents = new ArrayList<>();
    /**
     * Copy-on-write means iteration in flushUpdates works on a snapshot, so adding an event
     * mid-loop does not throw. pendingEvents above is a plain list.
     */
    public final CopyOnWriteArrayList<ExportEvent> pendingUpdates = new CopyOnWriteArrayList<>();

    /**
     * Returns the main toolbar title.
     */
    @Override
    public final String getTitleText() {
        return getResources().getString(R.string.settings);
    }

    /**
     * Returns the XML layout for this activity.
     */
    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_settings;
    }

    /**
     * Initializes view references and sets up the RecyclerView adapter.
     */
    @Override
    public final void initContent(Bundle savedInstanceState) {
        recyclerView = findViewById(R.id.settings_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SettingsAdapter2(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called after views are created. Forces the initial adapter sync.
     */
    @Override
    public final void onInitViews() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles UI synchronization when the activity becomes visible. Processes
     * pending updates and event queue.
     */
    @Override
    public final void onStartPrepare() {
        // Updates go before events, and each buffer is flushed on its own.
        flushUpdates();
        // One refresh covers every buffered event
        for (ConfigEvent ignored : pendingEvents) {
            adapter.notifyDataSetChanged();
            break;
        }
        // Cleared even when the list was empty and no refresh ran.
        pendingEvents.clear();
    }

    /**
     * Receives results from launched activities. Runs the logout handling when
     * the logout flag is returned.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request 501 that carry data are checked. A missing "logout" extra
        // counts as false.
        if (requestCode == 501 && data != null) {
            if (data.getBooleanExtra("logout", false)) {
                ExecutorUtil.runOnMain(new a_2(19, this));
            }
        }
    }

    /**
     * Buffers the event and refreshes right away unless the activity is stopped.
     */
    @Subscribe
    public void onEvent(ExportEvent event) {
        // Every update is buffered first, so one that arrives while stopped is applied later in
        // onStartPrepare.
        pendingUpdates.add(event);
        if (!stopped) flushUpdates();
    }

    /**
     * Handles the action bar back press. Finishes the activity to return to
     * the previous screen.
     *
     * @return True if the event was handled internally.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the theme colors to the background and refreshes the adapter.
     */
    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        recyclerView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    /**
     * Buffers configuration events and refreshes the settings list unless the
     * activity is stopped.
     */
    @Subscribe
    public void onEvent(ConfigEvent event) {
        // This follows the same buffer-then-flush pattern as onStartPrepare. A single refresh
        // covers every buffered event.
        pendingEvents.add(event);
        if (!stopped) {
            for (ConfigEvent ignored : pendingEvents) {
                adapter.notifyDataSetChanged();
                break;
            }
            // Cleared only when not stopped. While stopped, events keep piling up until
            // onStartPrepare.
            pendingEvents.clear();
        }
    }

    /**
     * Refreshes the list once if any buffered update needs it, then clears the buffer.
     */
    public final void flushUpdates() {
        // There is one refresh at most, however many updates match. Updates with none of the three
        // flags cause no refresh but are still dropped below.
        for (ExportEvent u : pendingUpdates) {
            if (u.subscriptionChanged || u.settingsChanged || u.accountChanged) {
                adapter.notifyDataSetChanged();break;
            }
        }
        // The buffer is cleared whether or not a refresh happened.
        pendingUpdates.clear();
    }
}
