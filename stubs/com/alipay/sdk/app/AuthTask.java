// Stands for the Alipay SDK's com.alipay.sdk.app.AuthTask (sign-in with Alipay), which is not
// served here. Sign-in through Alipay is always refused: a() starts nothing.
package com.alipay.sdk.app;

public class AuthTask {
    /** The SDK's entry that runs an authorisation; refused here, so no account is linked. */
    public static void a(AuthTask task) {
    }
}
