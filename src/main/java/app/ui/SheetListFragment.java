/*
 * Shows the sheets of one group, folder or tag filter in a RecyclerView backed by the shared
 * SheetStore singleton, and switches the toolbar between a normal menu and a selection action
 * menu. Loading starts in onCreateView or openGroup through startLoading, which schedules a store
 * sync whose result comes back through applyChanges as index lists for the adapter. Row taps
 * either open the editor or toggle selection through toggleItemSelected, which builds the action
 * menu the first time and then keeps the favourite, pin, tag and single-sheet items in step with
 * the current selection. EventBus events received between onStart and onStop update single rows or
 * post a deferred full refresh. Exports share one pattern: check the selection, request storage
 * permission below API 30, then call exportSheets, which writes either a file directly or through
 * an offscreen WebView.
 */
package app.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_SearchActivity;
import co.renbevio.android.activities.wm_SheetsActivity;

import com.google.android.material.card.MaterialCardView;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.Tag;
import app.editor2.TagManager;
import app.editor2.VisibilityFilter;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.SheetShortcuts;
import app.sync.UserAccount;
import app.apiclient.StringUtils;
import app.export.RendererRegistry;
import app.theme.ThemeManager;
import app.events.ConfigEvent;
import app.events.SheetChangedEvent;
import app.events.TagsChangedEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// Lists, selects, and manages sheets for the active group.
public class SheetListFragment extends Fragment {

    /**
     * Drag-to-reorder helper; onCreateView builds it with a ReorderTouchCallback and attaches it
     * to sheetsView.
     */
    public ItemTouchHelper touchHelper;
    public FrameLayout rootLayout;
    public RecyclerView sheetsView;
    public TextView noDataView;
    public MaterialCardView subscriptionCard;
    public ImageView lockImage;
    public TextView lockText;
    public SheetListAdapter adapter;
    public RecyclerView.ViewHolder viewHolder;
    /**
     * Stays null until onCreateView finds it; hideLoading and startLoading check for null, but
     * exportSheets uses it directly, so exports need a created view.
     */
    public ProgressBar loadingView = null;
    /**
     * Besides plain group guids, the code tests for "1", "2", "all", "fav", "search", "tags_root"
     * and the prefixes "tag:" and "tags:"; onCreateView sets an empty string when the argument is
     * missing.
     */
    public String groupId;
    /**
     * When true, the host activity is cast to wm_SearchActivity and the shared store lists are not
     * cleared on group changes.
     */
    public boolean searchSheet;
    /**
     * Read once from the arguments; when true, onCreateView saves a new sheet instead of calling
     * startLoading.
     */
    public boolean createSheet;
    public String sheetContent;
    public int position;
    // Tracks the active selection-action-mode state for sheet actions.
    public boolean actionMenuOpen;
    // Tracks whether SheetList is showing editable rows instead of single-tap navigation.
    public boolean selectionMode;
    /**
     * Toolbar menu that setupSelectionActionBar, restoreSheetActionBar and toggleItemSelected
     * clear and re-inflate; it has to be non-null before any of them runs, because menu.clear() is
     * called on it without a check.
     */
    public Menu menu;
    /**
     * The action-menu item references below are set only in toggleItemSelected and reset to null
     * each time the menu is rebuilt, so the update methods treat null as "action menu not showing"
     * and return early.
     */
    public MenuItem unfavItem;
    public MenuItem favItem;
    public MenuItem pinItem;
    public MenuItem unpinItem;
    public MenuItem duplicateItem;
    public MenuItem shortcutItem;
    public MenuItem quickMenuItem;
    public MenuItem unquickMenuItem;
    public MenuItem addTagItem;
    public MenuItem clearTagsItem;
    public LinearLayoutManager layoutManager;
    // Whether the loading indicator is currently shown.
    public boolean loading;
    /**
     * Guid of a sheet to scroll into view after loading; scrollToReveal sets it to null once it
     * has been handled.
     */
    public String revealSheetGuid;
    /**
     * Set to false by startLoading and openGroup; scrollToReveal runs from applyChanges only while
     * this is true, and then drops a guid that is no longer in the list.
     */
    public boolean revealPending;
    // Set when a tag change moves a sheet into or out of this list.
    public boolean needsRefresh;
    /**
     * Guards against posting refreshRunnable twice; onDestroyView resets it together with
     * needsRefresh.
     */
    public boolean refreshPosted;
    /**
     * Posted to sheetsView by scheduleRefresh and removed from it in onDestroyView.
     */
    public final DeferredUiTask refreshRunnable = new DeferredUiTask(this, 0);
    /**
     * Export to resume after the permission result: 1 image, 2 PDF, 3 DOC, 4 renbevio, 5 markdown;
     * the value 0 is the initial one.
     */
    public int pendingPermissionAction = 0;
    /**
     * Offscreen WebView for rendered exports, created on first use in exportSheets and reused;
     * onDestroyView removes it from the layout and destroys it.
     */
    public WebView exportWebView;
    /**
     * Set only by showSubscriptionDialog to the dialog it last built.
     */
    public AlertDialog subscriptionDialog;

    /**
     * Packs the five values into the arguments Bundle; onCreateView reads them under the same keys
     * and then clears the Bundle.
     */
    public static SheetListFragment newInstance(String groupId, boolean createSheet, String sheetContent, boolean searchSheet, String revealSheetGuid) {
        SheetListFragment fragment = new SheetListFragment();
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putBoolean("create_sheet", createSheet);
        args.putBoolean("search_sheet", searchSheet);
        args.putString("sheet_content", sheetContent);
        args.putString("reveal_sheet_guid", revealSheetGuid);
        fragment.setArguments(args);
        return fragment;
    }

    // Walks up the folder chain; a missing, locked or self-referencing folder, or a chain of 100 steps, counts as a loop.
    public static boolean hasParentLoop(Sheet sheet) {
        // The walk starts from the sheet's title field, used as the first folder guid; a null
        // sheet or an empty value means no walk and a false result.
        String parentGuid = sheet == null ? null : sheet.title;
        int depth = 0;
        // Each step looks up the folder and follows getParentFolder; the bound of 100 stops an
        // endless walk through a cycle of two or more folders.
        for (; !TextUtils.isEmpty(parentGuid) && depth < 100; depth++) {
            Group folder = GroupManager.getInstance().findItem(parentGuid);
            // A folder that cannot be found, or one for which canExpand is true, ends the walk
            // with true straight away.
            if (folder == null || GroupManager.getInstance().canExpand(parentGuid)) {
                return true;
            }
            String nextParent = folder.getParentFolder();
            if (parentGuid.equals(nextParent)) {
                return true;
            }
            parentGuid = nextParent;
        }
        // Reached with depth below 100 only when the chain ended in an empty parent, so the result
        // is false; for example a sheet in folder A whose parent is empty exits at depth 1 and
        // returns false.
        return depth >= 100;
    }

