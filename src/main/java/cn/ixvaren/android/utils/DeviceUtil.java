/*
 * Reads the app's version from PackageManager, screen and status bar sizes from the activity, and
 * a root heuristic from the build tags and a list of su locations. Both version getters use
 * getPackageInfo and fall back to 0 or null when it returns null.
 */
package cn.ixvaren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Facts about the device and the installed app.
 */
public class DeviceUtil {

    /**
     * isRootDevice checks these paths in order; finding any one of them counts as rooted.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
            "/vendor/bin/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"};

    /**
     * The installed version code, 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The installed version name, null when the package cannot be read.
     */
    public static String getVesionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * Writes the screen width and height in pixels to size[0] and size[1].
     */
    public static void getScreenSize(Activity activity, int[] size) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // size needs at least two slots; the result is written into it in place rather than
        // returned.
        size[0] = dm.widthPixels;
        size[1] = dm.heightPixels;
    }

    /**
     * The status bar height in pixels from the system dimension, 0 when there is none.
     */
    public static int getStatusBarHeight(Activity activity) {
        // getIdentifier returns 0 when the platform defines no such dimension, and the check maps
        // that to a height of 0.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * True when an su binary or a superuser app is present, or the build carries test keys.
     */
    public static boolean isRootDevice() {
        String tags = android.os.Build.TAGS;
        // Build.TAGS may be null, hence the null check; test-keys alone settles the answer without
        // touching the file system.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra sections; the catch is needed because
            // NameNotFoundException is a checked exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
