/*
 * Runs one of many small UI, sharing and sync tasks, chosen by the integer kind given at
 * construction. Each kind fixes what target, arg and payload must hold, and its branch casts them
 * to those types, so a wrong type fails with a ClassCastException when run. Some branches chain:
 * kinds 0 and 24 write a JPEG and then queue a share or failure task on the "main" executor, and
 * kind 17 hands files to an export runnable. Other branches post EventBus events, change the
 * sheets table inside one transaction, or record retry timing for attachment syncs.
 */
package app.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import co.renbevio.android.wm_Application;

import app.api.ApiClient;
import app.editor.RowColumnPair;
import app.editor2.ActionCallback;
import app.editor2.GroupManager;
import app.editor2.Group;
import app.editor2.ResultCallback;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.Tag;
import app.events.AiEvent;
import app.events.SheetEvent;
import app.events.StateEvent;
import app.export.ImageExporter;
import app.mindmap.layout.Connector;
import app.mindmap.layout.MindMapListener;
import app.ai.CategoryStore;
import app.model.Note;
import app.settings.adapters.ItemKey;
import app.span.BaseReplacementSpan;
import app.sync.ActivityTracker;
import app.sync.AuthNotifierBase;
import app.sync.DisplayUtils;
import app.sync.ExportRunnable;
import app.sync.Database;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.HttpRequest;
import app.sync.ResponseDispatcher;
import app.sync.SheetItem;
import app.sync.SheetKey;
import app.sync.SheetShortcuts;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import app.ui2.GroupFragment;
import app.ui2.ShareFileRunnable;
import app.ui2.SheetCallbacks;
import app.ui2.MainActivityTask2;
import app.update.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;

/**
 * Holds everything one deferred task needs as four immutable fields, so it can be queued on an
 * executor and run later.
 */
public final class ActionRunnable implements Runnable {
	/**
	 * Selects the branch in run(). Kinds 4 and 24 and below have their own branch, and any other
	 * value, negative ones included, takes the default branch.
	 */
	public final int kind;
	/**
	 * The main object the branch acts on, such as an activity, fragment, store or scheduler. Its
	 * type depends on kind.
	 */
	public final Object target;
	/**
	 * Secondary argument, usually a String such as a title, guid or sheet key. Its type depends on
	 * kind.
	 */
	public final Object arg;
	/**
	 * Extra data for the branch, such as a Bitmap, File, callback or list. Its type depends on
	 * kind.
	 */
	public final Object payload;

	/**
	 * Takes the fields in target, arg, payload order. The two other constructors store the same
	 * fields and differ only in parameter order.
	 */
	public ActionRunnable(Object target, Object arg, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.arg = arg;
		this.payload = payload;
	}

