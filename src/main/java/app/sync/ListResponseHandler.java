package app.sync;

import app.api.ApiClient;

/**
 * Hands the answer of an account request to a StateListener as (code, success): 0 the e-mail
 * verification code check ("mail/verification"), 1 the folder lock password ("user/set", sent
 * with the token), 2 the request for an e-mail code ("mail").
 */
public final class ListResponseHandler implements ResultListener2 {
    public final int kind;
    public final StateListener listener;

    // The client argument is not kept; requests reach it through ApiClient.getInstance().
    public ListResponseHandler(ApiClient client, StateListener listener, int kind) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void onResult(int code, String message, Object data) {
        if (kind == 1) {
            ApiClient.handleAuthError(code);
        }
        listener.onStateChanged(code, code == 200 && "success".equals(message));
    }
}
