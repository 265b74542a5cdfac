/*
 * Handles a tap on a list row for many adapters, picked by the id given at construction, using the
 * row position captured when the listener was built. Each id casts the adapter to its own type and
 * reaches through it to the owning activity, fragment, popup or keyboard. It then updates that
 * owner directly, returns a result Intent from it, or hands it a background task. Several branches
 * read shared singletons (UserAccount, Database, GroupManager, SheetStore, ExecutorUtil) rather
 * than state held here. Any id outside 1-11 is handled as the group popup menu, so the adapter
 * must then be a GroupMenuAdapter.
 */
package androidx.navigation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import app.editor.EditorCallback;
import app.editor.AiMenuAdapter;
import app.editor.AiMenuPopup;
import app.ai.AiMenuItem;
import app.editor.KeyboardStyleAdapter;
import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetSaveTask;
import app.editor2.SheetStore;
import app.settings.adapters.EditClickListener;
import app.settings.adapters.InputValidationListener;
import app.settings.adapters.NonBlankTextWatcher;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.BackgroundTask;
import app.ui.DialogDismissListener2;
import app.ui.ExportImageAdapter;
import app.ui.IconGroupAdapter;
import app.ui2.AccountFragment;
import app.ui2.AccountSettingsAdapter;
import app.ui2.GroupFragment;
import app.ui2.GroupIconAdapter;
import app.ui2.GroupIconFragment;
import app.ui2.GroupMenuAdapter;
import app.ui2.GroupPopupMenu;
import app.ui2.GroupSelectorDialogFragment;
import app.ui2.SheetCallbacks;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_GroupIconsActivity;
import co.renbevio.android.activities.wm_GroupSelectorActivity;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/**
 * Row click of a RecyclerView adapter {@code a}; {@code b} is the position the row was bound at
 * and {@code c} picks the list.
 */
public final class h_2 implements View.OnClickListener {
    /**
     * Cast to a different adapter type for each id in onClick; an adapter that does not match c
     * throws ClassCastException.
     */
    public final Object a;
    /**
     * The position at bind time. The click uses it as is and does not ask the adapter again, so it
     * refers to the list as it was when the row was bound.
     */
    public final int b;
    public final int c;

    public h_2(Object adapter, int position, int id) {
        this.a = adapter;
        this.b = position;
        this.c = id;
    }

