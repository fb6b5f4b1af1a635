/*
 * Claims scanned codes that begin with the case-sensitive prefix FRESHMAN: and passes the segment
 * after it, with App.getToken(), to FreshmanBiz.processQrCode. On success it shows the returned
 * message and closes the scanning Activity.
 */
package com.talnetec.ixvaren.ui.scan.pre_handler.impl;

import android.app.Activity;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.biz.FreshmanBiz;
import com.talnetec.ixvaren.ui.scan.pre_handler.IQRCodePreHandler;

/**
 * 新生的二维码处理handler
 *
 */
public class FreshmanPreHandler implements IQRCodePreHandler {


    @Override
    public boolean handleQRCode(Activity activity, String qrCode) {
        if (qrCode.startsWith("FRESHMAN:")) {
            // split(":", -1)[1] keeps only the text between the first and second colon. For
            // example "FRESHMAN:abc:d" sends "abc". A bare "FRESHMAN:" sends an empty string.
            processFreshmanSystemQrCode(activity, qrCode.split(":", -1)[1]);
            // True is returned as soon as the task is started, before any answer, so later
            // handlers never see this code even if the request fails.
            return true;
        }
        return false;
    }

    private void processFreshmanSystemQrCode(final Activity activity, final String qrCode) {
        // The Activity must be a BaseActivity because its loading view is handed to the task; any
        // other Activity makes this cast throw ClassCastException.
        new BizDataAsyncTask<String>(((BaseActivity) activity).getSimpleLoadingView()) {
            @Override
            protected String doExecute() throws ZYException, BizFailure {
                return FreshmanBiz.processQrCode(App.getToken(), qrCode);
            }

            @Override
            protected void onExecuteSucceeded(String msg) {
                App.Logger.t(activity, msg);
                activity.finish();
            }
        }.execute();
    }
}
