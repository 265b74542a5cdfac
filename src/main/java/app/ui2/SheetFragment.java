package app.ui2;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetBatch;
import app.editor2.SheetStore;
import app.editor2.Tag;
import app.editor2.TagManager;
import app.editor2.VisibilityFilter;
import app.events.ConfigEvent;
import app.events.GroupEvent;
import app.events.SheetChangedEvent;
import app.events.SheetEvent;
import app.events.TagsChangedEvent;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.ExportRunnable;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.SheetShortcuts;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import app.sync.ValueMapper;
import app.theme.ThemeManager;
import app.ui.BackgroundTask;
import app.ui.DialogActionListener;
import app.ui.DialogClickListener;
import app.ui.FragmentRefreshCallback;
import app.ui.ScreenEnumUtil;
import app.ui.TagDialogFragment;

import co.renbevio.android.R;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.editor.wm_SliderBar;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Sheet list panel of the tablet layout. It queues event-bus events, turns them into adapter
 * updates, and drives sheet switching in the editor. The counters pendingSeq, switchSeq,
 * refreshSeq and loadToken are only ever incremented. An async result can compare the value it
 * captured with the current one to tell whether it is still the latest request.
 */
public class SheetFragment extends BaseFragment {

    public View appBarLayout;
    public TextView closeButton;
    public View searchMenu;
    public ImageView menuButton;
    public MaterialCardView addCard;
    public MaterialCardView lockCard;
    public MaterialCardView favCard;
    public TextView subscriptionLockText;
    public TextView newSheetView;
    public ImageView groupEditButton;
    public RecyclerView sheetsView;
    public TextView noDataView;
    public View loadingView;
    public SheetListAdapter adapter;
    public RecyclerView.ViewHolder selectedHolder;
    /**
     * The ItemTouchHelper action state last reported to SheetDragCallback, so it can tell when a
     * drag has ended.
     */
    public int dragState;

    public ItemTouchHelper dragHelper;

    public AnimatorSet dimSet;
    public ValueAnimator dimAnimator;
    public boolean dimmed;

    public AnimatorSet restoreSet;
    public ValueAnimator restoreAnimator;

    public LinearLayoutManager layoutManager;

    public boolean denseScreen;

    public int listStyle;
    public int mode;

    public boolean inSearch;
    public String currentQuery;
    public boolean loading;
    public long loadToken;
    public long pendingSeq;
    public long switchSeq;
    public long refreshSeq;
    public boolean pendingOpen;
    public boolean pendingReload;
    public String pendingQuery;
    public String pendingTag;
    public String pendingGuid;
    public String savedQuery;
    public String savedSheet;
    public boolean tagLoading;
    public String scrollGuid;
    public String scrollQuery;
    public boolean loadingVisible;

    /**
     * Posted by showLoading as a 10 second fallback and removed again by hideLoading and
     * onDestroyView.
     */
    public final DelayedTask hideLoadingTask = new DelayedTask(this, 0);

    public String searchText = "";

    /**
     * Event queues. The onEvent handlers fill them and the apply methods drain them; while stopped
     * they keep growing until onVisible runs.
     */
    public final ArrayList pendingUpdates = new ArrayList();
    public final ArrayList pendingSelections = new ArrayList();
    public boolean needsRefresh;
    public boolean refreshPosted;

    public final DelayedTask refreshTask = new DelayedTask(this, 1);

    public boolean editing;
    public View editMenu;
    public View settingsMenu;
    public SearchView.SearchAutoComplete searchInput;
    public final ArrayList pendingItemChanges = new ArrayList();
    public final ArrayList pendingRowChanges = new ArrayList();
    public final ArrayList pendingFlags = new ArrayList();

    /**
     * Sets up the views and listeners. The int passed to each SheetClickListener tells the
     * handlers apart, so changing one changes which action a view triggers.
     */
    @Override
    public final void initViews(View rootView) {
        searchMenu = rootView.findViewById(R.id.sheet_search_menu);
        editMenu = rootView.findViewById(R.id.sheet_edit_menu);
        settingsMenu = rootView.findViewById(R.id.sheet_settings_menu);
        appBarLayout = rootView.findViewById(R.id.sheet_appbar_layout);
        FrameLayout.LayoutParams appBarParams = (FrameLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarParams.setMargins(0, 0, 0, 0);
        appBarLayout.setLayoutParams(appBarParams);

        closeButton = rootView.findViewById(R.id.close_item);
        closeButton.setOnClickListener(new GroupActionClickListener(this, 1));

        menuButton = rootView.findViewById(R.id.sheet_menu_view);
        updateMenuButton();
        menuButton.setOnClickListener(new GroupActionClickListener(this, 2));
        SearchView searchView = rootView.findViewById(R.id.sheet_search_text);
        searchView.setIconifiedByDefault(false);
        SpannableString spanText = new SpannableString(getString(R.string.search));
        spanText.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.hintTextColor()), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanText.setSpan(new RelativeSizeSpan(0.8f), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        searchView.setQueryHint(spanText);
        ImageView mag_icon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        mag_icon.setImageResource(R.drawable.ic_baseline_search_24);
        mag_icon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        searchView.findViewById(R.id.search_plate).setBackground(null);
        searchInput = searchView.findViewById(R.id.search_src_text);
        searchInput.setTextColor(ThemeManager.getInstance().theme.textColor());
        searchInput.setTextSize(16.0f);
        ImageView mClearButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        mClearButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        mClearButton.setImageResource(R.drawable.ic_baseline_search_close_24);
        mClearButton.setOnClickListener(new GroupActionClickListener(this, 0));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        newSheetView = rootView.findViewById(R.id.new_sheet_view);
        newSheetView.setOnClickListener(new GroupActionClickListener(this, 3));
        groupEditButton = rootView.findViewById(R.id.group_edit_btn);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.wm_tablet_add, null);
        if (drawable != null) {
            drawable.setBounds(0, 0, DisplayUtils.dpToPx(24.0f, true), DisplayUtils.dpToPx(24.0f, true));
        }
        newSheetView.setCompoundDrawables(drawable, null, null, null);
        groupEditButton.setOnClickListener(new GroupActionClickListener(this, 4));
        newSheetView.setTextColor(ThemeManager.getInstance().theme.accentColor());
        TextViewCompat.setCompoundDrawableTintList(newSheetView, ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        groupEditButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));

        sheetsView = rootView.findViewById(R.id.sheets_view);
        noDataView = rootView.findViewById(R.id.no_data_view);
        loadingView = rootView.findViewById(R.id.sheet_loading_view);
        addCard = rootView.findViewById(R.id.add_card_view);
        addCard.setOnClickListener(new GroupActionClickListener(this, 5));
        lockCard = rootView.findViewById(R.id.lock_card_view);
        lockCard.setOnClickListener(new GroupActionClickListener(this, 6));
        favCard = rootView.findViewById(R.id.fav_card_view);
        favCard.setOnClickListener(new GroupActionClickListener(this, 7));
        subscriptionLockText = rootView.findViewById(R.id.subscription_lock_text);
        layoutManager = new LinearLayoutManager(requireContext());
        sheetsView.setLayoutManager(layoutManager);
        sheetsView.setHasFixedSize(true);
        // Change animations are turned off, so notifyItemChanged rebinds a row in place without a
        // cross-fade between old and new holders.
        RecyclerView.ItemAnimator anim = sheetsView.getItemAnimator();
        Objects.requireNonNull(anim);
        ((SimpleItemAnimator)anim).setSupportsChangeAnimations(false);

        // Displays with a density of 2.2 or more count as dense. 2.0 does not, 2.625 does.
        denseScreen = getResources().getDisplayMetrics().density >= 2.2;

