/*
 * Confirms a QR-code login. It reads a client id and a timestamp from the intent extras. A tap on
 * the confirm button sends them to UserBiz.qrLoginConfirm in a BizDataAsyncTask that shows the
 * shared loading view, and the screen closes once that task reports success.
 */
package com.talnetec.ixvaren.ui;

import android.os.Bundle;
import android.view.View;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;

public class ConfirmLoginActivity extends BaseHeaderActivity {
    private String clientId;
    private String timestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_login);

        setHeaderCenterTextRes(R.string.confirm_login);

        clientId = getIntent().getStringExtra("key_string");
        timestamp = getIntent().getStringExtra("key_string2");

        findViewById(R.id.tv_confirm_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Calling super keeps the header taps working.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm_login:
                login();
                break;
        }
    }

    private void login() {
        // A new task is created on each tap. Its result is not used, so it is typed Void and
        // returns null.
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                UserBiz.qrLoginConfirm(clientId, timestamp);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void o) {
                ConfirmLoginActivity.this.finish();
            }
        }.execute();
    }
}
