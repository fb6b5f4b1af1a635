package com.talnetec.ixvaren.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.my.AccountHosts;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.util.ui.WebActivity;
import com.talnetec.ixvaren.util.ui.WebWalletActivity;

import cn.ixvaren.centerplatform.services.OPAuthService;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.web.OPWebFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** J15: the web containers load the stand-in's pages with the app's headers; the nativePageListener bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebContainerTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    private User me;

    @Before
    public void setUp() throws Exception {
        me = AccountHosts.signIn();
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void walletPageLoadsWithTokenAndItsBridgeScansForThePage() throws Exception {
        // As WalletActivity opens one of its apps.
        String page = hosts.backend().getBaseUrl() + "wallet/bills.html";
        Intent intent = new Intent().putExtra("title", "Bills").putExtra("app_type", 2)
                .putExtra("url", page).putExtra("show_serving_detail", true);
        WebWalletActivity web = Robolectric.buildActivity(WebWalletActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertEquals(AppLocalCache.getToken(), shadowOf(view).getLastAdditionalHttpHeaders().get("access-token"));

        WebActivity.WebAppInterface bridge = (WebActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("nativePageListener");
        JsonObject user = JsonParser.parseString(bridge.getUserInfo()).getAsJsonObject();
        assertEquals(me.getCode(), user.get("code").getAsString());
        assertEquals(AppLocalCache.getToken(), user.get("access_token").getAsString());

        bridge.openScan("onScanned");
        Intent scanIntent = shadowOf(web).getNextStartedActivity();
        assertEquals("openScan", scanIntent.getStringExtra("action_id"));
        ZXingScanActivity scan = Robolectric.buildActivity(ZXingScanActivity.class, scanIntent).setup().get();
        scan.onScanResult("ticket \"7\"");
        AppHosts.idleUntil(scan::isFinishing);
        assertEquals("javascript:onScanned(\"ticket \\\"7\\\"\")", shadowOf(view).getLastLoadedUrl());

        bridge.close();
        AppHosts.idleUntil(web::isFinishing);
    }

    private String openedByScan(String url) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ZXingScanActivity.start(from);
        ZXingScanActivity scan = Robolectric.buildActivity(ZXingScanActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        scan.onScanResult(url);
        AppHosts.idleUntil(scan::isFinishing);
        NewWebActivity web = Robolectric.buildActivity(NewWebActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        OPWebFragment fragment = (OPWebFragment) web.getSupportFragmentManager().findFragmentById(R.id.sc_web_fragment);
        return shadowOf(fragment.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void scannedAddressOpensThroughTheOpenPlatformSessionOrAsItIs() throws Exception {
        String page = hosts.backend().getBaseUrl() + "news/1.html";
        String token = OPCacheUtil.getAuthInfo().getAccessToken();
        String loaded = openedByScan(page);
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:8090/auth/oauth/native_sso?access_token=" + token
                + "&redirect_url=" + URLEncoder.encode(page, "utf-8")));

        // A password sign-in leaves no open-platform session.
        OPAuthService.clearAuthInfo();
        assertEquals(page, openedByScan(page));
    }
}
