// Stand-in for the app's backend server: the calls of start-up and sign-in (token exchange, password sign-in, user info, terminal config, ad, version, new-message counts, profile completion, two-factor answer).
package com.talnetec.ixvaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The calls WelcomeActivity, LoginActivity, CheckVersionService, ADConfigService,
 * ConfigPollHelper, FillInPersonalProfileActivity (and its pickers), BindMobileActivity,
 * PasswordForgottenActivity, PasswordResetActivity and TwoFactorAuthenticationActivity make.
 * Session tokens are the ones the stand-in issued; a call with a missing, unknown or expired one
 * gets HTTP 401, which the app answers with a logout.
 */
final class SignInHandlers {

    private SignInHandlers() {
    }

    static void register(BackendStub stub) {
        StubStore store = stub.getStore();

        // WelcomeActivity.scLogin -> UserBiz.accessToken: an open-platform token for our own.
        stub.api("UserApi", "getTalnetecToken", req -> {
            String clientId = req.required("client_id");
            if (store.clientSecret(clientId) == null) {
                throw StubError.biz(StubError.CODE_AUTH_ERROR, "unknown client: " + clientId);
            }
            JsonObject opInfo = checkOpToken(store.getOpServerHost(), req.required("op_access_token"));
            if (!clientId.equals(StubStore.str(opInfo, "client_id"))) {
                throw StubError.biz(StubError.CODE_AUTH_ERROR, "the open-platform token was issued to another client");
            }
            JsonObject user = store.userByLogin(StubStore.str(opInfo, "username"));
            if (user == null) {
                throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no account for " + StubStore.str(opInfo, "username"));
            }
            return token(store.issueToken(user.get("id").getAsInt(), clientId, null));
        });

        // LoginActivity -> Oauth2Biz.accessToken: the password grant.
        stub.api("Oauth2", "access_token", req -> {
            String clientId = req.required("client_id");
            String secret = store.clientSecret(clientId);
            if (secret == null || !secret.equals(req.param("client_secret"))) {
                throw StubError.biz(StubError.CODE_AUTH_ERROR, "invalid client");
            }
            if (!"password".equals(req.param("grant_type"))) {
                throw StubError.biz(StubError.CODE_FAILURE, "unsupported grant_type: " + req.param("grant_type"));
            }
            JsonObject user = store.userByLogin(req.required("username"));
            if (user == null) {
                throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no such account");
            }
            String password = StubStore.str(user, "password");
            if (password == null || !password.equals(req.param("password"))) {
                throw StubError.biz(StubError.CODE_ERROR_PASSWORD, "wrong password");
            }
            return token(store.issueToken(user.get("id").getAsInt(), clientId, req.param("device_id")));
        });

        // UserBiz.getUserInfo: the signed-in user with org_list.
        stub.api("UserApi", "user_info", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            return store.userView(s.userId);
        });

        // TerminalBiz.getTerminalConfig (sign-in, ConfigPollHelper): the terminal's settings, raw.
        stub.api("TerminalApi", "getTerminalConfig", req -> {
            store.session(req.param("access_token"));
            return store.terminalConfig();
        });

        // MainActivity's PollHelper -> UserBiz.countNew: the weibos of company_id newer than
        // since_id (the newest the app has), from what the home handlers keep.
        stub.api("UserApi", "countNew", req -> {
            store.session(req.param("access_token"));
            int companyId = req.intParam("company_id", 0);
            int sinceId = req.intParam("since_id", 0);
            int count = 0;
            HomeHandlers home = HomeHandlers.of(stub);
            if (home != null) {
                for (JsonObject w : home.weibos()) {
                    if (w.get("company_id").getAsInt() == companyId && w.get("weibo_id").getAsInt() > sinceId) count++;
                }
            }
            JsonObject orgCount = new JsonObject();
            orgCount.addProperty("org_id", companyId);
            orgCount.addProperty("max_weibo_id", sinceId);
            orgCount.addProperty("count", count);
            JsonArray orgCounts = new JsonArray();
            orgCounts.add(orgCount);
            JsonObject counts = new JsonObject();
            counts.add("org_weibo_count", orgCounts);
            counts.addProperty("all_weibo_count", count);
            return counts;
        });

        // ADConfigService -> TerminalBiz.getADConfig: the start-up ad, JSON null for none.
        stub.api("TerminalApi", "getADConfig", req -> {
            store.session(req.param("access_token"));
            return store.adConfig();
        });

        // BaseBiz.getVersionDescription: SERVER_ROOT_URL + "/version.php", a bare JSON object.
        stub.route(BackendStub.Root.MAIN, "version.php", req -> StubReply.json(200, store.version()));

