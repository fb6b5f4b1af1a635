// Stand-in for the Bugly crash-reporting SDK (com.tencent.bugly.crashreport): keeps what it is told in memory and logs it, sends nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Crash-report facade: the app id, the user id, user data and caught exceptions are kept and
 * written to the log; nothing leaves the device.
 */
public class CrashReport {

    static final String TAG = "CrashReport";

    static String appId;
    static boolean debugMode;
    static boolean developmentDevice;
    static String userId;
    static final Map<String, String> userData = new LinkedHashMap<>();
    static final List<Throwable> caughtExceptions = new ArrayList<>();

    /**
     * Only records and logs the values; Bugly's own init also begins capturing crashes for upload.
     */
    public static synchronized void initCrashReport(Context context, String appId, boolean isDebug) {
        CrashReport.appId = appId;
        CrashReport.debugMode = isDebug;
        Log.i(TAG, "init appId=" + appId + " debug=" + isDebug);
    }

    public static synchronized void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
        Log.i(TAG, "development device=" + isDevelopmentDevice);
    }

    public static synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user id=" + id);
    }

    public static synchronized void putUserData(Context context, String key, String value) {
        userData.put(key, value);
        Log.i(TAG, "user data " + key + "=" + value);
    }

    /**
     * Bugly uploads this exception; this stub only keeps it in memory.
     */
    public static synchronized void postCatchedException(Throwable throwable) {
        caughtExceptions.add(throwable);
        Log.w(TAG, "caught exception reported", throwable);
    }
}
