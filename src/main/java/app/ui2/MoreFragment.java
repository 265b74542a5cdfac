/*
 * Shows the "more" screen: a vertical list filled by MoreListAdapter under a themed title and back
 * button. Views are found in initViews, and the adapter is attached in setupViews.
 */
package app.ui2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;

public class MoreFragment extends BaseFragment {

    public RecyclerView list;
    public TextView titleView;
    public ImageView backButton;
    public MoreListAdapter adapter;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_more;
    }

    @Override
    public final void initViews(View view) {
        list = view.findViewById(R.id.more_view);
        // The list's size does not depend on its content, which lets RecyclerView skip some layout
        // passes.
        list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        list.setLayoutManager(layoutManager);
        titleView = view.findViewById(R.id.title_view);
        backButton = view.findViewById(R.id.back_btn);
        // Back clicks go to an ActionClickListener with code 0 and this fragment.
        backButton.setOnClickListener(new ActionClickListener(0, this));
    }

    @Override
    public final void setupViews() {
        // Created here and not in initViews, so it is still null when the first applyTheme runs.
        adapter = new MoreListAdapter(this);
        list.setAdapter(adapter);
    }

    @Override
    public final void applyTheme() {
        // Each field is null-checked because applyTheme can run before setupViews and also when a
        // theme event arrives.
        if (titleView != null) {
            titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        }
        if (backButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
        }
        if (adapter != null) {
            // A full rebind lets every row pick up the new theme colors.
            adapter.notifyDataSetChanged();
        }
    }
}
