/*
 * Base for download listeners with four hooks that each receive the shared DownloadRequestForm;
 * setOkHttpCall stores the OkHttp Call for subclasses, and it stays null until set.
 */
package cn.ixvaren.android.utils.http.model;

import okhttp3.Call;

public abstract class IDownloadCallback {
    protected static final String TAG = "DOWNLOAD_CALLBACK";
    protected Call okHttpCall;

    public void setOkHttpCall(Call okHttpCall) {
        this.okHttpCall = okHttpCall;
    }

    public abstract void onPreDownload(DownloadRequestForm downloadForm);

    public abstract void onDownloadSuccess(DownloadRequestForm downloadForm);

    public abstract void onDownloadFailure(DownloadRequestForm downloadForm);

    public abstract void onProgress(DownloadRequestForm downloadForm);
}
