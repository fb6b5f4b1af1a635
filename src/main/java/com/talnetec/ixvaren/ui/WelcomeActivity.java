/*
 * Startup screen that decides whether the user must log in or can go straight on to the
 * main-screen checks. onCreate first lets a version check take over, then prompts for any missing
 * basic permissions. onResume calls next unless one of those is pending, and next runs at most
 * once, after a delay. It then either opens the external auth screen or starts config polling and
 * the interceptor. A successful auth result feeds scLogin, which exchanges the token, fetches user
 * info and terminal config in a background task, caches the session, starts the IM service and
 * then runs the same interceptor. Event bus subscriptions close the screen on a forced-close event
 * and forward each completed check to the interceptor.
 */
package com.talnetec.ixvaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.version.util.LatestVersionHelper;
import cn.ixvaren.centerplatform.model.OPAuthInfo;
import cn.ixvaren.centerplatform.services.OPAuthService;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TerminalBiz;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.service.IMService;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.model.Auth;
import com.talnetec.ixvaren.model.Token;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.service.version.ForcibleCloseAppEvent;
import com.talnetec.ixvaren.ui.intercept.IntoMainActivityInterceptor;
import com.talnetec.ixvaren.ui.intercept.event.OnOneCheckCompletedEvent;
import com.talnetec.ixvaren.util.ADUtil;
import com.talnetec.ixvaren.util.TerminalConfigUtil;
import com.talnetec.ixvaren.util.poll.ConfigPollHelper;
import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WelcomeActivity extends BaseActivity {
    /**
     * Request code used both when OPAuthService.auth is called and when onActivityResult matches
     * the returning result.
     */
    private static final int REQUEST_CODE_OP_AUTH = 1;
    private IntoMainActivityInterceptor interceptor;
    private boolean isStartFromSortcut;
    private Intent startIntent;
    /**
     * Set by the back button so that a delayed runnable already posted by next does nothing once
     * the screen is leaving.
     */
    boolean finished = false;
    private User user;


    @Override
    protected boolean needRegisterEventBus() {
        // Registration is required for the two @Subscribe methods below to receive events.
        return true;
    }

    /**
     * Set when the version check takes over; onResume then never calls next.
     */
    private boolean isForcibleUpdateApp;
    /**
     * True while the permission prompt is up, which keeps onResume from calling next underneath
     * it.
     */
    private boolean permissionDialogIsShowing;
    /**
     * One-shot guard: onResume can run many times, but the delayed login/interceptor step must be
     * scheduled only once.
     */
    private boolean nextMethodCanRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);


        // Any failure while reading the intent is swallowed, which leaves isStartFromSortcut
        // false.
        try {
            startIntent = this.getIntent();
            if (startIntent != null
                    && startIntent.hasExtra("start_from_short_cut")) {
                isStartFromSortcut = true;
            }
        } catch (Throwable e) {
        }


        // A true result means the version flow owns the screen, so permission checks and the rest
        // of startup are skipped.
        if (LatestVersionHelper.startCheckVersionTransaction(this)) {
            isForcibleUpdateApp = true;
            return;
        }

        boolean hasAllPermission = PermissionUtil.checkPermissions(
                this,
                AppConfig.PermissionConfig.getBasicPermissionPrompterList()
        );

        if (!hasAllPermission) {
            PermissionPromptUtil.prompt(
                    this,
                    AppConfig.PermissionConfig.getBasicPermissionPromptDialogTitle(),
                    AppConfig.PermissionConfig.getBasicPermissionPrompterList(),
                    new PermissionPromptDialog.PermissionPromptDialogCallBack() {
                        @Override
                        public void onCancel() {
                            // Dismissing the dialog does not resume the activity, so next is
                            // called here directly; without it startup would stall.
                            next();
                            permissionDialogIsShowing = false;
                        }

                        @Override
                        public void onPreGotoAppInfo() {
                            // Going to the app-info screen pauses this activity; clearing the flag
                            // lets onResume call next when the user comes back.
                            permissionDialogIsShowing = false;
                        }
                    }
            );

            // The flag is set after the prompt is shown, but before onCreate returns, so the
            // onResume that follows sees it and skips next.
            permissionDialogIsShowing = true;
            return;
        }
    }

    private void next() {
        if (!nextMethodCanRun) {
            return;
        }

        nextMethodCanRun = false;

        // The wait is 500 ms when an ad will be shown and 1500 ms otherwise.
        int delay = ADUtil.checkNeedShowAD() ? 500 : 1500;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }

                if (needLogin()) {
                    OPAuthService.auth(WelcomeActivity.this, REQUEST_CODE_OP_AUTH);
                } else {
                    // 只有在用户已登录的状态下，才真正开始轮询配置信息
                    ConfigPollHelper.getInstance().startPoll();

                    interceptor = new IntoMainActivityInterceptor(WelcomeActivity.this);
                    interceptor.check();
                }
            }
        }, delay);
    }

    private boolean needLogin() {
        // Besides answering, this has side effects when a stored user exists: the user field is
        // filled, crash reports are tagged with the user's code and name, and the local cache is
        // marked as logged in.
        user = UserDao.getInstance().getLoginedUser();

        if (user == null) {
            return true;
        } else {
            CrashReport.setUserId(user.getCode());
            CrashReport.putUserData(App.getAppContext(), "username", user.getUserName());
            AppLocalCache.setLogin();
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        finished = true;
        finish();
    }

    // 提交后台登录
    private void scLogin(final String opToken, final String opClientId) {
        new BizDataAsyncTask<Auth>(getSimpleLoadingView()) {
            private String terminalConfigJson;

            @Override
            protected Auth doExecute() throws ZYException, BizFailure {
                Token token;
                try {
                    // Any failure while getting the token or the user info becomes a ZYException
                    // carrying the login-failure text.
                    token = UserBiz.accessToken(opToken, opClientId);
                    user = UserBiz.getUserInfo(token.getAccessToken());
                } catch (Exception e) {
                    throw new ZYException(getString(R.string.login_failure));
                }

                try {
                    // Terminal config is optional: a failure here is ignored, and
                    // terminalConfigJson stays null when it reaches saveTerminalConfig.
                    terminalConfigJson = TerminalBiz.getTerminalConfig(token.getAccessToken());
                } catch (Exception e) {
                }

                return new Auth(token.getAccessToken(), user);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                // On failure the auth screen is opened again, so the user can retry instead of
                // being left on this screen.
                if (!success) {
                    // 唤起oauth授权界面，使用户得以重试操作
                    OPAuthService.auth(WelcomeActivity.this, REQUEST_CODE_OP_AUTH);
                }
            }

            @Override
            protected void onExecuteSucceeded(Auth auth) {
                cacheAuthInfo(auth, true);
                CrashReport.setUserId(auth.getUser().getCode());
                CrashReport.putUserData(App.getAppContext(), "username", auth.getUser().getUserName());
                AppLocalCache.setLogin();
                // Cookies are removed after a new login. CookieSyncManager is created first, as
                // older Android versions require before CookieManager is used.
                clearWebViewCache();
                TerminalConfigUtil.saveTerminalConfig(terminalConfigJson);

                // 启动IM服务
                startService(new Intent(WelcomeActivity.this, IMService.class));

                interceptor = new IntoMainActivityInterceptor(WelcomeActivity.this);
                interceptor.check();
            }
        }.execute();
    }

    private void cacheAuthInfo(Auth szrAuth, boolean saveToLocal) {
        App.cacheAuthInfo(szrAuth, saveToLocal);
    }

    public void clearWebViewCache() {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isForcibleUpdateApp) {
            return;
        }

        if (!permissionDialogIsShowing) {
            next();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForcibleCloseAppEvent(ForcibleCloseAppEvent event) {
        stopService(new Intent(WelcomeActivity.this, IMService.class));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOneCheckCompletedEvent(OnOneCheckCompletedEvent event) {
        // Forwards the finished check's tag to the interceptor that was created in next or in
        // scLogin.
        interceptor.onOneCheckCompleted(event.getCheckerTag());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for this screen's own auth request starts a login; a cancelled auth
        // changes nothing here.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_OP_AUTH) {
            OPAuthInfo opAuthInfo = (OPAuthInfo) data.getSerializableExtra("auth_info");
            // The client id comes from resources, while the access token comes from the auth
            // screen's result.
            scLogin(opAuthInfo.getAccessToken(), getString(R.string.op_client_id));
        }
    }
}
