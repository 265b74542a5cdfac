/*
 * Hosts the privacy settings list and keeps its rows in step with account and lock password
 * changes. ExportEvent objects arrive through the event bus subscriber and are queued in events.
 * refreshEvents then drains the queue, refreshing the whole adapter for events flagged
 * accountChanged or lockPasswordSet. While the fragment is stopped, events only pile up, and the
 * queue is handled when onVisible runs.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.ExportEvent;
import app.ui.ScreenEnumUtil;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import org.greenrobot.eventbus.Subscribe;

public class PrivacySettingsFragment extends BaseFragment {
    public ImageView backButton;
    public final PrivacyAdapter adapter = new PrivacyAdapter(this);
    /**
     * Events not yet applied; the list is emptied at the end of every refreshEvents call.
     */
    public final ArrayList<ExportEvent> events = new ArrayList<>();
    public TextView titleView;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_settings_privacy;
    }

    @Override
    public final void initViews(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.privacy_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(this.adapter);
        this.titleView = (TextView) view.findViewById(R.id.title_view);
        ImageView imageView = (ImageView) view.findViewById(R.id.back_btn);
        this.backButton = imageView;
        imageView.setOnClickListener(new ActionClickListener(3, this));
    }

    @Override
    public final void onVisible() {
        refreshEvents();
    }

    @Subscribe
    public void onEvent(ExportEvent exportEvent) {
        this.events.add(exportEvent);
        // A stopped fragment keeps the event queued instead of touching its views; onVisible
        // applies it later.
        if (this.stopped) {
            return;
        }
        refreshEvents();
    }

    @Override
    public final void applyTheme() {
        TextView textView = this.titleView;
        if (textView != null) {
            // The views may not exist yet when the theme is applied, so each one is null-checked.
            textView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
        }
        ImageView imageView = this.backButton;
        if (imageView != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, imageView);
        }
    }

    public final void refreshEvents() {
        // notifyDataSetChanged can run once per matching event; events with neither flag are
        // dropped without effect.
        Iterator<ExportEvent> it = this.events.iterator();
        while (it.hasNext()) {
            ExportEvent next = it.next();
            if (next.accountChanged) {
                this.adapter.notifyDataSetChanged();
            } else if (next.lockPasswordSet) {
                this.adapter.notifyDataSetChanged();
            }
        }
        // Clearing after the loop rather than removing each item avoids changing the list while it
        // is being iterated.
        this.events.clear();
    }
}
