/*
 * Hosts an open-platform web page and gives its JavaScript a set of native actions through the
 * NativePageJs bridge added in addOPJavascriptInterface. A bridge call either starts another
 * activity, returns JSON built with Gson, or starts a scan or location request. Scan and location
 * results come back later, when this class loads a "javascript:" URL into the WebView. Scan
 * results arrive as EventBus events on the main thread, which is why needRegisterEventBus returns
 * true; location fixes arrive through a listener registered in startLocation and released in
 * onDestroy. A flag set by two bridge calls makes onResume ask the page to refresh once the user
 * returns.
 */
package com.talnetec.ixvaren.ui.web;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.DeviceUtil;
import cn.ixvaren.android.utils.Installation;
import cn.ixvaren.android.utils.IntentUtil;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.LocationPermissionPrompter;
import cn.ixvaren.centerplatform.services.OPAppService;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.web.OPWebActivity;
import cn.ixvaren.centerplatform.web.js.common.impl.OPNativePageJsInterface;
import cn.ixvaren.java.utils.Base64;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.event.OnPostLogoutEvent;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.AppInfo;
import com.talnetec.ixvaren.model.DeviceInfo;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.home.app.freshman.FreshmanNodeInfoActivity;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoRecordActivity;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;
import com.talnetec.ixvaren.ui.home.app.timetable.OtherTimeTableActivity;
import com.talnetec.ixvaren.ui.home.app.topic.TopicWeiboActivity;
import com.talnetec.ixvaren.ui.message.osr.OneStepRelationMessageListActivity;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.ui.scan.event.HandleScanResultEvent;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.gson.config.GsonExclusion;
import com.talnetec.ixvaren.util.location.RxLocationTool;
import com.talnetec.ixvaren.util.ui.model.ConsultAction;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * web界面
 */

