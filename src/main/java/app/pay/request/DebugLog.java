package app.pay.request;

import android.util.Log;

/** Logcat output of the payment and local web page code. */
public final class DebugLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(Throwable throwable) {
        Log.e("mspl", Log.getStackTraceString(throwable));
    }
}
