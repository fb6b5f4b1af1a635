/*
 * Lets the user sign in with one tap. A tap on the sign image, or a reload from the loading view,
 * calls sign(), which runs CtrBiz.sign() in a BizDataAsyncTask bound to the simple loading view.
 * Once the task succeeds it hands the success string to App.Logger.t and closes the screen. Back
 * presses skip the default handling and go through the same back() close path.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.os.Bundle;
import android.view.View;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.widget.CtrLoadingView;

public class SignActivity1 extends BaseActivity {
    private View content;
    private CtrLoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign1);
        // 0xF2FFFFFF is ARGB white with alpha 0xF2, so the content area is almost fully opaque.
        llContentContainer.setBackgroundColor(0xF2FFFFFF);
        init();
    }

    private void init() {
        content = findViewById(R.id.rl_content);
        loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);
        // A reload from the loading view repeats the whole sign request.
        loadingView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                sign();
            }
        });
        // The activity itself is the listener here, so taps arrive in onClick below.
        findViewById(R.id.iv_sign).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Every other view id only gets the BaseActivity handling from super.onClick.
        if (v.getId() == R.id.iv_sign) {
            sign();
        }
    }

    private void sign() {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(Boolean taskExecuteSuccessfully) {
                super.onPostExecute(taskExecuteSuccessfully);

            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                CtrBiz.sign();
                // The task's result type is Void, so null is the only value to return.
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                App.Logger.t(SignActivity1.this, R.string.sign_success);
                // The screen closes only after a successful sign.
                back();
            }
        }.execute();
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so closing always goes through back().
        back();
    }

    private void back(){
        finish();
    }
}
