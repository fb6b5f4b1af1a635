// Stand-in for the app's backend server: one loopback HTTP server for all of AppConfig's server roots, in-memory state, MQTT pushes.
package com.talnetec.ixvaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the app's server calls on 127.0.0.1. Each server root of AppConfig has its own path
 * prefix here (the res strings point at them):
 * <ul>
 * <li>main (server_host, server_path ""): {@code /index.php/api/MODULE/METHOD} (BaseBiz),
 *     {@code /version.php}, {@code /upload/NAME} (files kept from uploads);</li>
 * <li>{@code /clouddisk/} (cloud_disk_server_host; download host {@code /clouddisk/download}),
 *     {@code /education/}, {@code /freshman/}, {@code /teaching/} (teaching_server_host),
 *     {@code /teachingbiz} (teaching_biz_host, paths are appended with a leading slash),
 *     {@code /newsfeed/}.</li>
 * </ul>
 * A handler is registered per root and path (api(MODULE, METHOD) for the main root); a path may
 * hold {name} segments and end in *. A call nobody answers gets HTTP 404 with an error envelope
 * and is listed in unanswered(). Stand-in control routes, which the app never calls, sit under
 * {@code /stub/} (see registerControlRoutes).
 *
 * <p>Handlers come in one class per area (SignInHandlers: start-up and sign-in) with a static
 * register(BackendStub) called from the constructor.
 *
 * <p>Start (from the project root): {@code mvn -q compile dependency:build-classpath
 * -Dmdep.outputFile=target/cp.txt}, then {@code java -cp target/classes:$(cat target/cp.txt)
 * com.talnetec.ixvaren.stub.BackendStub [PORT=8080] [SEED=stubs/com/talnetec/ixvaren/stub/seed.json]
 * [BROKER_URL, e.g. tcp://127.0.0.1:1883]}
 */
public class BackendStub {

    public static final String DEFAULT_SEED = "stubs/com/talnetec/ixvaren/stub/seed.json";

    /** The server roots and their path prefixes. */
    public enum Root {
        MAIN(""),
        CLOUD_DISK("clouddisk"),
        EDUCATION("education"),
        FRESHMAN("freshman"),
        TEACHING("teaching"),
        TEACHING_BIZ("teachingbiz"),
        NEWSFEED("newsfeed");

        public final String prefix;

        Root(String prefix) {
            this.prefix = prefix;
        }
    }

    /** Answers one call: a StubReply as it is, anything else (a JsonElement, or null) as the result of a success envelope. */
    public interface Handler {
        Object handle(StubRequest request) throws Exception;
    }

    private static class Route {
        final Root root;
        final String[] segments;
        final Handler handler;

        Route(Root root, String pattern, Handler handler) {
            this.root = root;
            this.segments = split(pattern);
            this.handler = handler;
        }

        boolean matches(Root r, String[] path, StubRequest req) {
            if (r != root) return false;
            boolean wildcard = segments.length > 0 && segments[segments.length - 1].equals("*");
            int fixed = wildcard ? segments.length - 1 : segments.length;
            if (wildcard ? path.length < fixed : path.length != fixed) return false;
            List<String[]> captured = new ArrayList<>();
            for (int i = 0; i < fixed; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    captured.add(new String[]{s.substring(1, s.length() - 1), path[i]});
                } else if (!s.equalsIgnoreCase(path[i])) {
                    return false;
                }
            }
            if (req != null) {
                for (String[] c : captured) req.pathParams.put(c[0], c[1]);
                if (wildcard) req.pathParams.put("*", String.join("/", Arrays.copyOfRange(path, fixed, path.length)));
            }
            return true;
        }
    }

    private final StubHttpServer server;
    private final StubStore store;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> unanswered = Collections.synchronizedList(new ArrayList<>());
    private volatile StubPublisher publisher;

    public BackendStub(int port, StubStore store) throws IOException {
        this.store = store;
        route(Root.MAIN, "upload/*", this::serveUpload);
        registerControlRoutes();
        SignInHandlers.register(this);
        AccountHandlers.register(this);
        HomeHandlers.register(this);
        AppsHandlers.register(this);
        MessageHandlers.register(this);
        TeachingHandlers.register(this);
        server = new StubHttpServer(port, this::handle);
    }

    public StubStore getStore() {
        return store;
    }

    public int getPort() {
        return server.getPort();
    }

    /** http://127.0.0.1:PORT/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The address of a root, ending in "/" (the main root's is the base address). */
    public String getRootUrl(Root root) {
        return root == Root.MAIN ? getBaseUrl() : getBaseUrl() + root.prefix + "/";
    }

    /** Address of a kept upload. */
    public String getUploadUrl(String storedName) {
        return getBaseUrl() + "upload/" + storedName;
    }

    public void stop() {
        server.stop();
    }

    /** Paths of the calls that had no handler ("POST /index.php/api/X/y"). */
    public List<String> unanswered() {
        synchronized (unanswered) {
            return new ArrayList<>(unanswered);
        }
    }

    /** Registers a handler; a later one for the same path wins. */
    public synchronized BackendStub route(Root root, String pattern, Handler handler) {
        routes.add(0, new Route(root, pattern, handler));
        return this;
    }

    /** The handler that now answers a path (null if none), for a handler that builds on an earlier one. */
    public synchronized Handler handler(Root root, String path) {
        String[] p = split(path);
        for (Route r : routes) {
            if (r.matches(root, p, null)) return r.handler;
        }
        return null;
    }

    /** Registers a BaseBiz call: POST index.php/api/MODULE/METHOD on the main root. */
    public BackendStub api(String module, String method, Handler handler) {
        return route(Root.MAIN, "index.php/api/" + module + "/" + method, handler);
    }

    // ------------------------------------------------------------------ pushes

    /** Where pushes go from now on (null: they are only recorded). */
    public void setPublisher(StubPublisher publisher) {
        this.publisher = publisher;
    }

    /**
     * Publishes {"type":TYPE,"data":DATA} (what IMService.handlePushedMessageEvent reads) to a topic
     * and records it in the store's pushes.
     */
    public boolean push(String topic, String type, JsonObject data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.add("data", data);
        boolean delivered = false;
        StubPublisher p = publisher;
        if (p != null) {
            try {
                p.publish(topic, StubReply.GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
                delivered = true;
            } catch (Exception e) {
                System.err.println("BackendStub: push to " + topic + " failed: " + e);
            }
        }
        store.recordPush(topic, payload, delivered);
        return delivered;
    }

    /** The topic IMService subscribes to for a user id. */
    public static String userIdTopic(int userId) {
        return "talnetec/uid_" + userId;
    }

    /** The topic IMService subscribes to for a user code. */
    public static String userCodeTopic(String code) {
        return "talnetec/code_" + code;
    }

    /**
     * Keeps a letter and pushes it to the addressee (type "message", read by PersonalLetterProcessor).
     * terminal 1 = sent from the PC site (a letter with terminal 2 is dropped by the app).
     */
    public JsonObject sendLetter(int fromUid, int toUid, String content, int terminal) {
        JsonObject letter = store.addLetter(fromUid, toUid, content, terminal);
        JsonObject data = letter.deepCopy();
        data.remove("to_uid");
        push(userIdTopic(toUid), "message", data);
        return letter;
    }

    /**
     * Asks a user to allow a sign-in made elsewhere: keeps the request and pushes it (type
     * "two_factor_authentication", read by TwoFactorAuthenticationMessageProcessor: message,
     * expire_time yyyyMMddHHmmss, actions [{name, action, color, frame_enable}]). The user's
     * answer arrives through UserApi/twoFactorAuthenticationLoginConfirm.
     */
    public JsonObject requestTwoFactor(String userCode, String message, long expiresInMillis) throws StubError {
        if (store.userByCode(userCode) == null) {
            throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no such user: " + userCode);
        }
        JsonObject request = new JsonObject();
        request.addProperty("message", message);
        request.addProperty("expire_time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() + expiresInMillis)));
        JsonArray actions = new JsonArray();
        actions.add(action("Allow", "allow", "2E7D32"));
        actions.add(action("Deny", "deny", "C62828"));
        request.add("actions", actions);
        store.putTwoFactorRequest(userCode, request);
        push(userCodeTopic(userCode), "two_factor_authentication", request);
        return request;
    }

    private static JsonObject action(String name, String value, String color) {
        JsonObject a = new JsonObject();
        a.addProperty("name", name);
        a.addProperty("action", value);
        a.addProperty("color", color);
        a.addProperty("frame_enable", false);
        return a;
    }

    // ------------------------------------------------------------------ control routes

    /**
     * Routes for a person or test driving the stand-in, standing for what other clients would do:
     * POST stub/letter: see MessageHandlers;
     * POST stub/two_factor (code, message, expire_minutes): a sign-in elsewhere asks the user;
     * GET stub/two_factor?code=: that request with its "answer" once the user chose;
     * GET stub/pushes: every push so far;
     * POST stub/revoke (user_id): ends the user's sessions (the app's next call gets 401 and logs out);
     * POST stub/terminal_config, stub/ad_config, stub/version with a JSON body: replace that setting.
     */
    private void registerControlRoutes() {
        route(Root.MAIN, "stub/two_factor", req -> {
            String code = req.required("code");
            if ("GET".equals(req.httpMethod)) return store.twoFactorRequest(code);
            return requestTwoFactor(code, req.param("message", "Sign-in request"),
                    req.intParam("expire_minutes", 5) * 60_000L);
        });
        route(Root.MAIN, "stub/revoke", req -> {
            int userId = req.intParam("user_id", 0);
            if (store.user(userId) == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "unknown user_id");
            store.revokeTokensOf(userId);
            return null;
        });
        route(Root.MAIN, "stub/terminal_config", req -> {
            store.setTerminalConfig(jsonBody(req));
            return store.terminalConfig();
        });
        route(Root.MAIN, "stub/ad_config", req -> {
            store.setAdConfig(jsonBody(req));
            return store.adConfig();
        });
        route(Root.MAIN, "stub/version", req -> {
            JsonElement body = jsonBody(req);
            if (!body.isJsonObject()) throw StubError.biz(StubError.CODE_FAILURE, "a JSON object is needed");
            store.setVersion(body.getAsJsonObject());
            return store.version();
        });
        route(Root.MAIN, "stub/pushes", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : store.pushes()) list.add(p);
            return list;
        });
    }

    private static JsonElement jsonBody(StubRequest req) throws StubError {
        if (req.jsonBody() == null) throw StubError.biz(StubError.CODE_FAILURE, "a JSON body (application/json) is needed");
        return req.jsonBody();
    }

    private Object serveUpload(StubRequest req) {
        StubStore.StoredFile f = store.file(req.pathParam("*"));
        if (f == null) return StubReply.text(404, "no such file");
        return new StubReply(200, f.contentType, f.data);
    }

    // ------------------------------------------------------------------ dispatch

    private StubReply handle(String httpMethod, String target, Map<String, List<String>> headers, byte[] body) {
        try {
            int q = target.indexOf('?');
            String rawPath = q < 0 ? target : target.substring(0, q);
            if (rawPath.startsWith("http://") || rawPath.startsWith("https://")) {
                int slash = rawPath.indexOf('/', rawPath.indexOf("//") + 2);
                rawPath = slash < 0 ? "/" : rawPath.substring(slash);
            }
            String[] all = split(StubRequest.decodePath(rawPath));
            Root root = Root.MAIN;
            if (all.length > 0) {
                for (Root r : Root.values()) {
                    if (r != Root.MAIN && r.prefix.equalsIgnoreCase(all[0])) root = r;
                }
            }
            String[] path = root == Root.MAIN ? all : Arrays.copyOfRange(all, 1, all.length);
            StubRequest req = new StubRequest(httpMethod, root, String.join("/", path), headers);
            req.parseQuery(q < 0 ? null : target.substring(q + 1));
            req.parseBody(StubHttpServer.first(headers, "Content-Type"), body);
            for (StubRequest.Upload u : req.uploads) {
                u.storedName = store.keepFile(u.fileName, u.contentType, u.data);
                u.url = getUploadUrl(u.storedName);
            }
            if (path.length == 4 && root == Root.MAIN && path[0].equalsIgnoreCase("index.php")
                    && path[1].equalsIgnoreCase("api")) {
                req.module = path[2];
                req.method = path[3];
            }
            return dispatch(req, path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StubReply.error(500, StubError.CODE_FAILURE, String.valueOf(e));
        }
    }

    private StubReply dispatch(StubRequest req, String[] path) {
        Handler handler = null;
        synchronized (this) {
            for (Route r : routes) {
                if (r.matches(req.root, path, null)) {
                    r.matches(req.root, path, req);
                    handler = r.handler;
                    break;
                }
            }
        }
        if (handler == null) {
            String call = req.httpMethod + " /" + (req.root == Root.MAIN ? "" : req.root.prefix + "/") + req.path;
            unanswered.add(call);
            System.err.println("BackendStub: no handler for " + call);
            return StubReply.error(404, StubError.CODE_FAILURE, "no handler for " + call);
        }
        try {
            Object answer = handler.handle(req);
            if (answer instanceof StubReply) return (StubReply) answer;
            return StubReply.ok((JsonElement) answer);
        } catch (StubError e) {
            return e.toReply();
        } catch (Exception e) {
            e.printStackTrace();
            return StubReply.error(500, StubError.CODE_FAILURE, String.valueOf(e));
        }
    }

    private static String[] split(String path) {
        String p = path.replaceAll("/+", "/");
        if (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    /** Arguments: [PORT=8080] [SEED=stubs/com/talnetec/ixvaren/stub/seed.json] [BROKER_URL, e.g. tcp://127.0.0.1:1883] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : DEFAULT_SEED);
        BackendStub stub = new BackendStub(port, StubStore.load(seed));
        if (args.length > 2) {
            try {
                stub.setPublisher(PahoPublisher.connect(args[2], "backend-stub-" + System.currentTimeMillis()));
                System.out.println("pushing to " + args[2]);
            } catch (Exception e) {
                System.err.println("no broker at " + args[2] + " (" + e + "): pushes are only recorded");
            }
        }
        System.out.println("backend stand-in at " + stub.getBaseUrl() + " (seed " + seed + ")");
        Thread.currentThread().join(); // the server's threads are daemons
    }
}
