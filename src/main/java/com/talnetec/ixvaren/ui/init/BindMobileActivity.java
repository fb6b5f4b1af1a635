/*
 * Lets the current user bind a mobile number in two steps: the user requests a verification code
 * for the typed number, then submits the number together with that code. When the is_support_avd
 * resource flag is on and the current user is a student, the screen may show a hint taken from the
 * terminal profile config, and the number goes through VASBiz.checkSegmentNumber before a code is
 * requested. A successful code request disables the fetch button and starts a 60-second countdown
 * driven by countdownHandler. A successful bind writes the number into the cached user, posts
 * OnCurrentUserModifiedEvent and closes the screen. Any task still pending is cancelled in
 * onDestroy.
 */
package com.talnetec.ixvaren.ui.init;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TrustAppBiz;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.VASBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.terminal.TerminalConfig;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.LoginActivity;
import com.talnetec.ixvaren.ui.message.event.OnCurrentUserModifiedEvent;
import com.talnetec.ixvaren.util.TerminalConfigUtil;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Description : 用户手机绑定
 */
public class BindMobileActivity extends BaseActivity {

    private EditText edtMobile;

    private EditText edtVerifyCode;

    private Button btnFecthVerifyCode;

    private BizDataAsyncTask<Void> bindTask;

    /**
     * Set from the boolean intent extra "key_boolean", which defaults to false when the extra is
     * absent.
     */
    private boolean needStartMainActivity;

