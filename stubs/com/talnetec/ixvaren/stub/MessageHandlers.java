// Stand-in for the app's backend server: the message area's calls (letters, one-step relations, serving/course/meeting accounts, notice center, global search, mass send).
package com.talnetec.ixvaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The calls of PersonalLetterBiz (PersonalLetterApi), OneStepRelationBiz (OneStepRelationApi),
 * ServingBiz (ServiceApi), ClassroomBiz (CourseApi), MeetingBiz (MeetingApi), NoticeCenterBiz
 * (NoticeCenterApi), SearchBiz (SearchApi) and OrgStructBiz.find (OrgStructApi). What the app sends is kept and answered from; a
 * letter, a one-step message or a notice is pushed to the topics of the users it is for.
 *
 * <p>Control routes (the app never calls them): POST stub/serving (module ServiceApi, CourseApi or
 * MeetingApi; name, remark, maker, menu as JSON) adds an account; POST stub/service_message
 * (module, service_id, content) has the account write to its followers; POST stub/notice (to_uid,
 * title, message, from, target_url) keeps a notice and pushes it; POST stub/remind (to_uid, title,
 * content, confirm_button_title, status 1 ok / 2 error) pushes a remind popup.
 */
final class MessageHandlers {

    private final BackendStub stub;
    private final StubStore store;
    private final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    private final List<JsonObject> letters = new ArrayList<>();
    private final Map<String, JsonObject> relations = new LinkedHashMap<>();
    private final List<JsonObject> relationMessages = new ArrayList<>();
    private final Map<String, Map<Integer, JsonObject>> accounts = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> accountMessages = new LinkedHashMap<>();
    private final List<JsonObject> notices = new ArrayList<>();
    private int nextId = 100000;

    private MessageHandlers(BackendStub stub) {
        this.stub = stub;
        this.store = stub.getStore();
    }

    static void register(BackendStub stub) {
        new MessageHandlers(stub).registerAll();
    }

    private synchronized int newId() {
        return nextId++;
    }

    private int me(StubRequest req) throws StubError {
        return store.session(req.param("access_token")).userId;
    }

    private void registerAll() {
        registerLetters();
        registerRelations();
        for (String module : new String[]{"ServiceApi", "CourseApi", "MeetingApi"}) registerAccounts(module);
        seed();
        stub.api("NoticeCenterApi", "getNoticeCenterHistory", req -> {
            int me = me(req);
            synchronized (this) {
                return page(notices, n -> n.get("to_uid").getAsInt() == me, "id",
                        longParam(req, "max_id"), req.intParam("count", 20));
            }
        });
        // Apps are the apps area's (an earlier handler of this call answers them under "app" or "app_list").
        BackendStub.Handler appSearch = stub.handler(BackendStub.Root.MAIN, "index.php/api/SearchApi/globalSearch");
        // OrgStructBiz.find: the caller's organizations as the top level ("org_ID"), an organization's members below it.
        stub.api("OrgStructApi", "find", req -> {
            int me = me(req);
            String jid = req.param("jid", "");
            JsonObject node = new JsonObject();
            JsonArray structs = new JsonArray();
            JsonArray users = new JsonArray();
            if (jid.isEmpty()) {
                for (JsonElement o : store.organizationsOf(me)) {
                    JsonObject org = o.getAsJsonObject();
                    JsonObject struct = new JsonObject();
                    struct.addProperty("jid", "org_" + org.get("id").getAsInt());
                    struct.addProperty("name", StubStore.str(org, "name"));
                    struct.addProperty("type", req.param("type", StubStore.str(org, "type")));
                    struct.addProperty("is_org", false);
                    structs.add(struct);
                }
            } else if (jid.startsWith("org_") && store.organization(Integer.parseInt(jid.substring(4))) != null) {
                for (int uid : store.memberIds(Integer.parseInt(jid.substring(4)))) {
                    JsonObject user = store.userView(uid);
                    JsonObject su = new JsonObject();
                    su.addProperty("jid", StubStore.str(user, "code"));
                    su.addProperty("name", StubStore.str(user, "username"));
                    su.addProperty("status", 1);
                    su.add("user", user);
                    users.add(su);
                }
            } else {
                throw StubError.biz(StubError.CODE_FAILURE, "no such structure: " + jid);
            }
            node.add("struct_list", structs);
            node.add("user_list", users);
            return node;
        });
        stub.api("SearchApi", "globalSearch", req -> {
            JsonObject result = search(me(req), req.required("keyword"), req.intParam("target", 0));
            Object apps = appSearch == null || req.intParam("target", 0) % 2 == 1 ? null : appSearch.handle(req);
            if (apps instanceof JsonObject) {
                JsonObject a = (JsonObject) apps;
                result.add("app_list", a.has("app_list") ? a.get("app_list") : a.has("app") ? a.get("app") : new JsonArray());
            }
            return result;
        });
        stub.route(BackendStub.Root.MAIN, "stub/serving", req -> {
            synchronized (this) {
                return addAccount(req.required("module"), req.required("name"), req.param("remark", ""),
                        req.intParam("maker", 2), req.param("menu") == null ? new JsonArray()
                                : JsonParser.parseString(req.param("menu")).getAsJsonArray());
            }
        });
        stub.route(BackendStub.Root.MAIN, "stub/service_message", req -> {
            String module = req.required("module");
            JsonObject account = account(module, req.intParam("service_id", 0));
            JsonObject message;
            synchronized (this) {
                message = accountMessage(module, account, account.get("maker").getAsInt(), 0, 1, req.required("content"), "");
            }
            pushToFollowers(module, account, message);
            return message;
        });
        stub.route(BackendStub.Root.MAIN, "stub/remind", req -> {
            int to = req.intParam("to_uid", 0);
            if (store.user(to) == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "unknown to_uid");
            JsonObject remind = new JsonObject();
            remind.addProperty("title", req.param("title", ""));
            remind.addProperty("content", req.required("content"));
            remind.addProperty("confirm_button_title", req.param("confirm_button_title", "OK"));
            remind.addProperty("status", req.intParam("status", 1));
            stub.push(BackendStub.userIdTopic(to), "remind", remind);
            return remind;
        });
        stub.route(BackendStub.Root.MAIN, "stub/notice", req -> {
            int to = req.intParam("to_uid", 0);
            if (store.user(to) == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "unknown to_uid");
            JsonObject notice = new JsonObject();
            notice.addProperty("id", newId());
            notice.addProperty("title", req.param("title", ""));
            notice.addProperty("message", req.required("message"));
            notice.addProperty("from", req.param("from", ""));
            notice.addProperty("logo", "");
            notice.addProperty("ctime", now());
            JsonObject card = new JsonObject();
            card.addProperty("title", req.param("title", ""));
            card.addProperty("message", req.required("message"));
            card.addProperty("ctime", now());
            card.addProperty("target_url", req.param("target_url", ""));
            notice.add("left_card", card);
            notice.addProperty("to_uid", to);
            synchronized (this) {
                notices.add(notice);
            }
            JsonObject data = notice.deepCopy();
            data.remove("to_uid");
            stub.push(BackendStub.userIdTopic(to), "notice_center", data);
            return data;
        });
        registerVoice();
        registerCardLetters();
        registerMaterialCards();
    }

