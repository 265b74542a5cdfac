/*
 * Runs a search screen over the sheet list. initContent reads the group from saved state or the
 * launching intent and sets up the search field. onInitViews then puts a SheetListFragment for
 * that group, or for "search" when no group was given, into the content frame. The home button and
 * back both close selection mode first, then the action menu, and only then leave. leave resets
 * the shared SheetStore and DownloadState before finishing. SheetEvents posted on the main thread
 * reload or resort the fragment's rows, and the group is saved across recreation.
 */
package co.renbevio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import co.renbevio.android.R;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.events.SheetEvent;
import app.sync.DownloadState;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.SearchQueryListener;
import app.ui.SheetListFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Searches the sheets as the query is typed: of every group when started from the main screen, or
 * of the group passed under "group" when started from a sheet list. The rows are shown by a
 * SheetListFragment in search mode.
 */
public class wm_SearchActivity extends BaseActivity {

    public SearchView searchView;
    public SheetListFragment listFragment;
    // Group searched in; empty means every group ("search" list).
    public String groupGuid;
    public Menu optionsMenu;

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_search;
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        // Saved state is read before the intent extras, so a recreated screen takes the group that
        // onSaveInstanceState stored.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // With no bundle or no "group" key the guid is "", which onInitViews and leave both treat
        // as every group.
        groupGuid = arguments != null ? arguments.getString("group", "") : "";
        searchView = findViewById(R.id.search_view);
        // Keeps the search field expanded instead of showing it as an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));
    }

    @Override
    public final void onInitViews() {
        // For example, a guid of "" gives the list id "search", and a guid "abc" gives the list id
        // "abc".
        String listId = TextUtils.isEmpty(groupGuid) ? "search" : groupGuid;
        listFragment = SheetListFragment.newInstance(listId, false, "", true, null);
        // commitAllowingStateLoss still commits after the state has been saved. The tag
        // "sheet_list" names the fragment in the manager.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, listFragment, "sheet_list").commitAllowingStateLoss();
        // show_keyboard posts ShowKeyboardRunnable with a delay, so the keyboard opens once the
        // field can take input.
        show_keyboard(searchView);
    }

    @Override
    public final String getTitleText() {
        // The title is empty so the toolbar holds only the search field, and setSelectionMode puts
        // this empty title back when selecting ends.
        return "";
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Relies on onInitViews having created listFragment before the menu is built.
        listFragment.menu = menu;
        getMenuInflater().inflate(R.menu.wm_sheet_menu, menu);
        // Searching and sorting are offered by the sheet lists, not here.
        menu.findItem(R.id.search_item).setVisible(false);
        menu.findItem(R.id.sort_sheet).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Each press undoes one level only: selection mode, then the action menu, then the screen
        // itself.
        if (item.getItemId() == android.R.id.home) {
            if (listFragment.selectionMode) {
                listFragment.toggleSelectionMode();
            } else if (listFragment.actionMenuOpen) {
                listFragment.exitActionMenu();
            } else {
                leave();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (listFragment.selectionMode) {
                listFragment.toggleSelectionMode();
                return false;
            } else if (listFragment.actionMenuOpen) {
                listFragment.exitActionMenu();
                return false;
            }
            leave();
            // leave has already finished the screen, so the key is consumed here and not passed to
            // the base class.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The group selector (request 600) returns the folder the selected sheets move to.
        if (requestCode == 600 && resultCode == RESULT_OK && data != null) {
            String parentGroupGuid = data.getStringExtra("group_guid");
            if (parentGroupGuid != null) {
                // The found group goes to applyToGroup as it is, without a null check.
                Group parentGroup = GroupManager.getInstance().findItem(parentGroupGuid);
                listFragment.applyToGroup(parentGroup);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "group" key that initContent reads back.
        outState.putString("group", groupGuid);
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        if (toolbar != null) {
            // The toolbar, status bar and navigation bar all take the theme's background colour.
            toolbar.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        }
        getWindow().setStatusBarColor(ThemeManager.getInstance().theme.backgroundColor());
        getWindow().setNavigationBarColor(ThemeManager.getInstance().theme.backgroundColor());
        // applyTheme is only called once the fragment's no-data view exists.
        if (listFragment != null && listFragment.noDataView != null) {
            listFragment.applyTheme();
        }
    }

    // The store events reach the list the same way as on the sheet list screen.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SheetEvent event) {
        // Events can arrive before onInitViews has made the fragment or before its adapter exists;
        // those events are dropped.
        if (listFragment == null || listFragment.adapter == null) {
            return;
        }
        // A reload or forced count applies the event data in full. The other changes only resort
        // the rows, and not while selecting or while the action menu is open.
        if (event.sheetsReloaded || event.countForced) {
            listFragment.applyChanges(event.data);
        } else if ((event.changed || event.layoutChanged || event.sheetChanged)
                && !listFragment.selectionMode && !listFragment.actionMenuOpen) {
            listFragment.adapter.resort();
        }
    }

    /**
     * The store held the search results; the list left behind is current again and reloads.
     */
    public final void leave() {
        hideKeyboard();
        SheetStore.getInstance().syncKey = null;
        // Without a group the download state's current group is cleared. With a group it is set to
        // that group and a sync is scheduled before the screen finishes.
        if (TextUtils.isEmpty(groupGuid)) {
            DownloadState.getInstance().currentGroup = null;
        } else {
            DownloadState.getInstance().currentGroup = groupGuid;
            SheetStore.getInstance().scheduleSync(false, null);
        }
        finish();
    }

    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing if the input service or the search view is missing.
        if (imm != null && searchView != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    public final void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        hideKeyboard();
    }

    public final void hideSearchInput() {
        clearSearchFocus();
    }

    /**
     * While sheets are selected the toolbar shows their count in place of the search field.
     */
    public final void setSelectionMode(boolean selecting) {
        // GONE frees the toolbar for the count. When selecting ends, the title goes back to the
        // empty string so the count disappears.
        searchView.setVisibility(selecting ? View.GONE : View.VISIBLE);
        if (!selecting && toolbar != null) {
            toolbar.setTitle(getTitleText());
        }
    }
}
