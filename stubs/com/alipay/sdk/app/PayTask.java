// Stands for the Alipay SDK's com.alipay.sdk.app.PayTask (the Alipay payment sheet), which is not
// served here. It never takes a payment: every order comes back as failed, so nothing is paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * Answers as Alipay does for an order that was not paid: resultStatus "4000" (failed) with
     * a memo saying why.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "Alipay is not available");
        result.put("result", "");
        return result;
    }
}
