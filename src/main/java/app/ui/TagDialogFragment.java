/*
 * Shows one dialog for tags in three screens: a picker for tagging the sheets handed to
 * showPicker, a manager for browsing, reordering, selecting and merging tags, and an editor for
 * creating a tag or renaming and recoloring one. The whole view tree is built in code in
 * onCreateView, and showScreen rewires the header, actions and body whenever screenMode changes.
 * refreshTagList rebuilds visibleTags from TagManager using the search text, prunes selectedGuids,
 * and runs again on every TagsChangedEvent while the fragment is started. Tag edits go through
 * TagManager and Database, and creating a tag also renumbers the stored ranks inside one
 * transaction. Screen, selection and editor text are saved across recreation and read back before
 * the views are built.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor2.Tag;
import app.editor2.TagManager;
import app.events.TagsChangedEvent;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;

import co.renbevio.android.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A single fragment class serves all three entry points, and the chosen mode comes only from its
 * arguments bundle, so the static show methods are the intended way to create it.
 */
public final class TagDialogFragment extends DialogFragment {
    /**
     * Argument keys read in onCreateView: the mode string ("picker", "manage" or "editor"), the
     * sheet guids, the tag guid to edit and the color-only flag.
     */
    private static final String ARG_MODE = "mode";
    private static final String ARG_SHEETS = "sheets";
    private static final String ARG_TAG = "tag";
    private static final String ARG_COLOR_ONLY = "color_only";
    /**
     * Keys for onSaveInstanceState; screen values are stored as names through ScreenEnumUtil, not
     * as the raw ints.
     */
    private static final String TAG_SCREEN = "tag_screen";
    private static final String TAG_MANAGE_EDITING = "tag_manage_editing";
    private static final String TAG_EDITING_GUID = "tag_editing_guid";
    private static final String TAG_CREATED_GUID = "tag_created_guid";
    private static final String TAG_EDITOR_COLOR = "tag_editor_color";
    private static final String TAG_EDITOR_RETURN_SCREEN = "tag_editor_return_screen";
    private static final String TAG_SELECTED_GUIDS = "tag_selected_guids";
    private static final String TAG_EDITOR_NAME = "tag_editor_name";
    private static final String TAG_SEARCH = "tag_search";
    /**
     * Screen ids held in screenMode and returnScreen; 0 means no screen is set, and the save code
     * writes null for it.
     */
    private static final int SCREEN_PICKER = 1;
    private static final int SCREEN_MANAGE = 2;
    private static final int SCREEN_EDITOR = 3;

    /**
     * The views below are created in onCreateView, except nameEditor, colorGrid and saveButton,
     * which exist only after the editor screen has been shown once.
     */
    public RecyclerView tagList;
    /**
     * Row currently held by the drag callback; while it is non-null refreshTagList only sets
     * refreshPending instead of rebuilding the list under the drag.
     */
    public RecyclerView.ViewHolder activeHolder;
    public boolean refreshPending;
    public TagListAdapter adapter;
    public ItemTouchHelper touchHelper;
    public EditText searchField;
    public TextView emptyView;
    public TextView mergeButton;
    public ImageButton doneButton;

    public LinearLayout rootLayout;
    public LinearLayout headerLayout;
    public LinearLayout actionsLayout;
    public LinearLayout mergeBar;
    public TextView titleView;
    public TextView headerLabel;
    public TextView saveButton;
    public TextView selectedCountView;
    public EditText nameEditor;
    public GridLayout colorGrid;

    /**
     * pickerMode and editorMode record how the dialog was opened and never change afterwards;
     * screenMode is the screen shown now.
     */
    public boolean pickerMode;
    public boolean editorMode;
    public boolean colorOnly;
    /**
     * Guid of the tag the editor is working on, or null when the editor creates a new tag.
     */
    public String editingGuid;
    public String editorColor;
    public int screenMode;
    /**
     * True when the list order has changed and not yet been written; saveTagOrder checks and
     * clears it.
     */
    public boolean pendingSave;
    public boolean manageEditing;
    /**
     * Screen the editor goes back to after Save or Back.
     */
    public int returnScreen;
    /**
     * Guid of a tag created in this dialog, reported once as the "wm_tag_created" fragment result
     * when the dialog is dismissed.
     */
    public String createdGuid;
    public boolean busRegistered;
    /**
     * Guids passed to showPicker; a tag created from the picker screen is set on all of them.
     */
    public final ArrayList<String> sheetNames = new ArrayList<>();
    /**
     * Tags currently shown, in TagManager order after the search filter; adapter positions index
     * into this list.
     */
    public final ArrayList<Tag> visibleTags = new ArrayList<>();
    /**
     * Guids ticked on the manage screen for merging; refreshTagList drops any that no longer name
     * a tag.
     */
    public final HashSet<String> selectedGuids = new HashSet<>();

