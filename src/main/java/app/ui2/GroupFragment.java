/*
 * Drives the tablet side panel that lists groups, special entries and tags from the shared
 * GroupManager list, whose item order matches the adapter positions. Clicks, menus and data-change
 * callbacks update the selection in GroupManager, store the current id in
 * DownloadState.currentGroup and pass it to the main activity or its SheetFragment. Tag rows can
 * be dragged, and the resulting order is saved through TagManager once the drag ends. Select mode
 * keeps a set of chosen tag ids and mirrors it into each tag row's dirty flag. Most methods read
 * views that initViews assigns, so they expect that call to have run.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ui.ChoiceAdapter;
import app.ui.DialogUtils;
import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Tag;
import app.editor2.TagManager;
import app.settings.adapters.InputValidationListener;
import app.sync.ExportRunnable;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.Database;
import app.sync.UiHandler;
import app.sync.UserAccount;
import app.theme.ThemeColors;
import app.theme.ThemeManager;
import app.ui.ActionRunnable;
import app.ui.DialogActionListener;
import app.ui.DialogClickListener;
import app.ui.DialogClickListener2;
import app.ui.DialogDismissListener2;
import app.ui.TagDialogFragment;

import co.renbevio.android.R;
import androidx.recyclerview.widget.LinearLayoutManager;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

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

public class GroupFragment extends BaseFragment {

    /**
     * Built in initViews; its positions are read against GroupManager.getInstance().getItemAt, so
     * both must describe the same list.
     */
    public GroupListAdapter adapter;

    public RecyclerView groupList;
    /**
     * Kept so scrolling can check which rows are fully visible; scrollToItem falls back to plain
     * RecyclerView scrolling when it is null.
     */
    public LinearLayoutManager layoutManager;

    /**
     * Replaced by resetDrag whenever a drag has to be cut short, so code must not keep its own
     * reference to an older helper.
     */
    public ItemTouchHelper touchHelper;

    /**
     * Reassigned each time showEditDialog runs, so it always points at the field in the most
     * recent edit dialog.
     */
    public EditText nameInput;
    public ImageView iconView;
    /**
     * Icon key for the edit dialog; set to the edited group's key or to the default
     * "group_icon_01" when the dialog opens.
     */
    public String selectedIcon;
    public TextView newSheetView;
    public ImageView editButton;
    public TextView selectedButton;
    public View toolDivider;
    public TextView trialHint;

    /**
     * Row being dragged; resetDrag returns at once while it is null, and persistTags clears it.
     */
    public RecyclerView.ViewHolder draggingHolder;
    /**
     * ItemTouchHelper action state; resetDrag sets it back to ACTION_STATE_IDLE, and onDataChanged
     * skips refreshing while it still reads ACTION_STATE_DRAG.
     */
    public int dragState;
    /**
     * Set when tag rows were reordered; persistTags saves the new order only while it is true and
     * then clears it.
     */
    public boolean tagsChanged;

    public boolean selectMode;
    /**
     * Tag ids without the "tag:" prefix, in the order they were chosen, with no duplicates;
     * onDataChanged drops ids that no longer exist.
     */
    public final LinkedHashSet<String> selectedTags = new LinkedHashSet<>();
    /**
     * Tag to keep in view; while it is set scrollToSelected does nothing, and revealCurrentTag
     * clears it once the tag is gone from TagManager.
     */
    public String currentTag;
    public RecyclerView.ViewHolder pendingHolder;
    public int pendingIndex;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_group;
    }

    @Override
    public final void setupViews() {
        // A signed-out user gets neither the trial hint nor the group reload.
        if (!UserAccount.getInstance().isLoggedIn()) return;
        updateTrialHint();

        GroupManager.getInstance().notifyChanged(new MainFragmentListener(this, 2));
    }

    @Override
    public final void initViews(View rootView) {
        // The toolbar's top margin is set to the status bar height so the header sits below the
        // status bar.
        View toolbar = rootView.findViewById(R.id.group_tool_bar);
        RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        int statusHeight = getStatusBarHeight();
        headerParams.setMargins(0, statusHeight, 0, 0);
        toolbar.setLayoutParams(headerParams);

        newSheetView = rootView.findViewById(R.id.new_sheet_view);
        newSheetView.setContentDescription(getString(R.string.new_sheet));
        newSheetView.setOnClickListener(new GroupToolbarClickListener(this, 1));
        editButton = rootView.findViewById(R.id.group_edit_btn);
        selectedButton = rootView.findViewById(R.id.tag_view_selected_button);
        selectedButton.setOnClickListener(new GroupToolbarClickListener(this, 2));

        setupNewSheetButton();

        editButton.setOnClickListener(new GroupToolbarClickListener(this, 3));
        toolDivider = rootView.findViewById(R.id.tool_diver);
        trialHint = rootView.findViewById(R.id.tint_text);

        groupList = rootView.findViewById(R.id.group_view);
        // The list may skip re-measuring itself when adapter contents change, because the row
        // count does not affect its size.
        groupList.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(requireContext());
        layoutManager = manager;
        groupList.setLayoutManager(manager);

        // The adapter reads rows from GroupManager, so any change to that list must be followed by
        // one of the notify calls in this class.
        adapter = new GroupListAdapter(this);
        groupList.setAdapter(adapter);

        // TagDragCallback gets this fragment, so drag moves can set draggingHolder, dragState and
        // tagsChanged here.
        touchHelper = new ItemTouchHelper(new TagDragCallback(this));
        touchHelper.attachToRecyclerView(groupList);

        // Turning off change animations stops notifyItemChanged from cross-fading a row;
        // requireNonNull throws if the list has no animator.
        RecyclerView.ItemAnimator animator = groupList.getItemAnimator();
        Objects.requireNonNull(animator);
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
    }

    @Override
    public final void applyTheme() {
        if (toolDivider != null) {
            toolDivider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        }
        // Minus state_enabled matches a view that is disabled, giving the disabled colour; enabled
        // views get the icon colour here and the accent colour in the next list.
        ColorStateList actionTint = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        }, new int[]{
                ThemeManager.getInstance().theme.disabledColor(),
                ThemeManager.getInstance().theme.iconColor()
        });
        ColorStateList actionButtonTint = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled}
        }, new int[]{
                ThemeManager.getInstance().theme.disabledColor(),
                ThemeManager.getInstance().theme.accentColor()
        });
        if (newSheetView != null) {
            newSheetView.setTextColor(actionButtonTint);
            TextViewCompat.setCompoundDrawableTintList(newSheetView, actionButtonTint);
        }
        if (editButton != null) {
            editButton.setImageTintList(actionTint);
        }
        if (selectedButton != null) {
            selectedButton.setTextColor(ThemeManager.getInstance().theme.accentColor());
        }
        if (adapter != null) {
            // A full refresh lets each bound row pick up the new theme colours.
            adapter.notifyDataSetChanged();
        }
    }

    public final void setupNewSheetButton() {
        // Gives the new-sheet button its accent-tinted plus icon and text, and sets its click
        // listener with code 4 in place of the code 1 listener from initViews.
        if (newSheetView == null) return;
        Drawable addDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.wm_tablet_add, null);
        if (addDrawable != null) {
            addDrawable.setTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
            // setCompoundDrawables draws a drawable at its own bounds, so a 24 dp square is set
            // here; without bounds the icon would have zero size.
            addDrawable.setBounds(0, 0, DisplayUtils.dpToPx(24.0F, true), DisplayUtils.dpToPx(24.0F, true));
        }
        newSheetView.setText(R.string.new_sheet);
        newSheetView.setCompoundDrawables(addDrawable, null, null, null);
        newSheetView.setOnClickListener(new GroupToolbarClickListener(this, 4));
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listens for the "wm_tag_created" result; binding it to the view lifecycle owner removes
        // the listener when the view is destroyed.
        getParentFragmentManager().setFragmentResultListener("wm_tag_created", getViewLifecycleOwner(), new MainFragmentListener(this, 3));
    }

    /**
     * Offers four sort orders for one group; the group's level is the checked index, so level 0 to
     * 3 selects manual, title, modification or creation order.
     */
    public final void showSortDialog(String guid) {
        String[] stringArray = new String[]{getString(R.string.sort_manually), getString(R.string.sort_title), getString(R.string.sort_modification), getString(R.string.sort_creation)};
        Group store = GroupManager.getInstance().findItem(guid);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        AlertDialog dialog = builder.setSingleChoiceItems(stringArray, store.level, new ChoiceDialogClickListener(this, guid, 3)).create();
        showDialog(dialog);

        // Widens the dialog to 300 dp, keeps the height, and swaps in a rounded background tinted
        // with the menu colour; the same steps follow every menu dialog below.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), params.height);
        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.wm_tablet_dialog_background, null);
        if (drawable != null) {
            drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
            dialog.getWindow().setBackgroundDrawable(drawable);
        }
    }

    /**
     * Builds the dialog for creating a group or renaming one. With isEdit and a non-empty guid it
     * is filled from that group; otherwise the name is empty and the icon is "group_icon_01". The
     * name and icon are read back through the fields by the OK listener, which gets the guid and
     * the edit flag.
     */
    public final void showEditDialog(String guid, boolean isEdit) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity(), R.style.alert_dialog_theme);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.wm_layout_new_group, null);
        nameInput = dialogView.findViewById(R.id.new_group_value);
        View iconButton = dialogView.findViewById(R.id.new_group_icon_btn);
        iconView = dialogView.findViewById(R.id.new_group_icon);
        iconView.setColorFilter(ThemeManager.getInstance().theme.iconColor());
        ImageView arrowView = dialogView.findViewById(R.id.new_group_arrow);
        arrowView.setColorFilter(ThemeManager.getInstance().theme.iconColor());
        builder.setView(dialogView);

        nameInput.setSingleLine();
        String title = null;
        String iconName = "group_icon_01";
        if (isEdit) {
            builder.setTitle(getString(R.string.modify_group));
            if (!TextUtils.isEmpty(guid)) {
                Group group = GroupManager.getInstance().findItem(guid);
                title = group.getDisplayTitle();
                iconName = group.getIconKey();
            }
        } else {
            builder.setTitle(getString(R.string.new_group));
        }
        // The icon button's listener can change selectedIcon and iconView while the dialog is
        // open.
        selectedIcon = iconName;
        nameInput.setText(title);
        iconView.setImageDrawable(loadDrawableByName(iconName));
        nameInput.setTextSize(14.0F);

        builder.setPositiveButton(R.string.ok, new DialogClickListener(this, guid, 1, isEdit));
        builder.setNegativeButton(R.string.cancel, new DialogDismissListener2(29));

        AlertDialog dialog = builder.create();
        // InputValidationListener runs when the dialog shows and TrimmedTextWatcher on each edit;
        // both are given the dialog, so they can reach its buttons.
        dialog.setOnShowListener(new InputValidationListener(this, dialog, 3));
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        nameInput.addTextChangedListener(new TrimmedTextWatcher(this, dialog, 0));
        iconButton.setOnClickListener(new GroupToolbarClickListener(this, 5));

        Configuration configuration = getResources().getConfiguration();
        // In landscape the dialog is pinned to the top (48 is Gravity.TOP) and pushed 200 pixels
        // down, which helps keep it clear of the soft keyboard.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dialog.getWindow().setWindowAnimations(R.style.dialog);
            dialog.getWindow().setGravity(48);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.y = 200;
            dialog.getWindow().setAttributes(lp);
        }

        showDialog(dialog);
        // Focus is moved after the dialog is shown so the name field can take it.
        focusViewDelayed(nameInput);
    }

    /**
     * Told when a tag feature needs a subscription; the positive button opens the subscription
     * screen through DialogButtonHandler code 0.
     */
    public final void showSubscriptionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.tag_sub_alert);
        builder.setPositiveButton(R.string.show_subscrptions, new DialogButtonHandler(this, 0));
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorizer(dialog, 1));
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        showDialog(dialog);
    }

    /**
     * Adds a group under parent, turning the icon key into the stored name. For "group_icon_01",
     * removing "group_" gives "icon_01" and turning underscores into dashes gives "icon-01".
     */
    public final void saveGroup(Group parent, String guid, String icon) {
        String name = icon.replace("group_", "").replace("_", "-");
        String parentGuid = null;
        if (parent != null) {
            // The entries "0", "2" and "all" and hidden groups cannot hold children, so in those
            // cases, and when parent is null, the group is created at the top level. A valid
            // parent is expanded first so the new child can be seen.
            if (!parent.getGuid().equals("0")
                    && !parent.getGuid().equals("2")
                    && !parent.getGuid().equals("all")
                    && !GroupManager.getInstance().isHidden(parent.getGuid())) {
                parentGuid = parent.getGuid();
                parent.setExpanded(true);
            }
        }
        GroupManager.getInstance().addGroup(guid, name, parentGuid, new MainFragmentListener(this, 1));
    }

    public final void reloadGroups() {
        // Clears the manager's flags first so the full refresh draws every row without them.
        GroupManager.getInstance().clearFlags();
        adapter.notifyDataSetChanged();
    }

    public final void updateSelectionBar() {
        // The bar shows only in select mode with at least one tag chosen; the new-sheet label is
        // blanked then so the count button has the space.
        boolean selected = selectMode && !selectedTags.isEmpty();
        selectedButton.setVisibility(selected ? View.VISIBLE : View.GONE);
        newSheetView.setText(selected ? "" : getString(R.string.new_sheet));
        if (selected) {
            selectedButton.setText(getString(R.string.tag_view_selected_count, selectedTags.size()));
        }
    }

    /**
     * Shows the account's trial or expiry hint, or hides it for subscribers. The status string
     * picks the branch; a null status is treated as empty and falls to the plain trial hint.
     */
    public final void updateTrialHint() {
        if (UserAccount.getInstance().isSubscribed()) {
            trialHint.setVisibility(View.GONE);
            return;
        }
        trialHint.setVisibility(View.VISIBLE);
        String value = UserAccount.getInstance().getSubscriptionInfo();
        String status = UserAccount.getInstance().subscription;
        String hint;
        String timestamp = Database.timestamp;
        if (status == null) {
            status = "";
        }
        int color;

        // For "trial" the subscription info is read as a whole number; empty or unreadable text
        // counts as 0, and a value of 100 or more turns the hint red.
        if ("trial".equals(status)) {
            int days = 0;
            if (!TextUtils.isEmpty(value)) {
                try {
                    days = Integer.parseInt(value);
                } catch (Exception ignored) {
                }
            }
            color = days >= 100 ? ThemeManager.getInstance().theme.markRedColor() : ThemeManager.getInstance().theme.hintTextColor();

            hint = getString(R.string.trial_hint);
        } else if ("expired".equals(status)) {
            int days = 0;
            if (!TextUtils.isEmpty(value)) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                try {
                    Date date = format.parse(value);
                    Date today = new Date();
                    if (date != null) {
                        days = (int) ((today.getTime() - date.getTime()) / 3600L / 24L);
                    }
                } catch (ParseException ignored) {
                }
            }
            color = days >= 100 ? ThemeManager.getInstance().theme.markRedColor() : ThemeManager.getInstance().theme.hintTextColor();

            hint = getString(R.string.expired);
        } else {
            hint = getString(R.string.trial_hint);
            color = ThemeManager.getInstance().theme.hintTextColor();
        }
        trialHint.setTextColor(color);
        trialHint.setText(hint);
        // Clicking the hint goes to GroupToolbarClickListener code 0, whatever the status.
        trialHint.setOnClickListener(new GroupToolbarClickListener(this, 0));
    }

    /**
     * Chooses the query for the sheet list from the current selection. A "tags:" id in
     * DownloadState wins over GroupManager's selected id. The refresh stops if the fragment is
     * detached, the activity is not ready, or a non-tag id has no group.
     */
    public final void refreshFilter() {
        String guid = GroupManager.getInstance().getSelectedId();
        String currentGuid = DownloadState.getInstance().currentGroup;
        if (currentGuid != null && currentGuid.startsWith("tags:")) {
            guid = currentGuid;
        }
        Group group = GroupManager.getInstance().findItem(guid);
        if (!isAdded() || (group == null && !guid.startsWith("tags:")) || !isActivityReady()) return;

        String query = "0";
        // Empty, hidden and special ids, and groups that canExpand, all fall back to "0". For
        // example "all" becomes "0" and the query is "0", while an ordinary id such as "abc"
        // becomes the query unchanged.
        if (TextUtils.isEmpty(guid)
                || GroupManager.getInstance().isHidden(guid)
                || guid.equals("-")
                || guid.equals("all")
                || guid.equals("search")
                || guid.equals("2")
                || guid.equals("1")
                || GroupManager.getInstance().canExpand(guid)) {
            GroupManager.getInstance().findItem("0");
            guid = "0";
        }

        if (guid.equals("fav")) {
            GroupManager.getInstance().findItem("0");
            guid = "0";
        }

        // For "muse" the query stays "0"; every other id, including one replaced by "0" above,
        // becomes the query.
        if (guid.equals("muse")) {
            GroupManager.getInstance().findItem("0");
        } else {
            query = guid;
        }
        SheetFragment sheetFragment = ((wm_Tablet_MainActivity) requireActivity()).sheetFragment;
        boolean changed = sheetFragment != null
                && sheetFragment.switchToQuery(1, query, null);
        if (changed) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Selects the group with the given id, reveals it in the tree and makes the sheet fragment
     * show it with the given title ready to load. Returns false without changes if the fragment is
     * detached, the activity is not ready or the id is unknown; otherwise true, even when the
     * sheet fragment is missing.
     */
    public final boolean showGroupWithTitle(String title, String guid) {
        Group group = GroupManager.getInstance().findItem(guid);
        if (!isAdded() || group == null || !isActivityReady()) return false;

        // Other selected or open entries are reset before this group is marked, so only one row
        // looks selected.
        GroupManager.getInstance().collapseOpened();
        group.setSelected(true);

        group.setSheet(title);
        DownloadState.getInstance().currentGroup = guid;
        revealGroup(guid);

        SheetFragment sheetFragment = ((wm_Tablet_MainActivity) requireActivity()).sheetFragment;
        // The sheet fragment is updated only when both id and title are non-empty.
        if (sheetFragment != null && !TextUtils.isEmpty(guid) && !TextUtils.isEmpty(title)) {
            sheetFragment.startLoad(guid, false);
            sheetFragment.searchInput.setText("");
            sheetFragment.searchText = "";
            // This must be read before currentQuery is overwritten two lines below; it decides
            // between a full reload and refreshing the current list.
            boolean currentQuery = guid.equals(sheetFragment.currentQuery);
            sheetFragment.inSearch = false;
            sheetFragment.currentQuery = guid;
            DownloadState.getInstance().currentGroup = guid;
            Group item = GroupManager.getInstance().findItem(guid);
            if (item != null) {
                item.setSheet(title);
            }
            sheetFragment.syncSheetName();
            sheetFragment.refreshHeader();
            sheetFragment.switchSeq++;
            // The title and id are stored as pending on the sheet fragment, and loadPendingTag in
            // the same-query branch acts on them.
            sheetFragment.pendingTag = title;
            sheetFragment.pendingGuid = guid;
            sheetFragment.tagLoading = false;
            if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(title)) {
                sheetFragment.clearScrollTarget();
            } else {
                sheetFragment.scrollQuery = guid;
                sheetFragment.scrollGuid = title;
            }
            // A different query reloads every sheet; the same query only refreshes the adapter,
            // scrolls to the current sheet and loads the pending title.
            if (!currentQuery) {
                sheetFragment.reloadSheets();
            } else {
                sheetFragment.adapter.refresh();
                sheetFragment.scrollToCurrent();
                sheetFragment.loadPendingTag();
            }
        }
        return true;
    }

    /**
     * Ends an interrupted drag: saves the tag order if needed, clears the row's drag look and
     * starts a new touch helper. With force false the changed flag is cleared first, so
     * persistTags saves nothing; with force true a changed order is saved.
     */
    public final void resetDrag(boolean force) {
        if (draggingHolder == null) return;

        if (!force) {
            tagsChanged = false;
        }
        // The view is read before persistTags, because persistTags sets draggingHolder to null.
        View view = draggingHolder.itemView;
        persistTags();
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(view);
        // A fresh helper drops any state left over from the interrupted drag.
        touchHelper.attachToRecyclerView(null);
        touchHelper = new ItemTouchHelper(new TagDragCallback(this));
        touchHelper.attachToRecyclerView(groupList);
        dragState = ItemTouchHelper.ACTION_STATE_IDLE;
    }

    /**
     * Scrolls the list to a position; out-of-range positions and an unbuilt list are ignored.
     */
    public final void scrollToItem(int position, boolean smooth) {
        if (groupList == null || adapter == null) return;
        if (position < 0 || position >= adapter.getItemCount()) return;

        // Without smoothing, the list jumps only when the row is not fully visible, placing it at
        // the top; a first position of -1 means no row is fully visible.
        if (!smooth) {
            groupList.stopScroll();
            if (layoutManager == null) {
                groupList.scrollToPosition(position);
            } else {
                int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                if (firstVisible == -1 || position < firstVisible || position > lastVisible) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        } else {
            // With smoothing, a row that is already bound is scrolled by the smallest amount that
            // brings its full rectangle on screen; an unbound row uses smoothScrollToPosition.
            RecyclerView.ViewHolder holder = groupList.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                groupList.smoothScrollToPosition(position);
            } else {
                Rect rect = new Rect(0, 0, holder.itemView.getWidth(), holder.itemView.getHeight());
                groupList.requestChildRectangleOnScreen(holder.itemView, rect, false);
            }
        }
    }

    /**
     * Scrolls to the selected group, but never while a current tag is set or select mode is on,
     * since those keep their own rows in view.
     */
    public final void scrollToSelected() {
        if (currentTag != null || selectMode || adapter == null || layoutManager == null) return;
        // The list has not been laid out yet; try again shortly.
        if (layoutManager.findFirstVisibleItemPosition() < 0) {
            UiHandler.postDelayed(new RefreshTask(this, 0), 6L);
            return;
        }
        // An id that is not among the adapter's rows gives -1, and then nothing scrolls.
        int index = indexOfGroup(GroupManager.getInstance().getSelectedId());
        if (index != -1) scrollToItem(index, true);
    }

    /**
     * Keeps the current tag's row in view: expands the tags root if needed, redraws, then posts
     * ActionRunnable code 23 with the tag to run after the list lays out. A tag missing from
     * TagManager clears currentTag; a missing root or tag row stops the method.
     */
    public final void revealCurrentTag() {
        String tag = currentTag;
        if (tag == null || adapter == null) return;
        if (TagManager.getInstance().findTag(tag) == null) {
            currentTag = null;
            return;
        }
        GroupManager manager = GroupManager.getInstance();
        Group root = manager.findItem("tags_root");
        Group item = manager.findItem("tag:" + tag);
        if (root == null || item == null) return;

        // Tree changes are applied before the refresh so the adapter already counts the rows under
        // the newly opened root.
        if (!root.expanded) {
            root.setExpanded(true);
            manager.applyTreeChanges();
            adapter.notifyDataSetChanged();
        }
        groupList.post(new ActionRunnable(this, groupList, tag, 23));
    }

    /**
     * Opens every collapsed ancestor of the group, redraws the list and brings the group's row
     * into view. An empty id, a missing list or an unknown group does nothing. The parent walk
     * stops at an empty parent id or a parent GroupManager cannot find.
     */
    public final void revealGroup(String guid) {
        if (TextUtils.isEmpty(guid) || adapter == null || groupList == null) return;

        GroupManager manager = GroupManager.getInstance();
        Group item = manager.findItem(guid);
        if (item == null) return;

        // Expand every collapsed ancestor; the visited set stops on a cyclic parent chain.
        HashSet<String> visited = new HashSet<>();
        boolean expanded = false;
        Group current = item;
        while (!TextUtils.isEmpty(current.getParentFolder())) {
            String parent = current.getParentFolder();
            if (!visited.add(parent)) {
                break;
            }
            Group parentItem = manager.findItem(parent);
            if (parentItem == null) break;

            if (!parentItem.expanded) {
                expanded = true;
                parentItem.setExpanded(true);
            }
            current = parentItem;
        }

        // applyTreeChanges runs only when at least one ancestor was opened.
        if (expanded) {
            manager.applyTreeChanges();
        }

        adapter.notifyDataSetChanged();

        // The index is looked up after the refresh, because opening ancestors moves the group's
        // row.
        int index = indexOfGroup(guid);
        if (index == -1) return;

        // If nothing opened, the row moves only when not fully visible; after opening, the list
        // jumps so the row sits at the top.
        if (!expanded || layoutManager == null) {
            scrollToItem(index, false);
        } else {
            groupList.stopScroll();
            layoutManager.scrollToPositionWithOffset(index, 0);
        }

        // ExportRunnable code 20 is posted with the id so it runs after the list has laid out the
        // new rows.
        groupList.post(new ExportRunnable(20, this, guid));
    }

    /**
     * Passes GroupManager's selected id to selectGroup. Without force it stops when that id
     * already equals DownloadState.currentGroup, and it always stops when the activity is not
     * ready.
     */
    public final void syncSelection(boolean force) {
        String string = GroupManager.getInstance().getSelectedId();

        if (!force && TextUtils.equals(string, DownloadState.getInstance().currentGroup)) return;
        if (!isActivityReady()) return;

        selectGroup(string);
    }

    public final void selectGroup(String str) {
        Group item = GroupManager.getInstance().findItem(str);
        // An id with no group is accepted only when it starts with "tags:", which names a tag view
        // rather than a stored group.
        if (item == null) {
            if (TextUtils.isEmpty(str) || !str.startsWith("tags:")) return;
        }
        DownloadState.getInstance().currentGroup = str;
        // showGroupSheets is called only while the fragment is attached. The stored id is updated
        // regardless.
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).showGroupSheets(str);
        }
    }

    /**
     * isAdded is checked first because requireActivity throws when the fragment is not attached.
     */
    public final boolean isActivityReady() {
        return isAdded() && ((wm_Tablet_MainActivity) requireActivity()).isReady();
    }

    /**
     * Reacts to a change report from GroupManager. The map can flag a tag refresh with
     * "tag_refresh" or list row positions under "del", "ins", "mov" and "upd"; a null map means a
     * full refresh. Every path that does not return early ends with syncSelection.
     */
    public final void onDataChanged(HashMap<String, Object> changes) {
        resetDrag(false);
        // resetDrag sets the state to idle whenever a row was being dragged, so this holds only
        // when no dragged row is recorded; rows are then left as they are.
        if (dragState == ItemTouchHelper.ACTION_STATE_DRAG) {
            return;
        }
        // A tag refresh removes chosen tags that no longer exist, then sets each tag row's dirty
        // flag to whether its id is still chosen: for the row "tag:abc" the id checked is "abc".
        if (changes != null && Boolean.TRUE.equals(changes.get("tag_refresh"))) {
            if (selectMode && !selectedTags.isEmpty()) {
                HashSet<String> guids = new HashSet<>();
                for (Tag tag : TagManager.getInstance().getTags()) {
                    guids.add(tag.guid);
                }
                selectedTags.retainAll(guids);
                for (Group group : GroupManager.getInstance().items) {
                    if (group.getGuid().startsWith("tag:")) {
                        group.dirty = selectedTags.contains(group.getGuid().substring(4));
                    }
                }
                updateSelectionBar();
            }
            adapter.notifyDataSetChanged();
            revealCurrentTag();
            if (!TextUtils.equals(GroupManager.getInstance().getSelectedId(), DownloadState.getInstance().currentGroup)) {
                scrollToSelected();
            }
            syncSelection(false);
            return;
        }
        if (changes != null) {
            scrollToSelected();
            // Cached row views are discarded so no holder from before the change is reused.
            groupList.getRecycledViewPool().clear();
            ArrayList<Integer> deleted = (ArrayList) changes.get("del");
            ArrayList<Integer> inserted = (ArrayList) changes.get("ins");
            ArrayList<ArrayList<Integer>> moved = (ArrayList) changes.get("mov");
            ArrayList<Integer> updated = (ArrayList) changes.get("upd");
            // Counts all single row changes; for example 60 removals and 50 insertions give 110,
            // over the limit of 100, so a full refresh is used.
            int total = (deleted == null ? 0 : deleted.size()) + (inserted == null ? 0 : inserted.size()) + (moved == null ? 0 : moved.size()) + (updated == null ? 0 : updated.size());
            // Too many single changes; a full refresh is cheaper.
            if (total > 100) {
                adapter.notifyDataSetChanged();
                scrollToSelected();
                syncSelection(true);
                return;
            }
            // Removals go from the highest position down, so each removal leaves the lower
            // positions still to be reported unchanged.
            if (deleted != null && !deleted.isEmpty()) {
                Collections.sort(deleted, Collections.reverseOrder());
                for (int i = 0; i < deleted.size(); i++) {
                    adapter.notifyItemRemoved(deleted.get(i));
                }
            }
            // Insertions go from the lowest position up, so each reported position is where the
            // row sits once the earlier ones are in.
            if (inserted != null && !inserted.isEmpty()) {
                Collections.sort(inserted);
                for (int i = 0; i < inserted.size(); i++) {
                    adapter.notifyItemInserted(inserted.get(i));
                }
            }
            // Each entry is a pair of positions, the row's old position followed by its new one.
            if (moved != null && !moved.isEmpty()) {
                for (int i = 0; i < moved.size(); i++) {
                    ArrayList<Integer> move = moved.get(i);
                    adapter.notifyItemMoved(move.get(0), move.get(1));
                }
            }
            // Updates are reported only for positions inside GroupManager's current list; others
            // are skipped.
            if (updated != null && !(updated.isEmpty())) {
                Collections.sort(updated);
                int size = GroupManager.getInstance().items.size();
                for (int i = 0; i < updated.size(); i++) {
                    int index = updated.get(i);
                    if (index >= 0 && index < size) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        } else {
            adapter.notifyDataSetChanged();
            scrollToSelected();
        }
        syncSelection(true);
    }

    /**
     * Ends a drag and, if the order changed, sends the tag ids to TagManager in their current list
     * order. For the rows "tag:a" and then "tag:b" the saved order is a, b. Only subscribers have
     * the order saved, but the changed flag is cleared either way.
     */
    public final void persistTags() {
        draggingHolder = null;
        if (tagsChanged) {
            tagsChanged = false;
            ArrayList<String> guids = new ArrayList<>();
            for (Group item : GroupManager.getInstance().items) {
                if (item.getGuid().startsWith("tag:")) {
                    guids.add(item.getGuid().substring(4));
                }
            }
            if (UserAccount.getInstance().isSubscribed()) {
                TagManager.getInstance().reorderTags(guids);
            }
        }
    }

    /**
     * Returns the first adapter position whose GroupManager item has this id, or -1 for an empty
     * id, a missing adapter or no match; this is a linear scan over the visible rows.
     */
    public final int indexOfGroup(String guid) {
        if (TextUtils.isEmpty(guid) || adapter == null) return -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Group item = GroupManager.getInstance().getItemAt(i);
            if (item != null && guid.equals(item.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * False for an unknown id and for "all", "search" and "muse"; "1" counts only while
     * GroupManager reports unsynced sheets.
     */
    public static boolean isSelectableGroup(String guid) {
        Group item = GroupManager.getInstance().findItem(guid);
        boolean hasUnsynced = GroupManager.getInstance().hasUnsyncedSheets();
        return item != null && !item.getGuid().equals("all") && !item.getGuid().equals("search") && !item.getGuid().equals("muse") && (!item.getGuid().equals("1") || hasUnsynced);
    }

    /**
     * Searches GroupManager's items list directly and returns the first item with this id, or null
     * for an empty id or no match.
     */
    public static Group findGroup(String str) {
        if (!TextUtils.isEmpty(str)) {
            for (Group item : GroupManager.getInstance().items) {
                if (item != null && str.equals(item.getGuid())) {
                    return item;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Handles a tap on a row. Taps are ignored in select mode or when the activity is not ready.
     * The row is scrolled into view before the item is looked up.
     */
    public static void onItemClick(GroupFragment groupFragment, int position) {
        if (groupFragment.selectMode || !groupFragment.isActivityReady()) {
            return;
        }
        groupFragment.scrollToItem(position, true);
        Group item = GroupManager.getInstance().getItemAt(position);
        if (item == null) {
            return;
        }
        // The tags root with no tags opens the tag manager for subscribers and the subscription
        // alert for others, and the root is not selected.
        if (item.getGuid().equals("tags_root") && TagManager.getInstance().tags.isEmpty()) {
            if (UserAccount.getInstance().isSubscribed()) {
                TagDialogFragment.showManager(groupFragment.requireActivity());
                return;
            } else {
                groupFragment.showSubscriptionAlert();
                return;
            }
        }
        // Other open or selected entries are cleared before the tapped item is marked and the list
        // redrawn, then the selection is passed on through selectGroup.
        GroupManager.getInstance().collapseOpened();
        item.setSelected(true);
        groupFragment.adapter.notifyDataSetChanged();
        groupFragment.selectGroup(item.getGuid());
    }

    /**
     * Opens the long-press menu for a row, with options chosen by the id. Unknown and unselectable
     * ids get no menu. Tag rows need a subscription; the root opens the tag manager and a "tag:"
     * row offers rename, recolor and delete. A menu for any non-tag row also moves the row
     * highlight, handled at the end.
     */
    public static void showGroupMenu(GroupFragment fragment, String guid, int position) {
        Group store = GroupManager.getInstance().findItem(guid);
        if (store == null) return;
        if (!isSelectableGroup(guid)) return;
        // Tag rows always return inside this block, so the highlight update below is only for
        // non-tag rows.
        if (store.isTag()) {
            if (!UserAccount.getInstance().isSubscribed()) {
                fragment.showSubscriptionAlert();
                return;
            }
            if (store.getGuid().equals("tags_root")) {
                TagDialogFragment.showManager(fragment.requireActivity());
                return;
            }

            if (store.getGuid().startsWith("tag:")) {
                FragmentActivity activity = fragment.requireActivity();
                String tag = store.getGuid().substring(4);
                if (activity != null && !activity.isFinishing()) {
                    Tag tagValue = TagManager.getInstance().findTag(tag);
                    if (tagValue != null) {
                        // The three options are passed with the tag to DialogActionListener code
                        // 3, which acts on the chosen position.
                        String[] items = new String[]{
                                activity.getString(R.string.tag_rename),
                                activity.getString(R.string.tag_recolor),
                                activity.getString(R.string.tag_delete)
                        };
                        AlertDialog.Builder builder = DialogUtils.createBuilder(activity)
                                .setTitle(tagValue.title)
                                .setAdapter(new ChoiceAdapter(activity, R.layout.select_dialog_item_material, items), new DialogActionListener(3, activity, tagValue))
                                .setNegativeButton(R.string.cancel, null);
                        DialogUtils.show(builder);
                    }
                }
            }
            return;
        }

        // The favourites entry offers only closing it; the row position goes to
        // ConfirmDialogListener code 0 and the dismiss goes to DismissListener code 0.
        if (store.getGuid().equals("fav")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            String[] stringArray = new String[]{fragment.getString(R.string.close_fav)};
            ArrayAdapter adapter = new ChoiceAdapter(fragment.requireContext());
            adapter.addAll(stringArray);
            AlertDialog dialog = builder.setAdapter(adapter, new ConfirmDialogListener(fragment, position, 0)).create();
            dialog.setOnDismissListener(new DismissListener(fragment, 0));
            fragment.showDialog(dialog);

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), params.height);
            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        } else if (store.getGuid().equals("2")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
            String[] stringArray = new String[]{fragment.getString(R.string.close_introduction)};
            ArrayAdapter adapter = new ChoiceAdapter(fragment.requireContext());
            adapter.addAll(stringArray);
            AlertDialog dialog = builder.setAdapter(adapter, new ConfirmDialogListener(fragment, position, 1)).create();
            dialog.setOnDismissListener(new DismissListener(fragment, 2));
            fragment.showDialog(dialog);

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), params.height);
            GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
            if (drawable != null) {
                drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
                dialog.getWindow().setBackgroundDrawable(drawable);
            }
        } else {
            // Entry "0" offers only sorting, through ChoiceDialogClickListener code 1, which gets
            // the group id.
            if (store.getGuid().equals("0")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                String[] stringArray = new String[]{fragment.getString(R.string.sort_group)};
                ArrayAdapter adapter = new ChoiceAdapter(fragment.requireContext());
                adapter.addAll(stringArray);
                AlertDialog dialog = builder.setAdapter(adapter, new ChoiceDialogClickListener(fragment, guid, 1)).create();
                dialog.setOnDismissListener(new DismissListener(fragment, 3));
                fragment.showDialog(dialog);

                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), params.height);
                GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
                if (drawable != null) {
                    drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
                    dialog.getWindow().setBackgroundDrawable(drawable);
                }
            } else if (store.getGuid().equals("1")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                String[] stringArray = new String[]{fragment.getString(R.string.clean_trash)};
                ArrayAdapter adapter = new ChoiceAdapter(fragment.requireContext());
                adapter.addAll(stringArray);
                AlertDialog dialog = builder.setAdapter(adapter, new DialogButtonHandler(fragment, 1)).create();
                dialog.setOnDismissListener(new DismissListener(fragment, 4));
                fragment.showDialog(dialog);

                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), params.height);
                GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
                if (drawable != null) {
                    drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
                    dialog.getWindow().setBackgroundDrawable(drawable);
                }
            } else {
                String[] stringArray;
                // Hidden groups offer put back and erase, handled by ChoiceDialogClickListener
                // code 0.
                if (GroupManager.getInstance().isHidden(guid)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                    stringArray = new String[]{fragment.getString(R.string.put_back), fragment.getString(R.string.erase)};
                    ArrayAdapter adapter = new ChoiceAdapter(fragment.requireContext());
                    adapter.addAll(stringArray);
                    AlertDialog dialog = builder.setAdapter(adapter, new ChoiceDialogClickListener(fragment, guid, 0)).create();
                    dialog.setOnDismissListener(new DismissListener(fragment, 1));
                    fragment.showDialog(dialog);

                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), params.height);
                    GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
                    if (drawable != null) {
                        drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
                        dialog.getWindow().setBackgroundDrawable(drawable);
                    }
                } else if (GroupManager.getInstance().canExpand(guid)) {
                    String folderGuid = store.getGuid();
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                    stringArray = new String[]{fragment.getString(R.string.menu_unlock_folder)};
                    ArrayAdapter adapter = new ChoiceAdapter(fragment.requireContext());
                    adapter.addAll(stringArray);
                    AlertDialog dialog = builder.setAdapter(adapter, new ChoiceDialogClickListener(fragment, folderGuid, 2)).create();
                    dialog.setOnDismissListener(new DismissListener(fragment, 6));
                    fragment.showDialog(dialog);

                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), params.height);
                    GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
                    if (drawable != null) {
                        drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
                        dialog.getWindow().setBackgroundDrawable(drawable);
                    }
                } else {
                    boolean isFolder1 = GroupManager.getInstance().canExpand(guid);
                    boolean isFolder2 = GroupManager.getInstance().canCollapse(guid);
                    String[] stringArray2;
                    if (isFolder1) {
                        stringArray2 = new String[]{fragment.getString(R.string.menu_unlock_folder)};
                    } else if (isFolder2) {
                        // When canCollapse is true the list gets one more option, the one built
                        // from menu_removelock_folder, between the lock option and delete.
                        // DialogClickListener2 gets the array itself, so the same position can
                        // hold a different option in each list.
                        stringArray2 = new String[]{fragment.getString(R.string.new_group), fragment.getString(R.string.edit_group), fragment.getString(R.string.sort_group), fragment.getString(R.string.menu_lock_folder), fragment.getString(R.string.menu_removelock_folder), fragment.getString(R.string.del_group)};
                    } else {
                        stringArray2 = new String[]{fragment.getString(R.string.new_group), fragment.getString(R.string.edit_group), fragment.getString(R.string.sort_group), fragment.getString(R.string.menu_lock_folder), fragment.getString(R.string.del_group)};
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
                    ArrayAdapter adapter = new ChoiceAdapter(fragment.requireContext());
                    adapter.addAll(stringArray2);
                    AlertDialog dialog = builder.setAdapter(adapter, new DialogClickListener2(fragment, stringArray2, guid, 3)).create();
                    dialog.setOnDismissListener(new DismissListener(fragment, 5));
                    fragment.showDialog(dialog);

                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    dialog.getWindow().setLayout(DisplayUtils.dpToPx(300.0F, true), params.height);
                    GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.wm_tablet_dialog_background, null);
                    if (drawable != null) {
                        drawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.menuBackgroundColor()));
                        dialog.getWindow().setBackgroundDrawable(drawable);
                    }
                }
            }
        }

        // Move the highlight from the previously marked item to the one whose menu is open.
        GroupManager manager = GroupManager.getInstance();
        // The loop reads a copy of the list but takes the index from the live list, so the
        // position reported is the one the adapter shows.
        ArrayList<Group> data = new ArrayList<>(manager.items);
        // If no row is marked, position 0 is refreshed instead.
        int dirtyIndex = 0;
        int size = data.size();
        for (int i = 0; i < size; i++) {
            if (data.get(i).dirty) {
                dirtyIndex = manager.items.indexOf(data.get(i));
                break;
            }
        }
        fragment.adapter.notifyItemChanged(dirtyIndex);

        // Only the open menu's row is marked, and both the old and the new rows are redrawn to
        // show the change.
        store.dirty = true;
        fragment.adapter.notifyItemChanged(position);
    }
}
