/*
 * Runs the tablet main screen, which has three side-by-side panes: a group panel, a sheet list and
 * an editor fragment, plus a keyboard bar and a mind map view inflated on demand. Bus events are
 * queued in per-type lists and drained at once unless the activity is stopped; onHistoryStart
 * drains them all later in a fixed order. Keyboard-bar and mind-map callbacks are routed to the
 * editor fragment's active editor, and most check readonlyMode and the footnote editor first.
 * Shortcut, widget and import intents arrive through initViews and onNewIntent and are kept as
 * pending fields until the panes can act on them. Panel widths follow panelMode, and exports stage
 * sheet guids in pendingSheets until any storage permission request returns.
 */
package co.renbevio.android.tablet;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.editor.wm_SliderBar;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.wm_Application;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.apiclient.StringUtils;

import app.ui.BackgroundTask;
import app.ui.DialogShowListener;
import app.ui.TrimmedInputActionListener;
import app.ui.PasswordToggleWatcher;
import app.ui.ScreenEnumUtil;
import app.ui.DialogClickListener2;

import app.settings.adapters.ItemKey;
import app.ui.ActionRunnable;
import androidx.constraintlayout.core.state.b;

import app.api.ApiClient;

import app.sync.AiActivityLauncher;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.SheetItem;
import app.sync.SheetShortcuts;
import app.sync.SyncScheduler;
import app.sync.EventPoster;
import app.sync.UiHandler;
import app.sync.UserAccount;

import app.editor.EditorCallback;
import app.editor.EditorGestureListener;
import app.editor.HistoryNode;


import app.events.ConfigEvent;
import app.events.Event;
import app.events.ExportEvent;
import app.events.GroupEvent;
import app.events.RefreshEvent;
import app.events.ToggleEvent;

import app.export.RendererRegistry;

import app.mindmap.layout.Connector;
import app.mindmap.layout.AiPopup;
import app.mindmap.layout.MindMapActions;
import app.mindmap.layout.MindMapListener;
import app.editor.StyledEditText;
import app.mindmap.layout.StylePopup;
import app.mindmap.layout.MindMapCallbacks;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;

import app.ui2.BaseActivity;
import app.ui2.BatchActionTask;
import app.ui2.DialogButtonColorizer;
import app.ui2.DialogDismissListener;
import app.ui2.EditorLayoutTask;
import app.ui2.ExportImageFragment;
import app.ui2.FormatSettingsFragment;
import app.ui2.GroupFragment;
import app.ui2.GroupSelectorDialogFragment;
import app.ui2.MainActivityCallback;
import app.ui2.MainActivityTask;
import app.ui2.MainDialogClickListener;
import app.ui2.MainActivityTask2;
import app.ui2.ThreadedSheetTask;
import app.ui2.PermissionDialogClickListener;
import app.ui2.SheetFragment;
import app.ui2.SheetListAdapter;
import app.ui2.TabletEditorFragment;
import app.ui2.WindowInsetsHandler;

import app.theme.ThemeManager;




import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import org.greenrobot.eventbus.Subscribe;
import app.sync.CallbackResult;
import app.ui2.FileStore;
import app.ui.JsResultDispatcher;
import app.ui.ViewUpdateTask;

