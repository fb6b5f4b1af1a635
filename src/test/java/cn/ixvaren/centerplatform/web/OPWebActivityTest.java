/*
 * Drives OPWebActivity as OPAppService.openOPWebView starts it and checks what the container does
 * around the page. This covers the sign-on redirect to the app entry, the progress bar and title
 * from the chrome client, a DSBridge call with an asynchronous answer, the plain JavaScript
 * interfaces, and closing on back. The page itself is never rendered. The test calls the shadowed
 * web view's clients and bridges directly and fetches server pages over HTTP itself.
 */
package cn.ixvaren.centerplatform.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import cn.ixvaren.centerplatform.OPServerTestBase;
import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.services.OPAppService;
import cn.ixvaren.centerplatform.web.js.common.impl.OPNativePageJsInterface;
import cn.ixvaren.centerplatform.web.js.dsbridge.OPDSJsManager;
import cn.ixvaren.centerplatform.web.js.dsbridge.impl.OPDSRuntimeJsInterface;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class OPWebActivityTest extends OPServerTestBase {

    /**
     * Depth-first search for the first TextView whose text is exactly this string; returns null
     * when no view matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Calls the bridge's call(method, args) the way page JavaScript would. Reflection with
     * setAccessible reaches it, and the JSON string it returns is parsed.
     */
    private static JSONObject callFromPage(Object bridge, String method, String args) throws Exception {
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        return new JSONObject((String) call.invoke(bridge, method, args));
    }

    @Test
    public void containerLoadsAnAppPageWithHeaderAndJavascriptBridges() throws Exception {
        signIn("ann", "pw-ann");
        server.addApp("ann", "a1", "Timetable", 1, "7", "Study", 2);
        String entryUrl = server.getBaseUrl() + "app/page?app_id=a1";
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument is empty here; the intent this starts is then fed to a real activity
        // build.
        OPAppService.openOPWebView(caller, entryUrl, "");
        OPWebActivity activity = Robolectric.buildActivity(OPWebActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        OPWebFragment fragment = (OPWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sc_web_fragment);
        DWebView webView = fragment.getWebView();

        // the container opens the platform's sign-on address, which leads to the app's page
        HttpURLConnection sso = open(shadowOf(webView).getLastLoadedUrl());
        assertEquals(302, sso.getResponseCode());
        assertEquals(entryUrl, sso.getHeaderField("Location"));
        assertTrue(read(open(entryUrl)).contains("<title>Timetable</title>"));

        // progress bar while loading, title from the page (an address is not shown as title)
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View progress = activity.findViewById(R.id.npb_progress);
        // At 50 the page is still loading and the bar shows; at 100 loading is complete and the
        // bar must hide.
        chrome.onProgressChanged(webView, 50);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // A title equal to the page URL must not be displayed, which findText confirms by
        // returning null.
        chrome.onReceivedTitle(webView, entryUrl);
        assertEquals(null, findText(activity.getWindow().getDecorView(), entryUrl));
        chrome.onReceivedTitle(webView, "Timetable");
        TextView title = findText(activity.getWindow().getDecorView(), "Timetable");
        assertNotNull(title);

        // DSBridge: the page calls runtime.scan and gets the scan result through its callback
        Object bridge = shadowOf(webView).getJavascriptInterface("_dsbridge");
        // The args JSON wraps the payload in data and names the page's callback in _dscbstub; code
        // 0 means the call was accepted.
        assertEquals(0, callFromPage(bridge, "runtime.scan", "{\"data\":{\"type\":\"qr\"},\"_dscbstub\":\"dscb1\"}").getInt("code"));
        // dsJsManager is a private field of the fragment, read by reflection so the test can
        // deliver a scan result in place of a real scan.
        OPDSJsManager dsJsManager = ReflectionHelpers.getField(fragment, "dsJsManager");
        // The result is delivered for the QR scan action and must reach the callback dscb1
        // registered by the call above.
        dsJsManager.dispatchAsyncActionResult(OPDSRuntimeJsInterface.ACTION_SCAN_QRCODE, 1, "QR-TEXT");
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        // The answer is JavaScript that calls window.dscb1 with the scanned text as a JSON string.
        assertTrue(answer, answer.contains("window.dscb1(") && answer.contains("\"QR-TEXT\""));
        // An unknown method gives code -1 instead of an exception.
        assertEquals(-1, callFromPage(bridge, "user.noSuchMethod", "{\"data\":null}").getInt("code"));

        // plain JavaScript interfaces: image events and the native page's header switch
        assertNotNull(shadowOf(webView).getJavascriptInterface("onPageEventListener"));
        ((OPNativePageJsInterface) shadowOf(webView).getJavascriptInterface("nativePageListener")).hideNativeHeaderView();
        // Hiding the native header hides the title's parent view.
        assertEquals(View.GONE, ((View) title.getParent()).getVisibility());

        // back with no page history closes the container
        activity.findViewById(R.id.op_default_header_left).performClick();
        assertTrue(activity.isFinishing());
    }
}
