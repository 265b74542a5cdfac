package app.sync;

import org.json.JSONObject;

import app.api.ApiClient;

/**
 * Hands the answer of an account request to a MapListener as its "data" object, flattened to
 * strings: 0 an Alipay order ("alipay/app/"), 1 a payment ("pay/"), 2 a WeChat Pay order
 * ("pay/app/"), 3 the name and avatar ("user/update"), 4 an order's state ("order/").
 */
public final class MapResponseHandler implements ResultListener2 {
    public final int kind;
    public final MapListener listener;

    // The client argument is not kept; requests reach it through ApiClient.getInstance().
    public MapResponseHandler(ApiClient client, MapListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void onResult(int code, String message, Object data) {
        ApiClient.handleAuthError(code);
        boolean success = code == 200 && "success".equals(message);
        listener.onLoaded(success, success && data instanceof JSONObject ? ApiClient.parseStringMap((JSONObject) data) : null);
    }
}