    /**
     * Exports the selection as an .renbevio file (format 5); returns false only when nothing is
     * selected.
     */
    public final boolean exportRenbevio() {
        // The selection comes from SheetStore, so the export works on whatever the store currently
        // has pending, not only the visible rows.
        ArrayList<Sheet> selectedItems = getSelectedItems();
        if (selectedItems.isEmpty()) {
            return false;
        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).hideKeyboard();
        }
        // Storage permission is needed only below API 30; true is still returned because the
        // request is now pending and the launcher's callback is expected to resume the export from
        // pendingPermissionAction.
        if (Build.VERSION.SDK_INT < 30 && !hasStoragePermission()) {
            // The pendingPermissionAction codes differ from the format codes passed to
            // exportSheets. Renbevio is 4 here but format 5.
            pendingPermissionAction = 4;
            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        exportSheets(selectedItems, 5);
        return true;
    }

    /**
     * Same pattern as exportRenbevio, with permission code 3 and format 3.
     */
    public final boolean exportDoc() {
        ArrayList<Sheet> selectedItems = getSelectedItems();
        if (selectedItems.isEmpty()) {
            return false;
        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).hideKeyboard();
        }
        if (Build.VERSION.SDK_INT < 30 && !hasStoragePermission()) {
            pendingPermissionAction = 3;
            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        exportSheets(selectedItems, 3);
        return true;
    }

    /**
     * Same pattern with permission code 1 and format 1.
     */
    public final boolean exportImage() {
        ArrayList<Sheet> selectedItems = getSelectedItems();
        if (selectedItems.isEmpty()) {
            return false;
        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).hideKeyboard();
        }
        if (Build.VERSION.SDK_INT < 30 && !hasStoragePermission()) {
            pendingPermissionAction = 1;
            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        exportSheets(selectedItems, 1);
        return true;
    }

    /**
     * Same pattern, but the permission code is 5 while the format passed to exportSheets is 4.
     */
    public final boolean exportMarkdown() {
        ArrayList<Sheet> selectedItems = getSelectedItems();
        if (selectedItems.isEmpty()) {
            return false;
        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).hideKeyboard();
        }
        if (Build.VERSION.SDK_INT < 30 && !hasStoragePermission()) {
            pendingPermissionAction = 5;
            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        exportSheets(selectedItems, 4);
        return true;
    }

    /**
     * Same pattern with permission code 2 and format 2.
     */
    public final boolean exportPdf() {
        ArrayList<Sheet> selectedItems = getSelectedItems();
        if (selectedItems.isEmpty()) {
            return false;
        }
        if (searchSheet) {
            ((wm_SearchActivity) requireActivity()).hideKeyboard();
        }
        if (Build.VERSION.SDK_INT < 30 && !hasStoragePermission()) {
            pendingPermissionAction = 2;
            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }
        exportSheets(selectedItems, 2);
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        // Views are bound first because startLoading and applyTheme, called later in this method,
        // use noDataView and subscriptionCard.
        View rootView = inflater.inflate(R.layout.wm_fragment_sheet, container, false);
        rootLayout = (FrameLayout) rootView;

        sheetsView = rootView.findViewById(R.id.sheets_view);
        noDataView = rootView.findViewById(R.id.no_data_view);
        subscriptionCard = rootView.findViewById(R.id.subscription_card_view);
        lockImage = rootView.findViewById(R.id.subscription_lock_image);
        lockText = rootView.findViewById(R.id.subscription_lock_text);
        subscriptionCard.setOnClickListener(new androidx.navigation.g_2(7, this));
        layoutManager = new LinearLayoutManager(getActivity());
        sheetsView.setLayoutManager(layoutManager);
        // With fixed size and change animations turned off, notifyItemChanged from events and from
        // applyChanges rebinds a row in place without a cross-fade; requireNonNull throws if the
        // RecyclerView has no item animator.
        sheetsView.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = sheetsView.getItemAnimator();
        Objects.requireNonNull(itemAnimator);
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        // The adapter receives this fragment; applyChanges reads and writes its itemCount field to
        // compare the old and new list sizes.
        adapter = new SheetListAdapter(this);
        sheetsView.setAdapter(adapter);
        sheetsView.addOnScrollListener(new SheetsScrollListener(this));

        ItemTouchHelper.Callback callback = new ReorderTouchCallback(this);

        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(sheetsView);

        loadingView = rootView.findViewById(R.id.loading_view);

        // Missing keys fall back to an empty group id, false flags, empty content and a null
        // reveal guid.
        if (getArguments() != null) {
            groupId = getArguments().getString("group_id", "");
            searchSheet = getArguments().getBoolean("search_sheet", false);
            createSheet = getArguments().getBoolean("create_sheet", false);
            sheetContent = getArguments().getString("sheet_content", "");
            revealSheetGuid = getArguments().getString("reveal_sheet_guid");
            // Publishes the group on the shared DownloadState so other code can see which group is
            // open.
            DownloadState.getInstance().currentGroup = groupId;
            // In the normal list the shared store is emptied and its sync key reset, so the sync
            // starts from nothing; the search screen keeps its current store contents.
            if (!searchSheet) {
                SheetStore.getInstance().syncKey = null;
                SheetStore store = SheetStore.getInstance();
                store.sheets.clear();
                store.sheetsByGuid.clear();
            }
        }

        // In create mode no initial load is started here; the keyboard and search input are
        // hidden, and the sync scheduled after the save is given the new guid and a flag that is
        // true when content was supplied.
        if (createSheet) {
            hideKeyboard();
            hideSearchInput();
            // Create a sheet with the given content
            if (!TextUtils.isEmpty(sheetContent)) {
                String sheetId2 = SheetStore.getInstance().saveSheetContent(groupId, sheetContent);
                if (!TextUtils.isEmpty(sheetId2)) {
                    SheetStore.getInstance().scheduleSync(false, new androidx.navigation.ui.c(this, sheetId2, true));
                }
                // Dropping the content after the save means nothing later in the fragment can save
                // it a second time.
                sheetContent = null;
            } else {
                String guid = SheetStore.getInstance().saveSheetContent(groupId, null);
                if (!TextUtils.isEmpty(guid)) {
                    SheetStore.getInstance().scheduleSync(false, new androidx.navigation.ui.c(this, guid, false));
                }
            }
        } else {
            startLoading();
        }

        if (getArguments() != null) {
            // Clearing the arguments means a later onCreateView reads only the defaults (empty
            // group id, false flags), so create mode does not run again.
            getArguments().clear();
        }

        // Runs last so the views and the adapter all exist when the colours are applied.
        applyTheme();

        return rootView;
    }

