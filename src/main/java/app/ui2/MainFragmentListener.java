/*
 * Routes three kinds of callbacks back into the GroupFragment that shows the group list:
 * completion callbacks through onDone, menu item choices through onItemSelected and fragment
 * results through onFragmentResult. The action code given at construction picks what onDone does,
 * so one class serves several callers; the other two callbacks ignore it. Where the sheet list,
 * editor or settings screen is needed, the host activity is fetched with requireActivity and cast
 * to wm_Tablet_MainActivity. The fragment must therefore be attached to that activity when those
 * branches run.
 */
package app.ui2;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.SyncScheduler;
import app.editor2.Callback;
import app.editor2.GroupManager;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

public final class MainFragmentListener implements ItemSelectListener, Callback, FragmentResultListener {
    /**
     * Selects the onDone branch: 1 and 4 both reset the metadata sync time and resync, 2 schedules
     * a refresh task, and any other value applies the current selection to the sheet list.
     */
    public final int action;
    public final GroupFragment host;

    public MainFragmentListener(GroupFragment groupFragment, int i) {
        this.action = i;
        this.host = groupFragment;
    }

    @Override
    public void onDone() {
        switch (this.action) {
            case 1:
                GroupFragment groupFragment = this.host;
                groupFragment.getClass();
                // Resetting lastMetadataSyncTime to 0 comes before syncSelection(true), so the
                // sync that follows sees no earlier metadata sync time.
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                groupFragment.syncSelection(true);
                break;
            case 2:
                GroupFragment groupFragment2 = this.host;
                // RefreshTask mode 1 is queued on the executor named main rather than run on the
                // calling thread.
                ExecutorUtil.execute2("main", new RefreshTask(groupFragment2, 1));
                break;
            default:
                GroupFragment groupFragment3 = this.host;
                String selectedId = GroupManager.getInstance().getSelectedId();
                // The sheet list is updated only when the selected id still resolves to an item
                // and the activity is ready; otherwise only the trash sync below runs.
                if (GroupManager.getInstance().findItem(selectedId) != null && groupFragment3.isActivityReady()) {
                    DownloadState.getInstance().currentGroup = selectedId;
                    SheetFragment sheetFragment = ((wm_Tablet_MainActivity) groupFragment3.requireActivity()).sheetFragment;
                    if (sheetFragment != null) {
                        // The literal id search turns on search mode; any other id is treated as a
                        // group id and also becomes the sheet query.
                        sheetFragment.inSearch = "search".equals(selectedId);
                        sheetFragment.currentQuery = selectedId;
                        DownloadState.getInstance().currentGroup = selectedId;
                        sheetFragment.syncSheetName();
                        sheetFragment.reloadSheets();
                    }
                }
                // Requested on every call that reaches this branch, whether or not the selection
                // was applied.
                SyncScheduler.getInstance().requestEmptyTrashSync();
                break;
            // This label comes after default in the source but is still matched by value, so
            // action 4 runs the same steps as action 1.
            case 4:
                GroupFragment groupFragment4 = this.host;
                groupFragment4.getClass();
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                groupFragment4.syncSelection(true);
                break;
        }
    }

    @Override
    public void onItemSelected(int i) {
        GroupFragment groupFragment = this.host;
        // Position 0 opens the edit dialog with no item, 1 enters multi-select mode, 2 opens
        // settings, and any other position does nothing.
        if (i == 0) {
            groupFragment.showEditDialog(null, false);
        } else if (i == 1) {
            // Select mode starts from an empty selection: both the fragment's tag set and the
            // manager's flags are cleared before the selection bar is redrawn.
            groupFragment.selectMode = true;
            groupFragment.selectedTags.clear();
            GroupManager.getInstance().clearFlags();
            groupFragment.updateSelectionBar();
            // While selection is active, creating sheets and editing are disabled and the
            // activity's panel is locked.
            groupFragment.newSheetView.setEnabled(false);
            groupFragment.editButton.setEnabled(false);
            wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) groupFragment.requireActivity();
            wm_tablet_mainactivity.panelLocked = true;
            SheetFragment sheetFragment = wm_tablet_mainactivity.sheetFragment;
            if (sheetFragment != null) {
                // The sheet list and the editor are switched into edit mode only if they exist;
                // either may be null.
                sheetFragment.editing = true;
                sheetFragment.updateSearchBar();
                sheetFragment.updateSettingsMenu();
                sheetFragment.updateEditMenu();
                sheetFragment.updateListMargins();
                sheetFragment.adapter.refresh();
            }
            TabletEditorFragment tabletEditorFragment = wm_tablet_mainactivity.editorFragment;
            if (tabletEditorFragment != null) {
                tabletEditorFragment.setLockedUi(true);
            }
            groupFragment.adapter.notifyDataSetChanged();
        } else if (i == 2) {
            wm_Tablet_MainActivity wm_tablet_mainactivity2 = (wm_Tablet_MainActivity) groupFragment.requireActivity();
            wm_tablet_mainactivity2.startScreen(wm_tablet_mainactivity2, wm_Tablet_SettingsActivity.class, 802);
        }
    }

    @Override
    public void onFragmentResult(String str, Bundle bundle) {
        GroupFragment groupFragment = this.host;
        groupFragment.getClass();
        // Bundle.getString returns null when tag_guid is absent, so currentTag can be null when
        // revealCurrentTag runs.
        groupFragment.currentTag = bundle.getString("tag_guid");
        groupFragment.revealCurrentTag();
    }
}
