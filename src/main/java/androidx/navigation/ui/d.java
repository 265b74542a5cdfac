package androidx.navigation.ui;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.browser.trusted.TrustedTaskRunnable;

import app.api.ApiClient;
import app.editor2.ActionCallback;
import app.editor2.Callback;
import app.editor2.ResultCallback;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.editor2.GroupManager;
import app.sync.AckHandler;
import app.sync.AckTask;
import app.sync.ExecutorUtil;
import app.sync.LoginCallback;
import app.sync.ResponseCallback;
import app.sync.ResponseHandler;
import app.sync.ResultListener;
import app.sync.ResultListener2;
import app.sync.SheetCallback;
import app.sync.SheetSyncCallback;
import app.sync.StateListener;
import app.sync.SyncCallback2;
import app.ui.AccountActionTask;
import app.ui.EmailBindResultRunnable;
import app.ui.SheetListFragment;
import app.ui2.FragmentTaskCallback;

import co.renbevio.android.activities.wm_EmailBindActivity;
import co.renbevio.android.activities.wm_HistoryPreviewActivity;
import co.renbevio.android.editor.wm_Editor;

/**
 * Callback chosen by {@code a}. With (id, b_3, c) it carries a screen and a value: 1 and 2 take
 * the bind-phone and bind-mail answers ({@link #c(int, boolean)}, {@link #f}), 7 and 26 the answer
 * of a lock-password change, 3, 5, 6 and 24 run after a sheet sync or a group change, 23 receives
 * a looked-up sheet and 25 only holds the tablet info panel's activity and sheet guid. With
 * (client, b_3, c, id) it reads one server answer (8-22) and hands it to the callback b_3, c being
 * the token the request was made with.
 */
public final class d implements ResultListener2, ActionCallback, Callback, ResultCallback, StateListener {
    public final int a;
    public final Object b_3;
    public final Object c;

    public d(int id, Object target, Object value) {
        this.a = id;
        this.b_3 = target;
        this.c = value;
    }

    /** The client is not kept; requests reach it through ApiClient.getInstance(). */
    public d(Object client, Object target, Object value, int id) {
        this.a = id;
        this.b_3 = target;
        this.c = value;
    }

    /** Id 1: answer to "bind/sms" (code 0 when not logged in). */
    public final void c(int code, boolean success) {
        ExecutorUtil.execute("main", new AccountActionTask(this.b_3, success, (String) this.c, code, 0));
    }

    /** Id 2: answer to "mail/bind". */
    public final void f(boolean success) {
        wm_EmailBindActivity activity = (wm_EmailBindActivity) this.b_3;
        if (success) {
            ExecutorUtil.execute("main", new TrustedTaskRunnable(8, activity, this.c));
        } else {
            // Status 0: only the loading state is cleared.
            ExecutorUtil.execute("main", new EmailBindResultRunnable(activity, false, 0, 1));
        }
    }

    /** Ids 7 (wm_ChangeLockPasswordActivity) and 26 (LockPasswordFragment): setDirPassword. */
    @Override
    public final void onStateChanged(int code, boolean success) {
        ExecutorUtil.execute("main", new AccountActionTask(this.b_3, success, (String) this.c, code, this.a == 7 ? 1 : 3));
    }

    @Override
    public final void onDone() {
        switch (this.a) {
            case 3: {
                // The previewed version was saved as a new sheet: its guid goes back to the
                // history list, which opens it.
                wm_HistoryPreviewActivity activity = (wm_HistoryPreviewActivity) this.b_3;
                Intent intent = new Intent();
                intent.putExtra("guid", (String) this.c);
                activity.setResult(-1, intent);
                activity.finish();
                return;
            }
            case 5:
                // The duplicated sheet is in the reloaded list: bring it into view.
                ExecutorUtil.execute("main", new TrustedTaskRunnable(10, this.b_3, this.c));
                return;
            case 6: {
                // The selected sheets were moved to the group c.
                SheetListFragment fragment = (SheetListFragment) this.b_3;
                if (fragment.isAdded()) {
                    fragment.exitActionMenu();
                }
                GroupManager.getInstance().notifyChanged(null);
                return;
            }
            default:
                // 24: the restored sheets' groups are known again; sync the store.
                ((SheetStore) this.b_3).scheduleSync(true, (ActionCallback) this.c);
                return;
        }
    }

