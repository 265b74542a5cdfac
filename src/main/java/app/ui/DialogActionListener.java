/*
 * Routes a dialog button click to one of eleven handlers chosen by kind, each casting target and
 * payload to the types that kind needs. The handlers remove or move groups, delete sheets, run
 * per-sheet menu actions, edit or delete tags, redeem a code on the subscribe screen, and install
 * or skip a downloaded update. All three values are fixed in the constructor; a target or payload
 * of the wrong type for its kind fails with ClassCastException only when the button is clicked.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.apiclient.StringUtils;
import app.api.ApiClient;
import app.editor2.GroupManager;
import app.editor2.Group;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.Tag;
import app.settings.adapters.PaymentSuccessTask;
import app.settings.adapters.SettingsDelegate;
import app.settings.adapters.SubscribeCallback;
import app.sync.Database;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.HttpRequest;
import app.sync.SheetShortcuts;
import app.sync.UserAccount;
import app.sync.ValueMapper;
import app.ui2.ClearSheetTask;
import app.ui2.GroupFragment;
import app.ui2.SheetFragment;
import app.ui2.SingleOwnerList;
import app.update.UpdateInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

public final class DialogActionListener implements DialogInterface.OnClickListener {
  /**
   * Selects the handler in onClick: 0 to 9 pick one each, and any other value, such as 10, reaches
   * the sheet deletion handler for SheetFragment.
   */
  public final int kind;
  /**
   * Cast per kind: for kind 6 target is the Activity and payload the APK File, for kind 7 target
   * is the UpdateInfo and payload that File.
   */
  public final Object target;
  public final Object payload;

  public DialogActionListener(int kind, Object target, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  // wm_MainActivity
  private void onClickInternal(DialogInterface dialog, int which) {
      wm_MainActivity activity = (wm_MainActivity) this.target;
      SafeList ids = (SafeList) this.payload;
      int defaultFlag = wm_MainActivity.DEFAULT_FLAG;
      // Action mode is closed before the ids in payload go to removeGroups with its callback
      // object.
      activity.setActionMode(false);
      GroupManager manager = GroupManager.getInstance();
      androidx.constraintlayout.core.state.b cb = 
        new androidx.constraintlayout.core.state.b(12);
      manager.removeGroups(ids, cb);
  }

  // wm_MainActivity
  private void onClickInternal2(DialogInterface dialog, int which) {
      wm_MainActivity activity = (wm_MainActivity) this.target;
      Group group = (Group) this.payload;
      int defaultFlag = wm_MainActivity.DEFAULT_FLAG;
      activity.setActionMode(false);
      // The rank comes from nextRank for the same key "1" passed to moveTo, and listeners are
      // notified after the move.
      group.moveTo(GroupManager.getInstance().nextRank("1"), "1", true);
      GroupManager.getInstance().notifyChanged(
        new androidx.constraintlayout.core.state.b(11));
  }

  // SheetListFragment
  private void onClickInternal3(DialogInterface dialog, int which) {
      SheetListFragment fragment = (SheetListFragment) target;
      ArrayList sheets = (ArrayList) payload;
      // payload holds the selected sheets; deleteSheets gets a SheetViewCallback built from this
      // fragment.
      SheetStore.getInstance().deleteSheets(sheets, new SheetViewCallback(fragment, 11));
  }

  // Tag item menu: open, open with flag set, or more actions
  private void onClickInternal4(DialogInterface dialog, int which) {
      FragmentActivity activity = (FragmentActivity) target;
      Tag tag = (Tag) payload;
      String tagId = tag.guid;
      // which is the tapped item index: 0 opens the editor with false, 1 with true, and any other
      // index, e.g. 2, asks to confirm deletion. The editor is skipped while the activity is
      // finishing or when the tag guid is empty.
      if (which == 0) {
        if (!activity.isFinishing() && !TextUtils.isEmpty(tagId)) {
          TagDialogFragment.showEditor(activity, tagId, false);
        }
      } else if (which == 1) {
        if (!activity.isFinishing() && !TextUtils.isEmpty(tagId)) {
          TagDialogFragment.showEditor(activity, tagId, true);
        }
      } else {
        TagDialogFragment.confirmDelete(activity, tag);
      }
  }

  // TagDialogFragment
  private void onClickInternal5(DialogInterface dialog, int which) {
      TagDialogFragment fragment = (TagDialogFragment) target;
      Tag tag = (Tag) payload;
      // Item 0 opens the editor in mode 2; any other item shows a confirmation dialog instead of
      // deleting at once.
      if (which == 0) {
          fragment.openEditor(2, tag.guid);
      } else {
        MaterialAlertDialogBuilder builder = DialogUtils.createBuilder(fragment.requireContext())
            .setTitle(fragment.getString(R.string.tag_delete_confirm_title, tag.title))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.tag_delete, new TagDeleteClickListener(tag, 1));

        // The body is added only for a positive count: with 0 the dialog shows just the title,
        // with 3 the body is formatted with 3.
        int count = tag.getSheetCount();
        if (count > 0) {
          builder.setMessage(fragment.getString(R.string.tag_delete_confirm_body, Integer.valueOf(count)));
        }

        DialogUtils.show(builder);
      }
  }

  // wm_SubscribeActivity
  private void onClickInternal6(DialogInterface dialog, int which) {
    wm_SubscribeActivity activity = (wm_SubscribeActivity) target;
    EditText editText = (EditText) payload;
    int defaultFlag = wm_SubscribeActivity.DEFAULT_FLAG;
    String text = editText.getText().toString();
    // trim Unicode whitespace from both ends
    int end = text.length();
    int start;
    int codePointAt;
    // Steps by code points, so a surrogate pair moves two chars at once, and
    // Character.isWhitespace also removes tabs and wider Unicode spaces, e.g. " AB12 " becomes
    // "AB12".
    for (start = 0; start < end; start += Character.charCount(codePointAt)) {
      codePointAt = text.codePointAt(start);
      if (!Character.isWhitespace(codePointAt)) {
        break;
      }
    }
    int codePointBefore;
    for (; end > start; end -= Character.charCount(codePointBefore)) {
      codePointBefore = Character.codePointBefore(text, end);
      if (!Character.isWhitespace(codePointBefore)) {
        break;
      }
    }
    String code = text.substring(start, end);
    // An empty or all-whitespace entry returns here, before the dialog is cancelled and before any
    // request.
    if (TextUtils.isEmpty(code)) {
      return;
    }
    dialog.cancel();
    int codeEnd = code.length();
    int codeStart;
    int codePointAt2;
    for (codeStart = 0; codeStart < codeEnd; codeStart += Character.charCount(codePointAt2)) {
      codePointAt2 = code.codePointAt(codeStart);
      if (!Character.isWhitespace(codePointAt2)) {
        break;
      }
    }
    int codePointBefore2;
    for (; codeEnd > codeStart; codeEnd -= Character.charCount(codePointBefore2)) {
      codePointBefore2 = Character.codePointBefore(code, codeEnd);
      if (!Character.isWhitespace(codePointBefore2)) {
        break;
      }
    }
    String trimmedCode = code.substring(codeStart, codeEnd);
    if (!TextUtils.isEmpty(trimmedCode)) {
      activity.showProgress(true);
      ApiClient api = ApiClient.getInstance();
      SubscribeCallback callback = new SubscribeCallback(activity, 0);
      // Without a logged-in user no request is sent; a PaymentSuccessTask with both flags false is
      // queued on the "main" executor instead. With a user, "AB12" requests "pay/code/AB12" with
      // the account token.
      if (!UserAccount.getInstance().isLoggedIn()) {
        int loginFlag = wm_SubscribeActivity.DEFAULT_FLAG;
        ExecutorUtil.execute2("main", new PaymentSuccessTask(activity, false, false));
      } else {
        new HttpRequest(StringUtils.concat("pay/code/", trimmedCode), UserAccount.getInstance().getToken(), null,
            new androidx.fragment.app.i_2(api, callback, 25)).requestV1();
      }
    }
    activity.postToMainLooper();
  }

  // Installs the downloaded APK
  private void onClickInternal7(DialogInterface dialog, int which) {
      Activity activity = (Activity) this.target;
      File file = (File) this.payload;

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      // The authority is the package name plus ".fileprovider", so a package p needs a provider
      // declared as p.fileprovider; an unmatched authority makes getUriForFile throw
      // IllegalArgumentException.
      Uri uriForFile = FileProvider.getUriForFile(activity,
          activity.getApplicationContext().getPackageName() + ".fileprovider", file);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");

      // startActivity throws ActivityNotFoundException when nothing resolves the intent, so with
      // no installer found the click does nothing.
      if (!activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
          activity.startActivity(intent);
      }
  }

  // Skips this update version and removes the downloaded file
  private void onClickInternal8(DialogInterface dialog, int which) {
      UpdateInfo info = (UpdateInfo) target;
      File file = (File) payload;
      // The key carries the version code, so version code 42 writes "skip_update_42". The result of delete
      // is ignored, so a failed delete leaves the file in place.
      Database.getInstance().setValue("1", "skip_update_" + info.versionCode);
      file.delete();
  }

  // GroupFragment
  private void onClickInternal9(DialogInterface dialog, int which) {
    GroupFragment fragment = (GroupFragment) target;
    SingleOwnerList list = (SingleOwnerList) payload;
    // While the activity is not ready the click is ignored.
    if (fragment.isActivityReady()) {
      GroupManager.getInstance().removeGroups(list,
          new SettingsDelegate(25));
    }
  }

  // SheetFragment
  private void onClickInternal10(DialogInterface dialog, int which) {
      SheetFragment fragment = (SheetFragment) target;
      String[] options = (String[]) payload;
      // The ArrayList constructor copies the current selection, so the handlers work on a
      // snapshot.
      ArrayList sheets = new ArrayList<>(SheetFragment.getSheets());

      // which indexes the same options array the dialog showed, and the choice is found by
      // comparing its text with each localized label in turn, so the first matching branch wins if
      // two labels are equal.
      String option = options[which];
      if (fragment.getString(R.string.move_sheet).equals(option)) {
        fragment.showGroupSelector(sheets);
      } else if (fragment.getString(R.string.reveal_in_folder).equals(option)) {
        fragment.switchToSheet(sheets);
      } else if (fragment.getString(R.string.export).equals(option)) {
        fragment.showItemMenu(sheets, false);
      } else if (fragment.getString(R.string.del_sheet).equals(option)) {
        fragment.moveSheets(sheets);
      } else if (fragment.getString(R.string.menu_unfav).equals(option)) {
        fragment.addToFavorites(sheets);
      } else if (fragment.getString(R.string.menu_fav).equals(option)) {
        fragment.addToFavoritesAndPin(sheets);
      } else if (fragment.getString(R.string.menu_unpin).equals(option)) {
        fragment.unpinSheets(sheets);
      } else if (fragment.getString(R.string.menu_pin).equals(option)) {
        fragment.pinSheets(sheets);
      } else if (fragment.getString(R.string.sheet_shortcut_pin).equals(option)) {
        fragment.addShortcut(sheets);
      } else if (fragment.getString(R.string.sheet_quick_menu_add).equals(option)) {
        fragment.addQuickMenu(sheets);
      } else if (fragment.getString(R.string.sheet_quick_menu_remove).equals(option)) {
          // Acts only when exactly one sheet is selected; with two or more nothing happens.
          if (sheets.size() == 1) {
              SheetShortcuts shortcuts = SheetShortcuts.getInstance();
              String guid = ((Sheet) sheets.get(0)).guid;
              shortcuts.removeShortcut(fragment.requireContext(), guid);
          }
      } else if (fragment.getString(R.string.duplicate_sheet).equals(option)) {
        fragment.duplicateSheet(sheets);
      } else if (fragment.getString(R.string.tag_add).equals(option)) {
        fragment.showTagDialog(sheets);
      } else if (fragment.getString(R.string.tag_clear_all).equals(option)) {
        fragment.clearTags(sheets);
      }
      // Runs after every choice, including text that matched no branch.
      dialog.dismiss();
  }

  // SheetFragment
  private void onClickInternal11(DialogInterface dialog, int which) {
      SheetFragment fragment = (SheetFragment) target;
      ArrayList items = (ArrayList) payload;
      // Only a host that is a wm_Tablet_MainActivity and reports ready proceeds; any other host
      // activity makes this cast throw ClassCastException.
      if (((wm_Tablet_MainActivity) fragment.requireActivity()).isReady()) {
          // Each item is mapped with ValueMapper(10) and the result checked for the guid from
          // DownloadState; that flag, the current query and the guid go to the ClearSheetTask that
          // deleteSheets receives as its callback.
          ArrayList list = new ArrayList<>((Collection) items.stream().map(new ValueMapper(10))
              .collect(Collectors.toList()));
          String filter = fragment.currentQuery;
          String guid = DownloadState.getInstance().getCurrentSheet();
          boolean isDownloading = list.contains(guid);
          SheetStore.getInstance().deleteSheets(items,
              new ClearSheetTask(fragment, isDownloading, filter, guid, 2));
      }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Any kind not listed, e.g. 10 or 25, reaches the last handler.
    switch (kind) {
      case 0:
      this.onClickInternal(dialog, which);
      break;
      case 1:
      this.onClickInternal2(dialog, which);
      break;
      case 2:
      this.onClickInternal3(dialog, which);
      break;
      case 3:
      this.onClickInternal4(dialog, which);
      break;
      case 4:
      this.onClickInternal5(dialog, which);
      break;
      case 5:
      this.onClickInternal6(dialog, which);
      break;
      case 6:
      this.onClickInternal7(dialog, which);
      break;
      case 7:
      this.onClickInternal8(dialog, which);
      break;
      case 8:
      this.onClickInternal9(dialog, which);
      break;
      case 9:
      this.onClickInternal10(dialog, which);
      break;
      default:
      this.onClickInternal11(dialog, which);
    }
  }
}
