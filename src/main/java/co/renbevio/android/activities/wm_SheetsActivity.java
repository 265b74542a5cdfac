/*
 * Shows the sheets of one group through a SheetListFragment and keeps the toolbar title, floating
 * button, lock view and theme colours in step with it. initContent takes the launch arguments from
 * the saved state or the intent extras. onInitViews reads them to choose the group, may jump
 * straight into the editor, and installs the fragment. SheetEvent and GroupEvent bus events are
 * queued in two lists; they are applied at once while the activity runs, or flushed in
 * onStartPrepare when it starts again. Back and home navigation first ask the fragment about its
 * selection and action-menu state before finishing.
 */
package co.renbevio.android.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.drawable.DrawableCompat;

import co.renbevio.android.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.UserAccount;
import app.ui.BaseActivity;
import app.ui.SheetListFragment;
import app.ui.ToolbarClickListener;
import app.theme.ThemeManager;
import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.ExecutorUtil;


import app.events.GroupEvent;
import app.events.SheetEvent;

import java.util.ArrayList;
import java.util.Objects;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lists the sheets inside a single group.
 */
public class wm_SheetsActivity extends BaseActivity {

    /**
     * Passed to launchActivityWithExtras when no launch flags are wanted.
     */
    public static final int NO_FLAGS = 0;

    /**
     * Set in onCreateOptionsMenu and null until then, which tintMenuIcons checks before touching
     * it.
     */
    public Menu optionsMenu;

    /**
     * Guid of the shown group; also stored in DownloadState.currentGroup and saved under "group"
     * in onSaveInstanceState.
     */
    public String groupGuid;

    public SheetListFragment sheetListFragment;

    public RelativeLayout sheetRoot;
    /**
     * Resolved from groupGuid and used for the toolbar title; when lookup fails it stays null and
     * the title is empty.
     */
    public Group currentGroup;

    public FloatingActionButton fab;

    public ImageView lockView;

    /**
     * Either the saved state or the intent extras; read only by onInitViews.
     */
    public Bundle arguments;

    /**
     * Queued by onEvent(SheetEvent) and emptied by flushPendingSheets after each pass.
     */
    public final ArrayList<SheetEvent> pendingSheetEvents = new ArrayList<>();

    /**
     * Only whether this list is empty matters; applyPendingGroupChanges never reads the events
     * themselves.
     */
    public final ArrayList<GroupEvent> pendingGroupEvents = new ArrayList<>();

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_sheets;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        // The FAB and lock view start hidden; onResume later lets updateFabVisibility decide
        // whether the FAB appears, while its alpha and scale are reset to full here.
        sheetRoot = findViewById(R.id.sheet_root);
        lockView = findViewById(R.id.lock_view);
        lockView.setVisibility(View.GONE);
        fab = findViewById(R.id.fab_btn);
        fab.setVisibility(View.GONE);
        fab.setAlpha(1f);
        fab.setScaleX(1f);
        fab.setScaleY(1f);
        // Both views share ToolbarClickListener, and the int tells it which one was tapped: 0 for
        // the FAB, 1 for the lock view.
        fab.setOnClickListener(new ToolbarClickListener(this, 0));
        lockView.setOnClickListener(new ToolbarClickListener(this, 1));