    /** Id 23: the sheet the editor asked for, if it still waits for it. */
    @Override
    public final void onResult(Sheet sheet) {
        wm_Editor editor = (wm_Editor) this.b_3;
        if (TextUtils.equals(editor.contentCache, (String) this.c)) {
            if (sheet != null && sheet.isLoaded()) {
                editor.setPage(sheet);
            } else {
                editor.contentCache = null;
            }
        }
    }

    private static JSONObject json(Object data) {
        return data instanceof JSONObject ? (JSONObject) data : null;
    }

    private static HashMap toMap(JSONObject data) {
        return data != null ? ApiClient.parseStringMap(data) : null;
    }

    private static ArrayList objects(JSONObject data, String key) {
        return data != null ? ApiClient.parseObjectArray(data.optJSONArray(key)) : null;
    }

    /** The "delete" list of an answer: local ids, given as strings or as objects with local_id. */
    private static ArrayList localIds(JSONObject data) {
        JSONArray array = data != null ? data.optJSONArray("delete") : null;
        if (array == null) {
            return null;
        }
        ArrayList ids = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String id = item != null ? item.optString("local_id") : array.optString(i);
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public final void onResult(int code, String message, Object data) {
        ApiClient.handleAuthError(code);
        boolean success = code == 200 && "success".equals(message);
        JSONObject body = success ? json(data) : null;
        switch (this.a) {
            case 8: {
                // alldata/article: the server's changed sheets and the ones it deleted.
                HashMap result = null;
                if (body != null) {
                    result = new HashMap();
                    result.put("article", objects(body, "article"));
                    result.put("delete", objects(body, "delete"));
                }
                ((SheetSyncCallback) this.b_3).onSheetResponse(success, result);
                return;
            }
            case 9:
                // rubbish/delete: the sheets the server removed from its trash.
                ((FragmentTaskCallback) this.b_3).acknowledgeEmptyTrash(localIds(body), success);
                return;
            case 10:
                // article: a new sheet; 413 (HTTP status, reported as -413) means it is too big.
                ((SheetCallback) this.b_3).handleAck(success, false, code == -413 || code == 413, toMap(body));
                return;
            case 11:
                // directory/delete: the server's groups, merged after the deleted ones are gone.
                ((AckHandler) this.b_3).ackDeletion(objects(body, "directory"), success);
                return;
            case 15:
                // article/delete
                ((AckHandler) this.b_3).ackDeletion(localIds(body), success);
                return;
            case 12:
                // Sheet body upload: 404 the sheet is gone on the server, 413 the body is too big.
                ((AckTask) this.b_3).applyAck(success, code == 404, code == -413 || code == 413, toMap(body));
                return;
            case 13:
                // ApiClient.postRequest: the answer as it came (b_3 is the token here).
                ((ResponseCallback) this.c).onResponse(success, code, json(data));
                return;
            case 14:
                // article/batch: sheets the server changed, and guids it no longer has.
                ((AckHandler) this.b_3).ackSheetMetadata(objects(body, "article"), localIds(body), success);
                return;
            case 16:
                // directory/batch
                ((ResultListener) this.b_3).onResult(success, body != null && body.optBoolean("reset_sheets"),
                        objects(body, "directory"));
                return;
            case 17:
                // directory: a new group; the answer lists it as the server now holds it.
                ((ResponseHandler) this.b_3).ackNewFolder(objects(body, "directory"), success);
                return;
            case 18:
                // alldata/directory/locked: every group of the account.
                ((SyncCallback2) this.b_3).pullAll(objects(body, "directory"), success);
                return;
            case 19:
                // file (delete)
                ((app.sync.ResultCallback) this.b_3).onResult(success);
                return;
            case 20:
                // file: how much of the attachment the server holds.
                ((LoginCallback) this.b_3).onFileState(toMap(body), success);
                return;
            case 21:
                // user/file: the account's files.
                ((LoginCallback) this.b_3).onFileList(objects(body, "file"), success);
                return;
            default:
                // 22: one chunk of an attachment sent to upload.app.example/file.
                ((LoginCallback) this.b_3).onChunkSent(toMap(body), code, success);
                return;
        }
    }
}
