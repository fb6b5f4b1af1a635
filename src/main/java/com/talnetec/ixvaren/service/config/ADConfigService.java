/*
 * Background service that, when created, fetches the ad configuration, caches the raw response,
 * and downloads the ad image when it is not yet stored locally. The download branch stops the
 * service from its success or failure callbacks. Every other path that reaches onExecuteSucceeded
 * stops it there. onStartCommand does no work, so the fetch runs once per service instance.
 */
package com.talnetec.ixvaren.service.config;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.utils.http.model.IDownloadCallback;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.TerminalBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.ADConfig;
import com.talnetec.ixvaren.util.ADUtil;

public class ADConfigService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // The fetch is started here, not in onStartCommand, so repeated start requests to a
        // running instance do not fetch again.
        getADConfig();
    }

    private void getADConfig() {

        new BizDataAsyncTask<String>(true) {

            @Override
            protected String doExecute() throws ZYException, BizFailure {
                // doExecute runs on the task's background work; its result is handed to
                // onExecuteSucceeded.
                return TerminalBiz.getADConfig();
            }

            @Override
            protected void onExecuteSucceeded(String data) {
                try {
                    ADConfig adConfig = GsonParseUtil.parse(data, ADConfig.class);



                    //缓存数据
                    if (adConfig != null) {
                        // The raw response text is cached, not a re-serialized ADConfig.
                        AppLocalCache.saveADConfig(data);
                    } else {
                        // Storing an empty string when parsing gives null overwrites any earlier
                        // cached ad.
                        AppLocalCache.saveADConfig("");// 没有广告
                    }


                    //下载广告图片
                    if (adConfig != null) {
                        // An image already cached for this URL is not downloaded again.
                        if (!ADUtil.adImageHasCached(adConfig.getImgUrl())) {
                            downloadADImage(adConfig);
                        } else {
                            stopSelf();
                        }
                    } else {
                        stopSelf();
                    }
                } catch (Exception e) {
                    // Parse errors and errors while setting up the download both stop the service.
                    App.Logger.e("TerminalConfigService", "", e);
                    stopSelf();
                }

            }
        }.execute();
    }

    private void downloadADImage(ADConfig config) throws Exception {
        // The target file is derived from the image URL by ADUtil, the same URL checked by
        // adImageHasCached.
        DownloadRequestForm downloadForm = new DownloadRequestForm(config
                .getImgUrl(), ADUtil
                .getADImageLocalFileByUrl(config
                        .getImgUrl()));

        HttpUtil.downloadAsync(downloadForm,
                new IDownloadCallback() {

                    @Override
                    public void onPreDownload(DownloadRequestForm form) {

                    }

                    @Override
                    public void onProgress(DownloadRequestForm form) {

                    }

                    @Override
                    public void onDownloadSuccess(DownloadRequestForm form) {
                        // The service stops whether the download succeeds or fails; progress
                        // callbacks do nothing.
                        stopSelf();

                    }

                    @Override
                    public void onDownloadFailure(DownloadRequestForm form) {
                        stopSelf();
                    }
                });
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

}
