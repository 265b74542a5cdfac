package app.ui;

import app.sync.ExecutorUtil;
import app.sync.StateListener;
import co.renbevio.android.activities.wm_PasswordForgotActivity;

/**
 * Forwards request results of the password-forgot screen to the main thread.
 */
public final class PasswordForgotCallback implements StateListener {

    public final wm_PasswordForgotActivity host;

    /** 0: result of the code check; otherwise: result of sending the code. */
    public final int callbackType;

    public PasswordForgotCallback(wm_PasswordForgotActivity host, int type) {
        this.host = host;
        this.callbackType = type;
    }

    @Override
    public void onStateChanged(int code, boolean success) {
        // Any type other than 0 is treated as a send result, so the runnable only ever receives
        // operation 0 or 1.
        switch (callbackType) {
            case 0:
                // Both branches hand the result to the executor named "main" instead of touching
                // views from the calling thread.
                ExecutorUtil.execute2("main",
                        new PasswordForgotResultRunnable(host, success, code, 0));
                break;
            default:
                ExecutorUtil.execute2("main",
                        new PasswordForgotResultRunnable(host, success, code, 1));
                break;
        }
    }
}
