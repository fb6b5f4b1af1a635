/*
 * Drives a full sign-in through the app's own business classes so tests can start from a signed-in
 * state. as() first gets an authorization code by posting the account to the platform's authorize
 * form over a plain HttpURLConnection. It trades that code for platform auth info, exchanges the
 * platform access token for the app token, and fetches the user and the optional terminal config
 * before writing them to the app's caches. authorizationCode and postSignInForm are public so
 * other tests can reuse the form post against a page the app itself opened. The platform auth info
 * is saved before the token exchange, so a later failure still leaves it cached.
 */
package com.talnetec.ixvaren.testing;

import cn.ixvaren.centerplatform.model.OPAuthInfo;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.utils.UrlUtils;
import cn.ixvaren.centerplatform.utils.http.OPAuthBiz;

import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TerminalBiz;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.Auth;
import com.talnetec.ixvaren.model.Token;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;
import com.talnetec.ixvaren.util.TerminalConfigUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Signs a user in against the running stand-ins (see AppHosts) through the app's own code, leaving
 * what WelcomeActivity's sign-in leaves: the open-platform auth info in OPCacheUtil (as
 * LoginByAuthCodeSchemeProcessor saves it), the token exchange (UserBiz.accessToken), the user
 * (UserBiz.getUserInfo) in App and UserDao, the token in AppLocalCache, the login tag and the
 * terminal config (TerminalConfigUtil). Not done: IMService, the interceptor, the crash-report
 * identity (start those as the test needs).
 */
public final class SignIn {

    /**
     * Tests also type these into the platform page and expect user id 1001 afterwards, so the pair
     * must stay valid on the running backend.
     */
    public static final String SEED_ACCOUNT = "student01";
    public static final String SEED_PASSWORD = "student01pw";

    /**
     * Only static helpers; no instances.
     */
    private SignIn() {
    }

    /** Signs the seed user (student01, id 1001) in. */
    public static Auth seedUser() throws Exception {
        return as(SEED_ACCOUNT, SEED_PASSWORD);
    }

    /** Signs the seed user in and saves the teaching token, as the teaching tab does (TeachingBiz1.login). */
    public static void seedUserWithTeachingToken() throws Exception {
        // seedUser runs first so that the teaching login happens with a signed-in user already
        // cached.
        seedUser();
        TeachingPreference.saveToken(TeachingBiz1.login().getToken());
    }

    /**
     * Signs in any account the platform knows and returns the Auth it also hands to
     * App.cacheAuthInfo. Every step but the terminal config fetch throws on failure.
     */
    public static Auth as(String account, String password) throws Exception {
        // The app token exchange needs the client id alongside the platform access token.
        String clientId = AppHosts.string(R.string.op_client_id);
        OPAuthInfo info = OPAuthBiz.auth(authorizationCode(account, password));
        // Saved as JSON before the app token exchange, so it stays cached even if a later step
        // throws.
        OPCacheUtil.saveAuthInfo(new GsonBuilder().create().toJson(info));

        Token token = UserBiz.accessToken(info.getAccessToken(), clientId);
        User user = UserBiz.getUserInfo(token.getAccessToken());
        // Stays null when the terminal config request fails. The sign-in still completes, and null
        // is what saveTerminalConfig receives.
        String terminalConfigJson = null;
        try {
            terminalConfigJson = TerminalBiz.getTerminalConfig(token.getAccessToken());
        } catch (Exception ignored) {
        }
        Auth auth = new Auth(token.getAccessToken(), user);
        // App, the login tag and the terminal config are written only after every request has
        // returned.
        App.cacheAuthInfo(auth, true);
        AppLocalCache.setLogin();
        TerminalConfigUtil.saveTerminalConfig(terminalConfigJson);
        return auth;
    }

    /**
     * What the user does on the open platform's sign-in page (the page OPAuthService.auth opens):
     * posts the account to its authorize form; the code from the talnetec-open:// address it
     * redirects to.
     */
    public static String authorizationCode(String account, String password) throws Exception {
        // Asks for an authorization code with a fixed state value. The host and client id come
        // from app resources, so the test reaches the same endpoint the app uses.
        String url = UrlUtils.buildUrl(AppHosts.string(R.string.op_server_host), "auth/oauth/authorize?client_id="
                + AppHosts.string(R.string.op_client_id) + "&response_type=code&login_type=normal&state=test");
        return codeOf(postSignInForm(url, account, password));
    }

    /** Posts the account to a sign-in page address; the Location it redirects to. */
    public static String postSignInForm(String authorizeUrl, String account, String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        // The code is carried in the 302's Location header, and that header is lost if the
        // redirect is followed.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream os = post.getOutputStream()) {
            // Both values are URL-encoded, so an & or = in a password cannot split the form
            // fields.
            os.write(("username=" + URLEncoder.encode(account, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 302, including 200, counts as a refused sign-in.
        if (post.getResponseCode() != 302) throw new AssertionError("sign-in page refused " + account);
        return post.getHeaderField("Location");
    }

    private static String codeOf(String location) {
        // Keeps only the value of the code parameter, whether it follows ? or &. If no code=
        // appears, the regex does not match and the whole Location comes back unchanged. A null
        // Location throws NullPointerException.
        return location.replaceAll(".*[?&]code=([^&]*).*", "$1");
    }
}
