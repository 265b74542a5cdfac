/*
 * Shows the available fonts as a themed vertical list with dividers and a back button. The base
 * fragment calls three methods: initViews builds the list, the adapter and the header views;
 * setupViews refills the fonts list from DisplaySettings and tells the adapter to redraw;
 * applyTheme recolors the title, the back icon and the rows.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.sync.DisplaySettings;
import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;

import co.renbevio.android.R;

import java.util.ArrayList;

public class FontPickerFragment extends BaseFragment {
	public ImageView		backButton;

	public TextView		titleView;

	public FontListAdapter	adapter;

	/**
	 * setupViews refills this list in place rather than replacing it, so any holder of this
	 * reference sees the new contents.
	 */
	public final ArrayList<String>	fonts = new ArrayList<>();

	@Override public final int getLayoutId() {
		return R.layout.wm_tablet_fragment_font;
	}

	@Override public final void initViews(View view) {
		androidx.recyclerview.widget.RecyclerView recyclerView =
				view.findViewById(R.id.font_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(
				new LinearLayoutManager(requireContext()));
		DividerItemDecoration divider = new DividerItemDecoration(requireContext(),
				DividerItemDecoration.VERTICAL);
		// The divider color is read only once, here. applyTheme does not rebuild this decoration.
		divider.setDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dividerColor()));
		recyclerView.addItemDecoration(divider);

		adapter = new FontListAdapter(this);
		recyclerView.setAdapter(adapter);

		titleView = view.findViewById(R.id.title_view);
		backButton = view.findViewById(R.id.back_btn);
		backButton.setOnClickListener(new androidx.navigation.g_2(25, this));
	}

	@Override public final void setupViews() {
		// Clearing first stops the list from doubling when setupViews runs again. The adapter is
		// used without a check, so initViews has to run before this.
		fonts.clear();
		fonts.addAll(DisplaySettings.getInstance().availableFonts);
		adapter.notifyDataSetChanged();
	}

	@Override public final void applyTheme() {
		// The null checks let applyTheme run before initViews has assigned the views. The adapter
		// refresh redraws the rows with the current theme.
		if (titleView != null) titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
		if (backButton != null) ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
		if (adapter != null) adapter.notifyDataSetChanged();
	}
}
