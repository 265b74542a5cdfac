/*
 * Dialog that lists the visible groups for an import and carries the import context through its
 * arguments bundle. newInstance stores the file URI, the import type and the sheet flag, and
 * stores the sheet GUID list only for non-sheet imports. onAfterCreate reads these back into
 * fields and starts loading groups. loadGroups hands the loader whatever adapter exists when it is
 * called, so it relies on setupView having run first. Each GroupEvent from the event bus triggers
 * another reload.
 */
package app.ui2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.editor2.GroupManager;
import app.events.GroupEvent;
import app.sync.ExecutorUtil;
import app.sync.ResponseDispatcher;
import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;

import co.renbevio.android.R;

import java.util.ArrayList;
import org.greenrobot.eventbus.Subscribe;

public class GroupSelectorDialogFragment extends BaseDialogFragment {
	public ImageView		closeButton;

	public TextView		titleView;

	public GroupSelectorAdapter	adapter;

	// Import context
	public String		fileUri;

	public String		importType;

	public boolean		importSheet;

	/**
	 * Raw list of sheet identifiers. It stays null when importSheet is true, because newInstance
	 * does not store it and onAfterCreate does not read it in that case.
	 */
	public ArrayList	sheetGuids;

	public static GroupSelectorDialogFragment newInstance(String fileUri, String importType,
			ArrayList sheetGuids, boolean importSheet) {
		GroupSelectorDialogFragment fragment = new GroupSelectorDialogFragment();
		Bundle args = new Bundle();
		args.putString("file_uri", fileUri);
		// Sheet imports skip the GUID list, so this key is absent from the bundle in that case.
		if (!importSheet) args.putStringArrayList("sheets_guids", sheetGuids);
		args.putBoolean("import_sheet", importSheet);
		args.putString("import_type", importType);
		fragment.setArguments(args);
		return fragment;
	}

	// -----------------------------------------------------------------

	@Override public final int getLayoutId() { return R.layout.wm_tablet_fragment_group_selector; }

	@Override public final int getBackgroundRes() { return R.drawable.wm_tablet_dialog_background; }

	@Override public final void setupView(View view) {
		androidx.recyclerview.widget.RecyclerView groupListView =
				view.findViewById(R.id.group_list_view);
		groupListView.setHasFixedSize(true);
		groupListView.setLayoutManager(
				new LinearLayoutManager(getContext()));

		titleView = view.findViewById(R.id.title_view);

		closeButton = view.findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new androidx.navigation.g_2(19, this));

		adapter = new GroupSelectorAdapter(this);
		groupListView.setAdapter(adapter);
	}

	@Override public final void onAfterCreate() {
		Bundle args = getArguments();
		if (args != null) {
			// Missing string keys fall back to empty strings, so fileUri and importType are
			// non-null whenever arguments exist. With no arguments at all, the fields keep their
			// defaults and groups still load.
			fileUri = args.getString("file_uri", "");
			importType = args.getString("import_type", "");
			importSheet = args.getBoolean("import_sheet", false);
			if (!importSheet) sheetGuids = args.getStringArrayList("sheets_guids");
		}
		loadGroups();
	}

	@Override public final boolean usesEventBus() { return true; }

	@Override public final void onLayoutReady() {
		// titleView and closeButton are used without checks, so this relies on setupView having
		// assigned them.
		titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
		ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, closeButton);
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	// -----------------------------------------------------------------

	@Subscribe
	public void onEvent(GroupEvent event) {
		// Events arrive because usesEventBus returns true. Every GroupEvent schedules a fresh
		// TaskRunner, which reloads the groups on the main thread.
		ExecutorUtil.execute(null, new TaskRunner(this, 0));
	}

	/**
	 * Builds the group list asynchronously. The result goes through a ResponseDispatcher bound to
	 * the adapter captured at this moment.
	 */
	public final void loadGroups() {
		GroupManager.getInstance().buildVisibleList(
				new ResponseDispatcher(23, adapter));
	}
}
