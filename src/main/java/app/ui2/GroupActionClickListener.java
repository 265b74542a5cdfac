/*
 * Handles clicks on the sheet list's toolbar controls, with the action code fixed at construction
 * choosing the behaviour. The codes clear the search, leave edit mode, open a popup for the
 * current selection, refresh the group fragment's filter, open a settings popup, open an unlock
 * dialog, or toggle the sidebar. Code 2 does the most work. It picks one of three menus from the
 * fragment's currentQuery. For ordinary folders it inserts entries at computed positions based on
 * the favourite, pin, shortcut, sync and tag state of the selected sheets. Each popup is shown as
 * a drop-down anchored to the clicked view and then passed to the fragment's registerListener.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.core.widget.PopupWindowCompat;

import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.SheetCallback;
import app.sync.SheetShortcuts;
import app.sync.UserAccount;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

    public final class GroupActionClickListener implements View.OnClickListener {
        public final int action;
        public final SheetFragment fragment;

        public GroupActionClickListener(SheetFragment fragment, int action) {
            this.action = action;
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // Code 7 and any unknown code fall through to the default branch, which toggles the
            // sidebar.
            switch (action) {
                case 0: {
                    // Both the input widget and the stored searchText are cleared before
                    // reloadSheets, so the reload sees an empty filter.
                    fragment.searchInput.setText("");
                    fragment.searchText = "";
                    fragment.hideKeyboard();
                    fragment.reloadSheets();
                    break;
                }
                case 1:
                    fragment.exitEditMode();
                    break;
                case 2: {
                    // Query "2" gets only the export menu, with no per-sheet entries.
                    if ("2".equals(fragment.currentQuery)) {
                        fragment.showExportMenu(view);
                    } else {
                        // Query "1" and hidden groups get a two-item menu to restore or erase.
                        // DialogChoiceListener receives the popup and mode 0.
                        if ("1".equals(fragment.currentQuery) || GroupManager.getInstance().isHidden(fragment.currentQuery)) {
                            ArrayList<String> menuItems = new ArrayList<>();
                            menuItems.add(fragment.getString(R.string.put_back));
                            menuItems.add(fragment.getString(R.string.erase));
                            GroupPopupMenu recycleMenu = new GroupPopupMenu(fragment.requireContext(), menuItems);
                            recycleMenu.itemClickListener = new DialogChoiceListener(fragment, recycleMenu, 0);
                            // The popup is shifted 20 px up from the anchor and aligned to its
                            // start edge.
                            PopupWindowCompat.showAsDropDown(recycleMenu, view, 0, -20, Gravity.START);
                            fragment.registerListener(recycleMenu);
                        } else {
                            // The three base entries are later pushed down by insertions at the
                            // front. For a folder query with one subscribed user and two sheets,
                            // neither all favourites nor all pinned, the result is fav, pin, move,
                            // export, delete.
                            ArrayList<String> menuItems = new ArrayList<>();
                            menuItems.add(fragment.getString(R.string.move_sheet));
                            menuItems.add(fragment.getString(R.string.export));
                            menuItems.add(fragment.getString(R.string.del_sheet));
                            // With an empty selection both loops leave their flags true, so the
                            // menu offers unfavourite and unpin.
                            ArrayList<Sheet> selectedSheets = SheetFragment.getSheets();
                            boolean allFavTrue = true;
                            for (Sheet sheet : selectedSheets) {
                                if (!sheet.favorite) {
                                    allFavTrue = false;
                                    break;
                                }
                            }
                            boolean allPinTrue = true;
                            for (Sheet sheet : selectedSheets) {
                                if (!sheet.pinned) {
                                    allPinTrue = false;
                                    break;
                                }
                            }
                            // Without a subscription, the pin entry always reads as pin, never
                            // unpin.
                            if (!UserAccount.getInstance().isSubscribed()) {
                                allPinTrue = false;
                            }
                            if (allFavTrue) {
                                menuItems.add(0, fragment.getString(R.string.menu_unfav));
                            } else {
                                menuItems.add(0, fragment.getString(R.string.menu_fav));
                            }
                            // The pin entry goes in slot 1, right after the favourite entry, and
                            // only outside the "all" and "search" queries.
                            if (!"all".equals(fragment.currentQuery) && !"search".equals(fragment.currentQuery)) {
                                if (allPinTrue) {
                                    menuItems.add(1, fragment.getString(R.string.menu_unpin));
                                } else {
                                    menuItems.add(1, fragment.getString(R.string.menu_pin));
                                }
                            }
                            // Duplicate and shortcut entries are only built when exactly one sheet
                            // is selected.
                            if (selectedSheets.size() == 1) {
                                Sheet selectedSheet = selectedSheets.get(0);
                                boolean isLoopedParent = SheetFragment.isLoopedParent(selectedSheet);
                                SheetShortcuts shortcuts = SheetShortcuts.getInstance();
                                boolean alreadyShortcut;
                                // Shortcut membership is read while holding the shortcuts
                                // singleton's monitor.
                                synchronized (shortcuts) {
                                    alreadyShortcut = shortcuts.shortcuts.contains(selectedSheet.guid);
                                }
                                // pos starts just past the favourite and pin entries: 2 when the
                                // pin entry exists, 1 when it was skipped for "all" or "search".
                                int pos = 2;
                                if ("all".equals(fragment.currentQuery) || "search".equals(fragment.currentQuery)) {
                                    pos = 1;
                                }
                                if (selectedSheet.pendingSync && !isLoopedParent) {
                                    if (!SheetStore.getInstance().isKnownGuid(selectedSheet.guid)) {
                                        // Math.min keeps the insert index within the list size. A
                                        // duplicate entry appears only for a sheet that is pending
                                        // sync, is not a looped parent, and whose guid the store
                                        // does not know.
                                        menuItems.add(Math.min(pos, menuItems.size()), fragment.getString(R.string.duplicate_sheet));
                                        pos++;
                                    }
                                }
                                if (!isLoopedParent) {
                                    menuItems.add(Math.min(pos, menuItems.size()), fragment.getString(R.string.sheet_shortcut_pin));
                                    pos++;
                                }
                                // For a looped parent, the quick-menu entry appears only as
                                // "remove", and only when the sheet is already a shortcut.
                                // Otherwise "add" or "remove" follows the current membership.
                                if (alreadyShortcut || !isLoopedParent) {
                                    menuItems.add(Math.min(pos, menuItems.size()), alreadyShortcut ? fragment.getString(R.string.sheet_quick_menu_remove) : fragment.getString(R.string.sheet_quick_menu_add));
                                }
                            }
                            boolean modifiable = SheetFragment.allModifiable(selectedSheets);
                            if (modifiable) {
                                // pos is recomputed from 2 or 1, so tag entries land before the
                                // shortcut entries inserted above. Trace for a folder query and
                                // one plain modifiable sheet: fav, pin, shortcut_pin, quick_add,
                                // move, and so on becomes fav, pin, tag_add, shortcut_pin, and so
                                // on.
                                int pos = 2;
                                if ("all".equals(fragment.currentQuery) || "search".equals(fragment.currentQuery)) {
                                    pos = 1;
                                }
                                menuItems.add(Math.min(pos, menuItems.size()), fragment.getString(R.string.tag_add));
                                // Clear-all-tags goes directly after add-tag, and only when some
                                // selected sheet has tags.
                                if (SheetFragment.anyHasTags(selectedSheets)) {
                                    pos++;
                                    menuItems.add(Math.min(pos, menuItems.size()), fragment.getString(R.string.tag_clear_all));
                                }
                            }
                            if (fragment.canActOnSingle(selectedSheets)) {
                                // move_sheet was added first and is never removed, so indexOf
                                // finds it. The reveal entry is placed just before it.
                                menuItems.add(menuItems.indexOf(fragment.getString(R.string.move_sheet)), fragment.getString(R.string.reveal_in_folder));
                            }
                            GroupPopupMenu groupMenu = new GroupPopupMenu(fragment.requireContext(), menuItems);
                            // SheetCallback is given the final menuItems list, the anchor view,
                            // the popup and mode 4.
                            groupMenu.itemClickListener = new SheetCallback(fragment , menuItems, view, groupMenu, 4);
                            PopupWindowCompat.showAsDropDown(groupMenu, view, 0, -20, Gravity.START);
                            fragment.registerListener(groupMenu);
                        }
                    }
                    break;
                }
                case 3: {
                    fragment.hideKeyboard();
                    // isAdded guards requireActivity, which throws when the fragment is not
                    // attached. The refresh is skipped when the activity has no group fragment.
                    if (fragment.isAdded())  {
                        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
                        if (activity.groupFragment != null) {
                            activity.groupFragment.refreshFilter();
                        }
                    }
                    break;
                }
                case 4: {
                    fragment.hideKeyboard();
                    ArrayList<String> menuItems = new ArrayList<>();
                    menuItems.add(fragment.getString(R.string.tablet_group_edit));
                    menuItems.add(fragment.getString(R.string.settings));
                    GroupPopupMenu settingsMenu = new GroupPopupMenu(fragment.requireContext(), menuItems);
                    settingsMenu.itemClickListener = new SheetCallbacks(fragment, 0);
                    // The settings popup drops 20 px below the anchor and is aligned to its end
                    // edge. SheetCallbacks receives mode 0.
                    PopupWindowCompat.showAsDropDown(settingsMenu, view, 0, 20, Gravity.END);
                    fragment.registerListener(settingsMenu);
                    break;
                }
                // Same steps as code 3.
                case 5:
                    fragment.hideKeyboard();
                    if (fragment.isAdded()) {
                        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
                        if (activity.groupFragment != null) {
                            activity.groupFragment.refreshFilter();
                        }
                    }
                    break;
                case 6: {
                    // The unlock dialog opens only when the fragment is attached, the query is
                    // non-empty, and GroupManager's canExpand accepts the query.
                    if (fragment.isAdded() && !TextUtils.isEmpty(fragment.currentQuery) && GroupManager.getInstance().canExpand(fragment.currentQuery)) {
                        ((wm_Tablet_MainActivity) fragment.requireActivity()).showUnlockFolderDialog(fragment.currentQuery);
                    }
                    break;
                }
                case 7:
                default: {
                    if (fragment.isAdded()) {
                        ((wm_Tablet_MainActivity) fragment.requireActivity()).toggleSidebar();
                    }
                    break;
                }
            }
        }
    }
