/*
 * Runs the app's web containers under Robolectric against pages the AppHosts backend serves:
 * WebWalletActivity, WebActivity, and NewWebActivity with its OPWebFragment. The tests check what
 * each container loads, which headers it sends and what its JavaScript bridges answer. Page calls
 * are imitated from a separate thread, as a WebView's JavaScript thread would make them:
 * onBridgeThread does this for the nativePageListener interface and callFromPage for the
 * "_dsbridge" interface. callFromPage reads its answer back from the script the web view
 * evaluates. ShadowUiThreadWebView, enabled for one test, makes loadUrl throw off the main thread,
 * which proves that a bridge's load reached the web view on the main thread. The user signed in by
 * setUp is compared with what the pages and bridges report.
 */
package com.talnetec.ixvaren.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.dsbridge.JsApiManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/** The web containers load the stand-in's pages with the app's headers; the nativePageListener and DSBridge bridges. */
@RunWith(RobolectricTestRunner.class)
public class WebContainerTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    /**
     * The user AccountHosts.signIn returns; its code and user name are what the bridges and the
     * portal page must report.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        me = AccountHosts.signIn();
        // A new CameraInfo faces back by default; registering it as camera 0 gives the scan
        // activity built in these tests a camera.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void walletPageLoadsWithTokenAndItsBridgeScansForThePage() throws Exception {
        // As WalletActivity opens one of its apps.
        String page = hosts.backend().getBaseUrl() + "wallet/bills.html";
        Intent intent = new Intent().putExtra("title", "Bills").putExtra("app_type", 2)
                .putExtra("url", page).putExtra("show_serving_detail", true);
        // setup() runs the activity through create, start and resume, so its web view has loaded
        // the page before the assertions.
        WebWalletActivity web = Robolectric.buildActivity(WebWalletActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // The session token must go along as the "access-token" request header of the first load.
        assertEquals(AppLocalCache.getToken(), shadowOf(view).getLastAdditionalHttpHeaders().get("access-token"));

        WebActivity.WebAppInterface bridge = (WebActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("nativePageListener");
        // getUserInfo answers with a JSON string whose access_token is the same session token the
        // header carried.
        JsonObject user = JsonParser.parseString(bridge.getUserInfo()).getAsJsonObject();
        assertEquals(me.getCode(), user.get("code").getAsString());
        assertEquals(AppLocalCache.getToken(), user.get("access_token").getAsString());

        // openScan starts the scan screen with action_id "openScan" and keeps the callback name;
        // the scanned text comes back to the page as a javascript: URL.
        bridge.openScan("onScanned");
        Intent scanIntent = shadowOf(web).getNextStartedActivity();
        assertEquals("openScan", scanIntent.getStringExtra("action_id"));
        ZXingScanActivity scan = Robolectric.buildActivity(ZXingScanActivity.class, scanIntent).setup().get();
        scan.onScanResult("ticket \"7\"");
        AppHosts.idleUntil(scan::isFinishing);
        // The scanned text is passed as a JSON string literal: ticket "7" becomes "ticket \"7\"",
        // so quotes in a scan cannot end the callback's argument early.
        assertEquals("javascript:onScanned(\"ticket \\\"7\\\"\")", shadowOf(view).getLastLoadedUrl());

        bridge.close();
        // close() finishes the wallet activity; the test idles until isFinishing turns true.
        AppHosts.idleUntil(web::isFinishing);
    }

    @Test
    public void downloadNoAppCanViewIsToldInsteadOfCrashing() throws Exception {
        // A plain activity serves as the caller, so the intent WebActivity.start builds can be
        // taken from it and replayed.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.start(from, hosts.backend().getBaseUrl() + "news/1.html", "News");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // With this check on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves, as a device without a viewer would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app resolves the VIEW intent
        // what the WebView does when the page links a file it cannot show
        shadowOf((WebView) web.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(
                hosts.backend().getBaseUrl() + "upload/timetable.xls", "Mozilla/5.0", "attachment", "application/vnd.ms-excel", 2048);
        // The toast is posted, so the main looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web.getString(R.string.not_install_the_app), ShadowToast.getTextOfLatestToast());
        // The failed download is only reported; the container must stay open.
        assertFalse(web.isFinishing());

        // the open-platform container (scanned and linked addresses) does the same
        NewWebActivity linked = Robolectric.buildActivity(NewWebActivity.class,
                new Intent(from, NewWebActivity.class).putExtra("url", hosts.backend().getBaseUrl() + "news/1.html")).setup().get();
        // The open-platform container hosts OPWebFragment in sc_web_fragment, and the download
        // listener belongs to that fragment's own web view.
        OPWebFragment fragment = (OPWebFragment) linked.getSupportFragmentManager().findFragmentById(R.id.sc_web_fragment);
        shadowOf(fragment.getWebView()).getDownloadListener().onDownloadStart(
                hosts.backend().getBaseUrl() + "upload/timetable.xls", "Mozilla/5.0", "attachment", "application/vnd.ms-excel", 2048);
        // This container reports through its own string resource, op_not_install_the_app, not
        // not_install_the_app.
        assertEquals(linked.getString(R.string.op_not_install_the_app), ShadowToast.getTextOfLatestToast());
    }

    /** As on a device: the web view refuses calls made off the thread it was built on. */
    @Implements(WebView.class)
    public static class ShadowUiThreadWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // On the bridge thread myLooper() is null, which is not the main looper, so a load
            // made there throws instead of reaching the web view.
            if (Looper.myLooper() != Looper.getMainLooper())
                throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
            super.loadUrl(url);
        }
    }

    /** A bridge method as the page calls it: on the web view's JavaScript thread; what it throws goes back to the page. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // What the call throws, such as the shadow's exception, is swallowed as the page would
        // swallow it; the test then checks only what reached the web view.
        Thread js = new Thread(() -> {
            try {
                call.run();
            } catch (RuntimeException ignored) {
            }
        });
        js.start();
        js.join();
        // Idling the main looper runs what the bridge posted there, such as the loadUrl that the
        // assertions then read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = ShadowUiThreadWebView.class)
    public void pageCallsFromItsJavaScriptThreadReachTheWebView() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.start(from, hosts.backend().getBaseUrl() + "news/1.html", "News");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        WebView view = web.findViewById(R.id.webview);
        WebActivity.WebAppInterface bridge = (WebActivity.WebAppInterface) shadowOf(view).getJavascriptInterface("nativePageListener");

        // "Consult online" that opens the consultation page in this web view.
        String consult = hosts.backend().getBaseUrl() + "news/2.html";
        // With open_type 0, consultOnline loads web_url in this same web view, so the last loaded
        // URL must equal it.
        String action = new JSONObject().put("open_type", 0).put("web_url", consult).toString();
        onBridgeThread(() -> bridge.consultOnline(action));
        assertEquals(consult, shadowOf(view).getLastLoadedUrl());

        // The page asks for the location; the fix the device has is handed to its callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) web.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        onBridgeThread(() -> bridge.getLocation("onFix"));
        String script = shadowOf(view).getLastLoadedUrl();
        // The script is the assertion's message, so a failure shows what was loaded; the latitude
        // arrives as the string "30.5" inside the JSON handed to onFix.
        assertTrue(script, script.startsWith("javascript:onFix('") && script.contains("\"latitude\":\"30.5\""));
    }

    /**
     * Follows a scanned address through the app: the scan screen, its result, and the
     * NewWebActivity it starts before finishing. It returns the URL that activity's OPWebFragment
     * web view loaded.
     */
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
        // The open-platform token is read before any load, and before the session is cleared
        // further down.
        String token = OPCacheUtil.getAuthInfo().getAccessToken();
        String loaded = openedByScan(page);
        // With an open-platform session, the page is not loaded directly: it becomes the
        // URL-encoded redirect_url of the native SSO request that carries the access token.
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:8090/auth/oauth/native_sso?access_token=" + token
                + "&redirect_url=" + URLEncoder.encode(page, "utf-8")));

        // A password sign-in leaves no open-platform session.
        OPAuthService.clearAuthInfo();
        // Without that session, the scanned address is loaded exactly as it was scanned.
        assertEquals(page, openedByScan(page));
    }

    /** What the page's dsBridge.call(method, args, cb) does: the bridge's call on the web view's JavaScript thread; the answer its callback gets. */
    private static JSONObject callFromPage(WebView view, String method, Object args) throws Exception {
        // The bridge object is reached by reflection through its public call(String, String), the
        // same entry the page's script uses.
        Object bridge = shadowOf(view).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        // A fresh callback name per call keeps the wait below from matching an earlier call's
        // answer in the last evaluated script.
        String cb = "dscb" + System.nanoTime();
        // The payload carries the arguments under "data" and the callback name under "_dscbstub".
        String payload = new JSONObject().put("data", args).put("_dscbstub", cb).toString();
        Thread js = new Thread(() -> {
            try {
                call.invoke(bridge, method, payload);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        js.start();
        js.join();
        String head = "window." + cb + "(";
        // The answer is evaluated after the call returns, so the test idles until the last
        // evaluated script contains this call's "window.<cb>(".
        AppHosts.idleUntil(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains(head));
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // Takes the JSON between that head and ".data);" and returns its "data" member; the tests
        // read code, data and message from it.
        String answer = script.substring(script.indexOf(head) + head.length(), script.indexOf(".data);"));
        return new JSONObject(answer).getJSONObject("data");
    }

    /**
     * Fetches the page with the given headers and returns the body as UTF-8. A status of 400 or
     * more makes getInputStream throw, which fails the test.
     */
    private static String fetch(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void dsBridgePageSignedInByAuthCodeHasItsConfigCheckedAndLoginFieldsRefused() throws Exception {
        String page = hosts.backend().getBaseUrl() + "open/portal.html";
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.start(from, true, page, "Portal");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The page loads after the activity starts, so the test idles until the web view's last
        // loaded URL is the portal page.
        AppHosts.idleUntil(() -> page.equals(shadowOf(view).getLastLoadedUrl()));

        // The web view fetches the page with the auth code header; the portal's server knows the user by it.
        String html = fetch(page, shadowOf(view).getLastAdditionalHttpHeaders());
        assertTrue(html, html.contains("Welcome, " + me.getUserName()));
        // (?s) lets the pattern span newlines, so the whole page is replaced by the text of the
        // script element with id "config".
        JSONObject config = new JSONObject(html.replaceAll("(?s).*<script type=\"application/json\" id=\"config\">(.*?)</script>.*", "$1"));
        // Sending the page's own config back to runtime.config must succeed with code 1 and data
        // true, and the activity's JsApiManager must then report the config as checked.
        JSONObject answer = callFromPage(view, "runtime.config", config);
        assertEquals(1, answer.getInt("code"));
        assertTrue(answer.getBoolean("data"));
        assertTrue(((JsApiManager) AccountHosts.field(web, "jsApiManager")).isConfigStatus());

        // A signature that does not fit the address; a client the server does not know.
        assertFalse(callFromPage(view, "runtime.config", new JSONObject(config.toString()).put("url", page + "?other")).getBoolean("data"));
        assertEquals(0, callFromPage(view, "runtime.config", new JSONObject(config.toString()).put("client_id", "nobody")).getInt("code"));

        // runtime.login with loginType mobileVerify is refused with code 0, and its message is the
        // login_mobile string.
        JSONObject login = callFromPage(view, "runtime.login", new JSONObject().put("loginType", "mobileVerify").put("username", "").put("password", ""));
        assertEquals(0, login.getInt("code"));
        assertEquals(web.getString(R.string.login_mobile), login.getString("message"));

        // biz.getUserInfo answers with the signed-in user's code under data.
        JSONObject user = callFromPage(view, "biz.getUserInfo", new JSONObject());
        assertEquals(me.getCode(), user.getJSONObject("data").getString("code"));
    }
}
