// Stand-in for the app's backend server: the apps area's calls (live, assets, timetable, PC live client QR sign-in, cloud disk, elective courses, freshman check-in).
package com.talnetec.ixvaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The calls of TempLiveBiz/LiveBiz (LiveApi), AssetsManageBiz (AssetsManageApi), TimeTableBiz
 * (EducationApi), TeachingBiz.qrLogin*, the cloud disk (root /clouddisk/), the elective course
 * service (root /education/) and the freshman server (root /freshman/). Lists the app only reads
 * (timetables, notices, course classes, freshman nodes, cloud files, asset dictionaries) are put in
 * by the put* methods; everything the app sends is kept and answered from. Each call is recorded
 * and can be read back with received("Module/method").
 */
public final class AppsHandlers {

    private static final Map<BackendStub, AppsHandlers> BY_STUB = Collections.synchronizedMap(new WeakHashMap<>());

    /** The one AppsHandlers of a stand-in. */
    public static AppsHandlers of(BackendStub stub) {
        return BY_STUB.get(stub);
    }

    static void register(BackendStub stub) {
        AppsHandlers h = new AppsHandlers(stub);
        BY_STUB.put(stub, h);
        h.registerLive();
        h.registerAssets();
        h.registerTimetable();
        h.registerQrLogin();
        h.registerCloudDisk();
        h.registerEducation();
        h.registerFreshman();
        h.registerLiveRoom();
        h.registerTeacherCloudDisk();
        h.registerRoomFiles();
    }

    private final BackendStub stub;
    private final StubStore store;
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private int nextId = 1;

    /** Where the lives' RTMP streams go (base_url); the PLAY side re-uses it. */
    private String rtmpBaseUrl = "rtmp://127.0.0.1:1935/live";
    private final List<JsonObject> lives = new ArrayList<>();
    private final List<JsonObject> assets = new ArrayList<>();
    private final Map<Integer, JsonArray> assetRights = new HashMap<>();
    private final Map<String, List<String>> assetDict = new LinkedHashMap<>();
    private final Map<String, JsonObject> calendars = new HashMap<>();
    private final Map<String, JsonArray> timetables = new HashMap<>();
    private final Map<String, JsonObject> pcLogins = new HashMap<>();
    private final Map<String, Integer> cloudSessions = new HashMap<>();
    private final Map<Integer, List<JsonObject>> cloudNodes = new HashMap<>();
    private final Map<String, JsonObject> downloadKeys = new HashMap<>();
    private final Map<String, Integer> eduTokens = new HashMap<>();
    private final List<JsonObject> notices = new ArrayList<>();
    private final List<JsonObject> outlines = new ArrayList<>();
    private final List<JsonObject> classes = new ArrayList<>();
    private final Map<String, JsonObject> freshmanNodes = new HashMap<>();

    private AppsHandlers(BackendStub stub) {
        this.stub = stub;
        this.store = stub.getStore();
    }

    // ------------------------------------------------------------------ what tests and people put in

    public synchronized List<JsonObject> received(String call) {
        List<JsonObject> list = received.get(call);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private synchronized void keep(String call, StubRequest req) {
        JsonObject p = req.paramsAsJson();
        if (req.header("app-id") != null) p.addProperty("app-id", req.header("app-id"));
        JsonElement body = req.jsonBody();
        if (body != null && body.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) p.add(e.getKey(), e.getValue());
        }
        received.computeIfAbsent(call, k -> new ArrayList<>()).add(p);
    }

    public synchronized void setRtmpBaseUrl(String url) {
        rtmpBaseUrl = url;
    }

    /** A live as LiveApi/create would make it, for a user other than the one signed in. */
    public synchronized JsonObject putLive(int uid, String title, int liveStatus, String recapUrl) {
        JsonObject live = newLive(uid, title, "", "", "");
        live.addProperty("live_status", liveStatus);
        live.addProperty("recap_url", recapUrl);
        return live;
    }

    public synchronized JsonObject live(String id) {
        for (JsonObject l : lives) if (id.equals(StubStore.str(l, "id"))) return l;
        return null;
    }

    /** The asset rights (AssetAuthority: read, edit, delete, charge, audit) of a user. */
    public synchronized void putAssetRights(int userId, String... rights) {
        JsonArray a = new JsonArray();
        for (String r : rights) a.add(r);
        assetRights.put(userId, a);
    }

    /** An asset dictionary list: "dept", "area", "integrator:DEPT", "building:AREA". */
    public synchronized void putAssetDict(String list, String... values) {
        List<String> l = new ArrayList<>();
        Collections.addAll(l, values);
        assetDict.put(list, l);
    }

    public synchronized JsonObject putAsset(JsonObject asset) {
        if (!asset.has("id")) asset.addProperty("id", String.valueOf(nextId++));
        if (!asset.has("type_data")) asset.addProperty("type_data", "[]");
        assets.add(asset);
        return asset;
    }

    public synchronized List<JsonObject> assets() {
        return new ArrayList<>(assets);
    }

    /** A person's terms (SchoolCalendarResult: currentSemester, schoolCalendars) by student or staff code. */
    public synchronized void putCalendar(String code, JsonObject calendarResult) {
        calendars.put(code, calendarResult);
    }

    /** A person's courses (Course JSON) in one term. */
    public synchronized void putTimetable(String code, String year, String term, JsonArray courses) {
        timetables.put(code + "|" + year + "|" + term, courses);
    }

