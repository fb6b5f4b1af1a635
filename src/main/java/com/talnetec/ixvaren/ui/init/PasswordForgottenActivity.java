/*
 * Recovers an account by phone verification. The user enters the account, pre-filled from the
 * "account" intent extra, and requests a code through TrustAppBiz.sendVerifyForPwd. The code
 * returned by the server is written into the code field. Confirming checks the code with
 * TrustAppBiz.checkVerifyForPwd, then opens PasswordResetActivity with the account and closes this
 * screen. Unlike mobile binding, the 60-second countdown starts as soon as the request is sent,
 * and the failure callback undoes it. Pending tasks are cancelled in onPreFinish.
 */
package com.talnetec.ixvaren.ui.init;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TrustAppBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;

/**
 * Description ：寻回账号和密码
 */
public class PasswordForgottenActivity extends BaseActivity {

    private EditText edtAccount;

    private EditText edtVerifyCode;

    private Button btnFecthVerifyCode;

    private int countdown;

    /**
     * The lint warning about a non-static inner Handler is suppressed here.
     */
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Same tick logic as in mobile binding: show, decrement, then either restore at zero
            // or repost after 1000 ms.
            btnFecthVerifyCode.setText(countdown + "s");
            countdown--;
            if (countdown == 0) {
                btnFecthVerifyCode.setClickable(true);
                btnFecthVerifyCode
                        .setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
                btnFecthVerifyCode.setText(R.string.fetch_verify_code);
            } else {
                sendEmptyMessageDelayed(0, 1000);
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_forgotten);

        edtAccount = (EditText) findViewById(R.id.edt_account);
        edtVerifyCode = (EditText) findViewById(R.id.edt_verify_code);

        edtAccount.setText(getIntent().getStringExtra("account"));

        btnFecthVerifyCode = (Button) findViewById(R.id.btn_fecth_verify_code);
        btnFecthVerifyCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fecthVerifyCode();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkVerifyCode();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void fecthVerifyCode() {
        SoftInputUtil.hideSoftKeyboard(edtAccount);
        if (StringUtil.isEmpty(edtAccount.getText().toString())) {
            App.Logger.t(this, R.string.msg_account_empty);
            edtAccount.requestFocus();
            return;
        }

        // The request is started and the countdown armed in the same click, before any reply
        // arrives. onExecuteFailure relies on this order to stop a countdown that is already
        // running.
        doFecthVerifyCode();
        countdown = 60;
        btnFecthVerifyCode.setClickable(false);
        btnFecthVerifyCode
                .setBackgroundResource(R.drawable.btn_verification_fetcher_pressed);
        countdownHandler.sendEmptyMessage(0);
    }

    BizDataAsyncTask<String> verifCodeTask = null;

    private void doFecthVerifyCode() {
        verifCodeTask = new BizDataAsyncTask<String>() {

            @Override
            protected String doExecute() throws ZYException, BizFailure {
                return TrustAppBiz.sendVerifyForPwd(
                        edtAccount.getText().toString().trim());
            }

            @Override
            protected void onExecuteSucceeded(String verificationCode) {
                // The returned code is placed straight into the input field, so the user may only
                // need to press OK.
                edtVerifyCode.setText(verificationCode);
            }

            @Override
            protected void onExecuteFailure(BizFailure failure) {
                super.onExecuteFailure(failure);
                //获取验证码失败，倒计时停止，按钮复原
                countdownHandler.removeMessages(0);
                btnFecthVerifyCode.setClickable(true);
                btnFecthVerifyCode
                        .setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
                btnFecthVerifyCode.setText(R.string.fetch_verify_code);
            }

        };

        verifCodeTask.execute();
    }

    BizDataAsyncTask<Boolean> checkVerifCodeTask = null;

    private void checkVerifyCode() {

        final String phoneNumber = edtAccount.getText().toString().trim();
        final String verificationCode = edtVerifyCode.getText().toString().trim();
        if (StringUtil.isEmpty(phoneNumber)) {
            App.Logger.t(this, R.string.msg_account_empty);
            edtAccount.requestFocus();
            return;
        }
        // Confirmation also requires the account to pass StringUtil.verifyPhoneNumber, which the
        // code request does not check.
        if (!StringUtil.verifyPhoneNumber(phoneNumber)) {
            App.Logger.t(this, R.string.msg_account_invalid);
            edtAccount.requestFocus();
            return;
        }

        if (StringUtil.isEmpty(verificationCode)) {
            App.Logger.t(this, R.string.msg_verification_code_empty);
            edtVerifyCode.requestFocus();
            return;
        }
        checkVerifCodeTask = new BizDataAsyncTask<Boolean>(getSimpleLoadingView()) {

            @Override
            protected Boolean doExecute() throws ZYException, BizFailure {
                return TrustAppBiz.checkVerifyForPwd(phoneNumber, verificationCode);
            }

            @Override
            protected void onExecuteSucceeded(Boolean checkResult) {
                // On success the trimmed account is passed as the "account" extra, and this screen
                // finishes so back does not return to it.
                Intent intent = new Intent(PasswordForgottenActivity.this,
                        PasswordResetActivity.class);
                intent.putExtra("account", phoneNumber);
                startActivity(intent);
                finish();
            }

        };

        checkVerifCodeTask.execute();
    }


    @Override
    protected void onPreFinish() {
        super.onPreFinish();

        if (checkVerifCodeTask != null)
            checkVerifCodeTask.cancel(true);

        if (verifCodeTask != null)
            verifCodeTask.cancel(true);
    }

}
