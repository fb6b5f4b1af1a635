/*
 * Lets the user set a new password, in one of two modes chosen by the "account" intent extra. With
 * no account, the signed-in user must also give the old password, which is checked against the
 * locally cached one. With an account, the old-password field is hidden and its checks are
 * skipped. updatePassword validates the fields in a fixed order and stops at the first failure,
 * showing a message and focusing that field. doUpdatePassword then runs a background task, kept in
 * a field so onPreFinish can cancel it.
 */
package com.talnetec.ixvaren.ui.init;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.misarel.safekb.PasswordEditText;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TrustAppBiz;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.event.OnPostLogoutEvent;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.BaseActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Description ：重置密码
 */
public class PasswordResetActivity extends BaseActivity {

    private PasswordEditText edtOldPwd;

    private PasswordEditText edtPwd;

    private PasswordEditText edtPwdRepeat;

    /**
     * The account whose verification code PasswordForgottenActivity checked; null when a signed-in
     * user changes the password.
     */
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and recent-apps thumbnails while
        // passwords are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_password_reset);

        account = getIntent().getStringExtra("account");
        edtOldPwd = (PasswordEditText) findViewById(R.id.edt_old_password);
        // Hiding the field goes with the account != null guards in updatePassword, which then skip
        // both old-password checks.
        if (account != null)
            edtOldPwd.setVisibility(View.GONE);
        edtPwd = (PasswordEditText) findViewById(R.id.edt_password);
        edtPwdRepeat = (PasswordEditText) findViewById(R.id.edt_password_repeat);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoftInputUtil.hideSoftKeyboard(edtPwd);
                updatePassword();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void updatePassword() {

        final String oldPwd = edtOldPwd.getString().trim();
        final String newPwd = edtPwd.getString().trim();
        String newPwdRepeat = edtPwdRepeat.getString().trim();
        // Old-password checks apply only to the signed-in case; the comparison is against
        // AppLocalCache, not the server.
        if (account == null && StringUtil.isEmpty(oldPwd)) {
            App.Logger.t(this, R.string.please_input_old_password);
            edtOldPwd.requestFocus();
            return;
        }
        if (account == null && !oldPwd.equals(AppLocalCache.getPassword())) {
            App.Logger.t(this, R.string.old_password_error);
            edtOldPwd.requestFocus();
            return;
        }
        if (StringUtil.isEmpty(newPwd)) {
            App.Logger.t(this, R.string.please_input_new_password);
            edtPwd.requestFocus();
            return;
        }
        // In the account case the hidden field's text is still read, so this compares the new
        // password with whatever that field holds.
        if (oldPwd.equals(newPwd)) {
            App.Logger.t(this, R.string.new_pwd_can_not_be_same_as_old_pwd);
            edtPwd.requestFocus();
            return;
        }
        if (StringUtil.isEmpty(newPwdRepeat)) {
            App.Logger.t(this, R.string.please_input_new_password_repeat);
            edtPwdRepeat.requestFocus();
            return;
        }

        // The trimmed length must be 6 to 16 inclusive; for example, "abc12" (5 chars) is rejected
        // and a 16-char password is accepted.
        if (edtPwd.getString().trim().length() < 6 || edtPwd.getString().trim().length() > 16) {
            App.Logger.t(this, R.string.msg_pwd_out_range);
            edtPwd.requestFocus();
            return;
        }

        // The match check runs last, so a mismatch moves focus to the repeat field only after
        // every other rule has passed.
        if (!newPwd.equals(newPwdRepeat)) {
            App.Logger.t(this, R.string.msg_password_not_same);
            edtPwdRepeat.requestFocus();

        } else {

            doUpdatePassword(newPwd);
        }

    }

    private void doUpdatePassword(String pwd) {
        // The task is stored before execute so that onPreFinish can reach it; each click replaces
        // the reference with a new task.
        updatePasswordTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected void onExecuteSucceeded(Void result) {
                App.Logger.t(PasswordResetActivity.this, R.string.reset_password_success);
                // On success, an OnPostLogoutEvent is posted to the default EventBus, so its
                // subscribers handle the logout before this screen closes.
                EventBus.getDefault().post(new OnPostLogoutEvent());
                finish();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The account extra chooses the call: TrustAppBiz when an account is set,
                // otherwise UserBiz for the signed-in user.
                if (account != null)
                    TrustAppBiz.updatePassword(account, pwd);
                else
                    UserBiz.updatePassword(pwd);
                return null;
            }
        };
        updatePasswordTask.execute();

    }


    private BizDataAsyncTask<Void> updatePasswordTask;

    @Override
    protected void onPreFinish() {
        super.onPreFinish();
        // The field stays null until the first submit; cancel(true) also asks a running background
        // call to interrupt.
        if (updatePasswordTask != null)
            updatePasswordTask.cancel(true);
    }
}
