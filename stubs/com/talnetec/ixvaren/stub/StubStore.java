// Stand-in for the app's backend server: its in-memory data (users, organizations, sessions, settings, uploads, pushes), seeded from a small JSON file.
package com.talnetec.ixvaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the stand-in knows. Users and organizations are kept as JSON objects under the names
 * the app's models read (User, Organization: id, code, username, truename, org_list, ...); the only
 * keys the app never sees are a user's "account" and "password" (sign-in) and an organization's
 * "members" (user ids). What the app sends is written back here, so later answers come from it.
 *
 * <p>Seed file keys: clients {client_id: secret}, op_server_host, token_lifetime_seconds,
 * organizations [..], users [..], sessions [{access_token, user_id}], terminal_config, ad_config,
 * version.
 */
public class StubStore {

    /** A session token the stand-in issued. */
    public static class Session {
        public final String token;
        public final int userId;
        public final String clientId;
        public final String deviceId;
        public final long expiresAt;

        Session(String token, int userId, String clientId, String deviceId, long expiresAt) {
            this.token = token;
            this.userId = userId;
            this.clientId = clientId;
            this.deviceId = deviceId;
            this.expiresAt = expiresAt;
        }
    }

    /** A file kept from an upload, served back under upload/NAME. */
    public static class StoredFile {
        public final String name;
        public final String contentType;
        public final byte[] data;

        StoredFile(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final String[] HIDDEN_USER_KEYS = {"account", "password"};

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> clients = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> organizations = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final List<JsonObject> letters = new ArrayList<>();
    private final Map<String, Integer> letterLists = new LinkedHashMap<>();
    private final Map<String, JsonObject> twoFactorRequests = new LinkedHashMap<>();
    private final Map<String, String> mobileVerifyCodes = new LinkedHashMap<>();
    private JsonElement terminalConfig = JsonNull.INSTANCE;
    private JsonElement adConfig = JsonNull.INSTANCE;
    private JsonObject version = new JsonObject();
    private String opServerHost;
    private long tokenLifetimeMillis = 2 * 60 * 60 * 1000L;
    private int nextUploadId = 1;
    private int nextMessageId = 1;
    private int nextListId = 1;

    public static StubStore load(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            return load(reader);
        }
    }

