/*
 * A tablet screen that shows a list through DeleteAccountAdapter, with a loading spinner, a title
 * and a back button. initViews must run before setupViews, which attaches the adapter to the
 * RecyclerView found there. applyTheme recolours whichever of these views exist, using the current
 * theme.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.navigation.g_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;

import co.renbevio.android.R;

import java.util.ArrayList;

public class DeleteFragment extends BaseFragment {

    public ArrayList<String> items;
    public DeleteAccountAdapter adapter;
    public ProgressBar loadingView;
    public RecyclerView recyclerView;

    public TextView titleView;
    public ImageView backButton;

    public DeleteFragment() {
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_delete;
    }

    @Override
    public final void initViews(View view) {
        this.loadingView = (ProgressBar) view.findViewById(R.id.loading_view);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.delete_view);
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size, so it
        // can skip relaying out the list view itself.
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        this.recyclerView.setLayoutManager(layoutManager);

        this.titleView = (TextView) view.findViewById(R.id.title_view);

        ImageView backBtn = (ImageView) view.findViewById(R.id.back_btn);
        this.backButton = backBtn;
        backBtn.setOnClickListener(new g_2(23, this));
    }

    @Override
    public final void setupViews() {

        // items is rebuilt with three entries, each "0", and it is filled before the adapter is
        // created and attached.
        this.items = new ArrayList<>();
        items.add("0");
        items.add("0");
        items.add("0");
        DeleteAccountAdapter deleteAccountAdapter = new DeleteAccountAdapter(this);
        this.adapter = deleteAccountAdapter;
        this.recyclerView.setAdapter(deleteAccountAdapter);
    }

    @Override
    public final void applyTheme() {
        // Each view is null-checked so that applyTheme can run before initViews without throwing.
        // The adapter is notified so that rows rebind with the new colours.
        if (this.loadingView != null) {
            this.loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        }

        if (this.titleView != null) {
            this.titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        }

        if (this.backButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, this.backButton);
        }

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }
}
