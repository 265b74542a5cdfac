package androidx.fragment.app;

import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import app.api.ApiClient;
import app.editor2.Callback;
import app.settings.adapters.PaymentSuccessTask;
import app.settings.adapters.SubscribeCallback;
import app.sync.SyncResultHandler;
import app.sync.ExecutorUtil;
import app.sync.MapListener;
import app.sync.ResponseDispatcher;
import app.sync.ResultListener2;
import app.sync.WeChatLoginManager;
import app.ui.ActionRunnable;
import app.ui.ImagePagerAdapter;

import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorInfoActivity;

/**
 * Callbacks chosen by {@code a}. With the (int, Object) constructor: 7 and 8 take a request
 * result ({@link #c}, {@link #f}), 9 a permission answer, 10 and 11 a rebuilt group list, 13 a tap
 * on a preview image, 21 the WeChat login answer. With the (ApiClient, Object, int) constructor
 * (18-28) it reads one server answer and hands it to the callback {@code b}.
 */
public final class i_2 implements ResultListener2, ActivityResultCallback, Callback, View.OnClickListener {
    public final int a;
    public final Object b;

    public i_2(int id, Object target) {
        this.a = id;
        this.b = target;
    }

    /** The client is not kept; requests reach it through ApiClient.getInstance(). */
    public i_2(ApiClient client, Object callback, int id) {
        this.a = id;
        this.b = callback;
    }

    private static HashMap toMap(Object data) {
        return data instanceof JSONObject ? ApiClient.parseStringMap((JSONObject) data) : null;
    }

    /** Id 7: answer to "sms/&lt;phone&gt;"; code is the HTTP status (0 when not logged in). */
    public final void c(int code, boolean success) {
        ExecutorUtil.execute("main", new com.google.android.material.internal.b((wm_AIBindPhoneActivity) this.b, success, 1));
    }

    /** Id 8: answer to "user/set" with is_ai_tip = 1. */
    public final void f(boolean success) {
        ExecutorUtil.execute("main", new com.google.android.material.internal.b((wm_AIPrivacyActivity) this.b, success, 2));
    }

    /** Id 9: storage permission for the export that waited in pendingCount. */
    @Override
    public final void onActivityResult(Object result) {
        wm_EditorInfoActivity activity = (wm_EditorInfoActivity) this.b;
        if ((Boolean) result && activity.pendingCount != 0) {
            activity.exportFile(activity.pendingCount);
        }
    }

    /** Ids 10 and 11: the visible group list was rebuilt. */
    @Override
    public final void onDone() {
        ((RecyclerView.Adapter) this.b).notifyDataSetChanged();
    }

    /** Id 13: a tap on the image closes the preview. */
    @Override
    public final void onClick(View view) {
        ((ImagePagerAdapter) this.b).activity.finish();
    }

    @Override
    public final void onResult(int code, String message, Object data) {
        boolean success = code == 200 && "success".equals(message);
        if (this.a != 21) {
            ApiClient.handleAuthError(code);
        }
        switch (this.a) {
            case 18:
                ((i_2) this.b).f(success);
                return;
            case 19: {
                // As ResponseDispatcher kind 7: at most one flag is set.
                ((androidx.transition.a_2) this.b).d(success, code == 401, code == 400, code == 500, code == -100);
                return;
            }
            case 20:
                ((androidx.navigation.ui.d) this.b).f(success);
                return;
            case 21: {
                // login/weixin: the token and user id go to the login screen; any failure ends
                // the WeChat attempt.
                WeChatLoginManager manager = (WeChatLoginManager) ((ResponseDispatcher) this.b).target;
                if (success && data instanceof JSONObject) {
                    String token = ((JSONObject) data).optString("token");
                    String userId = ((JSONObject) data).optString("user_id");
                    if (!TextUtils.isEmpty(token)) {
                        if (manager.weakListener != null && manager.weakListener.get() != null) {
                            // (target, payload = user id, arg = token)
                            ExecutorUtil.execute("main", new ActionRunnable(manager, userId, token, 12));
                        }
                        return;
                    }
                }
                manager.notifyAuthStart(false);
                return;
            }
            case 23:
            case 27:
                // 23 user/frame, 27 user/notice
                ((MapListener) this.b).onLoaded(success, success ? toMap(data) : null);
                return;
            case 25:
                // pay/code: the code's outcome, as DialogActionListener posts it when signed out
                ExecutorUtil.execute("main", new PaymentSuccessTask(((SubscribeCallback) this.b).activity, success, !success));
                return;
            case 28: {
                // activity/member/code: the account's codes ("data", as for activity/tips/code);
                // the second flag tells whether any came back.
                ArrayList items = success && data instanceof JSONObject
                        ? ApiClient.parseObjectArray(((JSONObject) data).optJSONArray("data")) : null;
                ((SyncResultHandler) this.b).onItemsLoaded(success, items != null && !items.isEmpty(), items);
                return;
            }
            default:
                // 24 user/set (read), 26 sync/<device>
                ((SyncResultHandler) this.b).onLoaded(success, success ? toMap(data) : null);
                return;
        }
    }
}