    public static StubStore load(Reader seed) {
        StubStore store = new StubStore();
        JsonObject root = JsonParser.parseReader(seed).getAsJsonObject();
        if (root.has("clients")) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("clients").entrySet()) {
                store.clients.put(e.getKey(), e.getValue().getAsString());
            }
        }
        if (root.has("op_server_host")) store.opServerHost = root.get("op_server_host").getAsString();
        if (root.has("token_lifetime_seconds")) {
            store.tokenLifetimeMillis = root.get("token_lifetime_seconds").getAsLong() * 1000L;
        }
        if (root.has("organizations")) {
            for (JsonElement e : root.getAsJsonArray("organizations")) store.putOrganization(e.getAsJsonObject());
        }
        if (root.has("users")) {
            for (JsonElement e : root.getAsJsonArray("users")) store.putUser(e.getAsJsonObject());
        }
        if (root.has("sessions")) {
            for (JsonElement e : root.getAsJsonArray("sessions")) {
                JsonObject s = e.getAsJsonObject();
                String token = s.get("access_token").getAsString();
                store.sessions.put(token, new Session(token, s.get("user_id").getAsInt(), null, null,
                        System.currentTimeMillis() + store.tokenLifetimeMillis));
            }
        }
        if (root.has("terminal_config")) store.terminalConfig = root.get("terminal_config");
        if (root.has("ad_config")) store.adConfig = root.get("ad_config");
        if (root.has("version")) store.version = root.getAsJsonObject("version");
        return store;
    }

    // ------------------------------------------------------------------ clients, open platform

    public synchronized String clientSecret(String clientId) {
        return clientId == null ? null : clients.get(clientId);
    }

    public synchronized void putClient(String clientId, String secret) {
        clients.put(clientId, secret);
    }

    public synchronized String getOpServerHost() {
        return opServerHost;
    }

    /** Where the open-platform sign-in server is (its auth/oauth/check_token checks an OP token). */
    public synchronized void setOpServerHost(String opServerHost) {
        this.opServerHost = opServerHost;
    }

    // ------------------------------------------------------------------ users, organizations

    /** Adds or replaces a user (app JSON names, plus "account" and "password" for sign-in). */
    public synchronized void putUser(JsonObject user) {
        users.put(user.get("id").getAsInt(), user.deepCopy());
    }

    /** Adds or replaces an organization; its "members" are user ids. */
    public synchronized void putOrganization(JsonObject org) {
        JsonObject copy = org.deepCopy();
        if (!copy.has("members")) copy.add("members", new JsonArray());
        organizations.put(copy.get("id").getAsInt(), copy);
    }

    /** The stored user (with its sign-in keys), or null. */
    public synchronized JsonObject user(int id) {
        JsonObject u = users.get(id);
        return u == null ? null : u.deepCopy();
    }

    /** The user whose account, code or mobile is this login name, or null. */
    public synchronized JsonObject userByLogin(String login) {
        if (login == null || login.isEmpty()) return null;
        for (JsonObject u : users.values()) {
            if (login.equals(str(u, "account")) || login.equals(str(u, "code")) || login.equals(str(u, "mobile"))) {
                return u.deepCopy();
            }
        }
        return null;
    }

    public synchronized JsonObject userByCode(String code) {
        if (code == null) return null;
        for (JsonObject u : users.values()) {
            if (code.equals(str(u, "code"))) return u.deepCopy();
        }
        return null;
    }

    /** Writes these keys (app JSON names) into the stored user. */
    public synchronized void updateUser(int id, JsonObject changes) {
        JsonObject u = users.get(id);
        if (u == null) return;
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) u.add(e.getKey(), e.getValue());
    }

    public synchronized JsonObject organization(int id) {
        JsonObject o = organizations.get(id);
        return o == null ? null : view(o);
    }

    /** The organizations the user is a member of, as the app reads them (member_count, no members). */
    public synchronized JsonArray organizationsOf(int userId) {
        JsonArray list = new JsonArray();
        for (JsonObject o : organizations.values()) {
            if (members(o).contains(userId)) list.add(view(o));
        }
        return list;
    }

    public synchronized List<Integer> memberIds(int orgId) {
        JsonObject o = organizations.get(orgId);
        return o == null ? new ArrayList<>() : members(o);
    }

    public synchronized void addMember(int orgId, int userId) {
        JsonObject o = organizations.get(orgId);
        if (o != null && !members(o).contains(userId)) o.getAsJsonArray("members").add(userId);
    }

    public synchronized void removeMember(int orgId, int userId) {
        JsonObject o = organizations.get(orgId);
        if (o != null) o.getAsJsonArray("members").remove(new com.google.gson.JsonPrimitive(userId));
    }

    public synchronized List<Integer> organizationIds() {
        return new ArrayList<>(organizations.keySet());
    }

    /** The ids of every user, in ascending order. */
    public synchronized List<Integer> userIds() {
        List<Integer> ids = new ArrayList<>(users.keySet());
        Collections.sort(ids);
        return ids;
    }

    /** The user as UserApi/user_info gives it: without the sign-in keys, with org_list. */
    public synchronized JsonObject userView(int id) {
        JsonObject u = users.get(id);
        if (u == null) return null;
        JsonObject view = u.deepCopy();
        for (String key : HIDDEN_USER_KEYS) view.remove(key);
        view.add("org_list", organizationsOf(id));
        return view;
    }

    private static List<Integer> members(JsonObject org) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : org.getAsJsonArray("members")) ids.add(e.getAsInt());
        return ids;
    }

    private static JsonObject view(JsonObject org) {
        JsonObject v = org.deepCopy();
        v.addProperty("member_count", v.getAsJsonArray("members").size());
        v.remove("members");
        return v;
    }

    // ------------------------------------------------------------------ sessions

    /** Issues a new session token for the user. */
    public synchronized Session issueToken(int userId, String clientId, String deviceId) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        Session s = new Session(sb.toString(), userId, clientId, deviceId,
                System.currentTimeMillis() + tokenLifetimeMillis);
        sessions.put(s.token, s);
        return s;
    }

    /**
     * The session of a token: a 401 refusal (10011) for a missing or unknown one, (10005) for an
     * expired one.
     */
    public synchronized Session session(String token) throws StubError {
        if (token == null || token.isEmpty()) throw StubError.unauthorized(StubError.CODE_AUTH_ERROR, "access token missing");
        Session s = sessions.get(token);
        if (s == null || !users.containsKey(s.userId)) {
            throw StubError.unauthorized(StubError.CODE_AUTH_ERROR, "access token invalid");
        }
        if (s.expiresAt <= System.currentTimeMillis()) {
            throw StubError.unauthorized(StubError.CODE_AUTH_EXPIRE, "access token expired");
        }
        return s;
    }

    public synchronized void revokeToken(String token) {
        sessions.remove(token);
    }

    /** Ends every session of the user (as a password change or a forced sign-out does). */
    public synchronized void revokeTokensOf(int userId) {
        sessions.values().removeIf(s -> s.userId == userId);
    }

    /** Lifetime of the tokens issued from now on (negative: already expired when issued). */
    public synchronized void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    // ------------------------------------------------------------------ terminal settings

    public synchronized JsonElement terminalConfig() {
        return terminalConfig.deepCopy();
    }

    public synchronized void setTerminalConfig(JsonElement config) {
        terminalConfig = config == null ? JsonNull.INSTANCE : config;
    }

    public synchronized JsonElement adConfig() {
        return adConfig.deepCopy();
    }

    /** The start-up ad ({id, img_url, target_url}); JSON null for none. */
    public synchronized void setAdConfig(JsonElement config) {
        adConfig = config == null ? JsonNull.INSTANCE : config;
    }

    public synchronized JsonObject version() {
        return version.deepCopy();
    }

    /** The version description (android, android_version_code, ..., android_browser_download_link). */
    public synchronized void setVersion(JsonObject description) {
        version = description;
    }

    // ------------------------------------------------------------------ uploads

    /** Keeps a file; its name under upload/ is returned. */
    public synchronized String keepFile(String fileName, String contentType, byte[] data) {
        String safe = fileName == null || fileName.isEmpty() ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = (nextUploadId++) + "_" + safe;
        files.put(name, new StoredFile(name, contentType == null ? "application/octet-stream" : contentType, data));
        return name;
    }

    public synchronized StoredFile file(String name) {
        return files.get(name);
    }

    // ------------------------------------------------------------------ pushes, letters, two-factor requests

    synchronized void recordPush(String topic, JsonObject payload, boolean delivered) {
        JsonObject p = new JsonObject();
        p.addProperty("topic", topic);
        p.add("payload", payload);
        p.addProperty("delivered", delivered);
        pushes.add(p);
    }

    /** Every push so far: {topic, payload, delivered}. */
    public synchronized List<JsonObject> pushes() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject p : pushes) copy.add(p.deepCopy());
        return copy;
    }

    /**
     * Keeps a letter from one user to another, in the detail form PersonalLetter(JSONObject, true)
     * reads (message_id, list_id, content, from_uid, from_uname, from_face, mtime in seconds,
     * type 1 = common, terminal, is_withdraw, type_data "false" = nothing attached). A pair of users
     * keeps one list_id.
     */
    public synchronized JsonObject addLetter(int fromUid, int toUid, String content, int terminal) {
        JsonObject from = users.get(fromUid);
        String pair = Math.min(fromUid, toUid) + "-" + Math.max(fromUid, toUid);
        Integer listId = letterLists.get(pair);
        if (listId == null) {
            listId = nextListId++;
            letterLists.put(pair, listId);
        }
        JsonObject letter = new JsonObject();
        letter.addProperty("message_id", nextMessageId++);
        letter.addProperty("list_id", listId);
        letter.addProperty("content", content);
        letter.addProperty("from_uid", fromUid);
        letter.addProperty("from_uname", from == null ? "" : str(from, "username"));
        letter.addProperty("from_face", from == null ? "" : str(from, "face"));
        letter.addProperty("mtime", System.currentTimeMillis() / 1000L);
        letter.addProperty("type", 1);
        letter.addProperty("terminal", terminal);
        letter.addProperty("is_withdraw", 0);
        letter.addProperty("type_data", "false");
        letter.addProperty("to_uid", toUid);
        letters.add(letter);
        return letter.deepCopy();
    }

    public synchronized List<JsonObject> letters() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject l : letters) copy.add(l.deepCopy());
        return copy;
    }

    /** Keeps a pending two-factor request for a user code (replacing an earlier one). */
    public synchronized void putTwoFactorRequest(String userCode, JsonObject request) {
        twoFactorRequests.put(userCode, request.deepCopy());
    }

    public synchronized JsonObject twoFactorRequest(String userCode) {
        JsonObject r = twoFactorRequests.get(userCode);
        return r == null ? null : r.deepCopy();
    }

    /** Writes the answer ("answer": the action value the user chose) into the pending request. */
    public synchronized void answerTwoFactorRequest(String userCode, String action) {
        JsonObject r = twoFactorRequests.get(userCode);
        if (r != null) r.addProperty("answer", action);
    }

    // ------------------------------------------------------------------ mobile verification

    /** A new 6-digit code for a mobile number (what the SMS would carry); it replaces an earlier one. */
    public synchronized String newMobileVerifyCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        mobileVerifyCodes.put(mobile, code);
        return code;
    }

    /** True once, when the code is the one sent to the mobile number. */
    public synchronized boolean useMobileVerifyCode(String mobile, String code) {
        String sent = mobileVerifyCodes.get(mobile);
        if (sent == null || !sent.equals(code)) return false;
        mobileVerifyCodes.remove(mobile);
        return true;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