    /**
     * Does nothing for a null or finishing activity; the guid list is copied into the arguments,
     * so later changes to the caller's list are not seen.
     */
    public static void showPicker(FragmentActivity activity, ArrayList<String> wordGuids) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        TagDialogFragment dialog = new TagDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, "picker");
        args.putStringArrayList(ARG_SHEETS, new ArrayList<>(wordGuids));
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "wm_tag_picker");
    }

    /**
     * Opens straight on the manage screen; its Back leads to dismissal rather than to a picker.
     */
    public static void showManager(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        TagDialogFragment dialog = new TagDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, "manage");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "wm_tag_manager");
    }

    /**
     * Opens straight on the editor; a null guid creates a new tag, and colorOnly hides the name
     * field so only the color can change. Here Back and Save dismiss the dialog instead of
     * returning to a list.
     */
    public static void showEditor(FragmentActivity activity, @Nullable String guid,
                                  boolean colorOnly) {
        TagDialogFragment dialog = new TagDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, "editor");
        args.putString(ARG_TAG, guid);
        args.putBoolean(ARG_COLOR_ONLY, colorOnly);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "wm_tag_editor");
    }

    /**
     * A ComponentDialog supplies the OnBackPressedDispatcher; the callback is tied to this
     * fragment's lifecycle, so it is removed when the fragment is destroyed.
     */
    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ComponentDialog dialog = new ComponentDialog(requireContext(), getTheme());
        dialog.setCanceledOnTouchOutside(true);
        dialog.getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
        return dialog;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        sheetNames.clear();
        selectedGuids.clear();
        // The modes are parsed again from the arguments on every view creation; without arguments
        // the dialog falls back to the manage screen.
        pickerMode = args != null && "picker".equals(args.getString(ARG_MODE));
        editorMode = args != null && "editor".equals(args.getString(ARG_MODE));
        colorOnly = args != null && args.getBoolean(ARG_COLOR_ONLY, false);
        screenMode = pickerMode
                ? SCREEN_PICKER
                : editorMode ? SCREEN_EDITOR : SCREEN_MANAGE;
        if (args != null) {
            ArrayList<String> sheets = args.getStringArrayList(ARG_SHEETS);
            if (sheets != null) {
                sheetNames.addAll(sheets);
            }
            // Opening in editor mode looks the tag up: an existing tag keeps its color, and a
            // missing or null guid starts with an unused color.
            if (editorMode) {
                editingGuid = args.getString(ARG_TAG);
                returnScreen = SCREEN_MANAGE;
                Tag tag = TagManager.getInstance().findTag(editingGuid);
                editorColor = tag == null ? TagManager.getInstance().pickUnusedColor() : tag.color;
            }
        }
        String restoredSearch = null;
        String restoredName = null;
        // Saved state overrides the values read from the arguments, so a recreated dialog comes
        // back on the screen and tag it showed, not the one it was opened with.
        if (savedInstanceState != null) {
            String restoredScreen = savedInstanceState.getString(TAG_SCREEN);
            int fallbackScreen = screenMode;
            if (restoredScreen != null) {
                try {
                    // An unknown saved screen name throws IllegalArgumentException and is ignored,
                    // leaving the screen taken from the arguments.
                    fallbackScreen = ScreenEnumUtil.screenFromName(restoredScreen);
                } catch (IllegalArgumentException ignored) {
                }
            }
            screenMode = fallbackScreen;
            manageEditing = savedInstanceState.getBoolean(TAG_MANAGE_EDITING, false);
            editingGuid = savedInstanceState.getString(TAG_EDITING_GUID);
            createdGuid = savedInstanceState.getString(TAG_CREATED_GUID);
            editorColor = savedInstanceState.getString(TAG_EDITOR_COLOR, editorColor);
            String restoredReturn = savedInstanceState.getString(TAG_EDITOR_RETURN_SCREEN);
            // When no return screen was ever set, the editor falls back to returning to the manage
            // screen.
            int fallbackReturn = returnScreen == 0 ? SCREEN_MANAGE : returnScreen;
            if (restoredReturn != null) {
                try {
                    fallbackReturn = ScreenEnumUtil.screenFromName(restoredReturn);
                } catch (IllegalArgumentException ignored) {
                }
            }
            returnScreen = fallbackReturn;
            ArrayList<String> restoredGuids = savedInstanceState.getStringArrayList(TAG_SELECTED_GUIDS);
            if (restoredGuids != null) {
                selectedGuids.addAll(restoredGuids);
            }
            restoredName = savedInstanceState.getString(TAG_EDITOR_NAME);
            restoredSearch = savedInstanceState.getString(TAG_SEARCH);
        }
        // Guards against a missing or empty saved color, so the editor's color swatches always
        // have a color to mark.
        if (TextUtils.isEmpty(editorColor)) {
            editorColor = TagManager.getInstance().pickUnusedColor();
        }

        // rootLayout ends up with exactly four children here, in order header, search field, list
        // panel and merge bar; setSearchVisible counts on this.
        rootLayout = new LinearLayout(requireContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setClipToOutline(true);

        headerLayout = new LinearLayout(requireContext());
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        headerLayout.setPadding(DisplayUtils.dp(8f, true),
                DisplayUtils.dp(4f, true), DisplayUtils.dp(8f, true), DisplayUtils.dp(4f, true));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp(56f, true));
        rootLayout.addView(headerLayout, headerParams);

        FrameLayout headerLeading = new FrameLayout(requireContext());
        headerLayout.addView(headerLeading, new LinearLayout.LayoutParams(DisplayUtils.dp(112f, true),
                LinearLayout.LayoutParams.MATCH_PARENT));
        // The header's left slot holds both headerLabel and doneButton stacked in one FrameLayout;
        // showScreen shows only one of them at a time.
        headerLabel = createActionButton();
        headerLeading.addView(headerLabel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        doneButton = new ImageButton(requireContext());
        doneButton.setImageResource(R.drawable.ic_baseline_check_24);
        doneButton.setImageTintList(ColorStateList.valueOf(
                ThemeManager.getInstance().theme.accentColor()));
        doneButton.setScaleType(ImageView.ScaleType.CENTER);
        doneButton.setPadding(0, 0, 0, 0);
        doneButton.setBackgroundTintList(null);
        doneButton.setBackground(DialogUtils.createIconBackground());
        doneButton.setContentDescription(getString(R.string.done));
        // The checkmark runs the same path as the back gesture, so a pending reorder is saved
        // first.
        doneButton.setOnClickListener((View view) -> handleBack());
        headerLeading.addView(doneButton, new FrameLayout.LayoutParams(DisplayUtils.dp(48f, true),
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.START));
        titleView = new TextView(requireContext());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
        headerLayout.addView(titleView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // The 112 dp action slot matches the leading slot's width, which keeps the title centred.
        actionsLayout = new LinearLayout(requireContext());
        actionsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        headerLayout.addView(actionsLayout, new LinearLayout.LayoutParams(DisplayUtils.dp(112f, true),
                LinearLayout.LayoutParams.MATCH_PARENT));

        searchField = new EditText(requireContext());
        searchField.setSingleLine(true);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        searchField.setHint(R.string.search);
        searchField.setPadding(DisplayUtils.dp(14f, true),
                0, DisplayUtils.dp(14f, true), 0);
        DialogUtils.styleInputField(searchField);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp(42f, true));
        searchParams.setMargins(DisplayUtils.dp(16f, true),
                DisplayUtils.dp(4f, true),
                DisplayUtils.dp(16f, true),
                DisplayUtils.dp(10f, true));
        rootLayout.addView(searchField, searchParams);
        // Search text changes are handled by TextChangeWatcher with kind 0; the name field's
        // watcher uses kind 1.
        searchField.addTextChangedListener(new TextChangeWatcher(this, 0));

        // Weight 1 with a height of 0 lets the list panel fill whatever space the header, search
        // field and merge bar leave.
        FrameLayout listPanel = new FrameLayout(requireContext());
        rootLayout.addView(listPanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        tagList = new RecyclerView(requireContext());
        tagList.setLayoutManager(new LinearLayoutManager(requireContext()));
        tagList.setClipToPadding(false);
        tagList.setPadding(DisplayUtils.dp(12f, true),
                0, DisplayUtils.dp(12f, true), DisplayUtils.dp(12f, true));
        adapter = new TagListAdapter(this);
        tagList.setAdapter(adapter);
        listPanel.addView(tagList, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(requireContext());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        emptyView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        emptyView.setPadding(DisplayUtils.dp(40f, true),
                DisplayUtils.dp(40f, true), DisplayUtils.dp(40f, true), DisplayUtils.dp(40f, true));
        listPanel.addView(emptyView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The merge bar is hidden except on the manage screen in edit mode with at least one tag
        // ticked.
        mergeBar = new LinearLayout(requireContext());
        mergeBar.setGravity(Gravity.CENTER_VERTICAL);
        mergeBar.setPadding(DisplayUtils.dp(20f, true),
                0, DisplayUtils.dp(12f, true), 0);
        mergeBar.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
        selectedCountView = new TextView(requireContext());
        selectedCountView.setTextColor(ThemeManager.getInstance().theme.secondaryTextColor());
        mergeBar.addView(selectedCountView, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        selectedCountView.setGravity(Gravity.CENTER_VERTICAL);
        mergeButton = createActionButton();
        mergeButton.setText(R.string.tag_merge_selected);
        mergeButton.setGravity(Gravity.CENTER);
        // Merging needs a confirmation; after it the selection is cleared and the list rebuilt so
        // merged-away tags vanish.
        mergeButton.setOnClickListener((View v) -> DialogUtils.show(DialogUtils.createBuilder(requireContext())
                .setTitle(R.string.tag_merge_confirm_title)
                .setMessage(R.string.tag_merge_confirm_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.tag_merge, (DialogInterface dialog, int which) -> {
                    TagManager.getInstance().mergeTags(selectedGuids);
                    selectedGuids.clear();
                    refreshTagList();
                })));
        mergeBar.addView(mergeButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(mergeBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp(52f, true)));
        // Drag reordering is attached once per view; onDestroyView detaches it again.
        touchHelper = new ItemTouchHelper(new DragReorderCallback(this));
        touchHelper.attachToRecyclerView(tagList);
        // Sets up the starting screen before any saved text is restored, because nameEditor only
        // exists once the editor screen has been built.
        showScreen(false);
        // Only one saved text is restored: the name on the editor screen, or else the search
        // query, which feeds the search watcher and so filters the list.
        if (screenMode == SCREEN_EDITOR && restoredName != null && nameEditor != null) {
            nameEditor.setText(restoredName);
            nameEditor.setSelection(nameEditor.length());
        } else if (restoredSearch != null) {
            searchField.setText(restoredSearch);
            searchField.setSelection(searchField.length());
        }
        return rootLayout;
    }

    /**
     * Builds the plain text buttons used in the header, action slot and merge bar, all with the
     * same size, style and side padding.
     */
    public final TextView createActionButton() {
        TextView button = new TextView(requireContext());
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        DialogUtils.styleActionText(button);
        button.setPadding(DisplayUtils.dp(8f, true),
                0, DisplayUtils.dp(8f, true), 0);
        return button;
    }

    @Override
    public final void onDestroyView() {
        activeHolder = null;
        refreshPending = false;
        // Detaching stops the helper from keeping the old RecyclerView, and clearing activeHolder
        // keeps a stale drag from blocking later refreshes.
        touchHelper.attachToRecyclerView(null);
        super.onDestroyView();
    }

    /**
     * The created-tag result is skipped in picker mode, during configuration changes when the
     * dialog is recreated, and when the tag has since been deleted.
     */
    @Override
    public final void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!pickerMode && createdGuid != null && getActivity() != null
                && !getActivity().isChangingConfigurations()
                && TagManager.getInstance().findTag(createdGuid) != null) {
            Bundle result = new Bundle();
            result.putString("tag_guid", createdGuid);
            getParentFragmentManager().setFragmentResult("wm_tag_created", result);
            // Clearing the guid makes sure the result is sent only once.
            createdGuid = null;
        }
    }

    /**
     * EventBus delivers this on the main thread, so the views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TagsChangedEvent event) {
        // The editor screen has no list to refresh, and refreshTagList also returns early there.
        if (screenMode != SCREEN_EDITOR) {
            refreshTagList();
        }
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        // A screen of 0 is saved as null, and the restore code then keeps the screen from the
        // arguments.
        outState.putString(TAG_SCREEN, screenMode == 0 ? null : ScreenEnumUtil.screenName(screenMode));
        outState.putBoolean(TAG_MANAGE_EDITING, manageEditing);
        outState.putString(TAG_EDITING_GUID, editingGuid);
        outState.putString(TAG_CREATED_GUID, createdGuid);
        outState.putString(TAG_EDITOR_COLOR, editorColor);
        outState.putString(TAG_EDITOR_RETURN_SCREEN,
                returnScreen == 0 ? null : ScreenEnumUtil.screenName(returnScreen));
        outState.putStringArrayList(TAG_SELECTED_GUIDS, new ArrayList<>(selectedGuids));
        // Exactly one of the name and the search text is saved, matching the screen, which mirrors
        // the restore at the end of onCreateView.
        if (nameEditor != null && screenMode == SCREEN_EDITOR) {
            outState.putString(TAG_EDITOR_NAME, nameEditor.getText().toString());
        }
        if (searchField != null && screenMode != SCREEN_EDITOR) {
            outState.putString(TAG_SEARCH, searchField.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers with EventBus at most once per start, guarded by busRegistered, and onStop
     * unregisters; between the two, tag changes refresh the list.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (!busRegistered) {
            EventBus.getDefault().register(this);
            busRegistered = true;
        }
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.34f;
        // Devices with a smallest width of at least 600 dp get a centred floating panel; smaller
        // ones get a bottom sheet.
        boolean wide = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        if (wide) {
            params.gravity = Gravity.CENTER;
            // The size is capped by fixed sizes and by the display, for example at 2 pixels per dp
            // on a 1600-pixel-wide display: min(1120, 1600 - 96) = 1120 pixels wide.
            params.width = Math.min(DisplayUtils.dp(560f, true),
                    getResources().getDisplayMetrics().widthPixels - DisplayUtils.dp(48f, true));
            params.height = Math.min(DisplayUtils.dp(720f, true),
                    getResources().getDisplayMetrics().heightPixels - DisplayUtils.dp(72f, true));
        } else {
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // On a phone the height is the smaller of 680 dp and 84% of the display; at 3 pixels
            // per dp and 2000 pixels high that is min(2040, 1680) = 1680 pixels.
            params.height = Math.min(DisplayUtils.dp(680f, true),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.84f));
        }
        window.setAttributes(params);
        rootLayout.setBackground(DialogUtils.createPanelBackground(wide ? 18 : 22, !wide));
    }

    /**
     * Unregistering first means the reorder written by saveTagOrder is not followed by a refresh
     * of this stopped fragment.
     */
    @Override
    public final void onStop() {
        if (busRegistered) {
            EventBus.getDefault().unregister(this);
            busRegistered = false;
        }
        saveTagOrder();
        super.onStop();
    }

    /**
     * Rebuilds visibleTags from TagManager and updates the empty text, actions and merge bar; it
     * does nothing before the adapter exists or on the editor screen.
     */
    public final void refreshTagList() {
        if (adapter == null || screenMode == SCREEN_EDITOR) {
            return;
        }
        // Defer the refresh while a row is being dragged
        if (activeHolder != null) {
            refreshPending = true;
            return;
        }
        // Matching ignores case and surrounding spaces: the query " wo " keeps "Words" because
        // "words" contains "wo"; an empty query keeps every tag.
        String query = searchField == null ? "" : searchField.getText().toString().trim();
        visibleTags.clear();
        for (Tag tag : TagManager.getInstance().getTags()) {
            if (TextUtils.isEmpty(query) || tag.title.toLowerCase(Locale.ROOT)
                    .contains(query.toLowerCase(Locale.ROOT))) {
                visibleTags.add(tag);
            }
        }
        // Valid guids come from all tags, not just the filtered ones, so ticked tags hidden by a
        // search stay selected.
        HashSet<String> valid = new HashSet<>();
        for (Tag tag : TagManager.getInstance().getTags()) {
            valid.add(tag.guid);
        }
        selectedGuids.retainAll(valid);
        adapter.notifyDataSetChanged();
        boolean empty = visibleTags.isEmpty();
        // The empty text tells "no tags at all" apart from "nothing matches the search", but the
        // view is only shown on the manage screen.
        if (screenMode == SCREEN_PICKER && TagManager.getInstance().tags.isEmpty()) {
            emptyView.setText(R.string.tag_new_placeholder);
        } else if (screenMode == SCREEN_MANAGE && TagManager.getInstance().tags.isEmpty()) {
            emptyView.setText(R.string.tag_management_empty);
        } else {
            emptyView.setText(R.string.tag_search_empty);
        }
        // On the picker screen the empty view stays hidden even when no tags match.
        emptyView.setVisibility(empty && screenMode == SCREEN_MANAGE ? View.VISIBLE : View.GONE);
        if (screenMode == SCREEN_MANAGE) {
            rebuildActions();
            updateMergeBar();
        }
    }

    /**
     * Rewires the header, actions and body for screenMode; clearSearch empties the search field
     * first, which also refilters through its watcher.
     */
    public final void showScreen(boolean clearSearch) {
        hideKeyboard();
        // The checkmark button replaces the left label only on the manage screen of a dialog not
        // opened as a picker.
        boolean editing = screenMode == SCREEN_MANAGE && !pickerMode;
        doneButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        headerLabel.setVisibility(editing ? View.GONE : View.VISIBLE);
        if (clearSearch && searchField != null) {
            searchField.setText("");
        }
        // The picker's "manage all" saves any pending reorder before switching to the manage
        // screen.
        if (screenMode == SCREEN_PICKER) {
            manageEditing = false;
            titleView.setText(R.string.tag_add);
            headerLabel.setText(R.string.tag_manage_all);
            headerLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            headerLabel.setOnClickListener((View view) -> {
                saveTagOrder();
                screenMode = SCREEN_MANAGE;
                showScreen(false);
            });
            actionsLayout.removeAllViews();
            TextView doneAction = createActionButton();
            doneAction.setText(R.string.done);
            doneAction.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            doneAction.setOnClickListener((View view) -> dismiss());
            actionsLayout.addView(doneAction, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            setSearchVisible(true);
            mergeBar.setVisibility(View.GONE);
            refreshTagList();
        } else if (screenMode == SCREEN_MANAGE) {
            titleView.setText(R.string.tag_manage_all);
            headerLabel.setText(R.string.back);
            headerLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // From manage, Back goes to the picker if the dialog was opened as one; otherwise it
            // only rebuilds the same manage screen.
            headerLabel.setOnClickListener((View view) -> {
                saveTagOrder();
                screenMode = pickerMode ? SCREEN_PICKER : SCREEN_MANAGE;
                showScreen(false);
            });
            rebuildActions();
            setSearchVisible(true);
            updateMergeBar();
            refreshTagList();
        } else {
            setSearchVisible(false);
            mergeBar.setVisibility(View.GONE);
            titleView.setText(colorOnly ? R.string.tag_recolor
                    : editingGuid == null ? R.string.tag_create_new : R.string.edit);
            headerLabel.setText(R.string.back);
            headerLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // The editor's Back leaves edits unsaved; with editorMode set it dismisses, otherwise
            // it returns to returnScreen with the search cleared.
            headerLabel.setOnClickListener((View view) -> {
                screenMode = returnScreen;
                if (editorMode) {
                    dismiss();
                } else {
                    showScreen(true);
                }
            });
            actionsLayout.removeAllViews();
            saveButton = createActionButton();
            saveButton.setText(R.string.save);
            saveButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            saveButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            saveButton.setOnClickListener((View view) -> saveEdit());
            actionsLayout.addView(saveButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout editorPanel = new LinearLayout(requireContext());
            editorPanel.setOrientation(LinearLayout.VERTICAL);
            editorPanel.setPadding(DisplayUtils.dp(24f, true),
                    DisplayUtils.dp(20f, true), DisplayUtils.dp(24f, true), DisplayUtils.dp(24f, true));
            ScrollView scrollView = new ScrollView(requireContext());
            scrollView.addView(editorPanel, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            // The editor panel goes in at index 1, right under the header, so rootLayout has five
            // children until setSearchVisible removes it again.
            rootLayout.addView(scrollView, 1, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, 1));
            nameEditor = new EditText(requireContext());
            nameEditor.setSingleLine(true);
            nameEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            nameEditor.setHint(R.string.tag_new_placeholder);
            // Names are capped at 100 characters as typed; truncateTitle still trims and shortens
            // the text on save.
            nameEditor.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(100)
            });
            nameEditor.setPadding(DisplayUtils.dp(14f, true),
                    0, DisplayUtils.dp(14f, true), 0);
            DialogUtils.styleInputField(nameEditor);
            Tag editingTag = editingGuid == null ? null : TagManager.getInstance().findTag(editingGuid);
            nameEditor.setText(editingTag == null ? "" : editingTag.title);
            nameEditor.setSelection(nameEditor.length());
            editorPanel.addView(nameEditor, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp(48f, true)));
            // In color-only mode the name field is hidden but still holds the tag's title, which
            // keeps Save enabled and passes saveEdit's empty check.
            nameEditor.setVisibility(colorOnly ? View.GONE : View.VISIBLE);
            nameEditor.addTextChangedListener(new TextChangeWatcher(this, 1));
            nameEditor.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                saveEdit();
                return true;
            });
            TextView colorHeading = new TextView(requireContext());
            colorHeading.setText(R.string.tag_color);
            colorHeading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            colorHeading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            colorHeading.setTextColor(ThemeManager.getInstance().theme.textColor());
            LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            headingParams.setMargins(0, DisplayUtils.dp(26f, true),
                    0, DisplayUtils.dp(14f, true));
            editorPanel.addView(colorHeading, headingParams);
            colorGrid = new GridLayout(requireContext());
            colorGrid.setColumnCount(5);
            colorGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
            editorPanel.addView(colorGrid, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            populateColors();
            updateSaveState();
            // Focus is requested 180 ms later and only for a new tag, and the check skips it if
            // the fragment was detached or the field hidden meanwhile.
            if (editingGuid == null) {
                nameEditor.postDelayed(() -> {
                    if (isAdded() && nameEditor != null && nameEditor.getVisibility() == View.VISIBLE) {
                        nameEditor.requestFocus();
                    }
                }, 180L);
            }
        }
    }

    /**
     * Save is enabled only when the truncated name is non-empty; for example a name of only spaces
     * may become empty and leaves Save dimmed to 35%.
     */
    public final void updateSaveState() {
        if (saveButton != null && nameEditor != null) {
            boolean empty = TextUtils.isEmpty(TagManager.getInstance()
                    .truncateTitle(nameEditor.getText().toString()));
            saveButton.setEnabled(!empty);
            saveButton.setAlpha(empty ? 0.35f : 1f);
        }
    }

    /**
     * Rebuilds the manage actions: an Edit/Done toggle and an add button that opens the editor to
     * create a tag and come back to the manage screen.
     */
    public final void rebuildActions() {
        actionsLayout.removeAllViews();
        TextView manageButton = createActionButton();
        manageButton.setText(manageEditing ? R.string.done : R.string.edit);
        manageButton.setGravity(Gravity.CENTER);
        manageButton.setOnClickListener((View view) -> {
            // Entering or leaving edit mode always starts with nothing selected.
            manageEditing = !manageEditing;
            selectedGuids.clear();
            refreshTagList();
        });
        TextView addButton = createActionButton();
        addButton.setText("＋");
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        addButton.setGravity(Gravity.CENTER);
        addButton.setContentDescription(getString(R.string.tag_create_new));
        addButton.setOnClickListener((View view) -> openEditor(SCREEN_MANAGE, null));
        // With no tags the Edit toggle is hidden, since there is nothing to select or reorder.
        if (TagManager.getInstance().tags.isEmpty()) {
            manageButton.setVisibility(View.GONE);
        }
        actionsLayout.addView(manageButton, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        actionsLayout.addView(addButton, new LinearLayout.LayoutParams(DisplayUtils.dp(48f, true),
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Also hides or shows the list panel, the parent of tagList, together with the search field.
     */
    public final void setSearchVisible(boolean visible) {
        // Drop the editor panel that sits between the header and the search field
        while (rootLayout.getChildCount() > 4) {
            rootLayout.removeViewAt(1);
        }
        searchField.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The parent check keeps this from failing if tagList is not attached to a view.
        View listParent = tagList.getParent() instanceof View ? (View) tagList.getParent() : null;
        if (listParent != null) {
            listParent.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Draws every default color, then one last custom slot, in a five-column grid; the slot for
     * editorColor is rebuilt each time so the selection ring follows it.
     */
    public final void populateColors() {
        colorGrid.removeAllViews();
        for (String color : TagManager.defaultColors) {
            addColorSwatch(color, false);
        }
        addColorSwatch(editorColor, true);
    }

    /**
     * customSlot marks the trailing swatch that opens the color wheel instead of picking a fixed
     * color.
     */
    public final void addColorSwatch(String color, boolean customSlot) {
        FrameLayout cell = new FrameLayout(requireContext());
        int side = DisplayUtils.dp(60f, true);
        GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
        // A width of 0 with column weight 1 makes the cells share the grid width equally.
        cellParams.width = 0;
        cellParams.height = side;
        cellParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        cell.setLayoutParams(cellParams);
        View swatch = new View(requireContext());
        int swatchSide = DisplayUtils.dp(40f, true);
        // The custom slot is selected whenever editorColor is not one of the defaults, and a
        // default is selected when it matches editorColor ignoring case.
        boolean selected = customSlot && !TagManager.defaultColors.contains(editorColor)
                || !customSlot && color.equalsIgnoreCase(editorColor);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // The custom slot shows the picked color when it is selected, otherwise the theme's custom color.
        drawable.setColor(customSlot && !selected ? ThemeManager.getInstance().theme.accentColor() : Tag.parseColorOrDefault(color));
        if (selected) {
            drawable.setStroke(DisplayUtils.dp(3f, true),
                    ThemeManager.getInstance().theme.accentColor());
        }
        swatch.setBackground(drawable);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(swatchSide, swatchSide,
                Gravity.CENTER);
        cell.addView(swatch, params);
        if (customSlot) {
            TextView plus = new TextView(requireContext());
            plus.setText("+");
            plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            plus.setGravity(Gravity.CENTER);
            plus.setTextColor(ThemeManager.getInstance().theme.textColor());
            cell.addView(plus, params);
            cell.setContentDescription(getString(R.string.tag_custom_color));
            // The wheel starts from the current color; a picked color becomes editorColor and the
            // grid is redrawn so the custom slot shows it selected.
            cell.setOnClickListener((View view) -> ColorWheelDialog.show(this, swatch,
                    editorColor, picked -> {
                        editorColor = picked;
                        populateColors();
                        updateSaveState();
                    }));
        } else {
            cell.setContentDescription(color);
            // A fixed swatch only changes editorColor and redraws; the name is unchanged, so the
            // save state needs no update.
            cell.setOnClickListener((View view) -> {
                editorColor = color;
                populateColors();
            });
        }
        colorGrid.addView(cell);
    }

    /**
     * Also refreshes the selected count and the merge button's enabled state while hidden, so they
     * are right when the bar appears.
     */
    public final void updateMergeBar() {
        if (mergeBar == null) {
            return;
        }
        // Visible only on the manage screen, in edit mode, with at least one guid ticked.
        boolean visible = screenMode == SCREEN_MANAGE
                && manageEditing && !selectedGuids.isEmpty();
        mergeBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        selectedCountView.setText(getString(R.string.tag_selected_count, selectedGuids.size()));
        // Merging needs two tags or more: with one tag ticked the bar shows a count of 1 and a
        // disabled button at 35% alpha.
        boolean enabled = selectedGuids.size() >= 2;
        mergeButton.setEnabled(enabled);
        mergeButton.setAlpha(enabled ? 1f : 0.35f);
    }

    /**
     * Sets all editor state before showScreen builds the editor, since the name field and color
     * grid read editingGuid and editorColor while being built.
     */
    public final void openEditor(int returnTo, @Nullable String guid) {
        editingGuid = guid;
        returnScreen = returnTo;
        Tag editing = guid == null ? null : TagManager.getInstance().findTag(guid);
        editorColor = editing == null ? TagManager.getInstance().pickUnusedColor() : editing.color;
        screenMode = SCREEN_EDITOR;
        showScreen(false);
    }

    /**
     * Saves the editor: an empty name does nothing, a name used by another tag shows a message, an
     * existing tag is updated in place, and otherwise a new tag row is inserted.
     */
    public final void saveEdit() {
        String title = TagManager.getInstance().truncateTitle(nameEditor.getText().toString());
        if (TextUtils.isEmpty(title)) {
            return;
        }
        // The duplicate check ignores case and skips the tag being edited; it is skipped in
        // color-only mode, where the name cannot change.
        if (!colorOnly) {
            TagManager manager = TagManager.getInstance();
            String normalizedTitle = manager.truncateTitle(title);
            for (Tag existing : manager.tags) {
                if (!existing.guid.equals(editingGuid) && existing.title.equalsIgnoreCase(normalizedTitle)) {
                    DialogUtils.show(DialogUtils.createBuilder(requireContext())
                            .setMessage(R.string.tag_name_taken)
                            .setPositiveButton(R.string.ok, null));
                    return;
                }
            }
        }
        // Editing: title and color are written separately, each only when it really changed, and
        // each change is followed by notifyTagsChanged.
        if (editingGuid != null) {
            Tag tag = TagManager.getInstance().findTag(editingGuid);
            if (tag != null) {
                if (!colorOnly && !tag.title.equals(title)) {
                    TagManager manager = TagManager.getInstance();
                    String newTitle = manager.truncateTitle(title);
                    Tag target = manager.findTag(tag.guid);
                    if (target != null && !TextUtils.isEmpty(newTitle)) {
                        if (newTitle != null && !newTitle.equals(target.title)) {
                            target.title = newTitle;
                            // The stored field is updated with the in-memory title right after the
                            // in-memory tag is changed, so the two stay in step.
                            Database.getInstance().updateField(target.guid, "title", target.title, 1);
                        }
                        manager.notifyTagsChanged();
                    }
                }
                // The color is normalized before it is compared and stored; in the database it is
                // written in upper case.
                if (!tag.color.equalsIgnoreCase(editorColor)) {
                    TagManager manager = TagManager.getInstance();
                    Tag target = manager.findTag(tag.guid);
                    String newColor = TagManager.normalizeColor(editorColor);
                    if (target != null && newColor != null) {
                        if (!newColor.equalsIgnoreCase(target.color)) {
                            target.color = newColor;
                            Database.getInstance().updateField(target.guid, "color",
                                    target.color.toUpperCase(Locale.ROOT), 2);
                        }
                        manager.notifyTagsChanged();
                    }
                }
            }
            // After an edit the editor always leaves, even if nothing changed.
            screenMode = returnScreen;
            if (editorMode) {
                dismiss();
                return;
            }
            showScreen(true);
            return;
        }
        // Creating: returnScreen is copied first because showScreen and the later screen switch
        // depend on it after the insert.
        int returnTo = returnScreen;
        TagManager manager = TagManager.getInstance();
        String color = editorColor;
        String newTitle = manager.truncateTitle(title);
        if (TextUtils.isEmpty(newTitle)) {
            return;
        }
        // A color that fails to normalize is replaced with an unused one, so the new row never has
        // an empty color.
        String newColor = TagManager.normalizeColor(color);
        if (newColor == null) {
            newColor = manager.pickUnusedColor();
        }
        Database database = Database.getInstance();
        // The new guid is stored in lower case.
        String guid = DisplayUtils.newGuid().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // Renumbering and the insert share one transaction, committed only when the insert
        // succeeds, so a failure leaves the ranks as they were.
        database.beginTransaction();
        boolean inserted = false;
        try {
            // Only rows with need_sync >= 0 are ranked, ordered by rank with creation time and
            // guid breaking ties, so the renumbering is stable.
            ArrayList<?> rows = database.query(
                    "SELECT guid, rank FROM tags where need_sync >= 0 order by rank, create_time, guid", null);
            int size = rows.size();
            int rank = 0;
            boolean ranksUpdated = true;
            // Renumber the existing tags so the new one is appended after them
            for (int index = 0; index < size; index++) {
                ArrayList<?> row = (ArrayList<?>) rows.get(index);
                String storedRankText = (String) row.get(1);
                // A rank that does not parse counts as 0, so its row is rewritten with its index.
                int storedRank = 0;
                try {
                    storedRank = Integer.parseInt(storedRankText);
                } catch (Exception ignored) {
                }
                // Rows already at their index are not written; stored ranks 0, 2, 2 become 0, 1, 2
                // with a single update, and the new tag then gets rank 3.
                if (storedRank != rank && !database.execute("UPDATE tags set rank = ? where guid = ?",
                        new String[]{String.valueOf(rank), (String) row.get(0)}, true)) {
                    ranksUpdated = false;
                    break;
                }
                rank++;
            }
            // Any failed rank update stops the loop and skips the insert, which leaves inserted
            // false and rolls the transaction back.
            if (ranksUpdated) {
                inserted = database.execute("INSERT INTO tags (guid, title, color, rank, create_time, update_time, need_sync, dirty_fields, usn) VALUES (?, ?, ?, ?, ?, ?, 2, 0, 0)",
                        new String[]{guid, newTitle != null ? newTitle : "", newColor != null ? newColor : "",
                                String.valueOf(rank), String.valueOf(now), String.valueOf(now)}, true);
            }
        } catch (Throwable e) {
            // On an exception the transaction is ended without commit before the error is rethrown
            // unchanged.
            database.endTransaction(false);
            throw e;
        }
        // Commits only when the insert succeeded.
        database.endTransaction(inserted);
        if (!inserted || TextUtils.isEmpty(guid)) {
            return;
        }
        manager.notifyTagsChanged();
        // Recorded so onDismiss can report the new tag to the parent fragment manager.
        createdGuid = guid;
        // A tag created from the picker screen is applied at once to every sheet the picker was
        // opened for.
        if (returnTo == SCREEN_PICKER) {
            TagManager.getInstance().setTagOnSheets(guid, sheetNames, true);
        }
        screenMode = returnTo;
        if (editorMode) {
            dismiss();
            return;
        }
        showScreen(true);
        // Posted so the scroll runs after the list has been rebuilt with the new tag; nothing
        // happens if the search hides it.
        tagList.post(() -> {
            for (int position = 0; position < visibleTags.size(); position++) {
                if (visibleTags.get(position).guid.equals(guid)) {
                    tagList.scrollToPosition(position);
                    return;
                }
            }
        });
    }

    /**
     * Asks before deleting; the body giving how many sheets use the tag appears only when that
     * count is above zero.
     */
    public static void confirmDelete(FragmentActivity activity, Tag tag) {
        MaterialAlertDialogBuilder builder = DialogUtils.createBuilder(activity)
                .setTitle(activity.getString(R.string.tag_delete_confirm_title, tag.title))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.tag_delete, new TagDeleteClickListener(tag, 0));
        int count = tag.getSheetCount();
        if (count > 0) {
            builder.setMessage(activity.getString(R.string.tag_delete_confirm_body, count));
        }
        DialogUtils.show(builder);
    }

    /**
     * Writes the current order of visibleTags through TagManager, at most once per pending change,
     * since the flag is cleared first.
     */
    public final void saveTagOrder() {
        if (!pendingSave) {
            return;
        }
        pendingSave = false;
        ArrayList<String> guids = new ArrayList<>();
        // The order comes from visibleTags, which holds every tag whenever the search is empty, as
        // isEditableTagAt requires for editing.
        for (Tag tag : visibleTags) {
            guids.add(tag.guid);
        }
        TagManager.getInstance().reorderTags(guids);
    }

    /**
     * Needs the fragment to be added, since requireContext throws otherwise; does nothing when no
     * view in the dialog has focus.
     */
    public final void hideKeyboard() {
        if (!isAdded()) {
            return;
        }
        Dialog dialog = getDialog();
        View focused = dialog == null ? null : dialog.getCurrentFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager manager = ContextCompat.getSystemService(requireContext(),
                InputMethodManager.class);
        if (manager != null) {
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        // Clearing focus as well keeps the keyboard from coming back on the old field after a
        // screen change.
        focused.clearFocus();
    }

    /**
     * Saves any pending reorder first, then steps back one level: editor to its return screen,
     * manage to picker when opened as a picker, and otherwise closes.
     */
    public final void handleBack() {
        saveTagOrder();
        // An editor opened through showEditor has no list to go back to and falls through to
        // dismiss.
        if (screenMode == SCREEN_EDITOR && !editorMode) {
            screenMode = returnScreen;
            showScreen(false);
        } else if (screenMode == SCREEN_MANAGE && pickerMode) {
            screenMode = SCREEN_PICKER;
            showScreen(true);
        } else {
            dismiss();
        }
    }

    /**
     * A row can be selected or dragged only on the manage screen, in edit mode, with an empty
     * trimmed search, and at a position inside visibleTags; for example position 3 with three
     * visible tags is refused.
     */
    public static boolean isEditableTagAt(TagDialogFragment dialog, int position) {
        return dialog.screenMode == SCREEN_MANAGE && dialog.manageEditing
                && TextUtils.isEmpty(dialog.searchField == null
                ? ""
                : dialog.searchField.getText().toString().trim())
                && position >= 0 && position < dialog.visibleTags.size();
    }
}