    // Cancels deferred list refresh work when the sheet-list view is removed.
    @Override
    public final void onDestroyView() {
        // The pending refresh is cancelled and both refresh flags reset, so that a new view starts
        // with no refresh posted.
        if (sheetsView != null) {
            sheetsView.removeCallbacks(refreshRunnable);
        }
        needsRefresh = false;
        refreshPosted = false;
        // The WebView was added to rootLayout by exportSheets, so it is detached before it is
        // destroyed; the field is then cleared so the next export creates a new one.
        if (exportWebView != null) {
            if (rootLayout != null) {
                rootLayout.removeView(exportWebView);
            }
            exportWebView.destroy();
            exportWebView = null;
        }
        loading = false;
        // Nulling the views makes scheduleRefresh and scrollToReveal return early until a new view
        // exists.
        sheetsView = null;
        layoutManager = null;
        rootLayout = null;
        super.onDestroyView();
    }

    // Registers for events while the fragment is started.
    @Override
    public final void onStart() {
        super.onStart();
        // The isRegistered check stops a second registration, which EventBus would reject.
        if (!EventBus.getDefault()
                .isRegistered(this)) {
            EventBus.getDefault()
                    .register(this);
        }
    }

    // Unregisters from events when the fragment stops.
    @Override
    public final void onStop() {
        if (EventBus.getDefault()
                .isRegistered(this)) {
            EventBus.getDefault()
                    .unregister(this);
        }
        super.onStop();
    }