	@Override
	public final void run() {
		// Some branches end with return and others with break. Both leave run() with nothing after
		// the switch.
		switch (kind) {
			case 0: {
				// Target is the editor activity, arg the title used for both the file name and the
				// share, and payload the bitmap to save.
				wm_EditorActivity activity = (wm_EditorActivity) target;
				String title = (String) arg;
				Bitmap bitmap = (Bitmap) payload;
				// Writes into the public Documents directory and creates it if it is missing.
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String baseName = title;
				// An empty or null title falls back to DisplayUtils.getDefaultName(), so the file
				// never ends up named just ".jpeg".
				if (TextUtils.isEmpty(baseName)) {
					baseName = DisplayUtils.getDefaultName();
				}
				String fileName = baseName + ".jpeg";
				fileName = FileCache.sanitizeFileName(fileName);
				File file = new File(dir, fileName);
				// If the name is already taken, uniqueFile is asked for another name using "(" and
				// ")" as the markers around the distinguishing part.
				file = FileCache.uniqueFile(file, "(", ")");
				boolean saved = false;
				try (FileOutputStream output = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
					output.flush();
					// Syncing the descriptor forces the JPEG to storage before another app is
					// asked to read it.
					output.getFD().sync();
					output.close();
					saved = true;
				} catch (Exception e) {
				}
				// The bitmap is recycled whether or not the write worked, so callers must not use
				// it after queuing this task.
				bitmap.recycle();
				if (saved) {
					// Sharing goes back onto the "main" executor as kind 1, carrying the same
					// activity and title plus the written file.
					Runnable task = new ActionRunnable(activity, title, file, 1);
					ExecutorUtil.execute("main", task);
				} else {
					Runnable task = new EditorRunnable(activity, 2);
					ExecutorUtil.execute("main", task);
				}
				return;
			}
			case 1: {
				// Builds an ACTION_SEND for the saved JPEG, exposed through the app's
				// "<package>.fileprovider" authority.
				wm_EditorActivity activity = (wm_EditorActivity) target;
				String title = (String) arg;
				File file = (File) payload;
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);

				intent.putExtra(Intent.EXTRA_TITLE, title);
				intent.setType("image/jpeg");
				Uri uri = FileProvider.getUriForFile(
					activity.getBaseContext(),
					activity.getPackageName() + ".fileprovider",
					file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				Intent chooser = Intent.createChooser(intent, title);
				PackageManager manager = activity.getPackageManager();
				List<ResolveInfo> resolvedActivities =
					manager.queryIntentActivities(
						intent,
						PackageManager.MATCH_DEFAULT_ONLY);
				// Read permission is granted to each app that can handle the plain intent. The
				// chooser wraps that intent, so granting the wrapper's targets would not be
				// enough.
				for (int i = 0; i < resolvedActivities.size(); i++) {
					ResolveInfo info = resolvedActivities.get(i);
					activity.grantUriPermission(
						info.activityInfo.packageName,
						uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				activity.startActivity(chooser);
				return;
			}
			case 2: {
				// Scrolls the main activity's group list to the group for a tag, only while that
				// tag is still the one the activity is waiting for.
				wm_MainActivity activity = (wm_MainActivity) target;
				String tag = (String) arg;
				GroupManager manager = (GroupManager) payload;
				// Stops if the activity is closing or if pendingTagName has changed since this
				// task was queued, so an outdated request never moves the list.
				if (activity.isFinishing() || activity.isDestroyed() || !tag.equals(activity.pendingTagName)) {
					return;
				}
				for (int i = 0; i < manager.items.size(); i++) {
					Group group = manager.getItemAt(i);
					if (group == null) continue;
					// Group guids for tags have the form "tag:<name>". For example, tag "work"
					// matches the guid "tag:work".
					String guid = "tag:" + tag;
					if (guid.equals(group.getGuid())) {
						// pendingTagName is cleared only when a match is found. If the group is
						// not in the list yet, the request stays pending.
						activity.pendingTagName = null;
						activity.groupList.smoothScrollToPosition(i);
						break;
					}
				}
				return;
			}
			case 3: {
				// Same share flow as kind 1, but for an exported file of any type, sent from the
				// sheet list fragment.
				SheetListFragment fragment = (SheetListFragment) target;
				String title = (String) arg;
				File tempFile = (File) payload;
				// Hides the fragment's loading view before the chooser opens.
				fragment.loadingView.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);

				intent.putExtra(Intent.EXTRA_TITLE, title);
				intent.setType("application/octet-stream");
				Uri uri = FileProvider.getUriForFile(
					fragment.requireContext(),
					fragment.requireActivity().getPackageName() + ".fileprovider",
					tempFile);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				Intent chooser = Intent.createChooser(intent, title);
				PackageManager manager = fragment.requireActivity().getPackageManager();
				List<ResolveInfo> resolvedActivities =
					manager.queryIntentActivities(
						intent,
						PackageManager.MATCH_DEFAULT_ONLY);
				for (int i = 0; i < resolvedActivities.size(); i++) {
					ResolveInfo info = resolvedActivities.get(i);
					fragment.requireActivity().grantUriPermission(
						info.activityInfo.packageName,
						uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				fragment.startActivity(chooser);
				// After the chooser starts, a toast reports the temp file's absolute path through
				// the export_succ format string.
				Toast.makeText(
					fragment.requireActivity(),
					String.format(fragment.getString(R.string.export_succ), tempFile.getAbsolutePath()),
					Toast.LENGTH_LONG).show();
				return;
			}
			case 4: {
				// Phone table screen: runs the script in arg on the activity's WebView and
				// delivers the result to the ValueCallback in payload. The tablet variant is the
				// default branch.
				TableBridge.evaluate(((wm_TableActivity) target).webView, (String) arg,
					(android.webkit.ValueCallback<String>) payload);
				return;
			}
			case 5: {
				TagDialogFragment fragment = (TagDialogFragment) target;
				RecyclerView recyclerView = (RecyclerView) payload;
				String tag = (String) arg;
				java.util.ArrayList<Tag> tags = fragment.visibleTags;
				// Scrolls only while the fragment is attached, has a view, still owns this
				// RecyclerView and is not in screen mode 3. Otherwise a late task could scroll a
				// list that has been replaced.
				if (fragment.isAdded() && fragment.getView() != null &&
					recyclerView == fragment.tagList &&
					fragment.screenMode != 3) {
					for (int i = 0; i < tags.size(); i++) {
						// Finds the first visible tag whose guid equals arg. If none matches,
						// nothing happens.
						if (tag.equals(tags.get(i).guid)) {
							recyclerView.smoothScrollToPosition(i);
							break;
						}
					}
				}
				return;
			}
			case 6: {
				String guid = (String) arg;
				Note note = (Note) target;
				String value = (String) payload;
				String key = guid;
				EventBus bus = EventBus.getDefault();
				// Posts a successful AiEvent keyed by the guid in arg, carrying the note's
				// messages as categories and the payload string as text.
				AiEvent event = new AiEvent();
				event.success = true;
				event.key = key;
				event.categories = note.messages;
				event.text = value;
				bus.post(event);
				return;
			}
			case 7: {
				// Runs when an attachment sync for one sheet key ends. Payload holds that
				// attempt's result code.
				SyncScheduler scheduler = (SyncScheduler) target;
				String sheetKey = (String) arg;
				java.util.concurrent.atomic.AtomicInteger result =
					(java.util.concurrent.atomic.AtomicInteger) payload;

				java.util.HashMap<String, Integer> retries = scheduler.attachmentRetryCounts;

				// The key leaves the in-progress set before the result is checked, so another sync
				// for it can start in either case.
				scheduler.syncingKeys.remove(sheetKey);

				// Result code 2 skips the retry bookkeeping. The retry count and next-retry time
				// are left unchanged.
				if (result.get() == 2) {
					break;
				}

				// The attempt counter is capped at 7, which also bounds the shift below.
				int nextAttempt = Math.min(
					retries.getOrDefault(sheetKey, 0) + 1,
					7);

				// Exponential backoff starting at 30 seconds, capped at 30 minutes.
				long backoffSeconds = Math.min(
					(1L << Math.min(nextAttempt - 1, 6)) * 30L,
					1800L);

				retries.put(sheetKey, nextAttempt);
				// Stores the absolute time in seconds before which this key should not be retried.
				scheduler.attachmentRetryTimes.put(sheetKey,
					SyncScheduler.nowSeconds() + backoffSeconds);
				break;
			}
			case 8: {
				SyncScheduler scheduler = (SyncScheduler) target;
				Note note = (Note) payload;
				String sheetKey = (String) arg;
				ApiClient client = ApiClient.getInstance();
				// Payload is the note whose AI task is sent, and arg is the sheet key handed on to
				// the response listener.
				androidx.transition.a_2 listener = new androidx.transition.a_2(scheduler, sheetKey, note, 5);
				// When no user is logged in, the listener is called at once with all five flags
				// false and no request is made.
				if (!UserAccount.getInstance().isLoggedIn()) {
					listener.d(false, false, false, false, false);
				} else {
					HashMap<String, Object> task = new HashMap<>();
					task.put("key", note.key);
					task.put("type", note.type);
					// Boolean note fields are sent as the strings "1" or "0" inside the task JSON.
					task.put("downloaded", note.downloaded ? "1" : "0");
					task.put("not_exists", note.notExists ? "1" : "0");
					task.put("limited", note.limited ? "1" : "0");
					task.put("messages", CategoryStore.serializeMessages(note.messages));
					String taskJson = new JSONObject(task).toString();
					HashMap<String, String> params = new HashMap<>();
					params.put("task", taskJson);
					// The whole task travels as one JSON string under the "task" parameter of the
					// "ai" request. The reply goes to the listener through ResponseDispatcher.
					new HttpRequest("ai", UserAccount.getInstance().getToken(), params,
						new ResponseDispatcher(client, listener, 7)).requestV1();
				}
				break;
			}
			case 9: {
				SyncScheduler scheduler = (SyncScheduler) target;
				SheetKey expectedSheetKey = (SheetKey) payload;
				String sheetKey = (String) arg;

				// Posts the "sheet too big" state only if the generation and user id captured
				// earlier still match the scheduler's session, so results from an older login or
				// session are dropped.
				if (scheduler.isCurrentSession(expectedSheetKey.generation, expectedSheetKey.userId)) {
					EventBus bus = EventBus.getDefault();
					StateEvent event = new StateEvent();
					event.data = new java.util.HashMap<String, Object>();
					event.data.put("guid", sheetKey);
					event.sheetTooBig = true;
					bus.post(event);
				}
				break;
			}
			case 10: {
				// Target is a one-element array used to return the result. arg lists guids missing
				// on the server, and payload holds the remote sheet records, which may be null.
				boolean[] completed = (boolean[]) target;
				java.util.ArrayList<String> missingRemoteItems = (java.util.ArrayList<String>) arg;
				java.util.ArrayList<java.util.HashMap<String, String>> remoteSheetItems =
					(java.util.ArrayList<java.util.HashMap<String, String>>) payload;
				// completed[0] is set true only when at least one sheet row was actually reset to
				// version -1 and need_sync 0.
				Database db = Database.getInstance();
				boolean ok = false;
				if (missingRemoteItems != null) {
					java.util.HashMap<String, java.util.HashMap<String, String>> remoteItemMap = null;
					// Remote records are indexed by local_id. Null records and records with an
					// empty local_id are skipped, and a repeated local_id keeps the last record.
					if (remoteSheetItems != null) {
						remoteItemMap = new java.util.HashMap<String, java.util.HashMap<String, String>>();
						for (java.util.HashMap<String, String> item : remoteSheetItems) {
							if (item == null) {
								continue;
							}
							if (TextUtils.isEmpty((String) item.get("local_id"))) {
								continue;
							}
							remoteItemMap.put(item.get("local_id"), item);
						}
					}
					// All resets run in one transaction. Any Throwable ends it without commit and
					// is rethrown, so completed[0] is not written in that case.
					db.beginTransaction();
					ok = false;
					try {
						java.util.Iterator<String> it = missingRemoteItems.iterator();
						while (it.hasNext()) {
							String guid = it.next();
							java.util.HashMap<String, String> remoteItem = null;
							// With a null remote list, the map stays null and every missing guid
							// is reset without checks.
							if (remoteItemMap != null) {
								remoteItem = remoteItemMap.get(guid);
							}
							// With a remote list, a guid that has no remote record is left
							// untouched.
							if (remoteItemMap != null && remoteItem == null) {
								continue;
							}
							// Only reset sheets whose local state still matches the remote copy.
							if (remoteItem != null) {
								String query = "SELECT need_sync, version, folder, original_folder, rank, fav, pin FROM " +
									"sheets" + " WHERE guid = ?";
								java.util.ArrayList<java.util.ArrayList<Object>> results =
									db.query(query, new String[]{guid});
								// A guid with no local row is skipped.
								if (results.isEmpty()) {
									continue;
								}
								java.util.ArrayList<Object> row = results.get(0);
								String rnsStr = (String) row.get(0);
								if (rnsStr == null) {
									rnsStr = "";
								}
								int rns = 0;
								try {
									// Numeric columns that are null or fail to parse count as 0.
									// So a local version "" and a remote usn "0" are treated as
									// equal.
									rns = Integer.parseInt(rnsStr);
								} catch (Exception e) {
								}
								// Only rows whose need_sync parses to 1 can be reset.
								if (rns != 1) {
									continue;
								}
								String versionStr = (String) row.get(1);
								if (versionStr == null) {
									versionStr = "";
								}
								int versionValue = 0;
								try {
									versionValue = Integer.parseInt(versionStr);
								} catch (Exception e) {
								}
								String usnStr = (String) remoteItem.get("usn");
								if (usnStr == null) {
									usnStr = "";
								}
								int usnValue = 0;
								try {
									usnValue = Integer.parseInt(usnStr);
								} catch (Exception e) {
								}
								// The local version must equal the remote usn. For example,
								// version 12 against usn 13 skips the row.
								if (versionValue != usnValue) {
									continue;
								}
								String folderValue = (String) row.get(2);
								if (folderValue == null) {
									folderValue = "";
								}
								String remoteFolder = remoteItem.get("directory_local_id");
								if (remoteFolder == null) {
									remoteFolder = "";
								}
								// Folder, original folder, fav and pin are compared as strings,
								// with null taken as "". Rank and sort are compared as integers.
								if (!folderValue.equals(remoteFolder)) {
									continue;
								}
								String originalFolderValue = (String) row.get(3);
								if (originalFolderValue == null) {
									originalFolderValue = "";
								}
								String remoteOriginalFolder = remoteItem.get("history_directory_local_id");
								if (remoteOriginalFolder == null) {
									remoteOriginalFolder = "";
								}
								if (!originalFolderValue.equals(remoteOriginalFolder)) {
									continue;
								}
								String rankValue = (String) row.get(4);
								if (rankValue == null) {
									rankValue = "";
								}
								int rankValue1 = 0;
								try {
									rankValue1 = Integer.parseInt(rankValue);
								} catch (Exception e) {
								}
								String remoteRank = remoteItem.get("sort");
								if (remoteRank == null) {
									remoteRank = "";
								}
								int remoteRankValue = 0;
								try {
									remoteRankValue = Integer.parseInt(remoteRank);
								} catch (Exception e) {
								}
								if (rankValue1 != remoteRankValue) {
									continue;
								}
								String favValue = (String) row.get(5);
								if (favValue == null) {
									favValue = "";
								}
								String remoteFav = remoteItem.get("fav");
								if (remoteFav == null) {
									remoteFav = "";
								}
								if (!favValue.equals(remoteFav)) {
									continue;
								}
								String pinValue = (String) row.get(6);
								if (pinValue == null) {
									pinValue = "";
								}
								String remotePin = remoteItem.get("pin");
								if (remotePin == null) {
									remotePin = "";
								}
								if (!pinValue.equals(remotePin)) {
									continue;
								}
							}
							// Reaching this line means the row passed every check, or there was no
							// remote list to check against.
							String sql = "UPDATE " + "sheets" + " set version = -1, need_sync = 0 where guid = ?";
							boolean dirty = db.executeUpdate(sql, new String[]{guid}, true);
							if (dirty) {
								ok = true;
							}
						}
					} catch (Throwable e) {
						db.endTransaction(false);
						throw e;
					}
					db.endTransaction(true);
				}
				completed[0] = ok;
				return;
			}
			case 11: {
				String clonedUpdateInfo = (String) arg;
				// Target is the downloaded update file, arg the release text shown in the dialog,
				// and payload the update info used by the skip button.
				java.io.File updateFile = (java.io.File) target;
				app.update.UpdateInfo updateInfo = (app.update.UpdateInfo) payload;

				wm_Application application = wm_Application.instance;
				// Prefers the application's current activity. Otherwise it asks an
				// ActivityTracker, registering one first if none exists yet.
				Context ctx = application.currentActivity;
				if (ctx == null) {
					ActivityTracker tracker = ActivityTracker.instance;
					if (tracker == null) {
						application.registerActivityLifecycleCallbacks(ActivityTracker.instance = new ActivityTracker());
					}
					ctx = ActivityTracker.instance.currentActivity;
				}
				// With no activity to show a dialog on, the update prompt is dropped and
				// lastUpdate stays unchanged.
				if (ctx == null) {
					break;
				}

				// Records the prompt time in epoch seconds, set only when the dialog is actually
				// shown.
				ApiClient.lastUpdate = (new Date()).getTime() / 1000;

				AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.alert_dialog_theme);
				builder.setTitle(R.string.update_title);
				// The message is the new_version_available string with the app name filled in,
				// then a blank line, then the release text.
				String msg = String.format(ctx.getString(R.string.new_version_available), "Renbevio") + "\n\n" + clonedUpdateInfo;
				builder.setMessage(msg);

				// Positive installs from the file, neutral skips this version using the update
				// info, and negative only dismisses.
				builder.setPositiveButton(
					R.string.update_now,
					new DialogActionListener(
						6,
						ctx,
						updateFile));
				builder.setNegativeButton(
					R.string.later_update,
					new DialogDismissListener(10));
				builder.setNeutralButton(
					R.string.skip_update,
					new DialogActionListener(
						7,
						updateInfo,
						updateFile));

				builder.show();
				break;
			}
			case 12: {
				AuthNotifierBase notifier = (AuthNotifierBase) target;
				String token = (String) arg;
				String message = (String) payload;
				// The login screen is held through a weak reference. If it has been collected, the
				// token and message are not delivered.
				wm_LoginActivity listener =
					(wm_LoginActivity) ((BaseActivity) notifier.weakListener.get());
				if (listener == null) {
					break;
				}
				listener.onLoginSuccess(token, message);
				break;
			}
			case 13: {
				Sheet sheet = (Sheet) target;
				FragmentRefreshCallback callback =
					(FragmentRefreshCallback) arg;
				SheetItem connectedItem = (SheetItem) payload;

				SheetStore store = SheetStore.getInstance();
				// The fetched sheet goes into the shared store before the staleness check, so the
				// cache is updated even when the result is discarded.
				Sheet cachedSheet = store.updateSheet(sheet);

				wm_MainActivity activity = (wm_MainActivity) callback.target;
				long loaderId = callback.requestId;
				String key = callback.tag;

				// A result from an older shortcut request, whose id no longer equals
				// shortcutCounter, is ignored, as is one for a finishing or destroyed activity.
				if (activity.isFinishing() || activity.isDestroyed() ||
					loaderId != activity.shortcutCounter) break;

				// A sheet that was not found, has a missing parent or is unresolved is treated as
				// a deleted shortcut. The app's shortcuts are refreshed and an alert is shown.
				if (connectedItem == null || !connectedItem.found ||
					connectedItem.missingParent || !connectedItem.resolved) {
					activity.pendingSheetGuid = null;
					activity.showContent();
					SheetShortcuts shortcuts = SheetShortcuts.getInstance();
					shortcuts.refreshShortcuts(activity);
					activity.showShortcutDeletedAlert();
					break;
				}

				// Because of the check above, only protectedAncestor can still decide this branch.
				// A protected ancestor leads to the locked alert in the else branch.
				if (connectedItem.found && !connectedItem.missingParent &&
					connectedItem.resolved && !connectedItem.protectedAncestor) {
					// The location resolved but the store returned no cached sheet, so this is
					// also handled as a deleted shortcut.
					if (cachedSheet == null) {
						activity.pendingSheetGuid = null;
						activity.showContent();
						SheetShortcuts shortcuts = SheetShortcuts.getInstance();
						shortcuts.refreshShortcuts(activity);
						activity.showShortcutDeletedAlert();
						break;
					}

					activity.pendingSheetGuid = null;

					DownloadState downloadState = DownloadState.getInstance();
					// The shortcut's group becomes the current download group before navigating.
					downloadState.currentGroup = connectedItem.groupGuid;
					activity.awaitingShortcutHide = true;
					activity.stoppedAwaitingShortcut = false;

					// A sheet with pending sync opens straight in the editor. Otherwise the sheets
					// list opens at that sheet inside its group.
					if (cachedSheet.pendingSync) {
						Bundle extras = new Bundle();
						extras.putString("sheet_id", key);
						extras.putString("group_title", connectedItem.groupTitle);
						extras.putString("shortcut_group_guid", connectedItem.groupGuid);
						activity.launchActivityWithExtras(activity, wm_EditorActivity.class, extras, 0);
					} else {
						Bundle extras = new Bundle();
						extras.putBoolean("foldable", true);
						extras.putString("group_guid", connectedItem.groupGuid);
						extras.putString("sheet_guid", key);
						activity.launchActivityWithExtras(activity, wm_SheetsActivity.class, extras, 0);
					}
					// Zero animations make the shortcut jump appear immediate.
					activity.overridePendingTransition(0, 0);
				} else {
					activity.pendingSheetGuid = null;
					activity.showContent();

					AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
					builder.setMessage(activity.getString(R.string.sheet_shortcut_locked_alert));
					builder.setPositiveButton(
						activity.getString(R.string.ok),
						new DialogDismissListener(24));
					builder.show();
				}
				break;
			}
			case 14: {
				SheetShortcuts shortcuts = (SheetShortcuts) target;
				String guid = (String) arg;
				ItemKey listener = (ItemKey) payload;

				// An empty or null guid gives an empty list instead of a list holding an empty
				// entry.
				java.util.ArrayList<String> tempList = new java.util.ArrayList<String>();
				if (!TextUtils.isEmpty(guid)) {
					tempList.add(guid);
				}

				GroupManager manager = GroupManager.getInstance();
				// expandedIds is copied and the subscription state read on this thread, so the
				// background task works on a snapshot instead of live manager state.
				java.util.HashSet<String> expandedIds = new java.util.HashSet<String>(manager.expandedIds);
				boolean subscribed = UserAccount.getInstance().isSubscribed();

				// The shortcut work runs on the named sheet_shortcuts executor with the snapshot
				// and the caller's listener.
				ExecutorUtil.execute("co.renbevio.android.sheet_shortcuts",
					new androidx.fragment.app.c(shortcuts, tempList, expandedIds, subscribed, listener, 4));
				break;
			}
			case 15: {
				SheetShortcuts shortcuts = (SheetShortcuts) target;
				String key = (String) arg;
				FragmentRefreshCallback listener = (FragmentRefreshCallback) payload;

				GroupManager manager = GroupManager.getInstance();
				// Same snapshot as kind 14, but the single key is passed as-is with a refresh
				// callback as the listener.
				java.util.HashSet<String> expandedIds = new java.util.HashSet<String>(manager.expandedIds);
				boolean subscribed = UserAccount.getInstance().isSubscribed();

				ExecutorUtil.execute("co.renbevio.android.sheet_shortcuts",
					new androidx.fragment.app.c(shortcuts, key, expandedIds, subscribed, listener, 5));
				break;
			}
			case 16: {
				Editable editable = (Editable) target;
				RowColumnPair pair = (RowColumnPair) payload;
				String title = (String) arg;

				// Covers the characters from pair.row for the length of the title. For example,
				// row 5 and title "abc" give the range 5 to 8, end exclusive.
				int start = pair.row;
				int end = start + title.length();
				java.util.ArrayList<BaseReplacementSpan> spans = DisplayUtils.findSpans(editable, start, end, BaseReplacementSpan.class);
				if (!spans.isEmpty()) {
					for (BaseReplacementSpan span : spans) {
						int s = editable.getSpanStart(span);
						int e = editable.getSpanEnd(span);
						// Each replacement span found there is set again at its current bounds
						// with SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge is not
						// pulled into it. Spans no longer attached report -1 and are skipped.
						if (s >= 0 && e >= 0) {
							editable.setSpan(span, s, e, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
				break;
			}
			case 17: {
				ImageExporter activity = (ImageExporter) target;
				java.util.ArrayList<File> files = (java.util.ArrayList<File>) payload;
				String target = (String) arg;
				// Nothing is done once the exporter is destroyed, so no toast or chooser can
				// appear over a closed screen.
				if (activity.destroyed.get()) {
					break;
				}
				// An empty file list means the export produced nothing and is reported as a
				// failure.
				if (files.isEmpty()) {
					Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_SHORT).show();
					break;
				}
				// The first two share targets send only the first file, passing 0 or 1 to
				// shareImage.
				if ("wechat-friend".equals(target)) {
					activity.shareImage(files.get(0), 0);
					break;
				}
				if ("wechat-moments".equals(target)) {
					activity.shareImage(files.get(0), 1);
					break;
				}
				if ("system-share".equals(target)) {
					ArrayList<android.net.Uri> uris = new ArrayList<android.net.Uri>();
					// A file that cannot get a provider URI is logged and left out. The share goes
					// ahead with the others.
					for (File file : files) {
						try {
							uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
						} catch (Throwable t) {
							android.util.Log.e("RenbevioExportImage", "Unable to share exported image", t);
						}
					}
					if (uris.isEmpty()) {
						Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_SHORT).show();
						break;
					}
					// One URI uses ACTION_SEND with a single stream. Two or more use
					// ACTION_SEND_MULTIPLE with a list.
					Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_TITLE, activity.documentTitle);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					if (uris.size() == 1) {
						intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					} else {
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					}
					// The ClipData holds every URI so that FLAG_GRANT_READ_URI_PERMISSION covers
					// them all, not only the first.
					ClipData clipData = ClipData.newUri(activity.getContentResolver(), activity.documentTitle, uris.get(0));
					for (int index = 1; index < uris.size(); index++) {
						clipData.addItem(new ClipData.Item(uris.get(index)));
					}
					intent.setClipData(clipData);
					try {
						activity.startActivity(Intent.createChooser(intent, activity.documentTitle));
					} catch (Throwable t) {
						Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				// On API 28 without write permission, the files are kept in pendingExports and
				// permission is requested. The export continues from the permission result, not
				// here.
				if (Build.VERSION.SDK_INT == 28 && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
					activity.pendingExports = new java.util.ArrayList<File>(files);
					activity.exportSource.permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					break;
				}
				try {
					// Any other target saves the files through an ExportRunnable of kind 11 on the
					// exporter's bridge executor. A failure to submit is ignored.
					activity.bridgeExecutor.execute(new ExportRunnable(11, activity, files));
				} catch (Throwable ignored) {
				}
				break;
			}
			case 18: {
				wm_MindMapView mindMapView = (wm_MindMapView) target;
				String groupGuid = (String) arg;
				Connector connector = (Connector) payload;
				// The listener comes from a weak reference and is used without a null check.
				MindMapListener listener = (MindMapListener) mindMapView.listenerRef.get();
				// Reports the connector's start, id and end together with the group guid given in
				// arg.
				listener.onConnectorUpdated(
					connector.start,
					groupGuid,
					connector.id,
					connector.end);
				break;
			}
			case 19: {
				SheetStore store = (SheetStore) target;
				java.util.ArrayList<Sheet> sheets = (java.util.ArrayList<Sheet>) arg;
				HashMap<String, Object> extra = (HashMap<String, Object>) payload;
				// The store's existing list instance is cleared and refilled rather than replaced,
				// so any holder of store.sheets sees the new contents.
				ArrayList<Sheet> oldData = store.sheets;
				oldData.clear();
				oldData.addAll(sheets);
				EventBus bus = EventBus.getDefault();
				SheetEvent event = new SheetEvent();
				// The sorted order comes back as a list change: the screens apply its diff (data).
				event.sheetsReloaded = true;
				event.data = extra;
				bus.post(event);
				break;
			}
			case 20: {
				SheetStore store = (SheetStore) target;
				String key = (String) arg;
				app.editor2.ActionCallback callback = (app.editor2.ActionCallback) payload;
				// An empty key clears syncKey to null instead of storing an empty string, before
				// the sync is scheduled with the given callback.
				if (TextUtils.isEmpty(key)) {
					store.syncKey = null;
				} else {
					store.syncKey = key;
				}
				store.scheduleSync(false, callback);
				break;
			}
			case 21: {
				SheetStore store = (SheetStore) target;
				Sheet updatedSheet = (Sheet) arg;
				ResultCallback callback = (ResultCallback) payload;
				// The callback gets whatever updateSheet returns and may be null. The callback
				// itself is optional.
				Sheet cachedSheet = store.updateSheet(updatedSheet);
				if (callback != null) {
					callback.onResult(cachedSheet);
				}
				break;
			}
			case 22: {
				Group group = (Group) target;
				String key = (String) arg;
				SheetCallbacks callbacks = (SheetCallbacks) payload;
				// Other open groups are collapsed before this group gets the sheet and is
				// selected. The change notice goes out only after callbacks.onDone().
				GroupManager.getInstance().collapseOpened();
				group.setSheet(key);
				group.setSelected(true);
				callbacks.onDone();
				GroupManager.getInstance().notifyChanged(null);
				break;
			}
			case 23: {
				GroupFragment fragment = (GroupFragment) target;
				RecyclerView recyclerView = (RecyclerView) payload;
				String tag = (String) arg;
				// Scrolls only while the fragment is attached, still owns this list and is still
				// waiting for this tag, so a late task is harmless.
				if (fragment.isAdded() && fragment.getView() != null &&
					recyclerView == fragment.groupList &&
					tag.equals(fragment.currentTag)) {
					int pos = fragment.indexOfGroup("tag:" + tag);
					if (pos != -1) {
						// currentTag is cleared only after the group is found, so a miss leaves
						// the request pending.
						fragment.currentTag = null;
						fragment.scrollToItem(pos, true);
					}
				}
				break;
			}
			case 24: {
				// Tablet version of kind 0. arg supplies the file name, and the share or failure
				// task goes to tablet classes.
				wm_Tablet_MainActivity toShare = (wm_Tablet_MainActivity) target;
				String undoAction = (String) arg;
				Bitmap bitmap = (Bitmap) payload;

				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				String baseName = undoAction;
				if (TextUtils.isEmpty(baseName)) {
					baseName = DisplayUtils.getDefaultName();
				}
				String fileName = baseName + ".jpeg";
				fileName = FileCache.sanitizeFileName(fileName);
				File file = new File(dir, fileName);
				file = FileCache.uniqueFile(file, "(", ")");
				boolean saved = false;
				try (FileOutputStream output = new FileOutputStream(file)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
					output.flush();
					output.getFD().sync();
					output.close();
					saved = true;
				} catch (Exception e) {
				}
				bitmap.recycle();
				if (saved) {
					// After a successful save, the share runs on the "main" executor through
					// ShareFileRunnable kind 1, with the same name and file.
					ExecutorUtil.execute("main", new ShareFileRunnable(toShare, undoAction, file, 1));
				} else {
					ExecutorUtil.execute("main", new MainActivityTask2(toShare, 4));
				}
				return;
			}
			default: {
				// Tablet table screen: the same script evaluation as kind 4, reached for every
				// kind without its own case.
				TableBridge.evaluate(((wm_Tablet_TableActivity) target).webView, (String) arg,
					(android.webkit.ValueCallback<String>) payload);
			}
		}
	}

	/**
	 * Lets a caller pass a String as the third argument. The fields are stored exactly as with the
	 * main constructor.
	 */
	public ActionRunnable(Object target, Object payload, String arg, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
		this.arg = arg;
	}

	/**
	 * Lets a caller pass the String first. The same four fields are stored.
	 */
	public ActionRunnable(String arg, Object target, Object payload, int kind) {
		this.kind = kind;
		this.arg = arg;
		this.target = target;
		this.payload = payload;
	}
}
