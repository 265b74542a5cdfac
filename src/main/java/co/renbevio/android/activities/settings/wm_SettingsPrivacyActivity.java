/*
 * Shows the privacy settings list and refreshes it in response to ExportEvent posts. Each event is
 * appended to pendingUpdates. When the activity is not stopped it is flushed at once; otherwise
 * onStartPrepare flushes everything that piled up. A flush refreshes the adapter at most once,
 * however many events qualify, and then empties the buffer.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.PrivacyAdapter;

import java.util.concurrent.CopyOnWriteArrayList;


import app.events.ExportEvent;

import app.theme.ThemeManager;
import org.greenrobot.eventbus.Subscribe;

public class wm_SettingsPrivacyActivity extends BaseActivity {
    // Read by callers before launching a screen from the privacy list; it carries no data.
    public static final int requestCode = 0;

    public RecyclerView recyclerView;
    /**
     * Created in a field initializer with this, before onCreate runs; as a final field it is never
     * null once the object exists.
     */
    public final PrivacyAdapter adapter = new PrivacyAdapter(this);
    /**
     * A copy-on-write list lets flushUpdates iterate over a snapshot while onEvent appends.
     */
    public final CopyOnWriteArrayList<ExportEvent> pendingUpdates = new CopyOnWriteArrayList<>();

    @Override
    public final String getTitleText() {
        return getString(R.string.settings_privacy);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_settings_privacy;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        recyclerView = findViewById(R.id.privacy_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onStartPrepare() {
        flushUpdates();
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        pendingUpdates.add(event);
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
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    public final void flushUpdates() {
        // Example: with three buffered events where only the second has accountChanged set, the
        // adapter refreshes once at the second event and the loop then stops.
        for (ExportEvent u : pendingUpdates) {
            // This screen reacts to lockPasswordSet where the general settings screen reacts to
            // settingsChanged.
            if (u.subscriptionChanged || u.lockPasswordSet || u.accountChanged) {
                adapter.notifyDataSetChanged();break;
            }
        }
        // Events that matched no flag are dropped here as well, so no event is examined twice.
        pendingUpdates.clear();
    }
}
