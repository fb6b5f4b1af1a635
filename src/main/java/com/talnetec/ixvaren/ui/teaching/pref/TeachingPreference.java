/*
 * Stores teaching-channel settings in a private SharedPreferences file named per signed-in user;
 * user id 42 gives the file "42_teaching". It holds an access token and a per-course message
 * notification flag. Each call rebuilds the file handle, so values follow whichever user is
 * current at that moment.
 */
package com.talnetec.ixvaren.ui.teaching.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnetec.ixvaren.App;

public class TeachingPreference {
    public static String getToken() {
        // Returns an empty string when no token has been saved.
        return getSharedPreferences().getString("token", "");
    }

    private static SharedPreferences getSharedPreferences() {
        return App.getAppContext().getSharedPreferences(App.getCurrentUser().getId() + "_" + "teaching", Context.MODE_PRIVATE);
    }

    public static void saveToken(String token) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("token", token);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here.
        editor.commit();
    }

    public static boolean getCourseMessageIfNotify(long courseId) {
        // Keys look like "course:15". A course that was never saved defaults to notifying (true).
        return getSharedPreferences().getBoolean("course:" + String.valueOf(courseId), true);
    }


    public static void saveCourseMessageIfNotify(long courseId, boolean isNotify) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("course:" + String.valueOf(courseId), isNotify);
        editor.commit();
    }


}
