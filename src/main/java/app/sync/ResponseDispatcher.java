/*
 * Packs many single-method listener interfaces into one class that carries a kind and a target.
 * Each callback casts target to the type that callback expects. onResult(int, String, Object) and
 * onDone choose their target type by kind; the other callbacks ignore kind and assume one fixed
 * type. A kind and target pair therefore only works with the callbacks it was built for, and any
 * mismatch throws ClassCastException. The network cases count an answer as successful only when
 * code is 200 and message is "success", then parse the payload and pass plain values to the
 * target.
 */
package app.sync;

import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_LoginEmailActivity;
import co.renbevio.android.editor.wm_FootnoteEditor;
import co.renbevio.android.editor.wm_KeyboardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient;
import app.editor.EditorCallback;
import app.editor.FootnoteEditorRunnable;
import app.editor2.ActionCallback;
import app.editor2.Callback;
import app.editor2.GroupManager;
import app.export.ImageExporter;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.markdown.Transformer;
import app.markup.MarkdownConverter;
import app.ui.LoginCallbackAdapter;
import app.ui.LoginResultRunnable;
import app.ui2.DeleteFragment;
import app.ui2.ExportPreviewFragment;
import app.ui2.GroupSelectorAdapter;
import app.ui2.HistoryPreviewFragment;
import app.ui2.ItemSelectListener;
import app.ui2.DeleteConfirmListener;
import app.ui2.SheetCallbacks;

/**
 * One instance serves one purpose, chosen by kind and target. Only the callback matching that pair
 * should be wired to it.
 */
