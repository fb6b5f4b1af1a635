/*
 * Web view screen for web applications. It reads the app's type and id from the intent and sends
 * the id as an "app-id" request header. For logged-in users of the TYPE_3H5 type, it writes the
 * user's id into a cookie for the target URL. The header-right button reloads the page, and the
 * image script hook stays enabled for every other type.
 */
package com.talnetec.ixvaren.util.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.ZyApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 打开 web application 都应该用这个 Activity
 */
public class WebAppActivity extends WebActivity {

    private int appType;
    private String appId;
    private List<String> notAddUserInfoAppTitle;
    /**
     * Cookies to write for the target URL; the uid entry is overwritten on each write.
     */
    private HashMap<String, String> cookieContiner = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent it = getIntent();
        // A missing type defaults to TYPE_H5, which gets neither the cookie nor the image-script
        // exemption.
        appType = it.getIntExtra("app_type", ZyApp.TYPE_H5);
        appId = it.getStringExtra("app_id");
        notAddUserInfoAppTitle = new ArrayList<>();
        notAddUserInfoAppTitle.add("上网认证");
        notAddUserInfoAppTitle.add("忘记密码");
//        这是webApp请求时header需要带的东西
        header = new HashMap<>();
        header.put("app-id", appId);

        // The header map and isWebApp flag are set before super.onCreate, so they are already in
        // place while the parent sets itself up.
        isWebApp = true;
        super.onCreate(savedInstanceState);
        setHeaderRightBgRes(R.drawable.icon_refresh_selector);
    }

    @Override
    protected void onClickHeaderRight() {
        refresh();
    }

    @Override
    protected void close() {
        finish();
    }

    @Override
    protected void processTargetUrl() {
    }

    /**
     * 保存 web cookie
     */
    private void setWebViewCookieStr(CookieManager cookieManager, String url) {
        try {
            // Example: a user id of 42 gives think:["42"], which URL-encodes to
            // think%3A%5B%2242%22%5D and is set as Arcshare/uid=think%3A%5B%2242%22%5D.
            cookieContiner.put("Arcshare/uid",
                    "think:[\"" + App.getCurrentUser().getId() + "\"]");

            Set<Map.Entry<String, String>> set = cookieContiner.entrySet();
            for (Map.Entry<String, String> entry : set) {
                String key = entry.getKey().toString();

                String value = URLEncoder.encode(entry.getValue().toString(),
                        "UTF-8");

                StringBuilder sb = new StringBuilder();
                sb.append(key.trim());
                sb.append("=");
                sb.append(value.trim());

                App.Logger.e("webview_cookie", sb.toString());
                cookieManager.setCookie(url, sb.toString());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void addCookies() {
        if (AppLocalCache.isLogin() && appType == ZyApp.TYPE_3H5) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Session cookies are cleared first, then each map entry is set for targetUrl and
            // synced to storage.
            cookieManager.removeSessionCookie();
            setWebViewCookieStr(cookieManager, targetUrl);
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    protected boolean needAddImageJs() {
        // The image script is added for every type except TYPE_3H5.
        return appType != ZyApp.TYPE_3H5;
    }
}
