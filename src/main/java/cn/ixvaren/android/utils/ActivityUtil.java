/*
 * Thin wrappers that start activities, plus an install helper that builds a VIEW intent for an
 * APK. The helper uses a FileProvider content URI on Android 7.0 and later and a plain file URI
 * before that.
 */
package cn.ixvaren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Starting activities, and handing an APK to the system installer.
 */
public class ActivityUtil {

    /**
     * Authority of the FileProvider that shares the downloaded APK on API 24+:
     * the package name + ".fileprovider".
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Starts for a result; with finishSelf the calling activity closes afterwards.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, boolean finishSelf) {
        activity.startActivityForResult(intent, requestCode);
        if (finishSelf) {
            activity.finish();
        }
    }

    /**
     * Opens the system installer for the APK file.
     */
    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // For package com.example.app the authority is com.example.app.fileprovider, and it
            // must match a declared provider; on API 24 and later, handing a file URI to another
            // app would throw.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
