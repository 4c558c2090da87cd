/*
 * Writes the SDK's messages to Logcat under the tag Selvozo, where the tests read them back
 * through ShadowLog; error lines carry a numeric code before the message.
 */
package cc.selvozo.common.util;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log under one tag.
 */
public class LMLogger {

    private static final String TAG = "Selvozo";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(int code, String msg, Throwable t) {
        Log.e(TAG, "error " + code + ": " + msg, t);
    }

    public static void undefinedError(Throwable t) {
        Log.e(TAG, "undefined error", t);
    }
}
