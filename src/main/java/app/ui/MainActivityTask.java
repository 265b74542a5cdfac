/*
 * Runs one main-screen job chosen by the mode given at construction. The jobs read and write the
 * shared GroupManager, SheetStore, Database and settings singletons, then update the activity's
 * group adapter, banner or dialogs. The two sign-out modes empty the in-memory stores before the
 * login screen is shown. REFRESH_COUNTS recomputes each group's count from the database and passes
 * only the changed rows to the executor named main. Any mode outside the named constants shows the
 * add button with an animation.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.AttachmentCache;
import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.ExecutorUtil;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import app.sync.WhatsNewChecker;
import app.theme.ThemeManager;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/** Task dispatcher for the main activity, selected by a mode constant. */
public final class MainActivityTask implements Runnable {
  /** Mode constant: clears the account, the database and all cached data, then reloads the list. */
  public static final int ACCOUNT_DELETED = 0;
  /** Mode constant: clears cached groups and sheets, then reloads the list. */
  public static final int ACCOUNT_LOGOUT = 1;
  /** Mode constant: post-load setup. */
  public static final int DEFERRED_SETUP = 2;
  /** Mode constant: refreshes the group list and the trial banner. */
  public static final int EXPIRY_PROMPT = 3;
  /** Mode constant: shows the storage-full alert. */
  public static final int STORAGE_FULL_ALERT = 4;

  /** Mode constant: update list counts for all visible groups by querying the database. */
  public static final int REFRESH_COUNTS = 5;

  /** Mode constant: opens the tag editor unless the activity is finishing. */
  public static final int CREATE_TERM_MENU = 6;

  /** Mode constant: opens the tag home screen. */
  public static final int OPEN_TAG_MANAGER = 7;

  public final int mode;
  public final wm_MainActivity activity;

