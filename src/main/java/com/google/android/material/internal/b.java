/*
 * Runs one of twelve numbered follow-up actions, or a default one, against the target object and
 * boolean result it was built with; the kind fixed at construction picks the action. run casts the
 * target to the type that action expects, so a kind paired with the wrong object fails with a
 * ClassCastException when run. Most actions branch on the flag: true takes a success path
 * (navigation, stored values, event posts) and false shows an error. All three fields are final,
 * so an instance can be handed to anything that runs a Runnable.
 */
package com.google.android.material.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.editor.EditorListener;
import app.events.ExportEvent;
import app.export.ImageExporter;
import app.ui2.AccountFragment;
import app.ui2.DeleteFragment;
import app.editor2.Group;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.SyncScheduler;
import app.sync.UserAccount;
import app.ui.DialogDismissListener;
import app.ui.DialogDismissListener2;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_AccountDeleteActivity;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import java.lang.ref.Reference;
import java.util.concurrent.atomic.AtomicBoolean;
import org.greenrobot.eventbus.EventBus;
import app.sync.DatabaseLock;

public final class b implements Runnable {
	/**
	 * Selects which action run performs.
	 */
	public final int a; 
	/**
	 * Object the action works on; its runtime type must match what the case for a casts it to.
	 */
	public final Object c; 
	/**
	 * Result being reported. Most cases use true as the success path; cases 3, 6, 10 and 11 pass
	 * it on as a value instead.
	 */
	public final boolean b;
	
	/**
	 * The argument order differs from the field order: the target comes first, then the flag, then
	 * the kind.
	 */
	public b(Object obj, boolean bl, int i) {
		this.a = i;
		this.c = obj;
		this.b = bl; 
	}
	
