/*
 * Drives app-update checks in two ways. checkNewVersion fetches the latest version description
 * from the configured callback on a background task and opens LatestVersionActivity when the
 * installed version code is lower. startCheckVersionTransaction reads a cached JSON description
 * from disk and forces the upgrade screen when the installed code is below the minimum supported
 * one. Both paths hand the description to the activity under the extra key "version_description".
 * The static isCheckingVersion flag is set while a fetch runs and cleared in onPostExecute, and a
 * call that finds it set returns without starting another task.
 */
package cn.ixvaren.android.utils.version.util;

import android.content.Context;
import android.content.Intent;

import cn.ixvaren.R;
import cn.ixvaren.android.task.BaseDataAsyncTaskNew;
import cn.ixvaren.android.utils.AlertUtil;
import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.LogUtil;
import cn.ixvaren.android.utils.version.CheckVersionService;
import cn.ixvaren.android.utils.version.IVersionDescription;
import cn.ixvaren.android.utils.version.LatestVersionActivity;
import cn.ixvaren.config.Config;
import cn.ixvaren.config.version.VersionConfiguration;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * 版本升级帮助类
 */
public class LatestVersionHelper {

    private static final String TAG = "LatestVersionHelper";

    private final static Gson gson = new GsonBuilder().create();

    /**
     * Static, so it spans every Context and caller; it is set inside doExecute and cleared in
     * onPostExecute.
     */
    private static boolean isCheckingVersion = false;

    public static void checkNewVersion(final Context context, final boolean isSilently) {
        if (isCheckingVersion) {
            return;
        }
        BaseDataAsyncTaskNew<IVersionDescription> task = new BaseDataAsyncTaskNew<IVersionDescription>(context, true) {

            @Override
            protected IVersionDescription doExecute() throws ZYException, BizFailure {
                try {
                    isCheckingVersion = true;
                    // Any exception from the configured callback is logged and wrapped in
                    // ZYException, which fits doExecute's declared throws.
                    return Config.getInstance().getVersionConfiguration().getCallback().getLatestVersion();
                } catch (Exception e) {
                    LogUtil.e(TAG, "获取最新版本信息时发生错误！！！", e);
                    throw new ZYException(e);
                }
            }

            @Override
            protected void onPostExecute(Boolean b) {
                super.onPostExecute(b);
                isCheckingVersion = false;
                // A false result is reported only for user-started checks, so silent checks fail
                // without a toast.
                if (!b && !isSilently) {
                    AlertUtil.t(context, R.string.check_new_version_failure);
                }
            }

            @Override
            protected void onExecuteSucceeded(IVersionDescription v) {
                // A null description ends the check with no message, even when the check is not
                // silent.
                if (null == v) {
                    return;
                }
                int currentVersion = DeviceUtil.getVersionCode(Config.getInstance().getContext());
                // Compares integer version codes: installed 12 against latest 12 counts as up to
                // date, and only 11 or lower opens the upgrade screen.
                if (currentVersion >= v.getLatestVersion()) {
                    if (!isSilently) {
                        AlertUtil.t(context, R.string.already_new_version);
                    }
                } else {
                    Intent intent = new Intent(context, LatestVersionActivity.class);
                    intent.putExtra("version_description", v);
                    // NEW_TASK is needed because the context passed in may not be an Activity, and
                    // starting an activity from a non-Activity context requires this flag.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        };
        task.execute();
    }

    /**
     * 读取缓存的版本信息文件，当前版本低于支持的最低版本时打开升级界面；
     * 无论结果如何，都启动后台查询任务{@link CheckVersionService}
     *
     * @return 是否打开了升级界面
     */
    public static boolean startCheckVersionTransaction(Context context) {
        VersionConfiguration versionConfiguration = Config.getInstance().getVersionConfiguration();
        try {
            // The path is the cache directory plus the configured file name. A missing or
            // unreadable file, or JSON that Gson cannot map to the callback's class, lands in the
            // catch, so no screen opens.
            String description = FileUtil.readFileContentAsString(versionConfiguration.getCacheDir() + File.separator + versionConfiguration.getVersionFileName());
            IVersionDescription v = gson.fromJson(description, versionConfiguration.getCallback().getVersionDescriptionImpClass());
            int currentVersion = DeviceUtil.getVersionCode(context);
            // Only the minimum supported version matters here. With a minimum of 10, installed 9
            // forces the upgrade screen, while installed 10 skips it even if a newer version
            // exists.
            if (currentVersion < v.getSupportMinVersion()) {
                Intent intent = new Intent(context, LatestVersionActivity.class);
                intent.putExtra("version_description", v);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            // Because this runs in finally, the background check starts after a forced upgrade,
            // after a read or parse failure, and on the normal path alike.
            context.startService(new Intent(context, CheckVersionService.class));
        }
        return false;
    }
}
