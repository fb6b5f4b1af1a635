/*
 * Base for the server-backed tests. Before each test it starts a local server with one client and
 * two users, points OPConfig at that server, and clears any cached auth. After each test it stops
 * the server. Helpers fill in the server's sign-in form over plain HttpURLConnection, exchange the
 * resulting code through OPAuthBiz, and pump the Robolectric main looper until asynchronous
 * results arrive.
 */
package cn.ixvaren.centerplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.centerplatform.model.OPAuthInfo;
import cn.ixvaren.centerplatform.services.OPAuthService;
import cn.ixvaren.centerplatform.stub.OPServerStub;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.utils.UrlUtils;
import cn.ixvaren.centerplatform.utils.http.OPAuthBiz;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the open-platform stand-in on 127.0.0.1 (a free port) and points OPConfig at it, as
 * App.onCreate does with R.string.op_server_host. The auth-invalid callback records its message
 * and, as the app's logout handling does (App -> OnPostLogoutEvent -> MainActivity), clears the
 * cached auth.
 */
public abstract class OPServerTestBase {

    /**
     * The same pair is registered on the server and given to OPConfig, so the app's requests come
     * from a client the server knows.
     */
    protected static final String CLIENT_ID = "op-client";
    protected static final String CLIENT_SECRET = "op-secret";

    protected OPServerStub server;
    /**
     * Messages given to the invalid-auth callback, in order, with null kept as a null entry; JUnit
     * builds a new instance per test, so the list starts empty each time.
     */
    protected final List<String> invalidAuthMessages = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, so repeated runs do not collide on a fixed one.
        server = new OPServerStub(0)
                .addClient(CLIENT_ID, CLIENT_SECRET)
                .addUser("ann", "pw-ann")
                .addUser("bob", "pw-bob");
        OPConfig.init(RuntimeEnvironment.getApplication(), CLIENT_ID, CLIENT_SECRET, server.getBaseUrl(),
                new OPConfig.OPAuthInvalidCallback() {
                    @Override
                    public void onAuthInvalid(String message) {
                        invalidAuthMessages.add(message);
                        // Clearing the auth here copies the app's logout, so tests can check that
                        // the cache is empty after a refused token.
                        OPAuthService.clearAuthInfo();
                    }
                });
        // Every test starts signed out, whatever an earlier test left in the cache.
        OPAuthService.clearAuthInfo();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the sign-in page does in a browser: shows the form, posts the account, follows to the app scheme. */
    protected String signInOnPage(String authorizeUrl, String user, String password) throws Exception {
        // The GET only checks that the form with a password field is served; the POST that follows
        // is a separate connection to the same address.
        HttpURLConnection get = open(authorizeUrl);
        assertEquals(200, get.getResponseCode());
        assertTrue(read(get).contains("name=\"password\""));
        HttpURLConnection post = open(authorizeUrl);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream os = post.getOutputStream()) {
            // Values are URL-encoded so that characters such as & or = in a password cannot split
            // the form body.
            os.write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // Redirects are not followed, so the raw app-scheme Location is returned as the server
        // sent it.
        return post.getHeaderField("Location");
    }

    /** Signs the user in through the server and OPAuthBiz and caches the auth as the scheme processor does. */
    protected OPAuthInfo signIn(String user, String password) throws Exception {
        String location = signInOnPage(UrlUtils.buildUrl(server.getBaseUrl(),
                "auth/oauth/authorize?client_id=" + CLIENT_ID + "&response_type=code&state=t"), user, password);
        String code = location.replaceAll(".*[?&]code=([^&]*).*", "$1");
        OPAuthInfo info = OPAuthBiz.auth(code);
        // The cache stores auth as a JSON string, so the info is serialised before saving.
        OPCacheUtil.saveAuthInfo(new Gson().toJson(info));
        return info;
    }

    protected static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Tests must see redirects as 302 responses with a Location header instead of having them
        // followed.
        c.setInstanceFollowRedirects(false);
        return c;
    }

    protected static String read(HttpURLConnection c) throws Exception {
        // For status 400 and above the body is on the error stream, since getInputStream throws
        // for those codes.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives the condition ten seconds. The condition is checked after every idle, so one that
        // already holds returns after a single pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // A short pause lets background threads post their results before the next idle.
            Thread.sleep(20);
        }
    }
}