	@Override
	public final void run() {
		int kind = this.a;
		boolean flag = this.b;
		Object target = this.c;
		// Kinds 1 to 12 have their own cases. Any other value falls to default and treats the
		// target as a DeleteFragment.
		switch (kind) {
			// Phone code request result. On success the code button is disabled, a task is posted
			// to it to run after 60000 ms (one minute, since postDelayed takes milliseconds), and
			// a sent toast is shown. On failure the error text goes into the phone field's helper
			// text.
			case 1:
				wm_AIBindPhoneActivity activity = (wm_AIBindPhoneActivity) target;
				int bindPhoneFlag = wm_AIBindPhoneActivity.DEFAULT_FLAG;
				activity.setProgressVisible(false);
				if (flag) {
					activity.getCodeButton.setEnabled(false);
					activity.getCodeButton.postDelayed(new androidx.constraintlayout.helper.widget.a_2(10, activity), 60000L);
					Toast.makeText(activity, activity.getResources().getString(R.string.phone_send_tips), Toast.LENGTH_SHORT).show();
				} else {
					activity.phoneField.setHelperText(activity.getResources().getString(R.string.phone_code_err));
				}
				return;
				
			// Privacy consent result. On success the shown state is recorded both in the in-memory
			// account and in the Database. The activity then finishes with RESULT_OK and an intent
			// whose class depends on whether the device is a tablet, carrying the running type,
			// input and muse values as extras.
			case 2:
				wm_AIPrivacyActivity activity2 = (wm_AIPrivacyActivity) target;
				int privacyFlag = wm_AIPrivacyActivity.DEFAULT_FLAG;
				activity2.loadingView.setVisibility(View.GONE);
				if (flag) {
					UserAccount.getInstance().aiPrivacyShown = true;
					Database.getInstance().put("1", "ai_privacy_shown");
					Intent intent;
					if (DisplayUtils.isTablet()) {
						intent = new Intent(activity2, wm_Tablet_MainActivity.class);
					} else {
						intent = new Intent(activity2, wm_EditorActivity.class);
					}
					Bundle bundle = new Bundle();
					bundle.putString("ai_running_type", activity2.runningType);
					bundle.putBoolean("need_show_ai_input", activity2.needShowAiInput);
					bundle.putBoolean("muse", activity2.isMuseMode);
					intent.putExtras(bundle);
					activity2.setResult(Activity.RESULT_OK, intent);
					activity2.finish();
				} else {
					// On failure only an error dialog is shown, and the activity stays open.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity2, R.style.alert_dialog_theme);
					builder.setMessage(R.string.ai_privacy_error);
					DialogDismissListener dialogDismissListener = new DialogDismissListener(0);
					builder.setNegativeButton(R.string.ok, dialogDismissListener);
					builder.show();
				}
				return;
				
			case 3:
				wm_MainActivity activity3 = (wm_MainActivity) target;
				if (flag) {
					activity3.loadingView.setVisibility(View.VISIBLE);
				} else {
					activity3.loadingView.setVisibility(View.GONE);
				}
				return;
				
			// On success the account email is cleared and the adapter is told to redraw with it.
			// On failure only the loading view is hidden.
			case 4:
				wm_AccountActivity activity4 = (wm_AccountActivity) target;
				int accountFlag = wm_AccountActivity.NONE;
				activity4.loadingView.setVisibility(View.GONE);
				if (flag) {
					UserAccount userAccount = UserAccount.getInstance();
					userAccount.setEmail("");
					activity4.adapter.notifyDataSetChanged();
				}
				return;
				
			case 5:
				wm_AccountDeleteActivity activity5 = (wm_AccountDeleteActivity) target;
				int deleteFlag = wm_AccountDeleteActivity.NONE;
				activity5.loadingView.setVisibility(View.GONE);
				// On success the main activity is started with fixed intent flags, and an
				// ExportEvent marked deleted is posted on the default EventBus. On failure a
				// dialog offers OK and Cancel.
				if (flag) {
					Intent intent2 = new Intent(activity5, wm_MainActivity.class);
					intent2.setFlags(603979776);
					activity5.startActivity(intent2);
					EventBus eventBus = EventBus.getDefault();
					ExportEvent exportEvent = new ExportEvent();
					exportEvent.deleted = true;
					eventBus.post(exportEvent);
				} else {
					AlertDialog.Builder builder2 = new AlertDialog.Builder(activity5, R.style.alert_dialog_theme);
					builder2.setMessage(activity5.getResources().getString(R.string.delete_account_err));
					builder2.setPositiveButton(activity5.getResources().getString(R.string.ok), new DialogDismissListener2(8));
					builder2.setNegativeButton(activity5.getResources().getString(R.string.cancel), new DialogDismissListener2(9));
					builder2.show();
				}
				return;
				
			// The target is itself the shared holder, and the flag is written into it.
			case 6:
				((AtomicBoolean) this.c).set(flag);
				return;
				
			// When true, the current check time is persisted under check_attachment_deletion,
			// backup is paused and attachments resume. When false, the check time is moved back
			// relative to now and not persisted. The running flag is cleared on both paths.
			case 7:
				SyncScheduler syncScheduler = (SyncScheduler) target;
				if (flag) {
					Database.getInstance().putValue(String.valueOf(syncScheduler.attachmentDeletionCheckTime), "check_attachment_deletion");
					
					syncScheduler.backupPaused = true;
					syncScheduler.attachmentsPaused = false;
				} else {
					syncScheduler.attachmentDeletionCheckTime = SyncScheduler.nowSeconds() - 86100L;
				}
				syncScheduler.attachmentDeletionRunning = false;
				return;
				
			case 8:
				wm_Editor editor = (wm_Editor)this.c;
				int editorFlag = wm_Editor.DEFAULT_FLAGS;
				// Spans are re-applied, the view optionally scrolls to the selection, and then the
				// content is handed to the listener.
				editor.refreshSpans();
				
				if (flag) {
					editor.scrollToSelection(true);
				}
				Reference<EditorListener> weakReference = editor.listenerRef;
				// Both the reference and its referent are checked, because the listener can be
				// unset or the reference already cleared.
				if (weakReference != null && weakReference.get() != null) {
					((EditorListener) editor.listenerRef.get()).onResult(editor.content);
				}
				return;
				
			case 9:
				ImageExporter imageExporter = (ImageExporter) target;
				// No toast is made once destroyed is set. The message is saved on success and
				// export_failed otherwise.
				if (!imageExporter.destroyed.get()) {
					Toast toast = Toast.makeText(imageExporter, flag ? R.string.saved : R.string.export_failed, Toast.LENGTH_SHORT);
					toast.show();
				}
				return;
				
			case 10:
				wm_MindMapView mindMapView = (wm_MindMapView) this.c;
				int mindMapFlag = wm_MindMapView.DEFAULT_VALUE;
				mindMapView.centerView(flag);
				return;
				
			// Stores the expanded state as 1 or 0 for the group's guid. The lock is released in
			// finally even if execute throws.
			case 11:
				Group group = (Group) target;
				Database database = Database.getInstance();
				String str = group.guid;
				String[] strArr = {String.valueOf(flag ? 1 : 0), str};
				DatabaseLock databaseLock = database.lock;
				databaseLock.lock();
				try {
					database.execute("UPDATE groups set expanded = ? where guid = ?", strArr);
				} finally {
					databaseLock.unlock();
				}
				return;
				
			// Same as case 4, but it hides the fragment's progress bar.
			case 12:
				AccountFragment accountFragment = (AccountFragment) this.c;
				accountFragment.progressBar.setVisibility(View.GONE);
				if (flag) {
					UserAccount userAccount2 = UserAccount.getInstance();
					userAccount2.setEmail("");
					accountFragment.adapter.notifyDataSetChanged();
				}
				return;
				
			default:
				DeleteFragment deleteFragment = (DeleteFragment)this.c;
				deleteFragment.loadingView.setVisibility(View.GONE);
				if (flag) {
					// requireActivity throws when the fragment is not attached, so the close
					// animation runs only while it is added. The deleted event is posted either
					// way.
					if (deleteFragment.isAdded()) {
						wm_Tablet_SettingsActivity activity6 = (wm_Tablet_SettingsActivity) deleteFragment.requireActivity();
						activity6.animateClose();
					}
					EventBus eventBus2 = EventBus.getDefault();
					ExportEvent exportEvent2 = new ExportEvent();
					exportEvent2.deleted = true;
					eventBus2.post(exportEvent2);
				} else {
					AlertDialog.Builder builder3 = new AlertDialog.Builder(deleteFragment.requireContext(), R.style.alert_dialog_theme);
					builder3.setMessage(R.string.delete_account_err);
					builder3.setPositiveButton(R.string.ok, new DialogDismissListener(16));
					builder3.setNegativeButton(R.string.cancel, new DialogDismissListener(17));
					builder3.show();
				}
		}
	}
}