public class NewWebActivity extends OPWebActivity {
    /**
     * Created on the first getLocation call and reused for every later permission check.
     */
    private LocationPermissionPrompter locationPermissionPrompter;
    private RxLocationTool.OnLocationChangeListener locationListener;
    /**
     * Set by showStepInfo and openZyScan, and cleared in onResume after it has triggered one
     * updateFreshmanProcessData call in the page.
     */
    private boolean needUpdateFreshmanProcessData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the gson field declared below with the GsonExclusion strategy; the scan and
        // location JSON built in this class uses it, while getUserInfo, recordLiveVideo and
        // addContacts build their own plain Gson.
        gson = new GsonBuilder()
                .setExclusionStrategies(GsonExclusion.instance)
                .create();
        mOpHeaderView.setDefaultHeaderRightImageRes(R.drawable.btn_close_normal1);
        // The access-token header goes into the inherited header map only when a user is signed
        // in; with no user it stays absent.
        if (App.getCurrentUser() != null) {
            header.put("access-token", AppLocalCache.getToken());
        }
    }

    @Override
    protected void init() {
        super.init();
        // Logged after super.init but before the rewrite below, so the log shows the URL as it
        // came in.
        App.Logger.e("ixvaren_web", "原始URL = " + targetUrl);
        // A password sign-in (LoginActivity) leaves no open-platform session: the page opens as it is.
        if (OPCacheUtil.getAuthInfo() != null) targetUrl = OPAppService.processUrl(targetUrl);
    }

    @Override
    public void onClickDefaultOPHeaderRight() {
        finish();
    }

    @Override
    protected void addOPJavascriptInterface() {
        super.addOPJavascriptInterface();
        // NativePageJs is added after the base class's bridge setup, so the page gets its methods
        // on top of whatever the base registers.
        webFragment.addOPJavascriptInterface(new NativePageJs());
    }

    /**
     * 加载js
     */
    private void addOnPageEventListener(WebView webView) {
        try {
            InputStream inputStream = getAssets().open("eembed.js");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String js = new String(buffer);
            String serverHost = AppConfig.SERVER_HOST + AppConfig.SERVER_PATH;
            String result = String.format(js, serverHost, serverHost);
            webView.loadUrl("javascript:" + result);
        } catch (IOException e) {
            App.Logger.e("AddJS", "AddJsError", e);
        }
    }

    protected Gson gson;

    private void doLogout() {
        // The logout event is posted before finishing, so subscribers hear of it even though this
        // page is closing.
        EventBus.getDefault().post(new OnPostLogoutEvent());
        finish();
    }

    protected void close() {
        // Protected and called by the bridge's close(), so a subclass can change what the page's
        // close request does.
        finish();
    }

    /**
     * JavaScript calls these methods on the WebView's bridge thread rather than the main thread,
     * which is why several branches below post their WebView work with webView.post.
     */
    private class NativePageJs extends OPNativePageJsInterface {
        @JavascriptInterface
        public void close() {
            NewWebActivity.this.close();
        }

        @JavascriptInterface
        public void logout() {
            doLogout();
        }

        @JavascriptInterface
        public String getUserInfo() {
            User currentUser = App.getCurrentUser();
            // Token and password are cleared only while the user is serialized and then restored
            // from AppLocalCache, so the returned JSON lacks both while the shared User object
            // keeps them afterwards.
            currentUser.setToken(null);
            currentUser.setPassword(null);
            Gson gson = new GsonBuilder().create();
            String userJson = gson.toJson(currentUser);
            currentUser.setToken(AppLocalCache.getToken());
            currentUser.setPassword(AppLocalCache.getPassword());
            return userJson;
        }

        @JavascriptInterface
        public String getPassword() {
            return null;
        }

        @JavascriptInterface
        public String getDeviceInfo() {
            String id = Installation.id(App.getAppContext());
            // Screen size is converted from pixels to dip before serializing; for example 1080 px
            // at density 3.0 becomes 360.
            int width = DensityUtil.px2dip(NewWebActivity.this, App.getScreenWidth());
            int height = DensityUtil.px2dip(NewWebActivity.this, App.getScreenHeight());
            DeviceInfo deviceInfo = new DeviceInfo(width, height, id);
            return gson.toJson(deviceInfo);
        }

        @JavascriptInterface
        public String getAppInfo() {
            AppInfo appInfo = new AppInfo(getString(R.string.app_name),
                    DeviceUtil.getVesionName(App.getAppContext()),
                    getString(R.string.copyright), "", "");
            return gson.toJson(appInfo);
        }

        @JavascriptInterface
        public void openTimetable(String id, int numType) {
            Intent intent = new Intent(NewWebActivity.this, OtherTimeTableActivity.class);
            // A numType of 1 sends id as staff_code; any other value, 0 included, sends it as
            // student_code.
            if (numType == 1) {
                intent.putExtra("staff_code", id);
            } else {
                intent.putExtra("student_code", id);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void showStepInfo(String opid, String nodeTitle) {
            Intent intent = new Intent(NewWebActivity.this, FreshmanNodeInfoActivity.class);
            intent.putExtra("key_string", opid);
            intent.putExtra("key_string2", nodeTitle);
            startActivity(intent);
            //跟新校园流程
            needUpdateFreshmanProcessData = true;
        }

        @JavascriptInterface
        public void finish(String attendant) {
            // Hands attendant back to the calling activity as key_string with RESULT_OK; this
            // method's name shadows Activity.finish, so closing needs the qualified call.
            Intent intent = new Intent();
            intent.putExtra("key_string", attendant);
            setResult(RESULT_OK, intent);
            NewWebActivity.this.finish();
        }

        @JavascriptInterface
        public void playVideo(final String url) {
            Intent intent = new Intent(NewWebActivity.this, PlayVideoActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void recordLiveVideo(String json) {
            App.Logger.e("WebAactivity", "" + json);
            // Below API 16 only a prompt is shown and the JSON is not parsed; otherwise it becomes
            // a LiveVideoInfo passed as the live_video_info extra.
            if (Build.VERSION.SDK_INT < 16) {
                new PromptOk(NewWebActivity.this).show(R.string.prompt, R.string.sdk_verson_too_low_can_not_live_record);
            } else {
                Gson gson = new GsonBuilder().create();
                LiveVideoInfo liveVideoInfo = gson.fromJson(json, LiveVideoInfo.class);
                Intent intent = new Intent(NewWebActivity.this, LiveVideoRecordActivity.class);
                intent.putExtra("live_video_info", liveVideoInfo);
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void profile(String uid) {
            Intent intent = new Intent(NewWebActivity.this, UserInfoActivity.class);
            // A uid that is not an integer, such as "abc", throws in Integer.valueOf; the catch
            // only logs it and no activity starts.
            try {
                intent.putExtra("key_user_id", Integer.valueOf(uid));
                startActivity(intent);
            } catch (Exception e) {
                App.Logger.e("NewWebActivity", "JS profile()方法，uid转换成int出错  UID = " + uid);

            }
        }

        @JavascriptInterface
        public void gotoTopic(String topic) {
            Intent intent = new Intent(NewWebActivity.this, TopicWeiboActivity.class);
            // The topic is wrapped in hash marks, so "exam" is passed on as "#exam#".
            intent.putExtra("topic", "#" + topic + "#");
            startActivity(intent);
        }

        @JavascriptInterface
        public void messageTo(String id, String title) {
            App.Logger.e("NewWebActivity_messageTo", "id=" + id + " name=" + title);
            try {
                // An id equal to the signed-in user's shows a toast and stops; a non-numeric id
                // falls into the catch and shows the failure toast instead.
                if (Integer.parseInt(id) == App.getCurrentUser().getId()) {
                    App.Logger.t(NewWebActivity.this, R.string.can_not_send_msg_to_yourself);
                    return;
                }
                User user = new User();
                user.setId(Integer.parseInt(id));
                user.setUserName(title);
                CommonOperation.sendPersonalLetter(NewWebActivity.this, user);

            } catch (Exception e) {
                App.Logger.t(NewWebActivity.this, R.string.create_plmsg_failure);

            }
        }

        /**
         * {
         * "openType": 0 or 1,
         * "webUrl": 用openType==0时,
         * "consultType": 值上openType==1时, one_step_relation or message
         * "id": 上openType==1时, 成员id或一步式关系ID
         * "name": 上openType==1时, 成员姓名或一步式关系名称
         * }
         *
         * @param json
         */
        @JavascriptInterface
        public void consultOnline(String json) {
            App.Logger.e("TekkmanBlade", json);
            try {
                // The JSON follows the shape in the comment above; a missing consultType or id
                // surfaces as an exception caught at the bottom.
                ConsultAction consultAction = GsonParseUtil.parse(json, ConsultAction.class);
                int openType = consultAction.getOpenType();
                // openType 1 opens a native screen chosen by consultType, 0 loads webUrl in this
                // WebView, and any other value asks the user to update the app.
                if (openType == 1) {
                    //1 是原生
                    String consultType = consultAction.getConsultType();
                    // Only "message" and "one_step_relation" are handled; other strings fall
                    // through to the update prompt.
                    if (consultType.equals("message")) {
                        int currentStaffId = App.getCurrentUser().getId();
                        // The same self-check as messageTo: an id equal to the current user's ends
                        // with a toast and nothing is sent.
                        int staffId = Integer.parseInt(consultAction.getId());
                        if (staffId == currentStaffId) {
                            App.Logger.t(NewWebActivity.this, R.string.can_not_send_msg_to_yourself);
                            return;
                        }
                        User user = new User();
                        user.setId(Integer.parseInt(consultAction.getId()));
                        user.setUserName(consultAction.getName());
                        CommonOperation.sendPersonalLetter(NewWebActivity.this, user);
                    } else if (consultType.equals("one_step_relation")) {
                        OneStepRelation relation = new OneStepRelation();
                        relation.setId(consultAction.getId());
                        relation.setName(consultAction.getName());

                        Intent intent = new Intent(NewWebActivity.this, OneStepRelationMessageListActivity.class);
                        intent.putExtra("one_step_relation", relation);
                        startActivity(intent);

                    } else {
                        //其他类型暂不支持
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                App.Logger.t(NewWebActivity.this, getString(R.string.currunt_version_not_ok_please_update, getString(R.string.app_name)));
                            }
                        });
                    }
                } else if (openType == 0) {
                    //内置浏览器
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(consultAction.getWebUrl());
                        }
                    });
                } else {
                    //其他版本暂不支持
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            App.Logger.t(NewWebActivity.this, getString(R.string.currunt_version_not_ok_please_update, getString(R.string.app_name)));
                        }
                    });
                }
            } catch (Exception e) {
                // Any parse error, null field or non-numeric id ends here with only a log entry;
                // the page gets no reply.
                App.Logger.e("TekkmanBlade", "consultOnLine error! ", e);
            }
        }

        @JavascriptInterface
        public void openDocument(String url, String name) {
            //如需下载显示名需单独填写，否则不下载不显示名(自动下载截取URL尾作为文件名)
            String remark;
            // Only an exactly empty name triggers the fallback, which takes the text after the
            // last slash: ".../files/a.pdf" gives "a.pdf".
            if ("".equals(name)) {
                remark = url.substring(url.lastIndexOf("/") + 1);
            } else {
                remark = name;
            }
            CommonOperation.openDocument(NewWebActivity.this, url, remark);
        }

        @JavascriptInterface
        public void openZyScanForDangJian() {
            // The action id given to the scanner comes back in HandleScanResultEvent and decides
            // how the result reaches the page.
            ZXingScanActivity.start(NewWebActivity.this, "openZyScanForDangJian");
        }

        @JavascriptInterface
        public void openZyScan() {
            ZXingScanActivity.start(NewWebActivity.this);
            //跟新校园流程
            needUpdateFreshmanProcessData = true ;
        }

        @JavascriptInterface
        public void addContacts(String jsonStr, String icon) {
            App.Logger.e("TekkamanBlade", jsonStr);
            byte[] photo = null;
            try {
                // If decoding fails, photo stays null and the contact is still added without a
                // picture.
                photo = Base64.decode(icon);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Gson gson = new GsonBuilder()
                    .create();
            IntentUtil.ZYContacts zyContacts = gson.fromJson(jsonStr, IntentUtil.ZYContacts.class);
            zyContacts.setPhoto(photo);
            IntentUtil.addContacts(NewWebActivity.this, zyContacts);
        }

        @JavascriptInterface
        public boolean getLocation(String callBack) {

            // Returns false when permission or the location service is missing; true only means
            // updates were registered, with fixes sent later to callBack.
            return startLocation(callBack);
        }

        @JavascriptInterface
        public void openScan(String callBack) {
            // Kept in a field because the scan result arrives later, in HandleScanResultEvent,
            // which needs the callback name.
            openScanCallBackName = callBack;
            ZXingScanActivity.start(NewWebActivity.this, "openScan");
        }
    }


    /**
     * ThreadMode.MAIN delivers the event on the main thread, so loadUrl is called directly here
     * without posting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void HandleScanResultEvent(HandleScanResultEvent event) {
        String actionId = event.getActionId();
        // Events with an empty action id or an empty result are dropped without calling the page.
        if (StringUtil.isEmpty(actionId)) {
            return;
        }
        String result = event.getScanResult();
        if (StringUtil.isEmpty(result)) {
            return;
        }
        if ("openZyScanForDangJian".equals(actionId)) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The map is serialized to JSON and passed to handleScanResult inside single quotes,
            // as one string argument.
            map.put("qrCode", result);
            map.put("longitude", longitude);
            map.put("latitude", latitude);
            webFragment.getWebView().loadUrl("javascript:handleScanResult('" + gson.toJson(map) + "')");
        } else if ("openScan".equals(actionId)) {
            // 扫码内容作为转义后的字符串字面量传给回调
            webFragment.getWebView().loadUrl("javascript:" + openScanCallBackName + "(" + gson.toJson(result) + ")");
        }

    }

    private String latitude;
    private String longitude;
    private String openScanCallBackName;

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    private boolean startLocation(String callBack) {
        if (locationPermissionPrompter == null) {
            locationPermissionPrompter = new LocationPermissionPrompter(false);
        }
        // Without permission a prompt is shown and false is returned; nothing here retries, so the
        // page must call getLocation again.
        if (!PermissionUtil.checkPermissions(this, locationPermissionPrompter)) {
            PermissionPromptUtil.prompt(this, "需要开启定位", locationPermissionPrompter,
                    null);
            return false;
        } else {
            // With permission granted but location services switched off, the user is told so and
            // nothing is registered.
            if (!RxLocationTool.isLocationEnabled(this)) {
                App.Logger.t(this, "无法定位，请打开定位服务");
                return false;
            }
            // Both listener methods forward to the same callback, so the page may get the last
            // known location first and then each new fix.
            RxLocationTool.registerLocation(
                    this, 100L, 0L, new RxLocationTool.OnLocationChangeListener() {
                @Override
                public void onLocationChanged(Location location) {
                    App.Logger.e("TekkmanBlade", "位置更新 ： " + location);
                    backLocationInofToWeb(callBack, location);
                }

                @Override
                public void getLastKnownLocation(Location location) {
                    App.Logger.e("TekkmanBlade", "之前记录的最新位置：" + location);
                    backLocationInofToWeb(callBack, location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }
            });
        }
        return true;
    }

    /**
     * Shared by every fix; each call overwrites both keys, so the map holds only the latest
     * latitude and longitude.
     */
    private HashMap<String, String> locationMap = new HashMap<String, String>();

    private void backLocationInofToWeb(String callBack, Location location) {
        // Coordinates are stored as strings through concatenation, so the page receives them as
        // JSON strings rather than numbers.
        locationMap.put("latitude", "" + location.getLatitude());
        locationMap.put("longitude", "" + location.getLongitude());

        // With a null callBack the map is still updated but the page is not called.
        if (callBack != null) {
            String url = "javascript:" + callBack + "('" + gson.toJson(locationMap) + "')";
            App.Logger.e("TekkamanBlade", url);
            // Posted to the WebView so loadUrl runs on its thread, whichever thread delivers the
            // fix.
            webFragment.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    webFragment.getWebView().loadUrl(url);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume exists only from API 11, hence the version guard.
        if (Build.VERSION.SDK_INT >= 11) {
            webFragment.getWebView().onResume();
        }
        if (needUpdateFreshmanProcessData) {
            // The flag is cleared before loading, so one return from a step or scan screen causes
            // one refresh.
            needUpdateFreshmanProcessData = false;
            webFragment.getWebView().loadUrl("javascript:updateFreshmanProcessData()");
        }
    }

    @Override
    protected void onDestroy() {
        // The location listener is released first, so no later fix tries to call back into this
        // page's WebView.
        RxLocationTool.unRegisterLocation();
        super.onDestroy();
        webFragment.getWebView().loadData("about:blank", "text/html", "utf-8");

    }
}
