/*
 * Handles clicks in the group fragment's toolbar, with an integer mode choosing the action. The
 * actions are: open the subscription page, refresh the filter, filter sheets by the selected tags,
 * show the group popup menu, or open the icon picker. Each instance holds its owner fragment and
 * reads that fragment's selection state at click time.
 */
package app.ui2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.core.widget.PopupWindowCompat;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.AbstractCollection;
import java.util.ArrayList;

/**
 * Toolbar click handling of the group fragment.
 */
public final class GroupToolbarClickListener implements View.OnClickListener {
	/**
	 * Modes 1 and 4 both refresh the filter. Any value outside 0 to 4 opens the icon picker.
	 */
	public final int	mode;

	public final GroupFragment	owner;

	public GroupToolbarClickListener(GroupFragment owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	// -----------------------------------------------------------------

	@Override public void onClick(View v) {
		switch (mode) {
			case 0: // trial hint: subscription page
				((wm_Tablet_MainActivity) owner.requireActivity()).openSubscribePage();
				break;
			case 1:
				owner.refreshFilter();
				break;
			case 2: {
				// Filter the sheets by the selected tags
				final GroupFragment f = owner;
				final AbstractCollection tags = f.selectedTags;
				// Nothing happens outside select mode, when no tags are selected, or when the
				// activity is not ready.
				if (!f.selectMode || tags.isEmpty() || !f.isActivityReady()) break;
				// The selected tags are joined into one group name in the collection's iteration
				// order; for example, tags a and b give "tags:a,b".
				final String gn = "tags:" + TextUtils.join(",", tags);

				final wm_Tablet_MainActivity activity =
						(wm_Tablet_MainActivity) f.requireActivity();

				final androidx.fragment.app.Fragment selectorFragment =
						activity.sheetFragment;
				// Select mode ends before the tag view opens: through the attached sheet list's
				// edit mode, or directly when the list has no view. selectGroup runs in both cases.
				if (selectorFragment != null
						&& selectorFragment.isAdded()
						&& activity.sheetFragment.getView() != null) {
					activity.sheetFragment.exitEditMode();
				} else {
					activity.resetSelectionMode();
				}
				f.selectGroup(gn);
				break;
			}
			case 3: { // group menu
				ArrayList items = new ArrayList<>();
				items.add(owner.getString(R.string.new_group));
				items.add(owner.getString(R.string.tablet_group_edit));
				items.add(owner.getString(R.string.settings));

				// Menu items appear in the order new group, edit, settings. Item clicks go to a
				// MainFragmentListener bound to the owner.
				GroupPopupMenu popup = new GroupPopupMenu(owner.requireContext(), items);
				popup.itemClickListener = new MainFragmentListener(owner, 0);
				// Anchors the popup below v, offset 20 px downward and aligned to v's end edge.
				PopupWindowCompat.showAsDropDown(popup, v, 0, 20, Gravity.END);
				owner.registerListener(popup);
				break;
			}
			case 4:
				owner.refreshFilter();
				break;
			default: { // group icon
				// Hides the keyboard before the picker dialog appears. The owner's current icon is
				// passed to the picker under default_icon.
				owner.hideKeyboard();
				wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) owner.requireActivity();
				String icon = owner.selectedIcon;
				GroupIconFragment picker = new GroupIconFragment();
				Bundle bundle = new Bundle();
				bundle.putString("default_icon", icon);
				picker.setArguments(bundle);
				picker.show(activity.fragmentManager, "group_icon");
				break;
			}
		}
	}
}
