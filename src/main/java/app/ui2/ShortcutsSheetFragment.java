/*
 * Shows the sheet shortcuts list in a settings panel, with a title, a back button and an
 * empty-state text. initViews binds the views and the adapter; setupViews and onResume each call
 * reloadShortcuts, which passes SheetShortcuts and an ItemKey callback tagged with a fresh ticket
 * to an ExportRunnable run through ExecutorUtil.runOnMain. refreshCounter is the shared generation
 * number: each reload and each view teardown increments it.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.adapters.ItemKey;
import app.sync.ExportRunnable;
import app.sync.ExecutorUtil;
import app.sync.SheetShortcuts;
import app.theme.ThemeManager;
import app.ui.ScreenClickListener;
import app.ui.ScreenEnumUtil;
import co.renbevio.android.R;

public class ShortcutsSheetFragment extends BaseFragment {

    public TextView titleView;
    public ImageView backButton;
    public RecyclerView shortcutList;
    public TextView emptyView;
    public ShortcutAdapter shortcutAdapter;
    /**
     * Generation counter for reloads; its current value is the ticket of the only reload whose
     * result still counts.
     */
    public long refreshCounter;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_settings_sheet_shortcuts;
    }

    @Override
    public final void initViews(View view) {
        view.setOnClickListener(new ScreenClickListener(1));

        titleView = view.findViewById(R.id.title_view);
        backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new ActionClickListener(4, this));

        shortcutList = view.findViewById(R.id.sheet_shortcuts_list);
        emptyView = view.findViewById(R.id.sheet_shortcuts_empty);

        shortcutAdapter = new ShortcutAdapter(this);
        shortcutList.setLayoutManager(new LinearLayoutManager(requireContext()));
        shortcutList.setAdapter(shortcutAdapter);
    }

    @Override
    public final void setupViews() {
        reloadShortcuts();
    }

    @Override
    public final void onDestroyView() {
        // Bumping the counter here gives any reload still running an outdated ticket, so its
        // result is dropped once the view is gone.
        refreshCounter++;
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads from setupViews and onResume can overlap; e.g. tickets 3 then 4 are issued, and
        // only the result for 4 counts.
        reloadShortcuts();
    }

    @Override
    public final void applyTheme() {
        // The null checks let this run before initViews has bound the views; any part not yet
        // bound is skipped.
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
        }
        if (backButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
        }
        if (emptyView != null) {
            emptyView.setTextColor(ThemeManager.getInstance().theme.hintTextColor());
        }
        if (shortcutAdapter != null) {
            shortcutAdapter.notifyDataSetChanged();
        }
    }

    public final void reloadShortcuts() {
        // Does nothing until initViews has created the adapter and the empty view.
        if (shortcutAdapter == null || emptyView == null) return;

        // The ticket lets the callback ignore results of outdated reloads.
        long ticket = ++refreshCounter;
        // The empty text is hidden at the start of each reload, before the shortcuts are fetched.
        emptyView.setVisibility(View.GONE);

        SheetShortcuts shortcuts = SheetShortcuts.getInstance();
        ItemKey callback = new ItemKey(this, ticket, 2);
        shortcuts.getClass();
        ExecutorUtil.runOnMain(new ExportRunnable(1, shortcuts, callback));
    }
}