        dragHelper = new ItemTouchHelper(new SheetDragCallback(this));
        dragHelper.attachToRecyclerView(sheetsView);

        adapter = new SheetListAdapter(this);
        sheetsView.setAdapter(adapter);

        sheetsView.addOnScrollListener(new FragmentScrollListener(this));
    }

    /**
     * True for the tag root and for any "tag:" or "tags:" query. A null query is false. isTagView
     * applies the same test to currentQuery.
     */
    public static boolean isTagQuery(String query) {
        return "tags_root".equals(query) || (query != null && (query.startsWith("tag:") || query.startsWith("tags:")));
    }

    /**
     * Takes whatever getPendingSheets returns. Callers should not expect it to follow later changes
     * to the live sheets list.
     */
    public static ArrayList getSheets() {
        return SheetStore.getInstance().getPendingSheets();
    }

    /**
     * The tint list maps the disabled state to disabledColor and the enabled state to iconColor,
     * so setEnabled alone switches the colour.
     */
    public final void updateMenuButton() {
        if (menuButton == null) return;
        int[][] states = new int[][] {
            new int[] { -android.R.attr.state_enabled },
            new int[] { android.R.attr.state_enabled }
        };
        int[] colors = new int[] {
            ThemeManager.getInstance().theme.disabledColor(),
            ThemeManager.getInstance().theme.iconColor()
        };
        menuButton.setImageTintList(new ColorStateList(states, colors));
        // The menu is disabled when no sheet in the store passes VisibilityFilter(1).
        if ((int) SheetStore.getInstance().sheets.stream().filter(new VisibilityFilter(1)).count() == 0) {
            menuButton.setEnabled(false);
        } else {
            menuButton.setEnabled(true);
        }
    }

    public final void updateSettingsMenu() {
        if (mode == 2 && !editing) {
            settingsMenu.setVisibility(View.VISIBLE);
        } else {
            settingsMenu.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams settingsParams = (LinearLayout.LayoutParams) settingsMenu.getLayoutParams();
        settingsParams.setMargins(0, getStatusBarHeight(), 0, 0);
        settingsMenu.setLayoutParams(settingsParams);
    }

    public final void updateEditMenu() {
        if (editing) {
            editMenu.setVisibility(View.VISIBLE);
        } else {
            editMenu.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams editParams = (LinearLayout.LayoutParams) editMenu.getLayoutParams();
        editParams.setMargins(0, getStatusBarHeight(), 0, 0);
        editMenu.setLayoutParams(editParams);
    }

    /**
     * Shown only for the "search" query. The text is always rewritten, and a null searchText
     * becomes "".
     */
    public final void updateSearchBar() {
        if ("search".equals(currentQuery)) {
            searchMenu.setVisibility(View.VISIBLE);
            focusViewDelayed(searchInput);
        } else {
            searchMenu.setVisibility(View.GONE);
        }
        // The cursor goes to the end of any restored text.
        searchInput.setText(searchText == null ? "" : searchText);
        if (!TextUtils.isEmpty(searchText)) {
            searchInput.setSelection(searchText.length());
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchMenu.getLayoutParams();
        if (editing && inSearch) {
            params.setMargins(0, 0, 0, 0);
        } else {
            params.setMargins(0, getStatusBarHeight(), 0, 0);
        }
        searchMenu.setLayoutParams(params);
    }

    public final void updateListMargins() {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheetsView.getLayoutParams();
        if (inSearch || editing || (mode == 2)) {
            params.setMargins(0, 0, 0, DisplayUtils.dpToPx(10.0f, true));
        } else {
            params.setMargins(0, DisplayUtils.dpToPx(10.0f, true), 0, DisplayUtils.dpToPx(10.0f, true));
        }
        sheetsView.setLayoutParams(params);
    }

    /**
     * Brings the search bar and the list margins in line with a new currentQuery and inSearch.
     */
    public final void refreshHeader() {
        updateSearchBar();
        updateListMargins();
    }

    /**
     * Drains pendingUpdates in arrival order and always clears it at the end. animate is true for
     * live events and false when the queue is flushed after a pause.
     */
    public final void applyPendingUpdates(boolean animate) {
        boolean refreshed = false;
        // Without animation, one full refresh covers every insert and remove in the batch, so the
        // diff runs only for the first one. With animation, every event applies its own diff.
        boolean snapshotOK = false;
        int count = pendingUpdates.size();
        for (int index = 0; index < count; index++) {
            SheetEvent event = (SheetEvent) pendingUpdates.get(index);
            // Group selection events only move the list to another group. They never touch the
            // adapter directly, and an empty or missing guid is ignored.
            if (event.groupSelected) {
                String someGuid = "";
                if (event.data != null && event.data.get("guid") != null) {
                    someGuid = (String) event.data.get("guid");
                }
                if (!TextUtils.isEmpty(someGuid)) {
                    Group appSomeGroup = GroupManager.getInstance().findItem(someGuid);
                    if (appSomeGroup != null) {
                        if (!appSomeGroup.getGuid().equals(currentQuery)) {
                            currentQuery = someGuid;
                            DownloadState.getInstance().currentGroup = someGuid;
                            syncSheetName();
                            reloadSheets();
                        }
                    }
                }
                continue;
            }
            // Inserted or removed sheets can take away the sheet open in the editor.
            if (event.sheetsReloaded || event.countForced) {
                if (!snapshotOK || animate) {
                    if (animate) applyDiff(event.data);
                    else applyDiff(null);
                    snapshotOK = true;
                }
                ArrayList sheets = SheetStore.getInstance().sheets;
                ArrayList guids = new ArrayList(sheets.size());
                for(Object s : sheets) {
                    guids.add(((Sheet) s).guid);
                }
                // If the open sheet is no longer in the list, the editor is cleared through
                // activateSheet with a null guid. This is skipped while a switch or tag load is
                // pending, because those will open a sheet themselves.
                if (!pendingOpen && TextUtils.isEmpty(pendingTag) && !TextUtils.isEmpty(DownloadState.getInstance().getCurrentSheet())
                    && !guids.contains(DownloadState.getInstance().getCurrentSheet())) {
                    activateSheet(1, null, false);
                }
            }
            else if (event.changed || event.layoutChanged) {
                // Any number of reload or sync events in one batch cause a single refresh.
                if (!refreshed) {
                    adapter.refresh();
                    if (pendingOpen) openDefaultSheet();
                    refreshed = true;
                }
            }
        }
        // Scrolling waits until the list has been updated in this batch, so indexOfSheet and the
        // adapter agree.
        if (snapshotOK && !TextUtils.isEmpty(scrollGuid)) {
            scrollToCurrent();
        }
        // A tag load that was waiting for data starts once the list has been updated. The
        // tagLoading guard stops a second request.
        if (!TextUtils.isEmpty(pendingTag) && !tagLoading) {
            loadPendingTag();
        }
        pendingUpdates.clear();
    }

    /**
     * Shows the spinner and restarts a 10 second timer. Removing the pending task first keeps only
     * one copy queued.
     */
    public final void showLoading() {
        loadingVisible = true;
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
        }
        if (sheetsView != null) {
            sheetsView.removeCallbacks(hideLoadingTask);
            sheetsView.postDelayed(hideLoadingTask, 10000);
        }
    }

    public final void hideLoading() {
        // Repeated calls are no-ops until showLoading runs again.
        if (!loadingVisible) return;
        loadingVisible = false;
        if (sheetsView != null) {
            sheetsView.removeCallbacks(hideLoadingTask);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public final void clearScrollTarget() {
        scrollGuid = null;
        scrollQuery = null;
    }

    /**
     * Incrementing pendingSeq means any seq returned earlier by startLoad no longer equals the
     * current one.
     */
    public final void resetPending() {
        pendingSeq++;
        pendingOpen = false;
        pendingReload = false;
        pendingQuery = null;
    }

    public final boolean isTagView() {
        return !(currentQuery == null) && (currentQuery.equals("tags_root") || currentQuery.startsWith("tag:") || currentQuery.startsWith("tags:"));
    }

    /**
     * Copies the current group's sheet to the "all" and "search" groups, so those views point at
     * the same sheet. Nothing changes when currentQuery has no group.
     */
    public final void syncSheetName() {
        Group group = GroupManager.getInstance().findItem(currentQuery);
        if (group != null) {
            String name = group.getSheet();
            Group group2 = GroupManager.getInstance().findItem("all");
            if (group2 != null) {
                group2.setSheet(name);
            }
            Group group3 = GroupManager.getInstance().findItem("search");
            if (group3 != null) {
                group3.setSheet(name);
            }
        }
    }

    /**
     * Applies a diff map with the keys "del", "ins", "mov", "upd" and "full". A null map, "full"
     * set to true, or a map with none of the four lists makes a plain refresh.
     */
    public final void applyDiff(HashMap hashMap) {
        if (hashMap != null) {
            ArrayList del = (ArrayList) hashMap.get("del");
            ArrayList ins = (ArrayList) hashMap.get("ins");
            ArrayList mov = (ArrayList) hashMap.get("mov");
            ArrayList upd = (ArrayList) hashMap.get("upd");
            boolean full = Boolean.TRUE.equals(hashMap.get("full"));
            if (full) {
                adapter.refresh();
            } else if (del == null && ins == null && mov == null && upd == null) {
                adapter.refresh();
            } else {
                // Example: lastCount 5, two deletions and one insertion mean the adapter must now
                // report 4 items, or the whole diff falls back to refresh.
                int delCount = del == null ? 0 : del.size();
                int insCount = ins == null ? 0 : ins.size();
                int itemCount = adapter.getItemCount();
                // The diff is only animated when it agrees with the previous and the current item counts
                boolean valid = adapter.itemCount - delCount + insCount == itemCount;
                // Deletion indices refer to the old list, so they are bounded by lastCount.
                // Insert, move and update indices refer to the new list and are bounded by
                // itemCount.
                if (valid && del != null) {
                    for (Object o : del) {
                        Integer index = (Integer) o;
                        if (index == null || index < 0 || index >= adapter.itemCount) {
                            valid = false;
                            break;
                        }
                    }
                }
                if (valid && ins != null) {
                    for (Object o : ins) {
                        Integer index = (Integer) o;
                        if (index == null || index < 0 || index >= itemCount) {
                            valid = false;
                            break;
                        }
                    }
                }
                if (valid && mov != null) {
                    for (Object o : mov) {
                        ArrayList item = (ArrayList) o;
                        if (item == null || item.size() < 2 || item.get(0) == null || item.get(1) == null
                            || (Integer) item.get(0) < 0 || (Integer) item.get(0) >= itemCount
                            || (Integer) item.get(1) < 0 || (Integer) item.get(1) >= itemCount) {
                            valid = false;
                            break;
                        }
                    }
                }
                if (valid && upd != null) {
                    for (Object o : upd) {
                        Integer index = (Integer) o;
                        if (index == null || index < 0 || index >= itemCount) {
                            valid = false;
                            break;
                        }
                    }
                }
                // One bad entry rejects the whole diff. Notifications are never applied in part.
                if (valid) {
                    if (del != null && !del.isEmpty()) {
                        // Deletions run from the end of the list. For ascending indices, removing
                        // the highest first leaves the lower indices still to come unchanged.
                        for (int position = del.size() - 1; position >= 0; position--) {
                            int i = (Integer) del.get(position);
                            adapter.notifyItemRemoved(i);
                        }
                    }
                    if (ins != null && !ins.isEmpty()) {
                        for (int position = 0; position < ins.size(); position++) {
                            int i = (Integer) ins.get(position);
                            adapter.notifyItemInserted(i);
                        }
                    }
                    if (mov != null && !mov.isEmpty()) {
                        for (int i = 0; i < mov.size(); i++) {
                            ArrayList item = (ArrayList) mov.get(i);
                            int n = (Integer) item.get(0);
                            int n2 = (Integer) item.get(1);
                            adapter.notifyItemMoved(n, n2);
                        }
                    }
                    if (upd != null && !upd.isEmpty()) {
                        for (int i = 0; i < upd.size(); i++) {
                            adapter.notifyItemChanged((Integer) upd.get(i));
                        }
                    }
                    // lastCount becomes the baseline for the next diff, so it is updated only
                    // after a successful animated apply.
                    adapter.itemCount = adapter.getItemCount();
                    adapter.updateEmptyState();
                } else {
                    adapter.refresh();
                }
            }
        } else {
            adapter.refresh();
        }
        // The empty-state view is changed only in search. Other views set their own empty state
        // elsewhere.
        if (inSearch) {
            if (adapter.getItemCount() > 0) {
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
        // While a switch is pending, the spinner stays up until activateSheet or cancelSwitch ends
        // it.
        if (!pendingOpen) {
            hideLoading();
        }
    }

    /**
     * Any group event without a "tag_refresh" flag of true causes exactly one reload. Events with
     * the flag are dropped.
     */
    public final void applySelections() {
        if (!pendingSelections.isEmpty()) {
            boolean tagReload = false;
            int count = pendingSelections.size();
            for (int index = 0; index < count; index++) {
                GroupEvent groupEvent = (GroupEvent) pendingSelections.get(index);
                boolean skip = false;
                if (groupEvent.data != null && Boolean.TRUE.equals(groupEvent.data.get("tag_refresh"))) {
                    skip = true;
                }
                if (skip) continue;
                tagReload = true;
                break;
            }
            // The queue is cleared even when a pending tag load stops the reload, so those events
            // are not applied later.
            pendingSelections.clear();
            if (!TextUtils.isEmpty(pendingTag)) return;
            if (tagReload) reloadSheets();
        }
    }

    /**
     * Drains the three item-change queues together. Row-change or flag events make a full refresh
     * after the per-sheet pass.
     */
    public final void applyItemChanges() {
        if (adapter != null) {
            // This must be read before the queues are cleared below.
            boolean listChanged = !pendingRowChanges.isEmpty() || !pendingFlags.isEmpty();
            int count = pendingItemChanges.size();
            for (int index = 0; index < count; index++) {
                SheetChangedEvent event = (SheetChangedEvent) pendingItemChanges.get(index);
                String guid = event.guid;
                // In a tag view, a sheet change can add the sheet to the filter or remove it, and
                // a row update cannot show that.
                if (!TextUtils.isEmpty(guid) && isTagView()) {
                    ArrayList tags = TagManager.getInstance().getTagsForSheet(guid);
                    boolean matches;
                    if ("tags_root".equals(currentQuery)) {
                        matches = !tags.isEmpty();
                    } else if (currentQuery != null && currentQuery.startsWith("tag:")) {
                        // "tag:" is 4 characters, so "tag:work" gives "work".
                        String tagName = currentQuery.substring(4);
                        matches = false;
                        for (Object tag : tags) {
                            if (tagName.equals(((Tag) tag).title)) {
                                matches = true;
                                break;
                            }
                        }
                    } else if (currentQuery != null && currentQuery.startsWith("tags:")) {
                        // "tags:" is 5 characters, so "tags:a,b" gives ["a","b"]. The sheet
                        // matches if any of its tags is one of them.
                        String[] tagNames = currentQuery.substring(5).split(",");
                        matches = false;
                        search:
                        for (Object tag : tags) {
                            for (String tagName : tagNames) {
                                if (tagName.equals(((Tag) tag).title)) {
                                    matches = true;
                                    break search;
                                }
                            }
                        }
                    } else {
                        matches = true;
                    }
                    // A sheet that entered or left the tag view needs a full reload instead of a row update
                    if (matches != (SheetStore.getInstance().indexOfSheet(guid) >= 0)) {
                        // Several changed sheets in one batch share a single posted refresh. While
                        // editing, the refresh waits for exitEditMode to post it.
                        needsRefresh = true;
                        if (!refreshPosted && !editing) {
                            // With no list view, needsRefresh stays set and refreshPosted stays
                            // false, so a later call can still post the refresh.
                            if (sheetsView == null) continue;
                            refreshPosted = true;
                            sheetsView.post(refreshTask);
                        }
                        continue;
                    }
                }
                // Rows outside the adapter's current range are skipped, which avoids notifying an
                // index the adapter does not have.
                int position = SheetStore.getInstance().indexOfSheet(event.guid);
                if (position >= 0 && position < adapter.getItemCount()) {
                    adapter.notifyItemChanged(position);
                }
            }
            pendingItemChanges.clear();
            pendingRowChanges.clear();
            pendingFlags.clear();
            if (listChanged) {
                adapter.refresh();
            }
        }
    }

    /**
     * An empty list returns false, so no action runs with nothing selected. A single sheet that
     * canTag rejects blocks the whole list.
     */
    public static boolean allModifiable(ArrayList arrayList) {
        if (!arrayList.isEmpty()) {
            for (Object o : arrayList) {
                if (!TagManager.getInstance().canTag(((Sheet) o).guid)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean anyHasTags(ArrayList arrayList) {
        for (Object o : arrayList) {
            if (!TagManager.getInstance().getTagsForSheet(((Sheet) o).guid).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from sheet.title as a group guid and follows getParentFolder links. It returns true
     * when the chain is broken: a group is missing, canExpand is true, or a group is its own
     * parent. A null sheet or empty title gives false.
     */
    public static boolean isLoopedParent(Sheet sheet) {
        String parentGuid = sheet == null ? null : sheet.title;
        int depth = 0;
        while (!TextUtils.isEmpty(parentGuid)) {
            // Walks at most 100 steps. A chain still going after 100 groups counts as looped.
            if (depth++ >= 100) break;
            Group parentGroup = GroupManager.getInstance().findItem(parentGuid);
            if (parentGroup == null || GroupManager.getInstance().canExpand(parentGuid)) return true;
            String nextParent = parentGroup.getParentFolder();
            if (parentGuid.equals(nextParent)) return true;
            parentGuid = nextParent;
        }
        return depth >= 100;
    }

    /**
     * Single-sheet actions are allowed only in the all, search, fav and tag views, and only with
     * exactly one non-null sheet.
     */
    public final boolean canActOnSingle(ArrayList arrayList) {
        return (("all".equals(currentQuery) || "search".equals(currentQuery) || "fav".equals(currentQuery) || isTagQuery(currentQuery)) && arrayList.size() == 1 && arrayList.get(0) != null);
    }

    /**
     * The current group can be removed only if it is a top-level group (level 0) other than "1",
     * "all", "2" or a tag group. Search must be off and more than one sheet must remain.
     */
    public final boolean canRemoveCurrent() {
        if (currentQuery == null) return false;
        Group g = GroupManager.getInstance().findItem(currentQuery);
        if (g == null) return false;
        if (g.getGuid().equals("1") || g.getGuid().equals("all") || g.getGuid().equals("2") || g.isTag() || g.level != 0 || inSearch || SheetStore.getInstance().sheets.size() <= 1) return false;
        return true;
    }

    /**
     * Backs out of a failed switch. With no switch pending it only refreshes. A pending reload
     * only drops the spinner. Otherwise it restores savedQuery and savedSheet.
     */
    public final void cancelSwitch() {
        if (!isAdded()) return;
        if (!pendingOpen) {
            hideLoading();
            if (adapter != null) {
                adapter.refresh();
            }
            return;
        }
        if (pendingReload) {
            hideLoading();
            return;
        }
        // These are read before resetPending and the counter increments below, which make
        // outstanding switch callbacks stale.
        String query = savedQuery;
        String sheet = savedSheet;
        resetPending();
        switchSeq++;
        pendingTag = null;
        pendingGuid = null;
        tagLoading = false;
        clearScrollTarget();
        // If the saved group no longer exists, the list stays as it is and only refreshes.
        if (TextUtils.isEmpty(query) || GroupManager.getInstance().findItem(query) == null) {
            hideLoading();
            if (adapter != null) {
                adapter.refresh();
            }
        } else {
            // A refresh that is still running for the abandoned query no longer matches
            // refreshSeq. reloadSheets increments it again for the restored query.
            refreshSeq++;
            currentQuery = query;
            inSearch = "search".equals(query);
            DownloadState.getInstance().currentGroup = query;
            GroupManager.getInstance().findItem(query).setSheet(sheet);
            syncSheetName();
            GroupFragment gf = ((wm_Tablet_MainActivity) requireActivity()).groupFragment;
            if (gf != null) {
                Group g = GroupManager.getInstance().findItem(query);
                if (g != null) {
                    GroupManager.getInstance().collapseOpened();
                    g.setSelected(true);
                    gf.revealGroup(query);
                }
            }
            reloadSheets();
        }
        // The failure toast is shown both when the restore succeeds and when it is impossible.
        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
        Toast.makeText(activity, R.string.sheet_switch_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * Target priority: an explicit scrollGuid, but only while still in the query it was set for.
     * Next, a pending tag sheet for the current query. Last, the group's remembered sheet. Search
     * results never auto-scroll.
     */
    public final void scrollToCurrent() {
        if (inSearch || adapter == null) return;
        if (layoutManager == null) return;
        String guid = null;
        if (!TextUtils.isEmpty(scrollGuid) && currentQuery != null && currentQuery.equals(scrollQuery)) {
            guid = scrollGuid;
        } else if (!TextUtils.isEmpty(pendingTag) && currentQuery != null && currentQuery.equals(pendingGuid)) {
            guid = pendingTag;
        } else {
            Group group = GroupManager.getInstance().findItem(currentQuery);
            if (group != null) {
                guid = group.getSheet();
            }
        }
        if (TextUtils.isEmpty(guid)) return;
        int position = SheetStore.getInstance().indexOfSheet(guid);
        // The index must also be inside the adapter, because the store can be ahead of it.
        if (position < 0) return;
        if (position >= adapter.getItemCount()) return;
        scrollToPosition(position, false);
    }

    /**
     * With predict set, a laid-out row is scrolled fully into view, and an unbound row gets a
     * smooth scroll. Without it, any fling stops and the row jumps to the top, unless it is
     * already completely visible.
     */
    public final void scrollToPosition(int position, boolean predict) {
        if (sheetsView == null) return;
        if (predict) {
            RecyclerView.ViewHolder holder = sheetsView.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                sheetsView.smoothScrollToPosition(position);
                return;
            }
            Rect rect = new Rect(0, 0, holder.itemView.getWidth(), holder.itemView.getHeight());
            sheetsView.requestChildRectangleOnScreen(holder.itemView, rect, false);
        } else {
            sheetsView.stopScroll();
            if (layoutManager == null) {
                sheetsView.scrollToPosition(position);
            } else {
                int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                if (position < firstVisible || position > lastVisible) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        }
    }

    /**
     * Fades the app bar to alpha 0.3 over 300 ms, or back to 1.0 over 200 ms. Calls that repeat
     * the current state do nothing.
     */
    public final void animateDim(boolean shouldDim) {
        if (dimmed == shouldDim) return;
        dimmed = shouldDim;
        appBarLayout.clearAnimation();
        // Every running fade is cancelled first, so two animators never write alpha at the same
        // time.
        if (dimSet != null) dimSet.cancel();
        if (dimAnimator != null) dimAnimator.cancel();
        if (restoreSet != null) restoreSet.cancel();
        if (restoreAnimator != null) restoreAnimator.cancel();
        if (shouldDim) {
            dimAnimator = ValueAnimator.ofFloat(1.0f, 0.3f).setDuration(300);
            dimSet = new AnimatorSet();
            dimSet.setInterpolator(new DecelerateInterpolator());
            dimSet.play(dimAnimator);
            dimSet.start();
            dimAnimator.addUpdateListener(animation -> {
                float alpha = (Float) animation.getAnimatedValue();
                appBarLayout.setAlpha(alpha);
            });
        } else {
            restoreAnimator = ValueAnimator.ofFloat(0.3f, 1.0f).setDuration(200);
            restoreSet = new AnimatorSet();
            restoreSet.setInterpolator(new DecelerateInterpolator());
            restoreSet.play(restoreAnimator);
            restoreSet.start();
            restoreAnimator.addUpdateListener(animation -> {
                float alpha = (Float) animation.getAnimatedValue();
                appBarLayout.setAlpha(alpha);
            });
        }
    }

    /**
     * Pinning requires a subscription. Without one, only the alert is shown and nothing is queued.
     * The work runs on the "co.renbevio.android.sheet_thread" executor.
     */
    public final void pinSheets(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!UserAccount.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.pin_sub_alert));
            return;
        }
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        SheetStore store = SheetStore.getInstance();
        SessionCheckCallback callback = new SessionCheckCallback(this, guids, 0);
        ExecutorUtil.execute("co.renbevio.android.sheet_thread", new SheetBatch(store, guids, callback, 4));
    }

    public final void unpinSheets(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!UserAccount.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.pin_sub_alert));
            return;
        }
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        SheetStore store = SheetStore.getInstance();
        SessionCheckCallback callback = new SessionCheckCallback(this, guids, 1);
        ExecutorUtil.execute("co.renbevio.android.sheet_thread", new SheetBatch(store, guids, callback, 0));
    }

    public final void addToFavorites(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!UserAccount.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.fav_sub_alert));
            return;
        }
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        SheetStore store = SheetStore.getInstance();
        SheetCallbacks callback = new SheetCallbacks(this, 3);
        ExecutorUtil.execute("co.renbevio.android.sheet_thread", new SheetBatch(store, guids, callback, 1));
        // Favourites stay visible after adding, so the showFav setting is switched on if it was
        // off.
        if (!DisplaySettings.getInstance().showFav) {
            DisplaySettings.getInstance().setShowFav(true);
        }
    }

    public final void addToFavoritesAndPin(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!UserAccount.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.fav_sub_alert));
            return;
        }
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        SheetStore store = SheetStore.getInstance();
        SheetCallbacks callback = new SheetCallbacks(this, 5);
        ExecutorUtil.execute("co.renbevio.android.sheet_thread", new SheetBatch(store, guids, callback, 3));
        // If the fav group isn't the current view and favourites are hidden, it is selected up
        // front. When it doesn't exist yet, a setting is stored instead.
        if (!"fav".equals(currentQuery)
            && !DisplaySettings.getInstance().showFav) {
            GroupManager.getInstance().collapseOpened();
            Group group = GroupManager.getInstance().findItem("fav");
            if (group == null) {
                Database.getInstance().putSetting("1", "sel_fav");
            } else {
                group.setSelected(true);
            }
        }
        if (!DisplaySettings.getInstance().showFav) {
            DisplaySettings.getInstance().setShowFav(true);
        }
    }

    /**
     * Switching to a sheet's group is refused with a toast when its group chain is looped or
     * broken, its title is "1", or that group is hidden.
     */
    public final void switchToSheet(ArrayList sheets) {
        if (!isAdded()) return;
        if (canActOnSingle(sheets)) {
            Sheet sheet = (Sheet) sheets.get(0);
            if (isLoopedParent(sheet) || "1".equals(sheet.title) || GroupManager.getInstance().isHidden(sheet.title)) {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
                Toast.makeText(activity, R.string.sheet_switch_failed, Toast.LENGTH_LONG).show();
            }
            else {
                // When the layout isn't ready, the call returns silently with no toast.
                if (!((wm_Tablet_MainActivity) requireActivity()).isReady()) {
                    return;
                }
                if (editing) exitEditMode();
                String sheetGuid = sheet.guid;
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
                GroupFragment gf = activity.groupFragment;
                if (gf == null || activity.sheetLayout == null) return;
                gf.showGroupWithTitle(sheetGuid, sheet.title);
            }
        }
    }

    /**
     * Returns false without opening anything while a tag sheet is pending, because loadPendingTag
     * opens it. Otherwise it opens the group's remembered sheet if it is still listed, or else the
     * first sheet. With an empty list it clears the editor.
     */
    public final boolean openDefaultSheet() {
        String guid = null;
        if (!TextUtils.isEmpty(pendingTag)) {
            loadPendingTag();
            return false;
        }
        Group group = GroupManager.getInstance().findItem(currentQuery);
        if (group != null) {
            group.getSheet();
            if (SheetStore.getInstance().indexOfSheet(group.getSheet()) >= 0) {
                Sheet target = SheetStore.getInstance().findSheet(group.getSheet());
                if (target != null) {
                    guid = target.guid;
                }
            }
        }
        if (TextUtils.isEmpty(guid) && SheetStore.getInstance().sheets.size() > 0) {
            Sheet entry = SheetStore.getInstance().getSheetAt(0);
            if (entry != null) {
                guid = entry.guid;
            }
        }
        return activateSheet(1, guid, false);
    }

    /**
     * Opens a sheet unless edit mode is on. A non-empty guid must name a sheet whose pendingSync
     * and isLoaded are both true. In the "muse" view, the sheet is handed to group "0" instead of
     * the editor.
     */
    public final boolean openSheet(int mode, String guid, boolean invert) {
        if (!editing) {
            if (!TextUtils.isEmpty(guid)) {
                Sheet target = SheetStore.getInstance().findSheet(guid);
                if (target == null || !target.pendingSync || !target.isLoaded()) {
                    return false;
                }
            }
            if (!"muse".equals(currentQuery)) {
                return activateSheet(mode, guid, invert);
            }
            if (!isAdded()) return false;
            if (!((wm_Tablet_MainActivity) requireActivity()).isReady()) return false;
            Group group = GroupManager.getInstance().findItem("0");
            if (group != null) {
                GroupManager.getInstance().collapseOpened();
                group.setSelected(true);
                group.setSheet(guid);
                if (isAdded()) {
                    GroupFragment gf = ((wm_Tablet_MainActivity) requireActivity()).groupFragment;
                    if (gf != null) {
                        gf.onDataChanged(null);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Loads a sheet into the editor, or clears it when sheetGuid is empty. On success, the group,
     * savedQuery and savedSheet point at it, and a matching pending switch ends. Returns false
     * when the fragment is detached, the editor is missing, or the load fails.
     */
    public final boolean activateSheet(int mode, String sheetGuid, boolean focus) {
        if (!isAdded()) return false;
        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
        boolean openOK = false;
        TabletEditorFragment editor = activity.editorFragment;
        if (editor != null) {
            Sheet targetSheet = null;
            boolean canOpen = true;
            // An empty guid leaves targetSheet null and still allows the open, which is how the
            // editor is cleared.
            if (!TextUtils.isEmpty(sheetGuid)) {
                targetSheet = SheetStore.getInstance().findSheet(sheetGuid);
                if (targetSheet == null || !targetSheet.pendingSync
                    || !targetSheet.isLoaded()) {
                    canOpen = false;
                }
            }
            if (canOpen) {
                // Any open footnote editor is closed before the new sheet is loaded.
                if (editor.isFootnoteOpen()) {
                    editor.closeFootnoteEditor(true, false);
                }
                if (editor.editor.setPage(targetSheet)) {
                    editor.finishSuspend();
                    wm_SliderBar editorSliderBar = editor.sliderBar;
                    if (editorSliderBar != null) {
                        editorSliderBar.hide();
                    }
                    editor.refreshUi();
                    editor.sheetGuid = sheetGuid;
                    editor.readonlyMode = false;
                    if (editor.isAdded()) {
                        wm_KeyboardView keyboard = ((wm_Tablet_MainActivity) editor.requireActivity()).keyboardView;
                        if (keyboard != null) {
                            keyboard.set_readonly_mode(false);
                        }
                    }
                    editor.editor.set_view_readonly(false);
                    TabletEditorFragment.applySoftInputPolicy(editor.editor);
                    // A null sheetGuid puts the editor in its empty state and clears the current
                    // sheet in DownloadState.
                    if (editor.sheetGuid != null) {
                        editor.editor.setEnabled(true);
                        DownloadState.getInstance().setCurrentSheet(editor.sheetGuid, targetSheet.getContent());
                        editor.moreButton.setVisibility(View.VISIBLE);
                        editor.noDataView.setVisibility(View.GONE);
                        editor.scrollView.set_scrolling_enabled(true);
                    } else {
                        editor.editor.setEnabled(false);
                        DownloadState.getInstance().setCurrentSheet(null, null);
                        editor.moreButton.setVisibility(View.GONE);
                        editor.noDataView.setVisibility(View.VISIBLE);
                        editor.scrollView.set_scrolling_enabled(false);
                    }
                    ImageView readonlyButton = editor.readonlyButton;
                    if (readonlyButton != null) {
                        readonlyButton.setVisibility(editor.sheetGuid != null ? View.VISIBLE : View.GONE);
                        editor.updateReadonlyButton();
                    }
                    // Focus is given 500 ms after the load. Layout state 3 is first changed to 2.
                    // Modes 2 and 3 use SelectionTask and all other modes use ExportRunnable.
                    if (focus) {
                        String editorGuid = editor.sheetGuid;
                        if (editor.isAdded() && ((wm_Tablet_MainActivity) editor.requireActivity()).panelMode == 3) {
                            ((wm_Tablet_MainActivity) editor.requireActivity()).setPanelMode(2);
                        }
                        if (mode != 2 && mode != 3) {
                            editor.editor.postDelayed(new ExportRunnable(18, editor, editorGuid), 500);
                        } else {
                            editor.editor.postDelayed(new SelectionTask(editor, editorGuid, mode, 1), 500);
                        }
                    }
                    editor.updateEditorState();
                    if ("muse".equals(DownloadState.getInstance().currentGroup)) {
                        editor.museView.setVisibility(View.VISIBLE);
                    } else {
                        editor.museView.setVisibility(View.GONE);
                    }
                    openOK = true;
                }
            }
            // The save-failed toast appears only when the sheet was openable and the editor still
            // rejected it. Unknown or unloaded sheets fail silently.
            if (!openOK && !TextUtils.isEmpty(sheetGuid)) {
                Sheet mustOpenSheet = SheetStore.getInstance().findSheet(sheetGuid);
                if (mustOpenSheet != null) {
                    if (mustOpenSheet.pendingSync && mustOpenSheet.isLoaded()) {
                        Toast.makeText(activity, R.string.sheet_save_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        if (openOK) {
            Group group = GroupManager.getInstance().findItem(currentQuery);
            if (group != null) {
                String guid2 = sheetGuid;
                // An empty guid is stored as null in the group.
                if (TextUtils.isEmpty(sheetGuid)) {
                    guid2 = null;
                }
                group.setSheet(guid2);
            }
            syncSheetName();
            if (adapter != null) {
                adapter.refresh();
            }
            // This becomes the point cancelSwitch returns to if a later switch fails.
            savedQuery = currentQuery;
            savedSheet = (!TextUtils.isEmpty(sheetGuid) ? sheetGuid : null);
            // Only the open that belongs to the pending query ends the pending state. Other opens
            // leave the spinner running.
            if (pendingOpen) {
                if (TextUtils.equals(pendingQuery, savedQuery)) {
                    resetPending();
                    hideLoading();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Requests the pending tag sheet once. switchSeq is captured so the callback can tell whether
     * cancelSwitch has run since. A missing tag or target guid does nothing.
     */
    public final void loadPendingTag() {
        if (tagLoading) return;
        String tagGuid = pendingTag;
        String targetGuid = pendingGuid;
        long seq = switchSeq;
        if (TextUtils.isEmpty(tagGuid) || TextUtils.isEmpty(targetGuid)) return;
        tagLoading = true;
        SheetStore.getInstance().requestSheet(tagGuid, new FragmentTaskCallback(this, seq, targetGuid, tagGuid));
    }

    /**
     * refreshSeq is incremented for every reload, so only the callback holding the newest seq is
     * current. The list is made INVISIBLE rather than GONE, so it keeps its layout while hidden.
     */
    public final void reloadSheets() {
        long seq = ++refreshSeq;
        String queryString = currentQuery;
        showLoading();
        noDataView.setVisibility(View.GONE);
        addCard.setVisibility(View.GONE);
        lockCard.setVisibility(View.GONE);
        favCard.setVisibility(View.GONE);
        sheetsView.setVisibility(View.INVISIBLE);
        SheetStore.getInstance().scheduleSync(false, new FragmentRefreshCallback(this, seq, queryString));
    }

    public final void showGroupSelector(ArrayList sheets) {
        if (sheets.size() <= 0) return;
        ArrayList groupGuids = new ArrayList((Collection) sheets.stream().map(new ValueMapper(10)).collect(Collectors.toList()));
        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
        GroupSelectorDialogFragment.newInstance("", "", groupGuids, false).show(activity.fragmentManager, "group_selector");
    }

    /**
     * Starts a switch to a query. It is refused while another switch is loading, when the query is
     * empty, or when the layout isn't ready.
     */
    public final boolean switchToQuery(int openMode, String query, String sheetGuid) {
        if (!TextUtils.isEmpty(query) && !loading && isAdded() && ((wm_Tablet_MainActivity) requireActivity()).isReady()) {
            String tagName = null;
            // A tag is attached to the new sheet only for subscribers, and only from "tag:" or
            // single-name "tags:" queries.
            if (UserAccount.getInstance().isSubscribed()) {
                if (query.startsWith("tag:")) {
                    tagName = query.substring(4);
                } else if (query.startsWith("tags:") && query.indexOf(44) < 0) {
                    // indexOf(44) < 0 means the query holds no ',' character, so "tags:a" yields
                    // "a" and "tags:a,b" yields no tag name.
                    tagName = query.substring(5);
                }
            }
            String target;
            // Tag queries open group "0". Repeating the current tag query opens the current
            // sheet's own group instead, unless that group is "1", "2", hidden or looped.
            if (isTagQuery(query)) {
                target = "0";
                if (TextUtils.equals(query, currentQuery)) {
                    Group findItem = GroupManager.getInstance().findItem(query);
                    String guid = findItem == null ? DownloadState.getInstance().getCurrentSheet() : findItem.getSheet();
                    Sheet sheetAt = SheetStore.getInstance().getSheetAt(SheetStore.getInstance().indexOfSheet(guid));
                    if (sheetAt != null) {
                        target = sheetAt.title;
                        if ("2".equals(target) || "1".equals(target) || GroupManager.getInstance().isHidden(target) || isLoopedParent(sheetAt)) {
                            target = "0";
                        }
                    }
                }
            } else {
                target = query;
            }
            // On success, loading stays true, so further calls are refused until it is cleared
            // elsewhere.
            loading = true;
            long token = loadToken + 1;
            loadToken = token;
            String saveSheetContent = SheetStore.getInstance().saveSheetContent(target, sheetGuid);
            // An empty result means nothing was saved, and the switch does not start.
            if (!TextUtils.isEmpty(saveSheetContent)) {
                clearScrollTarget();
                startLoad(target, true);
                inSearch = "search".equals(target);
                currentQuery = target;
                DownloadState.getInstance().currentGroup = target;
                Group findItem2 = GroupManager.getInstance().findItem(target);
                if (findItem2 != null) {
                    findItem2.setSheet(saveSheetContent);
                }
                syncSheetName();
                GroupFragment gf = ((wm_Tablet_MainActivity) requireActivity()).groupFragment;
                if (gf != null) {
                    gf.revealGroup(target);
                }
                if (!TextUtils.isEmpty(tagName)) {
                    TagManager.getInstance().attachTag(tagName, saveSheetContent);
                }
                SyncScheduler.getInstance().clearSyncTimes();
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                SheetStore.getInstance().scheduleSync(false, new FragmentRequestCallback(this, token, target, saveSheetContent, openMode));
                return true;
            }
            // The flag is reset only when no newer token has been issued since this call began.
            if (token == loadToken) {
                this.loading = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Only a single sheet with pendingSync set, whose group chain is not looped, can be
     * duplicated.
     */
    public final void duplicateSheet(ArrayList sheets) {
        if (sheets.size() == 1) {
            if (((Sheet) sheets.get(0)).pendingSync) {
                if (isLoopedParent((Sheet) sheets.get(0))) return;
                if (!isAdded()) return;
                if (!((wm_Tablet_MainActivity) requireActivity()).isReady()) return;
                String guid = SheetStore.getInstance().formatSheetName(((Sheet) sheets.get(0)).guid);
                if (TextUtils.isEmpty(guid)) return;
                String target = currentQuery;
                // startLoad records the return point and shows the spinner. Its seq is passed to
                // the callback.
                long seq = startLoad(target, true);
                // exitEditMode also clears the changed flags, so both branches end with the flags
                // cleared.
                if (editing) {
                    exitEditMode();
                } else {
                    SheetStore.getInstance().clearChangedFlags();
                }
                SheetStore.getInstance().scheduleSync(false, new FragmentTaskCallback(this, seq, target, guid));
            }
        }
    }

    public final void addQuickMenu(ArrayList sheets) {
        if (sheets.size() == 1) {
            if (!UserAccount.getInstance().isSubscribed()) {
                showSubscriptionAlert(getString(R.string.sheet_shortcut_sub_alert));
                return;
            }
            if (isLoopedParent((Sheet) sheets.get(0))) return;
            SheetShortcuts shortcuts = SheetShortcuts.getInstance();
            Context context = requireContext();
            int maxCount = SheetShortcuts.maxShortcutCount(context);
            boolean hasRoom = true;
            // The count is read under the shortcuts lock so it agrees with other users of items.
            synchronized (shortcuts) {
                if (shortcuts.shortcuts.size() >= maxCount) {
                    hasRoom = false;
                }
            }
            if (hasRoom) {
                if (SheetShortcuts.getInstance().addShortcut(requireContext(), ((Sheet) sheets.get(0)).guid)) {
                    return;
                }
            }
            // The "full" alert is also shown when addShortcut itself returns false.
            showMessage(R.string.sheet_quick_menu_full_alert);
        }
    }

    public final void addShortcut(ArrayList sheets) {
        if (sheets.size() == 1) {
            if (!UserAccount.getInstance().isSubscribed()) {
                showSubscriptionAlert(getString(R.string.sheet_shortcut_sub_alert));
                return;
            }
            if (isLoopedParent((Sheet) sheets.get(0))) return;
            SheetShortcuts shortcuts = SheetShortcuts.getInstance();
            Context context = requireContext();
            String guid = ((Sheet) sheets.get(0)).guid;
            SheetCallbacks callback = new SheetCallbacks(this, 4);
            // The shortcut is added in the background with the application context. A missing
            // context or guid reports result 5 to the callback directly.
            if (context != null && !TextUtils.isEmpty(guid)) {
                Context applicationContext = context.getApplicationContext();
                ExecutorUtil.runInBackground(new BackgroundTask(shortcuts, applicationContext, callback, guid, 6));
                return;
            }
            SheetShortcuts.postOnMain(callback, 5);
        }
    }

    public final void moveSheets(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!isAdded()) return;
        if (!((wm_Tablet_MainActivity) requireActivity()).isReady()) return;
        ArrayList guids = (ArrayList) sheets.stream().map(new ValueMapper(10)).collect(Collectors.toList());
        String query = currentQuery;
        String guid = DownloadState.getInstance().getCurrentSheet();
        // Whether the open sheet is among those moved is computed before the change, so the
        // callback can act on it after the list changes.
        boolean hasCurrent = guids.contains(guid);
        SheetStore.getInstance().saveSheetOrder(sheets, new ClearSheetTask(this, hasCurrent, query, guid, 0));
    }

    public final void refreshAfterUpdate(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!isAdded()) return;
        if (!((wm_Tablet_MainActivity) requireActivity()).isReady()) return;
        ArrayList guids = new ArrayList((Collection) sheets.stream().map(new ValueMapper(10)).collect(Collectors.toList()));
        String query = currentQuery;
        String guid = DownloadState.getInstance().getCurrentSheet();
        boolean hasCurrent = guids.contains(guid);
        SheetStore store = SheetStore.getInstance();
        ClearSheetTask callback = new ClearSheetTask(this, hasCurrent, query, guid, 1);
        ExecutorUtil.execute("co.renbevio.android.sheet_thread", new SheetBatch(store, sheets, callback, 2));
    }

    public final void clearTags(ArrayList sheets) {
        if (!UserAccount.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.tag_sub_alert));
            return;
        }
        // Tag edits require a subscription and a non-empty selection in which every sheet passes
        // canTag.
        if (!allModifiable(sheets)) return;
        TagManager.getInstance().markSheetsForSync(new ArrayList(sheets), null);
    }

    public final void showTagDialog(ArrayList sheets) {
        if (!UserAccount.getInstance().isSubscribed()) {
            showSubscriptionAlert(getString(R.string.tag_sub_alert));
            return;
        }
        if (!allModifiable(sheets)) return;
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        TagDialogFragment.showPicker(requireActivity(), guids);
    }

    public final void sendToWindow(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!isAdded()) return;
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        ((wm_Tablet_MainActivity) requireActivity()).showExportImageDialog(guids);
    }

    public final void openInSidebar(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!isAdded()) return;
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        ((wm_Tablet_MainActivity) requireActivity()).exportSheetsInFirstFormat(guids);
    }

    public final void openSheetsWindow(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!isAdded()) return;
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        ((wm_Tablet_MainActivity) requireActivity()).exportSheetsInSecondFormat(guids);
    }

    public final void openInTab(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!isAdded()) return;
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        ((wm_Tablet_MainActivity) requireActivity()).exportSheetsInThirdFormat(guids);
    }

    public final void openInSplit(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!isAdded()) return;
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        ((wm_Tablet_MainActivity) requireActivity()).exportSheetsInFourthFormat(guids);
    }

    public final void openSheetsPane(ArrayList sheets) {
        if (sheets.isEmpty()) return;
        if (!isAdded()) return;
        ArrayList guids = new ArrayList();
        for (Object o : sheets) {
            guids.add(((Sheet) o).guid);
        }
        ((wm_Tablet_MainActivity) requireActivity()).exportSheetsAsRenbevio(guids);
    }

    public final void showSubscriptionAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.show_subscrptions), new ListDialogClickListener(this, 1));
        builder.setNegativeButton(getString(R.string.cancel), new DialogDismissListener(25));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorizer(dialog, 27));
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        showDialog(dialog);
    }

    public final void showMessage(int strId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext(), R.style.alert_dialog_theme);
        dialog.setMessage(getString(strId));
        dialog.setPositiveButton(getString(R.string.ok), new DialogDismissListener(27));
        AlertDialog alertDialog = dialog.create();
        showDialog(alertDialog);
    }

    public final void showExportMenu(View anchor) {
        ArrayList menuItems = new ArrayList();
        menuItems.add(getString(R.string.export_to_img));
        menuItems.add(getString(R.string.export_to_pdf));
        menuItems.add(getString(R.string.export_to_docx));
        menuItems.add(getString(R.string.export_to_md));
        menuItems.add(getString(R.string.export_to_txt));
        menuItems.add(getString(R.string.export_to_renbevio));
        GroupPopupMenu popup = new GroupPopupMenu(requireContext(), menuItems);
        popup.itemClickListener = new DialogChoiceListener(this, popup, 1);
        // The popup opens 20 px above the anchor's bottom edge, aligned to its start edge.
        PopupWindowCompat.showAsDropDown(popup, anchor, 0, -20, Gravity.START);
        registerListener(popup);
    }

    public final void showItemMenu(ArrayList sheets, boolean revealInFolder) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext());
        ArrayList menuItems = new ArrayList(Arrays.asList(new String[]{getString(R.string.export_to_img), getString(R.string.export_to_pdf), getString(R.string.export_to_docx), getString(R.string.export_to_md), getString(R.string.export_to_txt), getString(R.string.export_to_renbevio)}));
        if (revealInFolder) {
            menuItems.add(getString(R.string.reveal_in_folder));
        }
        ArrayAdapter themedAdapter = new ThemedArrayAdapter(this, requireContext());
        themedAdapter.addAll(menuItems);
        Dialog menuDialog = dialogBuilder.setAdapter(themedAdapter, new DialogClickListener(this, sheets, revealInFolder)).create();
        menuDialog.setOnDismissListener(new SheetDismissListener(this, 0));
        showDialog(menuDialog);
        WindowManager.LayoutParams windowParams = menuDialog.getWindow().getAttributes();
        menuDialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0f, true), windowParams.height);
        GradientDrawable background = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.wm_tablet_dialog_background, null);
        if (background != null) {
            background.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.dialogBackgroundColor()));
            menuDialog.getWindow().setBackgroundDrawable(background);
        }
    }

    public final void confirmDelete(ArrayList arrayList) {
        if (arrayList.isEmpty()) return;
        String title, message;
        if (arrayList.size() == 1) {
            title = getString(R.string.erase_sheet_warning1);
            message = getString(R.string.erase_sheet_warning2);
        } else {
            title = getString(R.string.erase_sheet_warning1s);
            message = getString(R.string.erase_sheet_warning2s);
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(
			requireActivity(), R.style.alert_dialog_theme);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.erase_confirm, new DialogActionListener(10, this, arrayList));
        dialog.setNegativeButton(R.string.cancel, new DialogDismissListener(26));
        showDialog(dialog.create());
    }

    /**
     * Leaves edit mode and refreshes every mode-dependent view. A tag-view refresh held back
     * during editing is posted here.
     */
    public final void exitEditMode() {
        editing = false;
        updateSearchBar();
        updateSettingsMenu();
        updateEditMenu();
        updateListMargins();
        SheetStore.getInstance().clearChangedFlags();
        adapter.refresh();
        updateMenuButton();
        ((wm_Tablet_MainActivity) requireActivity()).resetSelectionMode();
        if (needsRefresh && !refreshPosted && !editing && sheetsView != null) {
            refreshPosted = true;
            sheetsView.post(refreshTask);
        }
    }

    /**
     * Starts a pending switch and returns its new seq. An empty query starts nothing and returns
     * the current seq unchanged.
     */
    public final long startLoad(String query, boolean reload) {
        if (TextUtils.isEmpty(query)) {
            return pendingSeq;
        }
        // Remember where to return if the switch fails
        if (TextUtils.isEmpty(savedQuery) && !TextUtils.isEmpty(currentQuery)) {
            savedQuery = currentQuery;
            savedSheet = DownloadState.getInstance().getCurrentSheet();
        }
        long seq = ++pendingSeq;
        pendingOpen = true;
        pendingReload = reload;
        pendingQuery = query;
        showLoading();
        return seq;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_sheet;
    }

    /**
     * Applies, in order, the events queued while stopped. List updates are not animated here.
     */
    @Override
    public final void onVisible() {
        applyPendingUpdates(false);
        applySelections();
        applyItemChanges();
    }

    @Override
    public final void onDestroyView() {
        // Posted tasks are dropped so they can't run against destroyed views. The flags are reset
        // so the next view can post a refresh again.
        if (sheetsView != null) {
            sheetsView.removeCallbacks(hideLoadingTask);
            sheetsView.removeCallbacks(refreshTask);
        }
        needsRefresh = false;
        refreshPosted = false;
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SheetEvent sheetEvent) {
        // Each handler queues its event and applies it straight away unless paused, in which case
        // flushPendingEvents applies it later.
        pendingUpdates.add(sheetEvent);
        if (!stopped) {
            applyPendingUpdates(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GroupEvent groupEvent) {
        pendingSelections.add(groupEvent);
        if (!stopped) {
            applySelections();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigEvent configEvent) {
        // Config events that change neither sheets nor groups are ignored and never queued.
        if (!configEvent.creationDateChanged && !configEvent.groupsChanged) return;
        pendingFlags.add(configEvent);
        if (!stopped) {
            applyItemChanges();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TagsChangedEvent tagsChangedEvent) {
        pendingRowChanges.add(tagsChangedEvent);
        if (!stopped) {
            applyItemChanges();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SheetChangedEvent sheetChangedEvent) {
        pendingItemChanges.add(sheetChangedEvent);
        if (!stopped) {
            applyItemChanges();
        }
    }

    @Override
    public final void applyTheme() {
        updateMenuButton();
        if (addCard != null) {
            addCard.setCardBackgroundColor(ThemeManager.getInstance().theme.cardBackgroundColor());
        }
        if (lockCard != null) {
            lockCard.setCardBackgroundColor(ThemeManager.getInstance().theme.cardBackgroundColor());
        }
        if (favCard != null) {
            favCard.setCardBackgroundColor(ThemeManager.getInstance().theme.cardBackgroundColor());
        }
        int[][] states = {
            new int[]{ -android.R.attr.state_enabled },
            new int[]{ android.R.attr.state_enabled }
        };
        int[] lockColors = {
            ThemeManager.getInstance().theme.disabledColor(),
            ThemeManager.getInstance().theme.textColor()
        };
        ColorStateList closeColors = new ColorStateList(states, lockColors);
        if (closeButton != null) {
            closeButton.setTextColor(closeColors);
        }
        if (searchInput != null) {
            searchInput.setTextColor(ThemeManager.getInstance().theme.textColor());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (newSheetView != null) {
            newSheetView.setTextColor(ThemeManager.getInstance().theme.accentColor());
            TextViewCompat.setCompoundDrawableTintList(newSheetView, ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        }
        if (groupEditButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, groupEditButton);
        }
    }
}