        // CommonOperation.modifyUserInfo -> UserBiz.update (profile pickers, signature). HttpUtil
        // drops empty values, so only the fields sent are written.
        stub.api("UserApi", "update", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            JsonObject changes = new JsonObject();
            copy(req, "user_name", changes, "username");
            for (String key : new String[]{"email", "province", "city", "mood", "birthday", "zdybh", "zdy", "bzrbh", "bzr"}) {
                copy(req, key, changes, key);
            }
            if (req.param("sex") != null) changes.addProperty("sex", req.intParam("sex", 0));
            store.updateUser(s.userId, changes);
            return null;
        });

        // BindMobileActivity -> TrustAppBiz.sendMobileVerify: a code for the number (the SMS).
        stub.api("TrustApp", "sendMobileVerify", req -> {
            return new JsonPrimitive(store.newMobileVerifyCode(req.required("identity")));
        });

        // PasswordForgottenActivity -> TrustAppBiz.sendVerifyForPwd / checkVerifyForPwd: a code for
        // the account's number (the SMS; the answer carries it, as in the server's test mode), then
        // its check. PasswordResetActivity -> TrustAppBiz.updatePassword: the new sign-in password
        // of an account whose code was checked.
        Set<String> pwdVerified = Collections.synchronizedSet(new HashSet<String>());
        stub.api("TrustApp", "sendVerifyForPwd", req -> {
            String identity = req.required("identity");
            if (store.userByLogin(identity) == null) {
                throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no account for " + identity);
            }
            return new JsonPrimitive(store.newMobileVerifyCode(identity));
        });
        stub.api("TrustApp", "checkVerifyForPwd", req -> {
            String identity = req.required("identity");
            if (!store.useMobileVerifyCode(identity, req.param("verify"))) {
                throw StubError.biz("00013", "wrong verification code");
            }
            pwdVerified.add(identity);
            return new JsonPrimitive(true);
        });
        stub.api("TrustApp", "updatePassword", req -> {
            String identity = req.required("identity");
            JsonObject user = store.userByLogin(identity);
            if (user == null || !pwdVerified.remove(identity)) {
                throw StubError.biz(StubError.CODE_FAILURE, "no checked code for " + identity);
            }
            JsonObject changes = new JsonObject();
            changes.addProperty("password", req.required("password"));
            store.updateUser(user.get("id").getAsInt(), changes);
            return new JsonPrimitive(true);
        });

        // BindMobileActivity -> UserBiz.bindMobile: the number, once its code matches.
        stub.api("UserApi", "bind_mobile", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            String mobile = req.required("identity");
            JsonObject holder = store.userByLogin(mobile);
            if (holder != null && holder.get("id").getAsInt() != s.userId) {
                throw StubError.biz("00014", "the number belongs to another account");
            }
            if (!store.useMobileVerifyCode(mobile, req.param("verify"))) {
                throw StubError.biz("00013", "wrong verification code");
            }
            JsonObject changes = new JsonObject();
            changes.addProperty("mobile", mobile);
            store.updateUser(s.userId, changes);
            return null;
        });

        // TwoFactorAuthenticationActivity -> UserBiz.twoFactorAuthenticationLoginConfirm: the
        // user's answer to the pending request (see BackendStub.requestTwoFactor).
        stub.api("UserApi", "twoFactorAuthenticationLoginConfirm", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            String code = req.required("code");
            if (!code.equals(StubStore.str(store.userView(s.userId), "code"))) {
                throw StubError.biz(StubError.CODE_FAILURE, "not your request");
            }
            JsonObject pending = store.twoFactorRequest(code);
            if (pending == null || pending.has("answer")) {
                throw StubError.biz(StubError.CODE_FAILURE, "no pending sign-in request");
            }
            String action = req.required("action");
            boolean offered = false;
            for (JsonElement a : pending.getAsJsonArray("actions")) {
                if (action.equals(StubStore.str(a.getAsJsonObject(), "action"))) offered = true;
            }
            if (!offered) {
                throw StubError.biz(StubError.CODE_FAILURE, "unknown action: " + action);
            }
            store.answerTwoFactorRequest(code, action);
            return null;
        });
    }

    private static JsonObject token(StubStore.Session s) {
        JsonObject t = new JsonObject();
        t.addProperty("access_token", s.token);
        return t;
    }

    private static void copy(StubRequest req, String param, JsonObject to, String key) {
        String v = req.param(param);
        if (v != null) to.addProperty(key, v);
    }

    /**
     * Asks the open platform (its auth/oauth/check_token, bearer token) whose token this is; its
     * answer {"code":1,"data":{"username","client_id","expires"}} gives the data.
     */
    static JsonObject checkOpToken(String opServerHost, String opToken) throws StubError {
        if (opServerHost == null || opServerHost.isEmpty()) {
            throw StubError.biz(StubError.CODE_FAILURE, "no open-platform server configured");
        }
        String url = opServerHost + (opServerHost.endsWith("/") ? "" : "/") + "auth/oauth/check_token";
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "bearer " + opToken);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(new byte[0]);
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            if (status != 200) {
                throw StubError.biz(StubError.CODE_AUTH_ERROR, "open-platform token refused (" + status + ")");
            }
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (!root.has("code") || root.get("code").getAsInt() != 1 || !root.get("data").isJsonObject()) {
                throw StubError.biz(StubError.CODE_AUTH_ERROR, "open-platform token refused");
            }
            return root.getAsJsonObject("data");
        } catch (IOException | RuntimeException e) {
            throw StubError.biz(StubError.CODE_FAILURE, "open platform unreachable: " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
