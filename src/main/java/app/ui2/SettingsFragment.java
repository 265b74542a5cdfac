/*
 * Shows the tablet settings menu as a fixed-size RecyclerView list and opens each detail page in
 * the host activity's content pane. Configuration and export events arrive through EventBus and
 * are queued; when the fragment is not stopped they are handled at once, otherwise onVisible
 * drains both queues. Every refresh is a full notifyDataSetChanged on the adapter, which exists
 * only after initViews. Each static show method looks up a page fragment by its tag and either
 * shows it or replaces the pane with a new one pushed on the back stack.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import app.theme.ThemeManager;


import app.events.ConfigEvent;
import app.events.ExportEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import org.greenrobot.eventbus.Subscribe;

public class SettingsFragment extends BaseFragment {

    /**
     * Null until initViews runs, which is why every refresh path checks it first.
     */
    public SettingsAdapter adapter;
    public long last_update = 0L;

    public TextView titleView;

    /**
     * Config events received while stopped; however many collect, they lead to a single refresh.
     */
    public final ArrayList<ConfigEvent> pending = new ArrayList<>();
    /**
     * Export events waiting for flushPendingRefresh; its iterator walks a snapshot, so adds during
     * the loop do not throw.
     */
    public final CopyOnWriteArrayList<ExportEvent> pendingRefresh = new CopyOnWriteArrayList<>();

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_settings;
    }

    @Override
    public final void initViews(View root) {
        titleView = root.findViewById(R.id.title_view);

        RecyclerView recyclerView = root.findViewById(R.id.settings_view);
        // The list's size does not depend on its contents, letting RecyclerView skip a relayout
        // when items change.
        recyclerView.setHasFixedSize(true);

        // requireContext throws if the fragment is not attached when its views are built.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new SettingsAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void setupViews() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the general page in the content pane. If a fragment with that tag is added, it is only
     * shown. Otherwise a new one replaces the pane and is pushed on the back stack under the same
     * tag, so Back pops it. The host must be wm_Tablet_SettingsActivity or the cast throws.
     */
    public static void showGeneralSettings(SettingsFragment fragment) {
        if (!fragment.isAdded()) return;
        
        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
        activity.dataFragment = (StyleFragment) activity.fragmentManager
                .findFragmentByTag(activity.getString(R.string.settings_general));

        // A fragment found under the tag but no longer added is dropped in favour of a fresh one.
        if (activity.dataFragment == null || !activity.dataFragment.isAdded()) {
            activity.dataFragment = new StyleFragment();
            activity.fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin,
                    R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin,
                            R.anim.wm_tablet_anim_rightout)
                    .replace(R.id.content_layout, activity.dataFragment, activity.getString(R.string.settings_general))
                    .addToBackStack(activity.getString(R.string.settings_general))
                    .commit();
        } else {
            // Unlike the replace path, showing an already added fragment adds no back stack entry.
            activity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .show(activity.dataFragment)
                    .commit();
        }
    }

    /**
     * Same flow as the general page, for the account tag and AccountFragment, stored in the
     * activity's listFragment.
     */
    public static void showAccountSettings(SettingsFragment fragment) {
        if (!fragment.isAdded()) return;

        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
        // A fragment of another type registered under this tag makes the cast throw
        // ClassCastException.
        activity.listFragment = (AccountFragment) activity.fragmentManager
                .findFragmentByTag(activity.getString(R.string.settings_account));

        if (activity.listFragment == null || !activity.listFragment.isAdded()) {
            activity.listFragment = new AccountFragment();
            activity.fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin,
                            R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin,
                            R.anim.wm_tablet_anim_rightout)
                    .replace(R.id.content_layout, activity.listFragment, activity.getString(R.string.settings_account))
                    .addToBackStack(activity.getString(R.string.settings_account))
                    .commit();
        } else {
            activity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .show(activity.listFragment)
                    .commit();
        }
    }

    /**
     * Same flow for the privacy tag, keeping PrivacySettingsFragment in the activity's
     * sheetsFragment field.
     */
    public static void showPrivacySettings(SettingsFragment fragment) {
        if (!fragment.isAdded()) return;

        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
        activity.sheetsFragment = (PrivacySettingsFragment) activity.fragmentManager
                .findFragmentByTag(activity.getString(R.string.settings_privacy));

        if (activity.sheetsFragment == null || !activity.sheetsFragment.isAdded()) {
            activity.sheetsFragment = new PrivacySettingsFragment();
            activity.fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin,
                            R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin,
                            R.anim.wm_tablet_anim_rightout)
                    .replace(R.id.content_layout, activity.sheetsFragment, activity.getString(R.string.settings_privacy))
                    .addToBackStack(activity.getString(R.string.settings_privacy))
                    .commit();
        } else {
            activity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .show(activity.sheetsFragment)
                    .commit();
        }
    }

    /**
     * Same flow for the advanced tag, keeping ShowFragment in the activity's backupFragment field.
     */
    public static void showAdvancedSettings(SettingsFragment fragment) {
        if (!fragment.isAdded()) return;

        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
        activity.backupFragment = (ShowFragment) activity.fragmentManager
                .findFragmentByTag(activity.getString(R.string.settings_adv));

        if (activity.backupFragment == null || !activity.backupFragment.isAdded()) {
            activity.backupFragment = new ShowFragment();
            activity.fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin,
                            R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin,
                            R.anim.wm_tablet_anim_rightout)
                    .replace(R.id.content_layout, activity.backupFragment, activity.getString(R.string.settings_adv))
                    .addToBackStack(activity.getString(R.string.settings_adv))
                    .commit();
        } else {
            activity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .show(activity.backupFragment)
                    .commit();
        }
    }

    @Override
    public final void applyTheme() {
        // titleView is still null before initViews, so a theme change before then skips the title.
        if (titleView != null) titleView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());

        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public final void onVisible() {
        // Export events are drained first, then config events.
        flushPendingRefresh();
        // one refresh covers all pending config events
        for (ConfigEvent event : pending) {
            if (adapter != null) adapter.notifyDataSetChanged();
            break;
        }
        // Worked case: three queued config events give one notifyDataSetChanged; an empty queue
        // gives none.
        pending.clear();
    }

    @Subscribe
    public void onEvent(ConfigEvent event) {
        // Queued before the stopped check, so a stopped fragment keeps the event for onVisible.
        pending.add(event);
        if (!stopped) {
            // The loop body runs at most once and only when the queue is non-empty, which always
            // holds here since an event was just added.
            for (ConfigEvent ignored : pending) {
                if (adapter != null) adapter.notifyDataSetChanged();
                break;
            }
            pending.clear();
        }
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        // Export events follow the same queue-then-flush rule as config events.
        pendingRefresh.add(event);
        if (!stopped) {
            flushPendingRefresh();
        }
    }

    /**
     * Refreshes only for subscription or account changes. Other account events are
     * cleared without a refresh.
     */
    public final void flushPendingRefresh() {
        for (ExportEvent event : pendingRefresh) {
            // Each qualifying event refreshes on its own: two account events mean two refreshes,
            // while one event with both flags set means only one.
            if (event.subscriptionChanged) {
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (event.accountChanged) {
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        // Clears every queued event, including those with neither flag that caused no refresh.
        pendingRefresh.clear();
    }
}
