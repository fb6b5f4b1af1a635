/*
 * Logs a model-building failure as an error under a fixed tag, with the class name and the
 * throwable; the JSON argument is not logged.
 */
package com.talnetec.ixvaren.util;

import com.talnetec.ixvaren.App;

import org.json.JSONObject;

public class BuildModelDebugUtil {
    private final static String TAG = "Build model occur error";

    public static void Debug(Class<?> clazz, JSONObject json, Throwable throwable) {
        App.Logger.e(TAG, clazz.getName(), throwable);
    }
}
