/*
 * Bundles many small deferred jobs into one Runnable. The constructor stores a job number and a
 * target object, and run() switches on the number, casts the target to the type that job expects
 * and works on it. The jobs include UI touch-ups (keyboard, toasts, scrolling, focus, fades), a
 * database check for pending trash sync, file deletion, preparing and loading a local web page,
 * and an update check that reads a version file over HTTPS and may download an APK. Any number
 * without its own case runs the target as a Runnable at background priority, and a target of the
 * wrong type makes run() throw ClassCastException.
 */
package androidx.constraintlayout.helper.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.constraintlayout.core.state.b;
import androidx.core.content.ContextCompat;


import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_ExportImageActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_PasswordActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.editor.wm_ScrollBar;
import co.renbevio.android.wm_Application;


import app.ui.BaseActivity;
import app.ui.TagDialogFragment;

import app.settings.adapters.RefreshTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.net.ssl.HttpsURLConnection;
import java.net.URL;
import java.io.InputStream;
import java.io.FileOutputStream;
import org.json.JSONObject;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.browser.trusted.TrustedTaskRunnable;
import app.update.UpdateInfo;
import app.api.UpdateConfig;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import app.sync.AuthNotifierBase;
import app.sync.Database;
import app.sync.ExportRunnable;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.FileCache;
import app.sync.RemoteResult;
import app.sync.SheetShortcuts;
import app.sync.UserAccount;

import app.editor.StyledEditText;


import app.editor2.GroupManager;


import app.theme.ThemeManager;

import app.sync.FileCopier;
import app.sync.DatabaseLock;

/**
 * Runs one of several deferred actions, chosen by {@code a}, on the object {@code b}.
 */
public final class a_2 implements Runnable {
    /**
     * Chooses the branch of run(): 9 through 28 each have a case, and every other value falls to
     * the default branch.
     */
    public final int a;
    /**
     * The job's target, whose runtime type must match the cast in the case for a, for example a
     * boolean[] with at least one slot for 21 or a File[] for 23.
     */
    public final Object b;

    /**
     * Stores both values unchanged; nothing is checked until run() casts the target.
     */
    public a_2(int taskId, Object target) {
        this.a = taskId;
        this.b = target;
    }

