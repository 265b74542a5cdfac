/*
 * Shows the general text-style settings list and can open a preview screen for a chosen style.
 * ConfigEvent posts are buffered in pendingEvents and flushed at once unless the activity is
 * stopped, in which case onStartPrepare flushes them. The list is also refreshed unconditionally
 * on every onResume and on every theme refresh. openPreview passes a title and a type to
 * wm_StylePreviewActivity through extras.
 */
package co.renbevio.android.activities.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.SettingsAdapter;

import java.util.ArrayList;


import app.events.ConfigEvent;

import app.theme.ThemeManager;
import org.greenrobot.eventbus.Subscribe;

public class wm_StyleActivity extends BaseActivity {
    // Read by callers before launching a screen from the style list; it carries no data.
    public static final int requestCode = 0;

    public SettingsAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Emptied after every flush, so it holds only the events received since the last flush.
     */
    public final ArrayList<ConfigEvent> pendingEvents = new ArrayList<>();

    @Override
    public final String getTitleText() {
        return getString(R.string.settings_general);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_style;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        recyclerView = findViewById(R.id.style_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SettingsAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onStartPrepare() {
        flushEvents();
    }

    @Subscribe
    public void onEvent(ConfigEvent event) {
        pendingEvents.add(event);
        // While the activity is stopped, the event waits in pendingEvents for onStartPrepare.
        if (!stopped) flushEvents();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This refresh runs on each resume whether or not events are pending, so the list is
        // redrawn even when no ConfigEvent arrived.
        if (adapter != null)
          adapter.notifyDataSetChanged();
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

    /**
     * A fresh Bundle is built on each call, so no extras carry over from one launch to the next.
     */
    public final void openPreview(int type, String title) {
        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putInt("type", type);
        launchActivityWithExtras(this, wm_StylePreviewActivity.class, extras, 0);
    }

    public final void flushEvents() {
        // Only the first buffered event is checked
        for (ConfigEvent event : pendingEvents) {
            // Nine flags qualify: line height, paragraph spacing, indent, the three heading sizes,
            // font, font size and table font size. If the first event has none of them set, no
            // refresh happens, even when a later buffered event does.
            if (event.lineHeightChanged || event.paragraphSpacingChanged || event.indentChanged
                    || event.heading3SizeChanged || event.heading2SizeChanged ||
                    event.heading1SizeChanged || event.fontChanged || event.fontSizeChanged || event.tableFontSizeChanged) {
                adapter.notifyDataSetChanged();
            }
            break;
        }
        pendingEvents.clear();
    }
}
