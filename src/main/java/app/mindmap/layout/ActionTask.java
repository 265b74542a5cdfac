/*
 * Runs one small step chosen by an integer code against a target object, casting the target to the
 * type that code expects. The steps cover saving a sheet, reacting to a sync result, reloading
 * tags, hiding the soft keyboard, filling a bundled web page with account and theme values,
 * starting height animations, setting an invitation title and applying the theme's night mode. The
 * target has to match its code's cast, or run throws ClassCastException. Every code without its
 * own case falls through to the theme branch.
 */
package app.mindmap.layout;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDelegate;

import co.renbevio.android.R;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;
import co.renbevio.android.wm_Application;

import app.editor2.ActionCallback;
import app.editor2.Group;
import app.editor2.ResultCallback;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.TagManager;
import app.events.StateEvent;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.EventPoster;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui2.ActivityAnimListener;
import app.ui2.BaseActivity;
import app.ui2.BaseFragment;
import app.ui2.InviteFragment;
import app.ui2.LockPasswordAnimatorListener;
import app.ui2.LockPasswordTopMarginAnimatorUpdater;
import app.ui2.TopMarginUpdater;

import java.io.File;
import org.greenrobot.eventbus.EventBus;
import app.sync.CallbackResult;

/**
 * Both fields are final, so each run of one instance repeats the same step on the same object.
 */
public final class ActionTask implements Runnable {
	public final int action;
	public final Object target;

