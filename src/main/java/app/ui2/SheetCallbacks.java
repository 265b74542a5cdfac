/*
 * Callbacks for the sheet list fragment that implement three listener interfaces, with onDone
 * picked by the construction mode. Mode 0, and any mode other than 1 or 2, refreshes the menu
 * button and the list. Mode 1 switches the list to the selected group or to search and reloads.
 * Mode 2 refreshes after a load and, during search, syncs the editor's empty view and app bar
 * scrolling. onCount turns a shortcut request result into a message, and onItemSelected enters
 * edit mode or opens settings.
 */
package app.ui2;

import android.text.TextUtils;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.editor2.ActionCallback;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.CountListener;
import app.sync.DownloadState;
import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public final class SheetCallbacks implements ItemSelectListener, ActionCallback, CountListener  {

    public final int mode;
    public final SheetFragment fragment;

    public SheetCallbacks(SheetFragment fragment , int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onDone() {
        if(mode == 0){
            final SheetFragment self = fragment;
            self.updateMenuButton();
            self.adapter.refresh();
        }else if(mode == 1){
            final SheetFragment self = fragment;
            String guid = GroupManager.getInstance().getSelectedId();
            // With no group selected the current query is kept, so the reload repeats the last
            // group or search.
            if (TextUtils.isEmpty(guid))
                guid = self.currentQuery;
            // The literal id "search" marks search mode. The id is also stored as the shared
            // download state's current group.
            self.inSearch = "search".equals(guid);
            self.currentQuery = guid;
            DownloadState.getInstance().currentGroup = guid;
            self.syncSheetName();
            self.reloadSheets();
        }else if(mode == 2){
            final SheetFragment self = fragment;
            self.adapter.refresh();
            // The no-data view shows only during search with no sheets; outside search it stays
            // hidden even when the list is empty.
            if ((SheetStore.getInstance().sheets.size() > 0 || !self.inSearch)) {
                self.noDataView.setVisibility(View.GONE);
            } else {
                self.noDataView.setVisibility(View.VISIBLE);
            }
            if (self.inSearch) {
                if (!self.isAdded()) return;
                ArrayList<Sheet> sheets = SheetStore.getInstance().sheets;
                List<String> guidList = new ArrayList<>();
                if (sheets != null) {
                    for (Sheet sheet : sheets) {
                        guidList.add(sheet.guid);
                    }
                }

                boolean shouldShowEmpty;
                // The editor shows its empty view when the search has no results or when the sheet
                // open in the editor is not among them. Example: results A and B while C is open
                // gives true.
                if (self.adapter.getItemCount() <= 0 || !guidList.contains(DownloadState.getInstance().getCurrentSheet())) {
                    shouldShowEmpty = true;
                } else {
                    shouldShowEmpty = false;
                }
                wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) self.requireActivity();
                TabletEditorFragment editor = activity.editorFragment;
                if (editor == null) return;
                editor.noDataView.setVisibility(shouldShowEmpty? View.VISIBLE : View.GONE);
                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) editor.appBar.getLayoutParams();
                // With the editor empty the app bar loses its scroll behaviour. A behaviour is
                // added back only when absent, so an existing one and its state are kept.
                if(shouldShowEmpty){
                    lp.setBehavior(null);
                    return;
                }
                if (lp.getBehavior() == null) {
                    lp.setBehavior(new AppBarLayout.Behavior(editor.requireContext(),null));
                }
            }
        }else{
            final SheetFragment self = this.fragment;
            self.updateMenuButton();
            self.adapter.refresh();
        }
    }

    @Override
    public void onCount(int result) {
        final SheetFragment self = this.fragment;
        // Result 1 shows nothing, and neither does a detached fragment. Results 2 to 5 each map to
        // their own alert, and any other value maps to the generic failure message.
        if (!self.isAdded() || result == 1) return;
        if (result == 2) {
            self.showMessage(R.string.sheet_shortcut_already_pinned_alert);
        } else if (result == 3) {
            self.showMessage(R.string.sheet_shortcut_unsupported_alert);
        } else if (result == 4) {
            self.showMessage(R.string.sheet_shortcut_locked_alert);
        } else if (result == 5) {
            self.showMessage(R.string.sheet_shortcut_deleted_alert);
        } else {
            self.showMessage(R.string.sheet_shortcut_request_failed_alert);
        }
    }
    
    @Override
    public void onItemSelected(int i) {
        final SheetFragment self = this.fragment;
        if (i == 0) {
            if (!self.isAdded()) return;
            wm_Tablet_MainActivity ma = (wm_Tablet_MainActivity) self.requireActivity();
            // Item 0 enters edit mode: it locks the panel, updates the activity's sheet fragment
            // and locks the editor's UI, and it skips any fragment that is null.
            ma.panelLocked = true;
            SheetFragment sf = ma.sheetFragment;
            if (sf != null) {
                sf.editing = true;
                sf.updateSearchBar();
                sf.updateSettingsMenu();
                sf.updateEditMenu();
                sf.updateListMargins();
                sf.adapter.refresh();
            }
            TabletEditorFragment editor = ma.editorFragment;
            if (editor != null) {
                editor.setLockedUi(true);
            }
        } else if (i == 1) {
            if (!self.isAdded())
                return;
            BaseActivity ba = (wm_Tablet_MainActivity) self.requireActivity();
            // 802 is the request code the settings result returns with.
            ba.startScreen(ba, wm_Tablet_SettingsActivity.class, 802);
        }
    }

    
}