    @Override
    public final void run() {
        int taskType = a;
        // Value written to the trash-sync setting in case 21 when nothing is pending.
        String offValue = "0";
        // Default for the hide_ai_template placeholder in case 14; it becomes "0" when AI is not
        // disabled.
        String hideAiValue = "1";
        int index = 0;
        // Case 21's result when the sheets query finds a row, in which case the groups query is
        // skipped.
        boolean defaultPending = true;
        Object current = b;
        switch (taskType) {
            case 9: {
                wm_Application application = (wm_Application) current;
                wm_Application instance = wm_Application.instance;
                application.getClass();
                // Acts only when some ids are expanded: it clears them, refreshes the sheet
                // shortcuts and notifies listeners. With none expanded, nothing happens.
                if (!GroupManager.getInstance().expandedIds.isEmpty()) {
                    HashSet expanded = GroupManager.getInstance().expandedIds;
                    if (!expanded.isEmpty()) {
                        expanded.clear();
                    }
                    SheetShortcuts.getInstance().refreshShortcuts(application);
                    GroupManager.getInstance().notifyChanged(new b(9));
                }
                return;
            }
            case 10:
                ((wm_AIBindPhoneActivity) current).getCodeButton.setEnabled(true);
                return;
            case 11: {
                BaseActivity activity = (BaseActivity) current;
                // The service is looked up by its context name and used without a null check.
                InputMethodManager systemService = (InputMethodManager) activity.getSystemService("input_method");
                View currentFocus = activity.getCurrentFocus();
                // When nothing has focus, a new unattached View supplies the token, so the call
                // never receives a null view.
                systemService.hideSoftInputFromWindow((currentFocus == null ? new View(activity) : currentFocus)
                        .getWindowToken(), 0);
                return;
            }
            case 12: {
                wm_EditorInfoActivity activity = (wm_EditorInfoActivity) current;
                activity.loadingProgress.setVisibility(View.GONE);
                Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show();
                return;
            }
            case 13: {
                wm_ExportImageActivity activity = (wm_ExportImageActivity) current;
                int defaultFlag = wm_ExportImageActivity.DEFAULT_FLAG;
                activity.recyclerView.smoothScrollToPosition(activity.currentTemplate);
                return;
            }
            case 14: {
                // Unpacks the bundled muse page and fills in its placeholders before loading it.
                wm_MuseActivity activity = (wm_MuseActivity) current;
                // pageLoaded blocks a second concurrent unpack. It is reset only after a
                // successful unzip, so when unzip returns false the flag stays true and later runs
                // skip this whole block.
                if (!activity.pageLoaded) {
                    activity.pageLoaded = true;
                    File cacheDir = FileCache.getCacheDirectory();
                    File museDir = new File(cacheDir, "muse");
                    // Only direct children are deleted, so if the folder holds subfolders its
                    // delete() fails; the exists check below then skips mkdir and reuses the
                    // folder.
                    if (museDir.exists()) {
                        if (museDir.isDirectory()) {
                            File[] files = museDir.listFiles();
                            if (files != null) {
                                for (File child : files) {
                                    child.delete();
                                }
                            }
                        }
                        museDir.delete();
                    }
                    if (!museDir.exists()) {
                        museDir.mkdir();
                    }

                    String zipName;
                    // Tablets get their own page bundle, and phones get the plain one.
                    if (DisplayUtils.isTablet()) {
                        zipName = "muse_tablet.zip";
                    } else {
                        zipName = "muse.zip";
                    }
                    byte[] bytes = wm_Application.loadAssetBytes(zipName);
                    File zipFile = new File(cacheDir, zipName);
                    // The asset bytes are written to a real file in the cache because unzip works
                    // on files.
                    FileCache.writeBytes(zipFile, bytes);
                    if (DisplayUtils.unzip(zipFile, museDir, null)) {
                        // The assignment also records the page file on the activity, and both the
                        // rewrite and the loaded URL use it.
                        String html = FileCache.readText(activity.cacheFile = new File(museDir, "index.html"));
                        // When the page is empty or unreadable, the placeholders are skipped, but
                        // the file is still loaded below.
                        if (!TextUtils.isEmpty(html)) {
                            String isMember = UserAccount.getInstance().isSubscribed() ? "1" : "0";
                            String aiMember = UserAccount.getInstance().hasAiEnd() ? "1" : "0";
                            String lang = activity.getString(R.string.lang);
                            String userName = UserAccount.getInstance().getName();
                            String theme = ThemeManager.getInstance().theme.themeKey();
                            String token = UserAccount.getInstance().getToken();
                            String networkState = activity.networkState;
                            if (!DownloadState.getInstance().isAiDisabled()) {
                                hideAiValue = "0";
                            }
                            // Any language other than zh is sent as en, so fr becomes en.
                            if (!lang.equals("zh")) {
                                lang = "en";
                            }
                            // Each placeholder is replaced only if it is present; an empty user
                            // name becomes "**".
                            if (html.contains("{**user_name**}")) {
                                html = html.replace("{**user_name**}", TextUtils.isEmpty(userName) ? "**" : userName);
                            }
                            if (html.contains("{**theme**}")) {
                                html = html.replace("{**theme**}", theme);
                            }
                            if (html.contains("{**locale**}")) {
                                html = html.replace("{**locale**}", lang);
                            }
                            if (html.contains("{**tk**}")) {
                                html = html.replace("{**tk**}", token);
                            }
                            if (html.contains("{**is_member**}")) {
                                html = html.replace("{**is_member**}", isMember);
                            }
                            if (html.contains("{**is_ai_member**}")) {
                                html = html.replace("{**is_ai_member**}", aiMember);
                            }
                            if (html.contains("{**alpha**}")) {
                                // The alpha placeholder always gets "0", whatever the account
                                // state.
                                html = html.replace("{**alpha**}", "0");
                            }
                            if (html.contains("{**online**}")) {
                                html = html.replace("{**online**}", networkState);
                            }
                            String finalHtml = html.contains("{**hide_ai_template**}")
                                    ? html.replace("{**hide_ai_template**}", hideAiValue) : html;
                            FileCache.writeText(activity.cacheFile, finalHtml);
                        }
                        String absolutePath = activity.cacheFile.getAbsolutePath();
                        activity.webView.loadUrl("file://" + absolutePath);
                        activity.pageLoaded = false;
                    }
                }
                return;
            }
            case 15: {
                wm_PasswordActivity activity = (wm_PasswordActivity) current;
                activity.show_keyboard(activity.passwordInput);
                return;
            }
            case 16: {
                wm_SheetsActivity activity = (wm_SheetsActivity) current;
                int noFlags = wm_SheetsActivity.NO_FLAGS;
                activity.updateFabVisibility();
                return;
            }
            case 17: {
                TagDialogFragment fragment = (TagDialogFragment) current;
                // Acts only while the fragment is attached and in screen mode 3; when it is
                // detached, requireContext would throw.
                if (fragment.isAdded() && fragment.screenMode == 3) {
                    fragment.nameEditor.requestFocus();
                    InputMethodManager systemService = ContextCompat.getSystemService(fragment.requireContext(),
                            InputMethodManager.class);
                    if (systemService != null) {
                        // Flag 1 is SHOW_IMPLICIT. The editor asks for focus first so the keyboard
                        // attaches to it.
                        systemService.showSoftInput(fragment.nameEditor, 1);
                    }
                }
                return;
            }
            case 18: {
                wm_InviteActivity activity = (wm_InviteActivity) current;
                int requestCode = wm_InviteActivity.requestCode;
                activity.getClass();
                // The text on the title depends on the account's noShareItems flag, choosing
                // between the two invitation tips.
                if (UserAccount.getInstance().noShareItems) {
                    activity.titleText.setText(activity.getString(R.string.invitation_tips2));
                } else {
                    activity.titleText.setText(activity.getString(R.string.invitation_tips));
                }
                return;
            }
            case 19: {
                Activity activity = (wm_SettingsActivity) current;
                int requestCode = wm_SettingsActivity.requestCode;
                activity.getClass();
                Intent intent = new Intent(activity, wm_MainActivity.class);
                intent.putExtra("logout", true);
                // Returns RESULT_OK (-1) with an intent carrying logout=true to the caller, then
                // closes this activity.
                activity.setResult(-1, intent);
                activity.finish();
                return;
            }
            case 20: {
                wm_SubscribeActivity activity = (wm_SubscribeActivity) current;
                // Starts a RefreshTask at once and repeats it every 2100 ms on the activity's
                // timer; each run of this case adds another schedule.
                activity.timer.schedule(new RefreshTask(0, activity), 0L, 2100L);
                return;
            }
            case 21: {
                boolean[] results = (boolean[]) current;
                Database db = Database.getInstance();
                DatabaseLock lock = db.lock;
                // The lock spans both queries and is released in finally even if a query throws.
                lock.lock();
                boolean hasPending;
                try {
                    // If any sheet has need_sync -2, the result is true and groups are not
                    // queried. Otherwise it is true only when a group with can_delete 1 has
                    // need_sync -2, and false when both queries return no rows.
                    hasPending = db.query("SELECT 1 FROM sheets WHERE need_sync = -2 LIMIT 1", null).isEmpty()
                            ? !db.query("SELECT 1 FROM groups WHERE need_sync = -2 AND can_delete = 1 LIMIT 1", null)
                                    .isEmpty() : defaultPending;
                } finally {
                    lock.unlock();
                }
                // The first slot carries the answer back to the caller, and the same answer is
                // saved as "1" or "0" under the sync_empty_trash setting.
                results[0] = hasPending;
                Database.getInstance().putSetting(results[0] ? "1" : offValue, "sync_empty_trash");
                return;
            }
            case 22:
                ((AtomicReference) current).set(new RemoteResult(false, false, false, false, true));
                return;
            case 23: {
                File[] files = (File[]) current;
                int length = files.length;
                // Files are deleted in array order, and an IOException from one is swallowed so
                // the rest are still tried.
                for (; index < length; index++) {
                    File file = files[index];
                    try {
                        if (false) {
                            throw (IOException) null;
                        }
                        FileCopier.deleteFile(file);
                    } catch (IOException e) {}
                }
                return;
            }
            case 24: {
                // ApiClient(boolean): the version file on the download host names the newest
                // APK. A newer one than this build is fetched once into the download folder;
                // TrustedTaskRunnable 23 then checks the file and offers the update.
                UpdateConfig config = (UpdateConfig) current;
                try {
                    // A missing version_code reads as 0, which never exceeds the installed code,
                    // so the method returns early.
                    JSONObject json = new JSONObject(readUrl(config.url));
                    int versionCode = json.optInt("version_code");
                    Activity activity = config.activity;
                    long installed = PackageInfoCompat.getLongVersionCode(
                            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                    String apkUrl = json.optString("url");
                    // For example, remote 120 with installed 120 stops here, while 121 with a
                    // non-empty url goes on to download.
                    if (versionCode <= installed || TextUtils.isEmpty(apkUrl)) {
                        return;
                    }
                    UpdateInfo info = new UpdateInfo();
                    info.versionCode = versionCode;
                    info.versionName = json.optString("version_name");
                    info.md5 = json.optString("md5");
                    // The name includes the version code, so a file already present for that
                    // version skips the download and is reused.
                    File apkFile = new File(FileCache.getDownloadDir(), "notes_alpha_android_" + versionCode + ".apk");
                    if (!apkFile.exists()) {
                        HttpsURLConnection connection = (HttpsURLConnection) new URL(apkUrl).openConnection();
                        try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(apkFile)) {
                            // The APK is streamed to disk in 8 KB chunks.
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            // The connection is closed whether or not the copy succeeds.
                            connection.disconnect();
                        }
                    }
                    // Runs synchronously on the current thread, after any download has finished.
                    new TrustedTaskRunnable(23, info, activity).run();
                } catch (Exception ignored) {
                    // No answer or no file: the check is tried again on the next start.
                }
                return;
            }
            case 25:
                // The export job is handed to ExecutorUtil.runAs under a named save thread.
                ExecutorUtil.runAs("co.renbevio.android.sheet_save_thread", (ExportRunnable) current);
                return;
            case 26: {
                // The activity is held only weakly; once it has been collected, get() returns null
                // and nothing is done.
                wm_LoginActivity activity = (wm_LoginActivity) ((AuthNotifierBase) current).weakListener.get();
                if (activity == null) {
                    return;
                }
                Dialog dialog = activity.loginDialog;
                // Only a dialog that is showing is dismissed, and the field is then cleared so a
                // later call finds null.
                if (dialog != null && dialog.isShowing()) {
                    activity.loginDialog.dismiss();
                    activity.loginDialog = null;
                }
                return;
            }
            case 27: {
                View view = (wm_ScrollBar) current;
                int initialValue = wm_ScrollBar.INITIAL_VALUE;
                // Fades the bar to fully transparent over 250 ms; the view stays in the layout
                // with its visibility unchanged.
                view.animate().alpha(0.0F).setDuration(250L).start();
                return;
            }
            case 28:
                ((StyledEditText) current).refreshSpanStyles();
                return;
            default: {
                Runnable runnable = (Runnable) current;
                // Priority 10 is THREAD_PRIORITY_BACKGROUND, and it applies to whichever thread
                // calls run().
                android.os.Process.setThreadPriority(10);
                runnable.run();
                return;
            }
        }
    }

    /** The body of a GET on an HTTPS address, as UTF-8 text. */
    private static String readUrl(String address) throws IOException {
        // The cast to HttpsURLConnection throws ClassCastException for a plain http address; case
        // 24 catches that along with network errors.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        // Waits up to 10 s to connect and 30 s between reads before an exception is thrown.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole body is buffered before being decoded as UTF-8, so large responses are
            // held fully in memory.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
