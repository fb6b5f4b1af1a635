/*
 * Collects account, user name, verification code and password, fetches a code for the account on
 * demand and submits the registration, each through a BizDataAsyncTask kept in a field. Fetching a
 * code starts a once-a-second countdown run by countdownHandler, which keeps the fetch button
 * unclickable until the count ends or the fetch fails. onPreFinish stops that countdown and
 * cancels both tasks, so neither touches the screen after it is finished.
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
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.LoginActivity;

/**
 * Description ：注册账号；the account (extra "account") is the mobile number the verify code is
 * sent to. After registering, LoginActivity is brought back with the new account filled in.
 */
public class RegisterActivity extends BaseActivity {

    private EditText edtAccount;

    private EditText edtUserName;

    private EditText edtVerifyCode;

    private EditText edtPassword;

    private Button btnFecthVerifyCode;

    /**
     * Seconds left before the fetch button is restored; set to 60 per fetch and decremented by
     * each handler message.
     */
    private int countdown;

    /**
     * Each message shows the current count and then reposts itself one second later; queued
     * messages are removed in resetVerifyCodeButton and onPreFinish.
     */
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            btnFecthVerifyCode.setText(countdown + "s");
            countdown--;
            // Trace: starting at 60, the label shows 60s, 59s and so on, one per second; the 60th
            // message sets 1s, drops the count to 0 and resets the button at once, about 59
            // seconds after the tap.
            if (countdown == 0) {
                resetVerifyCodeButton();
            } else {
                sendEmptyMessageDelayed(0, 1000);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        edtAccount = (EditText) findViewById(R.id.edt_account);
        edtUserName = (EditText) findViewById(R.id.edt_user_name);
        edtVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
        edtPassword = (EditText) findViewById(R.id.edt_password);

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
                register();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void resetVerifyCodeButton() {
        // Removing the queued message first stops a running countdown, so an early reset on
        // failure is not overwritten by the next tick.
        countdownHandler.removeMessages(0);
        btnFecthVerifyCode.setClickable(true);
        btnFecthVerifyCode.setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
        btnFecthVerifyCode.setText(R.string.fetch_verify_code);
    }

    private void fecthVerifyCode() {
        SoftInputUtil.hideSoftKeyboard(edtAccount);
        if (StringUtil.isEmpty(edtAccount.getText().toString())) {
            App.Logger.t(this, R.string.msg_account_empty);
            edtAccount.requestFocus();
            return;
        }

        // The request starts before the countdown; setClickable(false) keeps a second tap from
        // starting another fetch while the count runs.
        doFecthVerifyCode();
        countdown = 60;
        btnFecthVerifyCode.setClickable(false);
        btnFecthVerifyCode.setBackgroundResource(R.drawable.btn_verification_fetcher_pressed);
        countdownHandler.sendEmptyMessage(0);
    }

    BizDataAsyncTask<String> verifCodeTask = null;

    private void doFecthVerifyCode() {
        verifCodeTask = new BizDataAsyncTask<String>() {

            @Override
            protected String doExecute() throws ZYException, BizFailure {
                return TrustAppBiz.sendMobileVerify(edtAccount.getText().toString().trim());
            }

            @Override
            protected void onExecuteSucceeded(String verificationCode) {
                // The code returned for the number goes straight into the code field, where the
                // user can still edit it before register reads it.
                edtVerifyCode.setText(verificationCode);
            }

            @Override
            protected void onExecuteFailure(BizFailure failure) {
                super.onExecuteFailure(failure);
                //获取验证码失败，倒计时停止，按钮复原
                resetVerifyCodeButton();
            }

        };

        verifCodeTask.execute();
    }

    BizDataAsyncTask<Void> registerTask = null;

    private void register() {
        final String account = edtAccount.getText().toString().trim();
        final String userName = edtUserName.getText().toString().trim();
        final String verificationCode = edtVerifyCode.getText().toString().trim();
        // The password is taken untrimmed, unlike the other fields, so spaces count toward its
        // length and are sent as typed.
        final String password = edtPassword.getText().toString();
        // Checks run in field order and stop at the first failure, which gets a toast and the
        // focus; an empty user name together with an empty password reports only the user name.
        if (StringUtil.isEmpty(account)) {
            App.Logger.t(this, R.string.msg_account_empty);
            edtAccount.requestFocus();
            return;
        }
        if (StringUtil.isEmpty(userName)) {
            App.Logger.t(this, R.string.msg_user_name_empty);
            edtUserName.requestFocus();
            return;
        }
        if (StringUtil.isEmpty(verificationCode)) {
            App.Logger.t(this, R.string.msg_verification_code_empty);
            edtVerifyCode.requestFocus();
            return;
        }
        if (StringUtil.isEmpty(password)) {
            App.Logger.t(this, R.string.msg_password_empty);
            edtPassword.requestFocus();
            return;
        }
        // A five-character password is rejected here; six or more characters pass.
        if (password.length() < 6) {
            App.Logger.t(this, R.string.msg_password_less_than_six);
            edtPassword.requestFocus();
            return;
        }

        final User user = new User(account, password);
        user.setUserName(userName);
        // This task gets the loading view from getSimpleLoadingView, while the code fetch runs
        // without one.
        registerTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TrustAppBiz.register(user, verificationCode);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                App.Logger.t(RegisterActivity.this, R.string.register_success);
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // The new User, holding account and password, travels to LoginActivity as the
                // extra "user".
                intent.putExtra("user", user);
                // With CLEAR_TOP and SINGLE_TOP, an existing LoginActivity in the task is brought
                // forward with the activities above it cleared, and it receives this intent
                // instead of a new instance being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }

        };

        registerTask.execute();
    }

    @Override
    protected void onPreFinish() {
        super.onPreFinish();

        // Stops the countdown so no tick reaches the button after finishing.
        countdownHandler.removeMessages(0);

        // Both task fields stay null until their first use, hence the null checks.
        if (registerTask != null)
            registerTask.cancel(true);

        if (verifCodeTask != null)
            verifCodeTask.cancel(true);
    }

}
