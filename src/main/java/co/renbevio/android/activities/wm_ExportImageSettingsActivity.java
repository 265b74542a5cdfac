/*
 * Lists export image settings through ExportSettingsAdapter and refreshes the list when
 * subscription or display config changes. ExportEvent and ConfigEvent objects from the event bus
 * are queued separately. Each one is processed at once while the activity is not stopped, and
 * otherwise onStartPrepare drains both queues. Processing refreshes the whole adapter for each
 * event whose flags matter, then clears that queue.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.events.ConfigEvent;
import app.events.ExportEvent;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.ExportSettingsAdapter;


import java.util.ArrayList;
import org.greenrobot.eventbus.Subscribe;

public class wm_ExportImageSettingsActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    public RecyclerView recyclerView;
    /**
     * Created when the activity is constructed, so it already exists when initContent attaches it
     * to the list.
     */
    public final ExportSettingsAdapter settingsAdapter = new ExportSettingsAdapter(this);

    @Override
    public final String getTitleText() {
        return this.getString(R.string.setting_export_to_img);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_export_image_settings;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        this.recyclerView = findViewById(R.id.export_settings_view);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(mLayoutManager);
        this.recyclerView.setAdapter(this.settingsAdapter);
    }

    /**
     * Events received while the activity is stopped wait in these lists until onStartPrepare.
     */
    public final ArrayList pendingEvents = new ArrayList();
    public final ArrayList pendingChangeEvents = new ArrayList();

    @Override
    public final void onStartPrepare() {
        this.processEvents();
        this.processChangeEvents();
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        this.pendingEvents.add(event);
        if (!this.stopped) {
            this.processEvents();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();

        this.recyclerView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());

        if (this.settingsAdapter != null) {
            this.settingsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    /**
     * Each ConfigEvent with any of the five flags set triggers a full refresh, so a batch of three
     * matching events refreshes three times. The queue is cleared afterwards whether or not any
     * event matched.
     */
    public final void processChangeEvents() {
        ArrayList events = this.pendingChangeEvents;
        int size = events.size();

        for(int index = 0; index < size; ++index) {
            ConfigEvent event = (ConfigEvent)events.get(index);
            if (event.avatarChanged || event.fontChanged || event.lineHeightChanged || event.paragraphSpacingChanged || event.fontSizeChanged) {
                this.settingsAdapter.notifyDataSetChanged();
            }
        }

        this.pendingChangeEvents.clear();
    }

    /**
     * Only subscriptionChanged leads to a refresh; every queued event is dropped when the queue is
     * cleared.
     */
    public final void processEvents() {
        ArrayList events = this.pendingEvents;
        int size = events.size();

        for(int index = 0; index < size; ++index) {
            ExportEvent event = (ExportEvent)events.get(index);
            if (event.subscriptionChanged) {
                this.settingsAdapter.notifyDataSetChanged();
            }
        }

        this.pendingEvents.clear();
    }

    @Subscribe
    public void onEvent(ConfigEvent event) {
        this.pendingChangeEvents.add(event);
        if (!this.stopped) {
            this.processChangeEvents();
        }
    }

}
