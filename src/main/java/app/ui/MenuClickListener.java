/*
 * Handles one action-mode menu item on the sheet list, with each listener bound to one action
 * code. Most actions read the current selection from SheetListFragment.getSelectedItems and clear
 * the search focus when the fragment is in search mode. They then hand the work to a sheet thread,
 * executor or dialog together with a SheetViewCallback, whose code tells the fragment which result
 * it is getting. The shortcut and sync actions (8, 7, 6, 5) read SheetStore's pending sheets
 * instead and need exactly one. Returning true consumes the click; a subscription gate, an empty
 * selection or an unmet condition returns false.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_ExportPreviewActivity;
import co.renbevio.android.activities.wm_GroupSelectorActivity;
import co.renbevio.android.activities.wm_SearchActivity;

import app.editor2.SheetBatch;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.TagManager;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.SheetShortcuts;
import app.sync.UserAccount;
import app.theme.ThemeManager;

import java.util.ArrayList;

public final class MenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final SheetListFragment fragment;
    /**
     * Fixed at construction and picks the switch branch on every click.
     */
    public final int action;

    public MenuClickListener(SheetListFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final SheetListFragment activity = this.fragment;

        // Any code not listed here falls to exportRenbevio, including negative codes and codes
        // above 18. Codes 15 to 18 pass the fragment's own result straight back.
        switch (this.action) {
        case 15:
            return activity.exportImage();
        case 16:
            return activity.exportPdf();
        case 17:
            return activity.exportDoc();
        case 18:
            return activity.exportMarkdown();
        // Export preview passes only guids, under "export_sheet_guids", not the Sheet objects; an
        // empty selection falls through to return false.
        case 14:
        {
            ArrayList < Sheet > items = SheetListFragment.getSelectedItems();
            if (!items.isEmpty()) {
                // The cast to wm_SearchActivity is valid only in search mode, which is why
                // searchSheet guards it here and in the cases below.
                if (activity.searchSheet) {
                    ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
                }
                ArrayList < String > guidArray = new ArrayList < > ();
                for (Sheet s: items)
                    guidArray.add(s.guid);

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("export_sheet_guids", guidArray);
                Intent intent = new Intent(activity.requireActivity(), wm_ExportPreviewActivity.class);
                intent.putExtras(bundle);
                activity.requireActivity().startActivity(intent);
                return true;
            }
        }
        break;
        // Saves the selection's order through SheetStore, with callback code 9 reporting back to
        // the fragment.
        case 13:
        {
            ArrayList < Sheet > items = SheetListFragment.getSelectedItems();
            if (!items.isEmpty()) {
                if (activity.searchSheet) {
                    ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
                }
                SheetStore.getInstance().saveSheetOrder(items, new SheetViewCallback(activity, 9));
                return true;
            }
        }
        break;
        // Moving sheets does no selection check. It launches the group selector with move_sheet
        // set to true and passes 600 as the last argument.
        case 12:
            if (activity.searchSheet) {
                ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
            }
            // bundle is declared at switch scope, so no later case can declare another variable
            // with that name.
            Bundle bundle = new Bundle();
            bundle.putBoolean("move_sheet", true);
            ((BaseActivity) activity.requireActivity()).launchActivityWithExtras(activity.getActivity(), wm_GroupSelectorActivity.class, bundle, 600);
            return true;
        // Erase asks for confirmation first. Nothing is erased until the positive button's
        // DialogActionListener runs with code 2 and the selected Sheet list.
        case 11:
        {
            ArrayList < Sheet > items = SheetListFragment.getSelectedItems();
            if (items.isEmpty())
                break;
            if (activity.searchSheet) {
                ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
            }
            AlertDialog.Builder builder;
            // Picks singular or plural wording; for example, 3 selected sheets use
            // erase_sheet_warning1s and erase_sheet_warning2s.
            boolean single = items.size() == 1;
            String warning1 = single ? activity.getString(R.string.erase_sheet_warning1) : activity.getString(R.string.erase_sheet_warning1s);
            String warning2 = single ? activity.getString(R.string.erase_sheet_warning2) : activity.getString(R.string.erase_sheet_warning2s);
            builder = new AlertDialog.Builder(activity.requireContext(), R.style.waring_alert_dialog_theme);
            // The custom title replaces the dialog's default title, so its colour, padding, bold
            // style and 18sp size are all set by hand here.
            TextView view = new TextView(activity.getContext());
            view.setTextColor(ThemeManager.getInstance().theme.textColor());
            int paddingHorizontal = DisplayUtils.dpToPx(20f, true);
            int paddingVertical = DisplayUtils.dpToPx(10f, true);
            view.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            view.setText(warning1);
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            builder.setCustomTitle(view);
            builder.setMessage(warning2);
            builder.setPositiveButton(R.string.erase_confirm, new DialogActionListener(2, activity, items));
            // Kind 1 takes SubscribeDialogClickListener's default branch, which leaves the action
            // menu and dismisses the dialog.
            builder.setNegativeButton(R.string.cancel, new SubscribeDialogClickListener(activity, 1));
            // The dialog is kept on the fragment in activeDialog rather than just shown.
            activity.activeDialog = builder.create();
            activity.activeDialog.show();
            return true;
        }
        case 10:
            // Without a subscription this shows the upsell dialog and returns false, so the item
            // click is not consumed.
            if (!UserAccount.getInstance().isSubscribed()) {
                activity.showSubscriptionDialog(activity.getString(R.string.tag_sub_alert));
                return false;
            }

            // items is declared at switch scope here; cases 9, 8, 7, 6 and 5 assign it again
            // before they use it.
            ArrayList < Sheet > items = SheetListFragment.getSelectedItems();
            if (!items.isEmpty()) {
                // Marks the selection for sync through TagManager, with callback code 8.
                TagManager.getInstance().markSheetsForSync(items, new SheetViewCallback(activity, 8));
                return true;
            }
            break;
        case 9:
            if (!UserAccount.getInstance().isSubscribed()) {
                activity.showSubscriptionDialog(activity.getString(R.string.tag_sub_alert));
                return false;
            }
            items = SheetListFragment.getSelectedItems();
            if (items.isEmpty())
                break;
            // Only sheets TagManager allows are offered. For example, 3 selected with 1 taggable
            // opens the picker for that one guid, and none taggable returns false.
            ArrayList < String > taggable = new ArrayList < > ();
            for (Sheet s: items)
                if (TagManager.getInstance().canTag(s.guid))
                    taggable.add(s.guid);

            if (!taggable.isEmpty()) {
                TagDialogFragment.showPicker(activity.requireActivity(), taggable);
                return true;
            }
            break;

        // Removing a shortcut has no subscription gate and needs exactly one pending sheet; any
        // other count returns false.
        case 8:
            items = SheetStore.getInstance().getPendingSheets();
            if (items.size() == 1) {
                SheetShortcuts.getInstance().removeShortcut(activity.requireContext(), items.get(0).guid);
                activity.exitActionMenu();
                return true;
            }
            break;
        case 7:
            if (!UserAccount.getInstance().isSubscribed()) {
                activity.showSubscriptionDialog(activity.getString(R.string.sheet_shortcut_sub_alert));
                return false;
            }
            items = SheetStore.getInstance().getPendingSheets();
            // Sheets for which hasParentLoop is true are skipped with no message and the method
            // returns false.
            if (items.size() == 1 && !SheetListFragment.hasParentLoop(items.get(0))) {

                // The limit comes from maxShortcutCount for this context, and the current size is
                // read while holding the SheetShortcuts instance's lock.
                int maxCount = SheetShortcuts.maxShortcutCount(activity.requireContext());
                boolean space = false;
                synchronized(SheetShortcuts.getInstance()) {
                    space = SheetShortcuts.getInstance().shortcuts.size()  < maxCount;
                }
                if (space) {
                    if (SheetShortcuts.getInstance().addShortcut(activity.requireContext(), items.get(0).guid)) {
                        activity.exitActionMenu();
                        return true;
                    }
                }

                // Reached when there is no room or addShortcut returns false. For example, a limit
                // of 4 with 4 shortcuts shows this alert, and the action menu stays open.
                activity.showMessageDialog(R.string.sheet_quick_menu_full_alert);
            }
            break;
        case 6:
            if (!UserAccount.getInstance().isSubscribed()) {
                activity.showSubscriptionDialog(activity.getString(R.string.sheet_shortcut_sub_alert));
                return false;
            }
            items = SheetStore.getInstance().getPendingSheets();
            if (items.size() == 1 && !SheetListFragment.hasParentLoop(items.get(0))) {
                SheetShortcuts shortcuts = SheetShortcuts.getInstance();
                Context context = activity.requireContext();
                String sheetGuid = items.get(0).guid;
                SheetViewCallback callback = new SheetViewCallback(activity, 7);
                // The application context goes to the background task, so the work does not hold
                // the fragment's context. An empty guid skips the task and posts callback code 5
                // on the main thread instead.
                if (context != null && !TextUtils.isEmpty(sheetGuid)) {
                    Context applicationContext = context.getApplicationContext();
                    ExecutorUtil.runAsync(new BackgroundTask(shortcuts, applicationContext, callback, sheetGuid, 6));
                } else {
                    SheetShortcuts.postOnMain(callback, 5);
                }
                // The action menu closes on both paths, before the background result arrives.
                activity.exitActionMenu();
                return true;
            }
            break;
        case 5:
            items = SheetStore.getInstance().getPendingSheets();
            // Needs exactly one pending sheet that has pendingSync set and no parent loop.
            if (items.size() == 1 && items.get(0).pendingSync && !SheetListFragment.hasParentLoop(items.get(0))) {
                String guid = SheetStore.getInstance().formatSheetName(items.get(0).guid);
                // A null name from formatSheetName skips the sync and returns false.
                if (guid != null) {
                    // The action menu is closed before scheduleSync is called.
                    activity.exitActionMenu();
                    SheetStore.getInstance().scheduleSync(true, new androidx.navigation.ui.d(5, activity, guid));
                    return true;
                }

            }
            break;
        case 4:
            if (!UserAccount.getInstance().isSubscribed()) {
                activity.showSubscriptionDialog(activity.getString(R.string.pin_sub_alert));
                return false;
            }
            // Codes 4, 3, 2 and 1 share one shape: a subscription gate, a non-empty selection,
            // guids copied out, then a SheetBatch on the "co.renbevio.android.sheet_thread" thread.
            // They differ only in the callback code and the batch mode (0, 4, 1, 3).
            ArrayList < Sheet > itemz = SheetListFragment.getSelectedItems();
            if (itemz.isEmpty())
                break;
            if (activity.searchSheet) {
                ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
            }
            ArrayList < String > guidArray = new ArrayList < > ();
            for (Sheet sheetItem: itemz)
                guidArray.add(sheetItem.guid);

            ExecutorUtil.runOnThread("co.renbevio.android.sheet_thread", new SheetBatch(SheetStore.getInstance(), guidArray, new SheetViewCallback(activity, 4), 0));
            return true;
        case 3:
            if (!UserAccount.getInstance().isSubscribed()) {
                activity.showSubscriptionDialog(activity.getString(R.string.pin_sub_alert));
                return false;
            }
            itemz = SheetListFragment.getSelectedItems();
            if (itemz.isEmpty())
                break;
            if (activity.searchSheet) {
                ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
            }
            guidArray = new ArrayList < > ();
            for (Sheet i: itemz)
                guidArray.add(i.guid);
            ExecutorUtil.runOnThread("co.renbevio.android.sheet_thread", new SheetBatch(SheetStore.getInstance(), guidArray, new SheetViewCallback(activity, 5), 4));
            return true;
        case 2:
            if (!UserAccount.getInstance().isSubscribed()) {
                activity.showSubscriptionDialog(activity.getString(R.string.fav_sub_alert));
                return false;
            }
            itemz = SheetListFragment.getSelectedItems();
            if (itemz.isEmpty())
                break;
            if (activity.searchSheet) {
                ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
            }
            guidArray = new ArrayList < > ();
            for (Sheet i: itemz)
                guidArray.add(i.guid);
            ExecutorUtil.runOnThread("co.renbevio.android.sheet_thread", new SheetBatch(SheetStore.getInstance(), guidArray, new SheetViewCallback(activity, 10), 1));
            // Favourite actions also switch the showFav display setting on when it is off.
            if (!DisplaySettings.getInstance().showFav)
                DisplaySettings.getInstance().setShowFav(true);
            return true;
        case 1:
            if (!UserAccount.getInstance().isSubscribed()) {
                activity.showSubscriptionDialog(activity.getString(R.string.fav_sub_alert));
                return false;
            }
            itemz = SheetListFragment.getSelectedItems();
            if (itemz.isEmpty())
                break;
            if (activity.searchSheet) {
                ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
            }
            guidArray = new ArrayList < > ();
            for (Sheet i: itemz)
                guidArray.add(i.guid);
            ExecutorUtil.runOnThread("co.renbevio.android.sheet_thread", new SheetBatch(SheetStore.getInstance(), guidArray, new SheetViewCallback(activity, 6), 3));
            if (!DisplaySettings.getInstance().showFav)
                DisplaySettings.getInstance().setShowFav(true);
            return true;
        // Like case 12, this case has no subscription gate.
        case 0:
            itemz = SheetListFragment.getSelectedItems();
            if (itemz.isEmpty())
                break;
            if (activity.searchSheet) {
                ((wm_SearchActivity) activity.requireActivity()).clearSearchFocus();
            }
            // Unlike the other batches, this one gets the Sheet list itself rather than guids,
            // and it has no subscription gate.
            ExecutorUtil.runOnThread("co.renbevio.android.sheet_thread", new SheetBatch(SheetStore.getInstance(), itemz, new SheetViewCallback(activity, 3), 2));
            return true;
        default:
            return activity.exportRenbevio();
        }
        // Every case that breaks lands here, so the click is not consumed.
        return false;
    }

}