	public ActionTask(int action, Object target) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void run() {
		// The cases are not in numeric order. Codes 0 to 12 each have a branch, and any other
		// value, negative ones included, reaches the theme branch at default.
		switch (this.action) {
		case 0:
			wm_MindMapView view = (wm_MindMapView) this.target;
			// The node editor's selection changed: the listener, while still referenced, refreshes
			// its cursor buttons; otherwise this does nothing.
			if (view.listenerRef != null && view.listenerRef.get() != null) {
				((MindMapListener) view.listenerRef.get()).refreshView();
				return;
			}
			return;
		case 2:
		    Sheet sheet = (Sheet) this.target;
			// Only the flag reset holds the sheet's monitor; the database write after it runs
			// outside the lock, so threads synchronizing on the sheet are not held for the save.
			synchronized (sheet) {
				sheet.saveQueued = false;
			}
			sheet.saveToDatabase();
			return;
		case 3:
			CallbackResult callResult = (CallbackResult) this.target;
			// A true result schedules a sync with true and no callback. A false one re-sorts the
			// sheets only while the store reports paused, and otherwise does nothing.
			if (callResult.value) {
				SheetStore.getInstance().scheduleSync(true, null);
			} else if (SheetStore.getInstance().paused) {
				SheetStore.getInstance().sortSheets();
			}
			return;
		case 4:
			ResultCallback store = (ResultCallback) this.target;
			// The callback is always handed null as its result here.
			store.onResult(null);
			return;
		case 6:
			TagManager tm = (TagManager) this.target;
			tm.loadTags();
			// The event is posted through the executor named main only after loadTags has
			// returned.
			ExecutorUtil.execute2("main", new EventPoster(13));
			return;
        case 1:
            ((Group) this.target).moveTo(500, "", false);
            return;
		case 5:
			ActionCallback callback = (ActionCallback) this.target;
			callback.onDone();
			return;
		case 7:
		    BaseActivity activity = (BaseActivity) this.target;
	         InputMethodManager imm = (InputMethodManager)
	                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	         // When nothing has focus, a new unattached view stands in, so getWindowToken still
	         // has a receiver.
	         View v = activity.getCurrentFocus();
	         if (v == null) {
	             v = new View(activity);
	         }
	         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	         return;
		case 8:
		    BaseFragment fragment = (BaseFragment) this.target;
		    // requireActivity throws IllegalStateException when the fragment is not attached; the
		    // empty catch swallows that and any other exception, and the task then ends without
		    // hiding anything.
		    try {
                InputMethodManager imm2 = (InputMethodManager)
                    fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View v2 = fragment.requireActivity().getCurrentFocus();
                if (v2 == null) {
                    v2 = new View(fragment.requireActivity());
                }
                imm2.hideSoftInputFromWindow(v2.getWindowToken(), 0);
		    } catch (Exception e) {
		    }
	         return;
		case 9:
    		wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) this.target;
			// While loaded is true a run returns at once. It is set before the work and cleared
			// only after the page is handed to the web view, so if unzipping fails it stays true
			// and later runs return immediately.
			if (museView.loaded)
				return;
			museView.loaded = true;
			File cache = FileCache.getCacheDirectory();
			File museDir = new File(cache, "muse");
			// Clears any earlier extraction: entries directly inside go first, because File.delete
			// removes only empty directories.
			if (museDir.exists()) {
				if (museDir.isDirectory()) {
					File[] files = museDir.listFiles();
					if (files != null) {
						for (File file : files) {
							file.delete();
						}
					}
				}
				museDir.delete();
			}
			// mkdir runs when the folder is absent, either because none existed or because the
			// delete above removed it.
			if (!museDir.exists()) {
				museDir.mkdir();
			}
			String museZip = "muse.zip";
			// Tablets get their own archive; the chosen asset is written into the cache folder
			// first, because unzip takes a File.
			if (DisplayUtils.isTablet()) {
				museZip = "muse_tablet.zip";
			}
			byte[] museData = wm_Application.loadAssetBytes(museZip);
			File museZipFile = new File(cache, museZip);
            FileCache.writeBytes(museZipFile, museData);

            boolean flag = DisplayUtils.unzip(museZipFile, museDir, null);
            // Everything below runs only when unzip reports success; on failure nothing is loaded.
            if (flag) {
                museView.cacheFile = new File(museDir, "index.html");
                String text = FileCache.readText(museView.cacheFile);
                // An empty page is not rewritten but is still loaded below.
                if (!TextUtils.isEmpty(text)) {

                    String memberFlag = (UserAccount.getInstance().isSubscribed() ? "1" : "0");
                    String aiMemberFlag = (UserAccount.getInstance().hasAiEnd() ? "1" : "0");
                    String locale = museView.context.getString(R.string.lang);
                    String username = UserAccount.getInstance().getName();
                    String themeName = ThemeManager.getInstance().getCurrentThemeName();
                    String token = UserAccount.getInstance().getToken();
                    String hideAiTemplate = DownloadState.getInstance().isAiDisabled() ? "1" : "0";
                    // Any language value other than zh reaches the page as en, so the page only
                    // ever sees those two.
                    if (!locale.equals("zh"))
                        locale = "en";
                    // Each placeholder is replaced only if present, and then everywhere it occurs;
                    // an empty user name is swapped for a fixed fallback first.
                    if (text.contains("{**user_name**}")) {
                        if (TextUtils.isEmpty(username)) {
                            username = "**";
                        }
                        text = text.replace("{**user_name**}", username);
                    }
                    if (text.contains("{**theme**}"))
                        text = text.replace("{**theme**}", themeName);
                    if (text.contains("{**locale**}"))
                        text = text.replace("{**locale**}", locale);
                    if (text.contains("{**tk**}"))
                        text = text.replace("{**tk**}", token);
                    if (text.contains("{**is_member**}"))
                        text = text.replace("{**is_member**}", memberFlag);
                    if (text.contains("{**is_ai_member**}"))
                        text = text.replace("{**is_ai_member**}", aiMemberFlag);
					// Unlike the other placeholders, which come from account, theme or view state,
					// alpha is always filled with 0.
					if (text.contains("{**alpha**}"))
						text = text.replace("{**alpha**}", "0");
					if (text.contains("{**online**}"))
						text = text.replace("{**online**}", museView.networkFlag);
                    if (text.contains("{**hide_ai_template**}"))
                    	text = text.replace("{**hide_ai_template**}", hideAiTemplate);

                    // The filled text overwrites the extracted index.html, so the web view reads
                    // the substituted values from disk.
                    FileCache.writeText(museView.cacheFile, text);
                }
                String path = museView.cacheFile.getAbsolutePath();
                museView.webView.loadUrl("file://" + path);
                museView.loaded = false;
            }
            return;
		case 10:
			{
				wm_Tablet_HistoryActivity historyActivity = (wm_Tablet_HistoryActivity) this.target;
	            // An int animation from the screen height down to 0 over 200 ms. The updater gets
	            // each intermediate value, the listener the lifecycle callbacks, and the curve is
	            // set on the enclosing AnimatorSet.
	            ValueAnimator animator = ValueAnimator.ofInt(wm_Application.getScreenHeight(), 0);
	            animator.setDuration(200);

	            animator.addUpdateListener(new TopMarginUpdater(historyActivity, 1));
	            animator.addListener(new ActivityAnimListener(historyActivity, 0));
	            AnimatorSet set = new AnimatorSet();
	            set.setInterpolator(new AccelerateDecelerateInterpolator());
	            set.play(animator);
	            set.start();
			}
			return;
        case 11:
            InviteFragment inviteFragment = (InviteFragment) this.target;
            // Picks one of two invitation titles from the account's noShareItems flag.
            if (UserAccount.getInstance().noShareItems) {
                inviteFragment.titleView.setText(inviteFragment.getString(R.string.invitation_tips2));
            } else {
                inviteFragment.titleView.setText(inviteFragment.getString(R.string.invitation_tips));
            }
            return;
		case 12:
			{
				wm_Tablet_SettingsLockPasswordActivity historyActivity = (wm_Tablet_SettingsLockPasswordActivity) this.target;
	            // Same 200 ms screen-height-to-0 animation as code 10, driven by the lock-password
	            // updater and listener instead.
	            ValueAnimator animator = ValueAnimator.ofInt(wm_Application.getScreenHeight(), 0);
	            animator.setDuration(200);

	            animator.addUpdateListener(new LockPasswordTopMarginAnimatorUpdater(historyActivity, 1));
	            animator.addListener(new LockPasswordAnimatorListener(historyActivity, 0));
	            AnimatorSet set = new AnimatorSet();
	            set.setInterpolator(new AccelerateDecelerateInterpolator());
	            set.play(animator);
	            set.start();
			}
			break;
		default:
			ThemeManager themeManager = (ThemeManager) this.target;
			// Sets the process-wide night mode from the current theme, then posts a StateEvent
			// with themeChanged set on the default EventBus.
			if (themeManager.theme.isDark()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
			} else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
			}
			StateEvent event = new StateEvent();
			event.themeChanged = true;
			EventBus.getDefault().post(event);
		}
	}

	/**
	 * Shortcut for code 6, so run treats the target as a TagManager and reloads its tags.
	 */
	public ActionTask(TagManager target, boolean flag) {
		this.action = 6;
		this.target = target;
	}
}