  public MainActivityTask(wm_MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Only ACCOUNT_DELETED also clears UserAccount and resets the Database; the two clearing modes
    // differ in deleteAccount.
    switch (mode) {
      // The account is logged out and the database reset before the in-memory stores are cleared.
      case ACCOUNT_DELETED: {
        UserAccount.getInstance().logout();
        Database.getInstance().reset();
        GroupManager.getInstance().reset();
        SheetStore sheetStore = SheetStore.getInstance();
        // All three SheetStore collections are cleared together, so neither the pending list nor
        // the guid index keeps sheets that the main list no longer holds.
        sheetStore.pendingSheets.clear();
        sheetStore.sheets.clear();
        sheetStore.sheetsByGuid.clear();
        AttachmentCache.getInstance().clearAll();
        DisplaySettings.getInstance().reset();
        SyncScheduler.getInstance().resetState();
        activity.deleteAccount = true;
        // The adapter is notified before showLogin, while GroupManager is already empty.
        activity.groupAdapter.notifyDataSetChanged();
        activity.showLogin();
        return;
      }
      case ACCOUNT_LOGOUT: {
        GroupManager.getInstance().reset();
        SheetStore sheetStore = SheetStore.getInstance();
        sheetStore.pendingSheets.clear();
        sheetStore.sheets.clear();
        sheetStore.sheetsByGuid.clear();
        AttachmentCache.getInstance().clearAll();
        DisplaySettings.getInstance().reset();
        SyncScheduler.getInstance().resetState();
        activity.deleteAccount = false;
        activity.groupAdapter.notifyDataSetChanged();
        activity.showLogin();
        return;
      }
      case DEFERRED_SETUP:
        activity.groupList.setVisibility(View.VISIBLE);
        activity.handleImportIntent();
        activity.groupAdapter.notifyDataSetChanged();
        GroupManager.getInstance().notifyChanged(new MainResultCallback(activity, 5));
        WhatsNewChecker.getInstance().showWhatsNew(activity);
        activity.updateTrialBanner();
        return;
      case EXPIRY_PROMPT:
        activity.groupAdapter.notifyDataSetChanged();
        activity.updateTrialBanner();
        return;
      case STORAGE_FULL_ALERT:
        AlertDialog.Builder notificationBuilder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
        notificationBuilder.setMessage(R.string.import_renbevio_space_full);
        notificationBuilder.setPositiveButton(R.string.ok, new DialogDismissListener(21));
        AlertDialog alertDialog = notificationBuilder.create();
        alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 10));
        // requireNonNull fails at once if the dialog has no window. The background is set before
        // show, so the dialog opens with the theme color.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        alertDialog.show();
        return;
      case REFRESH_COUNTS:
        GroupManager groupManager = GroupManager.getInstance();
        Integer count;
        ArrayList<Integer> positions = new ArrayList<>();
        // Groups are copied, so the loop walks a fixed snapshot while the database queries run.
        // The indices recorded refer to this snapshot.
        ArrayList<Group> items = new ArrayList<>(groupManager.items);
        HashMap<String, int[]> groupSheetCounts = Database.getInstance().getGroupSheetCounts();
        HashMap<String, Integer> tagPrimaryCounts = new HashMap<>();
        // Only the first value of each group's count array is used as that group's count.
        for (String key : groupSheetCounts.keySet()) {
          tagPrimaryCounts.put(key, groupSheetCounts.get(key)[0]);
        }
        // rootCounts[0] is the count for the all and search groups and the starting value for
        // every group. rootCounts[1] is used only if a fav group exists; otherwise favCount is -1
        // and the fav rule is skipped.
        int[] rootCounts = Database.getInstance().getRootCounts(DisplaySettings.getInstance().showIntro, groupManager.getUnlockedIds(), groupSheetCounts);
        count = rootCounts[0];
        int favCount = groupManager.findItem("fav") != null ? rootCounts[1] : -1;
        for (int listIndex = 0; listIndex < items.size(); listIndex++) {
          Group item = items.get(listIndex);
          if (item != null) {
            int newCount = count;
            // Counts are chosen by guid. For example, tag:work calls countForTag with work,
            // because substring(4) drops the tag: prefix. A guid missing from the map counts as 0.
            if (!"all".equals(item.getGuid()) && !"search".equals(item.getGuid())) {
              if ("fav".equals(item.getGuid()) && favCount >= 0) {
                newCount = favCount;
              } else if ("muse".equals(item.getGuid())) {
                newCount = tagPrimaryCounts.getOrDefault("0", 0);
              } else if ("tags_root".equals(item.getGuid())) {
                newCount = Database.getInstance().countTagged(groupManager.getUnlockedIds());
              } else if (item.getGuid().startsWith("tag:")) {
                newCount = Database.getInstance().countForTag(item.getGuid().substring(4), groupManager.getUnlockedIds());
              } else {
                newCount = tagPrimaryCounts.getOrDefault(item.getGuid(), 0);
              }
            }
            // sortIndex holds the count that is shown. Only rows whose value changed are recorded,
            // so when nothing changed nothing is posted.
            if (item.sortIndex != newCount) {
              item.sortIndex = newCount;
              positions.add(listIndex);
            }
          }
        }
        if (!positions.isEmpty()) {
          // ContentRefreshTask mode 1 receives the changed indices and runs on the executor named
          // main.
          ExecutorUtil.execute2("main", new ContentRefreshTask(activity, positions, 1));
        }
        return;
      case CREATE_TERM_MENU:
        // A finishing activity skips the editor, so no dialog is opened on a closing screen.
        if (!activity.isFinishing()) {
          TagDialogFragment.showEditor(activity, null, false);
        }
        return;
      case OPEN_TAG_MANAGER:
        TagDialogFragment.showManager(activity);
        return;
      default:
        // This branch runs for any mode other than 0 to 7.
        BaseActivity.showFabAnimated(activity.addButton);
        return;
    }
  }
}
