/*
 * Maps a settings row, known only by its display text, to the action it starts. onClickItem
 * compares that text with localized string resources and runs a version check, opens a screen,
 * starts the password change or clears caches. Clearing caches wipes the WebView cache and form
 * data at once, then shows a confirmation prompt; on OK a background task deletes the external
 * cache directory and the stored weibo data, and a toast reports success.
 */
package com.talnetec.ixvaren.ui.my.setting.model;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.version.util.LatestVersionHelper;
import cn.ixvaren.centerplatform.services.OPAuthService;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.my.setting.AboutActivity;
import com.talnetec.ixvaren.ui.my.setting.FeedBackActivity;
import com.talnetec.ixvaren.ui.my.setting.ManageBlacklistActivity;

import java.io.File;

/**
 * 设置项目
 */
public class SettingItem {

    /**
     * 设置名称
     */
    private String name;
    /**
     * 清除缓存任务
     */
    BizDataAsyncTask<Void> clearCacheTask;

    public SettingItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Matching is by exact text against context.getString, so a name taken from another locale or
     * resource matches no branch and the click does nothing.
     */
    public void onClickItem(final Context context) {
        if (name.equals(context.getString(R.string.new_version_check))){
            LatestVersionHelper.checkNewVersion(context, false);
        } else if (name.equals(context.getString(R.string.clear_cache))) {
            clearCache(context);
        } else if (name.equals(context.getString(R.string.about))) {
            context.startActivity(new Intent(context, AboutActivity.class));
        } else if (name.equals(context.getString(R.string.modify_pwd))) {
            OPAuthService.modifyPassword(context);
        } else if (name.equals(context.getString(R.string.feedback))) {
            context.startActivity(new Intent(context, FeedBackActivity.class));
        } else if (name.equals(context.getString(R.string.blacklist_manage))) {
            context.startActivity(new Intent(context, ManageBlacklistActivity.class));
        }

    }


    /**
     * The context must be a BaseActivity, because the task created on OK casts it to get the
     * loading view; any other Context throws ClassCastException only when the user confirms.
     */
    private void clearCache(final Context context) {
        // 清除缓存
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.clearFormData();

        new PromptOkCancel(context) {

            @Override
            protected void onOk() {
                // 清除缓存任务
                clearCacheTask = new BizDataAsyncTask<Void>(((BaseActivity) context).getSimpleLoadingView()) {

                    @Override
                    protected void onExecuteSucceeded(Void result) {
                        App.Logger.t(context, R.string.clear_cache_succeed);
                    }

                    @Override
                    protected Void doExecute() throws ZYException, BizFailure {
                        // The cache root is resolved under external storage; when the directory is
                        // absent the delete is skipped and the weibo cleanup still runs.
                        File largeCacheDir = new File(Environment.getExternalStorageDirectory(), AppConfig.CACHE_ROOT_NAME);
                        if (largeCacheDir.exists()) {
                            FileUtil.deleteDir(largeCacheDir, false);
                        }

                        // 删除微博数据
                        WeiboDao.getInstance().clearWeibo();

                        // The task's result type is Void, so null is the only value to return, and
                        // onExecuteSucceeded ignores it.
                        return null;
                    }
                };
                clearCacheTask.execute();
            }
        }.show(R.string.prompt, R.string.confirm_clear_cache);
    }


}
