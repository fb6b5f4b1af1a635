/*
 * Hosts the tabbed main screen and gates its setup in onCreate: a user not marked logged in is
 * sent to the welcome screen, an app-signature mismatch shows a prompt and stops, and a rooted
 * device, when that check is enabled, is asked to exit or continue. Only after these gates does
 * onPreInit build the tabs, start the IM and ad-config services and begin polling. Notification
 * intents switch tabs, back presses go to the contacts tab or need a second press within two
 * seconds, and a shake opens the pay-code screen, sometimes behind an unlock screen. Event-bus
 * handlers update a tab, close the app, show toasts and perform logout.
 */
package com.talnetec.ixvaren.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SignChecker;
import cn.ixvaren.android.utils.version.util.LatestVersionHelper;
import cn.ixvaren.centerplatform.services.OPAuthService;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.BaseBiz;
import com.talnetec.ixvaren.event.OnPostLogoutEvent;
import com.talnetec.ixvaren.im.service.IMService;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.service.config.ADConfigService;
import com.talnetec.ixvaren.service.version.ForcibleCloseAppEvent;
import com.talnetec.ixvaren.ui.contacts.ContactFragment;
import com.talnetec.ixvaren.ui.home.event.ToastEvent;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.main.UpdateOneMainTabViewEvent;
import com.talnetec.ixvaren.ui.main.manager.MainTabManager;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;
import com.talnetec.ixvaren.ui.my.wallet.PayCodeActivity;
import com.talnetec.ixvaren.ui.my.wallet.UnlockActivity;
import com.talnetec.ixvaren.util.ShakeHelper;
import com.talnetec.ixvaren.util.poll.ConfigPollHelper;
import com.talnetec.ixvaren.util.poll.PollHelper;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    /**
     * Static flag, true from onResume until onDestroy; onPause leaves it set.
     */
    public static boolean isAlive = false;

    private MainTabManager tabManager;

    /**
     * Time of the last prompting back press; 0 means none yet, so the first press always prompts.
     */
    long lastBackKeyDownTime = 0;

    /**
     * Created only in onPreInit, so it stays null while a signature or root prompt is showing;
     * onResume and onPause check for that.
     */
    private ShakeHelper shakeHelper;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        if(savedInstanceState != null) {
            // Dropping saved fragment state before super.onCreate stops old tab fragments being
            // restored; MainTabManager builds the tabs fresh.
            savedInstanceState.putParcelable("android:support:fragments", null);
        }

        super.onCreate(savedInstanceState);

        // Checked first so a logged-out user never reaches the tabs or services.
        if(!AppLocalCache.isLogin()) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        SignChecker signChecker = new SignChecker(this, "63:1D:8A:68:85:52:8A:E2:72:9B:77:91:78:67:B5:12:2E:26:11:CA");
        boolean isAppSignatureLegal = signChecker.check();

        // On mismatch, the prompt's OK button only logs and finishes, and the return stops setup,
        // so no tabs or services start.
        if(!isAppSignatureLegal) {
            new PromptOk(MainActivity.this, false) {
                @Override
                protected void onOk() {
                    BuglyLog.e("AppGuard", "Illegal Signature Error!!!");
                    MainActivity.this.finish();
                }
            }.show(R.string.warnning, getString(R.string.signature_error, getString(R.string.app_name), AppConfig.SERVER_HOST));

            return;
        }

        boolean check = AppLocalCache.needCheckDeviceRoot();
        // The root check runs only when the stored setting asks for it; choosing continue calls
        // onPreInit directly, so checkOPToken runs only on the unprompted path.
        if (check && DeviceUtil.isRootDevice()) {
            new PromptOkCancel(this, false) {
                @Override
                protected void onOk() {
                    MainActivity.this.finish();
                }

                @Override
                protected void onCancel() {
                    onPreInit();
                }
            }.show(R.string.warnning, R.string.device_root_prompt, R.string.exit, R.string.continue_use);
            return;
        }

        // The token check runs on its own thread and ignores any failure, so startup never waits
        // on it.
        checkOPToken();
        onPreInit();
    }

    private void onPreInit() {
        shakeHelper = new ShakeHelper(this);
        shakeHelper.setOnShakeListener(onShakeListener);

        LatestVersionHelper.checkNewVersion(this, true);
        setContentView(R.layout.activity_main);

        tabManager = new MainTabManager(this);
        tabManager.setupTabs();

        // init uses tabManager, so it must follow setupTabs.
        init();

        //启动服务
        startService(new Intent(this, IMService.class));
        startService(new Intent(this, ADConfigService.class));

        PollHelper.getInstance().startPoll();
    }

    private void init ()
    {
        initScreenSize();
        // APP is the default tab; the launch intent may then switch to another.
        tabManager.switchTab(MainTabItemTag.APP);
        processIntentAction(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        App.Logger.e("MainAct", "onNewIntent");

        // Intents delivered to an existing instance get the same tab handling as the launch
        // intent.
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    private void processIntentAction(Intent intent) {
        // A notification can arrive before onPreInit has run, while a signature or root prompt is
        // still showing; there are no tabs to switch yet.
        if(intent == null || tabManager == null) {
            return;
        }

        String action = intent.getAction();

        if(action == null) {
            return;
        }

        if(action.equals(ExtraConfig.BaseReceiverAction.ACTION_COME_FROM_MESSAGE_NOTIFICATION)) {
            tabManager.switchTab(MainTabItemTag.APP);
        } else if(action.equals(ExtraConfig.BaseReceiverAction.ACTION_COME_FROM_SYSTEM_NOTIFICATION)) {
            tabManager.switchTab(MainTabItemTag.PROFILE);
        }
    }

    @Override
    protected void onResume() {
        isAlive = true;
        super.onResume();
        BaseBiz.CURRENT_APP_ID = null;

        // Shake detection is active only while resumed and only when the global shake setting is
        // on; onPause unregisters under the same condition.
        if(AppLocalCache.isGlobalShakeOpen() && shakeHelper != null) {
            shakeHelper.register();
        }
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    private void initScreenSize() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // 获取屏幕分辨率
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            display.getSize(point);
            App.setScreenWidth(point.x);
            App.setScreenHeight(point.y);
        } else {
            App.setScreenWidth(display.getWidth());
            App.setScreenHeight(display.getHeight());
        }
    }

    @Override
    public void onBackPressed() {
        // 向当前Fragment传递返回事件
        BaseMainTabFragment currentFragment = tabManager.getCurrentFragment();

        // 当前Fragment不为空且是联系人界面
        if(currentFragment != null && currentFragment instanceof ContactFragment) {
            ((ContactFragment) currentFragment).doBack();
        }
        // 其它条件走这里
        else {
            doBack();
        }
    }

    /**
     * 实现两次按返回键退出应用
     */
    public void doBack() {

        // Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms only prompt again and
        // restart the two-second window.
        if (System.currentTimeMillis() - lastBackKeyDownTime > 2000) {
            App.Logger.t(this, R.string.click_again_to_exit);
            lastBackKeyDownTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Both pollers are process-wide singletons, so they are stopped explicitly when this
        // activity is destroyed.
        PollHelper.getInstance().stopPoll();
        ConfigPollHelper.getInstance().stopPoll();
        isAlive = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if(AppLocalCache.isGlobalShakeOpen() && shakeHelper != null) {
            shakeHelper.unregister();
        }

        super.onPause();
    }

    private void checkOPToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OPAuthService.checkTokenOnline();
                } catch (Exception e) {
                    //不处理
                }
            }
        }).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateOneMainTabViewEvent(UpdateOneMainTabViewEvent event) {
        // Events that arrive before onPreInit has built the tabs are dropped.
        if (tabManager == null) {
            return;
        }

        tabManager.updateOneTabView(event.getTag());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForcibleCloseAppEvent(ForcibleCloseAppEvent event) {
        // Stops the IM service as well as closing this activity.
        stopService(new Intent(this, IMService.class));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToastEvent(ToastEvent event) {
        // A null text message means the event carries a string resource instead.
        if(event.getMessage() == null) {
            App.Logger.t(this, event.getMessageRes());
        } else {
            App.Logger.t(this, event.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLogoutEvent(OnPostLogoutEvent event) {
        // 第一步，停止服务
        stopService(new Intent(this, IMService.class));

        // 第二步，清除User数据
        UserDao.getInstance().clearUser();

        // 清除中心平台授权信息
        OPAuthService.clearAuthInfo();

        // Replaces the crash reporter's user id with a fixed marker so later reports are not tied
        // to the signed-out user.
        CrashReport.setUserId("user has logout!");

        if (event.getPromptMessage() != null) {
            App.Logger.t(this, event.getPromptMessage());
        }

        // 第三步，跳到登录界面
        Intent intent = new Intent(this, WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so back from the welcome
        // screen cannot return to signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // 第四步，关闭MainActivity和当前界面
        finish();
    }

    /**
     * 全局摇一摇监听器
     */
    ShakeHelper.OnShakeLinstener onShakeListener = new ShakeHelper.OnShakeLinstener() {

        @Override
        public void onShake() {
            if(AppLocalCache.isGestureInput()) {
                long lastGestureTiemOut = AppLocalCache.getGesturePasswordTimeOut();
                long currentTime = System.currentTimeMillis();

                // With gesture lock on, a stored time of 0 or one more than 300000 ms old opens
                // the unlock screen first; a time 200000 ms old goes straight to the pay code.
                // With gesture lock off, the pay code always opens directly.
                Intent intent = null;
                // 未记录或超过5分钟，进入解锁页面
                if(lastGestureTiemOut == 0
                        || currentTime - lastGestureTiemOut > 1000 * 60 * 5) {
                    intent = new Intent(MainActivity.this, UnlockActivity.class);
                    intent.putExtra("next_action", 2);
                } else {
                    intent = new Intent(MainActivity.this, PayCodeActivity.class);
                }

                startActivity(intent);
            } else {
                Intent intent = new Intent(MainActivity.this, PayCodeActivity.class);
                startActivity(intent);
            }
        }
    };
}
