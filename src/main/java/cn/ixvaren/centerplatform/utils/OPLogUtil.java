/*
 * Logs error and debug messages through android.util.Log; String.valueOf turns a null message into
 * the text "null", so Log never receives null.
 */
package cn.ixvaren.centerplatform.utils;

import android.util.Log;

public class OPLogUtil {

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