    // ------------------------------------------------------------------ personal letters

    private void registerLetters() {
        String m = "PersonalLetterApi";
        stub.api(m, "create", req -> {
            int me = me(req);
            Set<Integer> members = members(me, req.required("uids"));
            synchronized (this) {
                JsonObject group = members.size() == 2 ? dualGroup(members) : null;
                if (group == null) group = newGroup(members, members.size() == 2 ? 1 : 2, req.intParam("company_id", 0), me);
                JsonObject letter = letterFrom(req, group, me);
                // a group made with no letter (the member picker) gets the tip the members see
                return struct(group, letter != null ? letter : tip(group, me, store.user(me).get("username").getAsString() + " +" + req.param("uids"), 2), me);
            }
        });
        stub.api(m, "createForTerminal", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject group = null;
                for (JsonObject g : groups.values()) {
                    if (g.get("type").getAsInt() == 3 && g.get("from_uid").getAsInt() == me) group = g;
                }
                if (group == null) group = newGroup(new LinkedHashSet<>(Arrays.asList(me)), 3, 0, me);
                return struct(group, letterFrom(req, group, me), me);
            }
        });
        stub.api(m, "reply", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject group = memberGroup(req, me);
                JsonObject letter = letterFrom(req, group, me);
                if (letter == null) throw StubError.biz(StubError.CODE_FAILURE, "an empty letter");
                return letter;
            }
        });
        stub.api(m, "readMessages", req -> {
            int me = me(req);
            synchronized (this) {
                int listId = memberGroup(req, me).get("list_id").getAsInt();
                List<JsonObject> all = new ArrayList<>(letters);
                for (JsonObject l : store.letters()) {
                    l.remove("to_uid");
                    all.add(l);
                }
                return page(all, l -> l.get("list_id").getAsInt() == listId, "message_id",
                        longParam(req, "max_id"), req.intParam("count", 20));
            }
        });
        stub.api(m, "readList", req -> {
            int me = me(req);
            synchronized (this) {
                return view(memberGroup(req, me), me);
            }
        });
        stub.api(m, "addMembers", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject group = memberGroup(req, me);
                Set<Integer> members = memberIds(group);
                members.addAll(members(me, req.required("uids")));
                setMembers(group, members);
                return struct(group, tip(group, me, store.user(me).get("username").getAsString() + " +" + req.param("uids"), 2), me);
            }
        });
        stub.api(m, "kickMembers", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject group = memberGroup(req, me);
                Set<Integer> members = memberIds(group);
                for (String uid : req.required("uids").split(",")) members.remove(Integer.parseInt(uid.trim()));
                setMembers(group, members);
                return struct(group, tip(group, me, store.user(me).get("username").getAsString() + " -" + req.param("uids"), 3), me);
            }
        });
        stub.api(m, "modifyTitle", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject group = memberGroup(req, me);
                group.addProperty("title", req.required("title"));
                return struct(group, tip(group, me, store.user(me).get("username").getAsString() + ": " + req.param("title"), 2), me);
            }
        });
        stub.api(m, "exit", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject group = memberGroup(req, me);
                Set<Integer> members = memberIds(group);
                members.remove(me);
                setMembers(group, members);
                return null;
            }
        });
        stub.api(m, "withdraw", req -> {
            int me = me(req);
            JsonObject letter = null;
            JsonObject group;
            synchronized (this) {
                for (JsonObject l : letters) {
                    if (l.get("message_id").getAsInt() == req.intParam("message_id", 0)) letter = l;
                }
                if (letter == null || letter.get("from_uid").getAsInt() != me) {
                    throw StubError.biz(StubError.CODE_FAILURE, "no letter of yours: " + req.param("message_id"));
                }
                letter.addProperty("is_withdraw", 1);
                group = groups.get(letter.get("list_id").getAsInt());
            }
            JsonObject data = new JsonObject();
            data.addProperty("withdraw_messageId", letter.get("message_id").getAsInt());
            data.addProperty("withdraw_listId", letter.get("list_id").getAsInt());
            for (int uid : memberIds(group)) {
                if (uid != me) stub.push(BackendStub.userIdTopic(uid), "withdraw_message", data);
            }
            return null;
        });
        stub.api(m, "forward", req -> {
            int me = me(req);
            String source = req.param("source", "");
            int id = req.intParam("message_id", 0);
            synchronized (this) {
                JsonObject original = null;
                List<JsonObject> all = new ArrayList<>(source.isEmpty() ? letters : relationMessages);
                if (source.isEmpty()) all.addAll(store.letters());
                for (JsonObject l : all) {
                    if (l.get(source.isEmpty() ? "message_id" : "id").getAsInt() == id) original = l;
                }
                if (original == null) throw StubError.biz(StubError.CODE_FAILURE, "no such message: " + id);
                for (int uid : members(me, req.required("uids"))) {
                    if (uid == me) continue;
                    Set<Integer> pair = new LinkedHashSet<>(Arrays.asList(me, uid));
                    JsonObject group = dualGroup(pair);
                    if (group == null) group = newGroup(pair, 1, 0, me);
                    addLetter(group, me, original.get("content").getAsString(), original.get("type_data").getAsString());
                }
            }
            return null;
        });
        BackendStub.Handler share = req -> {
            int me = me(req);
            Set<Integer> members = members(me, req.required("uids"));
            JsonArray typeData = new JsonArray();
            if (req.intParam("reltype", 0) != 0 || req.param("weibo_id") != null) {
                JsonObject item = new JsonObject();
                item.addProperty("type", "share");
                JsonObject value = new JsonObject();
                value.addProperty("relevancy", req.param("weibo_id") != null ? req.intParam("weibo_id", 0) : req.intParam("relevancy", 0));
                value.addProperty("reltype", req.param("weibo_id") != null ? 1 : req.intParam("reltype", 0));
                item.add("value", value);
                typeData.add(item);
            }
            synchronized (this) {
                JsonObject group = members.size() == 2 ? dualGroup(members) : null;
                if (group == null) group = newGroup(members, members.size() == 2 ? 1 : 2, 0, me);
                return struct(group, addLetter(group, me, req.param("content", ""), typeData.size() == 0 ? "false" : typeData.toString()), me);
            }
        };
        stub.api(m, "share", share);
        stub.api(m, "shareWeibo", share);
        stub.api(m, "massSend", req -> {
            int me = me(req);
            JsonArray structs = JsonParser.parseString(req.required("group")).getAsJsonArray();
            String typeData = typeData(req);
            synchronized (this) {
                for (int uid : members(me, req.param("uids", ""))) {
                    if (uid == me) continue;
                    Set<Integer> pair = new LinkedHashSet<>(Arrays.asList(me, uid));
                    JsonObject group = dualGroup(pair);
                    if (group == null) group = newGroup(pair, 1, 0, me);
                    addLetter(group, me, req.param("content", ""), typeData);
                }
            }
            JsonObject history = new JsonObject();
            history.addProperty("id", newId());
            history.addProperty("ctime", now());
            history.addProperty("content", req.param("content", ""));
            history.add("group", structs);
            history.addProperty("type_data", typeData);
            return history;
        });
        stub.api(m, "upload", req -> {
            me(req);
            StubRequest.Upload u = req.upload("pic");
            if (u == null) throw StubError.biz(StubError.CODE_FAILURE, "missing file: pic");
            JsonObject pic = new JsonObject();
            pic.addProperty("attach_id", u.storedName);
            pic.addProperty("picurl", u.url);
            pic.addProperty("thumbmiddleurl", u.url);
            return pic;
        });
    }

    /** The group of the call's list_id, which the caller must belong to. */
    private JsonObject memberGroup(StubRequest req, int me) throws StubError {
        int listId = req.intParam("list_id", 0);
        JsonObject group = groups.get(listId);
        if (group == null) {
            for (JsonObject l : store.letters()) {
                if (l.get("list_id").getAsInt() == listId) {
                    Set<Integer> pair = new LinkedHashSet<>(Arrays.asList(l.get("from_uid").getAsInt(), l.get("to_uid").getAsInt()));
                    group = newGroupWithId(listId, pair, 1, 0, l.get("from_uid").getAsInt());
                }
            }
        }
        if (group == null || !memberIds(group).contains(me)) {
            throw StubError.biz(StubError.CODE_FAILURE, "not a member of list " + listId);
        }
        return group;
    }

    private Set<Integer> members(int me, String uidsCsv) throws StubError {
        Set<Integer> members = new LinkedHashSet<>();
        members.add(me);
        for (String uid : uidsCsv.split(",")) {
            if (uid.trim().isEmpty()) continue;
            int id = Integer.parseInt(uid.trim());
            if (store.user(id) == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no such user: " + id);
            members.add(id);
        }
        return members;
    }

    private JsonObject dualGroup(Set<Integer> pair) {
        for (JsonObject g : groups.values()) {
            if (g.get("type").getAsInt() == 1 && memberIds(g).equals(pair)) return g;
        }
        return null;
    }

    private JsonObject newGroup(Set<Integer> members, int type, int orgId, int creator) {
        return newGroupWithId(newId(), members, type, orgId, creator);
    }

    private JsonObject newGroupWithId(int listId, Set<Integer> members, int type, int orgId, int creator) {
        JsonObject g = new JsonObject();
        g.addProperty("list_id", listId);
        g.addProperty("company_id", orgId);
        JsonObject org = store.organization(orgId);
        g.addProperty("org_name", org == null ? "" : StubStore.str(org, "name"));
        g.addProperty("type", type);
        g.addProperty("from_uid", creator);
        g.addProperty("from_face", StubStore.str(store.user(creator), "face"));
        g.addProperty("title", "");
        setMembers(g, members);
        groups.put(listId, g);
        return g;
    }

    private static Set<Integer> memberIds(JsonObject group) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String id : group.get("min_max").getAsString().split("_")) {
            if (!id.isEmpty()) ids.add(Integer.parseInt(id));
        }
        return ids;
    }

    private void setMembers(JsonObject group, Set<Integer> members) {
        List<Integer> sorted = new ArrayList<>(members);
        java.util.Collections.sort(sorted);
        StringBuilder ids = new StringBuilder();
        JsonArray users = new JsonArray();
        for (int id : sorted) {
            if (ids.length() > 0) ids.append('_');
            ids.append(id);
            JsonObject user = store.user(id);
            JsonObject u = new JsonObject();
            u.addProperty("uid", id);
            u.addProperty("uname", StubStore.str(user, "username"));
            u.addProperty("face", StubStore.str(user, "face"));
            users.add(u);
        }
        group.addProperty("min_max", ids.toString());
        group.add("users", users);
    }

    /** The group with its last letter, as PLMessage(JSONObject) reads it; users are the caller's partner in a one-to-one chat, every member in a group chat. */
    private JsonObject view(JsonObject group, int me) {
        JsonObject v = group.deepCopy();
        JsonArray others = new JsonArray();
        for (JsonElement u : group.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("uid").getAsInt() != me || group.get("type").getAsInt() != 1) others.add(u);
        }
        v.add("users", others);
        JsonObject last = null;
        for (JsonObject l : letters) {
            if (l.get("list_id").getAsInt() == group.get("list_id").getAsInt()) last = l;
        }
        if (last != null) {
            JsonObject lm = new JsonObject();
            for (String k : new String[]{"from_uid", "from_uname", "from_face", "content", "type"}) lm.add(k, last.get(k));
            v.add("last_message", lm);
        }
        v.addProperty("message_num", 0);
        return v;
    }

    private JsonObject struct(JsonObject group, JsonObject letter, int me) {
        JsonObject s = new JsonObject();
        s.add("list", view(group, me));
        if (letter != null) s.add("message", letter);
        return s;
    }

    /** The letter the call sends (content, pics, audio, cloud_files), or null when it sends nothing. */
    private JsonObject letterFrom(StubRequest req, JsonObject group, int me) {
        String typeData = typeData(req);
        String content = req.param("content", "");
        if (content.isEmpty() && typeData.equals("false")) return null;
        return addLetter(group, me, content, typeData);
    }

    /** type_data built from the pics (uploaded pictures), audio and cloud_files the app sends. */
    private static String typeData(StubRequest req) {
        JsonArray items = new JsonArray();
        String pics = req.param("pics", "");
        if (pics.startsWith("[")) {
            for (JsonElement p : JsonParser.parseString(pics).getAsJsonArray()) {
                JsonObject pic = p.isJsonObject() ? p.getAsJsonObject().deepCopy() : JsonParser.parseString(p.getAsString()).getAsJsonObject();
                pic.addProperty("type", "image");
                items.add(pic);
            }
        }
        String audio = req.param("audio", "");
        if (audio.startsWith("{") && !audio.equals("{}")) {
            JsonObject voice = new JsonObject();
            voice.addProperty("type", "voice");
            voice.add("value", JsonParser.parseString(audio));
            items.add(voice);
        }
        String cloud = req.param("cloud_files", "");
        if (cloud.startsWith("[")) {
            for (JsonElement c : JsonParser.parseString(cloud).getAsJsonArray()) {
                JsonObject file = new JsonObject();
                file.addProperty("type", "cloud_file");
                file.addProperty("data", c.toString());
                items.add(file);
            }
        }
        return items.size() == 0 ? "false" : items.toString();
    }

    /** Keeps a letter (detail form of PersonalLetter) and pushes it to the group's other members. */
    private JsonObject addLetter(JsonObject group, int from, String content, String typeData) {
        JsonObject l = letter(group, from, content, typeData, 1);
        for (int uid : memberIds(group)) {
            if (uid != from) stub.push(BackendStub.userIdTopic(uid), "message", l.deepCopy());
        }
        return l;
    }

    private JsonObject tip(JsonObject group, int from, String content, int type) {
        return letter(group, from, content, "false", type);
    }

    private JsonObject letter(JsonObject group, int from, String content, String typeData, int type) {
        JsonObject user = store.user(from);
        JsonObject l = new JsonObject();
        l.addProperty("message_id", newId());
        l.addProperty("list_id", group.get("list_id").getAsInt());
        l.addProperty("content", content);
        l.addProperty("from_uid", from);
        l.addProperty("from_uname", StubStore.str(user, "username"));
        l.addProperty("from_face", StubStore.str(user, "face"));
        l.addProperty("mtime", now());
        l.addProperty("type", type);
        l.addProperty("terminal", 1);
        l.addProperty("is_withdraw", 0);
        l.addProperty("type_data", typeData);
        letters.add(l);
        return l.deepCopy();
    }

    // ------------------------------------------------------------------ one-step relations

    private void registerRelations() {
        String m = "OneStepRelationApi";
        stub.api(m, "readRelationList", req -> {
            me(req);
            synchronized (this) {
                JsonArray list = new JsonArray();
                for (JsonObject r : relations.values()) {
                    JsonObject v = r.deepCopy();
                    v.remove("members");
                    list.add(v);
                }
                return list;
            }
        });
        stub.api(m, "readMessageList", req -> {
            int me = me(req);
            String rel = relation(req).get("one_step_relation_id").getAsString();
            synchronized (this) {
                return page(relationMessages, x -> x.get("one_step_relation_id").getAsString().equals(rel)
                                && (x.get("from_uid").getAsInt() == me || x.get("to_uid").getAsInt() == me || isMember(rel, me)),
                        "id", longParam(req, "max_id"), req.intParam("count", 20));
            }
        });
        stub.api(m, "readMembers", req -> {
            me(req);
            JsonArray users = new JsonArray();
            int count = req.intParam("count", 20);
            int page = Math.max(1, req.intParam("page", 1));
            JsonArray members = relation(req).getAsJsonArray("members");
            for (int i = (page - 1) * count; i < Math.min(members.size(), page * count); i++) {
                users.add(store.userView(members.get(i).getAsInt()));
            }
            return users;
        });
        stub.api(m, "publishMessage", req -> {
            int me = me(req);
            JsonObject relation = relation(req);
            JsonObject user = store.user(me);
            JsonObject msg = new JsonObject();
            msg.addProperty("id", newId());
            msg.addProperty("content", req.param("content", ""));
            msg.addProperty("from_uid", me);
            msg.addProperty("from_uname", StubStore.str(user, "username"));
            msg.addProperty("from_face", StubStore.str(user, "face"));
            msg.addProperty("one_step_relation_id", relation.get("one_step_relation_id").getAsString());
            msg.addProperty("ctime", now());
            msg.addProperty("type", 1);
            msg.addProperty("type_data", typeData(req));
            // an asker's message goes to the members; a member's answer goes to the last asker (to_uid: whose thread it is)
            String rel = relation.get("one_step_relation_id").getAsString();
            int asker = me;
            synchronized (this) {
                if (isMember(rel, me)) {
                    for (JsonObject x : relationMessages) {
                        if (x.get("one_step_relation_id").getAsString().equals(rel)
                                && !isMember(rel, x.get("from_uid").getAsInt())) asker = x.get("from_uid").getAsInt();
                    }
                }
            }
            JsonArray to = relation.getAsJsonArray("members");
            if (asker != me) {
                to = new JsonArray();
                to.add(asker);
            }
            for (JsonElement uid : to) {
                if (uid.getAsInt() == me) continue;
                JsonObject data = new JsonObject();
                data.add("message", msg);
                stub.push(BackendStub.userIdTopic(uid.getAsInt()), "one_step_message", data);
            }
            JsonObject kept = msg.deepCopy();
            kept.addProperty("to_uid", asker);
            synchronized (this) {
                relationMessages.add(kept);
            }
            return msg;
        });
    }

    private synchronized boolean isMember(String relationId, int uid) {
        return relations.get(relationId).getAsJsonArray("members").contains(new JsonPrimitive(uid));
    }

    private synchronized JsonObject relation(StubRequest req) throws StubError {
        JsonObject r = relations.get(req.required("one_step_relation_id"));
        if (r == null) throw StubError.biz(StubError.CODE_FAILURE, "no such relation: " + req.param("one_step_relation_id"));
        return r;
    }

    // ------------------------------------------------------------------ serving, course and meeting accounts

    private void registerAccounts(String m) {
        accounts.put(m, new LinkedHashMap<>());
        accountMessages.put(m, new ArrayList<>());
        stub.api(m, "ReadServiceList", req -> {
            int me = me(req);
            boolean all = req.intParam("all", 0) == 1;
            String name = req.param("service_name", "");
            String forType = req.param("for_type", "");
            long maxId = longParam(req, "max_id");
            JsonArray list = new JsonArray();
            synchronized (this) {
                List<JsonObject> sorted = new ArrayList<>(accounts.get(m).values());
                java.util.Collections.reverse(sorted);
                for (JsonObject a : sorted) {
                    if (list.size() >= req.intParam("count", 20)) break;
                    boolean follows = follows(a, me);
                    if ((all || follows) && a.get("name").getAsString().contains(name)
                            && (forType.isEmpty() || forType.equals(StubStore.str(a, "for_type")))
                            && (maxId <= 0 || a.get("id").getAsInt() < maxId)) {
                        list.add(accountView(a, me));
                    }
                }
            }
            return list;
        });
        stub.api(m, "GetServiceInfo", req -> {
            int me = me(req);
            synchronized (this) {
                return accountView(account(m, req.intParam("service_id", 0)), me);
            }
        });
        stub.api(m, "DoFollow", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject a = account(m, req.intParam("service_id", 0));
                if (!follows(a, me)) a.getAsJsonArray("followers").add(me);
                JsonObject welcome = accountMessage(m, a, a.get("maker").getAsInt(), me, 1, a.get("remark").getAsString(), "");
                JsonObject r = new JsonObject();
                r.add("service_message", welcome);
                r.add("service", accountView(a, me));
                return r;
            }
        });
        stub.api(m, "CancelFollow", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject a = account(m, req.intParam("service_id", 0));
                return new JsonPrimitive(a.getAsJsonArray("followers").remove(new JsonPrimitive(me)));
            }
        });
        BackendStub.Handler publish = req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject a = account(m, req.intParam("service_id", 0));
                JsonArray pics = new JsonArray();
                String pic = req.param("pic", "");
                if (pic.startsWith("[")) {
                    for (JsonElement p : JsonParser.parseString(pic).getAsJsonArray()) {
                        JsonObject item = p.isJsonObject() ? p.getAsJsonObject().deepCopy() : JsonParser.parseString(p.getAsString()).getAsJsonObject();
                        item.addProperty("type", "image");
                        pics.add(item);
                    }
                }
                JsonArray list = new JsonArray();
                list.add(accountMessage(m, a, me, me, 0, req.param("content", ""), pics.size() == 0 ? "" : pics.toString()));
                if ("PublishKeyword".equals(req.method)) {
                    for (JsonElement menu : a.getAsJsonArray("menu")) {
                        JsonObject mo = menu.getAsJsonObject();
                        if (req.param("content", "").equals(StubStore.str(mo, "menu_value"))) {
                            list.add(accountMessage(m, a, a.get("maker").getAsInt(), me, 1, StubStore.str(mo, "menu_name"), ""));
                        }
                    }
                }
                return list;
            }
        };
        stub.api(m, "PublishInfo", publish);
        stub.api(m, "PublishKeyword", publish);
        stub.api(m, "GetServiceMessage", req -> {
            int me = me(req);
            synchronized (this) {
                int id = account(m, req.intParam("service_id", 0)).get("id").getAsInt();
                return page(accountMessages.get(m), x -> x.get("serviceid").getAsInt() == id
                                && (x.get("receiver").getAsInt() == 0 || x.get("receiver").getAsInt() == me),
                        "id", longParam(req, "max_id"), req.intParam("count", 20));
            }
        });
        stub.api(m, "upload", req -> {
            me(req);
            StubRequest.Upload u = req.upload("pic");
            if (u == null) throw StubError.biz(StubError.CODE_FAILURE, "missing file: pic");
            JsonObject pic = new JsonObject();
            pic.addProperty("attach_id", u.storedName);
            pic.addProperty("picurl", u.url);
            pic.addProperty("thumbmiddleurl", u.url);
            return pic;
        });
        if (!m.equals("MeetingApi")) return;
        stub.api(m, "SignIn", req -> setState(m, req, me(req), "signed", 1));
        stub.api(m, "join_activity", req -> setState(m, req, me(req), "joined", 1));
        stub.api(m, "exit_activity", req -> setState(m, req, me(req), "joined", 2));
        stub.api(m, "GetPersons", req -> {
            me(req);
            synchronized (this) {
                JsonObject a = account(m, req.intParam("service_id", 0));
                JsonArray persons = new JsonArray();
                for (JsonElement uid : a.getAsJsonArray("followers")) {
                    JsonObject user = store.user(uid.getAsInt());
                    JsonObject p = new JsonObject();
                    p.addProperty("id", uid.getAsInt());
                    p.addProperty("username", StubStore.str(user, "username"));
                    p.addProperty("code", StubStore.str(user, "code"));
                    p.addProperty("is_sign_in", a.getAsJsonObject("signed").has(uid.getAsString())
                            ? a.getAsJsonObject("signed").get(uid.getAsString()).getAsInt() : 0);
                    persons.add(p);
                }
                return persons;
            }
        });
        stub.api(m, "ManageSignIn", req -> {
            int me = me(req);
            synchronized (this) {
                JsonObject a = account(m, req.intParam("service_id", 0));
                if (a.get("maker").getAsInt() != me) throw StubError.biz(StubError.CODE_FAILURE, "only the meeting's creator manages sign-in");
                a.getAsJsonObject("signed").addProperty(req.required("user_id"), req.intParam("type", 0));
                return new JsonPrimitive(true);
            }
        });
    }

    private synchronized JsonElement setState(String m, StubRequest req, int me, String key, int value) throws StubError {
        JsonObject a = account(m, req.intParam("service_id", 0));
        a.getAsJsonObject(key).addProperty(String.valueOf(me), value);
        if (req.param("reason") != null) a.getAsJsonObject("reasons").addProperty(String.valueOf(me), req.param("reason"));
        return null;
    }

    private synchronized JsonObject account(String m, int id) throws StubError {
        JsonObject a = accounts.get(m).get(id);
        if (a == null) throw StubError.biz(StubError.CODE_FAILURE, "no such account: " + id);
        return a;
    }

    private static boolean follows(JsonObject account, int uid) {
        return account.getAsJsonArray("followers").contains(new JsonPrimitive(uid));
    }

    /** The account as Serving / Classroom / Meeting read it, with the caller's follow, join and sign-in state. */
    private static JsonObject accountView(JsonObject a, int me) {
        JsonObject v = a.deepCopy();
        for (String k : new String[]{"followers", "joined", "signed", "reasons"}) v.remove(k);
        v.addProperty("is_follow", follows(a, me) ? 1 : 0);
        v.addProperty("count_follow", a.getAsJsonArray("followers").size());
        String key = String.valueOf(me);
        v.addProperty("is_join_in", a.getAsJsonObject("joined").has(key) ? a.getAsJsonObject("joined").get(key).getAsInt() : 0);
        v.addProperty("is_sign_in", a.getAsJsonObject("signed").has(key) ? a.getAsJsonObject("signed").get(key).getAsInt() : 0);
        return v;
    }

    private JsonObject addAccount(String m, String name, String remark, int maker, JsonArray menu) throws StubError {
        if (!accounts.containsKey(m)) throw StubError.biz(StubError.CODE_FAILURE, "no such module: " + m);
        JsonObject a = new JsonObject();
        int id = newId();
        a.addProperty("id", id);
        a.addProperty("rel_id", id);
        a.addProperty("orgid", 1);
        a.addProperty("name", name);
        a.addProperty("logo", "");
        a.addProperty("maker", maker);
        a.addProperty("creator_name", StubStore.str(store.user(maker), "username"));
        a.addProperty("can_unfollow", 1);
        a.addProperty("for_type", "");
        a.addProperty("remark", remark);
        a.addProperty("OrgLogo", "");
        a.addProperty("OrgName", StubStore.str(store.organization(1), "name"));
        a.addProperty("is_cloud", 0);
        a.addProperty("from_campus", StubStore.str(store.organization(1), "name"));
        a.addProperty("atime", String.valueOf(now()));
        a.addProperty("begin_time", now());
        a.addProperty("end_time", now() + 7200);
        a.addProperty("address", "");
        a.addProperty("category", 1);
        a.add("menu", menu);
        a.add("followers", new JsonArray());
        a.add("joined", new JsonObject());
        a.add("signed", new JsonObject());
        a.add("reasons", new JsonObject());
        accounts.get(m).put(id, a);
        return a.deepCopy();
    }

    /** A message of an account; type 0 from a follower, 1 from the account; receiver 0 = every follower. */
    private JsonObject accountMessage(String m, JsonObject a, int maker, int receiver, int type, String content, String typeData) {
        JsonObject user = store.user(maker);
        JsonObject msg = new JsonObject();
        msg.addProperty("id", newId());
        msg.addProperty("serviceid", a.get("id").getAsInt());
        msg.addProperty("content", content);
        msg.addProperty("makedate", now());
        msg.addProperty("maker", maker);
        msg.addProperty("maker_name", StubStore.str(user, "username"));
        msg.addProperty("maker_face", StubStore.str(user, "face"));
        msg.addProperty("receiver", receiver);
        msg.addProperty("type", type);
        msg.add("others", new JsonArray());
        if (!typeData.isEmpty()) msg.addProperty("type_data", typeData);
        accountMessages.get(m).add(msg);
        return msg.deepCopy();
    }

    // ------------------------------------------------------------------ search, seed, paging

    private JsonObject search(int me, String keyword, int target) {
        JsonObject result = new JsonObject();
        JsonArray users = new JsonArray();
        JsonArray servings = new JsonArray();
        if (target == 0 || target == 1) {
            for (int id : store.userIds()) {
                JsonObject u = store.userView(id);
                if (StubStore.str(u, "username").contains(keyword) || keyword.equals(StubStore.str(u, "code"))) users.add(u);
            }
        }
        if (target == 0 || target == 3) {
            synchronized (this) {
                for (JsonObject a : accounts.get("ServiceApi").values()) {
                    if (a.get("name").getAsString().contains(keyword)) servings.add(accountView(a, me));
                }
            }
        }
        result.add("user_list", users);
        result.add("serving_list", servings);
        result.add("app_list", new JsonArray());
        return result;
    }

    /** A few accounts and relations for a fresh stand-in, made by the seed's teacher (id 2). */
    private synchronized void seed() {
        try {
            JsonArray menu = JsonParser.parseString("[{\"id\":1,\"menu_name\":\"Timetable\",\"menu_value\":\"timetable\",\"menu_type\":1,\"sub_menu\":[]}]").getAsJsonArray();
            addAccount("ServiceApi", "Library Service", "Welcome to the library service", 2, menu);
            addAccount("CourseApi", "Data Structures", "Welcome to the course", 2, new JsonArray());
            JsonObject meeting = addAccount("MeetingApi", "Class Meeting", "Welcome to the meeting", 2, new JsonArray());
            for (int invited : new int[]{2, 1001}) accounts.get("MeetingApi").get(meeting.get("id").getAsInt()).getAsJsonArray("followers").add(invited);
        } catch (StubError e) {
            throw new IllegalStateException(e);
        }
        JsonObject r = new JsonObject();
        r.addProperty("one_step_relation_id", "1");
        r.addProperty("one_step_relation_name", "Academic Affairs Office");
        r.addProperty("one_step_relation_logo", "");
        JsonArray members = new JsonArray();
        members.add(2);
        r.add("members", members);
        relations.put("1", r);
    }

    private interface Filter {
        boolean accept(JsonObject item);
    }

    /** Items passing the filter with idKey below maxId (0 = any), newest first, at most count. */
    private static JsonArray page(List<JsonObject> items, Filter filter, String idKey, long maxId, int count) {
        JsonArray list = new JsonArray();
        for (int i = items.size() - 1; i >= 0 && list.size() < count; i--) {
            JsonObject item = items.get(i);
            if (filter.accept(item) && (maxId <= 0 || item.get(idKey).getAsLong() < maxId)) {
                JsonObject v = item.deepCopy();
                v.remove("to_uid");
                list.add(v);
            }
        }
        return list;
    }

    private static long longParam(StubRequest req, String name) {
        try {
            return Long.parseLong(req.param(name, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** ApiBiz.uploadVoice (PublicApi/uploadVoice, field "video"): the file is kept; the reply is the ZYAudio (url, file_name) it reads. */
    private void registerVoice() {
        stub.api("PublicApi", "uploadVoice", req -> {
            me(req);
            StubRequest.Upload u = req.upload("video");
            if (u == null) throw StubError.biz(StubError.CODE_FAILURE, "missing file: video");
            JsonObject audio = new JsonObject();
            audio.addProperty("url", u.url);
            audio.addProperty("file_name", u.fileName);
            return audio;
        });
    }

    /**
     * Control route stub/letter (from_uid, to_uid, content, type_data): another system (a workflow or
     * light app) writes a letter with cards in the pair's chat; it is kept and pushed like a letter.
     */
    private void registerCardLetters() {
        stub.route(BackendStub.Root.MAIN, "stub/letter", req -> {
            Set<Integer> pair = new LinkedHashSet<>(Arrays.asList(req.intParam("from_uid", 0), req.intParam("to_uid", 0)));
            for (int uid : pair) {
                if (store.user(uid) == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no such user: " + uid);
            }
            synchronized (this) {
                JsonObject group = dualGroup(pair);
                if (group == null) group = newGroup(pair, 1, 0, req.intParam("from_uid", 0));
                return addLetter(group, req.intParam("from_uid", 0), req.param("content", ""), req.param("type_data", "false"));
            }
        });
    }

    /**
     * Control route stub/material_card (module, service_id, title, summary): the account sends its
     * followers a text-only material card (others[0]: msg_type 5, material_type 3, MaterialList of one),
     * kept and pushed like stub/service_message; index.php/service/MaterialManage/ViewMaterial/materid/ID
     * answers the material's page (the card's link).
     */
    private final Map<Integer, JsonObject> materials = new LinkedHashMap<>();

    private void registerMaterialCards() {
        stub.route(BackendStub.Root.MAIN, "stub/material_card", req -> {
            String module = req.required("module");
            JsonObject account = account(module, req.intParam("service_id", 0));
            JsonObject material = new JsonObject();
            material.addProperty("id", newId());
            material.addProperty("title", req.required("title"));
            material.addProperty("summary", req.param("summary", ""));
            material.addProperty("cover_url", "");
            JsonArray list = new JsonArray();
            list.add(material);
            JsonObject card = new JsonObject();
            card.addProperty("id", newId());
            card.addProperty("msg_type", 5);
            card.addProperty("msg_content", req.required("title"));
            card.addProperty("material_type", 3);
            card.addProperty("makedate", now());
            card.add("MaterialList", list);
            JsonObject message;
            synchronized (this) {
                materials.put(material.get("id").getAsInt(), material);
                accountMessage(module, account, account.get("maker").getAsInt(), 0, 1, req.required("title"), "");
                List<JsonObject> kept = accountMessages.get(module);
                kept.get(kept.size() - 1).getAsJsonArray("others").add(card);
                message = kept.get(kept.size() - 1).deepCopy();
            }
            pushToFollowers(module, account, message);
            return message;
        });
        stub.route(BackendStub.Root.MAIN, "index.php/service/MaterialManage/ViewMaterial/materid/{id}", req -> {
            JsonObject material;
            synchronized (this) {
                material = materials.get(Integer.parseInt(req.pathParams.get("id")));
            }
            if (material == null) return StubReply.text(404, "no such material");
            String html = "<html><body><h1>" + StubStore.str(material, "title") + "</h1><p>"
                    + StubStore.str(material, "summary") + "</p></body></html>";
            return new StubReply(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
    }

    /** Pushes an account's message to each of its followers, typed by the module (course, meeting or serving). */
    private void pushToFollowers(String module, JsonObject account, JsonObject message) {
        String type = module.equals("CourseApi") ? "course_message" : module.equals("MeetingApi") ? "meeting_message" : "service_message";
        for (JsonElement uid : account.getAsJsonArray("followers")) {
            JsonObject data = new JsonObject();
            data.addProperty("service_id", account.get("id").getAsInt());
            data.add("service_message", message);
            stub.push(BackendStub.userIdTopic(uid.getAsInt()), type, data);
        }
    }
}
