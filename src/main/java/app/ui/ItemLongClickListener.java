/*
 * Turns a long press on a row of one of four lists into a context action: a group menu, a
 * selection toggle, a group menu in a fragment, or a sheet menu built as a dialog. The row's
 * current adapter position indexes the GroupManager or SheetStore singleton to find the item, so
 * the list order must match the store's order. The return value tells Android whether the press
 * was consumed. The sheet branch builds its menu labels as it goes and passes the same label array
 * to the dialog's click listener.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.DisplayUtils;
import app.sync.SheetShortcuts;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui2.GroupFragment;
import app.ui2.GroupViewHolder;
import app.ui2.SheetDismissListener;
import app.ui2.SheetFragment;
import app.ui2.ListDialogClickListener;
import app.ui2.ThemedArrayAdapter;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dispatches long-click events on list items to the appropriate adapter context menu handler
 * based on a mode constant (LIST, SHEET_LIST, TERM; any other mode opens the sheet menu).
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    /**
     * The mode decides which adapter and view holder types the fields are cast to, so a mismatched
     * pair throws ClassCastException on the first long press.
     */
    static final int LIST = 0;
    static final int SHEET_LIST = 1;
    static final int TERM = 2;
    /**
     * The position is not stored. It is read from the holder at press time, so it follows the row
     * after the list shifts.
     */
    public final int mode; public final RecyclerView.Adapter adapter; public final RecyclerView.ViewHolder holder;

    public ItemLongClickListener(RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.holder = viewHolder;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (mode) {
            case LIST:
                GroupListAdapter glAdapter = (GroupListAdapter) adapter;
                GroupViewHolder3 glViewHolder = (GroupViewHolder3) holder;
                // While tags are being selected, the press is left unconsumed and no menu opens.
                if (glAdapter.activity.tagSelectMode) {
                    return false;
                }
                // -1 is RecyclerView.NO_POSITION, returned when the row has no current adapter
                // position. Such presses are ignored.
                int listPosition = glViewHolder.getBindingAdapterPosition();
                if (listPosition == -1) {
                    return false;
                }
                Group group = GroupManager.getInstance().getItemAt(listPosition);
                // The press counts as consumed only when a group exists at that position and the
                // activity reports that its menu was set up.
                return group != null && wm_MainActivity.setupGroupMenu(listPosition, glAdapter.activity, group.getGuid());
            case SHEET_LIST:
                SheetListAdapter slAdapter = (SheetListAdapter) adapter;
                SheetViewHolder slViewHolder = (SheetViewHolder) holder;
                SheetListFragment fragment = slAdapter.host;
                if (fragment.selectionMode) {
                    return false;
                }
                int sheetListPosition = slViewHolder.getBindingAdapterPosition();
                if (sheetListPosition == -1) {
                    return false;
                }
                Sheet sheet = SheetStore.getInstance().getSheetAt(sheetListPosition);
                return sheet != null && SheetListFragment.toggleItemSelected(fragment, sheet.guid, sheetListPosition);
            case TERM:
                app.ui2.GroupListAdapter groupListAdapter = (app.ui2.GroupListAdapter) adapter;
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                GroupFragment groupFragment = groupListAdapter.host;
                // Unlike LIST mode, select mode here consumes the press without opening a menu.
                if (groupFragment.selectMode) {
                    return true;
                }
                int groupListPosition = groupViewHolder.getBindingAdapterPosition();
                if (groupListPosition == -1) {
                    return false;
                }
                Group group2 = GroupManager.getInstance().getItemAt(groupListPosition);
                if (group2 == null) {
                    return false;
                }
                GroupFragment.showGroupMenu(groupFragment, group2.getGuid(), groupListPosition);
                return true;
            default:
                app.ui2.SheetListAdapter sheetListAdapter = (app.ui2.SheetListAdapter) adapter;
                int sheetItemPosition = ((app.ui2.SheetViewHolder) holder).getBindingAdapterPosition();
                if (sheetItemPosition == -1) {
                    return false;
                }
                Sheet sheet2 = SheetStore.getInstance().getSheetAt(sheetItemPosition);
                if (sheet2 == null) {
                    return false;
                }
                SheetFragment sheetMenuHost = sheetListAdapter.fragment;
                String sheetGuid = sheet2.guid;
                // Editing mode consumes the press and does nothing else. This check runs after the
                // position lookup, so an invalid position still returns false first.
                if (sheetMenuHost.editing) {
                    return true;
                }
                // Change flags on all sheets are cleared, then only the pressed sheet is marked
                // closed, and the adapter is refreshed before any menu opens.
                SheetStore.getInstance().clearChangedFlags();
                SheetStore.getInstance().getSheetAt(sheetItemPosition).closed = true;
                sheetMenuHost.adapter.refresh();
                // A sheet whose guid the store knows gets the fragment's own item menu, built from
                // a copy of the current sheet list. Other sheets get a dialog built here.
                boolean isCompleteSheet = SheetStore.isKnownGuid(sheetGuid);
                if (isCompleteSheet) {
                    ArrayList<Sheet> menuSheetList = new ArrayList<>(SheetFragment.getSheets());
                    sheetMenuHost.showItemMenu(menuSheetList, sheetMenuHost.canActOnSingle(menuSheetList));
                } else {
                    // If the current query is "1" or names a hidden group, a two-item put-back and
                    // erase dialog replaces the full menu.
                    boolean tableDisplayMode = "1".equals(sheetMenuHost.currentQuery) || GroupManager.getInstance().isHidden(sheetMenuHost.currentQuery);
                    if (tableDisplayMode) {
                        AlertDialog.Builder selBuilder = new AlertDialog.Builder(sheetMenuHost.requireContext());
                        String[] selItems = new String[]{sheetMenuHost.getString(R.string.put_back), sheetMenuHost.getString(R.string.erase)};
                        ArrayAdapter<CharSequence> selAdapter = new ThemedArrayAdapter(sheetMenuHost, sheetMenuHost.requireContext());
                        selAdapter.addAll(selItems);
                        // ListDialogClickListener mode 0 handles the choice, and
                        // SheetDismissListener mode 1 is called when the dialog closes.
                        AlertDialog dialog = selBuilder.setAdapter(selAdapter, new ListDialogClickListener(sheetMenuHost, 0)).create();
                        dialog.setOnDismissListener(new SheetDismissListener(sheetMenuHost, 1));
                        sheetMenuHost.showDialog(dialog);
                        // The window is resized after showDialog. It keeps its current height and
                        // takes a width of 300 dp converted to pixels.
                        WindowManager.LayoutParams dlgParams = dialog.getWindow().getAttributes();
                        dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), dlgParams.height);
                        GradientDrawable shape = (GradientDrawable) ResourcesCompat.getDrawable(sheetMenuHost.getResources(), R.drawable.wm_tablet_dialog_background, null);
                        // If the background drawable can't be loaded, the dialog keeps its default
                        // window background.
                        if (shape != null) {
                            shape.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.popupBackgroundColor()));
                            dialog.getWindow().setBackgroundDrawable(shape);
                        }
                    } else {
                        ArrayList<Sheet> itemSheets = SheetFragment.getSheets();
                        // Favorite and pinned states are counted over every sheet in the list.
                        // Only when all sheets match is the un- label chosen, so a mixed list
                        // shows fav and pin. An empty list counts as all favorite and all pinned,
                        // because 0 equals its size.
                        int favCount = 0;
                        for (Sheet s : itemSheets) {
                            if (s.favorite) {
                                favCount++;
                            }
                        }
                        boolean allFavs = favCount == itemSheets.size();
                        int pinCount = 0;
                        for (Sheet s2 : itemSheets) {
                            if (s2.pinned) {
                                pinCount++;
                            }
                        }
                        boolean allPins = pinCount == itemSheets.size();
                        // Users without a subscription always get the pin label, never unpin.
                        if (!UserAccount.getInstance().isSubscribed()) {
                            allPins = false;
                        }
                        String[] menuItems;
                        // Each of the four arrays holds five labels in the same order: fav toggle,
                        // pin toggle, move, export, delete. Later inserts count their positions
                        // from this order.
                        if (allFavs) {
                            if (allPins) {
                                menuItems = new String[]{
                                        sheetMenuHost.getString(R.string.menu_unfav),
                                        sheetMenuHost.getString(R.string.menu_unpin),
                                        sheetMenuHost.getString(R.string.move_sheet),
                                        sheetMenuHost.getString(R.string.export),
                                        sheetMenuHost.getString(R.string.del_sheet)
                                };
                            } else {
                                menuItems = new String[]{
                                        sheetMenuHost.getString(R.string.menu_unfav),
                                        sheetMenuHost.getString(R.string.menu_pin),
                                        sheetMenuHost.getString(R.string.move_sheet),
                                        sheetMenuHost.getString(R.string.export),
                                        sheetMenuHost.getString(R.string.del_sheet)
                                };
                            }
                        } else {
                            if (allPins) {
                                menuItems = new String[]{
                                        sheetMenuHost.getString(R.string.menu_fav),
                                        sheetMenuHost.getString(R.string.menu_unpin),
                                        sheetMenuHost.getString(R.string.move_sheet),
                                        sheetMenuHost.getString(R.string.export),
                                        sheetMenuHost.getString(R.string.del_sheet)
                                };
                            } else {
                                menuItems = new String[]{
                                        sheetMenuHost.getString(R.string.menu_fav),
                                        sheetMenuHost.getString(R.string.menu_pin),
                                        sheetMenuHost.getString(R.string.move_sheet),
                                        sheetMenuHost.getString(R.string.export),
                                        sheetMenuHost.getString(R.string.del_sheet)
                                };
                            }
                        }
                        // The all and search views drop both pin labels, which leaves four items
                        // with move at index 1.
                        if ("all".equals(sheetMenuHost.currentQuery) || "search".equals(sheetMenuHost.currentQuery)) {
                            ArrayList<String> list = new ArrayList<>(Arrays.asList(menuItems));
                            list.remove(sheetMenuHost.getString(R.string.menu_unpin));
                            list.remove(sheetMenuHost.getString(R.string.menu_pin));
                            menuItems = list.toArray(new String[0]);
                        }
                        ArrayList<String> menuList = new ArrayList<>(Arrays.asList(menuItems));
                        // For a single sheet, extra items go right after the toggles: at index 2
                        // when a pin label is present, otherwise at 1. Math.min keeps each insert
                        // inside the list. Example: starting from [unfav, pin, move, export,
                        // delete], a non-looped, pending, unknown sheet that isn't a shortcut gets
                        // duplicate at 2, shortcut pin at 3 and quick-menu add at 4, giving eight
                        // items with move at 5.
                        if (itemSheets.size() == 1) {
                            Sheet sheet2b = itemSheets.get(0);
                            boolean isLooped = SheetFragment.isLoopedParent(sheet2b);
                            SheetShortcuts shortcuts = SheetShortcuts.getInstance();
                            String shortcutGuid = sheet2b.guid;
                            boolean isShortcut;
                            // The shortcut list is read while holding the shortcuts instance's lock.
                            synchronized (shortcuts) {
                                isShortcut = shortcuts.shortcuts.contains(shortcutGuid);
                            }
                            boolean hasPinOrUnpin = menuList.contains(sheetMenuHost.getString(R.string.menu_pin)) || menuList.contains(sheetMenuHost.getString(R.string.menu_unpin));
                            int menuPos = hasPinOrUnpin ? 2 : 1;
                            if (sheet2b.pendingSync && !isLooped && !SheetStore.isKnownGuid(sheet2b.guid)) {
                                menuList.add(Math.min(menuPos, menuList.size()), sheetMenuHost.getString(R.string.duplicate_sheet));
                                menuPos++;
                            }
                            if (!isLooped) {
                                menuList.add(Math.min(menuPos, menuList.size()), sheetMenuHost.getString(R.string.sheet_shortcut_pin));
                                menuPos++;
                            }
                            // The remove label appears for any shortcut, even a looped one. The
                            // add label appears only for a sheet that isn't looped.
                            if (isShortcut || !isLooped) {
                                menuList.add(Math.min(menuPos, menuList.size()), isShortcut ? sheetMenuHost.getString(R.string.sheet_quick_menu_remove) : sheetMenuHost.getString(R.string.sheet_quick_menu_add));
                            }
                        }
                        // Tag items are inserted at the same start index again, so they land ahead
                        // of any single-sheet items. Clear-all follows tag add only when some
                        // sheet has tags.
                        if (SheetFragment.allModifiable(itemSheets)) {
                            boolean hasPinOrUnpin = menuList.contains(sheetMenuHost.getString(R.string.menu_pin)) || menuList.contains(sheetMenuHost.getString(R.string.menu_unpin));
                            int menuPos = hasPinOrUnpin ? 2 : 1;
                            menuList.add(Math.min(menuPos, menuList.size()), sheetMenuHost.getString(R.string.tag_add));
                            if (SheetFragment.anyHasTags(itemSheets)) {
                                menuList.add(Math.min(menuPos + 1, menuList.size()), sheetMenuHost.getString(R.string.tag_clear_all));
                            }
                        }
                        // move_sheet is in every base array and is never removed, so indexOf finds
                        // it and reveal is placed directly before it.
                        if (sheetMenuHost.canActOnSingle(itemSheets)) {
                            int revealIndex = menuList.indexOf(sheetMenuHost.getString(R.string.move_sheet));
                            menuList.add(revealIndex, sheetMenuHost.getString(R.string.reveal_in_folder));
                        }
                        String[] filteredItems = menuList.toArray(new String[0]);
                        AlertDialog.Builder itemMenuBuilder = new AlertDialog.Builder(sheetMenuHost.requireContext());
                        ArrayAdapter<CharSequence> menuAdapter = new ThemedArrayAdapter(sheetMenuHost, sheetMenuHost.requireContext());
                        menuAdapter.addAll(filteredItems);
                        // DialogActionListener mode 9 receives the same label array, in the order
                        // the adapter shows it.
                        AlertDialog itemMenuDialog = itemMenuBuilder.setAdapter(menuAdapter, new DialogActionListener(9, sheetMenuHost, filteredItems)).create();
                        itemMenuDialog.setOnDismissListener(new SheetDismissListener(sheetMenuHost, 2));
                        sheetMenuHost.showDialog(itemMenuDialog);
                        WindowManager.LayoutParams dlgParams2 = itemMenuDialog.getWindow().getAttributes();
                        itemMenuDialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), dlgParams2.height);
                        GradientDrawable menuShape = (GradientDrawable) ResourcesCompat.getDrawable(sheetMenuHost.getResources(), R.drawable.wm_tablet_dialog_background, null);
                        if (menuShape != null) {
                            menuShape.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.popupBackgroundColor()));
                            itemMenuDialog.getWindow().setBackgroundDrawable(menuShape);
                        }
                    }
                }
                // Every path that reaches this point consumes the press, including the store's
                // item menu and the put-back dialog.
                return true;
        }
    }
}