public class wm_Tablet_MainActivity extends BaseActivity
        implements EditorCallback, MindMapListener, MindMapActions, MindMapCallbacks {
    // Read by callers before launching this screen; it carries no data.
    public static final int DEFAULT_FLAG = 0;


    /**
     * The value pendingPermissionMode holds while no export is waiting on the storage permission.
     */
    public static final int NO_PERMISSION_ACTION = 0;
    /**
     * Each export entry point stores a code here before it asks for the storage permission: first
     * format 1, second 2, third 3, fourth 5, own file type 4.
     */
    public int pendingPermissionMode = NO_PERMISSION_ACTION;
    /**
     * Recreated in each initViews call and set to null in onDestroy; updateImeInsets reads its
     * activity and store.
     */
    public WindowInsetsHandler insetsHandler;
    /**
     * Request code for the login screen, used by openLogin and processWidgetIntent;
     * onActivityResult acts on it only when the result carries login_succ.
     */
    static final int REQ_LOGIN = 803;
    /**
     * Request code for the settings screen opened with Ctrl+comma; a result with the logout extra
     * logs the user out.
     */
    static final int REQ_SETTINGS = 802;
    /**
     * This and the next two codes are only compared in onActivityResult, which reads a different
     * set of extras for the table code than for the draft and chat codes.
     */
    private static final int REQ_AI_DRAFT = 7001;
    private static final int REQ_AI_CHAT = 7002;
    private static final int REQ_AI_TABLE = 7004;

    /**
     * Set by applyGroupEvents; applyPendingSheets and the reselection in onStart do nothing while
     * it is false.
     */
    public boolean sheetsChanged;

    public FragmentManager fragmentManager;

    public FrameLayout rootFrame;

    public ProgressBar loadingView;

    public ConstraintLayout landLayout;

    public View groupLayout;

    public View sheetLayout;

    public View editorLayout;

    public wm_Tablet_EditorInfoView editorInfoView;

    public wm_KeyboardView keyboardView;

    public GroupFragment groupFragment;

    public SheetFragment sheetFragment;

    public TabletEditorFragment editorFragment;

    public WebView webView;

    /**
     * Each of the six queues below takes events from its onEvent handler and is emptied by the
     * matching apply method.
     */
    public final ArrayList<ExportEvent> pendingExportEvents = new ArrayList<>();

    public final ArrayList<GroupEvent> pendingGroupEvents = new ArrayList<>();

    public final ArrayList<Event> pendingFolderEvents = new ArrayList<>();

    public final ArrayList<ConfigEvent> pendingConfigEvents = new ArrayList<>();

    public final ArrayList<RefreshEvent> pendingRefreshEvents = new ArrayList<>();

    public final ArrayList<ToggleEvent> pendingToggleEvents = new ArrayList<>();

    /**
     * Keeps onStart from constructing the API client more than once per activity instance.
     */
    public boolean started = false;

    /**
     * Panel modes; the value is also copied into SheetFragment.mode, where 1 means the sheet list
     * is hidden.
     */
    private static final int PANEL_NONE = 1;

    private static final int PANEL_SHEET_AND_EDITOR = 2;

    private static final int PANEL_ALL_THREE = 3;

    /**
     * Starts with all three panes shown; only setPanelMode changes it.
     */
    public int panelMode = PANEL_ALL_THREE;

    /**
     * The three width fractions are written by computePanelWidths and always add up to 1.
     */
    public float leftPercent;

    public float middlePercent;

    public float rightPercent;

    /**
     * The editor pane width in pixels, rightPercent times the screen width; every EditorLayoutTask
     * is given this value.
     */
    public int scrollPadding;

    /**
     * Guids staged for the next export; each export entry point replaces the whole list, and
     * exportSheets copies it before working.
     */
    public final ArrayList<String> pendingSheets = new ArrayList<>();

    /**
     * Sent to the login screen as delete_account; setupContent sets it back to false.
     */
    public boolean deleteAccount;

    /**
     * While true, setPanelMode ignores requests and a shortcut intent takes the sheet list out of
     * edit mode; resetSelectionMode clears it.
     */
    public boolean panelLocked = false;

    /**
     * Set while importPendingFile copies a shared file, and cleared once the group selector has
     * the copy or the copy fails.
     */
    public Uri importUri = null;
    public String importType = null;
    /**
     * Folder to lock once a lock password has been set; processExportEvents consumes it on the
     * next lockPasswordSet event.
     */
    public String pendingLockGuid = null;

    /**
     * Each shortcut request takes the next value, and the value travels with the background lookup
     * to ItemKey.
     */
    public long requestCounter;

    /**
     * Pending shortcut state; onSaveInstanceState saves the new-sheet flag and the guid so a
     * recreated activity can retry them.
     */
    public boolean pendingNewSheet;

    public SheetItem pendingSheetItem;

    public String pendingSheetGuid;

    public boolean selectAllPending;

    public boolean stubInflated = false;

    public ImageView mindMapToolButton;

    public ImageView mindMapLayoutButton;

    public ImageView mindMapAiButton;

    public RelativeLayout mindMapToolbar;

    public ImageView mindMapBackButton;

    public ImageView mindMapMenuButton;

    public ImageView addChildButton;

    public ImageView addSiblingButton;

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed, before it starts; results go to MainActivityCallback with code 0.
     */
    public final ActivityResultLauncher<String> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new MainActivityCallback(this, 0));

    @Override
    public final void initViews(Bundle savedInstanceState) {

        // Fragments restored after recreation are found by tag and reused, so state kept in them
        // survives; a new instance is made only when none exists.
        fragmentManager = getSupportFragmentManager();

        FragmentManager fm = fragmentManager;
        groupFragment = (GroupFragment) fm.findFragmentByTag("group");
        if (groupFragment == null) groupFragment = new GroupFragment();
        sheetFragment = (SheetFragment) fm.findFragmentByTag("sheet_list");
        if (sheetFragment == null) sheetFragment = new SheetFragment();
        editorFragment = (TabletEditorFragment) fm.findFragmentByTag("editor");
        if (editorFragment == null) editorFragment = new TabletEditorFragment();
        // The editor fragment reaches this activity through a weak reference, which
        // switchToContentTab later reads.
        editorFragment.activityRef = new WeakReference<>(this);

        // Three separate transactions place each fragment in its container; replace keeps a
        // container from holding two copies after recreation.
        fm.beginTransaction().replace(R.id.sheet_layout, sheetFragment, "sheet_list").commit();
        fm.beginTransaction().replace(R.id.group_layout, groupFragment, "group").commit();
        fm.beginTransaction().replace(R.id.editor_layout, editorFragment, "editor").commit();

        rootFrame = findViewById(R.id.tablet_main_root);
        loadingView = findViewById(R.id.loading_view);
        landLayout = findViewById(R.id.land_layout);
        groupLayout = findViewById(R.id.group_layout);
        sheetLayout = findViewById(R.id.sheet_layout);
        editorLayout = findViewById(R.id.editor_layout);
        editorInfoView = findViewById(R.id.info_view);
        // The info view starts hidden and a shortcut intent hides it again.
        editorInfoView.setVisibility(View.GONE);

        keyboardView = findViewById(R.id.keyboard_view);
        // The keyboard bar reports its buttons to this activity through the EditorCallback methods
        // below, and starts hidden.
        keyboardView.set_delegate(this);
        keyboardView.hideKeyboard();

        // A pending import and the EventPoster task run only for a signed-in user; otherwise
        // setupContent leads to the login screen.
        if (UserAccount.getInstance().isLoggedIn()) {
            importPendingFile();
            ExecutorUtil.execute("main", new EventPoster(14));
        }

        if (insetsHandler != null) {
            insetsHandler = null;
        }
        // The handler gets its FileStore right away, because updateImeInsets writes into the
        // store.
        insetsHandler = new WindowInsetsHandler(this);
        insetsHandler.store = new FileStore(this);

        // The detector is fed every touch by dispatchTouchEvent.
        gestureDetector = new GestureDetector(this, gestureListener);

        // A fresh launch reads the shortcut from the intent; a recreated one restores the pending
        // shortcut saved in onSaveInstanceState, but only when signed in.
        if (savedInstanceState == null) {
            handleShortcutIntent(getIntent());
        } else if (UserAccount.getInstance().isLoggedIn()) {
            pendingNewSheet = savedInstanceState.getBoolean("pending_tablet_shortcut_new_sheet", false);
            String guid = pendingSheetGuid = savedInstanceState.getString("pending_tablet_shortcut_sheet_guid");
            // The counter advances even if neither a new sheet nor a guid was saved.
            long requestId = ++requestCounter;
            if (pendingNewSheet) applyPendingSheets();
            else if (!TextUtils.isEmpty(guid)) {
                openSheetFromShortcut(requestId, pendingSheetGuid);
            }
        }

        // Shortcuts are refreshed on every initViews call, whether or not a shortcut was handled.
        SheetShortcuts.getInstance().refreshShortcuts(this);

        mindMapStub = findViewById(R.id.mindmap_stub_view);

        // Widget actions are read from the launch intent only on a fresh launch; later ones arrive
        // through onNewIntent.
        if (savedInstanceState == null) processWidgetIntent(getIntent());
    }

    public final void handleShortcutIntent(Intent intent) {
        // Only intents that carry tablet_shortcut_action are handled; all others leave the screen
        // untouched.
        if (intent == null || !intent.getBooleanExtra("tablet_shortcut_action", false)) {
            return;
        }

        boolean newSheetRequested = intent.getBooleanExtra("tablet_new_sheet", false);
        String openSheetGuid = intent.getStringExtra("tablet_open_sheet_guid");

        // Dialog fragments are dismissed first, then the tracked dialogs and popups; each list is
        // copied and cleared before its loop, so the loop does not depend on changes made to the
        // list while dismissing.
        dismissAllDialogs(fragmentManager);
        ArrayList<WeakReference<Dialog>> dialogCopy = new ArrayList<>(dialogs);
        dialogs.clear();
        for (WeakReference<Dialog> dialog : dialogCopy) {
            Dialog d = dialog.get();
            if (d != null && d.isShowing()) {
                d.dismiss();
            }
        }
        ArrayList<WeakReference<PopupWindow>> popupCopy = new ArrayList<>(pendingDialogs);
        pendingDialogs.clear();
        for (WeakReference<PopupWindow> popup : popupCopy) {
            PopupWindow p = popup.get();
            if (p != null && p.isShowing()) {
                p.dismiss();
            }
        }
        // A locked panel means the sheet list is in edit mode; it is exited only when the fragment
        // has a view.
        if (panelLocked && sheetFragment != null && sheetFragment.isAdded()
                && sheetFragment.getView() != null) {
            sheetFragment.exitEditMode();
        }
        if (editorInfoView != null) {
            editorInfoView.setVisibility(View.GONE);
        }
        if (overflowPopup != null) {
            overflowPopup.dismiss();
            overflowPopup = null;
        }
        if (contextPopup != null) {
            contextPopup.dismiss();
            contextPopup = null;
        }
        // The mind map is closed without relayout of a read-only editor, since a sheet is about to
        // be opened or created.
        if (mindMapOpen && mindMapView != null) {
            closeMindMap(false);
        }
        // Footnote editor, slider, scroll bar and keyboard flags are reset so the opened sheet
        // starts with a plain editor.
        if (editorFragment != null && editorFragment.isAdded()) {
            TabletEditorFragment f = editorFragment;
            if (f.isAdded() && f.editor != null) {
                if (f.isFootnoteOpen()) {
                    f.closeFootnoteEditor(true, false);
                }
                wm_SliderBar slider = f.sliderBar;
                if (slider != null) slider.hide();
                View scrollBar = f.scrollBar;
                if (scrollBar != null) {
                    scrollBar.setAlpha(0f);
                    scrollBar.setVisibility(View.GONE);
                }
                f.pendingKeyboard = false;
                f.keyboardLocked = false;
                f.keyboardCollapsed = false;
                f.refreshUi();
            }
        }
        if (keyboardView != null) {
            keyboardView.hideKeyboard();
        }

        // The extras are removed so the same intent does not repeat the action when it is read
        // again.
        intent.removeExtra("tablet_shortcut_action");
        intent.removeExtra("tablet_new_sheet");
        intent.removeExtra("tablet_open_sheet_guid");

        // A new request id, cleared pending fields and a bumped switchSeq in the sheet fragment
        // all come before the new action is chosen.
        long requestId = ++requestCounter;
        pendingNewSheet = false;
        pendingSheetItem = null;
        pendingSheetGuid = null;
        selectAllPending = false;
        if (sheetFragment != null) {
            sheetFragment.switchSeq += 1L;
            sheetFragment.pendingTag = null;
            sheetFragment.pendingGuid = null;
            sheetFragment.tagLoading = false;
            sheetFragment.resetPending();
        }
        // A signed-out user gets only the shortcut bookkeeping; nothing is opened and the pending
        // fields stay cleared.
        if (!UserAccount.getInstance().isLoggedIn()) {
            SheetShortcuts.getInstance().requestShortcut(this, newSheetRequested, openSheetGuid);
            return;
        }
        // A new-sheet request wins over a guid when an intent carries both.
        if (newSheetRequested) {
            pendingNewSheet = true;
            applyPendingSheets();
        } else if (!TextUtils.isEmpty(openSheetGuid)) {
            pendingSheetGuid = openSheetGuid;
            openSheetFromShortcut(requestId, openSheetGuid);
        }
        SheetShortcuts.getInstance().requestShortcut(this, newSheetRequested, openSheetGuid);
    }

    public final void resetSelectionMode() {
        // Undoes selection mode in the group panel: drag state, selected tags, group flags and
        // buttons, then the editor's locked look.
        panelLocked = false;
        if (groupFragment != null) {
            groupFragment.resetDrag(true);
            groupFragment.selectMode = false;
            groupFragment.selectedTags.clear();
            GroupManager.getInstance().clearFlags();
            groupFragment.updateSelectionBar();
            groupFragment.setupNewSheetButton();
            groupFragment.newSheetView.setEnabled(true);
            groupFragment.editButton.setEnabled(true);
            groupFragment.adapter.notifyDataSetChanged();
        }
        if (editorFragment != null) {
            editorFragment.setLockedUi(false);
        }
    }

    /**
     * Opens a sheet named by a shortcut. Non-subscribers get a subscription alert instead, and the
     * pending guid is dropped. Subscribers get a background lookup whose result comes back through
     * ItemKey, tagged with requestId.
     */
    public final void openSheetFromShortcut(long requestId, String guid) {
        // Non-subscribers lose the pending guid here, so neither a later retry nor a saved state
        // opens the sheet.
        if (!UserAccount.getInstance().isSubscribed()) {
            pendingSheetGuid = null;
            SheetShortcuts.getInstance().refreshShortcuts(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.alert_dialog_theme);
            builder.setMessage(getString(R.string.sheet_shortcut_sub_alert));
            builder.setPositiveButton(getString(R.string.show_subscrptions),
                    new MainDialogClickListener(this, 2));
            builder.setNegativeButton(getString(R.string.cancel),
                    new DialogDismissListener(3));
            showDialog(builder.create());
            return;
        }
        SheetShortcuts shortcuts = SheetShortcuts.getInstance();
        // Code 1 of ItemKey handles the lookup result; the lookup itself runs off the main thread
        // as ActionRunnable code 14.
        ItemKey callback = new ItemKey(this, requestId, 1);
        ExecutorUtil.executeInBackground(new ActionRunnable(shortcuts, guid, callback, 14));
    }

    public final boolean saveCurrentSheet() {
        boolean saveSuccess = true;
        if (editorFragment != null && editorFragment.editor != null) {
            // An open footnote editor is closed first so its text is part of what is saved.
            if (editorFragment.isFootnoteOpen()) {
                editorFragment.closeFootnoteEditor(true, false);
            }
            wm_Editor editor = editorFragment.editor;
            Editable editableText = editor.getEditableText();
            if (editableText != null) {
                // Composing spans are removed so text the IME is still composing becomes plain
                // text before commitComposing.
                BaseInputConnection.removeComposingSpans(editableText);
            }
            // The result is commitComposing's; without an editor the method returns true and shows
            // no toast.
            saveSuccess = editor.commitComposing();
            // Sync timestamps are cleared after every commit attempt, successful or not.
            SyncScheduler.getInstance().clearSyncTimes();
        }
        if (!saveSuccess) {
            Toast.makeText(this, R.string.sheet_save_failed, Toast.LENGTH_LONG).show();
        }
        return saveSuccess;
    }

    public final void display_loading(boolean loading) {
        // Always posted to the main executor, so callers on any thread can show or hide the
        // loading view.
        ExecutorUtil.execute("main", new MainActivityTask(this, loading, 1));
    }

    @Subscribe
    public void onEvent(ExportEvent event) {
        // Events are queued even when processed at once; while stopped they wait for
        // onHistoryStart.
        pendingExportEvents.add(event);
        if (!stopped) processExportEvents();
    }

    /**
     * Every queued event is handled by its first set flag, in this order: loggedOut,
     * subscriptionChanged, deleted, bindRequired, lockPasswordSet, accountChanged. Later flags on
     * the same event are ignored.
     */
    public final void processExportEvents() {
        for (ExportEvent event : pendingExportEvents) {
            if (event.loggedOut) {
                // The event is handled by logoutAndReset, which does nothing when already signed
                // out.
                logoutAndReset();
                continue;
            }
            if (event.subscriptionChanged) {
                if (groupFragment != null) {
                    groupFragment.updateTrialHint();
                }
                if (editorFragment != null) {
                    editorFragment.refreshMuseView();
                }
                // Remind expired subscribers with locked folders at most once a day
                if (!UserAccount.getInstance().isLoggedIn() || !"expired".equals(UserAccount.getInstance().subscription)
                        || DownloadState.getInstance().expiredAlertTime != 0.0F
                        && (System.currentTimeMillis() - DownloadState.getInstance().expiredAlertTime) / 1000L < 86400L
                        || !GroupManager.getInstance().hasLockedItems()) {
                    continue;
                }
                // The time is saved before the dialog is shown, so a second event in the same
                // batch is held back by the one-day check.
                DownloadState.getInstance().expiredAlertTime = System.currentTimeMillis();
                showSubscribeDialog(getString(R.string.expired_lock_folder));
                continue;
            }
            if (event.deleted) {
                // Task code 5 of MainActivityTask2 runs on the main executor.
                ExecutorUtil.execute("main", new MainActivityTask2(this, 5));
                continue;
            }
            if (event.bindRequired) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.material_dialog);
                builder.setTitle(getString(R.string.bind_alert_title));
                builder.setMessage(getString(R.string.bind_alert_message));
                builder.setPositiveButton(getString(R.string.ok), new MainDialogClickListener(this, 4));
                builder.setNegativeButton(getString(R.string.cancel), null);
                AlertDialog dialog = builder.create();
                // DialogButtonColorizer code 17 colors the buttons when the dialog appears.
                dialog.setOnShowListener(new DialogButtonColorizer(dialog, 17));
                Window w = dialog.getWindow();
                // A dialog without a window throws here, before the background can be set.
                Objects.requireNonNull(w);
                w.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                showDialog(dialog);
                continue;
            }
            if (event.lockPasswordSet) {
                // Nothing happens unless a folder was waiting to be locked; the folder is locked
                // only when a password is now stored and the folder still exists.
                if (!TextUtils.isEmpty(pendingLockGuid)) {
                    if (!TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5())) {
                        Group group = GroupManager.getInstance().findItem(pendingLockGuid);
                        if (group != null) {
                            ArrayList<Group> groups = new ArrayList<>();
                            groups.add(group);
                            lockGroups(groups);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                            builder.setMessage(getString(R.string.set_lock_password_succ));
                            builder.setPositiveButton(getString(R.string.ok), new DialogDismissListener(0));
                            AlertDialog dialog = builder.create();
                            dialog.setOnShowListener(new DialogButtonColorizer(dialog, 7));
                            Window w = dialog.getWindow();
                            Objects.requireNonNull(w);
                            w.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                            showDialog(dialog);
                        }
                    }
                    // The waiting guid is cleared whether or not the lock happened, so a later
                    // event cannot lock it.
                    pendingLockGuid = null;
                }
                continue;
            }
            if (event.accountChanged) {
                if (editorFragment != null) {
                    editorFragment.refreshMuseView();
                }
            }
        }
        // All events are dropped after one pass, including those that matched no flag.
        pendingExportEvents.clear();
    }

    @Subscribe
    public void onEvent(GroupEvent event) {
        pendingGroupEvents.add(event);
        if (!stopped) applyGroupEvents();
    }

    public final void applyGroupEvents() {
        for (GroupEvent event : pendingGroupEvents) {
            // Each event's map is passed to the group panel as it is.
            HashMap tagMap = event.data;
            if (groupFragment != null) {
                groupFragment.onDataChanged(tagMap);
            }
            // The sheet list is not refreshed while it is in edit mode.
            if (sheetFragment != null && !sheetFragment.editing) {
                SheetListAdapter adapter = sheetFragment.adapter;
                if (adapter != null) adapter.refresh();
            }
            // Every group event marks the sheets as changed and retries the pending shortcut work,
            // which may now find its group.
            sheetsChanged = true;
            applyPendingSheets();
        }
        pendingGroupEvents.clear();
    }

    @Subscribe
    public void onEvent(Event event) {
        pendingFolderEvents.add(event);
        if (!stopped) applyFolderToggles();
    }

    public final void applyFolderToggles() {
        for (Event event : pendingFolderEvents) {
            // DownloadState.notified holds whether the sync state is shown; row 1 of the group
            // list is redrawn only when that flag flips, so repeated start or finish events cost
            // nothing.
            if (event.syncStarted) {
                if (!DownloadState.getInstance().notified) {
                    DownloadState.getInstance().notified = true;
                    if (groupFragment != null) {
                        groupFragment.adapter.notifyItemChanged(1);
                    }
                }
            } else if (event.syncFinished && DownloadState.getInstance().notified) {
                DownloadState.getInstance().notified = false;
                if (groupFragment != null) {
                    groupFragment.adapter.notifyItemChanged(1);
                }
            }
        }
        pendingFolderEvents.clear();
    }

    @Subscribe
    public void onEvent(RefreshEvent event) {
        pendingRefreshEvents.add(event);
        if (!stopped) applyRefreshEvents();
    }

    public final void applyRefreshEvents() {
        for (RefreshEvent event : pendingRefreshEvents) {
            // Example: a queue of unchanged, changed, changed redraws row 1 once; the break ends
            // the loop at the first changed event, and selection mode suppresses the redraw.
            if (!event.changed) continue;
            if (groupFragment != null && !groupFragment.selectMode) {
                groupFragment.adapter.notifyItemChanged(1);
            }
            break;
        }
        pendingRefreshEvents.clear();
    }

    @Subscribe
    public void onEvent(ConfigEvent event) {
        pendingConfigEvents.add(event);
        // Config events are applied at once, even while stopped.
        applyConfigEvents();
    }

    public final void applyConfigEvents() {
        // Only the first queued event is looked at
        for (ConfigEvent event : pendingConfigEvents) {
            if (event.launchFolderChanged && sheetFragment != null) sheetFragment.reloadSheets();
            break;
        }
        pendingConfigEvents.clear();
    }

    @Subscribe
    public void onEvent(ToggleEvent event) {
        pendingToggleEvents.add(event);
        // Toggle events are applied at once, even while stopped.
        applyToggleEvents();
    }

    public final void applyToggleEvents() {
        // Only the first queued event is looked at
        for (ToggleEvent event : pendingToggleEvents) {
            // closeMindMap is called with true, so a read-only editor is laid out again.
            if (event.enabled && mindMapView != null) closeMindMap(true);
            break;
        }
        pendingToggleEvents.clear();
    }

    public final void applyPendingSheets() {
        GroupFragment groupFragment = this.groupFragment;
        // Does nothing until a group event has set sheetsChanged; each branch below clears its
        // pending flag only on success, so a failed attempt is retried on the next group event.
        if (groupFragment != null && sheetsChanged) {
            if (selectAllPending) {
                Group group = GroupManager.getInstance().findItem("all");
                // The all group is selected only when it exists and the group panel is attached
                // and ready.
                if (groupFragment.isAdded() && group != null && groupFragment.isActivityReady()) {
                    GroupManager.getInstance().collapseOpened();
                    group.setSelected(true);
                    groupFragment.adapter.notifyDataSetChanged();
                    DownloadState.getInstance().currentGroup = "all";
                    ((wm_Tablet_MainActivity) groupFragment.requireActivity()).showGroupSheets("all");
                    selectAllPending = false;
                }
            }
            if (pendingNewSheet) {
                // New sheets go into group 0; switchToQuery returns whether the list switched, and
                // only then is the flag cleared.
                Group group = GroupManager.getInstance().findItem("0");
                boolean created;
                if (groupFragment.isAdded() && group != null && groupFragment.isActivityReady()) {
                    SheetFragment sheets = ((wm_Tablet_MainActivity) groupFragment.requireActivity()).sheetFragment;
                    if (sheets != null) {
                        created = sheets.switchToQuery(1, "0", null);
                    } else {
                        created = false;
                    }
                    if (created) {
                        groupFragment.adapter.notifyDataSetChanged();
                    }
                } else {
                    created = false;
                }
                if (created) {
                    pendingNewSheet = false;
                }
            }
            SheetItem item = pendingSheetItem;
            // A pending sheet is cleared with its guid once showGroupWithTitle reports that its
            // group and sheet are shown.
            if (item != null && this.groupFragment.showGroupWithTitle(item.guid, item.groupGuid)) {
                pendingSheetItem = null;
                pendingSheetGuid = null;
            }
        }
    }

    @Override
    public final boolean isAutoCapitalizing() {
        TabletEditorFragment f = editorFragment;
        // True only outside the footnote editor and with the cursor in an unordered list.
        return f != null && !f.isFootnoteOpen() && f.editor.isCursorInUnorderedList();
    }

    @Override
    public final boolean isInputActive() {
        if (editorFragment != null) {
            // True when the footnote editor is open or the main editor's selection is blank.
            return editorFragment.isFootnoteOpen() || editorFragment.editor.isSelectionBlank();
        }
        return false;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining focus, the editor lays itself out again if it has a pending layout, except
        // while the mind map covers it.
        if (hasFocus && editorFragment != null && !mindMapOpen) editorFragment.relayoutIfPending();
    }

    public final void openSubscribePage() {
        // Opened with request code 0, so onActivityResult ignores its result.
        startScreen(this, wm_Tablet_SettingsSubscribeActivity.class, 0);
    }

    public final void logoutAndReset() {
        // Nothing happens when already signed out, so repeated logout events are harmless.
        if (!UserAccount.getInstance().isLoggedIn()) return;
        // The token is read before the local logout and then sent with the server logout call.
        String token = UserAccount.getInstance().getToken();
        UserAccount.getInstance().logout();
        ApiClient client = ApiClient.getInstance();
        client.logout(token, new b(26));
        // MainActivityTask2 code 0 runs on the main executor after the logout is sent.
        ExecutorUtil.execute("main", new MainActivityTask2(this, 0));
    }

    public final void showSubscribeDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.sub_now),
                new MainDialogClickListener(this, 0));
        builder.setNegativeButton(getString(R.string.sub_not_now),
                new DialogDismissListener(1));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorizer(dialog, 8));
        Window w = dialog.getWindow();
        Objects.requireNonNull(w);
        w.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        showDialog(dialog);
    }

    @Override
    public final void onBackPressed() {
        // Back closes an open mind map first and reopens the editor; only otherwise does the
        // default back handling run.
        if (mindMapStub != null && mindMapOpen) {
            closeMindMap(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void copyText(String word) {
        if (editorFragment != null) {
            CallbackResult left = new CallbackResult();
            CallbackResult right = new CallbackResult();
            wm_Editor editor = editorFragment.getActiveEditor();
            // Whitespace is trimmed from both ends by code point, so a surrogate pair is never
            // split; example: "  cat\n" gives start 2 and end 5, so "cat" is searched.
            int start = 0;
            int end = word.length();
            while (start < end) {
                int codePoint = word.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) break;
                start += Character.charCount(codePoint);
            }
            while (end > start) {
                int codePoint = Character.codePointBefore(word, end);
                if (!Character.isWhitespace(codePoint)) break;
                end -= Character.charCount(codePoint);
            }
            // selectMatch fills left and right, and they enable or disable the keyboard bar's two
            // search arrows.
            editor.selectMatch(word.substring(start, end), false, left, right);
            // requireActivity throws on a detached fragment, hence the isAdded check.
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchLeftButton.setEnabled(left.value);
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchRightButton.setEnabled(right.value);
            }
        }
    }

    @Override
    public final void insertText2(String word) {
        if (editorFragment != null) {
            CallbackResult left = new CallbackResult();
            CallbackResult right = new CallbackResult();
            wm_Editor editor = editorFragment.getActiveEditor();
            // Trimmed the same way as in copyText, e.g. " a " becomes "a".
            int start = 0;
            int end = word.length();
            while (start < end) {
                int codePoint = word.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) break;
                start += Character.charCount(codePoint);
            }
            while (end > start) {
                int codePoint = Character.codePointBefore(word, end);
                if (!Character.isWhitespace(codePoint)) break;
                end -= Character.charCount(codePoint);
            }
            // When no match is found, the selection collapses to its start.
            if (!editor.selectMatch(word.substring(start, end), false, left, right)) {
                editor.setSelection(editor.get_selection_start());
            }
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchLeftButton.setEnabled(left.value);
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchRightButton.setEnabled(right.value);
            }
        }
    }

    @Override
    public final void appendText(String word) {
        if (editorFragment != null) {
            CallbackResult left = new CallbackResult();
            CallbackResult right = new CallbackResult();
            wm_Editor editor = editorFragment.getActiveEditor();
            // Trimmed as in copyText; the only difference from copyText is the true flag passed to
            // selectMatch.
            int start = 0;
            int end = word.length();
            while (start < end) {
                int codePoint = word.codePointAt(start);
                if (!Character.isWhitespace(codePoint)) break;
                start += Character.charCount(codePoint);
            }
            while (end > start) {
                int codePoint = Character.codePointBefore(word, end);
                if (!Character.isWhitespace(codePoint)) break;
                end -= Character.charCount(codePoint);
            }
            editor.selectMatch(word.substring(start, end), true, left, right);
            if (editorFragment.isAdded()) {
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchLeftButton.setEnabled(left.value);
                ((wm_Tablet_MainActivity) editorFragment.requireActivity()).keyboardView.searchRightButton.setEnabled(right.value);
            }
        }
    }

    @Override
    public final void onItemTap(String word) {
        if (editorFragment != null) {
            if (editorFragment.editor != null) {
                // This forwarder and the five below do nothing when the editor fragment or its
                // editor is missing; length and location are not passed on.
                editorFragment.editor.insertMarkdown(word, false);
            }
        }
    }

    @Override
    public final void insertChild(String style, String key, int pos, int length, boolean specs) {
        if (editorFragment != null) {
            if (editorFragment.editor != null) {
                editorFragment.editor.applyBlockStyle(pos, style, key, specs);
            }
        }
    }

    @Override
    public final void removeBlockStyle(int pos, int length, String header) {
        if (editorFragment != null) {
            if (editorFragment.editor != null) {
                editorFragment.editor.removeBlockStyle(pos, header);
            }
        }
    }

    @Override
    public final void onConnectorUpdated(int action, String word, String table_id, int location) {
        if (editorFragment != null) {
            if (editorFragment.editor != null) {
                editorFragment.editor.replaceSpanText(action, word, table_id);
            }
        }
    }

    @Override
    public final void onStickyTap(String word) {
        if (editorFragment != null) {
            if (editorFragment.editor != null) {
                editorFragment.editor.removeSpanByKey(word);
            }
        }
    }

    @Override
    public final boolean isAutoCorrecting() {
        // While a mind map node is being edited its editor answers; otherwise the active editor of
        // the editor fragment does.
        if (mindMapView != null && mindMapView.isEditing()) {
            StyledEditText editor = mindMapView.editor;
            return editor != null && editor.hasTextAfterCursor();
        }
        if (editorFragment != null) {
            return editorFragment.getActiveEditor().hasTextAfterCursor();
        }
        return false;
    }

    @Override
    public final boolean canDeleteBackward() {
        TabletEditorFragment f = editorFragment;
        // True only outside the footnote editor and with the selection in an unordered list.
        return f != null && !f.isFootnoteOpen() && f.editor.isInUnorderedList();
    }

    /**
     * Walks the fragment tree: dialog fragments are dismissed with state loss allowed, so this
     * works after state is saved, and other attached fragments are searched through their child
     * managers.
     */
    public static void dismissAllDialogs(FragmentManager manager) {
        if (manager == null) return;
        // The list is copied because each dismissal changes the manager's fragment list.
        for (Fragment fragment : new ArrayList<>(manager.getFragments())) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            } else if (fragment != null && fragment.isAdded()) {
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }
    }

    public final void openLogin() {
        // DownloadState.loginShown keeps a second login screen from opening; this method never
        // clears it.
        if (DownloadState.getInstance().loginShown) return;
        DownloadState.getInstance().loginShown = true;
        Bundle bundle = new Bundle();
        bundle.putBoolean("delete_account", deleteAccount);
        startScreenWithBundle(this, wm_LoginActivity.class, bundle, REQ_LOGIN);
    }

    @Override
    public final void expandSelection() {
        TabletEditorFragment f = editorFragment;
        // Read-only mode and an open footnote editor make this a no-op; list items are indented
        // only when the editor is editable and in an unordered list.
        if (f == null || f.readonlyMode || f.isFootnoteOpen()) {
            return;
        }
        wm_Editor editor = f.editor;
        if (editor.isEditable() && editor.isInUnorderedList()) {
            editor.indentListItems();
        }
    }

    @Override
    public final void continueList() {
        TabletEditorFragment f = editorFragment;
        // Same guard as expandSelection; the unordered list toggle is given false.
        if (f == null || f.readonlyMode || f.isFootnoteOpen()) {
            return;
        }
        wm_Editor editor = f.editor;
        if (editor.isEditable() && editor.isCursorInUnorderedList()) {
            editor.toggleUnorderedList(false);
        }
    }

    @Override
    public final void insertTable() {
        TabletEditorFragment f = editorFragment;
        if (f == null || f.readonlyMode || f.isFootnoteOpen()) return;
        // The keyboard is hidden and the UI refreshed before replaceTextAt is called with position
        // -1 and an empty string.
        f.pendingKeyboard = false;
        if (f.isAdded()) ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
        f.refreshUi();
        f.replaceTextAt(-1, "");
    }

    @Override
    public final boolean isComposing() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.getActiveEditor();
            // True when the editor is editable and the undo manager's head node has a previous
            // node.
            if (editor.isEditable() && ((HistoryNode) editor.undoManager.head).previous != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isEditable() {
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.getActiveEditor();
            // True when the editor is editable and the head node has a next node.
            if (editor.isEditable() && ((HistoryNode) editor.undoManager.head).next != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void clearFormatting() {
        // Runs replayHistory on the active editor, and only outside read-only mode.
        if (editorFragment != null && !editorFragment.readonlyMode) {
            wm_Editor editor = editorFragment.getActiveEditor();
            editor.replayHistory();
        }
    }

    @Override
    public final void redo() {
        // Runs replayHistory on the main editor whether or not the fragment is read-only.
        if (editorFragment != null) {
            wm_Editor editor = editorFragment.editor;
            if (editor != null) {
                editor.replayHistory();
            }
        }
    }

    @Override
    public final void addFootnote() {
        // Nothing happens in read-only mode or when a footnote is already open.
        if (editorFragment != null && !editorFragment.readonlyMode
                && !editorFragment.isFootnoteOpen()) {
            if (UserAccount.getInstance().isSubscribed()) {
                // Subscribers get the keyboard hidden, a UI refresh and then deleteSelection;
                // others only see a status message.
                editorFragment.pendingKeyboard = false;
                if (editorFragment.isAdded()) {
                    ((wm_Tablet_MainActivity) editorFragment.requireActivity()).hideKeyboardNow();
                }
                editorFragment.refreshUi();
                editorFragment.editor.deleteSelection();
                return;
            }
            editorFragment.setStatus(editorFragment.getString(R.string.footnote_sub_alert));
        }
    }

    @Override
    public final void focusActiveEditor() {
        if (editorFragment != null && !editorFragment.readonlyMode) {
            // The keyboard lock is lifted, then focus is requested now and again after a delay.
            editorFragment.keyboardLocked = false;
            View editor = editorFragment.getActiveEditor();
            editor.requestFocus();
            editorFragment.focusViewDelayed(editor);
        }
    }

    @Override
    public final void onEditStarted() {
        // A mind map node is being edited: the keyboard bar's buttons now follow its editor.
        refreshView();
    }

    @Override
    public final void onPortrait() {
        // Reapplies the current panel mode so widths are recomputed from the new screen width,
        // then relays out the editor and commits any open mind map edit; onLandscape does the
        // same.
        if (panelMode == PANEL_NONE) {
            layoutEditorOnly();
        } else if (panelMode == PANEL_SHEET_AND_EDITOR) {
            layoutSheetAndEditor();
        } else {
            layoutAllPanels();
        }
        if (editorFragment != null) {
            int editorWidth = scrollPadding;
            ExecutorUtil.execute("main", new EditorLayoutTask(editorFragment, editorWidth, 0));
        }
        if (mindMapView != null && mindMapView.editor != null) {
            mindMapView.commitEdit();
        }
    }

    @Override
    public final void onLandscape() {
        if (panelMode == PANEL_NONE) {
            layoutEditorOnly();
        } else if (panelMode == PANEL_SHEET_AND_EDITOR) {
            layoutSheetAndEditor();
        } else {
            layoutAllPanels();
        }
        if (editorFragment != null) {
            int editorWidth = scrollPadding;
            ExecutorUtil.execute("main", new EditorLayoutTask(editorFragment, editorWidth, 0));
        }
        if (mindMapView != null && mindMapView.editor != null) {
            mindMapView.commitEdit();
        }
    }

    public GestureDetector gestureDetector;

    /**
     * Constructed with code 3 and this activity during construction, before gestureDetector
     * exists.
     */
    public final EditorGestureListener gestureListener = new EditorGestureListener(3, this);

    /**
     * Found in initViews; closeMindMap hides it.
     */
    public ViewStub mindMapStub;

    public wm_MindMapView mindMapView;

    /**
     * True while the mind map covers the editor; back, focus changes and shortcut intents check
     * it.
     */
    public boolean mindMapOpen = false;

    /**
     * The layout shown in the mind map; 0 after a close, so any later selection is applied.
     */
    public int mindMapLayout;

    /**
     * Both popups are dismissed and set to null before a new one would replace them.
     */
    public StylePopup overflowPopup;

    public AiPopup contextPopup;

    @Override
    public final void onNodeSelected(Connector connector) {
        // The add buttons appear only when a node is selected and the editor is not read-only;
        // with no editor fragment they are shown.
        if (connector != null && (editorFragment == null || !editorFragment.readonlyMode)) {
            // Visibility is changed only when it differs from the wanted state.
            if (addChildButton.getVisibility() == View.GONE) {
                addChildButton.setVisibility(View.VISIBLE);
            }
            if (addSiblingButton.getVisibility() == View.GONE) {
                addSiblingButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (addChildButton.getVisibility() == View.VISIBLE) {
                addChildButton.setVisibility(View.GONE);
            }
            if (addSiblingButton.getVisibility() == View.VISIBLE) {
                addSiblingButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Assumes the mind map has been inflated. mindMapLayout is reset to 0, so the next
     * onMindMapStyleSelected call always applies.
     */
    public final void closeMindMap(boolean reopen_editor) {
        // The view is released before it is hidden; mindMapView must already exist.
        mindMapView.release();
        mindMapStub.setVisibility(View.GONE);
        mindMapOpen = false;
        mindMapLayout = 0;
        if (editorFragment != null) {
            View editor = editorFragment.editor;
            if (editor != null) {
                // The main editor is enabled again before the editor pane is laid out.
                editor.setEnabled(true);
            }
            int editorWidth = scrollPadding;
            ExecutorUtil.execute("main", new EditorLayoutTask(editorFragment, editorWidth, 0));
            // Only a read-only editor is asked to relayout, and only when reopen_editor is true.
            if (reopen_editor && editorFragment.readonlyMode) {
                editorFragment.relayoutIfPending();
            }
        }
    }

    @Override
    public final void onToolSelected(int action) {
        // Any tool choice dismisses the AI popup, even one that then does nothing.
        if (contextPopup != null) {
            contextPopup.dismiss();
            contextPopup = null;
        }
        if (action == 0) {
            if (mindMapView != null) {
                mindMapView.dismissActionMode();
                // checkAiAccess may open a privacy or phone screen, in which case the action stops
                // here.
                if (!checkAiAccess("extend_node", false)) return;
                Connector selected = mindMapView.selectedNode;
                String title = mindMapView.getTitle();
                int index = mindMapView.getMindMapId();
                // Needs an editor fragment, a selected node, a title and an id of at least 0; the
                // title is only checked for null.
                if (editorFragment != null && selected != null && title != null && index >= 0) {
                    String id = selected.id;
                    wm_Editor editor = editorFragment.editor;
                    if (editor != null) {
                        editor.wrapAsExtNode(index, id);
                    }
                }
            }
        } else if (action == 1) {
            if (mindMapView != null) {
                mindMapView.dismissActionMode();
                if (!checkAiAccess("gen_article", false)) return;
                String title = mindMapView.getTitle();
                int index = mindMapView.getMindMapId();
                if (editorFragment != null && title != null && index >= 0) {
                    wm_Editor editor = editorFragment.editor;
                    // The result dialog is shown whether generation succeeded or failed; a missing
                    // editor counts as failure.
                    boolean ok = editor != null && editor.generateArticleAt(index);
                    String msg = ok ?
                            getString(R.string.ai_mindmap_gen_article_succ)
                            : getString(R.string.ai_mindmap_gen_article_fail);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.ok, new DialogDismissListener(7));
                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogButtonColorizer(dialog, 11));
                    Window w = dialog.getWindow();
                    Objects.requireNonNull(w);
                    w.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    showDialog(dialog);
                }
            }
        }
    }

    public final void importPendingFile() {
        Bundle extras = getIntent().getExtras();
        // Only intents marked for import are handled; the extras are left in place when the URI is
        // empty.
        if (extras == null || !extras.getBoolean("import", false)) {
            return;
        }
        String uriStr = extras.getString("uri");
        if (TextUtils.isEmpty(uriStr)) return;
        importUri = Uri.parse(uriStr);
        importType = extras.getString("type");
        // A file named .renbevio is always treated as application/renbevio, whatever type the sender
        // declared.
        if (".renbevio".equalsIgnoreCase(getFileExtension(importUri))
                && !"application/renbevio".equalsIgnoreCase(importType)) {
            importType = "application/renbevio";
        }

        // The shared file is copied into a cache file, and a failure at any step clears both
        // import fields.
        File cacheFile = FileCache.createTempFile();
        if (cacheFile == null) {
            importUri = null;
            importType = null;
            return;
        }
        // try-with-resources closes both streams on every path, including the early return below.
        try (InputStream input = getContentResolver().openInputStream(importUri);
             FileOutputStream output = new FileOutputStream(cacheFile)) {
            if (input == null) {
                cacheFile.delete();
                importUri = null;
                importType = null;
                return;
            }
            // Copies in 4 KB chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (Exception e) {
            // A partly written copy is deleted on any exception.
            cacheFile.delete();
            importUri = null;
            importType = null;
            return;
        }
        // From here on the import works on the cached copy's file URI rather than the sender's
        // URI.
        importUri = Uri.fromFile(cacheFile);
        // The extras are removed so a later initViews or onNewIntent does not import the same file
        // twice.
        getIntent().removeExtra("import");
        getIntent().removeExtra("uri");
        getIntent().removeExtra("type");
        if (importUri != null) {
            // The group selector gets the copy's URI and type; the fields are cleared once it is
            // shown.
            GroupSelectorDialogFragment.newInstance(importUri.toString(), importType, null, true)
                    .show(fragmentManager, "group_selector");
            importUri = null;
            importType = null;
        }
    }

    public final String getFileExtension(Uri uri) {
        // ext is returned when no source yields an extension or any lookup throws.
        String ext = TextUtils.isEmpty(".renbevio") ? ".bin" : ".renbevio";
        try {
            // Sources are tried in order: the display name from a content provider, the last path
            // segment, then the MIME type.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                try (Cursor cursor = getContentResolver().query(
                        uri, new String[]{"_display_name"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        if (!TextUtils.isEmpty(name)) {
                            int dot = name.lastIndexOf('.');
                            // The dot must exist and not be the last character: "Notes.Final.MD"
                            // gives ".md", while "file." yields nothing and the next source is
                            // tried.
                            if (dot >= 0 && dot < name.length() - 1) {
                                return name.substring(dot).toLowerCase(Locale.US);
                            }
                        }
                    }
                }
            }
            String path = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(path)) {
                // Only the part after the last slash is kept, if one remains.
                int slash = path.lastIndexOf('/');
                String name = slash >= 0 && slash < path.length() - 1
                        ? path.substring(slash + 1)
                        : path;
                int dot = name.lastIndexOf('.');
                if (dot >= 0 && dot < name.length() - 1) {
                    return name.substring(dot).toLowerCase(Locale.US);
                }
            }
            // Markdown, plain text and the app's own type are mapped directly; other types go to
            // the platform's MIME map.
            String type = getContentResolver().getType(uri);
            if (!TextUtils.isEmpty(type)) {
                if ("text/markdown".equalsIgnoreCase(type) || "text/x-markdown".equalsIgnoreCase(type)) {
                    return ".md";
                }
                if ("text/plain".equalsIgnoreCase(type)) {
                    return ".txt";
                }
                if ("application/renbevio".equalsIgnoreCase(type)) {
                    return ".renbevio";
                }
                String subtype = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                if (!TextUtils.isEmpty(subtype)) {
                    return "." + subtype.toLowerCase(Locale.US);
                }
            }
        } catch (Exception ignored) {
        }
        return ext;
    }

    @Override
    public final void onEditorSaveInput(String original, String converted, String span_id) {
        if (editorFragment != null) {
            editorFragment.insertLinkInEditor(original, converted, span_id);
        }
    }

    @Override
    public final void refreshView() {
        // The keyboard bar rereads its undo button state, which now follows whichever editor is
        // active.
        keyboardView.updateUndoButtons();
    }

    public final void hideKeyboardNow() {
        keyboardView.hideKeyboard();
    }

    public final void updateImeInsets() {
        WindowInsetsHandler handler = insetsHandler;
        wm_Tablet_MainActivity activity = handler.activity;
        // A hardware keyboard is detected from the configuration and passed to the store with the
        // inset.
        boolean hardKeyboard = activity.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
        // No insets are available before the decor view is attached, and then nothing is stored.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (insets != null) {
            int bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // A visible IME with a zero bottom inset is reported as 5, so the store never sees 0
            // while the IME shows.
            if (insets.isVisible(WindowInsetsCompat.Type.ime()) && bottom == 0) {
                bottom = 5;
            }
            FileStore store = handler.store;
            if (store != null) {
                // Negative insets are clamped to 0.
                store.update(Math.max(0, bottom), hardKeyboard);
            }
        }
    }

    public final void computePanelWidths() {
        // Example with a screen width of 2000: all three panes give 0.25, 0.3 and 0.45 and a
        // padding of 900; sheet and editor give 0, 0.3 and 0.7, i.e. 1400; editor only gives 0, 0
        // and 1, i.e. 2000.
        if (panelMode == PANEL_NONE) {
            leftPercent = 0f;
            middlePercent = 0f;
        } else if (panelMode == PANEL_SHEET_AND_EDITOR) {
            leftPercent = 0f;
            middlePercent = GROUP_PANEL_WIDTH / wm_Application.getScreenWidth();
        } else if (panelMode == PANEL_ALL_THREE) {
            leftPercent = LEFT_PANEL_WIDTH / wm_Application.getScreenWidth();
            middlePercent = GROUP_PANEL_WIDTH / wm_Application.getScreenWidth();
        }
        rightPercent = 1f - middlePercent - leftPercent;
        scrollPadding = (int) (rightPercent * wm_Application.getScreenWidth());
    }

    public final void layoutAllPanels() {
        computePanelWidths();
        // Enabling CHANGING makes the container animate the width change that the percent updates
        // cause.
        landLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // Each pane's width is a fraction of the parent set through matchConstraintPercentWidth,
        // and requestLayout applies it.
        ConstraintLayout.LayoutParams lp =
                (ConstraintLayout.LayoutParams) groupLayout.getLayoutParams();
        lp.matchConstraintPercentWidth = leftPercent;
        groupLayout.requestLayout();

        ConstraintLayout.LayoutParams msp =
                (ConstraintLayout.LayoutParams) sheetLayout.getLayoutParams();
        msp.matchConstraintPercentWidth = middlePercent;
        sheetLayout.requestLayout();

        ConstraintLayout.LayoutParams ep =
                (ConstraintLayout.LayoutParams) editorLayout.getLayoutParams();
        ep.matchConstraintPercentWidth = rightPercent;
        editorLayout.requestLayout();
    }

    public final void layoutSheetAndEditor() {
        computePanelWidths();
        landLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ConstraintLayout.LayoutParams lp =
                (ConstraintLayout.LayoutParams) groupLayout.getLayoutParams();
        // The group pane is set to 0 directly, the same value computePanelWidths gives in this
        // mode.
        lp.matchConstraintPercentWidth = 0f;
        groupLayout.requestLayout();

        ConstraintLayout.LayoutParams msp =
                (ConstraintLayout.LayoutParams) sheetLayout.getLayoutParams();
        msp.matchConstraintPercentWidth = middlePercent;
        sheetLayout.requestLayout();

        ConstraintLayout.LayoutParams ep =
                (ConstraintLayout.LayoutParams) editorLayout.getLayoutParams();
        ep.matchConstraintPercentWidth = rightPercent;
        editorLayout.requestLayout();
    }

    public final void layoutEditorOnly() {
        computePanelWidths();
        landLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ConstraintLayout.LayoutParams lp =
                (ConstraintLayout.LayoutParams) groupLayout.getLayoutParams();
        // Fixed widths of 0, 0 and 1, so the editor fills the screen while the fields still hold
        // computed values.
        lp.matchConstraintPercentWidth = 0f;
        groupLayout.requestLayout();

        ConstraintLayout.LayoutParams msp =
                (ConstraintLayout.LayoutParams) sheetLayout.getLayoutParams();
        msp.matchConstraintPercentWidth = 0f;
        sheetLayout.requestLayout();

        ConstraintLayout.LayoutParams ep =
                (ConstraintLayout.LayoutParams) editorLayout.getLayoutParams();
        ep.matchConstraintPercentWidth = 1f;
        editorLayout.requestLayout();
    }

    public final void setPanelMode(int mode) {
        // A request for the current mode, or any request while the panel is locked, does nothing.
        if (panelMode == mode || panelLocked) return;
        panelMode = mode;
        if (mode == PANEL_NONE) {
            layoutEditorOnly();
        } else if (mode == PANEL_SHEET_AND_EDITOR) {
            layoutSheetAndEditor();
        } else if (mode == PANEL_ALL_THREE) {
            layoutAllPanels();
        }
        SheetFragment sf = sheetFragment;
        if (sf != null) {
            // The sheet list keeps its own copy of the mode; leaving mode 1, where it was hidden,
            // refreshes its rows and scrolls to the current sheet.
            int newMode = panelMode;
            int prev = sf.mode;
            sf.mode = newMode;
            sf.updateSettingsMenu();
            if (prev == 1 && newMode != 1) {
                SheetListAdapter a = sf.adapter;
                if (a != null) {
                    a.refresh();
                    sf.scrollToCurrent();
                }
            }
        }
        TabletEditorFragment ef = editorFragment;
        if (ef != null) {
            // The collapse icon shows in editor-only mode and the expand icon otherwise, on both
            // the editor and its muse view.
            int iconRes = panelMode == PANEL_NONE ? R.mipmap.wm_tablet_collapse : R.mipmap.wm_tablet_expand;
            ef.fullButton.setImageResource(iconRes);
            wm_Tablet_EditorMuseView mv = ef.museView;
            if (mv != null) mv.fullButton.setImageResource(iconRes);
            int editorWidth = scrollPadding;
            ExecutorUtil.execute("main", new EditorLayoutTask(editorFragment, editorWidth, 0));
        }
    }

    /**
     * The editor's full-screen button: the editor alone, or back to all three panels.
     */
    public final void toggleFullScreen() {
        setPanelMode(panelMode == PANEL_NONE ? PANEL_ALL_THREE : PANEL_NONE);
    }

    /**
     * The sheet list's sidebar button shows or hides the group panel.
     */
    public final void toggleSidebar() {
        // From editor-only mode this also returns to all three panes.
        setPanelMode(panelMode == PANEL_ALL_THREE ? PANEL_SHEET_AND_EDITOR : PANEL_ALL_THREE);
    }

    /**
     * True once the sheet list and the editor are attached with their views, so the group panel
     * can open groups and sheets in them.
     */
    public final boolean isReady() {
        return sheetFragment != null && sheetFragment.isAdded() && sheetFragment.getView() != null
                && editorFragment != null && editorFragment.isAdded() && editorFragment.getView() != null;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch before normal dispatch, and its result is ignored, so
        // gestures never consume an event.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Widths in the same units as getScreenWidth, used by computePanelWidths.
     */
    private static final float LEFT_PANEL_WIDTH = 500f;

    private static final float GROUP_PANEL_WIDTH = 600f;

    @Override
    public final void onStart() {
        super.onStart();
        // After group changes the group panel reselects a group: the current one, else the stored
        // selection, else all.
        if (sheetsChanged && (groupFragment != null) && (groupFragment.adapter != null)
                && groupFragment.isActivityReady()) {
            Group g = GroupFragment.findGroup(DownloadState.getInstance().currentGroup);
            if (g == null) g = GroupFragment.findGroup(GroupManager.getInstance().getSelectedId());
            if (g == null) g = GroupFragment.findGroup("all");
            if (g != null) {
                GroupManager.getInstance().collapseOpened();
                g.setSelected(true);
                groupFragment.adapter.notifyDataSetChanged();
                groupFragment.selectGroup(g.getGuid());
            }
        }
        if (!started) {
            started = true;
            // The client is built for its construction only; the instance is not kept.
            new ApiClient(false);
        }
    }

    public final void openSheetOnShow(boolean wait) {
        // Nothing is scheduled while the editor's layout is suspended.
        if (editorFragment != null && editorFragment.layoutSuspended) return;
        // When waiting, the group pane is hidden first to give the sheet list and editor more
        // room.
        if (wait && panelMode == PANEL_ALL_THREE) setPanelMode(PANEL_SHEET_AND_EDITOR);
        // MainActivityTask code 0 runs after 200 ms on the UI handler.
        UiHandler.postDelayed(new MainActivityTask(this, wait, 0), 200L);
    }

    public final void resetSheetsAndEditor(boolean clear_sequence_id) {
        if (groupFragment != null) {
            groupFragment.adapter.notifyDataSetChanged();
        }

        if (sheetFragment != null) {
            // Load and refresh counters are advanced and the store emptied, so the sheet list
            // starts from nothing.
            sheetFragment.loadToken += 1L;
            sheetFragment.refreshSeq += 1L;
            sheetFragment.loading = false;
            sheetFragment.hideLoading();
            sheetFragment.savedQuery = null;
            sheetFragment.savedSheet = null;
            SheetStore.getInstance().sheets.clear();
            sheetFragment.currentQuery = null;
            sheetFragment.adapter.refresh();
        }
        TabletEditorFragment f = editorFragment;
        if (f != null) {
            // The flag chooses between clearing the editor text and setting a null page.
            if (clear_sequence_id) f.editor.clearText();
            else f.editor.setPage(null);
            f.sheetGuid = null;
            f.noDataView.setVisibility(View.GONE);
            // The editor shows its loading view, is disabled and forgets the current sheet until a
            // new one loads.
            f.loadingView.setVisibility(View.VISIBLE);
            f.editor.setEnabled(false);
            f.museView.setVisibility(View.GONE);
            DownloadState.getInstance().setCurrentSheet(null, null);
        }
    }

    public final void processWidgetIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        int mode;
        // Widget actions map to modes 1, 2 and 3; any other action is ignored.
        if ("tablet_renbevio.widget.new_sheet_text".equals(action)) {
            mode = 1;
        } else if ("tablet_renbevio.widget.new_sheet_ask_ai".equals(action)) {
            mode = 2;
        } else if ("tablet_renbevio.widget.new_sheet_brainstorm".equals(action)) {
            mode = 3;
        } else {
            return;
        }
        // With AI disabled, modes 2 and 3 fall back to 1; e.g. a brainstorm widget then creates a
        // plain text sheet.
        if (DownloadState.getInstance().isAiDisabled() && mode > 1) mode = 1;
        // A signed-out user is sent to login, and the widget request is not kept for after login.
        if (!UserAccount.getInstance().isLoggedIn()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("delete_account", deleteAccount);
            startScreenWithBundle(this, wm_LoginActivity.class, bundle, REQ_LOGIN);
            return;
        }
        // The sheet is created by ThreadedSheetTask on a named executor.
        ExecutorUtil.execute("tablet_widget.new.sheet", new ThreadedSheetTask(this, mode, 1));
    }

    public final boolean checkAiAccess(String reason, boolean is_new_sheet) {
        // The privacy screen comes before the phone check; either launch returns false, and
        // callers must stop their action.
        if (!UserAccount.getInstance().aiPrivacyShown) {
            ExecutorUtil.execute("main", new AiActivityLauncher(this, reason, is_new_sheet, 1));
            return false;
        }
        if (!UserAccount.getInstance().hasMobile()) {
            ExecutorUtil.execute("main", new AiActivityLauncher(this, reason, is_new_sheet, 0));
            return false;
        }
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored for every request code.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_SETTINGS) {
            if (data.getBooleanExtra("logout", false)) logoutAndReset();
        } else if (requestCode == REQ_LOGIN) {
            if (data.getBooleanExtra("login_succ", false)) {
                // After a login the muse view is refreshed, groups are reloaded, attachment
                // deletion is scheduled and both sync timestamps are zeroed.
                if (editorFragment != null) editorFragment.refreshMuseView();
                GroupManager.getInstance().notifyChanged(new MainActivityCallback(this, 3));
                SyncScheduler.getInstance().scheduleAttachmentDeletion();
                SyncScheduler.getInstance().profileSyncTime = 0L;
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
            }
        } else if (requestCode == REQ_AI_DRAFT || requestCode == REQ_AI_CHAT) {
            Bundle b = data.getExtras();
            if (b == null) return;
            String type = b.getString("ai_running_type");
            boolean muse = b.getBoolean("muse");
            // Results from the muse view are left alone, as are all results while a footnote is
            // open.
            if (muse) return;
            TabletEditorFragment f = editorFragment;
            if (f == null || f.isFootnoteOpen()) return;
            // Chat and brainstorm results insert the keyboard's saved input as an AI tag. Other
            // types run that AI action on the selection.
            if ("chat".equals(type) || "brainstorm".equals(type)) {
                if (f.isAdded()) {
                    String text = ((wm_Tablet_MainActivity) f.requireActivity()).keyboardView.get_ai_saving_input_text();
                    f.insertLinkInEditor(text, type, null);
                }
            } else {
                f.editor.wrapSelection(type);
            }
        } else if (requestCode == REQ_AI_TABLE) {
            Bundle b = data.getExtras();
            if (b == null) return;
            b.getString("table_id");
            // The paragraph position and table text decide where insertOrReplaceTable writes.
            int pos = b.getInt("para_location");
            String text = b.getString("table_text");
            TabletEditorFragment f = editorFragment;
            if (f == null) return;
            wm_Editor ed = f.editor;
            if (ed == null) return;
            ed.insertOrReplaceTable(pos, text);
        }
    }

    public final boolean needsStoragePermission() {
        // Storage permission is needed only below Android 11 and only when WRITE_EXTERNAL_STORAGE
        // is not yet granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && ContextCompat.checkSelfPermission(
                        this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED;
    }

    public final void exportSheets(int mode) {
        ArrayList<String> pending = pendingSheets;
        // Nothing is staged, so no loading view is shown.
        if (pending == null || pending.isEmpty()) return;
        display_loading(true);
        // A copy is used so a later export call cannot change this one's list.
        final ArrayList<String> sheets = new ArrayList<>(pending);
        SheetStore sheetStore = SheetStore.getInstance();
        // The export JSON is built on the calling thread before any background work starts.
        final String staged = Database.getInstance().buildExportJson(sheets);
        String name = FileCache.sanitizeFileName(sheetStore.extractTitle(staged));
        // The file name comes from the sanitized title, or a default name when that is empty.
        final String finalName = TextUtils.isEmpty(name) ? DisplayUtils.getDefaultName() : name;
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Mode 5 writes a .renbevio file into the public Documents folder on a background task. It
        // creates the folder if missing, and the "(" ")" delimiters tell uniqueFile how to mark a
        // name that is already taken.
        if (mode == 5) {
            String filename = StringUtils.concat(finalName, ".renbevio");
            File outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (!outDir.exists()) outDir.mkdirs();
            File dst = FileCache.uniqueFile(new File(outDir, filename), "(", ")");
            ExecutorUtil.execute(null, new BackgroundTask(this, sheets, dst, finalName, 11));
            return;
        }

        // Hidden WebView used to render the export
        if (webView == null) {
            // The WebView is made once, kept invisible rather than gone so it is still laid out at
            // 800 by 100, and reused by later exports.
            webView = new WebView(this);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setVisibility(View.INVISIBLE);
            rootFrame.addView(webView, new FrameLayout.LayoutParams(800, 100));
        }
        final WebView web_view = webView;
        // The renderer registry is created on first use and shared.
        if (RendererRegistry.instance == null) {
            RendererRegistry.instance = new RendererRegistry();
        }
        RendererRegistry registry = RendererRegistry.instance;
        JsResultDispatcher result = new JsResultDispatcher(this, web_view, finalName, mode, 2);
        // ViewUpdateTask renders the staged JSON in the WebView, and JsResultDispatcher code 2
        // takes the result under the chosen name and mode.
        ExecutorUtil.execute(null, new ViewUpdateTask(registry, mode, web_view, result, staged, finalName));
    }

    public final void exportSheetsInFirstFormat(ArrayList<String> sheetGuids) {
        // An empty list does nothing; otherwise the guids replace the staged list.
        if (sheetGuids.isEmpty()) {
            return;
        }
        if (!pendingSheets.isEmpty()) pendingSheets.clear();
        pendingSheets.addAll(sheetGuids);
        // When the permission must be asked for, the export waits for the launcher's result;
        // otherwise it runs now.
        if (needsStoragePermission()) {
            pendingPermissionMode = 1;
            storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        exportSheets(1);
    }

    public final void exportSheetsInSecondFormat(ArrayList<String> sheetGuids) {
        if (sheetGuids.isEmpty()) {
            return;
        }
        if (!pendingSheets.isEmpty()) pendingSheets.clear();
        pendingSheets.addAll(sheetGuids);
        if (needsStoragePermission()) {
            pendingPermissionMode = 2;
            storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        exportSheets(2);
    }

    public final void exportSheetsInThirdFormat(ArrayList<String> sheetGuids) {
        if (sheetGuids.isEmpty()) {
            return;
        }
        if (!pendingSheets.isEmpty()) pendingSheets.clear();
        pendingSheets.addAll(sheetGuids);
        if (needsStoragePermission()) {
            pendingPermissionMode = 3;
            storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        exportSheets(3);
    }

    public final void exportSheetsInFourthFormat(ArrayList<String> sheetGuids) {
        if (sheetGuids.isEmpty()) {
            return;
        }
        if (!pendingSheets.isEmpty()) pendingSheets.clear();
        pendingSheets.addAll(sheetGuids);
        // The fourth format stores 5 here but exports with mode 4.
        if (needsStoragePermission()) {
            pendingPermissionMode = 5;
            storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        exportSheets(4);
    }

    public final void exportSheetsAsRenbevio(ArrayList<String> sheetGuids) {
        if (sheetGuids.isEmpty()) {
            return;
        }
        if (!pendingSheets.isEmpty()) pendingSheets.clear();
        pendingSheets.addAll(sheetGuids);
        if (needsStoragePermission()) {
            // The .renbevio export stores 4 here but exports with mode 5 below.
            pendingPermissionMode = 4;
            storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        exportSheets(5);
    }

    public final void showExportImageDialog(ArrayList<String> sheetGuids) {
        // An open image export dialog, found by its tag, blocks a second one.
        if (sheetGuids.isEmpty() || fragmentManager.findFragmentByTag("export_image") != null) {
            return;
        }
        ArrayList<String> guids = new ArrayList<>(sheetGuids);
        ExportImageFragment fragment = new ExportImageFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("export_sheet_guids", guids);
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, "export_image");
    }

    @Override
    public final void onToolbarAction(int format) {
        TabletEditorFragment f = editorFragment;
        if (f == null) return;
        // Read-only mode only clears the pending keyboard flag.
        if (f.readonlyMode) {
            f.pendingKeyboard = false;
            return;
        }
        f.pendingKeyboard = false;
        wm_Editor editor = f.getActiveEditor();
        // The editor is focused and the IME insets updated before the footnote check, so they
        // happen for every format.
        f.focusViewDelayed(editor);
        if (f.isAdded()) {
            ((wm_Tablet_MainActivity) f.requireActivity()).updateImeInsets();
        }
        // Inside a footnote only inline styles apply
        if (f.isFootnoteOpen() && format != 6 && format != 7 && format != 8 && format != 9
                && format != 11 && format != 12 && format != 15) {
            return;
        }
        // Format codes: 0, 1 and 201 to 204 set heading levels 1 to 6; 4 and 5 make lists; 6, 7,
        // 8, 9, 11 and 12 toggle the wrapping marker shown; 10, 13 and 14 toggle quote, code and
        // comment; 2 and unknown codes do nothing.
        switch (format) {
            case 0:
                editor.applyHeading(1);
                break;
            case 1:
                editor.applyHeading(2);
                break;
            case 3:
                if (editor.isEditable()) {
                    // Example: with the cursor in "abc|def", "---\n" is inserted before "abc", at
                    // the start of the line.
                    int lineStart = wm_Editor.findLineStart(editor.get_selection_start(), editor.content);
                    editor.getEditableText().insert(lineStart, "---\n");
                }
                break;
            case 4:
                editor.applyUnorderedList();
                break;
            case 5:
                if (editor.isEditable()) editor.applyOrderedList();
                break;
            case 6:
                if (editor.isEditable()) editor.toggleWrap("**");
                break;
            case 7:
                if (editor.isEditable()) editor.toggleWrap("*");
                break;
            case 8:
                if (editor.isEditable()) editor.toggleWrap("::");
                break;
            case 9:
                if (editor.isEditable()) editor.toggleWrap("~~");
                break;
            case 10:
                if (editor.isEditable()) editor.toggleQuote();
                break;
            case 11:
                if (editor.isEditable()) editor.toggleWrap("++");
                break;
            case 12:
                if (editor.isEditable()) editor.toggleWrap("`");
                break;
            case 13:
                if (editor.isEditable()) editor.toggleCode();
                break;
            case 14:
                if (editor.isEditable()) editor.toggleComment();
                break;
            case 15:
                // Inserts a backslash before the selection. Skipped when there is no
                // selection start (negative).
                if (editor.isEditable()) {
                    int selectionStart = editor.get_selection_start();
                    if (selectionStart >= 0) {
                        editor.replaceTextRange(selectionStart, selectionStart, "\\", true);
                    }
                }
                break;
            case 201:
                editor.applyHeading(3);
                break;
            case 202:
                editor.applyHeading(4);
                break;
            case 203:
                editor.applyHeading(5);
                break;
            case 204:
                editor.applyHeading(6);
                break;
            default:
                break;
        }
    }

    @Override
    public final void markKeyboardHidePending() {
        TabletEditorFragment f = editorFragment;
        if (f != null && !f.readonlyMode && !f.isFootnoteOpen()) {
            // Marks the keyboard as collapsed, but not in read-only mode or in the footnote
            // editor.
            f.keyboardCollapsed = true;
        }
    }

    public final void applyMindMapTheme() {
        // Each part is checked for null because mind map parts may not exist yet; clearPaints and
        // invalidate make the next draw use the new colors.
        if (mindMapView != null) {
            mindMapView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
            wm_MindMapView view = mindMapView;
            view.clearPaints();
            view.invalidate();
        }
        if (mindMapToolButton != null) {
            ((GradientDrawable) mindMapToolButton.getBackground()).setColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
        }
        if (mindMapLayoutButton != null) {
            ((GradientDrawable) mindMapLayoutButton.getBackground()).setColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
        }
        if (mindMapAiButton != null) {
            ((GradientDrawable) mindMapAiButton.getBackground()).setColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
        }
        if (mindMapToolbar != null) {
            mindMapToolbar.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        }
        if (mindMapBackButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, mindMapBackButton);
        }
        if (mindMapMenuButton != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, mindMapMenuButton);
        }
        // The add buttons also take icons from the theme.
        if (addChildButton != null) {
            ((GradientDrawable) addChildButton.getBackground()).setColor(ThemeManager.getInstance().theme.fabColor());
            addChildButton.setImageResource(ThemeManager.getInstance().theme.insertSubtopicRes);
        }
        if (addSiblingButton != null) {
            ((GradientDrawable) addSiblingButton.getBackground()).setColor(ThemeManager.getInstance().theme.fabColor());
            addSiblingButton.setImageResource(ThemeManager.getInstance().theme.insertTopicRes);
        }
    }

    @Override
    public final void onUndo() {
        TabletEditorFragment f = editorFragment;
        // Read-only mode does nothing; otherwise the keyboard is hidden and the link dialog
        // opened.
        if (f != null && !f.readonlyMode) {
            f.pendingKeyboard = false;
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
            }
            f.refreshUi();
            if (f.isFootnoteOpen()) {
                String text = f.footnoteEditor.getPlainText();
                // Inside a footnote the dialog starts with the footnote's trimmed text and edits
                // the footnote editor; e.g. " note " gives "note".
                int start = 0;
                int end = text.length();
                while (start < end) {
                    int codePoint = text.codePointAt(start);
                    if (!Character.isWhitespace(codePoint)) break;
                    start += Character.charCount(codePoint);
                }
                while (end > start) {
                    int codePoint = Character.codePointBefore(text, end);
                    if (!Character.isWhitespace(codePoint)) break;
                    end -= Character.charCount(codePoint);
                }
                f.showLinkDialog(text.substring(start, end), "", "", null, f.footnoteEditor);
                return;
            }
            // Outside a footnote the dialog opens empty.
            f.showLinkDialog("", "", "", null, null);
        }
    }

    /**
     * After an import: the panes show the chosen folder with its new sheet. A folder that was
     * already shown only rebinds its rows there, so its list is loaded again.
     */
    public final void showImportedSheet(String sheetGuid, String groupGuid) {
        // Read before showGroupWithTitle runs, since that call can change currentQuery.
        boolean shown = groupGuid.equals(sheetFragment.currentQuery);
        if (groupFragment.showGroupWithTitle(sheetGuid, groupGuid) && shown) {
            sheetFragment.reloadSheets();
        }
    }

    public final void showGroupSheets(String group) {
        SheetFragment sf = sheetFragment;
        if (sf == null) return;
        // Any group other than search clears the search text.
        if (!"search".equals(group)) {
            sf.searchInput.setText("");
            sf.searchText = "";
        }
        // A new, non-empty group starts loading, becomes the current query and folder, and sets
        // the scroll target to the group's sheet when it has one.
        if (!TextUtils.isEmpty(group) && !group.equals(sf.currentQuery)) {
            sf.startLoad(group, false);
            sf.inSearch = "search".equals(group);
            sf.currentQuery = group;
            DownloadState.getInstance().currentGroup = group;
            Group item = GroupManager.getInstance().findItem(group);
            String title = item == null ? null : item.getSheet();
            if (!TextUtils.isEmpty(group) && !TextUtils.isEmpty(title)) {
                sf.scrollQuery = group;
                sf.scrollGuid = title;
            } else {
                sf.resetPending();
            }
            sf.syncSheetName();
            sf.searchInput.clearFocus();
            sf.reloadSheets();
            return;
        }
        // Choosing the group already shown: in search, the editor UI is refreshed and the search
        // box focused; otherwise the search box only loses focus.
        if (sf.inSearch) {
            if (sf.isAdded()) {
                TabletEditorFragment ef = ((wm_Tablet_MainActivity) sf.requireActivity()).editorFragment;
                if (ef != null) {
                    ef.refreshUi();
                }
            }
            sf.focusViewDelayed(sf.searchInput);
            return;
        }
        sf.searchInput.clearFocus();
    }

    @Override
    public final void undo() {
        // While a mind map node is being edited the cursor moves left there; otherwise it moves in
        // the active editor unless read-only, and the undo buttons are refreshed.
        if (mindMapView != null && mindMapView.isEditing()) {
            mindMapView.moveCursorLeft();
            keyboardView.updateUndoButtons();
            return;
        }
        TabletEditorFragment f = editorFragment;
        if (f != null && !f.readonlyMode) {
            f.getActiveEditor().moveCursorLeft();
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).keyboardView.updateUndoButtons();
            }
        }
    }

    @Override
    public final void onRedo() {
        // Mirrors undo, moving the cursor right.
        if (mindMapView != null && mindMapView.isEditing()) {
            mindMapView.moveCursorRight();
            keyboardView.updateUndoButtons();
            return;
        }
        TabletEditorFragment f = editorFragment;
        if (f != null && !f.readonlyMode) {
            f.getActiveEditor().moveCursorRight();
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).keyboardView.updateUndoButtons();
            }
        }
    }

    @Override
    public final void wrapSelection(String type) {
        TabletEditorFragment f = editorFragment;
        // Skipped in read-only mode and in the footnote editor.
        if (f != null && !f.readonlyMode && !f.isFootnoteOpen()) {
            f.refreshUi();
            f.editor.wrapSelection(type);
        }
    }

    @Override
    public final void showMessage(int resId) {
        showToast(resId);
    }

    public final void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void saveAsync() {
        TabletEditorFragment f = editorFragment;
        if (f != null && !f.readonlyMode) {
            // Drains the active editor's history, except in read-only mode.
            f.getActiveEditor().drainHistory();
        }
    }

    @Override
    public final boolean isHistoryScreen() {
        // Always true for this screen.
        return true;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_activity_tablet_main;
    }

    public final void showUnlockFolderDialog(String guid) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.alert_dialog_theme);
        builder.setTitle(getString(R.string.lock_folder));
        View view = getLayoutInflater().inflate(R.layout.wm_layout_input_lock_password, null);
        EditText text = view.findViewById(R.id.password_text);
        // A single-line field with 14 sp text and 10 px side padding.
        text.setPadding(10, 0, 10, 0);
        builder.setView(view);
        text.setSingleLine();
        text.setTextSize(14.0F);
        builder.setPositiveButton(getString(R.string.menu_unlock_folder),
                new DialogClickListener2(this, text, guid, 5));
        builder.setNeutralButton(getString(R.string.forget_password), new MainDialogClickListener(this, 1));
        builder.setNegativeButton(getString(R.string.cancel), new DialogDismissListener(2));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogButtonColorizer(dialog, 9));
        Window w = dialog.getWindow();
        Objects.requireNonNull(w);
        w.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        // PasswordToggleWatcher code 2 watches the field's text.
        text.addTextChangedListener(new PasswordToggleWatcher(text, 2));
        text.setOnEditorActionListener(new TrimmedInputActionListener(this, dialog, text, guid, 2));
        dialog.getWindow().setWindowAnimations(R.style.dialog);
        // The dialog sits near the top, 100 px down, so the keyboard does not cover it.
        dialog.getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.y = 100;
        dialog.getWindow().setAttributes(attributes);
        showDialog(dialog);
        // The keyboard is requested after the dialog is shown.
        show_keyboard(text);
    }

    @Override
    public final void setupContent() {
        // deleteAccount is reset before any login screen can read it.
        deleteAccount = false;
        if (!UserAccount.getInstance().isLoggedIn()) {
            openLogin();
        }
    }

    @Override
    public final void onMindMapStyleSelected(int layout) {
        // The style popup is dismissed even when the layout does not change.
        if (overflowPopup != null) {
            overflowPopup.dismiss();
            overflowPopup = null;
        }
        // Picking the current layout does nothing; otherwise the view takes the layout and
        // reloads.
        if (mindMapLayout == layout) {
            return;
        }
        mindMapLayout = layout;
        wm_MindMapView view = mindMapView;
        view.layoutMode = layout;
        view.reload(true);
    }

    @Override
    public final void onHistoryStart() {
        // Drains every queue in this fixed order, so events held while stopped are applied now.
        processExportEvents();
        applyGroupEvents();
        applyFolderToggles();
        applyRefreshEvents();
        applyConfigEvents();
        applyToggleEvents();
    }

    public final void display_loading_from_task(boolean loading) {
        display_loading(loading);
    }

    @Override
    public final void switchToEditorTab() {
        TabletEditorFragment f = editorFragment;
        if (f == null) return;
        // Read-only mode only resets the keyboard bar's layout.
        if (f.readonlyMode) {
            f.pendingKeyboard = false;
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).keyboardView.resetLayout();
            }
            return;
        }
        // Each call flips the pending keyboard flag, and the branch below follows the new value.
        f.pendingKeyboard ^= true;
        if (f.isAdded()) {
            ((wm_Tablet_MainActivity) f.requireActivity()).updateImeInsets();
        }
        if (f.pendingKeyboard) {
            wm_Editor editor = f.getActiveEditor();
            // The selection is read before the keyboard is hidden and the UI refreshed, then
            // restored only if 0 <= start <= end <= length; e.g. 3 and 7 in a 10-character text
            // are kept, and -1 is skipped.
            int selectionStart = editor.get_selection_start();
            int selectionEnd = editor.get_selection_end();
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
            }
            f.refreshUi();
            editor.requestFocus();
            if (selectionStart >= 0 && selectionEnd >= selectionStart && selectionEnd <= editor.length()) {
                editor.setSelection(selectionStart, selectionEnd);
            }
        } else {
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
            }
            // Turning the flag off focuses the active editor after a delay.
            f.focusViewDelayed(f.getActiveEditor());
        }
        // Insets are updated both before and after, so the store sees the final keyboard state.
        if (f.isAdded()) {
            ((wm_Tablet_MainActivity) f.requireActivity()).updateImeInsets();
        }
    }

    @Override
    public final void switchToContentTab() {
        TabletEditorFragment f = editorFragment;
        if (f != null && !f.readonlyMode && !f.isFootnoteOpen()) {
            f.pendingKeyboard = false;
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
            }
            f.refreshUi();
            // The activity is reached through the fragment's weak reference; a cleared reference
            // does nothing.
            Reference<?> reference = f.activityRef;
            if (reference != null && reference.get() != null) {
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) f.activityRef.get();
                // Non-subscribers get the subscribe dialog instead of the format settings.
                if (!UserAccount.getInstance().isSubscribed()) {
                    activity.showSubscribeDialog(activity.getString(R.string.format_sub_alert));
                    return;
                }
                FormatSettingsFragment fragment = new FormatSettingsFragment();
                fragment.show(activity.getSupportFragmentManager(), "tablet_format_fragment");
            }
        }
    }

    @Override
    public final void applyToolbarStyle() {
        super.applyToolbarStyle();
        // Loading spinner, pane backgrounds, keyboard bar, info view and mind map all take the
        // current theme.
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        groupLayout.setBackgroundColor(ThemeManager.getInstance().theme.panelBackgroundColor());
        sheetLayout.setBackgroundColor(ThemeManager.getInstance().theme.panelBackgroundColor());
        editorLayout.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        keyboardView.refreshColors();
        editorInfoView.applyTheme();
        applyMindMapTheme();
    }

    @Override
    public final void updateSpanText(int pos, int length, String text) {
        if (editorFragment != null) {
            if (editorFragment.editor != null) {
                editorFragment.editor.onSpanClick(pos, text);
            }
        }
    }

    @Override
    public final void pickImage() {
        TabletEditorFragment f = editorFragment;
        if (f != null && !f.readonlyMode) {
            // The keyboard is hidden and the UI refreshed before the system image picker opens,
            // limited to images.
            f.pendingKeyboard = false;
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
            }
            f.refreshUi();
            f.refreshUi();
            f.pickMediaLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        }
    }

    @Override
    public final void insertSibling(int pos, String text, String key, int length) {
        if (editorFragment != null) {
            if (editorFragment.editor != null) {
                editorFragment.editor.insertListItem(pos, text, key, length);
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (editorInfoView != null) {
            // -1 is passed so the info view adapts its width to the new configuration.
            editorInfoView.animateWidth(-1);
        }
        wm_KeyboardView kv = keyboardView;
        if (kv != null) {
            PopupWindow popup = kv.popup;
            // A showing keyboard bar popup is updated so it follows the new configuration.
            if (popup != null && popup.isShowing()) {
                kv.popup.update();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The WebView is removed from its parent before it is destroyed.
        if (webView != null) {
            if (rootFrame != null) {
                rootFrame.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        // The insets handler is dropped before the base class tears down.
        insetsHandler = null;
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ctrl+1 cycles all three panes, then sheet and editor, then editor only, then back; it is
        // consumed even when a locked panel makes setPanelMode ignore it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
            if (event.isCtrlPressed()) {
                int mode = panelMode;
                if (mode == PANEL_ALL_THREE) {
                    setPanelMode(PANEL_SHEET_AND_EDITOR);
                    return true;
                }
                if (mode == PANEL_SHEET_AND_EDITOR) {
                    setPanelMode(PANEL_NONE);
                    return true;
                }
                if (editorFragment != null) {
                    editorFragment.refreshUi();
                }
                setPanelMode(PANEL_ALL_THREE);
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_COMMA) {
            // Ctrl+comma opens settings with REQ_SETTINGS, whose result can log out.
            if (event.isCtrlPressed()) {
                startScreen(this, wm_Tablet_SettingsActivity.class, REQ_SETTINGS);
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_F) {
            // Alt+Shift+F selects the search group unless the group panel is in selection mode;
            // Alt+F opens the keyboard bar's search only when a sheet is open and the panes are
            // not all shown.
            if (event.isAltPressed() && event.isShiftPressed()) {
                GroupFragment gf = groupFragment;
                if (gf != null && !gf.selectMode && gf.isActivityReady()) {
                    Group group = GroupManager.getInstance().findItem("search");
                    if (group != null) {
                        GroupManager.getInstance().collapseOpened();
                        group.setSelected(true);
                        gf.adapter.notifyDataSetChanged();
                        gf.selectGroup(group.getGuid());
                    }
                }
                return true;
            }
            if (event.isAltPressed()) {
                if (panelMode != PANEL_ALL_THREE && !TextUtils.isEmpty(editorFragment.sheetGuid)) {
                    keyboardView.showSearch();
                }
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_N) {
            // Ctrl+N refreshes the group filter; Ctrl+Shift+N opens the group edit dialog.
            if (event.isCtrlPressed() && !event.isShiftPressed()) {
                if (groupFragment != null) {
                    groupFragment.refreshFilter();
                }
                return true;
            }
            if (event.isCtrlPressed() && event.isShiftPressed()) {
                if (groupFragment != null) {
                    groupFragment.showEditDialog(null, false);
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_M) {
            // Ctrl+M, Ctrl+K and Ctrl+T run pickImage, onUndo and insertTable; each is consumed
            // even in read-only mode, where it does nothing.
            if (event.isCtrlPressed()) {
                if (editorFragment == null || !editorFragment.readonlyMode) {
                    pickImage();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_K) {
            if (event.isCtrlPressed()) {
                if (editorFragment == null || !editorFragment.readonlyMode) {
                    onUndo();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_T && event.isCtrlPressed()) {
            if (editorFragment == null || !editorFragment.readonlyMode) {
                insertTable();
            }
            return true;
        }
        // Keys and combinations not matched above go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so importPendingFile, which reads getIntent, sees the new intent.
        setIntent(intent);
        handleShortcutIntent(intent);
        processWidgetIntent(intent);
        if (UserAccount.getInstance().isLoggedIn()) {
            importPendingFile();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // initViews reads these two values back when a signed-in user's activity is recreated.
        bundle.putBoolean("pending_tablet_shortcut_new_sheet", pendingNewSheet);
        bundle.putString("pending_tablet_shortcut_sheet_guid", pendingSheetGuid);
    }

    public final void unlockFolder(String guid, String password) {
        // The password is hashed and compared with the stored value; a mismatch only shows a
        // toast.
        if (DisplayUtils.hash(password).equals(UserAccount.getInstance().getLockPasswordMd5())) {
            // Shortcuts are refreshed only when the folder was not already expanded; observers are
            // notified after any match.
            if (GroupManager.getInstance().canExpand(guid) && GroupManager.getInstance().expandedIds.add(guid)) {
                SheetShortcuts.getInstance().refreshShortcuts(wm_Application.instance);
            }
            GroupManager.getInstance().notifyChanged(new b(27));
            return;
        }
        Toast.makeText(this, getString(R.string.password_error4), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void openCamera() {
        TabletEditorFragment f = editorFragment;
        if (f != null && !f.readonlyMode) {
            f.pendingKeyboard = false;
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
            }
            f.refreshUi();
            // With the permission granted the photo is taken; a first request goes through the
            // launcher; otherwise a dialog explains why the camera is needed.
            if (ContextCompat.checkSelfPermission(f.requireActivity(), "android.permission.CAMERA")
                    == PackageManager.PERMISSION_GRANTED) {
                f.takePhoto();
                return;
            }
            if (!DownloadState.getInstance().cameraAsked && !DownloadState.getInstance().cameraDenied) {
                f.cameraPermissionLauncher.launch("android.permission.CAMERA");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(f.requireContext(), R.style.alert_dialog_theme);
            builder.setMessage(f.getString(R.string.camera_permission_msg));
            builder.setPositiveButton(R.string.ok, new PermissionDialogClickListener(f, 2));
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogShowListener(dialog, 29));
            Window w = dialog.getWindow();
            Objects.requireNonNull(w);
            w.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
            f.showDialog(dialog);
        }
    }

    @Override
    public final boolean canRedo() {
        // While a mind map node is being edited its editor answers; otherwise the active editor's
        // canExpandSelection does.
        if (mindMapView != null && mindMapView.isEditing()) {
            StyledEditText editor = mindMapView.editor;
            return editor != null && editor.canDeleteBackward();
        }
        if (editorFragment != null) {
            return editorFragment.getActiveEditor().canExpandSelection();
        }
        return false;
    }

    public final void lockGroups(ArrayList<Group> groups) {
        ArrayList<String> toLock = new ArrayList<>();
        ArrayList<String> lockedGuids = new ArrayList<>();
        for (Group group : groups) {
            // Pinned groups are only collapsed locally, while the others are written as locked;
            // e.g. pinned A and plain B give A removed from expandedIds and one row for B.
            if (!group.pinned) {
                toLock.add(group.getGuid());
                continue;
            }
            lockedGuids.add(group.getGuid());
        }
        if (!lockedGuids.isEmpty()) {
            for (String guid : lockedGuids) {
                // Shortcuts are refreshed for each pinned group that was expanded; observers are
                // notified once for the lot.
                if (GroupManager.getInstance().expandedIds.remove(guid)) {
                    SheetShortcuts.getInstance().refreshShortcuts(wm_Application.instance);
                }
            }
            GroupManager.getInstance().notifyChanged(new b(27));
        }
        if (toLock.isEmpty()) {
            return;
        }
        ArrayList<HashMap<String, String>> changes = new ArrayList<>();
        // Every row gets the same usn, read once, and is_locked "1"; all rows go to one
        // BatchActionTask.
        int usn = Database.getInstance().getUsn();
        for (String guid : toLock) {
            HashMap<String, String> map = new HashMap<>();
            map.put("local_id", guid);
            map.put("usn", String.valueOf(usn));
            map.put("is_locked", "1");
            changes.add(map);
        }
        ExecutorUtil.execute(null, new BatchActionTask(this, changes, 0));
    }

    public final void verifyFolderPassword(String guid, String password) {
        // An empty password is ignored.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        // With a stored hash and no forget_folder_password setting, the check is local; otherwise
        // the password is synced from the server first, and the callback gets the guid and
        // password.
        if (!TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5())
                && !Database.isTrue(Database.getInstance().getSetting("forget_folder_password"))) {
            unlockFolder(guid, password);
            return;
        }
        ApiClient.getInstance().syncLockPassword(new androidx.transition.a_2(this, guid, password, 8));
    }

    @Override
    public final boolean hasSelection() {
        TabletEditorFragment f = editorFragment;
        if (f != null && !f.isFootnoteOpen()) {
            wm_Editor editor = f.editor;
            // True when the main editor's selection is a valid range; the footnote editor always
            // gives false.
            if (editor.isValidRange(editor.get_selection_start(), editor.get_selection_end())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onNoteAdded() {
        TabletEditorFragment f = editorFragment;
        if (f != null) {
            // As on the phone, the undo bar only keeps the keyboard layout from refreshing.
            f.keyboardLocked = true;
        }
    }

    @Override
    public final void restoreEditorKeyboard() {
        TabletEditorFragment f = editorFragment;
        if (f != null) {
            // Clears both keyboard flags and hides the keyboard; a read-only editor gets focus
            // now, an editable one after a delay, and the insets are then updated.
            f.keyboardLocked = false;
            f.pendingKeyboard = false;
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
            }
            if (f.readonlyMode) {
                f.getActiveEditor().requestFocus();
            } else {
                f.focusViewDelayed(f.getActiveEditor());
            }
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).updateImeInsets();
            }
        }
    }

    @Override
    public final void hideFootnote() {
        TabletEditorFragment f = editorFragment;
        if (f != null) {
            // Does the same steps as restoreEditorKeyboard.
            f.keyboardLocked = false;
            f.pendingKeyboard = false;
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).hideKeyboardNow();
            }
            if (f.readonlyMode) {
                f.getActiveEditor().requestFocus();
            } else {
                f.focusViewDelayed(f.getActiveEditor());
            }
            if (f.isAdded()) {
                ((wm_Tablet_MainActivity) f.requireActivity()).updateImeInsets();
            }
        }
    }
}
