/*
 * Settings page that shows a list driven by SettingsAdapter2. It subscribes to export and config
 * events and queues each kind in its own list, handling the queue at once unless the fragment is
 * stopped. onVisible drains both queues, so events that arrive while stopped take effect when the
 * page returns. Draining notifies the adapter when an export event reports a subscription change
 * or a config event reports any of the listed setting changes, then clears the queue.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.ConfigEvent;
import app.events.ExportEvent;
import app.sync.SyncScheduler;
import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;
import co.renbevio.android.R;

import java.util.ArrayList;
import org.greenrobot.eventbus.Subscribe;

public class ShowFragment extends BaseFragment {
    public ImageView backButton;
    public TextView titleView;
    public final SettingsAdapter2 adapter = new SettingsAdapter2(this);
    public final ArrayList pendingStatusEvents = new ArrayList();
    public final ArrayList pendingSheetEvents = new ArrayList();

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_show;
    }

    @Override
    public final void initViews(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.show_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(this.adapter);
        this.titleView = (TextView) view.findViewById(R.id.title_view);
        ImageView imageView = (ImageView) view.findViewById(R.id.back_btn);
        this.backButton = imageView;
        imageView.setOnClickListener(new ActionClickListener(5, this));
        // Building the views sets both shared scheduler flags to true each time the view is
        // created.
        SyncScheduler.getInstance().fetchingGroups = true;
        SyncScheduler.getInstance().backupPaused = true;
    }

    @Override
    public final void onVisible() {
        flushStatusEvents();
        flushCardEvents();
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        this.pendingStatusEvents.add(event);
        // While stopped, the event stays queued until onVisible drains it.
        if (!this.stopped) {
            flushStatusEvents();
        }
    }

    @Override
    public final void applyTheme() {
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
        }
        ImageView imageView = this.backButton;
        if (imageView != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, imageView);
        }
        // The whole list is rebound so that rows pick up the new theme colours.
        this.adapter.notifyDataSetChanged();
    }

    public final void flushCardEvents() {
        ArrayList arrayList = this.pendingSheetEvents;
        int size = arrayList.size();
        int i = 0;
        // The size is read once and the list is cleared after the loop, so each queued event is
        // handled once.
        while (i < size) {
            Object next = arrayList.get(i);
            i++;
            ConfigEvent configEvent = (ConfigEvent) next;
            // Any one flag is enough. Several matching events cause one notify each.
            if (configEvent.launchFolderChanged || configEvent.imageTypeChanged || configEvent.imageSizeChanged || configEvent.readingSpeedChanged || configEvent.footerChanged || configEvent.creationDateChanged || configEvent.groupsChanged || configEvent.showTagsChanged) {
                this.adapter.notifyDataSetChanged();
            }
        }
        arrayList.clear();
    }

    public final void flushStatusEvents() {
        ArrayList arrayList = this.pendingStatusEvents;
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object next = arrayList.get(i);
            i++;
            if (((ExportEvent) next).subscriptionChanged) {
                this.adapter.notifyDataSetChanged();
            }
        }
        arrayList.clear();
    }

    @Subscribe
    public void onEvent(ConfigEvent event) {
        this.pendingSheetEvents.add(event);
        if (!this.stopped) {
            flushCardEvents();
        }
    }
}
