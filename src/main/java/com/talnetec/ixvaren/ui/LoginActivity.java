/*
 * Drives the sign-in screen: it validates the account, password and a locally drawn verification
 * code, then runs a background task that exchanges the credentials for an access token, fetches
 * the user profile and, when a boolean resource enables it, the terminal configuration. On success
 * the task caches the auth data and password, marks the session as logged in, clears WebView
 * cookies, stores the terminal configuration and starts the IM service. It then hands control to
 * an interceptor that runs further checks. Event-bus handlers refill the account field after a
 * password change, open a device-verification page, and pass each finished check back to that
 * interceptor.
 */
package com.talnetec.ixvaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.Installation;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.misarel.safekb.PasswordEditText;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.Oauth2Biz;
import com.talnetec.ixvaren.api.biz.TerminalBiz;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.event.OnPostModifyPasswordEvent;
import com.talnetec.ixvaren.event.VerifyDeviceEvent;
import com.talnetec.ixvaren.im.service.IMService;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.Auth;
import com.talnetec.ixvaren.model.Token;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.init.RegisterActivity;
import com.talnetec.ixvaren.ui.intercept.IntoMainActivityInterceptor;
import com.talnetec.ixvaren.ui.intercept.event.OnOneCheckCompletedEvent;
import com.talnetec.ixvaren.util.TerminalConfigUtil;
import com.talnetec.ixvaren.util.ui.WebActivity;
import com.talnetec.ixvaren.util.ui.WebAppActivity;
import com.talnetec.ixvaren.widget.VerifyCodeView;
import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity
{
    /**
     * Login compares the typed code against this view case-insensitively before any network call,
     * so a wrong code never reaches the server.
     */
    private VerifyCodeView verifyCodeImage;
    private EditText  edtAccount;
    private PasswordEditText edtPassword;
    private EditText edtVerify;
    private TextView tvLoginOne;
    private TextView tvLoginTwo;
    /**
     * Assigned only in onExecuteSucceeded, so it is null until a login has succeeded;
     * onOneCheckCompletedEvent dereferences it.
     */
    private IntoMainActivityInterceptor interceptor;
    /**
     * Kept so onDestroy can cancel a login still running; each login tap that passes validation
     * replaces it with a new task.
     */
    private BizDataAsyncTask<Auth> loginTask;
    private ImageView ivVerify;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //防截屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_login);

        measureKeyboardheight();

        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is brought back with a User extra, only that user's code is copied
        // into the account field; the password and verify fields keep their contents.
        if(intent != null) {
            User user = (User) intent.getSerializableExtra("user");
            if(user != null) {
                this.edtAccount.setText(user.getCode());
            }
        }
    }

    private void measureKeyboardheight()
    {
        // The listener stays registered for the activity's life and fires on every layout pass, so
        // the keyboard height is re-measured each time the layout changes.
        ViewTreeObserver observer = ((FrameLayout) findViewById(R.id.fl_root)).getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int softKeyBoardHeight = SoftInputUtil.measureSoftKeyboard(LoginActivity.this);
                // A zero reading, as when no keyboard is shown, is skipped so the last real height
                // stays cached.
                if (softKeyBoardHeight != 0) {
                    AppLocalCache.saveLastKeyboardHeight(softKeyBoardHeight);
                }
            }

        });
    }

    private void init ()
    {
        ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon_login);
        ivIcon.setImageResource(R.drawable.icon);

        edtAccount = (EditText) findViewById(R.id.edt_account);
        edtPassword = (PasswordEditText) findViewById(R.id.edt_password);
        edtVerify = (EditText) findViewById(R.id.edt_verify);

        verifyCodeImage = (VerifyCodeView) findViewById(R.id.verify_code_view);
        // This activity is the click listener for every tappable view here; onClick dispatches on
        // the view id.
        verifyCodeImage.setOnClickListener(this);

        initVerifyImageLp();
        // The first code image is requested through the same 600 ms delayed path used for later
        // refreshes.
        updateVerifyImage();


        tvLoginOne = (TextView) findViewById(R.id.tv_login_one);
        tvLoginTwo = (TextView) findViewById(R.id.tv_login_two);
        // Mode one starts selected; the two tabs only swap the account hint, and login sends the
        // same fields whichever is selected.
        tvLoginOne.setSelected(true);


        Button btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        TextView tvRegist = (TextView) findViewById(R.id.tv_regist);
        tvRegist.setOnClickListener(this);

        TextView tvForgetPassword = (TextView) findViewById(R.id.tv_forget_password);
        tvForgetPassword.setOnClickListener(this);

        tvLoginOne.setOnClickListener(this);
        tvLoginTwo.setOnClickListener(this);
        findViewById(R.id.tv_xiaoyou).setOnClickListener(this);
        findViewById(R.id.tv_freshman_register).setOnClickListener(this);
        findViewById(R.id.tv_help).setOnClickListener(this);
    }

    private void initVerifyImageLp()
    {
        int height = DensityUtil.dip2px(this, 29);
        // Width keeps a 50:13 ratio to the 29 dp height, multiplying before dividing because 50/13
        // alone is 3 in integer arithmetic; at density 2.0, height 58 px gives 58*50/13 = 223 px.
        int width = height * 50/13;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.setMargins(0, 0 , DensityUtil.dip2px(this, 14), 0);
        verifyCodeImage.setLayoutParams(lp);
    }

    private void updateVerifyImage ()
    {
        // Each call queues its own refresh 600 ms later on the view's message queue, so quick
        // repeated taps queue several refreshes.
        verifyCodeImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                verifyCodeImage.refresh();
            }

        }, 600);
    }

    @Override
    public void onClick (View v)
    {
        Intent intent = null;
        switch (v.getId())
        {
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_regist:
                intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // The registration screen is pre-filled with the typed account only when that text
                // is non-empty.
                if (!StringUtil.isEmpty(edtAccount.getText().toString()))
                    intent.putExtra("account", edtAccount.getText().toString());
                startActivity(intent);
                break;

            case R.id.tv_forget_password:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", AppConfig.SERVER_ROOT_URL + "home/ForgotPwd/verificationTel");
                intent.putExtra("title", "忘记密码");
                startActivity(intent);
                break;

            case R.id.verify_code_view:
                updateVerifyImage();
                break;
            case R.id.tv_login_one:
                // Tapping the tab that is already selected returns early so the hint is not reset.
                if (tvLoginOne.isSelected())
                    return;
                tvLoginOne.setSelected(true);
                tvLoginTwo.setSelected(false);
                edtAccount.setHint(R.string.login_hint_account);
                break;
            case R.id.tv_login_two:
                if (tvLoginTwo.isSelected())
                    return;
                tvLoginOne.setSelected(false);
                tvLoginTwo.setSelected(true);
                edtAccount.setHint(R.string.login_hint_account_1);
                break;
            case R.id.tv_xiaoyou:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", AppConfig.SERVER_ROOT_URL + "index/index.php/Alumnae/register");
                intent.putExtra("title", getString(R.string.xiaoyouzhuche));
                startActivityForResult(intent, AppConfig.RequestCode.ALUMNAE_REGISTER);
                break;
            case R.id.tv_freshman_register:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", AppConfig.SERVER_HOST+"immu_apps/index.php/YingXin/StudentRegister/yxStart");
                intent.putExtra("title", getString(R.string.freshman_register));
                // Alumni and freshman registration share one request code, so onActivityResult
                // fills the account field from either flow's result.
                startActivityForResult(intent, AppConfig.RequestCode.ALUMNAE_REGISTER);
                break;
            case R.id.tv_help:
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", AppConfig.SERVER_HOST+"immu_apps/index.php/YingXin/info/userGuide");
                intent.putExtra("title", getString(R.string.help));
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    private void login ()
    {
        // The account is trimmed, but the password is not trimmed here, so surrounding spaces
        // count toward its length.
        String account = edtAccount.getText().toString().trim();
        String password = edtPassword.getString();

        // Checks run in order (account, password, length, verify code); the first failure shows a
        // toast, focuses that field and returns, so one tap shows at most one message.
        if (StringUtil.isEmpty(account)) {
            App.Logger.t(App.getAppContext(),R.string.msg_account_empty);
            edtAccount.requestFocus();
            return;
        }

        if (StringUtil.isEmpty(password)) {
            App.Logger.t(App.getAppContext(),R.string.msg_password_empty);
            edtPassword.requestFocus();
            return;
        }

        // A password of 5 characters is rejected here without contacting the server.
        if (password.length() < 6) {
            App.Logger.t(App.getAppContext(),R.string.msg_password_less_than_six);
            edtPassword.requestFocus();
            return;
        }

        String verify = edtVerify.getText().toString().trim();
        if (StringUtil.isEmpty(verify)) {
            App.Logger.t(App.getAppContext(),R.string.msg_verify_empty);
            edtVerify.requestFocus();
            return;
        }

        //验证图片内容是否相等
        if (!verifyCodeImage.isEqualsIgnoreCase(verify)) {
            App.Logger.t(App.getAppContext(),R.string.msg_verify_error);

            // A wrong code queues a new image and clears the input, so the next try must match the
            // new image.
            updateVerifyImage();
            edtVerify.setText("");
            edtVerify.requestFocus();
            return;
        }

        // 隐藏软键盘
        SoftInputUtil.hideSoftKeyboard(edtAccount);
        // Reached only when every local check has passed.
        doLogin(account, password);
    }

    private void doLogin(final String account, final String password) {
        loginTask = new BizDataAsyncTask<Auth>(getSimpleLoadingView()) {

            // Filled in doExecute for onExecuteSucceeded to persist; it stays null when the
            // resource flag is off or the fetch throws.
            private String terminalConfigJson;

            @Override
            protected Auth doExecute() throws ZYException, BizFailure {
                // 第一步：获取Access Token
                Token token = Oauth2Biz.accessToken(new User(account, password));

                // 第二步：获取用户信息
                User user = UserBiz.getUserInfo(token.getAccessToken());

                // 获取终端配置
                if(LoginActivity.this.getResources().getBoolean(R.bool.is_support_avd)) {
                    // Any exception from the terminal-config fetch is swallowed, so it never fails
                    // the login; the token and user are still returned.
                    try {
                        terminalConfigJson = TerminalBiz.getTerminalConfig(token.getAccessToken());
                    } catch (Exception e) {}
                }

                return new Auth(token.getAccessToken(), user);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // An unsuccessful run, such as a rejected password, queues a new verification
                // image, so the user must enter a fresh code for the next attempt.
                if(!success) {
                    updateVerifyImage();
                }
            }

            @Override
            protected void onExecuteSucceeded(Auth data) {
                // 第三步：缓存auth、user信息
                cacheAuthInfo(data, true);
                // Crash reports are tagged with the signed-in user's code and name.
                CrashReport.setUserId(data.getUser().getCode());
                CrashReport.putUserData(App.getAppContext(), "username", data.getUser().getUserName());

                // 第四步：缓存已输入的密码
                AppLocalCache.savePassword(password);

                // 第五步：登录成功，标记本地缓存，下次启动软件时不用再输入密码进行登录
                AppLocalCache.setLogin();

                // 第六步：清除WebView缓存
                clearWebViewCache();

                // 保存terminalConfig
                TerminalConfigUtil.saveTerminalConfig(terminalConfigJson);

                // 第七步，开启IMService
                startService(new Intent(LoginActivity.this, IMService.class));

                // 第八步，后续步骤交由IntoMainActivityInterceptor处理
                interceptor = new IntoMainActivityInterceptor(LoginActivity.this);
                // The interceptor decides when this screen is left; each of its checks reports
                // back through onOneCheckCompletedEvent.
                interceptor.check();
            }
        };

        loginTask.execute();
    }

    public void clearWebViewCache() {
        // The sync manager instance is created before CookieManager is used; removeAllCookie then
        // drops every WebView cookie, so pages opened after this login do not carry earlier
        // cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * 将auth信息保存到缓存和内存中
     *
     * @param auth
     */
    private void cacheAuthInfo(Auth auth, boolean isLogin) {
        App.cacheAuthInfo(auth, isLogin);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loginTask != null) {
            // Requests cancellation with interruption allowed, so a login still running when the
            // screen is destroyed is stopped.
            loginTask.cancel(true);
        }
    }

    @Override
    protected boolean needRegisterEventBus() {
        // Opts this activity into event-bus registration, which the three @Subscribe handlers
        // below rely on.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extras are read only for a RESULT_OK result from the shared registration request
        // code.
        if (requestCode == AppConfig.RequestCode.ALUMNAE_REGISTER && resultCode == Activity.RESULT_OK) {
            String account = data.getStringExtra("key_string");
            edtAccount.setText(account);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onModifyPasswordEvent(OnPostModifyPasswordEvent event) {
        edtAccount.setText(event.getAccount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyDeviceEvent(VerifyDeviceEvent event) {
        Intent intent = new Intent(this, WebAppActivity.class);
        // The page gets the trimmed account text and this installation's device id as query
        // parameters.
        intent.putExtra("url", AppConfig.VERIFY_DEVICE_INFO_URL + "?code=" + edtAccount.getText().toString().trim() + "&device_id=" + Installation.id(App.getAppContext()));
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOneCheckCompletedEvent(OnOneCheckCompletedEvent event) {
        // Passes the finished check's tag to the interceptor created in onExecuteSucceeded.
        interceptor.onOneCheckCompleted(event.getCheckerTag());
    }

}
