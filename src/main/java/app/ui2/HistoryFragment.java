/*
 * Shows the revision history of one sheet, whose guid arrives as the "sheet_guid" argument.
 * initViews binds the list and the empty-state tip. setupViews uses both, so it must run after
 * initViews: it loads the records from Database into historyItems, attaches a new HistoryAdapter,
 * and shows the tip only when nothing was loaded. The adapter reads historyItems through this
 * fragment on each call, so it sees the list that setupViews assigns.
 */
package app.ui2;

import android.os.BaseBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.sync.Database;
import app.theme.ThemeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HistoryFragment extends BaseFragment {

    public RecyclerView historyView;
    public TextView tipView;
    public HistoryAdapter adapter;
    public ArrayList historyItems = new ArrayList<>();
    /**
     * Formats dates in the default locale to the minute, with a 24-hour clock.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_history;
    }

    @Override
    public final void initViews(View rootView) {
        historyView = rootView.findViewById(R.id.history_view);
        historyView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        historyView.setLayoutManager(layoutManager);
        tipView = rootView.findViewById(R.id.tip_view);
        tipView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
    }

    @Override
    public final void setupViews() {
        historyItems.clear();
        BaseBundle bundle = getArguments();
        if (bundle != null) {
            String guid = bundle.getString("sheet_guid");
            if (!TextUtils.isEmpty(guid)) {
                // This replaces the list reference rather than filling the cleared list. A missing
                // bundle or an empty guid leaves the list empty, so the tip is shown.
                historyItems = Database.getInstance().getSheetHistory(guid);
            }
        }
        adapter = new HistoryAdapter(this);
        historyView.setAdapter(adapter);
        if (historyItems.isEmpty()) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void applyTheme() {
        historyView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        if (adapter != null) {
            // Rebinding every row reapplies the theme colors that onBindViewHolder reads. The
            // adapter is still null until setupViews has run.
            adapter.notifyDataSetChanged();
        }
    }
}
