/*
 * Asks the user to re-enter the login password before the gesture password is reset. A non-empty,
 * trimmed entry is sent to WalletBiz.checkLoginPassword on a background task. The success callback
 * returns RESULT_OK to the caller and closes the screen.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.misarel.safekb.PasswordEditText;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WalletBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class ResetGesturePasswordActivity extends BaseHeaderActivity {
    private PasswordEditText edtPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of the password entry window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_reset_gesture_password);
        setHeaderCenterTextRes(R.string.forget_password_without_question_mark);
        init();
    }

    private void init() {
        edtPwd = (PasswordEditText) findViewById(R.id.edt_password);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.btn_ok) {
            check();
        }
    }

    private void check() {
        // Leading and trailing spaces are trimmed before the password is checked and sent.
        final String pwd = edtPwd.getString().trim();

        if (StringUtil.isEmpty(pwd)) {
            // An empty entry shows a message and sends no request.
            App.Logger.t(this, R.string.please_input_pwd);
            return;
        }

        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                WalletBiz.checkLoginPassword(pwd);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void data) {
                // RESULT_OK is set only in the success callback, so the caller can continue with
                // the reset only after the password was accepted.
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }
}
