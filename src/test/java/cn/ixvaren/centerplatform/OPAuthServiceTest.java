/*
 * Tests the OPAuthService sign-in flow end to end against the local platform server from
 * OPServerTestBase. auth starts OPWebActivity for a result, the test signs in on the page over
 * HTTP, and the app-scheme redirect goes to the web view client, which exchanges the code, caches
 * the auth and finishes with the auth info. Other tests cover a refused code, the offline and
 * online token checks, and a logout redirect that reports invalid auth. Each test starts signed
 * out, with an empty list of invalid-auth messages.
 */
package cn.ixvaren.centerplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.ixvaren.centerplatform.exceptions.OPTokenException;
import cn.ixvaren.centerplatform.model.OPAuthInfo;
import cn.ixvaren.centerplatform.services.OPAppService;
import cn.ixvaren.centerplatform.services.OPAuthService;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.web.OPWebActivity;
import cn.ixvaren.centerplatform.web.OPWebFragment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class OPAuthServiceTest extends OPServerTestBase {

    /**
     * Finds the web view in the fragment held under R.id.sc_web_fragment; the cast fails if
     * another fragment sits in that container.
     */
    private static DWebView webViewOf(OPWebActivity activity) {
        return ((OPWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sc_web_fragment)).getWebView();
    }

    /**
     * setup() runs the full activity lifecycle, so the fragment and its web view exist before the
     * test reads them.
     */
    private OPWebActivity openWeb(Intent intent) {
        return Robolectric.buildActivity(OPWebActivity.class, intent).setup().get();
    }

    /**
     * checkTokenOffline is not public, so it is called by reflection; the Boolean result is
     * unboxed, which would throw if the method returned null.
     */
    private static boolean checkTokenOffline() {
        return ReflectionHelpers.<Boolean>callStaticMethod(OPAuthService.class, "checkTokenOffline");
    }

    @Test
    public void signInThroughThePlatformPageReturnsAndCachesTheToken() throws Exception {
        // The caller must be a set-up activity so its shadow can record the activity that auth
        // starts for a result.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        OPAuthService.auth(caller, 1);
        Intent web = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(OPWebActivity.class.getName(), web.getComponent().getClassName());

        OPWebActivity activity = openWeb(web);
        DWebView webView = webViewOf(activity);
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        // The page address must carry this client's id and ask for a code; only the prefix is
        // checked, so trailing parameters such as a state do not matter.
        assertTrue(pageUrl, pageUrl.startsWith(server.getBaseUrl() + "auth/oauth/authorize?client_id=" + CLIENT_ID + "&response_type=code"));
        assertEquals("android", shadowOf(webView).getLastAdditionalHttpHeaders().get("client-platform"));

        // Posts the account as the browser form would; the server answers with a redirect whose
        // Location is the app scheme carrying the code.
        String location = signInOnPage(pageUrl, "ann", "pw-ann");
        assertTrue(location, location.startsWith("talnetec-open://login_by_auth_code?code="));
        // True means the client handled the scheme itself instead of letting the web view load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
        // The code exchange posts its result to the main looper, so the looper is idled until the
        // activity finishes.
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        OPAuthInfo handedBack = (OPAuthInfo) shadowOf(activity).getResultIntent().getSerializableExtra("auth_info");
        // The token handed back in the result and the cached token must be the same.
        assertEquals(handedBack.getAccessToken(), OPCacheUtil.getAuthInfo().getAccessToken());
        assertTrue(checkTokenOffline());
        OPAuthService.checkTokenOnline(); // the server knows the token
        // The online check did not trigger the invalid-auth callback.
        assertTrue(invalidAuthMessages.isEmpty());
    }

    @Test
    public void refusedCodeShowsTheServersErrorAndCachesNothing() throws Exception {
        // The page is opened directly with a url extra instead of through auth, because only the
        // scheme handling is under test.
        OPWebActivity activity = openWeb(new Intent().putExtra("url", server.getBaseUrl() + "auth/oauth/authorize?client_id=" + CLIENT_ID));
        DWebView webView = webViewOf(activity);
        // The server never issued this code, so the exchange is refused.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "talnetec-open://login_by_auth_code?code=never-issued&state=s");
        // The test waits for the toast rather than for finishing, because the error text is what
        // it checks.
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("invalid authorization code", ShadowToast.getTextOfLatestToast());
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(OPCacheUtil.getAuthInfo());
        // as LoginByAuthCodeSchemeProcessor says: a failed authentication closes the page
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenStateTellsValidFromExpiredAndUnparsable() throws Exception {
        assertFalse(checkTokenOffline()); // nothing cached

        // A negative lifetime makes every token issued from now on already one minute past expiry.
        server.setTokenLifetimeMillis(-60_000);
        OPAuthInfo expired = signIn("ann", "pw-ann");
        assertFalse(checkTokenOffline());
        try {
            OPAuthService.checkTokenOnline();
            fail("an expired token is refused");
        } catch (OPTokenException expected) {
        }
        // The refused online check passes the server's message to the callback exactly once.
        assertEquals(Collections.singletonList("access token is invalid or expired"), invalidAuthMessages);
        assertNull(OPCacheUtil.getAuthInfo()); // the callback logged out

        // The same token with an expires value that is not a time must also count as invalid
        // offline, not throw.
        OPCacheUtil.saveAuthInfo("{\"access_token\":\"" + expired.getAccessToken() + "\",\"expires\":\"soon\"}");
        assertFalse(checkTokenOffline());
    }

    @Test
    public void logoutSchemeReportsTheInvalidAuthAndClearsTheCache() throws Exception {
        OPAuthInfo info = signIn("ann", "pw-ann");
        // The container opens the platform address as OPAppService prepares it.
        OPWebActivity activity = openWeb(new Intent().putExtra("url", OPAppService.processUrl(server.getBaseUrl())));
        DWebView webView = webViewOf(activity);

        // the platform's logout page revokes the token and sends the page to the app scheme
        java.net.HttpURLConnection logout = open(server.getBaseUrl() + "auth/logout?access_token=" + info.getAccessToken());
        // A 302 here means the server revoked the token; its Location is the app-scheme address
        // handed to the client next.
        assertEquals(302, logout.getResponseCode());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, logout.getHeaderField("Location")));

        // The logout scheme reports invalid auth with a null message, unlike the refused token
        // check, which passes the server's text.
        assertEquals(Collections.singletonList((String) null), invalidAuthMessages);
        assertNull(OPCacheUtil.getAuthInfo());
        assertTrue(activity.isFinishing());
    }
}
