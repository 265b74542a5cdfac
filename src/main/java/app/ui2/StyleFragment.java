/*
 * Style settings page: a RecyclerView backed by SettingsAdapter3 lists the options, and
 * openSubSettings opens a StylePreviewFragment for one of them in the settings activity's content
 * area. ConfigEvents from EventBus are queued in pendingUpdates and flushed at once unless the
 * fragment is stopped, or else when it next becomes visible. A flush refreshes the adapter when
 * the first queued event reports a font, size, spacing or indent change. The adapter is also
 * refreshed on resume and when the theme is applied.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events.ConfigEvent;
import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;
import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import org.greenrobot.eventbus.Subscribe;
import androidx.fragment.app.FragmentTransaction;

/* ======================================================
 * STYLE FRAGMENT
 * ====================================================== */
public class StyleFragment extends BaseFragment {

    public TextView titleView;
    public ImageView backButton;
    public SettingsAdapter3 adapter;
    /**
     * Queued config events; every flush empties the list, whether or not a refresh happened.
     */
    public final ArrayList<ConfigEvent> pendingUpdates = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.wm_tablet_fragment_style;
    }

    @Override
    public void initViews(View rootView) {
        RecyclerView styleView = rootView.findViewById(R.id.style_view);
        styleView.setHasFixedSize(true);
        styleView.setLayoutManager(new LinearLayoutManager(requireContext()));

        titleView = rootView.findViewById(R.id.title_view);
        backButton = rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new ActionClickListener(8, this));

        adapter = new SettingsAdapter3(this);
        styleView.setAdapter(adapter);
    }

    public final void openSubSettings(int type, String title) {
        // Returns early when detached. The first call for a title creates the preview, replaces
        // the content area with slide animations and pushes the back stack under that title. A
        // later call with the same title finds it by tag and only shows it. Either way the
        // activity's accountFragment points at the page.
        if (!isAdded()) return;

        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putInt("type", type);
        wm_Tablet_SettingsActivity activity = (wm_Tablet_SettingsActivity) requireActivity();
        // The title doubles as the fragment tag, so an already open page is shown again
        String tag = arguments.getString("title");
        activity.accountFragment = (StylePreviewFragment) activity.fragmentManager.findFragmentByTag(tag);
        if (activity.accountFragment == null) {
            StylePreviewFragment detailFragment = new StylePreviewFragment();
            detailFragment.setArguments(arguments);
            activity.accountFragment = detailFragment;
            activity.fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout,
                            R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                    .replace(R.id.content_layout, activity.accountFragment, tag).addToBackStack(tag).commit();
            return;
        }
        activity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(activity.accountFragment).commit();
    }

    @Override
    public final void onVisible() {
        // Applies events that were queued while the fragment was stopped.
        flushPendingUpdates();
    }

    @Subscribe
    public void onEvent(ConfigEvent event) {
        // The event is queued before the stopped check, so a stopped fragment keeps it until
        // onVisible flushes.
        pendingUpdates.add(event);
        if (!stopped)
            flushPendingUpdates();
    }

    public final void flushPendingUpdates() {
        // For example, with two queued events, the first carrying none of the listed flags and the
        // second carrying fontChanged, only the first is checked, nothing is refreshed, and both
        // are cleared.
        Iterator<ConfigEvent> iterator = pendingUpdates.iterator();
        // Only the first pending event is inspected
        if (iterator.hasNext()) {
            ConfigEvent e = iterator.next();
            if (e.heading3SizeChanged || e.indentChanged || e.heading1SizeChanged || e.heading2SizeChanged
                    || e.tableFontSizeChanged || e.fontSizeChanged || e.lineHeightChanged
                    || e.paragraphSpacingChanged || e.fontChanged) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        pendingUpdates.clear();
    }

    @Override
    public void onResume() {
        // Refreshes unconditionally on resume, so changes made on other pages show even when no
        // event was queued.
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void applyTheme() {
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
        }
        if (backButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