public final class ResponseDispatcher
    implements ResultListener2,
               NestedScrollView.OnScrollChangeListener,
               PopupMenu.OnMenuItemClickListener,
               Sink,
               Transformer,
               ActionCallback,
               ActivityResultCallback,
               Callback,
               ItemSelectListener,
               ResultCallback
{

    // Selects how the target is interpreted by the callbacks below.
    public final int kind;
    /**
     * Never checked before it is cast. Most callbacks assume it is non-null; case 4 is the only
     * place that tests it for null.
     */
    public final Object target;

    public ResponseDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Most cases first pass the code to ApiClient.handleAuthError, so a 401 is seen there before
     * the target is told. Cases 4, 5, 6 and 11 skip that call.
     */
    @Override
    public void onResult(int code, String message, Object data) {
        switch (kind) {
            case 0: {
                SyncResultHandler handler = (SyncResultHandler) target;
                ApiClient.handleAuthError(code);
                boolean success = false;
                HashMap<String, String> result = null;
                if (code == 200 && message.equals("success")) {
                    success = true;
                    // Here success is set before the type check. A 200 "success" answer whose data
                    // is not a JSONObject still reports success, with a null result.
                    if (data instanceof JSONObject) {
                        HashMap<String, String> parsed = ApiClient.parseStringMap((JSONObject) data);
                        if (!parsed.isEmpty()) {
                            // The map is copied only when it is non-empty. An empty {} payload
                            // therefore gives success true with result null, and targets must
                            // treat null as "no entries".
                            result = new HashMap<>(parsed);
                        }
                    }
                }
                handler.onLoaded(success, result);
                break;
            }
            case 1: {
                SyncResultHandler handler = (SyncResultHandler) target;
                ApiClient.handleAuthError(code);
                boolean success = false;
                HashMap<String, String> result = null;
                if (code == 200 && message.equals("success")) {
                    success = true;
                    // Unlike case 0, data is cast without a type check, so a successful answer
                    // must carry a JSONObject.
                    HashMap<String, String> parsed = ApiClient.parseStringMap((JSONObject) data);
                    if (!parsed.isEmpty()) {
                        result = new HashMap<>(parsed);
                    }
                }
                handler.onLoaded(success, result);
                break;
            }
            case 2: {
                SyncResultHandler handler = (SyncResultHandler) target;
                ApiClient.handleAuthError(code);
                boolean success = false;
                HashMap<String, String> result = null;
                // The type check is part of the success test. A non-object payload reports failure
                // here, while case 0 reports success with a null result.
                if (code == 200 && message.equals("success") && data instanceof JSONObject) {
                    success = true;
                    HashMap<String, String> parsed = ApiClient.parseStringMap((JSONObject) data);
                    if (!parsed.isEmpty()) {
                        result = new HashMap<>(parsed);
                    }
                }
                handler.onLoaded(success, result);
                break;
            }
            case 3: {
                SyncResultHandler handler = (SyncResultHandler) target;
                ApiClient.handleAuthError(code);
                boolean success = false;
                HashMap<String, String> result = null;
                if (code == 200 && message.equals("success")) {
                    success = true;
                    HashMap<String, String> parsed = ApiClient.parseStringMap((JSONObject) data);
                    if (!parsed.isEmpty()) {
                        result = new HashMap<>(parsed);
                    }
                }
                handler.onLoaded(success, result);
                break;
            }
            // Parses the user profile. On failure every string stays null and every number stays
            // 0. On success, optString returns "" for missing keys, so absent fields arrive as
            // empty strings rather than null.
            case 4: {
                ItemListener listener = (ItemListener) target;
                if (listener != null) {
                    String name = null;
                    String avatar = null;
                    String unionId = null;
                    String userId = null;
                    String appleId = null;
                    String email = null;
                    String dirPassword = null;
                    String mobile = null;
                    int loginType = 0;
                    int sex = 0;
                    int exportCount = 0;
                    boolean isVip = false;
                    boolean isAiTip = false;
                    long size = 0;
                    long useSize = 0;
                    long memberSize = 0;
                    boolean success = false;

                    if (code == 200 && message.equals("success") && data instanceof JSONObject) {
                        success = true;
                        JSONObject jsonUser = (JSONObject) data;
                        name = jsonUser.optString("name");
                        avatar = jsonUser.optString("avatar");
                        sex = jsonUser.optInt("sex");
                        String isVip_ = jsonUser.optString("is_vvip");
                        isVip = Database.toBoolean(isVip_);
                        unionId = jsonUser.optString("unionid_id");
                        userId = jsonUser.optString("_id");
                        appleId = jsonUser.optString("apple_id");
                        email = jsonUser.optString("email");
                        String loginType_ = jsonUser.optString("login_type");
                        try {
                            // parseInt throws on "" or non-numeric text, and the catch maps that
                            // to 0. For example, "3" gives 3, and a missing login_type gives "",
                            // then 0.
                            loginType = Integer.parseInt(loginType_);
                        } catch (Exception e) {
                            loginType = 0;
                        }
                        String size_ = jsonUser.optString("size");
                        size = Database.toLong(size_);
                        String useSize_ = jsonUser.optString("use_size");
                        useSize = Database.toLong(useSize_);
                        String memberSize_ = jsonUser.optString("member_size");
                        memberSize = Database.toLong(memberSize_);
                        String exportCount_ = jsonUser.optString("export_count");
                        try {
                            exportCount = Integer.parseInt(exportCount_);
                        } catch (Exception e) {
                            exportCount = 0;
                        }
                        dirPassword = jsonUser.optString("dir_password");
                        String isAiTip_ = jsonUser.optString("is_ai_tip");
                        isAiTip = Database.toBoolean(isAiTip_);
                        mobile = jsonUser.optString("mobile");
                    }
                    listener.onSyncResult(success, name, avatar, sex, isVip, unionId, appleId, userId, email, loginType, size, useSize, memberSize, exportCount, dirPassword, isAiTip, mobile);
                }
                break;
            }
            // The same profile parse as case 4, but target is not null-checked and the values go
            // to onProfile.
            case 5: {
                com.google.android.material.sidesheet.ExportCountCallback exportCallback = (com.google.android.material.sidesheet.ExportCountCallback) target;
                String name = null;
                String avatar = null;
                String unionId = null;
                String userId = null;
                String appleId = null;
                String email = null;
                String dirPassword = null;
                String mobile = null;
                int loginType = 0;
                int sex = 0;
                int exportCount = 0;
                boolean isVip = false;
                boolean isAiTip = false;
                long size = 0;
                long useSize = 0;
                long memberSize = 0;
                boolean success = false;

                if (code == 200 && message.equals("success") && data instanceof JSONObject) {
                    success = true;
                    JSONObject jsonUserInfo = (JSONObject) data;
                    name = jsonUserInfo.optString("name");
                    avatar = jsonUserInfo.optString("avatar");
                    sex = jsonUserInfo.optInt("sex");
                    String isVip_ = jsonUserInfo.optString("is_vvip");
                    isVip = Database.toBoolean(isVip_);
                    unionId = jsonUserInfo.optString("unionid_id");
                    userId = jsonUserInfo.optString("_id");
                    appleId = jsonUserInfo.optString("apple_id");
                    email = jsonUserInfo.optString("email");
                    String loginType_ = jsonUserInfo.optString("login_type");
                    try {
                        loginType = Integer.parseInt(loginType_);
                    } catch (Exception e) {
                        loginType = 0;
                    }
                    String size_ = jsonUserInfo.optString("size");
                    size = Database.toLong(size_);
                    String useSize_ = jsonUserInfo.optString("use_size");
                    useSize = Database.toLong(useSize_);
                    String memberSize_ = jsonUserInfo.optString("member_size");
                    memberSize = Database.toLong(memberSize_);
                    String exportCount_ = jsonUserInfo.optString("export_count");
                    try {
                        exportCount = Integer.parseInt(exportCount_);
                    } catch (Exception e) {
                        exportCount = 0;
                    }
                    dirPassword = jsonUserInfo.optString("dir_password");
                    String isAiTip_ = jsonUserInfo.optString("is_ai_tip");
                    isAiTip = Database.toBoolean(isAiTip_);
                    mobile = jsonUserInfo.optString("mobile");
                }
                exportCallback.onProfile(success, name, avatar, sex, isVip, unionId, appleId, userId, email, loginType, size, useSize, memberSize, exportCount, dirPassword, isAiTip, mobile);
                break;
            }
            case 6: {
                LoginCallbackAdapter adapter = (LoginCallbackAdapter) target;
                String token = null;
                String userId = null;
                boolean isLimited = false;
                boolean success = false;
                // No auth-error hook here. A 200 answer counts as a login only with message
                // "success" or "402" and an object payload. A 409 only sets isLimited and leaves
                // success false, and any other code leaves all flags false.
                if (code == 200 && message.equals("success") && data instanceof JSONObject) {
                    success = true;
                    JSONObject jsonLogin = (JSONObject) data;
                    token = jsonLogin.optString("token");
                    userId = jsonLogin.optString("user_id");
                } else if (code == 200 && message.equals("402") && data instanceof JSONObject) {
                    // A "402" answer still carries the login token.
                    success = true;
                    JSONObject jsonLogin = (JSONObject) data;
                    token = jsonLogin.optString("token");
                    userId = jsonLogin.optString("user_id");
                } else if (code == 409) {
                    isLimited = true;
                }
                wm_LoginEmailActivity activity = adapter.activity;
                // The outcome, including the raw code, is not applied here. It is wrapped in a
                // LoginResultRunnable and handed to ExecutorUtil.execute2 under the "main" key.
                ExecutorUtil.execute2("main", new LoginResultRunnable(activity, success, token, userId, isLimited, code, 0));
                break;
            }
            case 7: {
                androidx.transition.a_2 controller = (androidx.transition.a_2) target;
                ApiClient.handleAuthError(code);
                boolean success = false;
                boolean unauthorized = false;
                boolean badRequest = false;
                boolean serverError = false;
                boolean networkError = false;
                // At most one flag is set. A 200 answer with another message, or codes such as
                // 403, leave all five false.
                if (code == 200 && message.equals("success")) {
                    success = true;
                } else if (code == 401) {
                    unauthorized = true;
                } else if (code == 400) {
                    badRequest = true;
                } else if (code == 500) {
                    serverError = true;
                } else if (code == -100) {
                    networkError = true;
                }
                controller.d(success, unauthorized, badRequest, serverError, networkError);
                break;
            }
            case 8: {
                SyncResultHandler handler = (SyncResultHandler) target;
                ApiClient.handleAuthError(code);
                boolean success = false;
                HashMap<String, ArrayList<String>> result = null;
                if (code == 200 && message.equals("success") && data instanceof JSONObject) {
                    success = true;
                    // The parsed map is passed on as returned, even when empty; there is no
                    // null-for-empty rule as in cases 0 to 3.
                    result = ApiClient.parseArrayMap((JSONObject) data);
                }
                handler.onAiChatsLoaded(success, result);
                break;
            }
            case 9: {
                androidx.constraintlayout.core.state.AiDeleteCallback controller = (androidx.constraintlayout.core.state.AiDeleteCallback) target;
                ApiClient.handleAuthError(code);
                boolean success = (code == 200 && message.equals("success"));
                controller.onDeleted(success);
                break;
            }
            case 10: {
                ListCallback listener = (ListCallback) target;
                ApiClient.handleAuthError(code);
                ArrayList<Object> items = null;
                boolean success = false;
                String dateStr = null;
                if (code == 200 && message.equals("success") && data instanceof JSONObject) {
                    success = true;
                    JSONObject jsonData = (JSONObject) data;
                    JSONArray dataArray = jsonData.optJSONArray("data");
                    // end_at is read as seconds and scaled to milliseconds. A missing end_at gives
                    // 0, which still formats to a date string. Formatting uses the device's
                    // default locale and time zone.
                    long endAt = jsonData.optLong("end_at");
                    long endMillis = endAt * 1000L;
                    Date date = new Date(endMillis);
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    dateStr = fmt.format(date);
                    // A missing "data" array leaves items null while success and the date still go
                    // out.
                    if (dataArray != null) {
                        items = ApiClient.parseObjectArray(dataArray);
                        // When parseObjectArray returns null, the target gets (null, null, false)
                        // and the method returns at once.
                        if (items == null) {
                            listener.onListResult(null, null, false);
                            return;
                        }
                    }
                }
                listener.onListResult(dateStr, items, success);
                break;
            }
            case 11: {
                LoginCallbackAdapter adapter = (LoginCallbackAdapter) target;
                // No auth-error hook. The raw code goes along with the success flag.
                boolean success = (code == 200 && message.equals("success"));
                adapter.onStateChanged(code, success);
                break;
            }
            case 12: {
                androidx.fragment.app.i_2 fragment = (androidx.fragment.app.i_2) target;
                ApiClient.handleAuthError(code);
                boolean success = (code == 200 && message.equals("success"));
                fragment.c(code, success);
                break;
            }
            // Every kind not listed above ends here, including values above 12, so target must
            // then be of this type.
            default: {
                androidx.navigation.ui.d searchHandler = (androidx.navigation.ui.d) target;
                ApiClient.handleAuthError(code);
                boolean success = (code == 200 && message.equals("success"));
                searchHandler.c(code, success);
                break;
            }
        }
    }

    @Override
    public void onDone() {
        switch (kind) {
            // The sheet callbacks run first, and only then is GroupManager told that its data
            // changed.
            case 21: {
                SheetCallbacks callbacks = (SheetCallbacks) target;
                callbacks.onDone();
                GroupManager.getInstance().notifyChanged(null);
                break;
            }
            // Any kind other than 21 treats target as the group selector adapter and refreshes all
            // its rows.
            default: {
                GroupSelectorAdapter adapter = (GroupSelectorAdapter) target;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Collects a map from node text to the node's "para" attribute. Nodes missing either value are
     * skipped. A repeated text replaces the earlier para, because HashMap.put overwrites.
     */
    @Override
    public void emit(StyledNode node, CallbackResult callback) {
        HashMap<String, String> content = (HashMap<String, String>) target;
        String para = (String) node.attributes.get("para");
        String text = node.text;
        if (text != null && para != null) {
            content.put(text, para);
        }
    }

    @Override
    public String process(String input) {
        MarkdownConverter converter = (MarkdownConverter) target;
        boolean originalIndented = converter.indentedCode;
        // indentedCode is cleared for the conversion and the saved value is put back before
        // returning, so the converter keeps its setting for later calls.
        converter.indentedCode = false;
        // The -1 limit keeps trailing empty strings, so "a\n" becomes ["a", ""] and the output
        // keeps its final newline. Null input is treated as "", which is converted as one empty
        // line.
        String[] lines = (input == null ? "" : input).split("\n", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            // Each line sees the raw previous input line, not its converted form. The first line
            // sees "".
            String previousLine = i > 0 ? lines[i - 1] : "";
            String convertedLine = converter.convertLine(lines[i], previousLine, true);
            result.append(convertedLine);
        }
        converter.indentedCode = originalIndented;
        return result.toString();
    }

    @Override
    public void onItemSelected(int position) {
        HistoryPreviewFragment fragment = (HistoryPreviewFragment) target;
        // Restoring needs both the permission flag and a sheet GUID. Without them a tap does
        // nothing.
        boolean canRestore = fragment.restoreAllowed && fragment.sheetGuid != null;
        if (position == 0) {
            if (canRestore) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.requireContext(),
                        R.style.alert_dialog_theme);
                dialog.setMessage(R.string.restore_to_sheet);
                // The listener's index matches the choice: 0 restores into the existing sheet, 1
                // into a new one.
                DeleteConfirmListener okListener = new DeleteConfirmListener(fragment, 0);
                dialog.setPositiveButton(R.string.ok, okListener);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                return;
            }
        } else if (position == 1) {
            if (canRestore) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.requireContext(),
                        R.style.alert_dialog_theme);
                dialog.setMessage(R.string.restore_to_new);
                DeleteConfirmListener okListener = new DeleteConfirmListener(fragment, 1);
                dialog.setPositiveButton(R.string.ok, okListener);
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                return;
            }
        }
    }

    @Override
    public void onResult(boolean result) {
        DeleteFragment fragment = (DeleteFragment) target;
        // The boolean is not acted on here. It is passed with 13 to a task handed to
        // ExecutorUtil.execute2 under the "main" key.
        ExecutorUtil.execute2("main", new com.google.android.material.internal.b(fragment, result, 13));
    }

    @Override
    public void onActivityResult(Object result) {
        ExportPreviewFragment fragment = (ExportPreviewFragment) target;
        // Unboxing requires a non-null Boolean result.
        boolean granted = (Boolean) result;
        ImageExporter exporter = fragment.exporter;
        if (exporter != null) {
            ArrayList pages = exporter.pendingExports;
            // The pending pages are taken and cleared before the grant is checked, so each batch
            // is used at most once whatever the answer.
            exporter.pendingExports = null;
            if (granted && pages != null && !pages.isEmpty()) {
                try {
                    // Any error thrown while submitting the export task, such as a rejected
                    // execution, is swallowed.
                    exporter.bridgeExecutor.execute(new ExportRunnable(11, exporter, pages));
                } catch (Throwable t) {
                    // ignore
                }
            } else if (!granted) {
                // A denial shows the failure toast only while the exporter is not destroyed. A
                // grant with no pages does nothing.
                if (!exporter.destroyed.get()) {
                    Toast.makeText(exporter, R.string.export_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        wm_KeyboardView keyboard = (wm_KeyboardView) target;
        if (menuItem.getItemId() == R.id.kb_take_photo) {
            // Each item first checks both the delegate holder and what get() returns, and does
            // nothing if either is missing.
            if (keyboard.delegate != null && keyboard.delegate.get() != null) {
                ((EditorCallback) keyboard.delegate.get()).openCamera();
            }
        } else if (menuItem.getItemId() == R.id.kb_photo_library) {
            if (keyboard.delegate != null && keyboard.delegate.get() != null) {
                ((EditorCallback) keyboard.delegate.get()).pickImage();
            }
        } else if (menuItem.getItemId() == R.id.kb_add_url) {
            if (keyboard.delegate != null && keyboard.delegate.get() != null) {
                ((EditorCallback) keyboard.delegate.get()).onUndo();
            }
        } else if (menuItem.getItemId() == R.id.kb_add_footnote) {
            if (keyboard.delegate != null && keyboard.delegate.get() != null) {
                ((EditorCallback) keyboard.delegate.get()).addFootnote();
            }
        } else if (menuItem.getItemId() == R.id.kb_add_table) {
            if (keyboard.delegate != null && keyboard.delegate.get() != null) {
                ((EditorCallback) keyboard.delegate.get()).insertTable();
            }
        }
        // Always reports the click as not consumed.
        return false;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        wm_FootnoteEditor editor = (wm_FootnoteEditor) target;
        FootnoteEditorRunnable task = editor.layoutTask;
        // Horizontal-only scrolls are ignored.
        if (scrollY == oldScrollY) {
            return;
        }
        editor.onSelectionUpdated();
        // Removing the pending task before posting it again delays layoutTask until scrolling has
        // paused for 100 ms. onSelectionUpdated still runs on every vertical change.
        editor.removeCallbacks(task);
        editor.postDelayed(task, 100);
    }

    // The client argument is not used.
    public ResponseDispatcher(ApiClient client, Object target, int kind) {
        // The parameters come in target-then-kind order, the reverse of the two-argument
        // constructor. The object built is the same.
        this.kind = kind;
        this.target = target;
    }
}
