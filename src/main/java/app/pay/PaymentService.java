package app.pay;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.sync.StatusListener;

/**
 * WeChat payment. The subscribe screens create wxApi once and register it; pay hands an order's
 * prepay id to the WeChat app, whose answer goes to listener as a WeChat error code (0 paid, -2
 * cancelled, anything else failed).
 */
public final class PaymentService {
    public static PaymentService instance;

    public IWXAPI wxApi;
    public StatusListener listener;

    public static synchronized PaymentService getInstance() {
        if (instance == null) {
            instance = new PaymentService();
        }
        return instance;
    }

    public final void pay(String prepayId, StatusListener listener) {
        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        this.listener = listener;
        // Without the WeChat app the request is not sent, which counts as a failed payment.
        if (!wxApi.sendReq(req)) {
            this.listener = null;
            listener.onStatus(-1);
        }
    }
}
