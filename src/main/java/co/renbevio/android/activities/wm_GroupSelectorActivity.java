/*
 * Shows the visible groups in a linear list so one can be picked as a folder. The "move_sheet" and
 * "file_uri" extras are read into fields, and the groups are loaded once at startup. GroupEvents
 * arrive through the event bus and are queued in pendingEvents. The queue is drained at once
 * unless the inherited stopped flag is set, in which case onStartPrepare drains it later. However
 * many events are queued, each drain starts one reload and then clears the queue.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.i_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;
import app.ui.GroupSelectorAdapter;

import java.util.ArrayList;


import app.events.GroupEvent;

import app.editor2.GroupManager;

import app.theme.ThemeManager;
import org.greenrobot.eventbus.Subscribe;

/**
 * Folder picker. Reads the {@code "move_sheet"} and {@code "file_uri"}
 * extras and reloads the group list whenever a group event arrives.
 */
public class wm_GroupSelectorActivity extends BaseActivity {

    public static final int NO_REQUEST = 0;

    public RecyclerView       groupList;
    /**
     * Created in the instance initializer, so it exists before initContent attaches it to the
     * list.
     */
    public final GroupSelectorAdapter groupAdapter;
    /**
     * Holds events received while stopped; only whether it is non-empty matters, because the
     * events themselves are never read.
     */
    public final ArrayList<GroupEvent>          pendingEvents = new ArrayList<>();

    /**
     * Defaults to false, and fileUri to null, when the intent has no extras.
     */
    public boolean  moveSheet;
    public String fileUri;

    { groupAdapter = new GroupSelectorAdapter(this); }

    @Override
    public final String getTitleText() {
        return getString(R.string.select_a_folder);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_group_list;
    }

    @Override
    public final void initContent(final Bundle savedInstanceState) {
        groupList = findViewById(R.id.group_list_view);
        groupList.setHasFixedSize(true);
        final LinearLayoutManager listLayout = new LinearLayoutManager(this);
        groupList.setLayoutManager(listLayout);
        groupList.setAdapter(groupAdapter);
    }

    @Override
    public final void onInitViews() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            moveSheet = extras.getBoolean("move_sheet");
            fileUri = extras.getString("file_uri");
        }
        requestGroups();
    }

    @Override
    public final void onStartPrepare() {
        // The loop body runs at most once, so three queued events still trigger a single
        // requestGroups call.
        for (final GroupEvent event : pendingEvents) {
            requestGroups();
            break;
        }
        // Clearing after the reload keeps the same events from triggering another reload on the
        // next start.
        pendingEvents.clear();
    }

    /** Reloads the groups at once, or queues the event while the activity is stopped. */
    @Subscribe
    public void onEvent(final GroupEvent e) {
        pendingEvents.add(e);
        // The event is added before this check, so an event that arrives while stopped stays
        // queued until onStartPrepare.
        if (!stopped) {
            for (final GroupEvent pending : pendingEvents) {
                requestGroups();
                break;
            }
            pendingEvents.clear();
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
        if (groupList != null) {
            groupList.setBackgroundColor(ThemeManager.getInstance().theme.listBackgroundColor());
        }
        if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    public final void requestGroups() {
        // Loads through the shared GroupManager, and the callback object receives the adapter that
        // the list shows.
        GroupManager.getInstance().buildVisibleList(new i_2(10, groupAdapter));
    }

}