    @Override
    public final void onClick(View view) {
        int position = this.b;
        switch (this.c) {
            case 1: {
                // Export template. Without a subscription and with no exports left only the first
                // template may be used, as when the screen opens.
                ExportImageAdapter adapter = (ExportImageAdapter) this.a;
                wm_ExportImageActivity activity = adapter.activity;
                // Position 0 is always allowed; any other template needs a subscription or a
                // positive export count. For example, a user who is not subscribed and has
                // exportCount 0 who taps template 2 gets the subscribe screen, and the current
                // template stays unchanged.
                if (position != 0 && !UserAccount.getInstance().isSubscribed() && UserAccount.getInstance().exportCount <= 0) {
                    activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
                    return;
                }
                // The choice is kept on the activity and saved as a string setting so the last
                // template is remembered; the full refresh redraws both the previously selected
                // row and the new one.
                activity.currentTemplate = position;
                Database.getInstance().setSetting(String.valueOf(position), "last_export_image_template");
                adapter.notifyDataSetChanged();
                activity.updateTipsVisibility();
                return;
            }
            case 2: {
                // Group icon: handed back to wm_MainActivity (request 800) under "icon".
                wm_GroupIconsActivity activity = ((IconGroupAdapter) this.a).activity;
                Intent data = new Intent();
                // The icon name list is indexed by the row position, so the adapter must show the
                // icons in the same order.
                data.putExtra("icon", (String) activity.iconNames.get(position));
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
                return;
            }
            case 3: {
                // Target folder: returned under "group_guid" (request 600 moves the selected
                // sheets there), with the file to import when one was given.
                wm_GroupSelectorActivity activity = ((app.ui.GroupSelectorAdapter) this.a).activity;
                // The position indexes GroupManager's visible groups, so the adapter must list
                // exactly those groups in that order. The file URI may be absent and is then put
                // as a null extra.
                Group group = GroupManager.getInstance().getVisibleAt(position);
                Intent data = new Intent();
                data.putExtra("group_guid", group.getGuid());
                data.putExtra("file_uri", activity.fileUri);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
                return;
            }
            case 4: {
                // AI menu row: a sub-list replaces the rows; an action closes the popup and runs.
                AiMenuPopup popup = ((AiMenuAdapter) this.a).popup;
                AiMenuItem item = (AiMenuItem) popup.currentItems.get(position);
                // A row with children is a submenu: the popup swaps in the child list, redraws,
                // and repositions itself because the list size changed, then stays open.
                if (item.children != null) {
                    popup.currentItems = item.children;
                    popup.adapter.notifyDataSetChanged();
                    popup.updatePosition();
                    return;
                }
                // Without a keyboard owner there is nothing to act on, so the popup only closes.
                wm_KeyboardView keyboard = popup.ownerRef != null ? (wm_KeyboardView) popup.ownerRef.get() : null;
                if (keyboard == null) {
                    popup.dismiss();
                    return;
                }
                keyboard.dismissPopup();
                // Two ids switch the keyboard's AI mode: chat to 2 and brainstorm to 3. Any other
                // id goes to the editor callback and is dropped when no delegate is set.
                if ("chat".equals(item.id)) {
                    keyboard.applyAiMode(2);
                } else if ("brainstorm".equals(item.id)) {
                    keyboard.applyAiMode(3);
                } else if (keyboard.delegate != null && keyboard.delegate.get() != null) {
                    ((EditorCallback) keyboard.delegate.get()).wrapSelection(item.id);
                }
                return;
            }
            case 5: {
                // Delete-account reason: toggles between "1" and "0".
                app.settings.adapters.DeleteAccountAdapter adapter = (app.settings.adapters.DeleteAccountAdapter) this.a;
                ArrayList<String> items = adapter.activity.items;
                // The item index is the position minus one, so row 1 toggles items[0]; a "1"
                // becomes "0" and any other value becomes "1".
                items.set(position - 1, "1".equals(items.get(position - 1)) ? "0" : "1");
                adapter.notifyDataSetChanged();
                return;
            }
            case 6: {
                // Style panel of the keyboard. The action codes are those of the editor screen's
                // toolbar: the portrait position, 201-204 for headings 3-6.
                wm_KeyboardView keyboard = ((KeyboardStyleAdapter) this.a).keyboard;
                int action;
                // Three layouts share this handler: the expanded headings list, the landscape flat
                // list (no extra icons), and the portrait list where row 2 expands the headings.
                if (keyboard.expanded) {
                    // Expanded rows map from 201 upward, so row 0 gives 201 (heading 3) and row 3
                    // gives 204 (heading 6); the list collapses again after one pick.
                    action = 201 + position;
                    keyboard.expanded = false;
                    keyboard.styleAdapter.notifyDataSetChanged();
                } else if (keyboard.extraIcons == null) {
                    // Landscape phone: one flat list holding headings 1-6 first.
                    action = position < 2 ? position : position < 6 ? 199 + position : position - 3;
                } else if (position == 2) {
                    // "Headings" opens headings 3-6.
                    keyboard.expanded = true;
                    keyboard.styleAdapter.notifyDataSetChanged();
                    return;
                } else {
                    action = position;
                }
                // The action is dropped when no editor delegate is attached.
                if (keyboard.delegate != null && keyboard.delegate.get() != null) {
                    ((EditorCallback) keyboard.delegate.get()).onToolbarAction(action);
                }
                return;
            }
            case 7: {
                // Import sheet of the main screen: the shared file is imported into the tapped
                // folder, as after the group selector screen (request 801).
                app.ui.GroupSelectorSheet sheet = ((app.ui.GroupListAdapter2) this.a).fragment;
                Group group = GroupManager.getInstance().getVisibleAt(position);
                co.renbevio.android.activities.wm_MainActivity activity = (co.renbevio.android.activities.wm_MainActivity) sheet.requireActivity();
                // The sheet is dismissed before the import starts; with no file URI, the tap only
                // closes it.
                sheet.dismiss();
                if (!android.text.TextUtils.isEmpty(sheet.fileUri)) {
                    activity.setLoadingVisible(true);
                    // The loading view is shown before the background import starts. The import
                    // receives the activity, the file URI, the import type, the target group guid
                    // and 0.
                    ExecutorUtil.execute(null, new app.ui.BackgroundTask(activity, (Object) sheet.fileUri, (Object) sheet.importType, (Object) group.getGuid(), 0));
                }
                return;
            }
            case 8: {
                // Tablet group icon: shown in the open group dialog of the group panel.
                GroupIconFragment fragment = ((GroupIconAdapter) this.a).fragment;
                // The chosen icon is always kept on this fragment. When the group panel is open
                // with its icon view, the icon is also stored on that panel and drawn there.
                String icon = fragment.icons.get(position);
                fragment.selectedIcon = icon;
                if (fragment.isAdded()) {
                    GroupFragment groupFragment = ((wm_Tablet_MainActivity) fragment.requireActivity()).groupFragment;
                    if (groupFragment != null && groupFragment.iconView != null) {
                        groupFragment.selectedIcon = icon;
                        groupFragment.iconView.setImageDrawable(groupFragment.loadDrawableByName(icon));
                    }
                }
                fragment.dismiss();
                return;
            }
            case 9: {
                // Tablet folder picker: imports the given file into the folder, or moves the given
                // sheets there.
                GroupSelectorDialogFragment fragment = ((app.ui2.GroupSelectorAdapter) this.a).fragment;
                Group group = GroupManager.getInstance().getVisibleAt(position);
                // A detached dialog cannot reach its activity, so a late tap does nothing and the
                // dialog is not dismissed.
                if (!fragment.isAdded()) {
                    return;
                }
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) fragment.requireActivity();
                // Import mode takes precedence over the sheet list; the import task gets 12 here,
                // where the phone import sheet passes 0.
                if (fragment.importSheet) {
                    ExecutorUtil.execute(null, new BackgroundTask(activity, (Object) fragment.fileUri,
                            (Object) fragment.importType, (Object) group.getGuid(), 12));
                } else if (fragment.sheetGuids != null) {
                    ArrayList sheets = new ArrayList();
                    // Guids missing from the store are skipped, so the move covers only the sheets
                    // still present.
                    for (Object guid : fragment.sheetGuids) {
                        Sheet sheet = (Sheet) SheetStore.getInstance().sheetsByGuid.get(guid);
                        if (sheet != null) {
                            sheets.add(sheet);
                        }
                    }
                    // The source group is the currently selected one, falling back to the target
                    // group when it cannot be found. The save runs on the sheet thread and reports
                    // to the tablet sheet fragment with 1.
                    Group source = GroupManager.getInstance().findItem(GroupManager.getInstance().getSelectedId());
                    ExecutorUtil.execute("co.renbevio.android.sheet_thread", new SheetSaveTask(SheetStore.getInstance(), sheets,
                            group, source != null ? source : group, new SheetCallbacks(activity.sheetFragment, 1)));
                }
                fragment.dismiss();
                return;
            }
            case 10: {
                // Tablet account: edit the user name, as the phone account screen does.
                AccountFragment fragment = ((AccountSettingsAdapter) this.a).fragment;
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.requireContext(), R.style.alert_dialog_theme);
                builder.setTitle(R.string.editname);
                // The new-group input layout is reused for the name field, with its icon button
                // hidden.
                View contentView = fragment.getLayoutInflater().inflate(R.layout.wm_layout_new_group, (ViewGroup) null);
                EditText editText = contentView.findViewById(R.id.new_group_value);
                editText.setPadding(10, 0, 10, 0);
                contentView.findViewById(R.id.new_group_icon_btn).setVisibility(View.GONE);
                builder.setView(contentView);
                editText.setSingleLine();
                editText.setTextSize(14.0f);
                editText.setText(UserAccount.getInstance().getName());
                // OK goes to EditClickListener with the fragment, the field, the row position and
                // 3. The show listener is attached before show so it runs when the dialog appears,
                // and the text watcher follows later edits.
                builder.setPositiveButton(R.string.ok, new EditClickListener(fragment, editText, position, 3));
                builder.setNegativeButton(R.string.cancel, new DialogDismissListener2(7));
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new InputValidationListener(editText, dialog, 0));
                editText.addTextChangedListener((TextWatcher) new NonBlankTextWatcher(dialog, 0));
                // The window background follows the current theme's dialog color; getWindow is
                // called after create, once the dialog has its window.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                dialog.show();
                // Focus is requested after show, so the field is already in the shown window when
                // it takes focus.
                editText.requestFocus();
                return;
            }
            case 11: {
                app.ui2.DeleteAccountAdapter adapter = (app.ui2.DeleteAccountAdapter) this.a;
                ArrayList<String> items = adapter.fragment.items;
                // Tablet copy of id 5, with the same position-minus-one indexing into the
                // fragment's list.
                items.set(position - 1, "1".equals(items.get(position - 1)) ? "0" : "1");
                adapter.notifyDataSetChanged();
                return;
            }
            default: {
                // 12: an entry of the group panel's popup menu.
                GroupPopupMenu menu = ((GroupMenuAdapter) this.a).menuSource;
                // The menu closes first; the position is passed on only when an item listener is
                // set.
                menu.dismiss();
                if (menu.itemClickListener != null) {
                    menu.itemClickListener.onItemSelected(position);
                }
                return;
            }
        }
    }
}
