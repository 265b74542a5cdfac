/*
 * Runs the main group-list screen. It fills a RecyclerView from GroupManager and switches between
 * three states: a normal toolbar, a single-group action mode, and a tag-selection mode. It also
 * sends shortcut, widget, import and foldable launch intents on to the sheet, muse and login
 * screens. Bus events reach the @Subscribe onEvent methods, which add them to one of five pending
 * lists; each list is handled at once unless the activity is stopped, and onStartPrepare drains
 * all five. optionsMenu is captured in onCreateOptionsMenu and must exist before any toolbar setup
 * or addMenuAction runs. Pending shortcut state survives recreation through onSaveInstanceState
 * and initContent.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.core.state.b;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.api.ApiClient;

import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.wm_Application;

import com.google.android.material.button.EmptyTrashMenuListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.SheetShortcuts;
import app.sync.SyncScheduler;
import app.sync.UserAccount;


import app.events.ExportEvent;
import app.events.Event;
import app.events.GroupEvent;
import app.events.RefreshEvent;
import app.events.SheetEvent;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.editor2.Tag;
import app.editor2.TagManager;

import app.theme.ThemeManager;

import app.ui.ActionRunnable;
import app.ui.BackgroundTask;
import app.ui.BaseActivity;
import app.ui.ButtonColorListener;
import app.ui.DialogClickListener;
import app.ui.DialogClickListener2;
import app.ui.DialogDismissListener;
import app.ui.DialogShowListener;
import app.ui.GroupListAdapter;
import app.ui.ContentRefreshTask;
import app.ui.GroupSelectorSheet;
import app.ui.ListItemTouchCallback;
import app.ui.MainActivityAction;
import app.ui.MainActivityTask;
import app.ui.MainButtonClickListener;
import app.ui.MainDialogClickListener;
import app.ui.MainItemMenuListener;
import app.ui.MainResultCallback;
import app.ui.MainRunnable;
import app.ui.MainScrollListener;
import app.ui.MenuItemHandler;
import app.ui.PasswordToggleWatcher;
import app.ui.PreDrawOnceListener;
import app.ui.SheetMenuItemListener;
import app.ui.SheetOpenCallback;
import app.ui.FragmentRefreshCallback;
import app.ui.PreferenceUpdateTask;
import app.ui.SwitchingTextWatcher;
import app.ui.TagDialogFragment;
import app.ui.TrimmedInputActionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import org.greenrobot.eventbus.Subscribe;

public class wm_MainActivity extends BaseActivity
{
    // Read by callers before launching this screen; it carries no data.
    public static final int DEFAULT_FLAG = 0;

    public static final int NO_REQUEST_CODE = 0;

    /**
     * When true, the on-screen order of the tag rows differs from TagManager's order.
     * syncTagsIfDirty pushes that order and clears the flag; resetDragHelper(false) clears it
     * without pushing.
     */
    public boolean tagsDirty;
    public boolean deleteAccount;
    /**
     * True while a single group is selected and the toolbar shows that group's actions. While it
     * is set, taps, incremental list updates and the sync indicator are suppressed, and the first
     * data event leaves the mode.
     */
    public boolean actionMode;
    /**
     * True while tag rows are being picked. The picked names live in selectedTags, and the bottom
     * bar reflects them through updateTagFilterBar.
     */
    public boolean tagSelectMode;
    /**
     * Tag name that findAndScrollToGroup should reveal. It stays set until that tag is found
     * missing from TagManager, so a later data event can retry once the tag row exists.
     */
    public String pendingTagName;
    public View tagFilterBar;
    public TextView tagViewSelectedButton;
    /**
     * Set when a locked folder is opened with a correct password. onResume clears it and redraws
     * the whole list on return from the sheets screen.
     */
    public boolean needsRefresh;
    /**
     * Makes sure only one PreDrawOnceListener is ever attached to the list's view tree observer,
     * on the first data event that reaches that step.
     */
    public boolean preDrawListenerAdded;
    /**
     * Pending shortcut work: a new sheet in group "0", or an existing sheet by guid. Both values
     * are saved in onSaveInstanceState and restored in initContent, so recreation does not lose
     * them.
     */
    public boolean pendingNewSheet;
    public String pendingSheetGuid;
    /**
     * Increased before each shortcut request, so every request gets a new id. For example, a
     * counter of 3 makes the next request id 4; that id is passed to FragmentRefreshCallback with
     * the sheet guid.
     */
    public long shortcutCounter;
    /**
     * Guards hideContent and showContent so that each acts only on a real change between hidden
     * and shown.
     */
    public boolean contentHidden;
    /**
     * Paired with stoppedAwaitingShortcut. onStop sets the second flag only while this one is
     * true, and onResume shows the content again only when both are true, then clears both.
     */
    public boolean awaitingShortcutHide;
    public boolean stoppedAwaitingShortcut;
    public RecyclerView groupList;
    public GroupListAdapter groupAdapter;
    public Menu optionsMenu;
    public ExtendedFloatingActionButton addButton;
    public String selectedIcon;
    public ImageView iconPreview;
    public EditText nameInput;
    public RecyclerView.ViewHolder pendingHolder;
    public TextView statusText;
    public AlertDialog subscribeDialog;
    public AlertDialog warningDialog;
    public AlertDialog noticeDialog;
    public AlertDialog unlockDialog;
    public AlertDialog groupEditDialog;
    public AlertDialog expiredDialog;
    public int lastPosition;
    /**
     * Drag state of the list; resetDragHelper puts it back to 0. A value of 2 while in tag-select
     * mode makes data updates and the insert/remove helper skip refreshing the list.
     */
    public int dragState;
    public ItemTouchHelper dragHelper;
    public RecyclerView.ViewHolder swipedHolder;
    public ProgressBar loadingView = null;
    /**
     * Names of the tags picked in tag-select mode. The LinkedHashSet drops duplicates and keeps
     * pick order, and the set is cleared on every entry to or exit from tag-select mode.
     */
    public final LinkedHashSet selectedTags = new LinkedHashSet<>();
    /**
     * Queues for the five bus event types. Each onEvent appends here, and the matching handle
     * method walks the queue in arrival order and then clears it.
     */
    public final ArrayList pendingAccountEvents = new ArrayList<>();
    public final ArrayList pendingDataEvents = new ArrayList<>();
    public final ArrayList pendingGroupEvents = new ArrayList<>();
    public final ArrayList pendingItemEvents = new ArrayList<>();
    public final ArrayList pendingLockEvents = new ArrayList<>();
    /**
     * Import source and MIME type held only while handleImportIntent runs. They are reset to null
     * on every exit path, whether the copy failed or the group picker was shown.
     */
    public Uri importUri = null;
    public String importType = null;
    public boolean started = false;
    /**
     * Guid of a group waiting for a lock password to be set. handleAccountEvents locks it when a
     * lockPasswordSet event arrives, then clears it.
     */
    public String pendingLockGuid = null;

    /**
     * Shows the password prompt for the row at this adapter position, but only when GroupManager
     * reports the group can be expanded; otherwise it does nothing.
     */
    public static void promptUnlockForPosition(wm_MainActivity activity, int position)
    {
        Group item = GroupManager.getInstance().getItemAt(position);
        if (item != null && GroupManager.getInstance().canExpand(item.getGuid()))
        {
            activity.showUnlockDialog(item.getGuid());
        }
    }

    /**
     * Builds the single-group action toolbar for a long-pressed row and returns whether the press
     * was handled. It returns false with no changes for a missing group, during tag selection, for
     * the "all" and "muse" rows, and for group "1" when hasUnsyncedSheets is false. Every other
     * path returns true after adding a menu suited to the group kind: the tag root, a single tag,
     * "2" or "fav", "0", "1", a hidden group, an expandable group, or an ordinary group.
     */
    public static boolean setupGroupMenu(int position, wm_MainActivity activity, String guid)
    {
        Group group = GroupManager.getInstance().findItem(guid);
        boolean isLocked = GroupManager.getInstance().hasUnsyncedSheets();

        if (group == null || activity.tagSelectMode || group.getGuid().equals("all") || group.getGuid().equals("muse"))
            return false;
        // Tag rows need a subscription. The press still counts as handled, so the caller shows the
        // alert instead of treating the press as unhandled.
        if (group.isTag() && !UserAccount.getInstance().isSubscribed())
        {
            activity.showTagSubscribeAlert();
            return true;
        }
        if (group.getGuid().equals("1") && !isLocked)
            return false;

        // Clears every row's flag first and then sets it only on the pressed row, so exactly one
        // row is highlighted. notifyItemChanged then redraws that position.
        GroupManager.getInstance().clearFlags();
        activity.groupAdapter.notifyDataSetChanged();

        group.dirty = true;
        activity.groupAdapter.notifyItemChanged(position);

        // Entering action mode goes through setupSelectionToolbar, which clears optionsMenu. The
        // group-specific items below are therefore added to an empty menu; reordering these steps
        // would leave the normal menu items in place.
        activity.setActionMode(true);

        Group item = GroupManager.getInstance().findItem(guid);
        if (item == null)
            return true;

        if (item.isTag())
        {
            // The tag root gets two actions, create and manage, built with addMenuAction and
            // MainActivityTask codes 6 and 7 instead of an inflated menu.
            if ("tags_root".equals(item.getGuid()))
            {
                activity.addMenuAction(
                        co.renbevio.android.R.string.tag_create_new,
                        co.renbevio.android.R.drawable.ic_baseline_add_24,
                        new MainActivityTask(activity, 6));
                activity.addMenuAction(
                        co.renbevio.android.R.string.tag_manage_all,
                        co.renbevio.android.R.drawable.ic_menu_edit,
                        new MainActivityTask(activity, 7));
                return true;
            }
            if (item.getGuid().startsWith("tag:"))
            {
                // A tag row's guid is "tag:" plus the tag name, so substring(4) gives the name.
                // For example, "tag:work" becomes "work", which the rename, recolor and delete
                // actions (codes 0, 1, 2) receive.
                String tagName = item.getGuid().substring(4);
                activity.addMenuAction(
                        co.renbevio.android.R.string.tag_rename,
                        co.renbevio.android.R.drawable.ic_menu_edit,
                        new MainActivityAction(0, activity, tagName));
                activity.addMenuAction(
                        co.renbevio.android.R.string.tag_recolor,
                        co.renbevio.android.R.drawable.ic_menu_palette,
                        new MainActivityAction(1, activity, tagName));
                activity.addMenuAction(
                        co.renbevio.android.R.string.tag_delete,
                        co.renbevio.android.R.drawable.ic_menu_delete,
                        new MainActivityAction(2, activity, tagName));
            }
            return true;
        }

        if (item.getGuid().equals("2") || item.getGuid().equals("fav"))
        {
            activity.getMenuInflater().inflate(co.renbevio.android.R.menu.wm_edit_group_hidden_menu, activity.optionsMenu);
            activity.optionsMenu.findItem(co.renbevio.android.R.id.hidden_item).setOnMenuItemClickListener(new SheetMenuItemListener(activity, position));
            return true;
        }

        if (item.getGuid().equals("0"))
        {
            activity.getMenuInflater().inflate(co.renbevio.android.R.menu.wm_edit_group_sort_menu, activity.optionsMenu);
            activity.setupSortMenu(guid, activity.optionsMenu.findItem(co.renbevio.android.R.id.sort_item));
            return true;
        }

        if (item.getGuid().equals("1"))
        {
            activity.getMenuInflater().inflate(co.renbevio.android.R.menu.wm_edit_group_clean_menu, activity.optionsMenu);
            activity.optionsMenu.findItem(co.renbevio.android.R.id.clean_item).setOnMenuItemClickListener(
                    new EmptyTrashMenuListener(activity, 1));
            return true;
        }

        // Hidden groups offer only put back and erase, through MainItemMenuListener codes 0 and 1.
        // The checks after this one are not reached for them.
        if (GroupManager.getInstance().isHidden(item.getGuid()))
        {
            activity.getMenuInflater().inflate(co.renbevio.android.R.menu.wm_put_back_menu, activity.optionsMenu);

            MenuItem putBackItem = activity.optionsMenu.findItem(co.renbevio.android.R.id.put_back_item);
            MenuItem deleteItem = activity.optionsMenu.findItem(co.renbevio.android.R.id.erase_item);

            putBackItem.setOnMenuItemClickListener(new MainItemMenuListener(0, activity, guid));
            deleteItem.setOnMenuItemClickListener(new MainItemMenuListener(1, activity, guid));
            return true;
        }

        // An expandable group offers only the unlock item (code 2), so a locked group never gets
        // the full edit menu.
        if (GroupManager.getInstance().canExpand(item.getGuid()))
        {
            activity.getMenuInflater().inflate(co.renbevio.android.R.menu.wm_edit_group_unlock_menu, activity.optionsMenu);
            activity.optionsMenu.findItem(co.renbevio.android.R.id.unlock_group_item).setOnMenuItemClickListener(
                    new MainItemMenuListener(2, activity, guid));
            return true;
        }

        activity.getMenuInflater().inflate(co.renbevio.android.R.menu.wm_edit_group_menu, activity.optionsMenu);

        MenuItem createGroupItem = activity.optionsMenu.findItem(co.renbevio.android.R.id.new_folder_item);
        MenuItem modifyGroupItem = activity.optionsMenu.findItem(co.renbevio.android.R.id.modify_item);
        MenuItem sortItem = activity.optionsMenu.findItem(co.renbevio.android.R.id.sort_item);
        MenuItem deleteItem = activity.optionsMenu.findItem(co.renbevio.android.R.id.delete_item);
        MenuItem itemLock = activity.optionsMenu.findItem(co.renbevio.android.R.id.lock_item);
        MenuItem itemOpen = activity.optionsMenu.findItem(co.renbevio.android.R.id.unlock_item);
        MenuItem itemRemoveLock = activity.optionsMenu.findItem(co.renbevio.android.R.id.remove_lock_item);

        activity.setupSortMenu(guid, sortItem);

        // Exactly one of lock or open is visible, chosen by canExpand. Remove-lock appears only
        // when the group is not expandable but can collapse. For example, canExpand false and
        // canCollapse true shows lock and remove-lock and hides open.
        boolean flags = GroupManager.getInstance().canExpand(guid);
        boolean canCollapse = GroupManager.getInstance().canCollapse(guid);
        itemLock.setVisible(!flags);
        itemOpen.setVisible(flags);
        itemRemoveLock.setVisible(!flags && canCollapse);
        createGroupItem.setOnMenuItemClickListener(new MainItemMenuListener(3, activity, guid));
        modifyGroupItem.setOnMenuItemClickListener(new MainItemMenuListener(4, activity, guid));
        deleteItem.setOnMenuItemClickListener(new MainItemMenuListener(5, activity, guid));
        itemLock.setOnMenuItemClickListener(new MainItemMenuListener(6, activity, guid));
        itemOpen.setOnMenuItemClickListener(new MainItemMenuListener(7, activity, guid));
        itemRemoveLock.setOnMenuItemClickListener(new MainItemMenuListener(8, activity, guid));
        return true;
    }

    /**
     * Turns a change map with "del" and "ins" lists of positions into RecyclerView notifications.
     * A null map redraws everything. Nothing is done in action mode, or while dragging (dragState
     * 2) in tag-select mode.
     */
    public static void applyInsertRemoveChanges(wm_MainActivity activity, HashMap changes)
    {
        if (activity.actionMode) return;
        if (activity.tagSelectMode && activity.dragState == 2) return;
        if (changes == null)
        {
            activity.groupAdapter.notifyDataSetChanged();
            return;
        }
        // Empties the recycled view pool so rows rebound after the structural change are not taken
        // from stale cached views.
        activity.groupList.getRecycledViewPool().clear();
        ArrayList deletes = (ArrayList) changes.get("del"), ins = (ArrayList) changes.get("ins");
        int totalCount = (deletes == null ? 0 : deletes.size()) + (ins == null ? 0 : ins.size());
        // Too many changes to animate one by one
        if (totalCount > 100)
        {
            activity.groupAdapter.notifyDataSetChanged();
            return;
        }
        if (deletes != null && !deletes.isEmpty())
        {
            // Removals are announced from the highest position down, so each earlier removal does
            // not shift the positions still to come. For example, [2, 5, 3] is sent as 5, 3, 2.
            Collections.sort(deletes, Collections.reverseOrder());
            for (int u = 0; u < deletes.size(); u++)
            {
                int position = (Integer) deletes.get(u);
                activity.groupAdapter.notifyItemRemoved(position);
            }
        }
        if (ins != null && !ins.isEmpty())
        {
            // Inserts go in ascending order, so each position refers to the list as it stands
            // after the earlier inserts. For example, [4, 1] is sent as 1, then 4.
            Collections.sort(ins);
            for (int u = 0; u < ins.size(); u++)
            {
                int position = (Integer) ins.get(u);
                activity.groupAdapter.notifyItemInserted(position);
            }
        }
    }

    /**
     * Resolves the theme's selectableItemBackground attribute and returns its drawable resource id
     * for use as a ripple background.
     */
    public static int getSelectableBackgroundRes(wm_MainActivity activity)
    {
        TypedValue tv = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        return tv.resourceId;
    }

    /**
     * Tap handler for a row. Taps are ignored in either selection mode and for a position with no
     * group. The empty tag root opens the tag manager or a subscription alert, "fav" needs a
     * subscription, "muse" opens its own screen, and any other group opens its sheets through
     * openGroup.
     */
    public static void onGroupClicked(wm_MainActivity activity, int position)
    {
        if (activity.actionMode || activity.tagSelectMode) return;
        Group item = GroupManager.getInstance().getItemAt(position);
        if (item == null) return;
        if (item.getGuid().equals("tags_root") && TagManager.getInstance().tags.isEmpty())
        {
            if (UserAccount.getInstance().isSubscribed())
                TagDialogFragment.showManager(activity);
            else
                activity.showTagSubscribeAlert();
            return;
        }
        if (item.getGuid().equals("fav") && !UserAccount.getInstance().isSubscribed())
        {
            activity.showFavoriteSubscribe();
            return;
        }
        if (item.getGuid().equals("muse"))
        {
            // The add button is hidden before leaving the screen; onResume brings it back after a
            // short delay if it is not shown on return.
            BaseActivity.hideFabAnimated(activity.addButton);
            activity.launchActivity(activity, wm_MuseActivity.class, 0);
            return;
        }
        BaseActivity.hideFabAnimated(activity.addButton);
        activity.openGroup(item.getGuid());
    }

    /**
     * Adds an always-visible toolbar action. The icon is mutated before tinting so the tint does
     * not change the shared drawable used elsewhere. A missing drawable leaves the item without an
     * icon. The click goes through MenuItemHandler, which receives the runnable.
     */
    public final void addMenuAction(int titleRes, int iconRes, Runnable action)
    {
        MenuItem item = optionsMenu.add(titleRes);
        Drawable icon = ResourcesCompat.getDrawable(getResources(), iconRes, null);
        if (icon != null)
        {
            icon = icon.mutate();
            DrawableCompat.setTint(icon, getColor(co.renbevio.android.R.color.menu_icon_edit_color));
            item.setIcon(icon);
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItemHandler(this, action, 0));
    }

    /**
     * Applies the theme's menu icon colour to every current item in optionsMenu. It does nothing
     * before onCreateOptionsMenu has stored the menu.
     */
    public final void tintMenuIcons()
    {
        if (optionsMenu == null) return;
        for (int index = 0; index < optionsMenu.size(); index++)
        {
            Drawable icon = optionsMenu.getItem(index).getIcon();
            if (icon != null)
                DrawableCompat.setTint(icon, ThemeManager.getInstance().theme.menuIconColor());
        }
    }

    /**
     * Checks a folder password by hashing it with DisplayUtils.md5 and comparing the result with
     * the stored lock hash. On a match it expands the group if it can be expanded, marks the list
     * for redraw on return, and opens the group. Any mismatch only shows a toast.
     */
    public final void verifyFolderPassword(String groupGuid, String password)
    {
        String encrypted = DisplayUtils.md5(password);
        String stored = UserAccount.getInstance().getLockPasswordMd5();
        if (encrypted.equals(stored))
        {
            if (GroupManager.getInstance().canExpand(groupGuid))
            {
                GroupManager.getInstance().setExpanded(groupGuid);
            }
            BaseActivity.hideFabAnimated(addButton);
            needsRefresh = true;
            openGroup(groupGuid);
            return;
        }
        Toast.makeText(this, getString(co.renbevio.android.R.string.password_error4), Toast.LENGTH_SHORT).show();
    }

    /**
     * Dismisses any of the six tracked dialogs that is showing; onDestroy calls it so no dialog is
     * left showing after the activity is destroyed.
     */
    public final void dismissDialogs()
    {
        if (subscribeDialog != null && subscribeDialog.isShowing()) subscribeDialog.dismiss();
        if (warningDialog != null && warningDialog.isShowing()) warningDialog.dismiss();
        if (noticeDialog != null && noticeDialog.isShowing()) noticeDialog.dismiss();
        if (unlockDialog != null && unlockDialog.isShowing()) unlockDialog.dismiss();
        if (groupEditDialog != null && groupEditDialog.isShowing()) groupEditDialog.dismiss();
        // Zeroing the alert time lets updateTrialBanner show the expired-plan reminder again
        // without waiting out the one-day gap.
        if (expiredDialog != null && expiredDialog.isShowing())
        {
            DownloadState.getInstance().expiredAlertTime = 0L;
            expiredDialog.dismiss();
        }
    }

    /**
     * Splits the given groups by their pinned flag. Pinned groups are only dropped from
     * GroupManager's expanded set, and shortcuts are refreshed when one was actually removed.
     * Unpinned groups become lock records handed to a ContentRefreshTask on the executor. An empty
     * list does nothing.
     */
    public final void lockGroups(ArrayList items)
    {
        ArrayList<String> unpinned = new ArrayList<>();
        ArrayList<String> pinned = new ArrayList<>();

        for (int index = 0; index < items.size(); index++)
        {
            Group item = (Group) items.get(index);
            if (!item.pinned)
                unpinned.add(item.getGuid());
            else
                pinned.add(item.getGuid());
        }

        if (!pinned.isEmpty())
        {
            for (String guidPinned : pinned)
            {
                // remove returns true only when the guid was in the set, so shortcuts are
                // refreshed just for groups that really changed state.
                if (GroupManager.getInstance().expandedIds.remove(guidPinned))
                    SheetShortcuts.getInstance().refreshShortcuts(wm_Application.instance);
            }
            GroupManager.getInstance().notifyChanged(new b(15));
        }

        if (unpinned.isEmpty()) return;

        // Builds one record per unpinned group, all sharing the current database usn. For example,
        // groups "g1" and "g2" with usn 42 give {local_id: g1, usn: "42", is_locked: "1"} and the
        // same for g2.
        ArrayList data = new ArrayList();
        int usn = Database.getInstance().getUsn();
        for (String item : unpinned)
        {
            HashMap map = new HashMap();
            map.put("local_id", item);
            map.put("usn", String.valueOf(usn));
            map.put("is_locked", "1");
            data.add(map);
        }
        ExecutorUtil.execute(null, new ContentRefreshTask(this, data, 2));
    }

    /**
     * Entry point for unlocking with a typed password. An empty password is ignored. With a stored
     * hash and the forget_folder_password flag not set, the check runs locally in
     * verifyFolderPassword. Otherwise the lock password is synced from the server first, and the
     * guid and password are passed to the callback.
     */
    public final void checkAndUnlock(String pwd_guid, String password)
    {
        if (TextUtils.isEmpty(password)) return;
        if (!TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5()) && !Database.parseBoolean(Database.getInstance().getValue("forget_folder_password")))
        {
            verifyFolderPassword(pwd_guid, password);
            return;
        }
        // Refresh the lock password from the server before checking
        ApiClient.getInstance().syncLockPassword(new androidx.transition.a_2(this, pwd_guid, password, 2));
    }

    /**
     * Shows the sync indicator row once, by setting the shared flag and redrawing position 0.
     * Repeated start events, or either selection mode, change nothing.
     */
    public final void startSyncIndicator()
    {
        if (!DownloadState.getInstance().syncIndicatorShown && !actionMode && !tagSelectMode)
        {
            DownloadState.getInstance().syncIndicatorShown = true;
            groupAdapter.notifyItemChanged(0);
        }
    }

    /**
     * Ends any swipe or drag on swipedHolder and installs a fresh ItemTouchHelper on the list. It
     * does nothing when no holder was recorded. With forceRefresh false, a pending tag reorder is
     * discarded before syncTagsIfDirty runs; with true, it is saved.
     */
    public final void resetDragHelper(boolean forceRefresh)
    {
        RecyclerView.ViewHolder holder = swipedHolder;
        if (holder == null) return;

        if (!forceRefresh) tagsDirty = false;

        View itemView = holder.itemView;
        syncTagsIfDirty();
        // Resets the translation and elevation the touch helper left on the row's view, so the
        // recycled row is not drawn shifted.
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(itemView);
        // Detaching and replacing the helper drops any gesture still in progress, so the new
        // ListItemTouchCallback starts from a clean state.
        dragHelper.attachToRecyclerView(null);
        dragHelper = new ItemTouchHelper(new ListItemTouchCallback(this));
        dragHelper.attachToRecyclerView(groupList);
        dragState = 0;
    }

    /**
     * Works out a lowercase file extension with the leading dot. It tries, in order, the content
     * provider's display name, the URI's last path segment, and the MIME type, which has explicit
     * markdown, plain text and app-type cases before MimeTypeMap. Any exception, or no match,
     * returns ".renbevio".
     */
    public final String resolveFileExtension(Uri uri)
    {
        String fallback = TextUtils.isEmpty(".renbevio") ? ".bin" : ".renbevio";
        try
        {
            if ("content".equalsIgnoreCase(uri.getScheme()))
            {
                try (Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null))
                {
                    if (cursor != null && cursor.moveToFirst())
                    {
                        String displayName = cursor.getString(0);
                        if (!TextUtils.isEmpty(displayName))
                        {
                            int dot = displayName.lastIndexOf('.');
                            // The dot must exist and must not be the last character. For example,
                            // "Notes.MD" gives ".md", while "draft." is skipped and the next
                            // source is tried.
                            if (dot >= 0 && dot < displayName.length() - 1)
                                return displayName.substring(dot).toLowerCase(Locale.US);
                        }
                    }
                }
            }
            String lastPathSegment = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastPathSegment))
            {
                // Keeps only the part after the last slash, then the same dot rule applies. For
                // example, "folder/report.PDF" becomes "report.PDF" and gives ".pdf".
                int slash = lastPathSegment.lastIndexOf('/');
                if (slash >= 0 && slash < lastPathSegment.length() - 1)
                    lastPathSegment = lastPathSegment.substring(slash + 1);
                int dot = lastPathSegment.lastIndexOf('.');
                if (dot >= 0 && dot < lastPathSegment.length() - 1)
                    return lastPathSegment.substring(dot).toLowerCase(Locale.US);
            }
            String type = getContentResolver().getType(uri);
            if (!TextUtils.isEmpty(type))
            {
                if ("text/markdown".equalsIgnoreCase(type) || "text/x-markdown".equalsIgnoreCase(type))
                    return ".md";
                if ("text/plain".equalsIgnoreCase(type))
                    return ".txt";
                if ("application/renbevio".equalsIgnoreCase(type))
                    return ".renbevio";
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                if (!TextUtils.isEmpty(extension))
                    return "." + extension.toLowerCase(Locale.US);
            }
        }
        catch (Exception e)
        {
        }
        return fallback;
    }

    /**
     * Always forgets swipedHolder. When a tag reorder is pending, it collects tag names in the
     * list's current order from the "tag:" rows and, for subscribed users only, hands them to
     * TagManager.reorderTags. Non-subscribers lose the reorder, because the flag is cleared first.
     */
    public final void syncTagsIfDirty()
    {
        swipedHolder = null;
        if (!tagsDirty) return;
        tagsDirty = false;

        ArrayList<String> tagNames = new ArrayList<>();
        ArrayList gs = GroupManager.getInstance().items;
        int size = gs.size();
        for (int index = 0; index < size; index++)
        {
            Group group = (Group) gs.get(index);
            if (group.getGuid().startsWith("tag:"))
            {
                tagNames.add(group.getGuid().substring(4));
            }
        }
        if (UserAccount.getInstance().isSubscribed())
            TagManager.getInstance().reorderTags(tagNames);
    }

    public final void openSubscribe()
    {
        launchActivity(this, wm_SubscribeActivity.class, 0);
    }

    /**
     * Records the group as current in DownloadState and opens the sheets screen for it with
     * create_sheet set to false.
     */
    public final void openGroup(String guid)
    {
        DownloadState.getInstance().currentGroup = guid;
        Bundle bundle = new Bundle();
        bundle.putString("group", guid);
        bundle.putBoolean("create_sheet", false);
        launchActivityWithExtras(this, wm_SheetsActivity.class, bundle, 0);
    }

    /**
     * Handles an "import" launch. It copies the shared URI into a temp file in 4 KB chunks,
     * removes the import extras so the same intent is not imported twice, and shows
     * GroupSelectorSheet with the local file URI and type. A missing URI, a missing temp file, a
     * null stream or a copy error stops the import and clears the import fields.
     */
    public final void handleImportIntent()
    {
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.getBoolean("import", false)) return;
        String uriString = extras.getString("uri");
        if (TextUtils.isEmpty(uriString)) return;

        importUri = Uri.parse(uriString);
        importType = extras.getString("type");
        // A file whose resolved extension is ".renbevio" is treated as the app's own type even
        // when the sender gave another MIME type or none.
        if (".renbevio".equalsIgnoreCase(resolveFileExtension(importUri)) && !"application/renbevio".equalsIgnoreCase(importType))
            importType = "application/renbevio";

        File file = FileCache.createTempFile();
        if (file == null)
        {
            importUri = null;
            importType = null;
            return;
        }

        // Copy the shared content into a local file before importing
        try (InputStream input = getContentResolver().openInputStream(importUri);
             FileOutputStream output = new FileOutputStream(file))
        {
            if (input == null)
            {
                file.delete();
                importUri = null;
                importType = null;
                return;
            }
            // Reads until the stream reports -1 and writes exactly the number of bytes each read
            // returned, so a final short chunk is not padded.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        catch (Exception e)
        {
            file.delete();
            importUri = null;
            importType = null;
            return;
        }

        // From here on the import refers to the local copy. The bundle keys file_uri and
        // import_type match those read back in onActivityResult for request 801.
        importUri = Uri.fromFile(file);
        getIntent().removeExtra("import");
        getIntent().removeExtra("uri");
        getIntent().removeExtra("type");
        Uri uri = importUri;
        if (uri != null)
        {
            String fileUri = uri.toString();
            String type = importType;
            GroupSelectorSheet selector = new GroupSelectorSheet();
            Bundle bundle = new Bundle();
            bundle.putString("file_uri", fileUri);
            bundle.putString("import_type", type);
            selector.setArguments(bundle);
            selector.show(getSupportFragmentManager(), "import_group_selector");
            importUri = null;
            importType = null;
        }
    }

    /**
     * Does nothing when no user is logged in. Otherwise it logs out locally, notifies the server
     * with the token captured beforehand, and then queues MainActivityTask code 1 on the "main"
     * executor.
     */
    public final void logout()
    {
        if (!UserAccount.getInstance().isLoggedIn()) return;
        String token = UserAccount.getInstance().getToken();
        UserAccount.getInstance().logout();
        ApiClient.getInstance().logout(token, new b(14));
        ExecutorUtil.execute("main", new MainActivityTask(this, 1));
    }

    /**
     * The shared loginShown flag keeps a second login screen from stacking. Once the flag is set,
     * later calls return at once. The result returns under request code 803.
     */
    public final void showLogin()
    {
        if (DownloadState.getInstance().loginShown) return;
        DownloadState.getInstance().loginShown = true;
        Bundle bundle = new Bundle();
        bundle.putBoolean("delete_account", deleteAccount);
        launchActivityWithExtras(this, wm_LoginActivity.class, bundle, 803);
    }

    /**
     * Hides the activity content and paints the decor view with the window background colour.
     * initContent and handleShortcutIntent use it while a shortcut sheet is being opened;
     * showContent reverses it.
     */
    public final void hideContent()
    {
        if (contentHidden) return;
        contentHidden = true;
        getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().theme.windowBackgroundColor());

        View content = findViewById(android.R.id.content);
        if (content != null) content.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates a group from a key such as "group_ab_cd", which becomes guid "ab-cd". The new group
     * is nested under parentGroup unless the parent is null, "0", "2", "all" or hidden, in which
     * case parentGuid stays null. A real parent is expanded first so the new child can be seen.
     */
    public final void createGroupUnder(Group parentGroup, String guid, String newGroupKey)
    {
        String newGroupGuid = newGroupKey.replace("group_", "").replace("_", "-");
        String parentGuid = null;
        if (parentGroup != null && !parentGroup.getGuid().equals("0") && !parentGroup.getGuid().equals("2") && !parentGroup.getGuid().equals("all") && !GroupManager.getInstance().isHidden(parentGroup.getGuid()))
        {
            parentGuid = parentGroup.getGuid();
            parentGroup.setExpanded(true);
        }
        GroupManager.getInstance().addGroup(guid, newGroupGuid, parentGuid, new MainResultCallback(this, 4));
    }

    /**
     * Needs group "0". It asks SheetStore to save a sheet in that group with null content, and
     * when a guid comes back it schedules a sync whose callback opens that sheet.
     */
    public final void applyStoredDefaultSheet()
    {
        Group defaultGroup = GroupManager.getInstance().findItem("0");
        if (defaultGroup == null) return;
        String sheetGuid = SheetStore.getInstance().saveSheetContent(defaultGroup.getGuid(), null);
        if (TextUtils.isEmpty(sheetGuid)) return;
        SheetStore.getInstance().scheduleSync(false, new SheetOpenCallback(1, this, sheetGuid));
    }

    /**
     * Opening a sheet from a shortcut needs a subscription. Without one, the pending guid is
     * dropped, the content is shown again, shortcuts are refreshed and an alert offers the
     * subscription screen. With one, the shortcut lookup runs asynchronously and reports back
     * through FragmentRefreshCallback with this request id.
     */
    public final void openShortcutSheet(long requestId, String sheetGuid)
    {
        if (!UserAccount.getInstance().isSubscribed())
        {
            pendingSheetGuid = null;
            showContent();
            SheetShortcuts.getInstance().refreshShortcuts(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, co.renbevio.android.R.style.alert_dialog_theme);
            builder.setMessage(getString(co.renbevio.android.R.string.sheet_shortcut_sub_alert));
            builder.setPositiveButton(getString(co.renbevio.android.R.string.show_subscrptions), new MainDialogClickListener(this, 6));
            builder.setNegativeButton(getString(co.renbevio.android.R.string.cancel), new DialogDismissListener(18));
            builder.show();
            return;
        }
        SheetShortcuts shortcuts = SheetShortcuts.getInstance();
        FragmentRefreshCallback callback = new FragmentRefreshCallback(this, requestId, sheetGuid);
        ExecutorUtil.executeAsync(new ActionRunnable(shortcuts, sheetGuid, callback, 15));
    }

    /**
     * Handles queued sync start and finish events. A start shows the indicator row. A finish hides
     * it only when it is shown and no selection mode is active, so the row is redrawn just when
     * its state changes.
     */
    public final void handleItemEvents()
    {
        ArrayList events = pendingItemEvents;
        int size = events.size();
        for (int index = 0; index < size; index++)
        {
            Event event = (Event) events.get(index);
            if (event.syncStarted)
            {
                startSyncIndicator();
                continue;
            }
            if (event.syncFinished && DownloadState.getInstance().syncIndicatorShown && !actionMode && !tagSelectMode)
            {
                DownloadState.getInstance().syncIndicatorShown = false;
                groupAdapter.notifyItemChanged(0);
            }
        }
        events.clear();
    }

    /**
     * Applies queued group-list changes. Each event first ends any swipe, discarding a pending tag
     * reorder. In action mode the event only exits that mode and closes dialogs. Otherwise the
     * event's change map is turned into either a full redraw or per-position notifications. After
     * the queue is cleared, a pending tag scroll and a pending new sheet are retried, because both
     * depend on the list holding the groups they look for.
     */
    public final void handleDataEvents()
    {
        ArrayList events = pendingDataEvents;
        int size = events.size();
        for (int index = 0; index < size; index++)
        {
            GroupEvent event = (GroupEvent) events.get(index);
            HashMap changes = event.data;

            resetDragHelper(false);

            if (actionMode)
            { setActionMode(false); dismissDialogs(); continue; }
            // While a tag row is being dragged in tag-select mode (dragState 2), list updates are
            // skipped so the drag is not disturbed.
            if (tagSelectMode && dragState == 2)
                continue;

            if (!preDrawListenerAdded)
            {
                preDrawListenerAdded = true;
                ViewTreeObserver observer = groupList.getViewTreeObserver();
                observer.addOnPreDrawListener(new PreDrawOnceListener(this, observer));
            }
            // A tag refresh can delete tags. The selection is therefore trimmed to tags that still
            // exist, each tag row's flag is re-derived from the trimmed set, and the bottom bar
            // count is updated before a full redraw.
            if (changes != null && Boolean.TRUE.equals(changes.get("tag_refresh")))
            {
                if (tagSelectMode && !selectedTags.isEmpty())
                {
                    HashSet validNames = new HashSet<>();
                    ArrayList allTags = TagManager.getInstance().getTags();
                    for (int t = 0; t < allTags.size(); t++)
                    {
                        Tag tagObj = (Tag) allTags.get(t);
                        validNames.add(tagObj.guid);
                    }
                    selectedTags.retainAll(validNames);
                    ArrayList gs = GroupManager.getInstance().items;
                    for (int p = 0; p < gs.size(); p++)
                    {
                        Group it = (Group) gs.get(p);
                        if (it.getGuid().startsWith("tag:"))
                        {
                            it.dirty = selectedTags.contains(it.getGuid().substring(4));
                        }
                    }
                    updateTagFilterBar();
                }
                groupAdapter.notifyDataSetChanged();
                continue;
            }
            if (changes == null)
            {
                groupAdapter.notifyDataSetChanged();
                continue;
            }

            groupList.getRecycledViewPool().clear();

            ArrayList deletes = (ArrayList) changes.get("del");
            ArrayList ins = (ArrayList) changes.get("ins");
            ArrayList moves = (ArrayList) changes.get("mov");
            ArrayList updates = (ArrayList) changes.get("upd");

            int totalCount = 0;
            if (deletes != null) totalCount += deletes.size();
            if (ins != null) totalCount += ins.size();
            if (moves != null) totalCount += moves.size();
            if (updates != null) totalCount += updates.size();

            // More than 100 changes across all four lists causes a full redraw instead. For
            // example, 50 deletes, 30 inserts, 15 moves and 6 updates makes 101.
            if (totalCount > 100)
            {
                groupAdapter.notifyDataSetChanged();
                continue;
            }

            if (deletes != null && !deletes.isEmpty())
            {
                Collections.sort(deletes, Collections.reverseOrder());
                for (int u = 0; u < deletes.size(); u++)
                {
                    int position = (Integer) deletes.get(u);
                    groupAdapter.notifyItemRemoved(position);
                }
            }
            if (ins != null && !ins.isEmpty())
            {
                Collections.sort(ins);
                for (int u = 0; u < ins.size(); u++)
                {
                    int position = (Integer) ins.get(u);
                    groupAdapter.notifyItemInserted(position);
                }
            }
            // Moves are sent in the order given, each as a from and to pair, after the deletes and
            // inserts have been applied.
            if (moves != null && !moves.isEmpty())
            {
                for (int u = 0; u < moves.size(); u++)
                {
                    ArrayList pair = (ArrayList) moves.get(u);
                    int fromPosition = (Integer) pair.get(0);
                    int toPosition = (Integer) pair.get(1);
                    groupAdapter.notifyItemMoved(fromPosition, toPosition);
                }
            }
            // Updates are sent in ascending order and only for positions inside the current item
            // count. For example, with 10 items, an update at position 12 is dropped.
            if (updates != null && !updates.isEmpty())
            {
                Collections.sort(updates);
                int itemSize = GroupManager.getInstance().items.size();
                for (int u = 0; u < updates.size(); u++)
                {
                    int position = (Integer) updates.get(u);
                    if (position >= 0 && position < itemSize)
                        groupAdapter.notifyItemChanged(position);
                }
            }
        }
        events.clear();
        findAndScrollToGroup();
        openPendingNewSheet();
    }

    /**
     * Looks for any queued sheet event that both reloaded sheets and forced a count. If one is
     * found, a single MainActivityTask code 5 is queued on the group thread, no matter how many
     * events matched.
     */
    public final void handleThreadEvents()
    {
        boolean shouldRefresh = false;
        ArrayList events = pendingGroupEvents;
        int size = events.size();
        for (int index = 0; index < size; index++)
        {
            SheetEvent event = (SheetEvent) events.get(index);
            if (event.sheetsReloaded && event.countForced) { shouldRefresh = true; break; }
        }
        events.clear();
        if (shouldRefresh)
        {
            ExecutorUtil.execute("co.renbevio.android.group_thread", new MainActivityTask(this, 5));
        }
    }

    /**
     * Only the first changed refresh event matters: it redraws position 0 unless a selection mode
     * is active, and the loop stops. The whole queue is cleared either way.
     */
    public final void handleLockEvents()
    {
        ArrayList events = pendingLockEvents;
        int size = events.size();
        for (int index = 0; index < size; index++)
        {
            RefreshEvent event = (RefreshEvent) events.get(index);
            if (!event.changed)
                continue;
            if (!actionMode && !tagSelectMode)
                groupAdapter.notifyItemChanged(0);
            break;
        }
        events.clear();
    }

    /**
     * Handles each queued account event by the first flag that is set, in this order: logout,
     * subscription change, deletion, bind required, account change, lock password set. Later flags
     * on the same event are ignored.
     */
    public final void handleAccountEvents()
    {
        ArrayList events = pendingAccountEvents;
        int size = events.size();
        for (int index = 0; index < size; index++)
        {
            ExportEvent event = (ExportEvent) events.get(index);
            if (event.loggedOut)
            {
                logout();
                continue;
            }
            if (event.subscriptionChanged)
            {
                updateTrialBanner();
                continue;
            }
            if (event.deleted)
            {
                ExecutorUtil.execute("main", new MainActivityTask(this, 0));
                continue;
            }
            if (event.bindRequired)
            {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, co.renbevio.android.R.style.material_dialog);
                builder.setTitle(getString(co.renbevio.android.R.string.bind_alert_title));
                builder.setMessage(getString(co.renbevio.android.R.string.bind_alert_message));
                builder.setPositiveButton(getString(co.renbevio.android.R.string.ok), new MainDialogClickListener(this, 3));
                builder.setNegativeButton(getString(co.renbevio.android.R.string.cancel), null);
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogShowListener(dialog, 8));
                Window window = dialog.getWindow();
                Objects.requireNonNull(window);
                window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
                dialog.show();
                continue;
            }
            if (event.accountChanged)
            {
                refreshChrome();
                applySystemBarColors();
                continue;
            }
            // pendingLockGuid is cleared after a lockPasswordSet event even when no password hash
            // is stored yet, so the request is not retried by a later event.
            if (event.lockPasswordSet && !TextUtils.isEmpty(pendingLockGuid))
            {
                if (!TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5()))
                {
                    Group group = GroupManager.getInstance().findItem(pendingLockGuid);
                    if (group != null)
                    {
                        ArrayList toLock = new ArrayList<>();
                        toLock.add(group);
                        lockGroups(toLock);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, co.renbevio.android.R.style.alert_dialog_theme);
                        builder.setMessage(getString(co.renbevio.android.R.string.set_lock_password_succ));
                        builder.setPositiveButton(getString(co.renbevio.android.R.string.ok), new DialogDismissListener(26));
                        AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogShowListener(dialog, 4));
                        Window window = dialog.getWindow();
                        Objects.requireNonNull(window);
                        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
                        dialog.show();
                    }
                }
                pendingLockGuid = null;
            }
        }
        events.clear();
    }

    /**
     * Opens the pending new sheet only once group "0" exists; until then the flag stays set, and
     * handleDataEvents retries after each batch.
     */
    public final void openPendingNewSheet()
    {
        if (pendingNewSheet && GroupManager.getInstance().findItem("0") != null)
        {
            pendingNewSheet = false;
            applyStoredDefaultSheet();
        }
    }

    /**
     * Reveals pendingTagName in the list. A tag TagManager no longer knows is dropped. If the tag
     * root or the tag row is not in the list yet, the name is kept for a later retry. A collapsed
     * tag root is expanded and the tree applied before the scroll runnable is posted, so the
     * target row exists when the runnable runs.
     */
    public final void findAndScrollToGroup()
    {
        String tagName = pendingTagName;
        if (tagName == null || groupAdapter == null) return;
        if (TagManager.getInstance().findTag(tagName) == null)
        {
            pendingTagName = null; return;
        }

        GroupManager manager = GroupManager.getInstance();
        Group tagRoot = manager.findItem("tags_root");
        if (tagRoot == null || manager.findItem("tag:".concat(tagName)) == null) return;

        if (!tagRoot.expanded) { tagRoot.setExpanded(true);
        manager.applyTreeChanges();
        groupAdapter.notifyDataSetChanged(); }

        groupList.post(new ActionRunnable(this, tagName, manager, 2));
    }

    public final void showContent()
    {
        if (!contentHidden) return;
        contentHidden = false;
        getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());

        View content = findViewById(android.R.id.content);
        if (content != null) content.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the flag before rebuilding the toolbar. Leaving the mode restores the normal menu,
     * clears every row flag and redraws the list; entering it switches to the selection toolbar.
     */
    public final void setActionMode(boolean enabled)
    {
        actionMode = enabled;
        if (!enabled)
        {
            setupNormalToolbar();
            GroupManager.getInstance().clearFlags();
            groupAdapter.notifyDataSetChanged();
        }
        else
        {
            setupSelectionToolbar();
        }
    }

    @Override
    public final String getTitleText()
    {
        return getString(co.renbevio.android.R.string.app_name);
    }

    /**
     * Handles a launcher shortcut intent. Opening a named sheet hides the content first. The
     * extras are removed so the same intent is not handled again, and a new request id is taken.
     * Logged-out users only get their content back and the shortcut request recorded. Logged-in
     * users either get a pending new sheet or a shortcut sheet open, followed by the same request
     * call.
     */
    public final void handleShortcutIntent(Intent intent)
    {
        if (intent == null || !intent.getBooleanExtra("shortcut_action", false)) return;
        boolean newSheet = intent.getBooleanExtra("new_sheet", false);
        String sheetGuid = intent.getStringExtra("open_sheet_guid");
        if (!newSheet && !TextUtils.isEmpty(sheetGuid))
        {
            awaitingShortcutHide = false;
            stoppedAwaitingShortcut = false;
            hideContent();
        }
        intent.removeExtra("shortcut_action");
        intent.removeExtra("new_sheet");
        intent.removeExtra("open_sheet_guid");
        long requestId = ++shortcutCounter;
        // Any earlier pending shortcut is dropped, so only the newest intent's request stays
        // pending.
        pendingNewSheet = false;
        pendingSheetGuid = null;
        if (!UserAccount.getInstance().isLoggedIn())
        {
            showContent();
            SheetShortcuts.requestShortcut(this, newSheet, sheetGuid);
            return;
        }
        if (newSheet)
        {
            pendingNewSheet = true;
            openPendingNewSheet();
        }
        else if (!TextUtils.isEmpty(sheetGuid))
        {
            pendingSheetGuid = sheetGuid;
            openShortcutSheet(requestId, sheetGuid);
        }
        SheetShortcuts.requestShortcut(this, newSheet, sheetGuid);
    }

    /**
     * Rebuilds the normal toolbar: it clears and re-inflates wm_group_menu, restores the title and
     * the tinted menu indicator, reapplies the bar colours and menu tint, and brings back the add
     * button. It needs optionsMenu to be set.
     */
    public final void setupNormalToolbar()
    {
        optionsMenu.clear();
        getMenuInflater().inflate(co.renbevio.android.R.menu.wm_group_menu, optionsMenu);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.toolbarBackgroundColor()));
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), co.renbevio.android.R.drawable.ic_baseline_menu_24, null);
            if (drawable != null)
                DrawableCompat.setTint(drawable, ThemeManager.getInstance().theme.menuIconColor());
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
        applySystemBarColors();
        tintMenuIcons();
        BaseActivity.showFabAnimated(addButton);
        // On API 35 and later the decor view background is also repainted, matching the selection
        // toolbar's handling of that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
    }

    @Override
    public final int getLayoutId()
    {
        return co.renbevio.android.R.layout.wm_activity_main;
    }

    /**
     * Selection-mode toolbar: the add button is hidden, the menu emptied, the title dropped and a
     * clear indicator shown on a primary-coloured bar.
     */
    public final void setupSelectionToolbar()
    {
        BaseActivity.hideFabAnimated(addButton);

        optionsMenu.clear();
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(ThemeManager.getInstance().theme.primaryColor()));

            Drawable drawable2 = ResourcesCompat.getDrawable(getResources(), co.renbevio.android.R.drawable.ic_baseline_clear_24, null);
            getSupportActionBar().setHomeAsUpIndicator(drawable2);
        }

        // setSystemUiVisibility replaces the whole flag set, so a light theme sets only the light
        // status bar flag and a dark theme sets only the light navigation bar flag.
        if (!ThemeManager.getInstance().theme.isDark())
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        else
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // Below API 35 the status bar itself takes the primary colour; from API 35 the decor view
        // background is painted instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            getWindow().setStatusBarColor(ThemeManager.getInstance().theme.primaryColor());
        else
            getWindow().getDecorView().setBackgroundColor(ThemeManager.getInstance().theme.primaryColor());
    }

    public final void showFavoriteSubscribe()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, co.renbevio.android.R.style.alert_dialog_theme);
        builder.setMessage(getString(co.renbevio.android.R.string.fav_sub_alert));
        builder.setPositiveButton(getString(co.renbevio.android.R.string.show_subscrptions), new MainDialogClickListener(this, 7));
        builder.setNegativeButton(getString(co.renbevio.android.R.string.cancel), new DialogDismissListener(19));
        subscribeDialog = builder.create();
        subscribeDialog.setOnShowListener(new ButtonColorListener(this, 4));
        Window window = subscribeDialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
        subscribeDialog.show();
    }

    /**
     * Posts a task to the "main" executor that receives the requested visibility, instead of
     * touching the view on the calling thread.
     */
    public final void setLoadingVisible(boolean visible)
    {
        ExecutorUtil.execute("main", new com.google.android.material.internal.b(this, visible, 3));
    }

    /**
     * Shows the create or modify group dialog. nameInput, iconPreview and selectedIcon are stored
     * in fields, because the icon picker result in onActivityResult (request 800) updates the same
     * preview and refocuses the same input. The dialog sits at the top of the window, 300 pixels
     * down, and the keyboard is opened after it shows.
     */
    public final void showGroupEditDialog(String guid, boolean modify)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, co.renbevio.android.R.style.alert_dialog_theme);
        LayoutInflater inflater = getLayoutInflater();
        String title = null;
        View dialogView = inflater.inflate(co.renbevio.android.R.layout.wm_layout_new_group, null);
        nameInput = (EditText) dialogView.findViewById(co.renbevio.android.R.id.new_group_value);
        View iconButton = dialogView.findViewById(co.renbevio.android.R.id.new_group_icon_btn);
        iconPreview = (ImageView) dialogView.findViewById(co.renbevio.android.R.id.new_group_icon);
        iconPreview.setColorFilter(ThemeManager.getInstance().theme.iconColor());
        ((ImageView) dialogView.findViewById(co.renbevio.android.R.id.new_group_arrow)).setColorFilter(ThemeManager.getInstance().theme.iconColor());
        builder.setView(dialogView);
        nameInput.setSingleLine();
        // Modify with a guid preloads that group's title and icon. Modify without a guid, or a new
        // group, starts with an empty name and "group_icon_01".
        if (modify)
        {
            builder.setTitle(getString(co.renbevio.android.R.string.modify_group));
            if (!TextUtils.isEmpty(guid))
            {
                Group group = GroupManager.getInstance().findItem(guid);
                title = group.title;
                selectedIcon = group.getIconKey();
            }
            else
            {
                selectedIcon = "group_icon_01";
            }
        }
        else
        {
            builder.setTitle(getString(co.renbevio.android.R.string.new_group));
            selectedIcon = "group_icon_01";
        }
        nameInput.setText(title);
        iconPreview.setImageDrawable(getDrawableByName(selectedIcon));
        nameInput.setTextSize(14);
        builder.setPositiveButton(getString(co.renbevio.android.R.string.ok), new DialogClickListener(this, guid, 0, modify));
        builder.setNegativeButton(getString(co.renbevio.android.R.string.cancel), new MainDialogClickListener(this, 5));
        groupEditDialog = builder.create();
        groupEditDialog.setOnShowListener(new ButtonColorListener(this, 3));
        nameInput.addTextChangedListener(new SwitchingTextWatcher(0, this));
        iconButton.setOnClickListener(new MainButtonClickListener(this, 2));

        Window window = groupEditDialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        groupEditDialog.getWindow().setWindowAnimations(co.renbevio.android.R.style.dialog);
        groupEditDialog.getWindow().setGravity(Gravity.TOP);

        WindowManager.LayoutParams wlp = groupEditDialog.getWindow().getAttributes();
        wlp.y = 300;
        groupEditDialog.getWindow().setAttributes(wlp);

        groupEditDialog.show();
        show_keyboard(nameInput);
    }

    public final void showShortcutDeletedAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, co.renbevio.android.R.style.alert_dialog_theme);
        builder.setMessage(getString(co.renbevio.android.R.string.sheet_shortcut_deleted_alert));
        builder.setPositiveButton(getString(co.renbevio.android.R.string.ok), new DialogDismissListener(22));
        builder.show();
    }

    /**
     * Ticks the sort option that matches the group's level: 0 manual, 1 title, 2 modification, 3
     * creation. Any other level leaves none ticked. Clicks go to MainItemMenuListener codes 9 to
     * 12 in the same order; the group must exist, since its level is read directly.
     */
    public final void setupSortMenu(String guid, MenuItem sortItem)
    {
        Group group = GroupManager.getInstance().findItem(guid);
        MenuItem manualItem = sortItem.getSubMenu().findItem(co.renbevio.android.R.id.sort_manually);
        MenuItem titleItem = sortItem.getSubMenu().findItem(co.renbevio.android.R.id.sort_title);
        MenuItem modificationItem = sortItem.getSubMenu().findItem(co.renbevio.android.R.id.sort_modification);
        MenuItem creationItem = sortItem.getSubMenu().findItem(co.renbevio.android.R.id.sort_creation);
        int order = group.level;
        if (order == 0)
            manualItem.setChecked(true);
        else if (order == 1)
            titleItem.setChecked(true);
        else if (order == 2)
            modificationItem.setChecked(true);
        else if (order == 3)
            creationItem.setChecked(true);
        manualItem.setOnMenuItemClickListener(new MainItemMenuListener(9, this, guid));
        titleItem.setOnMenuItemClickListener(new MainItemMenuListener(10, this, guid));
        modificationItem.setOnMenuItemClickListener(new MainItemMenuListener(11, this, guid));
        creationItem.setOnMenuItemClickListener(new MainItemMenuListener(12, this, guid));
    }

    /**
     * Builds the screen. It hides the content early when a shortcut sheet is about to open, wires
     * the list, adapter, touch helper, scroll listener and buttons, and handles import for
     * logged-in users. It then restores or processes shortcut state, opens a foldable launch's
     * group or muse screen, and on a fresh launch handles widget actions.
     */
    @Override
    public final void initContent(Bundle bundle)
    {
        Intent intent = getIntent();
        // The content is hidden for a fresh shortcut that opens an existing sheet, or for a
        // restored state that still has a pending sheet guid, so the group list is not shown
        // before the sheet.
        if (intent != null && intent.getBooleanExtra("shortcut_action", false)
                && !intent.getBooleanExtra("new_sheet", false)
                && !TextUtils.isEmpty(intent.getStringExtra("open_sheet_guid"))
                || bundle != null && !TextUtils.isEmpty(bundle.getString("pending_shortcut_sheet_guid")))
        {
            hideContent();
        }
        loadingView = (ProgressBar) findViewById(co.renbevio.android.R.id.loading_view);
        statusText = (TextView) findViewById(co.renbevio.android.R.id.tint_text);
        groupList = (RecyclerView) findViewById(co.renbevio.android.R.id.group_view);
        addButton = (ExtendedFloatingActionButton) findViewById(co.renbevio.android.R.id.floating_action_button);
        tagFilterBar = findViewById(co.renbevio.android.R.id.tag_filter_bar);
        tagViewSelectedButton = (TextView) findViewById(co.renbevio.android.R.id.tag_view_selected_button);
        tagViewSelectedButton.setOnClickListener(new MainButtonClickListener(this, 0));
        groupList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        groupList.setLayoutManager(manager);
        groupAdapter = new GroupListAdapter(this);
        groupList.setAdapter(groupAdapter);
        getSupportFragmentManager().setFragmentResultListener("wm_tag_created", this, new MainResultCallback(this, 2));
        dragHelper = new ItemTouchHelper(new ListItemTouchCallback(this));
        dragHelper.attachToRecyclerView(groupList);
        groupList.addOnScrollListener(new MainScrollListener(this));
        addButton.setOnClickListener(new MainButtonClickListener(this, 1));
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");
        if (UserAccount.getInstance().isLoggedIn())
        {
            groupList.setVisibility(View.VISIBLE);
            handleImportIntent();
            ExecutorUtil.execute("main", new PreferenceUpdateTask(0));
        }
        // Change animations are turned off, so notifyItemChanged rebinds rows in place without a
        // crossfade.
        RecyclerView.ItemAnimator itemAnimator = groupList.getItemAnimator();
        Objects.requireNonNull(itemAnimator);
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        // A null bundle means a fresh launch, so the intent's shortcut is handled. On recreation
        // the saved pending state is used instead, because the intent's shortcut extras were
        // already removed the first time.
        if (bundle == null)
        {
            handleShortcutIntent(getIntent());
        }
        else if (!UserAccount.getInstance().isLoggedIn())
        {
            showContent();
        }
        else
        {
            pendingNewSheet = bundle.getBoolean("pending_shortcut_new_sheet", false);
            pendingSheetGuid = bundle.getString("pending_shortcut_sheet_guid");
            long requestId = ++shortcutCounter;
            if (pendingNewSheet)
                openPendingNewSheet();
            else if (!TextUtils.isEmpty(pendingSheetGuid))
                openShortcutSheet(requestId, pendingSheetGuid);
        }
        SheetShortcuts.getInstance().refreshShortcuts(this);
        if (UserAccount.getInstance().isLoggedIn())
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getBoolean("foldable", false))
            {
                String groupGuid = extras.getString("group_guid", "");
                String sheetGuid = extras.getString("sheet_guid", "");
                Group group = GroupManager.getInstance().findItem(groupGuid);
                if (group != null)
                {
                    if (group.getGuid().equals("muse"))
                    {
                        launchActivity(this, wm_MuseActivity.class, 0);
                    }
                    else
                    {
                        DownloadState.getInstance().currentGroup = groupGuid;
                        Bundle sheetBundle = new Bundle();
                        sheetBundle.putBoolean("foldable", true);
                        sheetBundle.putString("group_guid", groupGuid);
                        sheetBundle.putBoolean("create_sheet", false);
                        sheetBundle.putString("sheet_guid", sheetGuid);
                        launchActivityWithExtras(this, wm_SheetsActivity.class, sheetBundle, 0);
                    }
                }
            }
        }
        // Widget actions are read from the intent action, which is not cleared. Handling them only
        // on a fresh launch keeps a recreated activity from creating another sheet.
        if (bundle == null) handleWidgetIntent(getIntent());
    }

    public final void showTagSubscribeAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, co.renbevio.android.R.style.alert_dialog_theme);
        builder.setMessage(getString(co.renbevio.android.R.string.tag_sub_alert));
        builder.setPositiveButton(getString(co.renbevio.android.R.string.show_subscrptions), new MainDialogClickListener(this, 8));
        builder.setNegativeButton(getString(co.renbevio.android.R.string.cancel), null);
        subscribeDialog = builder.create();
        subscribeDialog.setOnShowListener(new ButtonColorListener(this, 5));
        Window window = subscribeDialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
        subscribeDialog.show();
    }

    /**
     * Builds the password prompt for a group that can be expanded; for any other group it does
     * nothing. The unlock button and the keyboard's editor action both go through listeners that
     * get the input field and guid. The forget button uses MainDialogClickListener code 9.
     */
    public final void showUnlockDialog(String pwd_guid)
    {
        if (!GroupManager.getInstance().canExpand(pwd_guid)) return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, co.renbevio.android.R.style.alert_dialog_theme);
        builder.setTitle(getString(co.renbevio.android.R.string.lock_folder));

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(co.renbevio.android.R.layout.wm_layout_input_lock_password, null);

        EditText input = (EditText) dialogView.findViewById(co.renbevio.android.R.id.password_text);
        input.setPadding(10, 0, 10, 0);
        builder.setView(dialogView);
        input.setSingleLine();
        input.setTextSize(14);

        builder.setPositiveButton(getString(co.renbevio.android.R.string.menu_unlock_folder), new DialogClickListener2(this, input, pwd_guid, 0));
        builder.setNeutralButton(getString(co.renbevio.android.R.string.forget_password), new MainDialogClickListener(this, 9));
        builder.setNegativeButton(getString(co.renbevio.android.R.string.cancel), new DialogDismissListener(20));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(dialog, 9));

        PasswordToggleWatcher watcher = new PasswordToggleWatcher(input, 0);
        input.addTextChangedListener(watcher);

        input.setOnEditorActionListener(new TrimmedInputActionListener(this, dialog, input, pwd_guid, 0));

        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        dialog.getWindow().setWindowAnimations(co.renbevio.android.R.style.dialog);
        dialog.getWindow().setGravity(Gravity.TOP);

        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.y = 300;
        dialog.getWindow().setAttributes(wlp);

        dialog.show();
        show_keyboard(input);
    }

    /**
     * Resets the delete-account flag. It opens login for logged-out users; otherwise it asks
     * GroupManager to notify through MainResultCallback code 7.
     */
    @Override
    public final void onInitViews()
    {
        deleteAccount = false;
        if (!UserAccount.getInstance().isLoggedIn())
        {
            showLogin();
            return;
        }
        GroupManager.getInstance().notifyChanged(new MainResultCallback(this, 7));
    }

    /**
     * Both entering and leaving tag-select mode empty the selection and clear row flags. Leaving
     * first ends any swipe with forceRefresh true, so a pending tag reorder is saved through
     * syncTagsIfDirty rather than dropped.
     */
    public final void setTagSelectMode(boolean enabled)
    {
        if (!enabled) resetDragHelper(true);
        tagSelectMode = enabled;
        if (!enabled)
        {
            selectedTags.clear();
            GroupManager.getInstance().clearFlags();
            setupNormalToolbar();
        }
        else
        {
            selectedTags.clear();
            GroupManager.getInstance().clearFlags();
            setupSelectionToolbar();
        }
        updateTagFilterBar();
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Drains every queued event kind in a fixed order: account, then data, thread, item and lock.
     * Events that arrived while the activity was stopped are applied here.
     */
    @Override
    public final void onStartPrepare()
    {
        handleAccountEvents();
        handleDataEvents();
        handleThreadEvents();
        handleItemEvents();
        handleLockEvents();
    }

    /**
     * Always leaves action mode, even when the group is gone. For an existing group it stores the
     * new order as the group's level and zeroes the scheduler's metadata sync time, as the login
     * branch of onActivityResult also does.
     */
    public final void setGroupSortOrder(int order, String guid)
    {
        Group group = GroupManager.getInstance().findItem(guid);
        if (group == null)
        {
            setActionMode(false);
            return;
        }
        setActionMode(false);
        group.setLevel(order);
        SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
    }

    /**
     * Results are ignored unless they are RESULT_OK with data. 800 carries a picked icon, 801 a
     * file to import into a chosen group, 802 a settings result that may ask for logout, and 803
     * the login outcome.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;

        if (requestCode == 800)
        {
            String result = data.getExtras().getString("icon", "group_icon_01");
            selectedIcon = result;
            Drawable itemIcon = getDrawableByName(result);
            iconPreview.setImageDrawable(itemIcon);
            show_keyboard(nameInput);
        }
        else if (requestCode == 801)
        {
            Bundle extras = data.getExtras();
            String filePath = extras.getString("file_uri");
            String fileType = extras.getString("import_type");
            String targetGroupGuid = extras.getString("group_guid");

            // Both the file URI and the target group are needed. The loading indicator is shown
            // before the import BackgroundTask is queued on the executor.
            if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(targetGroupGuid))
            {
                setLoadingVisible(true);
                ExecutorUtil.execute(null, new BackgroundTask(this, (Object) filePath, (Object) fileType, (Object) targetGroupGuid, 0));
            }
        }
        else if (requestCode == 802)
        {
            if (data.getBooleanExtra("logout", false))
                logout();
        }
        else if (requestCode == 803)
        {
            // After a successful login, GroupManager is notified through MainResultCallback code
            // 1, attachment deletion is scheduled, and both sync times are reset to 0.
            if (data.getBooleanExtra("login_succ", false))
            {
                GroupManager.getInstance().notifyChanged(new MainResultCallback(this, 1));
                SyncScheduler.getInstance().scheduleAttachmentDeletion();
                SyncScheduler.getInstance().profileSyncTime = 0L;
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
            }
        }
    }

    /**
     * Stores the menu for the toolbar helpers, which add to or clear this same instance later,
     * inflates the normal items and tints them.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;
        getMenuInflater().inflate(co.renbevio.android.R.menu.wm_group_menu, optionsMenu);
        tintMenuIcons();
        return true;
    }

    @Override
    public final void onDestroy()
    {
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Bus handler for account events. It queues the event and handles the queue right away unless
     * the activity is stopped, in which case onStartPrepare handles it later.
     */
    @Subscribe
    public void onEvent(ExportEvent event)
    {
        pendingAccountEvents.add(event);
        if (!stopped)
            handleAccountEvents();
    }

    /**
     * The back key first leaves action mode, then tag-select mode. In those cases the super
     * handler is skipped, so the press only leaves the mode.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (actionMode)
            {
                setActionMode(false);
                return false;
            }
            if (tagSelectMode)
            {
                setTagSelectMode(false);
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent, so handleImportIntent, which reads getIntent(), sees the
        // extras of this new intent.
        setIntent(intent);
        handleShortcutIntent(intent);
        handleWidgetIntent(intent);
        if (UserAccount.getInstance().isLoggedIn())
            handleImportIntent();
    }

    /**
     * Home exits action mode, then tag-select mode, and only otherwise opens settings under
     * request 802. The other items open the new-group dialog, enter tag-select mode or open
     * search.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (actionMode)
                setActionMode(false);
            else if (tagSelectMode)
                setTagSelectMode(false);
            else
            {
                BaseActivity.hideFabAnimated(addButton);
                launchActivity(this, wm_SettingsActivity.class, 802);
            }
        }
        else if (item.getItemId() == co.renbevio.android.R.id.new_group)
        {
            showGroupEditDialog(null, false);
        }
        else if (item.getItemId() == co.renbevio.android.R.id.sort_group)
        {
            setTagSelectMode(true);
        }
        else if (item.getItemId() == co.renbevio.android.R.id.search_group)
        {
            launchActivity(this, wm_SearchActivity.class, 0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        // Restores content hidden for a shortcut only after the screen was stopped while waiting
        // and has now resumed.
        if (awaitingShortcutHide && stoppedAwaitingShortcut)
        {
            awaitingShortcutHide = false;
            stoppedAwaitingShortcut = false;
            showContent();
        }
        if (needsRefresh && groupAdapter != null)
        {
            needsRefresh = false;
            groupAdapter.notifyDataSetChanged();
        }
        // If the add button is not shown, MainActivityTask code 8 is posted on it with a 100 ms
        // delay.
        if (addButton != null && !addButton.isShown())
            addButton.postDelayed(new MainActivityTask(this, 8), 100L);
    }

    /**
     * Saves the pending shortcut state under the keys initContent reads back when the activity is
     * recreated.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("pending_shortcut_new_sheet", pendingNewSheet);
        bundle.putString("pending_shortcut_sheet_guid", pendingSheetGuid);
    }

    /**
     * The started flag makes the ApiClient constructor run at most once per activity instance,
     * however many times it is started.
     */
    @Override
    public final void onStart()
    {
        super.onStart();
        if (!started)
        {
            started = true;
            new ApiClient(false);
        }
    }

    /**
     * onStop records a stop only while a shortcut hide is awaited; onResume needs that record
     * before it shows the content again.
     */
    @Override
    public final void onStop()
    {
        super.onStop();
        if (awaitingShortcutHide)
            stoppedAwaitingShortcut = true;
    }

    /**
     * The bar is visible only in tag-select mode with at least one tag picked, and shows the
     * count. For example, three picked tags pass 3 to the tag_view_selected_count string.
     */
    public final void updateTagFilterBar()
    {
        boolean show = tagSelectMode && !selectedTags.isEmpty();
        tagFilterBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show)
        {
            tagViewSelectedButton.setText(getString(co.renbevio.android.R.string.tag_view_selected_count, selectedTags.size()));
        }
    }

    /**
     * Redraws the list and then sets up the status line. Subscribers get no status line. A trial
     * shows the trial hint, red once the day count reaches 100. An expired plan shows the expired
     * text, coloured by how long ago it expired. Any other state shows the trial hint in hint
     * colour. For logged-in users it then closes the expired dialog after a subscription, or shows
     * the locked-folder reminder.
     */
    public final void updateTrialBanner()
    {
        groupAdapter.notifyDataSetChanged();
        if (UserAccount.getInstance().isSubscribed())
        {
            statusText.setVisibility(View.GONE);
        }
        else
        {
            int days = 0;
            statusText.setVisibility(View.VISIBLE);
            String planDetail = UserAccount.getInstance().getSubscriptionInfo();
            String status = UserAccount.getInstance().subscription;
            String serverDate = Database.serverDate;
            int color;
            String text;
            // For a trial, the plan detail is parsed as a day count. For example, "12" gives 12,
            // below 100, so the hint colour is used; an unparsable value leaves 0.
            if ("trial".equals(status == null ? "" : status))
            {
                if (!TextUtils.isEmpty(planDetail))
                {
                    try
                    {
                        days = Integer.parseInt(planDetail);
                    }
                    catch (Exception e)
                    {
                    }
                }
                color = days >= 100 ? ThemeManager.getInstance().theme.markRedColor() : ThemeManager.getInstance().theme.hintTextColor();
                text = getString(co.renbevio.android.R.string.trial_hint);
            }
            else
            {
                String currentStatus = UserAccount.getInstance().subscription;
                if ("expired".equals(currentStatus != null ? currentStatus : ""))
                {
                    if (!TextUtils.isEmpty(planDetail))
                    {
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        try
                        {
                            Date expiredDate = format.parse(planDetail);
                            Date now = new Date();
                            if (expiredDate != null)
                                days = (int) ((now.getTime() - expiredDate.getTime()) / 3600L / 24L);
                        }
                        catch (ParseException e)
                        {
                        }
                    }
                    color = days >= 100 ? ThemeManager.getInstance().theme.markRedColor() : ThemeManager.getInstance().theme.hintTextColor();
                    text = getString(co.renbevio.android.R.string.expired);
                }
                else
                {
                    text = getString(co.renbevio.android.R.string.trial_hint);
                    color = ThemeManager.getInstance().theme.hintTextColor();
                }
            }
            statusText.setTextColor(color);
            statusText.setText(text);
            statusText.setOnClickListener(new MainButtonClickListener(this, 3));
        }
        if (!UserAccount.getInstance().isLoggedIn()) return;
        if (UserAccount.getInstance().isSubscribed())
        {
            if (expiredDialog != null && expiredDialog.isShowing())
            {
                DownloadState.getInstance().expiredAlertTime = 0L;
                expiredDialog.dismiss();
                return;
            }
        }
        // Remind about locked folders of an expired plan at most once a day
        if ("expired".equals(UserAccount.getInstance().subscription)
                && (DownloadState.getInstance().expiredAlertTime == 0L
                || (System.currentTimeMillis() - DownloadState.getInstance().expiredAlertTime) / 1000L >= 86400L)
                && GroupManager.getInstance().hasLockedItems())
        {
            // The reminder needs an expired plan and at least one locked item, and shows at most
            // once every 86400 seconds. For example, a last alert 90000 seconds ago passes the
            // check; 3600 seconds ago does not.
            DownloadState.getInstance().expiredAlertTime = System.currentTimeMillis();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, co.renbevio.android.R.style.alert_dialog_theme);
            builder.setMessage(getString(co.renbevio.android.R.string.expired_lock_folder));
            builder.setPositiveButton(getString(co.renbevio.android.R.string.sub_now), new MainDialogClickListener(this, 4));
            builder.setNegativeButton(getString(co.renbevio.android.R.string.sub_not_now), new DialogDismissListener(17));
            expiredDialog = builder.create();
            expiredDialog.setOnShowListener(new ButtonColorListener(this, 2));
            Window window = expiredDialog.getWindow();
            Objects.requireNonNull(window);
            window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
            expiredDialog.show();
        }
    }

    /**
     * Maps the widget actions to modes 1 (text), 2 (ask AI) and 3 (brainstorm); any other action
     * returns. When AI is disabled, modes 2 and 3 fall back to 1; for example, brainstorm with AI
     * off creates mode 1. Logged-out users get the login screen instead. Otherwise MainRunnable is
     * queued on the "widget.new.sheet" executor.
     */
    public final void handleWidgetIntent(Intent intent)
    {
        if (intent == null) return;
        String action = intent.getAction();
        int mode;
        if ("renbevio.widget.new_sheet_text".equals(action))
            mode = 1;
        else if ("renbevio.widget.new_sheet_ask_ai".equals(action))
            mode = 2;
        else if ("renbevio.widget.new_sheet_brainstorm".equals(action))
            mode = 3;
        else
            mode = -1;
        if (mode == -1) return;

        int sheetMode = 1;
        if (!DownloadState.getInstance().isAiDisabled() || mode <= 1)
            sheetMode = mode;
        if (!UserAccount.getInstance().isLoggedIn())
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("delete_account", deleteAccount);
            launchActivityWithExtras(this, wm_LoginActivity.class, bundle, 803);
            return;
        }
        ExecutorUtil.execute("widget.new.sheet", new MainRunnable(this, sheetMode, 0));
    }

    /**
     * Re-applies theme colours to the status line, list, tag bar and add button after the base
     * refresh, then redraws rows and re-tints menu icons.
     */
    @Override
    public final void refreshChrome()
    {
        super.refreshChrome();
        statusText.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        groupList.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        tagFilterBar.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
        tagViewSelectedButton.setTextColor(ThemeManager.getInstance().theme.tagTextColor());
        if (groupAdapter != null)
            groupAdapter.notifyDataSetChanged();
        tintMenuIcons();
        if (addButton != null)
        {
            addButton.setBackgroundColor(ThemeManager.getInstance().theme.fabColor());
            addButton.setTextColor(ThemeManager.getInstance().theme.inverseTextColor());
            addButton.setIconTint(ColorStateList.valueOf(ThemeManager.getInstance().theme.inverseIconColor()));
        }
    }

    public final boolean registersEvents()
    {
        return true;
    }

    /**
     * Each of these bus handlers queues its event and handles the queue right away unless the
     * activity is stopped; onStartPrepare handles whatever is left.
     */
    @Subscribe
    public void onEvent(GroupEvent event)
    {
        pendingDataEvents.add(event);
        if (!stopped)
            handleDataEvents();
    }

    @Subscribe
    public void onEvent(SheetEvent event)
    {
        pendingGroupEvents.add(event);
        if (!stopped)
            handleThreadEvents();
    }

    @Subscribe
    public void onEvent(Event event)
    {
        pendingItemEvents.add(event);
        if (!stopped)
            handleItemEvents();
    }

    @Subscribe
    public void onEvent(RefreshEvent event)
    {
        pendingLockEvents.add(event);
        if (!stopped)
            handleLockEvents();
    }
}
