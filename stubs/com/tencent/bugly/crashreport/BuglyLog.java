// Stand-in for the Bugly crash-reporting SDK (com.tencent.bugly.crashreport): keeps the log lines it is given in memory and writes them to the Android log.
package com.tencent.bugly.crashreport;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Log lines meant to travel with a crash report; kept in memory (the newest MAX_LINES) and logged.
 */
public class BuglyLog {

    static final int MAX_LINES = 200;
    static final List<String> lines = new ArrayList<>();

    public static void e(String tag, String message) {
        keep("E/" + tag + ": " + message);
        Log.e(tag, message);
    }

    private static synchronized void keep(String line) {
        lines.add(line);
        if (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
    }
}