    /**
     * Seconds left before the fetch button is re-enabled. It is set to 60 only after the server
     * accepts a code request, and countdownHandler decrements it.
     */
    private int countdown;
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each tick shows the current value, decrements it, then either restores the button at
            // zero or reposts itself one second later. Starting from 60, the labels run 60s, 59s
            // and so on. On the tick that shows "1s", countdown drops to 0 and the label is
            // overwritten at once with the fetch text.
            btnFecthVerifyCode.setText(countdown + "s");
            countdown--;
            if (countdown == 0) {
                btnFecthVerifyCode.setClickable(true);
                btnFecthVerifyCode
                        .setBackgroundResource(R.drawable.btn_verification_fetcher_selector);
                btnFecthVerifyCode.setText(R.string.fetch_verify_code);
            } else {
                // Only one message is in flight at a time, because every tick reposts exactly once
                // until the count reaches zero.
                sendEmptyMessageDelayed(0, 1000);
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mobile);
        needStartMainActivity = getIntent().getBooleanExtra("key_boolean", false);
        init();
    }

    private void init() {
        findViewById(R.id.btn_bind).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
        btnFecthVerifyCode = (Button) findViewById(R.id.btn_fecth_verify_code);
        btnFecthVerifyCode.setOnClickListener(this);
        TextView tvLogout = (TextView) findViewById(R.id.tv_logout);
        // The logout view is hidden here, though it stays wired to the logout branch of onClick.
        tvLogout.setVisibility(View.GONE);
        tvLogout.setOnClickListener(this);

        final TextView tvHint = (TextView) findViewById(R.id.tv_hint);
        // The hint appears only when both the resource flag and the student check pass. Any
        // exception while reading the config is swallowed, and the hint stays hidden.
        if (getResources().getBoolean(R.bool.is_support_avd)) {
            if (App.getCurrentUser().isStudent()) {
                try {
                    TerminalConfig terminalConfig = TerminalConfigUtil.getTerminalConfig();
                    if (terminalConfig != null) {
                        List<BaseConfigItem> infoItems = terminalConfig.getProfileInfoConfigItems();
                        if (infoItems != null && infoItems.size() > 0) {
                            for (BaseConfigItem item : infoItems) {
                                // The first item tagged "mobile" decides the outcome. Its hint is
                                // rendered with http/https URLs turned into spans, and the loop
                                // stops on that item even when its hint is empty.
                                if (item.getTag().equals("mobile")) {
                                    if (!StringUtil.isEmpty(item.getHint())) {
                                        tvHint.setVisibility(View.VISIBLE);
                                        WeiboContentUtil.setSpanContent(this, tvHint, item.getHint(),
                                                "((http://|https://){1}([\\w-]+\\.)+[\\w-]+(:\\d+)?(/[\\w-./?%&#;=]*)?)");
                                    }
                                    break;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_bind:
                bind();
                break;

            case R.id.btn_fecth_verify_code:
                requestVerficationCode();
                break;

            case R.id.tv_logout:
                // 退出应用
                UserDao.getInstance().clearUser();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                break;

        }
    }

    /**
     * With checkOnlyMobile true, only the mobile field must be non-empty, which is the rule for
     * requesting a code. With false, the code must also be present, which is the rule for binding.
     * The first empty field gets a toast and focus.
     */
    private boolean checkForm(boolean checkOnlyMobile) {
        String mobile = edtMobile.getText().toString().trim();
        String verificationCode = edtVerifyCode.getText().toString().trim();
        if (StringUtil.isEmpty(mobile)) {
            App.Logger.t(this, R.string.bind_mobile_hint_mobile);
            edtMobile.requestFocus();

            return false;
        }
        if (checkOnlyMobile) {
            return true;
        }
        if (StringUtil.isEmpty(verificationCode)) {
            App.Logger.t(this, R.string.msg_verification_code_empty);
            edtVerifyCode.requestFocus();

            return false;
        }
        return true;
    }

    private void requestVerficationCode() {
        SoftInputUtil.hideSoftKeyboard(edtMobile);
        // 请求验证码
        if (checkForm(true)) {
            // Only students on builds with the is_support_avd flag go through the segment check
            // first. Everyone else requests a code directly.
            if (getResources().getBoolean(R.bool.is_support_avd)) {
                if (App.getCurrentUser().isStudent()) {
                    checkSegmentNumber();
                } else {
                    doRequestVerficationCode();
                }
            } else {
                doRequestVerficationCode();
            }
        }
    }

    private void doRequestVerficationCode() {
        // The countdown starts only inside the success callback, so a failed request leaves the
        // fetch button clickable.
        verifCodeTask = new BizDataAsyncTask<String>(getSimpleLoadingView()) {

            @Override
            protected String doExecute() throws ZYException, BizFailure {
                return TrustAppBiz.sendMobileVerify(edtMobile.getText()
                        .toString().trim());
            }

            @Override
            protected void onExecuteSucceeded(String verificationCode) {
                App.Logger.t(BindMobileActivity.this, R.string.verification_code_requesting, Toast.LENGTH_LONG);

                countdown = 60;
                btnFecthVerifyCode.setClickable(false);
                btnFecthVerifyCode
                        .setBackgroundResource(R.drawable.btn_verification_fetcher_pressed);
                // sendEmptyMessage runs the first tick immediately, so the button shows "60s"
                // without waiting a second.
                countdownHandler.sendEmptyMessage(0);

            }

        };

        verifCodeTask.execute();
    }

    BizDataAsyncTask<String> verifCodeTask = null;
    private BizDataAsyncTask<VASBiz.CheckResult> checkSegmentNumberTask = null;

    private void checkSegmentNumber() {
        checkSegmentNumberTask = new BizDataAsyncTask<VASBiz.CheckResult>(true, getSimpleLoadingView()) {
            @Override
            protected void onExecuteSucceeded(VASBiz.CheckResult checkResult) {
                // A result of 1 or 2 proceeds straight to the code request. Any other value shows
                // the server's hint in a dialog: "continue" requests the code anyway, while
                // "change mobile" clears the field and focuses it.
                if (checkResult.getResult() == 1 ||
                        checkResult.getResult() == 2) {
                     doRequestVerficationCode();
                } else {
                    new PromptOkCancel(BindMobileActivity.this) {
                        @Override
                        protected void onOk() {
                            doRequestVerficationCode();
                        }

                        @Override
                        protected void onCancel() {
                            super.onCancel();
                            edtMobile.setText("");
                            edtMobile.requestFocus();
                        }
                    }.show(getString(R.string.prompt), checkResult.getHint(),
                            R.string.continue_bind, R.string.change_mobile);

                }
            }

            @Override
            protected VASBiz.CheckResult doExecute() throws ZYException, BizFailure {
                return VASBiz.checkSegmentNumber(edtMobile.getText().toString().trim());
            }

            // When the task does not succeed, a code-request failure toast is shown after the base
            // post-execute handling.
            @Override
            protected void onPostExecute(Boolean succeed) {
                super.onPostExecute(succeed);
                if (!succeed) {
                    App.Logger.t(BindMobileActivity.this, R.string.get_verification_code_failure);
                }

            }
        };
        checkSegmentNumberTask.execute();
    }

    private void bind() {
        if (checkForm(false)) {
            SoftInputUtil.hideSoftKeyboard(edtMobile);
            doBind();
        }
    }

    private void doBind() {
        bindTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Both values are read from the fields and trimmed again on the background thread,
                // at execution time rather than when the button was pressed.
                UserBiz.bindMobile(edtMobile.getText().toString().trim(),
                        edtVerifyCode.getText().toString().trim());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // Only after the server confirms the bind is the number copied into the current
                // user. The user is then re-cached through App.cacheAuthInfo, and an event is
                // posted so subscribers reload the modified user.
                User user = App.getCurrentUser();
                user.setPhoneNumber(edtMobile.getText().toString().trim());
                App.cacheAuthInfo(user, true);
                EventBus.getDefault().post(new OnCurrentUserModifiedEvent());
                finish();

            }
        };

        bindTask.execute();
    }





    @Override
    protected void onDestroy() {
        // Each of the three tasks may be null if its action was never triggered, hence the
        // separate checks.
        if (checkSegmentNumberTask != null)
            checkSegmentNumberTask.cancel(true);
        if (verifCodeTask != null)
            verifCodeTask.cancel(true);
        if (bindTask != null)
            bindTask.cancel(true);

        super.onDestroy();
    }

}
