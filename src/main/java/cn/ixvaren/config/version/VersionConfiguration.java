/*
 * Holds the settings for checking the latest app version and downloading its APK: a notification
 * icon resource, the app name, a callback that supplies version data, a cache directory, and the
 * names of the version file and the APK file. The constructor is private, so instances come only
 * from Builder. Builder takes the three required values up front, optional setters override the
 * rest, and build() fills defaults for any that are still null. The callback interface is how the
 * host app supplies the latest version description, its implementing class, and a hook to
 * force-close the app.
 */
package cn.ixvaren.config.version;

import android.os.Environment;

import cn.ixvaren.android.utils.version.IVersionDescription;
import cn.ixvaren.config.Config;

import java.io.File;
import java.util.Locale;

public class VersionConfiguration {
    private int downloadingApkNotificationIconRes;
    private String appName;
    private LatestVersionServiceCallback callback;
    private File cacheDir;
    private String versionFileName;
    private String apkFileName;

    private VersionConfiguration() {
    }

    public int getDownloadingApkNotificationIconRes() {
        return downloadingApkNotificationIconRes;
    }

    public String getAppName() {
        return appName;
    }

    public LatestVersionServiceCallback getCallback() {
        return callback;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public String getVersionFileName() {
        return versionFileName;
    }

    public String getApkFileName() {
        return apkFileName;
    }

    public static class Builder {
        public static final String DEFAULT_VERSION_FILE_NAME = "version.txt";
        /**
         * Computed once, when the Builder class is initialized, from the package name of the
         * context held by Config's singleton. That context must therefore be set before Builder is
         * first used. Example: package "a.b.c" gives "a.b.c.apk".
         */
        public static final String DEFAULT_APK_FILE_NAME = Config.getInstance().getContext().getPackageName() + ".apk";

        private int downloadingApkNotificationIconRes;
        private String appName;
        private LatestVersionServiceCallback callback;
        private File cacheDir;
        private String versionFileName;
        private String apkFileName;

        public Builder(int downloadingApkNotificationIconRes, String appName, LatestVersionServiceCallback callback) {
            this.downloadingApkNotificationIconRes = downloadingApkNotificationIconRes;
            this.appName = appName;
            this.callback = callback;
        }

        /**
         * Defaults: cacheDir falls back to the external storage root from Environment,
         * versionFileName to "version.txt" and apkFileName to the package-derived name. The icon,
         * app name and callback are copied without checks.
         */
        public VersionConfiguration build() {
            VersionConfiguration config = new VersionConfiguration();
            config.downloadingApkNotificationIconRes = downloadingApkNotificationIconRes;
            config.appName = appName;
            config.callback = callback;
            config.cacheDir = cacheDir == null ? Environment.getExternalStorageDirectory() : cacheDir;
            config.versionFileName = versionFileName == null ? DEFAULT_VERSION_FILE_NAME : versionFileName;
            config.apkFileName = apkFileName == null ? DEFAULT_APK_FILE_NAME : apkFileName;
            return config;

        }

        public Builder setDownloadingApkNotificationIconRes(int downloadingApkNotificationIconRes) {
            this.downloadingApkNotificationIconRes = downloadingApkNotificationIconRes;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setCallback(LatestVersionServiceCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder setVersionFileName(String versionFileName) {
            this.versionFileName = versionFileName;
            return this;
        }

        /**
         * Appends ".apk" unless the name already ends with it, compared in lower case, so "update"
         * becomes "update.apk" and "Update.APK" stays unchanged. A null argument is not accepted
         * because toLowerCase throws NullPointerException on it; to keep the default, don't call
         * this setter.
         */
        public Builder setApkFileName(String apkFileName) {
            this.apkFileName = apkFileName;
            if (!this.apkFileName.toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                this.apkFileName += ".apk";
            }
            return this;
        }
    }

    /**
     * Supplied by the app through the builder and handed back unchanged by getCallback.
     */
    public interface LatestVersionServiceCallback {
        /**
         * 获取当前最新版本对象（如果无法获取最新版本对象时需要返回null）
         */
        IVersionDescription getLatestVersion();

        /**
         * {@link IVersionDescription}的实现类
         */
        Class<? extends IVersionDescription> getVersionDescriptionImpClass();

        /**
         * 强制关闭应用程序
         */
        void onForcibleCloseApp();
    }
}