    /** The PC live client's sign-in by its QR code: {clientId, timestamp, uid, confirmed}. */
    public synchronized JsonObject pcLogin(String clientId) {
        return pcLogins.get(clientId);
    }

    /** A node (CloudNode JSON: id, name, ctime, size, is_dir, parent, content) in a user's cloud disk. */
    public synchronized JsonObject putCloudNode(int userId, long parent, String name, boolean dir, String content) {
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId++);
        n.addProperty("name", name);
        n.addProperty("ctime", System.currentTimeMillis() / 1000);
        n.addProperty("size", content == null ? 0 : content.getBytes(StandardCharsets.UTF_8).length);
        n.addProperty("is_dir", dir);
        n.addProperty("parent", parent);
        if (content != null) n.addProperty("content", content);
        cloudNodes.computeIfAbsent(userId, k -> new ArrayList<>()).add(n);
        return n;
    }

    /** An elective notice (ChooseCourseNotice: id, title, summary, content, publishTime, createdTime). */
    public synchronized void putNotice(JsonObject notice) {
        notices.add(notice);
    }

    /** A course category of the current period (ElectiveOutLine). */
    public synchronized void putOutline(JsonObject outline) {
        outlines.add(outline);
    }

    /** A class open for election (ElectiveCourse plus its courseCategoryCode and periodId). */
    public synchronized void putClass(JsonObject classe) {
        classes.add(classe);
    }

    /**
     * A check-in node of a student (NodeInfo: name, type, status, qrCodeRefreshFrequency,
     * newStudent, goodsList). selfHelpCode, if given, is the code of the node's self-help QR.
     */
    public synchronized void putFreshmanNode(String studentCode, String nodeId, JsonObject node) {
        node.addProperty("nodeId", nodeId);
        node.addProperty("studentCode", studentCode);
        freshmanNodes.put(studentCode + "|" + nodeId, node);
    }

    public synchronized JsonObject freshmanNode(String studentCode, String nodeId) {
        return freshmanNodes.get(studentCode + "|" + nodeId);
    }

    // ------------------------------------------------------------------ live (LiveApi)

    private JsonObject newLive(int uid, String title, String thumb, String intro, String startTime) {
        int id = nextId++;
        JsonObject live = new JsonObject();
        live.addProperty("id", String.valueOf(id));
        live.addProperty("title", title);
        live.addProperty("thumb", thumb);
        live.addProperty("intro", intro);
        live.addProperty("start_time", startTime);
        live.addProperty("base_url", rtmpBaseUrl);
        live.addProperty("publish_name", "live" + id);
        live.addProperty("recap_url", "");
        live.addProperty("live_status", 1);
        live.addProperty("watch_count", 0);
        live.addProperty("uid", uid);
        live.add("user", store.userView(uid));
        live.add("fans", new JsonArray());
        lives.add(0, live);
        return live;
    }

    private JsonObject ownLive(StubRequest req, StubStore.Session s) throws StubError {
        JsonObject live = live(req.required("id"));
        if (live == null) throw StubError.biz(StubError.CODE_FAILURE, "no such live: " + req.param("id"));
        if (live.get("uid").getAsInt() != s.userId && store.user(s.userId).get("admin_level").getAsInt() == 0) {
            throw StubError.biz(StubError.CODE_AUTH_ERROR, "not your live");
        }
        return live;
    }

    private void registerLive() {
        stub.api("LiveApi", "getList", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            keep("LiveApi/getList", req);
            int page = req.intParam("page", 1), count = req.intParam("count", 20);
            JsonArray all = new JsonArray();
            synchronized (this) {
                for (JsonObject l : lives) {
                    if ("1".equals(req.param("is_my")) && l.get("uid").getAsInt() != s.userId) continue;
                    if ("1".equals(req.param("is_fav")) && !l.getAsJsonArray("fans").contains(new JsonPrimitive(s.userId))) continue;
                    if (!req.param("live_status", "").isEmpty() && !req.param("live_status").equals(l.get("live_status").getAsString())) continue;
                    all.add(l);
                }
            }
            JsonArray pageOf = new JsonArray();
            for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) pageOf.add(all.get(i));
            return pageOf;
        });
        stub.api("LiveApi", "upload", req -> {
            store.session(req.param("access_token"));
            StubRequest.Upload u = req.upload("pic");
            if (u == null) throw StubError.biz(StubError.CODE_FAILURE, "no picture in field pic");
            return new JsonPrimitive(u.url);
        });
        stub.api("LiveApi", "create", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            keep("LiveApi/create", req);
            synchronized (this) {
                return newLive(s.userId, req.required("title"), req.param("thumb", ""), req.param("intro", ""), req.param("start_time", ""));
            }
        });
        stub.api("LiveApi", "update", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            keep("LiveApi/update", req);
            synchronized (this) {
                JsonObject live = ownLive(req, s);
                for (String k : new String[]{"title", "thumb", "intro", "start_time"}) {
                    if (req.param(k) != null) live.addProperty(k, req.param(k));
                }
                return live;
            }
        });
        stub.api("LiveApi", "delLive", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            keep("LiveApi/delLive", req);
            synchronized (this) {
                lives.remove(ownLive(req, s));
            }
            return null;
        });
        // start: on the air; pause: off the air, can go on again; finish: over, its recording is the replay.
        // The id is a live's, or a live room's (the room's host sends it): then its streams take
        // LiveStream's statuses (living 3, paused 2, finished 0).
        for (String[] m : new String[][]{{"start", "3", "3"}, {"pause", "1", "2"}, {"finish", "2", "0"}, {"heartbeat", null, null}}) {
            stub.api("LiveApi", m[0], req -> {
                StubStore.Session s = store.session(req.param("access_token"));
                keep("LiveApi/" + m[0], req);
                synchronized (this) {
                    JsonArray room = live(req.required("id")) == null ? roomStreams.get(req.param("id")) : null;
                    if (room != null) {
                        if (!Integer.valueOf(s.userId).equals(roomHosts.get(req.param("id")))) {
                            throw StubError.biz(StubError.CODE_AUTH_ERROR, "not your live room");
                        }
                        for (JsonElement st : room) if (m[2] != null) st.getAsJsonObject().addProperty("live_status", Integer.parseInt(m[2]));
                        return null;
                    }
                    JsonObject live = ownLive(req, s);
                    if (m[1] != null) live.addProperty("live_status", Integer.parseInt(m[1]));
                    if ("finish".equals(m[0])) {
                        live.addProperty("recap_url", live.get("base_url").getAsString() + "/" + live.get("publish_name").getAsString());
                    }
                    if ("heartbeat".equals(m[0])) live.addProperty("last_heartbeat", System.currentTimeMillis());
                }
                return null;
            });
        }
        stub.api("LiveApi", "getLiveStatuses", req -> {
            store.session(req.param("access_token"));
            JsonArray a = new JsonArray();
            synchronized (this) {
                for (JsonObject l : lives) {
                    JsonObject o = new JsonObject();
                    o.add("id", l.get("id"));
                    o.add("live_status", l.get("live_status"));
                    a.add(o);
                }
            }
            return a;
        });
    }

    // ------------------------------------------------------------------ assets (AssetsManageApi)

    private static final String[] ASSET_FIELDS = {"sn", "alias_remark", "model", "integrator", "service_stime",
            "service_etime", "area", "building", "room", "location", "remark", "dept", "type_data"};
    private static final String[] ASSET_FILTERS = {"dept", "integrator", "model", "sn", "alias_remark", "area",
            "building", "room", "location"};

    private JsonArray rights(StubStore.Session s) {
        JsonArray r = assetRights.get(s.userId);
        return r == null ? new JsonArray() : r;
    }

    private void needRight(StubStore.Session s, String right) throws StubError {
        synchronized (this) {
            if (!rights(s).contains(new JsonPrimitive(right))) {
                throw StubError.biz(StubError.CODE_AUTH_ERROR, "no asset right: " + right);
            }
        }
    }

    private static boolean hasImage(JsonObject asset) {
        String t = StubStore.str(asset, "type_data");
        return t != null && t.contains("\"image\"");
    }

    private void registerAssets() {
        stub.api("AssetsManageApi", "getControlTypes", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            synchronized (this) {
                return rights(s).deepCopy();
            }
        });
        for (String[] d : new String[][]{{"getDeptList", "dept", null}, {"getAreaList", "area", null},
                {"getIntegratorList", "integrator", "dept"}, {"getBuildingList", "building", "area"}}) {
            stub.api("AssetsManageApi", d[0], req -> {
                store.session(req.param("access_token"));
                JsonArray a = new JsonArray();
                synchronized (this) {
                    List<String> l = assetDict.get(d[2] == null ? d[1] : d[1] + ":" + req.param(d[2], ""));
                    if (l != null) for (String v : l) a.add(v);
                }
                return a;
            });
        }
        stub.api("AssetsManageApi", "search", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            needRight(s, "read");
            keep("AssetsManageApi/search", req);
            JsonArray found = new JsonArray();
            synchronized (this) {
                for (JsonObject a : assets) {
                    boolean match = true;
                    for (String f : ASSET_FILTERS) {
                        String want = req.param(f, "");
                        String have = StubStore.str(a, f);
                        if (!want.isEmpty() && (have == null || !have.contains(want))) match = false;
                    }
                    String img = req.param("has_image", "");
                    if (!img.isEmpty() && hasImage(a) != "1".equals(img)) match = false;
                    String inService = req.param("service_available", "");
                    if (!inService.isEmpty()) {
                        long now = System.currentTimeMillis() / 1000;
                        boolean in = a.has("service_etime") && a.get("service_etime").getAsLong() >= now;
                        if (in != "1".equals(inService)) match = false;
                    }
                    if (match) found.add(a);
                }
            }
            int page = req.intParam("page", 1), count = req.intParam("count", 30);
            JsonArray pageOf = new JsonArray();
            for (int i = (page - 1) * count; i < Math.min(found.size(), page * count); i++) pageOf.add(found.get(i));
            JsonObject r = new JsonObject();
            r.addProperty("total_count", found.size());
            r.add("assets_list", pageOf);
            return r;
        });
        stub.api("AssetsManageApi", "findAssetsBySn", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            needRight(s, "read");
            String sn = req.required("sn");
            synchronized (this) {
                for (JsonObject a : assets) if (sn.equals(StubStore.str(a, "sn"))) return a;
            }
            throw StubError.biz(StubError.CODE_FAILURE, "no asset with sn " + sn);
        });
        stub.api("AssetsManageApi", "delAssets", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            needRight(s, "delete");
            keep("AssetsManageApi/delAssets", req);
            String id = req.required("id");
            synchronized (this) {
                if (!assets.removeIf(a -> id.equals(StubStore.str(a, "id")))) {
                    throw StubError.biz(StubError.CODE_FAILURE, "no asset " + id);
                }
            }
            return null;
        });
        for (String m : new String[]{"createAssets", "editAssets"}) {
            stub.api("AssetsManageApi", m, req -> {
                StubStore.Session s = store.session(req.param("access_token"));
                needRight(s, "edit");
                keep("AssetsManageApi/" + m, req);
                synchronized (this) {
                    JsonObject asset = null;
                    if (m.equals("editAssets")) {
                        String id = req.required("id");
                        for (JsonObject a : assets) if (id.equals(StubStore.str(a, "id"))) asset = a;
                        if (asset == null) throw StubError.biz(StubError.CODE_FAILURE, "no asset " + id);
                    } else {
                        String sn = req.required("sn");
                        for (JsonObject a : assets) {
                            if (sn.equals(StubStore.str(a, "sn"))) throw StubError.biz(StubError.CODE_FAILURE, "sn exists: " + sn);
                        }
                        asset = putAsset(new JsonObject());
                    }
                    for (String f : ASSET_FIELDS) {
                        if (f.startsWith("service_")) asset.addProperty(f, Long.parseLong(req.param(f, "0")));
                        else asset.addProperty(f, req.param(f, ""));
                    }
                    if (asset.get("type_data").getAsString().isEmpty()) asset.addProperty("type_data", "[]");
                    return asset;
                }
            });
        }
        stub.api("AssetsManageApi", "upload", req -> {
            store.session(req.param("access_token"));
            StubRequest.Upload image = req.upload("image"), video = req.upload("video");
            JsonObject r = new JsonObject();
            synchronized (this) {
                r.addProperty("attach_id", String.valueOf(nextId++));
            }
            if (image != null) {
                r.addProperty("thumburl", image.url);
                r.addProperty("thumbmiddleurl", image.url);
                r.addProperty("picurl", image.url);
                r.addProperty("url", image.url);
                r.addProperty("file_name", image.fileName);
                r.addProperty("type", "image");
            } else if (video != null) {
                r.addProperty("url", video.url);
                r.addProperty("file_name", video.fileName);
                r.addProperty("thumb_url", "");
                r.addProperty("type", "video");
            } else {
                throw StubError.biz(StubError.CODE_FAILURE, "no file in field image or video");
            }
            return r;
        });
    }

    // ------------------------------------------------------------------ timetable (EducationApi)

    private static String personCode(StubRequest req) {
        String code = req.param("studentCode", "");
        return code.isEmpty() ? req.param("staffCode", "") : code;
    }

    private void registerTimetable() {
        stub.api("EducationApi", "calendar", req -> {
            store.session(req.param("access_token"));
            keep("EducationApi/calendar", req);
            synchronized (this) {
                JsonObject c = calendars.get(personCode(req));
                if (c == null) throw StubError.biz(StubError.CODE_FAILURE, "no calendar for " + personCode(req));
                return c;
            }
        });
        stub.api("EducationApi", "timetable", req -> {
            store.session(req.param("access_token"));
            keep("EducationApi/timetable", req);
            synchronized (this) {
                JsonArray t = timetables.get(personCode(req) + "|" + req.param("year") + "|" + req.param("term"));
                return t == null ? new JsonArray() : t;
            }
        });
    }

    // ------------------------------------------------------------------ PC live client QR sign-in (TeachingApi)

    private void registerQrLogin() {
        stub.api("TeachingApi", "qrLogin", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            JsonObject login = new JsonObject();
            login.addProperty("clientId", req.required("clientId"));
            login.addProperty("timestamp", req.param("timestamp", ""));
            login.addProperty("uid", s.userId);
            login.addProperty("confirmed", false);
            synchronized (this) {
                pcLogins.put(req.param("clientId"), login);
            }
            return null;
        });
        stub.api("TeachingApi", "qrLoginConfirm", req -> {
            StubStore.Session s = store.session(req.param("access_token"));
            synchronized (this) {
                JsonObject login = pcLogins.get(req.required("clientId"));
                if (login == null || login.get("uid").getAsInt() != s.userId
                        || !login.get("timestamp").getAsString().equals(req.param("timestamp", ""))) {
                    throw StubError.biz(StubError.CODE_FAILURE, "no QR sign-in to confirm for " + req.param("clientId"));
                }
                login.addProperty("confirmed", true);
            }
            return null;
        });
    }

    // ------------------------------------------------------------------ cloud disk (/clouddisk/)

    private int cloudUser(StubRequest req) throws StubError {
        synchronized (this) {
            Integer uid = cloudSessions.get(req.header("x-session-token"));
            if (uid == null) throw StubError.unauthorized(StubError.CODE_AUTH_ERROR, "no cloud disk session");
            return uid;
        }
    }

    private JsonObject cloudNode(int userId, long id) {
        for (JsonObject n : cloudNodes.getOrDefault(userId, Collections.emptyList())) {
            if (n.get("id").getAsLong() == id) return n;
        }
        return null;
    }

    private void registerCloudDisk() {
        BackendStub.Root cd = BackendStub.Root.CLOUD_DISK;
        // UserBiz.login(token): the open-platform token for a cloud disk session.
        stub.route(cd, "api/User/openTokenInfo", req -> {
            JsonObject opInfo = SignInHandlers.checkOpToken(store.getOpServerHost(), req.required("token"));
            JsonObject user = store.userByLogin(StubStore.str(opInfo, "username"));
            if (user == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no account");
            String token = UUID.randomUUID().toString();
            synchronized (this) {
                cloudSessions.put(token, user.get("id").getAsInt());
            }
            JsonObject r = new JsonObject();
            r.addProperty("token", token);
            return r;
        });
        stub.route(cd, "api/file/list", req -> {
            int uid = cloudUser(req);
            keep("file/list", req);
            return listNodes(uid, req);
        });
        stub.route(cd, "api/file/download", req -> {
            int uid = cloudUser(req);
            keep("file/download", req);
            return downloadKey(uid, req);
        });
        stub.route(cd, "download", req -> {
            JsonObject node;
            synchronized (this) {
                node = downloadKeys.get(req.param("sk", ""));
            }
            if (node == null) return StubReply.text(404, "no such key");
            return new StubReply(200, "application/octet-stream", StubStore.str(node, "content").getBytes(StandardCharsets.UTF_8));
        });
    }

    // ------------------------------------------------------------------ elective courses (/education/)

    /** The AES (ECB, PKCS5) password AesUtil sends, with the key both sides take from the app's setting aes_key in res. */
    private static String decryptPassword(String passwd) throws StubError {
        try {
            Matcher m = Pattern.compile("<string name=\"aes_key\">([^<]*)<").matcher(new String(
                    Files.readAllBytes(Paths.get("src/main/res/values/strings_app_ui.xml")), StandardCharsets.UTF_8));
            String key = m.find() ? m.group(1) : "";
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(passwd)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw StubError.biz(StubError.CODE_ERROR_PASSWORD, "password not readable");
        }
    }

    private int eduUser(StubRequest req) throws StubError {
        synchronized (this) {
            Integer uid = eduTokens.get(req.header("Auth-Token"));
            if (uid == null) throw StubError.unauthorized(StubError.CODE_AUTH_EXPIRE, "no education session");
            return uid;
        }
    }

    /** The classes of a category with the user's choices: electiveId and confirmed mark a chosen one. */
    private JsonObject classView(JsonObject c, int uid) {
        JsonObject v = c.deepCopy();
        JsonArray chosenBy = c.getAsJsonArray("chosenBy");
        boolean mine = chosenBy.contains(new JsonPrimitive(uid));
        v.remove("chosenBy");
        v.addProperty("regStuCount", String.valueOf(chosenBy.size()));
        v.addProperty("confirmed", mine);
        v.addProperty("canDrop", mine);
        v.addProperty("electiveId", mine ? c.get("classeId").getAsString() + "-" + uid : "");
        return v;
    }

    private JsonObject classe(String classeId) throws StubError {
        for (JsonObject c : classes) if (classeId.equals(StubStore.str(c, "classeId"))) return c;
        throw StubError.biz(StubError.CODE_FAILURE, "no class " + classeId);
    }

    private void registerEducation() {
        BackendStub.Root edu = BackendStub.Root.EDUCATION;
        stub.route(edu, "auth-service/auth/login", req -> {
            JsonObject user = store.userByCode(req.required("username"));
            if (user == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no such user");
            if (!decryptPassword(req.required("passwd")).equals(StubStore.str(user, "password"))) {
                throw StubError.biz(StubError.CODE_ERROR_PASSWORD, "wrong password");
            }
            String token = UUID.randomUUID().toString();
            synchronized (this) {
                eduTokens.put(token, user.get("id").getAsInt());
            }
            JsonObject r = new JsonObject();
            r.addProperty("token", token);
            r.addProperty("tokenExpireMinutes", 120);
            return r;
        });
        stub.route(edu, "notice-service/notice/list", req -> {
            eduUser(req);
            keep("notice/list", req);
            JsonArray a = new JsonArray();
            synchronized (this) {
                for (JsonObject n : notices) {
                    JsonObject v = n.deepCopy();
                    v.remove("content");
                    a.add(v);
                }
            }
            return a;
        });
        stub.route(edu, "notice-service/notice/get", req -> {
            eduUser(req);
            String id = req.required("id");
            synchronized (this) {
                for (JsonObject n : notices) if (id.equals(n.get("id").getAsString())) return n;
            }
            throw StubError.biz(StubError.CODE_FAILURE, "no notice " + id);
        });
        stub.route(edu, "elective-service/student/cache/classe/outline-list", req -> {
            int uid = eduUser(req);
            JsonArray a = new JsonArray();
            synchronized (this) {
                for (JsonObject o : outlines) {
                    JsonObject v = o.deepCopy();
                    double credits = 0;
                    int courses = 0;
                    for (JsonObject c : classes) {
                        if (o.get("courseCategoryCode").equals(c.get("courseCategoryCode"))
                                && c.getAsJsonArray("chosenBy").contains(new JsonPrimitive(uid))) {
                            credits += Double.parseDouble(c.get("credits").getAsString());
                            courses++;
                        }
                    }
                    v.addProperty("currentCredits", String.valueOf(credits));
                    v.addProperty("currentCourses", String.valueOf(courses));
                    a.add(v);
                }
            }
            return a;
        });
        stub.route(edu, "elective-service/student/cache/classe/available-list", req -> {
            int uid = eduUser(req);
            keep("available-list", req);
            JsonArray a = new JsonArray();
            synchronized (this) {
                for (JsonObject c : classes) {
                    if (req.param("courseCategoryCode", "").equals(StubStore.str(c, "courseCategoryCode"))
                            && req.param("periodId", "").equals(StubStore.str(c, "periodId"))) {
                        a.add(classView(c, uid));
                    }
                }
            }
            JsonObject r = new JsonObject();
            r.add("classes", a);
            return r;
        });
        stub.route(edu, "elective-service/student/cache/classe/add", req -> {
            int uid = eduUser(req);
            keep("classe/add", req);
            synchronized (this) {
                JsonObject c = classe(req.required("classeId"));
                JsonArray chosenBy = c.getAsJsonArray("chosenBy");
                int capacity = Integer.parseInt(c.get("capacity").getAsString());
                if (chosenBy.size() >= capacity) throw StubError.biz(StubError.CODE_FAILURE, "the class is full");
                if (!chosenBy.contains(new JsonPrimitive(uid))) chosenBy.add(uid);
                return classView(c, uid);
            }
        });
        stub.route(edu, "elective-service/adjust/cache/elective-result/delete", req -> {
            int uid = eduUser(req);
            keep("elective-result/delete", req);
            String electiveId = req.required("id");
            synchronized (this) {
                JsonObject c = classe(electiveId.substring(0, Math.max(0, electiveId.lastIndexOf('-'))));
                if (!c.getAsJsonArray("chosenBy").remove(new JsonPrimitive(uid))) {
                    throw StubError.biz(StubError.CODE_FAILURE, "not chosen: " + electiveId);
                }
                return classView(c, uid);
            }
        });
    }

    // ------------------------------------------------------------------ freshman check-in (/freshman/)

    private JsonObject freshmanView(JsonObject node) {
        JsonObject v = node.deepCopy();
        v.remove("selfHelpCode");
        v.remove("studentCode");
        v.remove("nodeId");
        return v;
    }

    private static String sessionCode(StubStore store, StubRequest req) throws StubError {
        StubStore.Session s = store.session(req.header("access-token"));
        return StubStore.str(store.user(s.userId), "code");
    }

    private JsonObject nodeByQr(String code) throws StubError {
        for (JsonObject n : freshmanNodes.values()) if (code.equals(StubStore.str(n, "qrCode"))) return n;
        throw StubError.biz(StubError.CODE_FAILURE, "unknown or expired code");
    }

    private void registerFreshman() {
        BackendStub.Root fr = BackendStub.Root.FRESHMAN;
        // The student's node QR: a new code each call, the old one no longer works.
        stub.route(fr, "Api/CustomerOffline/qrCode", req -> {
            String code = sessionCode(store, req);
            keep("CustomerOffline/qrCode", req);
            synchronized (this) {
                JsonObject node = freshmanNode(code, req.required("nodeId"));
                if (node == null) throw StubError.biz(StubError.CODE_FAILURE, "no such node");
                node.addProperty("qrCode", UUID.randomUUID().toString().replace("-", ""));
                return freshmanView(node);
            }
        });
        stub.route(fr, "Api/CustomerOffline/analysisCode", req -> {
            sessionCode(store, req);
            synchronized (this) {
                JsonObject node = nodeByQr(req.required("code"));
                return freshmanView(node);
            }
        });
        // The staff hands the goods out: status 2, and the student is told.
        stub.route(fr, "Api/CustomerOffline/teacherConfirm", req -> {
            StubStore.Session s = store.session(req.header("access-token"));
            keep("CustomerOffline/teacherConfirm", req);
            JsonObject node;
            synchronized (this) {
                node = nodeByQr(req.required("code"));
                node.addProperty("status", 2);
                node.addProperty("nodeStatusDescription", "handed out");
            }
            JsonObject staff = store.user(s.userId);
            JsonObject student = store.userByCode(StubStore.str(node, "studentCode"));
            JsonObject data = new JsonObject();
            data.addProperty("node_id", Integer.parseInt(StubStore.str(node, "nodeId")));
            data.addProperty("node_status", 2);
            data.addProperty("node_name", StubStore.str(node, "name"));
            data.addProperty("message", "handed out");
            data.addProperty("from_uid", s.userId);
            data.addProperty("from_face", StubStore.str(staff, "face"));
            data.addProperty("from_uname", StubStore.str(staff, "username"));
            data.addProperty("mtime", System.currentTimeMillis() / 1000);
            if (student != null) stub.push(BackendStub.userIdTopic(student.get("id").getAsInt()), "freshman_update_node_status", data);
            return null;
        });
        // The student confirms the receipt: done.
        stub.route(fr, "Api/CustomerOffline/studentConfirm", req -> {
            String code = sessionCode(store, req);
            keep("CustomerOffline/studentConfirm", req);
            synchronized (this) {
                JsonObject node = freshmanNode(code, req.required("nodeId"));
                if (node == null) throw StubError.biz(StubError.CODE_FAILURE, "no such node");
                node.addProperty("status", 1);
                node.addProperty("nodeStatusDescription", "done");
            }
            return null;
        });
        stub.route(fr, "Api/CustomerOffline/studentSelfHelp", req -> {
            synchronized (this) {
                return freshmanView(completeSelfHelpNode(req, "CustomerOffline/studentSelfHelp"));
            }
        });
        // The scanner's pre-handler: a raw FRESHMAN:<code> of the student's self-help node completes it; the answer is the message shown.
        stub.route(fr, "Api/CustomerOffline/processingQrCode", req ->
                new JsonPrimitive(StubStore.str(completeSelfHelpNode(req, "CustomerOffline/processingQrCode"), "name") + ": done"));
    }

    /** The signed-in student's node whose self-help code was sent (code), marked done. */
    private synchronized JsonObject completeSelfHelpNode(StubRequest req, String call) throws StubError {
        String student = sessionCode(store, req);
        keep(call, req);
        String code = req.required("code");
        for (JsonObject n : freshmanNodes.values()) {
            if (student.equals(StubStore.str(n, "studentCode")) && code.equals(StubStore.str(n, "selfHelpCode"))) {
                n.addProperty("status", 1);
                n.addProperty("nodeStatusDescription", "done");
                return n;
            }
        }
        throw StubError.biz(StubError.CODE_FAILURE, "no self-help node for this code");
    }

    // ------------------------------------------------------------------ live rooms (StreamApi, TeachingApi)

    private final Map<String, JsonArray> roomStreams = new HashMap<>();
    private final List<JsonObject> roomMessages = new ArrayList<>();
    private final Map<String, Integer> roomHosts = new HashMap<>();

    /** The user who hosts a live room (its creator): TeachingApi/host_timeline lists their messages. */
    public synchronized void putRoomHost(String roomId, int uid) {
        roomHosts.put(roomId, uid);
    }

    /** A stream of a live room (LiveStream: base_url, publish_nae, sampling_source screen|camera, live_status, url). */
    public synchronized JsonObject putRoomStream(String roomId, String samplingSource, int liveStatus) {
        JsonObject s = new JsonObject();
        String name = "room" + roomId + "_" + samplingSource;
        s.addProperty("base_url", rtmpBaseUrl);
        s.addProperty("publish_nae", name);
        s.addProperty("sampling_source", samplingSource);
        s.addProperty("live_status", liveStatus);
        s.addProperty("url", rtmpBaseUrl + "/" + name);
        roomStreams.computeIfAbsent(roomId, k -> new JsonArray()).add(s);
        return s;
    }

    /**
     * A message a member writes in a live room (a weibo with live_room_id), as another client
     * would publish it: kept for TeachingApi/public_timeline and pushed on tch/interaction/ROOM.
     */
    public JsonObject postRoomMessage(int uid, String roomId, String content) {
        return postRoomMessage(uid, roomId, content, new JsonArray(), null);
    }

    /** A room message with its attachments (type_data) and the room message it replies to (or null). */
    private JsonObject postRoomMessage(int uid, String roomId, String content, JsonArray typeData, JsonObject replied) {
        JsonObject w;
        synchronized (this) {
            JsonObject user = store.user(uid);
            w = new JsonObject();
            w.addProperty("weibo_id", nextId++);
            w.addProperty("live_room_id", roomId);
            w.addProperty("uid", uid);
            w.addProperty("uname", StubStore.str(user, "username"));
            w.addProperty("face", StubStore.str(user, "face"));
            w.addProperty("company_id", 0);
            w.addProperty("content", content);
            w.addProperty("ctime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date()));
            w.addProperty("timestamp", System.currentTimeMillis() / 1000);
            for (String zero : new String[]{"is_top", "reltype", "relevancy", "comment", "transpond", "transpond_id"}) {
                w.addProperty(zero, 0);
            }
            w.addProperty("from", 2);
            w.add("like", new JsonArray());
            w.add("type_data", typeData);
            if (replied != null) {
                w.addProperty("transpond_id", replied.get("weibo_id").getAsInt());
                w.add("transpond_data", replied.deepCopy());
                replied.addProperty("transpond", replied.get("transpond").getAsInt() + 1);
            }
            roomMessages.add(0, w);
        }
        stub.push("tch/interaction/" + roomId, "live_interaction", w.deepCopy());
        return w;
    }

    private void registerLiveRoom() {
        // What a member sends (LiveRommPublishInteractionMessageHelper): publish, or repost for a reply (transpond_id).
        for (String m : new String[]{"publish", "repost"}) {
            stub.api("TeachingApi", m, req -> {
                int uid = store.session(req.param("access_token")).userId;
                keep("TeachingApi/" + m, req);
                JsonObject replied = null;
                synchronized (this) {
                    for (JsonObject w : roomMessages) {
                        if (w.get("weibo_id").getAsInt() == req.intParam("transpond_id", 0)) replied = w;
                    }
                }
                if (m.equals("repost") && replied == null) throw StubError.biz(StubError.CODE_FAILURE, "no such message");
                return postRoomMessage(uid, req.required("live_room_id"), req.param("content", ""), HomeHandlers.attachments(req), replied);
            });
        }
        stub.api("StreamApi", "getStreamList", req -> {
            store.session(req.param("access_token"));
            keep("StreamApi/getStreamList", req);
            synchronized (this) {
                JsonArray a = roomStreams.get(req.required("id"));
                return a == null ? new JsonArray() : a.deepCopy();
            }
        });
        // The room's messages (host_timeline: its host's), newest first: count of them, or those older than max_id.
        for (String m : new String[]{"public_timeline", "host_timeline"}) {
            stub.api("TeachingApi", m, req -> {
                store.session(req.param("access_token"));
                keep("TeachingApi/" + m, req);
                String room = req.required("live_room_id");
                int maxId = req.intParam("max_id", 0), count = req.intParam("count", 20);
                JsonArray a = new JsonArray();
                synchronized (this) {
                    for (JsonObject w : roomMessages) {
                        if (a.size() == count) break;
                        if (!room.equals(StubStore.str(w, "live_room_id"))) continue;
                        if (maxId > 0 && w.get("weibo_id").getAsInt() >= maxId) continue;
                        if (m.equals("host_timeline") && !Integer.valueOf(w.get("uid").getAsInt()).equals(roomHosts.get(room))) continue;
                        a.add(w);
                    }
                }
                return a;
            });
        }
    }

    // ------------------------------------------------------------------ a teacher's cloud disk (/teaching/, TeachingBiz1)

    /** A page of the user's cloud nodes: the folder nodeId's children, or every node whose name holds search; listType file drops folders. Newest first. */
    private JsonArray listNodes(int uid, StubRequest req) {
        long parent = Long.parseLong(req.param("nodeId", "0"));
        String search = req.param("search", "");
        boolean filesOnly = "file".equals(req.param("listType"));
        JsonArray a = new JsonArray();
        synchronized (this) {
            List<JsonObject> nodes = new ArrayList<>(cloudNodes.getOrDefault(uid, Collections.emptyList()));
            Collections.reverse(nodes); // newest first
            for (JsonObject n : nodes) {
                if (search.isEmpty() ? n.get("parent").getAsLong() != parent : !n.get("name").getAsString().contains(search)) continue;
                if (filesOnly && n.get("is_dir").getAsBoolean()) continue;
                JsonObject v = n.deepCopy();
                v.remove("content");
                a.add(v);
            }
        }
        return pageOf(a, req);
    }

    /**
     * Another teacher's files, as a profile shows them: course/teachingCourseList lists the
     * teacher's cloud nodes (a folder's, or those whose name holds search) and course/download
     * gives a key for the cloud disk's download address. The caller needs a teaching session.
     */
    private void registerTeacherCloudDisk() {
        BackendStub.Root t = BackendStub.Root.TEACHING;
        stub.route(t, "api/course/teachingCourseList", req -> {
            store.session(req.header("x-session-token"));
            keep("course/teachingCourseList", req);
            int teacher = req.intParam("teacherId", 0);
            return listNodes(teacher, req);
        });
        stub.route(t, "api/course/download", req -> {
            store.session(req.header("x-session-token"));
            keep("course/download", req);
            return downloadKey(req.intParam("teacherId", 0), req);
        });
    }

    /** The page (1, 2, ...) of 20 a list call asks for. */
    private static JsonArray pageOf(JsonArray all, StubRequest req) {
        int page = req.intParam("page", 1);
        JsonArray a = new JsonArray();
        for (int i = (page - 1) * 20; i >= 0 && i < Math.min(all.size(), page * 20); i++) a.add(all.get(i));
        return a;
    }

    // ------------------------------------------------------------------ a live room's videos and courseware (TeachingApi)

    private final List<JsonObject> roomFiles = new ArrayList<>();

    /** A recorded video of a live room (LiveRoomVideo: id, name, cover, duration in seconds, watch_count). */
    public synchronized JsonObject putRoomVideo(String roomId, String name, int durationSeconds, int watchCount) {
        JsonObject v = new JsonObject();
        v.addProperty("id", String.valueOf(nextId++));
        v.addProperty("name", name);
        v.addProperty("cover", "");
        v.addProperty("duration", durationSeconds);
        v.addProperty("watch_count", watchCount);
        v.addProperty("live_room_id", roomId);
        v.addProperty("kind", "video");
        roomFiles.add(0, v);
        return v;
    }

    /**
     * A courseware file of a live room (LiveRoomCourseware: id, name, url, upload_time, file_size),
     * kept as an upload: its url serves the content.
     */
    public synchronized JsonObject putRoomCourseware(String roomId, String name, String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(nextId++));
        c.addProperty("name", name);
        c.addProperty("url", stub.getUploadUrl(store.keepFile(name, "text/plain", data)));
        c.addProperty("upload_time", System.currentTimeMillis() / 1000);
        c.addProperty("file_size", data.length);
        c.addProperty("live_room_id", roomId);
        c.addProperty("kind", "courseware");
        roomFiles.add(0, c);
        return c;
    }

    /** getVideoList / getCoursewareList: the room's (id) files of that kind, newest first, whose name holds search; page of count. */
    private void registerRoomFiles() {
        for (String[] m : new String[][]{{"getVideoList", "video"}, {"getCoursewareList", "courseware"}}) {
            stub.api("TeachingApi", m[0], req -> {
                store.session(req.param("access_token"));
                keep("TeachingApi/" + m[0], req);
                String room = req.required("id"), search = req.param("search", "");
                int count = req.intParam("count", 20), from = Math.max(0, (req.intParam("page", 1) - 1) * count);
                List<JsonObject> found = new ArrayList<>();
                synchronized (this) {
                    for (JsonObject f : roomFiles) {
                        if (m[1].equals(StubStore.str(f, "kind")) && room.equals(StubStore.str(f, "live_room_id"))
                                && StubStore.str(f, "name").contains(search)) found.add(f);
                    }
                }
                JsonArray a = new JsonArray();
                for (int i = from; i < Math.min(found.size(), from + count); i++) a.add(found.get(i));
                return a;
            });
        }
    }

    /** A download key for the file nodeId of the owner's cloud disk (a folder or an unknown node is refused). */
    private synchronized JsonObject downloadKey(int owner, StubRequest req) throws StubError {
        JsonObject node = cloudNode(owner, Long.parseLong(req.required("nodeId").replaceAll("[\\[\\]\\s]", "")));
        if (node == null || node.get("is_dir").getAsBoolean()) throw StubError.biz(StubError.CODE_FAILURE, "no such file");
        String key = UUID.randomUUID().toString().replace("-", "");
        downloadKeys.put(key, node);
        JsonObject r = new JsonObject();
        r.addProperty("key", key);
        return r;
    }
}