    // Reloads the list when the event asks for it.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigEvent event) {
        // Only changes to the creation-date or show-tags settings reload the rows.
        if ((event.creationDateChanged || event.showTagsChanged) && adapter != null) {
            adapter.refresh();
        }
    }

    // Updates the row of a changed sheet, or schedules a reload when a tag change moves it into or out of this list.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SheetChangedEvent event) {
        if (adapter == null) {
            return;
        }
        String changedGuid = event.guid;
        // This membership check runs only on tag screens, where a tag change can move a sheet into
        // or out of the list.
        if (!TextUtils.isEmpty(changedGuid) && isTagsView()) {
            ArrayList<Tag> tags = TagManager.getInstance()
                    .getTagsForSheet(changedGuid);
            // On "tags_root" a sheet belongs when it has at least one tag.
            boolean changedBelongsHere = "tags_root".equals(groupId) ? !tags.isEmpty() : false;
            // For "tag:x" the four-character prefix is cut off and the remainder is compared with
            // each tag guid of the sheet.
            if (!changedBelongsHere && groupId != null && groupId.startsWith("tag:")) {
                String tagId = groupId.substring(4);
                for (Tag tag : tags) {
                    if (tagId.equals(tag.guid)) {
                        changedBelongsHere = true;
                        break;
                    }
                }
            }
            // For "tags:a,b" the five-character prefix is cut off and the rest is split on commas;
            // a sheet tagged "b" belongs, matching any one id is enough.
            if (!changedBelongsHere && groupId != null && groupId.startsWith("tags:")) {
                String[] rawTagIds = groupId.substring(5)
                        .split(",");
                for (Tag tag : tags) {
                    for (String tagId : rawTagIds) {
                        if (tagId.equals(tag.guid)) {
                            changedBelongsHere = true;
                            break;
                        }
                    }
                    if (changedBelongsHere) {
                        break;
                    }
                }
            }
            // The store index shows whether the sheet is in the list now; an index of -1 means it
            // is not.
            boolean currentlyKnown = SheetStore.getInstance().indexOfSheet(changedGuid) >= 0;
            // A mismatch, for example a sheet that now belongs but has index -1, means rows have
            // to be added or removed, so a full refresh is deferred rather than a single row
            // updated.
            if (changedBelongsHere != currentlyKnown) {
                needsRefresh = true;
                scheduleRefresh();
                updateTagMenu();
                return;
            }
        }
        // Otherwise only the row is redrawn, and only when its index is inside the adapter's
        // range, so a stale index cannot reach notifyItemChanged.
        int idx = SheetStore.getInstance().indexOfSheet(event.guid);
        if (idx >= 0 && idx < adapter.getItemCount()) {
            adapter.notifyItemChanged(idx);
        }
        updateTagMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TagsChangedEvent event) {
        // Tag changes can affect every row, so the whole adapter is refreshed and the tag menu
        // items recomputed.
        if (adapter != null) {
            adapter.refresh();
        }
        updateTagMenu();
    }

    /**
     * True for "tags_root" and for any group id starting with "tag:" or "tags:"; a null group id
     * gives false.
     */
    public final boolean isTagsView() {
        return groupId != null && (groupId.equals("tags_root") || groupId.startsWith("tag:") || groupId.startsWith("tags:"));
    }

    // Applies incremental list changes when they are consistent with the adapter; otherwise reloads everything.
    public final void applyChanges(HashMap changeMap) {
        // While the action menu is open, the incoming changes are not applied one by one;
        // exitActionMenu refreshes the adapter itself, and any open dialog is dismissed.
        if (actionMenuOpen) {
            exitActionMenu();
            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
            hideLoading();
            return;
        }
        // In selection mode the changes are not applied at all; only the loading indicator is
        // hidden.
        if (selectionMode) {
            hideLoading();
            return;
        }

        if (changeMap != null) {
            // The map carries index lists under "del", "ins", "upd" and pairs under "mov", plus a
            // Boolean under "full"; any list may be absent.
            ArrayList<Integer> deleted = (ArrayList<Integer>) changeMap.get("del");
            ArrayList<Integer> inserted = (ArrayList<Integer>) changeMap.get("ins");
            ArrayList<ArrayList<Integer>> moved = (ArrayList<ArrayList<Integer>>) changeMap.get("mov");
            ArrayList<Integer> updated = (ArrayList<Integer>) changeMap.get("upd");

            // A true "full" flag forces a complete refresh whatever lists are present.
            if (Boolean.TRUE.equals(changeMap.get("full"))) {
                adapter.refresh();
            } else if (deleted != null || inserted != null || moved != null || updated != null) {
                boolean canApply = true;
                // oldSize is the count recorded after the last applied change and newSize is the
                // adapter's current count, so the lists must turn one into the other.
                final int oldSize = adapter.itemCount;
                final int newSize = adapter.getItemCount();

                // The counts have to add up: for example oldSize 5 with deleted [1, 3] and
                // inserted [0] requires newSize 4, since 5 - 2 + 1 = 4; any other newSize falls
                // back to a full refresh.
                if (canApply && oldSize - (deleted == null ? 0 : deleted.size()) + (inserted == null ? 0 : inserted.size()) != newSize) {
                    canApply = false;
                }
                if (canApply && deleted != null) {
                    for (Integer index : deleted) {
                        // Deleted indices refer to the old list, so they are checked against
                        // oldSize; inserted, moved and updated indices are checked against
                        // newSize.
                        if (index == null || index < 0 || index >= oldSize) {
                            canApply = false;
                            break;
                        }
                    }
                }
                if (canApply && inserted != null) {
                    for (Integer index : inserted) {
                        if (index == null || index < 0 || index >= newSize) {
                            canApply = false;
                            break;
                        }
                    }
                }
                if (canApply && moved != null) {
                    for (ArrayList<Integer> item : moved) {
                        // A move needs at least two non-null entries, from and to, both inside the
                        // new list.
                        if (item == null || item.size() < 2 || item.get(0) == null || item.get(1) == null
                                || item.get(0) < 0 || item.get(0) >= newSize
                                || item.get(1) < 0 || item.get(1) >= newSize) {
                            canApply = false;
                            break;
                        }
                    }
                }
                if (canApply && updated != null) {
                    for (Integer index : updated) {
                        if (index == null || index < 0 || index >= newSize) {
                            canApply = false;
                            break;
                        }
                    }
                }

                if (canApply) {
                    if (deleted != null && !deleted.isEmpty()) {
                        // Removals are notified from the last entry back to the first; with an
                        // ascending list such as [1, 3], removing 3 before 1 keeps each index
                        // pointing at the intended row.
                        for (int i = deleted.size() - 1; i >= 0; i--) {
                            int index = deleted.get(i);
                            adapter.notifyItemRemoved(index);
                        }
                    }
                    if (inserted != null && !inserted.isEmpty()) {
                        for (int i = 0; i < inserted.size(); i++) {
                            int index = inserted.get(i);
                            adapter.notifyItemInserted(index);
                        }
                    }
                    if (moved != null && !moved.isEmpty()) {
                        for (int i = 0; i < moved.size(); i++) {
                            ArrayList<Integer> pos = moved.get(i);
                            int from = pos.get(0);
                            int to = pos.get(1);
                            adapter.notifyItemMoved(from, to);
                        }
                    }
                    if (updated != null && !updated.isEmpty()) {
                        for (int i = 0; i < updated.size(); i++) {
                            int index = updated.get(i);
                            adapter.notifyItemChanged(index);
                        }
                    }
                    // The new count is recorded so the next change map is checked against this
                    // size.
                    adapter.itemCount = adapter.getItemCount();
                    updateGroupState();
                } else {
                    adapter.refresh();
                }
            } else {
                // A map with none of the four lists and no "full" flag is treated as a full
                // reload, just like a null map.
                adapter.refresh();
            }
        } else {
            adapter.refresh();
        }

        updateMenuVisibility();
        hideLoading();
        // A sheet that is waiting to be revealed can only be scrolled to once the rows exist,
        // which is why this comes after the adapter update.
        if (revealPending) {
            scrollToReveal();
        }
    }

    /**
     * Static, since it reads only the SheetStore singleton; the export methods and the menu
     * updates all depend on it.
     */
    public static ArrayList<Sheet> getSelectedItems() {
        return SheetStore.getInstance().getPendingSheets();
    }

    /**
     * Throws if the host is not a BaseActivity, because of the cast.
     */
    public final boolean hasStoragePermission() {
        return ((BaseActivity) requireActivity()).hasPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Registered in a field initializer, so the registration runs when the fragment is
     * constructed, before it is started, as registerForActivityResult requires.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new SheetViewCallback(this, 1));

    /**
     * Does nothing unless loading is true, so repeated calls are harmless.
     */
    public final void hideLoading() {
        if (loading) {
            loading = false;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty id is ignored; otherwise the store reset from onCreateView is repeated and a new
     * load starts for the new group.
     */
    public final void openGroup(String newGroupId) {
        if (TextUtils.isEmpty(newGroupId)) {
            return;
        }
        groupId = newGroupId;
        revealPending = false;
        DownloadState.getInstance().currentGroup = newGroupId;
        if (!searchSheet) {
            SheetStore.getInstance().syncKey = null;
            SheetStore store = SheetStore.getInstance();
            store.sheets.clear();
            store.sheetsByGuid.clear();
        }
        startLoading();
    }

    /**
     * noDataView is used without a null check, so this must run after onCreateView; the sync is
     * scheduled only once the adapter exists.
     */
    public final void startLoading() {
        revealPending = false;
        loading = true;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
        }
        noDataView.setVisibility(View.GONE);
        if (subscriptionCard != null) {
            subscriptionCard.setVisibility(View.GONE);
        }
        if (adapter != null) {
            SheetStore.getInstance().scheduleSync(false, new SheetViewCallback(this, 12));
        }
    }

    /**
     * No navigation happens while selecting; the editor opens only for a sheet that is found and
     * whose pendingSync flag is true.
     */
    public final void openEditor(String sheetId, boolean autoShowKeyboard) {
        if (selectionMode || actionMenuOpen) {
            return;
        }
        Sheet item = SheetStore.getInstance().findSheet(sheetId);
        if (item != null && item.pendingSync) {
            Group group = GroupManager.getInstance().findItem(groupId);
            // An unknown group gives an empty title rather than null.
            String gTitle = group != null ? group.getDisplayTitle() : "";
            hideKeyboard();
            hideSearchInput();
            Bundle extras = new Bundle();
            extras.putString("sheet_id", sheetId);
            extras.putString("group_title", gTitle);
            extras.putBoolean("auto_show_keyboard", autoShowKeyboard);
            // isAdded guards requireContext, which throws when the fragment is detached.
            if (isAdded()) {
                Intent intent = new Intent(requireContext(), wm_EditorActivity.class);
                intent.putExtras(extras);
                editorLauncher.launch(intent);
            }
        }
    }

    /**
     * Registered at construction, like permissionLauncher, so the editor result comes back through
     * SheetViewCallback code 2.
     */
    public final ActivityResultLauncher<Intent> editorLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new SheetViewCallback(this, 2)
    );

    /**
     * The flag is cleared first because restoreSheetActionBar and scheduleRefresh both check
     * actionMenuOpen; changed flags are cleared before the adapter redraws the rows.
     */
    public final void exitActionMenu() {
        actionMenuOpen = false;
        restoreSheetActionBar();
        SheetStore.getInstance().clearChangedFlags();
        adapter.refresh();
        scheduleRefresh();
    }

    // Closes the screen when an ancestor folder is locked; otherwise updates the add button, lock view and subscription card.
    public final void updateGroupState() {
        // Search screens and detached fragments are skipped, because the code below casts the host
        // to wm_SheetsActivity.
        if (!isAdded() || searchSheet) {
            return;
        }
        boolean expandable = false;
        boolean lockedAncestor = false;
        if (!TextUtils.isEmpty(groupId)) {
            Group currentGroup = GroupManager.getInstance().findItem(groupId);
            if (currentGroup != null) {
                if (GroupManager.getInstance().canExpand(currentGroup.getGuid())) {
                    expandable = true;
                } else {
                    // Only if canExpand is false for the group itself are its ancestors walked
                    // through getParentFolder until a lookup returns null.
                    for (Group parent = GroupManager.getInstance().findItem(currentGroup.getParentFolder()); parent != null;
                         parent = GroupManager.getInstance().findItem(parent.getParentFolder())) {
                        if (GroupManager.getInstance().canExpand(parent.getGuid())) {
                            lockedAncestor = true;
                            break;
                        }
                    }
                }
            }
        }
        // If canExpand is true for any ancestor, the host activity is closed instead of updating
        // the lock view.
        if (lockedAncestor) {
            if (subscriptionCard != null) {
                subscriptionCard.setVisibility(View.GONE);
            }
            ((wm_SheetsActivity) requireActivity()).finish();
            return;
        }
        wm_SheetsActivity activity = (wm_SheetsActivity) requireActivity();
        // The same runnable is removed before being posted again, so two quick calls cannot queue
        // two shows.
        Runnable showTask = activity.hideFabTask;
        if (expandable) {
            activity.fab.removeCallbacks(showTask);
            activity.lockView.setVisibility(View.VISIBLE);
            if (activity.fab.isShown()) {
                BaseActivity.hideFabAnimated(activity.fab);
            }
        } else {
            activity.lockView.setVisibility(View.GONE);
            if (!activity.fab.isShown()) {
                activity.fab.removeCallbacks(showTask);
                // The FAB is brought back after a 120 ms delay, and only when it is not already
                // shown.
                activity.fab.postDelayed(showTask, 120L);
            }
        }

        // The subscription card appears only on tag screens, for users who are not subscribed, and
        // when canExpand is false for the current group.
        boolean showSubscriptionCard = !expandable && isTagsView() && !UserAccount.getInstance().isSubscribed();
        if (subscriptionCard != null) {
            subscriptionCard.setVisibility(showSubscriptionCard ? View.VISIBLE : View.GONE);
            if (showSubscriptionCard) {
                subscriptionCard.bringToFront();
            }
        }
        if (showSubscriptionCard) {
            hideKeyboard();
        }
    }

    /**
     * Returns early without changing anything when there is no guid or the view is not ready.
     */
    public final void scrollToReveal() {
        if (TextUtils.isEmpty(revealSheetGuid) || sheetsView == null || layoutManager == null || adapter == null) {
            return;
        }
        int index = SheetStore.getInstance().indexOfSheet(revealSheetGuid);
        // A guid that is not in the list is dropped only once revealPending is set; before that it
        // is kept for a later call.
        if (index < 0 || index >= adapter.getItemCount()) {
            if (revealPending) {
                revealSheetGuid = null;
            }
            return;
        }
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();
        // It scrolls only when the row is off screen or nothing is laid out yet, and then puts the
        // row at the top with offset 0.
        if (firstVisible == RecyclerView.NO_POSITION || index < firstVisible || index > lastVisible) {
            sheetsView.stopScroll();
            layoutManager.scrollToPositionWithOffset(index, 0);
        }
        revealSheetGuid = null;
    }

    /**
     * In wm_SheetsActivity this hides the activity's FAB with the animated helper; in any other
     * host it does nothing.
     */
    public final void hideKeyboard() {
        if (getActivity() instanceof wm_SheetsActivity) {
            BaseActivity.hideFabAnimated(((wm_SheetsActivity) getActivity()).fab);
        }
    }

    /**
     * Does nothing unless the host is wm_SearchActivity.
     */
    public final void hideSearchInput() {
        if (getActivity() instanceof wm_SearchActivity) {
            ((wm_SearchActivity) getActivity()).hideSearchInput();
        }
    }

    /**
     * Counts the store's sheets that pass VisibilityFilter(1); when that count reaches zero the
     * action menu is closed instead of showing "0" as the title.
     */
    public final void updateTitle() {
        int count = (int) SheetStore.getInstance().sheets.stream()
                .filter(new VisibilityFilter(1))
                .count();
        if (count == 0) {
            exitActionMenu();
            return;
        }
        ((BaseActivity) requireActivity()).toolbar.setTitle("" + count);
    }

    /**
     * Both items are updated only in the normal menu, since the action menus do not contain them.
     */
    public final void updateMenuVisibility() {
        if (!selectionMode && !actionMenuOpen && menu != null) {
            menu.findItem(R.id.sort_sheet)
                    .setVisible(canSort());
        }
        if (!selectionMode && !actionMenuOpen && menu != null) {
            MenuItem searchItem = menu.findItem(R.id.search_item);
            if (searchItem != null) {
                searchItem.setVisible(!searchSheet && !GroupManager.getInstance().canExpand(groupId));
            }
        }
    }

    /**
     * Returns early when the action menu has not been built, which leaves these references null.
     */
    public final void updateSingleSheetMenu() {
        if (shortcutItem == null || quickMenuItem == null || unquickMenuItem == null || duplicateItem == null) {
            return;
        }
        ArrayList<Sheet> sheets = getSelectedItems();
        boolean singleSheet = sheets.size() == 1;
        // Hidden unless exactly one sheet is selected and the group is neither "1" nor hidden.
        if (!singleSheet || groupId.equals("1") || GroupManager.getInstance().isHidden(groupId)) {
            duplicateItem.setVisible(false);
            shortcutItem.setVisible(false);
            quickMenuItem.setVisible(false);
            unquickMenuItem.setVisible(false);
            return;
        }
        Sheet item = sheets.get(0);
        boolean hasParentLoop = hasParentLoop(item);
        SheetShortcuts shortcuts = SheetShortcuts.getInstance();
        boolean shortcutCreated;
        // shortcuts is read while holding the SheetShortcuts instance's lock.
        synchronized (shortcuts) {
            shortcutCreated = shortcuts.shortcuts.contains(item.guid);
        }
        // Duplicate needs pendingSync, no parent loop and a guid that SheetStore.isKnownGuid does
        // not recognise; the shortcut item needs only the absence of a loop.
        duplicateItem.setVisible(item.pendingSync && !hasParentLoop && !SheetStore.isKnownGuid(item.guid));
        shortcutItem.setVisible(!hasParentLoop);
        quickMenuItem.setVisible(!shortcutCreated && !hasParentLoop);
        // The quick-menu pair are opposites for a sheet that has no loop; with a loop, add is
        // hidden and remove depends on whether a shortcut exists.
        unquickMenuItem.setVisible(shortcutCreated);
    }

    /**
     * An empty selection or a null group does nothing; otherwise the move runs as a BackgroundTask
     * on a named executor thread, with the group passed to the callback.
     */
    public final void applyToGroup(Group group) {
        ArrayList<Sheet> sheets = getSelectedItems();
        if (!sheets.isEmpty() && group != null) {
            SheetStore store = SheetStore.getInstance();
            String groupGuid = group.getGuid();
            androidx.navigation.ui.d callback = new androidx.navigation.ui.d(6, this, group);
            ExecutorUtil.execute("co.renbevio.android.sheet_thread", new BackgroundTask(store, sheets, groupGuid, callback, 10));
        }
    }

    /**
     * Static so the adapter can call it with the fragment; returns false, without changing
     * anything, for a known guid on the "all" screen, and true otherwise.
     */
    public static boolean toggleItemSelected(SheetListFragment fragment, String sheetGuid, int pos) {
        if (fragment.groupId.equals("all") && SheetStore.isKnownGuid(sheetGuid)) {
            return false;
        }
        // The first selection opens the action menu: the bar is switched over and the menu
        // matching the group is inflated.
        if (!fragment.actionMenuOpen) {
            fragment.actionMenuOpen = true;
            fragment.setupSelectionActionBar();
            // Groups "1" and hidden groups get only put-back and erase; in this branch the other
            // item fields stay null, so the update code below skips them.
            if (fragment.groupId.equals("1") || GroupManager.getInstance().isHidden(fragment.groupId)) {
                fragment.requireActivity()
                        .getMenuInflater()
                        .inflate(R.menu.wm_put_back_menu, fragment.menu);
                MenuItem putBackItem = fragment.menu.findItem(R.id.put_back_item);
                MenuItem eraseItem = fragment.menu.findItem(R.id.erase_item);
                putBackItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 0));
                eraseItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 11));
            } else {
                fragment.requireActivity()
                        .getMenuInflater()
                        .inflate(R.menu.wm_edit_sheet_menu, fragment.menu);
                MenuItem moveItem = fragment.menu.findItem(R.id.move_item);
                MenuItem eraseItem = fragment.menu.findItem(R.id.delete_item);
                MenuItem exportItem = fragment.menu.findItem(R.id.export_item);
                // In group "2" the move and delete items are hidden.
                moveItem.setVisible(!fragment.groupId.equals("2"));
                eraseItem.setVisible(!fragment.groupId.equals("2"));
                exportItem.setVisible(true);
                moveItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 12));
                eraseItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 13));

                Menu subMenu = exportItem.getSubMenu();
                if (subMenu != null) {
                    subMenu.findItem(R.id.export_image).setOnMenuItemClickListener(new MenuClickListener(fragment, 14));
                    subMenu.findItem(R.id.export_pdf).setOnMenuItemClickListener(new MenuClickListener(fragment, 15));
                    subMenu.findItem(R.id.export_doc).setOnMenuItemClickListener(new MenuClickListener(fragment, 16));
                    subMenu.findItem(R.id.export_md).setOnMenuItemClickListener(new MenuClickListener(fragment, 17));
                    subMenu.findItem(R.id.export_txt).setOnMenuItemClickListener(new MenuClickListener(fragment, 18));
                    subMenu.findItem(R.id.export_renbevio).setOnMenuItemClickListener(new MenuClickListener(fragment, 19));
                }

                fragment.favItem = fragment.menu.findItem(R.id.fav_item);
                fragment.unfavItem = fragment.menu.findItem(R.id.unfav_item);
                fragment.favItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 1));
                fragment.unfavItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 2));

                fragment.pinItem = fragment.menu.findItem(R.id.pin_item);
                fragment.unpinItem = fragment.menu.findItem(R.id.unpin_item);
                // Pinning is not offered in "all" or "search".
                if (("all".equals(fragment.groupId)) || ("search".equals(fragment.groupId))) {
                    fragment.pinItem.setVisible(false);
                    fragment.unpinItem.setVisible(false);
                } else {
                    fragment.pinItem.setVisible(true);
                    fragment.unpinItem.setVisible(true);
                }
                fragment.pinItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 3));
                fragment.unpinItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 4));

                fragment.duplicateItem = fragment.menu.findItem(R.id.duplicate_item);
                fragment.duplicateItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 5));
                fragment.shortcutItem = fragment.menu.findItem(R.id.shortcut_item);
                fragment.quickMenuItem = fragment.menu.findItem(R.id.quick_menu_item);
                fragment.unquickMenuItem = fragment.menu.findItem(R.id.unquick_menu_item);
                fragment.shortcutItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 6));
                fragment.quickMenuItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 7));
                fragment.unquickMenuItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 8));
                fragment.addTagItem = fragment.menu.findItem(R.id.add_tag_item);
                fragment.clearTagsItem = fragment.menu.findItem(R.id.clear_tags_item);
                fragment.addTagItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 9));
                fragment.clearTagsItem.setOnMenuItemClickListener(new MenuClickListener(fragment, 10));
                // Both updaters run after every item field has been assigned, because they return
                // early while any of their fields is null.
                fragment.updateTagMenu();
                fragment.updateSingleSheetMenu();

                // The overflow icon is wrapped and mutated before tinting, so only this copy of
                // the drawable gets the edit colour.
                if (fragment.requireActivity() instanceof BaseActivity) {
                    Drawable moreIcon = ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.abc_ic_menu_overflow_material, null);
                    if (moreIcon != null) {
                        moreIcon = DrawableCompat.wrap(moreIcon)
                                .mutate();
                        DrawableCompat.setTint(moreIcon, ResourcesCompat.getColor(fragment.getResources(), R.color.menu_icon_edit_color, null));
                        ((BaseActivity) fragment.requireActivity()).toolbar.setOverflowIcon(moreIcon);
                    }
                }
            }

        }
        Sheet item = SheetStore.getInstance()
                .findSheet(sheetGuid);
        // Flips the sheet's closed flag; findSheet is expected to find the guid, since the result
        // is used without a null check.
        item.closed = !item.closed;
        fragment.updateTitle();
        // An empty pending list leaves allFavorited true, which shows unfavourite; otherwise one
        // sheet that is not a favourite is enough to show favourite.
        if (fragment.unfavItem != null && fragment.favItem != null) {
            if (!fragment.groupId.equals("2")) {
                ArrayList<Sheet> sheets = SheetStore.getInstance()
                        .getPendingSheets();
                boolean allFavorited = true;
                for (Sheet sheet : sheets) {
                    if (!sheet.favorite) {
                        allFavorited = false;
                        break;
                    }
                }
                if (allFavorited) {
                    fragment.unfavItem.setVisible(true);
                    fragment.favItem.setVisible(false);
                } else {
                    fragment.unfavItem.setVisible(false);
                    fragment.favItem.setVisible(true);
                }
            } else {
                fragment.favItem.setVisible(false);
                fragment.unfavItem.setVisible(false);
            }
        }
        if (fragment.unpinItem != null && fragment.pinItem != null) {
            if (!fragment.groupId.equals("2")) {
                ArrayList<Sheet> sheets = SheetStore.getInstance()
                        .getPendingSheets();
                boolean allPinned = true;
                for (Sheet sheet : sheets) {
                    if (!sheet.pinned) {
                        allPinned = false;
                        break;
                    }
                }
                // Pin visibility follows the same all-or-none rule, except in "all" and "search",
                // where both items stay hidden.
                if (("all".equals(fragment.groupId)) || ("search".equals(fragment.groupId))) {
                    fragment.pinItem.setVisible(false);
                    fragment.unpinItem.setVisible(false);
                } else {
                    // Without a subscription only the pin item is shown, even when every selected
                    // sheet is already pinned.
                    if (!UserAccount.getInstance()
                            .isSubscribed()) {
                        fragment.pinItem.setVisible(true);
                        fragment.unpinItem.setVisible(false);
                    } else if (allPinned) {
                        fragment.pinItem.setVisible(false);
                        fragment.unpinItem.setVisible(true);
                    } else {
                        fragment.pinItem.setVisible(true);
                        fragment.unpinItem.setVisible(false);
                    }
                }
            } else {
                fragment.pinItem.setVisible(false);
                fragment.unpinItem.setVisible(false);
            }
        }
        fragment.updateSingleSheetMenu();
        fragment.updateTagMenu();

        // Only the toggled row is redrawn, to show its new state.
        fragment.adapter.notifyItemChanged(pos);
        return true;
    }

    /**
     * Rebuilds the normal toolbar: the host's action bar is restored, popups are dismissed and the
     * normal sheet menu is inflated in place of the action menu.
     */
    public final void restoreSheetActionBar() {
        if (getActivity() instanceof wm_SheetsActivity) {
            ((wm_SheetsActivity) getActivity()).restoreActionBar();
        }
        ((BaseActivity) requireActivity()).toolbar.dismissPopupMenus();
        // The old item references are dropped before menu.clear(), so the update methods cannot
        // write to items that are no longer in the menu.
        favItem = null;
        unfavItem = null;
        pinItem = null;
        unpinItem = null;
        duplicateItem = null;
        shortcutItem = null;
        quickMenuItem = null;
        unquickMenuItem = null;
        addTagItem = null;
        clearTagsItem = null;
        menu.clear();
        ((BaseActivity) requireActivity()).toolbar.setTitleTextColor(ThemeManager.getInstance().theme.titleTextColor());
        requireActivity().getMenuInflater()
                .inflate(R.menu.wm_sheet_menu, menu);
        // Search is hidden on search screens and for a group where canExpand is true, matching
        // updateMenuVisibility.
        menu.findItem(R.id.search_item)
                .setVisible(!searchSheet && !GroupManager.getInstance().canExpand(groupId));
        ActionBar menuActionBar = ((BaseActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(menuActionBar).setDisplayShowTitleEnabled(true);
        ActionBar menuActionBar2 = ((BaseActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(menuActionBar2).setDisplayHomeAsUpEnabled(true);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_arrow_back_24, null);
        if (drawable != null) {
            DrawableCompat.setTint(drawable, ThemeManager.getInstance().theme.iconColor());
            ActionBar menuActionBar3 = ((BaseActivity) requireActivity()).getSupportActionBar();
            Objects.requireNonNull(menuActionBar3).setHomeAsUpIndicator(drawable);
        }
        ActionBar menuActionBar4 = ((BaseActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(menuActionBar4).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
        requireActivity().getWindow()
                .setNavigationBarColor(ThemeManager.getInstance().theme.backgroundColor());
        // A dark theme keeps only the stable-layout flag; a light theme asks for dark status and
        // navigation bar icons.
        if (ThemeManager.getInstance().theme.isDark()) {
            requireActivity().getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            requireActivity().getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // From API 35 the decor view background is painted instead of calling setStatusBarColor.
        if (Build.VERSION.SDK_INT >= 35) {
            requireActivity().getWindow()
                    .getDecorView()
                    .setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        } else {
            requireActivity().getWindow()
                    .setStatusBarColor(ThemeManager.getInstance().theme.backgroundColor());
        }
        // The sort item is updated only when neither selection state is active; callers such as
        // exitActionMenu clear actionMenuOpen first.
        if (!selectionMode && !actionMenuOpen && menu != null) {
            menu.findItem(R.id.sort_sheet)
                    .setVisible(canSort());
        }
        if (requireActivity() instanceof wm_SearchActivity) {
            ((wm_SearchActivity) requireActivity()).setSelectionMode(false);
        }
        // Every icon in the new menu is tinted with the theme's icon colour.
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable drawable2 = menu.getItem(i)
                        .getIcon();
                if (drawable2 != null) {
                    DrawableCompat.setTint(drawable2, ThemeManager.getInstance().theme.iconColor());
                }
            }
        }
    }

    /**
     * Switches the toolbar into selection styling: the old item references are dropped, the menu
     * is emptied and the primary colour is used; the caller inflates the new items.
     */
    public final void setupSelectionActionBar() {
        hideKeyboard();
        hideSearchInput();
        ((BaseActivity) requireActivity()).toolbar.dismissPopupMenus();
        favItem = null;
        unfavItem = null;
        pinItem = null;
        unpinItem = null;
        duplicateItem = null;
        shortcutItem = null;
        quickMenuItem = null;
        unquickMenuItem = null;
        addTagItem = null;
        clearTagsItem = null;
        menu.clear();
        ((BaseActivity) requireActivity()).toolbar.setTitleTextColor(ThemeManager.getInstance().theme.titleTextColor());
        ActionBar actionBar = ((BaseActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayShowTitleEnabled(false);
        ActionBar aactionBar2 = ((BaseActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(aactionBar2).setDisplayHomeAsUpEnabled(true);
        ActionBar aactionBar3 = ((BaseActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(aactionBar3).setHomeAsUpIndicator(R.drawable.ic_baseline_clear_24);
        ActionBar aactionBar4 = ((BaseActivity) requireActivity()).getSupportActionBar();
        Objects.requireNonNull(aactionBar4).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.primaryColor()));
        // The status-bar flags here are the reverse of restoreSheetActionBar, because this bar
        // uses the primary colour, not the background colour.
        if (ThemeManager.getInstance().theme.isDark()) {
            requireActivity().getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            requireActivity().getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // Below API 35 the status bar is coloured directly; from 35 the decor view background is
        // painted instead, as in restoreSheetActionBar.
        if (Build.VERSION.SDK_INT < 35) {
            requireActivity().getWindow()
                    .setStatusBarColor(ThemeManager.getInstance().theme.primaryColor());
        } else {
            requireActivity().getWindow()
                    .getDecorView()
                    .setBackgroundColor(ThemeManager.getInstance().theme.primaryColor());
        }
        if (requireActivity() instanceof wm_SearchActivity) {
            ((wm_SearchActivity) requireActivity()).setSelectionMode(true);
        }
    }

    /**
     * Null or unknown groups cannot be sorted.
     */
    public final boolean canSort() {
        if (groupId == null) {
            return false;
        }
        Group group = GroupManager.getInstance()
                .findItem(groupId);
        if (group == null) {
            return false;
        }
        // Sorting needs a top-level, ordinary group (not "1", "all", "2", "fav" or a tag) for
        // which canExpand is false, on a screen other than search, and with at least two sheets in
        // the store.
        return !group.getGuid()
                .equals("1") && !group.getGuid()
                .equals("all") && !group.getGuid()
                .equals("2") && !group.getGuid()
                .equals("fav") && !group.isTag() && group.level == 0 && !searchSheet && !GroupManager.getInstance()
                .canExpand(group.getGuid()) && SheetStore.getInstance().sheets.size() > 1;
    }

    /**
     * Only dismissed, in applyChanges when the action menu is closed; it is assigned by code
     * outside this class.
     */
    public AlertDialog activeDialog;

    /**
     * Shows a message resource with a single OK button.
     */
    public final void showMessageDialog(int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);
        builder.setMessage(getString(msg));
        builder.setPositiveButton(getString(R.string.ok), new DialogDismissListener(29));
        builder.show();
    }

    /**
     * The themed background is set on the window before show(); requireNonNull throws if the
     * dialog has no window.
     */
    public final void showSubscriptionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.show_subscrptions), new SubscribeDialogClickListener(this, 0));
        builder.setNegativeButton(getString(R.string.cancel), new DialogDismissListener(0));
        subscriptionDialog = builder.create();
        subscriptionDialog.setOnShowListener(new DialogShowListener(subscriptionDialog, 1));
        Window window = subscriptionDialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        subscriptionDialog.show();
    }

    /**
     * Ignored while the action menu is open, so the two states are never both active.
     */
    public final void toggleSelectionMode() {
        if (actionMenuOpen) {
            return;
        }
        boolean wasSelecting = selectionMode;
        selectionMode = !wasSelecting;
        if (!wasSelecting) {
            setupSelectionActionBar();
        } else {
            restoreSheetActionBar();
        }
        adapter.refresh();
        // A refresh deferred during selection can be posted now; scheduleRefresh checks the new
        // selectionMode value itself.
        scheduleRefresh();
    }

    // Format 5 writes an .renbevio file directly; other formats are rendered through an offscreen WebView.
    public final void exportSheets(ArrayList<Sheet> sheets, int format) {
        // Returns at once for an empty list, so the loading indicator is never left showing.
        if (sheets.isEmpty()) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        ArrayList<String> sheetIds = new ArrayList<>();
        for (Sheet sheet : sheets) {
            sheetIds.add(sheet.guid);
        }
        // The selected guids are serialised once, and the file name is taken from the title found
        // in that JSON.
        String json = Database.getInstance().buildJson(sheetIds);
        // An empty sanitised title falls back to DisplayUtils.defaultName().
        String fileName = FileCache.sanitizeFileName(SheetStore.extractTitle(json));
        if (TextUtils.isEmpty(fileName)) {
            fileName = DisplayUtils.defaultName();
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Format 5 skips the WebView: the Documents folder is created if missing and the write
        // runs as a background task.
        if (format == 5) {
            String suggestedName = StringUtils.withExtension(fileName, ".renbevio");
            final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // FileCache.uniqueFile is given "(" and ")" as the affixes for finding a free name
            // when the file already exists.
            File targetFile = FileCache.uniqueFile(new File(dir, suggestedName), "(", ")");
            ExecutorUtil.execute(null, new BackgroundTask(this, sheetIds, targetFile, fileName, 1));
            return;
        }
        // INVISIBLE, unlike GONE, keeps the WebView in layout at its fixed 800 by 100 size while
        // it renders.
        if (exportWebView == null) {
            exportWebView = new WebView(requireContext());
            exportWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            exportWebView.setVisibility(View.INVISIBLE);
            rootLayout.addView(exportWebView, new FrameLayout.LayoutParams(800, 100));
        }
        WebView webView = exportWebView;
        // The registry is created on first use and kept in the static field.
        if (RendererRegistry.instance == null) {
            RendererRegistry.instance = new RendererRegistry();
        }
        RendererRegistry registry = RendererRegistry.instance;
        String finalFileName = fileName;
        JsResultDispatcher callback = new JsResultDispatcher(this, webView, finalFileName, format, 1);
        // Rendering starts on a background task; the JsResultDispatcher gets the WebView, the file
        // name and the format.
        ExecutorUtil.execute(null, new ViewUpdateTask(registry, format, webView, callback, json, finalFileName));
    }

    /**
     * Returns early unless the action menu with tag items is showing.
     */
    public final void updateTagMenu() {
        if (addTagItem == null || clearTagsItem == null) {
            return;
        }
        ArrayList<Sheet> sheets = getSelectedItems();
        boolean canTagAll = !sheets.isEmpty();
        boolean hasAssignedTags = false;
        for (Sheet sheet : sheets) {
            // Adding a tag needs every selected sheet to be taggable and at least one selected
            // sheet; clearing also needs at least one of them to already have a tag.
            if (!TagManager.canTag(sheet.guid)) {
                canTagAll = false;
            }
            if (!TagManager.getInstance().getTagsForSheet(sheet.guid).isEmpty()) {
                hasAssignedTags = true;
            }
        }
        addTagItem.setVisible(canTagAll);
        clearTagsItem.setVisible(canTagAll && hasAssignedTags);
    }

    /**
     * Only posts when a refresh is wanted and none is queued, no selection state is active and the
     * view exists; a refresh skipped during selection is picked up by exitActionMenu or
     * toggleSelectionMode, which call this again.
     */
    public final void scheduleRefresh() {
        if (!needsRefresh || refreshPosted || actionMenuOpen || selectionMode || sheetsView == null) {
            return;
        }
        refreshPosted = true;
        sheetsView.post(refreshRunnable);
    }

    /**
     * Uses noDataView without a check, so it must run after the views are bound; rows are redrawn
     * to pick up the theme colours.
     */
    public final void applyTheme() {
        noDataView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        if (subscriptionCard != null) {
            subscriptionCard.setCardBackgroundColor(ThemeManager.getInstance().theme.cardBackgroundColor());
        }
        if (lockImage != null) {
            lockImage.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        }
        if (lockText != null) {
            lockText.setTextColor(ThemeManager.getInstance().theme.accentColor());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
