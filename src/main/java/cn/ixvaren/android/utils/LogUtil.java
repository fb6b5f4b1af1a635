/*
 * Forwards to android.util.Log under the caller's tag or the default ZYLIB tag; d() consults
 * Config on every call to decide whether to print.
 */
package cn.ixvaren.android.utils;

import android.util.Log;

import cn.ixvaren.config.Config;

/**
 * Logging for the library; error logs always go out, debug logs only in debug mode.
 */
public class LogUtil {

    private static final String DEFAULT_TAG = "ZYLIB";

    public static void e(String msg) {
        // String.valueOf turns a null message into the text null before it reaches Log.
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg) {
        try {
            if (!Config.getInstance().isDebugMode()) {
                return;
            }
        } catch (IllegalStateException e) {
            // Config not initialised yet: log anyway
        }
        Log.d(tag, String.valueOf(msg));
    }
}