        // Saved state wins over extras. Since it holds only "group", a restored activity takes the
        // non-foldable branch and gets create_sheet false and empty content.
        if (savedInstanceState != null) {
            arguments = savedInstanceState;
        } else {
            arguments = getIntent().getExtras();
        }
    }

    @Override
    public final void onInitViews() {
        String revealSheet = null;
        boolean createSheet = false;
        String sheetContent = "";
        if (arguments != null) {
            revealSheet = arguments.getString("reveal_sheet_guid");
            // A foldable launch names the group and sheet under "group_guid" and "sheet_guid";
            // other launches use "group", "create_sheet" and "sheet_conent".
            if (arguments.getBoolean("foldable", false)) {
                groupGuid = arguments.getString("group_guid", "");
                String sheetGuid = arguments.getString("sheet_guid", "");
                // With no explicit reveal guid, the launched sheet itself is revealed in the list.
                if (TextUtils.isEmpty(revealSheet)) {
                    revealSheet = sheetGuid;
                }

                // Open the sheet directly in the editor.
                Sheet sheet = SheetStore.getInstance().findSheet(sheetGuid);
                // The editor opens only for an existing sheet with pendingSync set; the group
                // title falls back to empty when the group is not found.
                if (sheet != null && sheet.pendingSync) {
                    Group group = GroupManager.getInstance().findItem(groupGuid);
                    String groupName = group != null ? group.getDisplayTitle() : "";
                    hideFabAnimated(fab);
                    postToMainLooper();
                    Bundle bundle = new Bundle();
                    bundle.putString("sheet_id", sheetGuid);
                    bundle.putString("group_title", groupName);
                    launchActivityWithExtras(this, wm_EditorActivity.class, bundle, NO_FLAGS);
                }
            } else {
                groupGuid = arguments.getString("group", "");
                createSheet = arguments.getBoolean("create_sheet", false);
                sheetContent = arguments.getString("sheet_conent", "");
            }
            // Without arguments, groupGuid and currentGroup both stay null.
            currentGroup = GroupManager.getInstance().findItem(groupGuid);
        }

        // The assignment stores groupGuid in DownloadState and passes the same value to the
        // fragment. commitAllowingStateLoss does not throw if the state has already been saved.
        sheetListFragment = SheetListFragment.newInstance(DownloadState.getInstance().currentGroup = groupGuid, createSheet, sheetContent, false, revealSheet);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, sheetListFragment, "sheet_list").commitAllowingStateLoss();
    }

    @Override
    public final String getTitleText() {
        if (currentGroup != null) {
            return currentGroup.getDisplayTitle();
        }
        return "";
    }

    @Override
    public final void onStartPrepare() {
        // Apply the events queued while the activity was stopped.
        flushPendingSheets(false);
        applyPendingGroupChanges();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 600 with RESULT_OK and data is handled; the group found for the returned
        // guid is handed to the fragment.
        if (requestCode == 600 && resultCode == RESULT_OK && data != null) {
            String parentGroupGuid = data.getStringExtra("group_guid");
            if (parentGroupGuid != null) {
                Group parentGroup = GroupManager.getInstance().findItem(parentGroupGuid);
                sheetListFragment.applyToGroup(parentGroup);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Clears the shared current group so DownloadState no longer points at this group once the
        // screen closes.
        DownloadState.getInstance().currentGroup = null;
        finish();
        super.onBackPressed();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // The fragment keeps the same menu reference. Sort shows only when the fragment can sort,
        // and search hides for a group that canExpand.
        sheetListFragment.menu = menu;
        getMenuInflater().inflate(R.menu.wm_sheet_menu, optionsMenu);
        optionsMenu.findItem(R.id.sort_sheet).setVisible(sheetListFragment.canSort());
        optionsMenu.findItem(R.id.search_item).setVisible(!GroupManager.getInstance().canExpand(groupGuid));
        // Tinting has to follow inflation, because before it the menu has no items to tint.
        tintMenuIcons();

        return super.onCreateOptionsMenu(menu);
    }

    @Subscribe
    public void onEvent(SheetEvent event) {
        // Events are always queued; while stopped they wait for onStartPrepare, which flushes with
        // checkStopped false.
        pendingSheetEvents.add(event);
        if (!stopped) {
            flushPendingSheets(true);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves selection mode, then the action menu, and returns false in either
        // case; only when neither is active does default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (sheetListFragment.selectionMode) {
                sheetListFragment.toggleSelectionMode();
                return false;
            } else if (sheetListFragment.actionMenuOpen) {
                sheetListFragment.exitActionMenu();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Home follows the same order as back; only otherwise does it hide the FAB, clear the
        // shared group and finish. It always returns true.
        if (item.getItemId() == android.R.id.home) {
            if (sheetListFragment.selectionMode) {
                sheetListFragment.toggleSelectionMode();
            } else if (sheetListFragment.actionMenuOpen) {
                sheetListFragment.exitActionMenu();
            } else {
                if (fab != null && fab.isShown()) {
                    hideFabAnimated(fab);
                }
                DownloadState.getInstance().currentGroup = null;
                finish();
            }
            return true;
        } else if (item.getItemId() == R.id.search_item) {
            if (fab != null && fab.isShown()) {
                hideFabAnimated(fab);
            }
            Intent intent = new Intent(wm_SheetsActivity.this, wm_SearchActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("group", groupGuid);
            intent.putExtras(bundle);
            launchActivityWithExtras(wm_SheetsActivity.this, wm_SearchActivity.class, bundle, NO_FLAGS);
        } else if (item.getItemId() == R.id.sort_sheet) {
            // The sort item works by switching the fragment's selection mode.
            sheetListFragment.toggleSelectionMode();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing before posting keeps at most one task queued; after 120 ms updateFabVisibility
        // decides whether the FAB is shown or hidden.
        if (fab != null && !fab.isShown()) {
            fab.removeCallbacks(hideFabTask);
            fab.postDelayed(hideFabTask, 120);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the group guid is saved, and initContent reads it back as the arguments.
        outState.putString("group", groupGuid);
    }

    @Override
    public final void refreshChrome() {
        // One theme background colour covers the action bar, status bar, navigation bar, root and
        // lock view; the accent colour tints the FAB. requireNonNull throws if there is no action
        // bar.
        super.refreshChrome();
        ActionBar mToolbar = getSupportActionBar();
        Objects.requireNonNull(mToolbar);
        mToolbar.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));

        getWindow().setStatusBarColor(ThemeManager.getInstance().theme.backgroundColor());
        getWindow().setNavigationBarColor(ThemeManager.getInstance().theme.backgroundColor());

        tintMenuIcons();
        if (fab != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.accentColor()));
        }
        sheetRoot.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        if (lockView != null) {
            lockView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        }

        if (sheetListFragment != null) {
            sheetListFragment.applyTheme();
        }
    }

    /**
     * Tints each menu icon with the theme icon colour; does nothing before the menu exists.
     */
    public final void tintMenuIcons() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem item = optionsMenu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    DrawableCompat.setTint(icon, ThemeManager.getInstance().theme.iconColor());
                }
            }
        }
    }

    /**
     * The parameter hides the field. The entered password is hashed and compared with the
     * account's stored value. On a match the group is expanded if it canExpand, then opened in the
     * fragment; otherwise a short error toast shows.
     */
    public final void unlockFolderWithPassword(String groupGuid, String password) {
        password = DisplayUtils.hashPassword(password);
        if (password.equals(UserAccount.getInstance().getLockPasswordMd5())) {
            if (GroupManager.getInstance().canExpand(groupGuid)) {
                GroupManager.getInstance().setExpanded(groupGuid);
            }
            sheetListFragment.openGroup(groupGuid);
        } else {
            Toast.makeText(this, getString(R.string.password_error4), Toast.LENGTH_SHORT).show();
        }
    }

    public final void requestFolderUnlock(final String groupGuid, final String password) {
        // Empty passwords are ignored silently.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        // The check runs here only when a stored value exists and the forget_folder_password flag
        // is not set.
        if (!TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5()) && !Database.isFlagSet(Database.getInstance().getSetting("forget_folder_password"))) {
            unlockFolderWithPassword(groupGuid, password);
            return;
        }
        // Otherwise hand the check to the background worker.
        androidx.transition.a_2 task = new androidx.transition.a_2(this, groupGuid, password, 4);
        ExecutorUtil.execute(null, task);
    }

    public final void applyPendingGroupChanges() {
        // Any number of queued events causes one refresh. The title changes only if the group is
        // still found, but the fragment's menu and group state are refreshed either way.
        if (!pendingGroupEvents.isEmpty()) {
            Group group = GroupManager.getInstance().findItem(groupGuid);
            if (group != null) {
                currentGroup = group;
                ActionBar mToolbar = getSupportActionBar();
                Objects.requireNonNull(mToolbar);
                mToolbar.setTitle(getTitleText());
            }
            if (sheetListFragment != null) {
                sheetListFragment.updateMenuVisibility();
                sheetListFragment.updateGroupState();
            }
        }
        // Cleared even when it was already empty, so events are never applied twice.
        pendingGroupEvents.clear();
    }

    // Applies queued sheet events: group switches, list reloads and resorts.
    public final void flushPendingSheets(boolean checkStopped) {
        // Example: after a restart with three reload events queued, checkStopped is false and only
        // the first one calls applyChanges(null). Live delivery passes true, and each reload event
        // then applies its own data. Change events resort at most once per pass, and they skip the
        // resort while selection mode or the action menu is active.
        boolean sortUpdated = false;
        boolean sheetRefreshed = false;
        for (SheetEvent event : pendingSheetEvents) {
            if (event.groupSelected) {
                String groupStr = "";
                // A missing guid leaves an empty string, which setCurrentGroup ignores.
                if (event.data != null && event.data.get("guid") != null) {
                    groupStr = (String) event.data.get("guid");
                }
                setCurrentGroup(groupStr);
            } else {
                if (event.sheetsReloaded || event.countForced) {
                    if (checkStopped || !sheetRefreshed) {
                        if (checkStopped) {
                            sheetListFragment.applyChanges(event.data);
                        } else {
                            sheetListFragment.applyChanges(null);
                        }
                        sheetRefreshed = true;
                    }
                } else {
                    if (event.changed || event.layoutChanged || event.sheetChanged) {
                        if (!sortUpdated) {
                            if (!sheetListFragment.selectionMode && !sheetListFragment.actionMenuOpen) {
                                sheetListFragment.adapter.resort();
                            }
                            // Set even when the resort was skipped, so later change events in the
                            // same pass do not resort.
                            sortUpdated = true;
                        }
                    }
                }
            }
        }
        pendingSheetEvents.clear();
    }

    @Subscribe
    public void onEvent(GroupEvent event) {
        // Queued first so the onStartPrepare flush can catch events that arrive while stopped.
        pendingGroupEvents.add(event);
        if (!stopped) {
            applyPendingGroupChanges();
        }
    }

    public final void setCurrentGroup(String groupGuid) {
        // Empty or unknown guids change nothing. Otherwise the field, currentGroup, the title and
        // the fragment all move to the new group.
        if (!TextUtils.isEmpty(groupGuid)) {
            Group group = GroupManager.getInstance().findItem(groupGuid);
            if (group != null) {
                this.groupGuid = groupGuid;
                currentGroup = group;
                ActionBar mToolbar = getSupportActionBar();
                Objects.requireNonNull(mToolbar);
                mToolbar.setTitle(getTitleText());
                if (sheetListFragment != null) {
                    sheetListFragment.openGroup(this.groupGuid);
                }
            }
        }
    }

    /**
     * Puts the group title back after the selection action bar showed the selected count.
     */
    public final void restoreActionBar() {
        // The title comes from getTitleText, so it is empty when currentGroup is null.
        ActionBar mToolbar = getSupportActionBar();
        Objects.requireNonNull(mToolbar);
        mToolbar.setTitle(getTitleText());
    }

    public final void updateFabVisibility() {
        boolean locked = false;
        // Without a subscription, "tags_root" and guids starting with "tag:" or "tags:" count as
        // locked; for example "tag:work" hides the FAB.
        if (!UserAccount.getInstance().isSubscribed()) {
            if ("tags_root".equals(groupGuid)) {
                locked = true;
            } else if (groupGuid != null && (groupGuid.startsWith("tag:") || groupGuid.startsWith("tags:"))) {
                locked = true;
            }
        }
        // The FAB is hidden for guids "1" and "2", hidden groups, expandable groups and locked
        // tags; any other group shows it.
        if (groupGuid.equals("1") || GroupManager.getInstance().isHidden(groupGuid) || groupGuid.equals("2") || GroupManager.getInstance().canExpand(groupGuid) ||  locked) {
            hideFabAnimated(fab);
        } else {
            showFabAnimated(fab);
        }
    }

    /**
     * Despite its name, this runs updateFabVisibility, which can show the FAB as well as hide it.
     */
    public final Runnable hideFabTask = new Runnable() {

        @Override
        public void run() {
            updateFabVisibility();
        }
    };
}
