// Stand-in for the app's backend server: the home area's calls (headlines, apps, weibo feed and publishing, topics, organizations, favourites, newsfeed, supply and demand, roll call, feedback).
package com.talnetec.ixvaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The calls of HomeFragment (UserApi/get_news, AppApi), ZyApp.onClickApp (StatisticApi), the weibo
 * screens (StatusesApi, FavoritesApi), the groups (OrganizationApi), the newsfeed root
 * ({@code /newsfeed/index.php/Api/NewsfeedApi/...}), supply and demand (SupplyDemandApi,
 * SquareApi), roll call (RollCallApi, with its statistics page), feedback (IdeaApi), the app
 * search (SearchApi; voice uploads are MessageHandlers' PublicApi/uploadVoice). Everything the
 * app publishes is kept and answered from: a published weibo shows in its organization's feed, a
 * like shows in the likers, a comment in the comments.
 */
public final class HomeHandlers {

    private static final Pattern TOPIC = Pattern.compile("#([^#]+)#");

    private final StubStore store;
    /** weibo_id -> the weibo as kept (likers in "like", "type_data" as sent). */
    private final Map<Integer, JsonObject> weibos = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> comments = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> favourites = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> readCards = new LinkedHashMap<>();
    private final List<JsonObject> headlines = new ArrayList<>();
    private final List<JsonObject> apps = new ArrayList<>();
    private final List<JsonObject> channels = new ArrayList<>();
    private final List<JsonObject> articles = new ArrayList<>();
    private final List<JsonObject> newsComments = new ArrayList<>();
    private final Map<Integer, JsonObject> supplyDemands = new LinkedHashMap<>();
    private final List<JsonObject> appComments = new ArrayList<>();
    private final List<JsonObject> rollCalls = new ArrayList<>();
    /** Roll call courses: teacher code -> course id -> the course (a Struct, plus its students' user ids). */
    private final Map<String, Map<String, JsonObject>> rollCallCourses = new LinkedHashMap<>();
    private final List<String> accessLog = new ArrayList<>();
    private final List<String> ideas = new ArrayList<>();
    private int nextId = 100;

    private HomeHandlers(StubStore store) {
        this.store = store;
        seed();
    }

    /** The home area's state of a stand-in (for a test to read what the app sent). */
    private static final Map<BackendStub, HomeHandlers> BY_STUB = Collections.synchronizedMap(new java.util.WeakHashMap<>());

    public static HomeHandlers of(BackendStub stub) {
        return BY_STUB.get(stub);
    }

    static void register(BackendStub stub) {
        HomeHandlers h = new HomeHandlers(stub.getStore());
        BY_STUB.put(stub, h);
        h.registerOn(stub);
    }

    // ------------------------------------------------------------------ what the app sent

    public synchronized List<JsonObject> weibos() {
        return new ArrayList<>(weibos.values());
    }

    public synchronized List<JsonObject> comments() {
        return new ArrayList<>(comments.values());
    }

    public synchronized List<String> accessLog() {
        return new ArrayList<>(accessLog);
    }

    public synchronized List<String> ideas() {
        return new ArrayList<>(ideas);
    }

    public synchronized List<JsonObject> newsComments() {
        return new ArrayList<>(newsComments);
    }

    public synchronized List<JsonObject> supplyDemands() {
        return new ArrayList<>(supplyDemands.values());
    }

    public synchronized List<JsonObject> rollCalls() {
        return new ArrayList<>(rollCalls);
    }

    /** How many of the kept weibos the user favours (as FavoritesApi/index lists them). */
    public synchronized int favouriteCount(int uid) {
        int count = 0;
        for (int id : favourites.getOrDefault(uid, Collections.emptySet())) if (weibos.containsKey(id)) count++;
        return count;
    }

    /** Adds a weibo by a user to an organization, as another client would (content may hold #topic#). */
    public synchronized JsonObject addWeibo(int uid, int companyId, String content) {
        return newWeibo(uid, companyId, content, new JsonArray(), 0);
    }

    /** A comment by a user on a weibo, as another client would post it. */
    public synchronized JsonObject addComment(int uid, int weiboId, String content) throws StubError {
        return newComment(uid, weibo(weiboId), content, 0, null);
    }

    /** A like by a user, as another client would give it. */
    public synchronized void like(int uid, int weiboId) throws StubError {
        JsonArray likes = weibo(weiboId).getAsJsonArray("like");
        if (!likes.contains(new JsonPrimitive(uid))) likes.add(uid);
    }

    /** A forward by a user, as another client would post it. */
    public synchronized JsonObject addForward(int uid, int weiboId, String content) throws StubError {
        JsonObject original = weibo(weiboId);
        JsonObject w = newWeibo(uid, original.get("company_id").getAsInt(), content, new JsonArray(), 0);
        w.addProperty("transpond_id", weiboId);
        original.addProperty("transpond", original.get("transpond").getAsInt() + 1);
        return w;
    }

    /** Adds a headline (the banner of the home tab). */
    public synchronized void addHeadline(String title, String url) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId++);
        o.addProperty("title", title);
        o.addProperty("image_url", "");
        o.addProperty("url", url);
        headlines.add(0, o);
    }

    // ------------------------------------------------------------------ seed

    private void seed() {
        addHeadline("Welcome week", "http://127.0.0.1:8080/newsfeed/index.php/Api/NewsfeedApi/articleDetail/articleId/1");
        String[][] appRows = {
                // id, name, alias, type, is_first_show, category
                {"app_weibo", "Community", "weibo", "1", "1", "social"},
                {"app_topic", "Topics", "weibo_topic", "1", "1", "social"},
                {"app_trade", "Second-hand", "weibo_trade", "1", "0", "life"},
                {"app_lost", "Lost and found", "weibo_lost_found", "1", "0", "life"},
                {"app_group", "Groups", "weibo_group", "1", "0", "social"},
                {"app_course", "Micro-courses", "weibo_course", "1", "0", "study"},
                {"app_call", "Roll call", "course_call", "1", "1", "study"},
                {"app_mail", "Mail", "mail", "1", "0", "life"},
                {"app_card", "Card centre", "", "4", "0", "life"},
                {"app_next", "Coming soon", "next_version_app", "1", "0", "life"},
        };
        int order = 0;
        for (String[] r : appRows) {
            JsonObject a = new JsonObject();
            a.addProperty("client_id", r[0]);
            a.addProperty("client_name", r[1]);
            a.addProperty("site_uri", "");
            // a serving app (type 4) names its serving in relevancy: MessageHandlers' first serving account
            a.addProperty("relevancy", r[3].equals("4") ? "100000" : "");
            a.addProperty("logo", "");
            a.addProperty("app_type", Integer.parseInt(r[3]));
            a.addProperty("from_campus", "Ixvaren Campus");
            a.addProperty("deleted", 0);
            a.addProperty("mtime", 1_700_000_000L);
            a.addProperty("app_alias", r[2]);
            a.addProperty("display_order", order++);
            a.addProperty("is_navigate_self", 0);
            a.addProperty("is_first_show", Integer.parseInt(r[4]));
            a.addProperty("is_lock", 0);
            JsonArray categories = new JsonArray();
            JsonObject c = new JsonObject();
            c.addProperty("id", r[5]);
            c.addProperty("name", r[5]);
            c.addProperty("seq", r[5].equals("social") ? 0 : r[5].equals("study") ? 1 : 2);
            categories.add(c);
            a.add("categoryList", categories);
            apps.add(a);
        }
        String[][] channelRows = {{"1", "Campus", "news"}, {"2", "Notices", "news"}, {"3", "Sports", "news"}};
        int sort = 0;
        for (String[] r : channelRows) {
            JsonObject c = new JsonObject();
            c.addProperty("id", Integer.parseInt(r[0]));
            c.addProperty("title", r[1]);
            c.addProperty("category", r[2]);
            c.addProperty("locked", sort == 0 ? 1 : 0);
            c.addProperty("show", sort < 2 ? 1 : 0);
            c.addProperty("sort", sort++);
            channels.add(c);
        }
        addArticle(1, "Library opens late this week", 2, false);
        addArticle(1, "New canteen on the east campus", 3, false);
        addArticle(1, "Freshmen arrive on Monday", 2, true);
        addArticle(2, "Exam timetable published", 3, false);
        addRollCallCourse("T0002", "501", "Data Structures/Mon /P1 [01-16]", 0, 1001);
        addRollCallCourse("T0002", "502", "Seminar", 1, 1001);
    }

    /** A teacher's course for roll call (course_type 0 names read "Name/Day /Period [weeks]"), with its students. */
    private void addRollCallCourse(String teacherCode, String id, String name, int courseType, int... studentIds) {
        JsonObject course = new JsonObject();
        course.addProperty("jid", id);
        course.addProperty("name", name);
        course.addProperty("type", "course");
        course.addProperty("is_org", false);
        course.addProperty("course_type", courseType);
        course.addProperty("weeks", "01-16");
        JsonArray students = new JsonArray();
        for (int s : studentIds) students.add(s);
        course.add("students", students);
        rollCallCourses.computeIfAbsent(teacherCode, k -> new LinkedHashMap<>()).put(id, course);
    }

    private void addArticle(int channelId, String title, int style, boolean headline) {
        JsonObject a = new JsonObject();
        a.addProperty("id", articles.size() + 1);
        a.addProperty("channel_id", channelId);
        a.addProperty("title", title);
        a.addProperty("summary", title + ".");
        a.addProperty("link", "");
        a.addProperty("style", style);
        // a headline and the thumb styles show pictures (style 3 three of them)
        JsonArray pics = new JsonArray();
        for (int i = 1; i <= 3; i++) pics.add("http://127.0.0.1:8080/upload/article" + articles.size() + "_" + i + ".png");
        a.add("pics", pics);
        a.addProperty("view_count", 0);
        a.addProperty("comment_count", 0);
        a.addProperty("is_up", 0);
        a.addProperty("headline", headline);
        articles.add(a);
    }

    // ------------------------------------------------------------------ routes

    private void registerOn(BackendStub stub) {
        // HomeHeadlineHelper -> UserBiz.getHeadlineInHome: the banner, newest first, after since_id.
        stub.api("UserApi", "get_news", req -> {
            session(req);
            int since = req.intParam("since_id", 0);
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonObject o : headlines) if (o.get("id").getAsInt() > since) list.add(o);
            }
            return list;
        });
        // HomeAppHelper2 -> AppBiz.retrieveAllAppsV1 (and the older getAllWebApp).
        BackendStub.Handler allApps = req -> {
            session(req);
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonObject a : apps) list.add(a.deepCopy());
            }
            return list;
        };
        stub.api("AppApi", "getAllWebAppV1", allApps);
        stub.api("AppApi", "getAllWebApp", allApps);
        // ZyApp.onClickApp -> StatisticBiz.logAccess: the app id comes in the app-id header.
        stub.api("StatisticApi", "logAccess", req -> {
            session(req);
            synchronized (this) {
                accessLog.add(req.header("app-id"));
            }
            return null;
        });

        registerWeibo(stub);
        registerOrganizations(stub);
        registerNewsfeed(stub);
        registerSupplyDemand(stub);
        registerRollCall(stub);

        // FeedBackActivity -> FeedBackBiz: the text is kept.
        stub.api("IdeaApi", "addIdea", req -> {
            session(req);
            String content = req.required("content");
            synchronized (this) {
                ideas.add(content);
            }
            return null;
        });
        registerGroupEditAndShare(stub);
        registerAppSearch(stub);
        registerRollCallHistory(stub);
        registerAutoRollCall(stub);
        registerRollCallStatistics(stub);
        registerWebApps(stub);
    }

    private StubStore.Session session(StubRequest req) throws StubError {
        return store.session(req.param("access_token"));
    }

    // ------------------------------------------------------------------ weibo

    private void registerWeibo(BackendStub stub) {
        stub.api("StatusesApi", "public_timeline", req -> {
            int me = session(req).userId;
            int company = req.intParam("company_id", 1);
            return page(me, w -> w.get("company_id").getAsInt() == company, req);
        });
        stub.api("StatusesApi", "friends_timeline", req -> {
            int me = session(req).userId;
            return page(me, w -> w.get("uid").getAsInt() == me, req);
        });
        stub.api("StatusesApi", "user_timeline", req -> {
            int me = session(req).userId;
            int uid = req.intParam("user_id", me);
            return page(me, w -> w.get("uid").getAsInt() == uid, req);
        });
        // AtMeListView -> WeiboBiz.retrieveMentions: the weibos naming "@" + the caller's name.
        stub.api("StatusesApi", "mentions", req -> {
            int me = session(req).userId;
            String at = "@" + StubStore.str(store.user(me), "username");
            return page(me, w -> StubStore.str(w, "content").contains(at), req);
        });
        stub.api("StatusesApi", "show", req -> {
            int me = session(req).userId;
            return view(weibo(req.intParam("id", 0)), me);
        });
        // PublishWeiboJob -> WeiboBiz.uploadPic / uploadVideo (and a live room's TeachingBiz.uploadPic /
        // uploadVedio): the file is kept, the reply is what AttachPic / AttachVideo read and what
        // publish gets back in "pic" / "video".
        for (String module : new String[]{"StatusesApi", "TeachingApi"}) stub.api(module, "upload", req -> {
            session(req);
            StubRequest.Upload pic = req.upload("pic");
            StubRequest.Upload video = req.upload("video");
            if (pic == null && video == null) throw StubError.biz(StubError.CODE_FAILURE, "no pic or video");
            JsonObject r = new JsonObject();
            synchronized (this) {
                r.addProperty("attach_id", String.valueOf(nextId++));
            }
            if (pic != null) {
                r.addProperty("type", "image");
                r.addProperty("picurl", pic.url);
                r.addProperty("thumbmiddleurl", pic.url);
                r.addProperty("name", pic.fileName);
            } else {
                r.addProperty("type", "video");
                r.addProperty("file_name", video.fileName);
                r.addProperty("url", video.url);
                r.addProperty("thumb_url", "");
            }
            return r;
        });
        stub.api("StatusesApi", "publish", req -> {
            int me = session(req).userId;
            JsonArray typeData = attachments(req);
            JsonObject first = null;
            // WeiboBiz.shareWeiboToOrgs sends a comma list of organizations.
            for (String company : req.required("company_id").split(",")) {
                JsonObject w = newWeibo(me, Integer.parseInt(company.trim()), req.param("content", ""), typeData,
                        req.intParam("reltype", 0));
                if (first == null) first = w;
            }
            return view(first, me);
        });
        // PublishWeiboJob (sync to organizations) -> WeiboBiz.publishSync: the current org is last.
        stub.api("StatusesApi", "publish_sync", req -> {
            int me = session(req).userId;
            JsonArray typeData = attachments(req);
            JsonObject last = null;
            for (String company : req.required("company_id").split(",")) {
                last = newWeibo(me, Integer.parseInt(company.trim()), req.param("content", ""), typeData,
                        req.intParam("reltype", 0));
            }
            return view(last, me);
        });
        stub.api("StatusesApi", "repost_new", req -> {
            int me = session(req).userId;
            JsonObject original = weibo(req.intParam("transpond_id", 0));
            JsonObject w;
            JsonObject c = null;
            synchronized (this) {
                w = newWeibo(me, req.intParam("company_id", original.get("company_id").getAsInt()),
                        req.param("content", ""), new JsonArray(), 0);
                w.addProperty("transpond_id", original.get("weibo_id").getAsInt());
                original.addProperty("transpond", original.get("transpond").getAsInt() + 1);
                // current_id: the weibo the user forwarded (a forward of a forward gets the comment).
                JsonObject current = weibos.get(req.intParam("current_id", 0));
                if (current != null && current != original) {
                    current.addProperty("transpond", current.get("transpond").getAsInt() + 1);
                }
                if (req.intParam("reply_data", 0) == 1) {
                    c = newComment(me, current != null ? current : original, req.param("content", ""), 0, null);
                }
            }
            JsonObject r = new JsonObject();
            r.add("weibo", view(w, me));
            r.add("comment", c);
            return r;
        });
        stub.api("StatusesApi", "comment_new", req -> {
            int me = session(req).userId;
            JsonObject w = weibo(req.intParam("weibo_id", 0));
            String content = req.param("comment_content", "");
            if (content.isEmpty() && req.param("voice", "").isEmpty()) {
                throw StubError.biz(StubError.CODE_FAILURE, "empty comment");
            }
            JsonObject c;
            JsonObject forwarded = null;
            synchronized (this) {
                JsonElement voice = null;
                String v = req.param("voice", "");
                if (!v.isEmpty()) voice = JsonParser.parseString(v);
                c = newComment(me, w, content, req.intParam("reply_comment_id", 0), voice);
                // transpond = CommentType.TRANSPOND_WEIBO (1): the comment is forwarded too.
                if (req.intParam("transpond", 0) == 1) {
                    forwarded = newWeibo(me, w.get("company_id").getAsInt(), content, new JsonArray(), 0);
                    forwarded.addProperty("transpond_id", w.get("weibo_id").getAsInt());
                    w.addProperty("transpond", w.get("transpond").getAsInt() + 1);
                }
            }
            JsonObject r = new JsonObject();
            r.add("weibo", forwarded == null ? null : view(forwarded, me));
            r.add("comment", c);
            return r;
        });
        stub.api("StatusesApi", "comments", req -> {
            session(req);
            int id = req.intParam("id", 0);
            int max = req.intParam("max_id", 0);
            JsonArray list = new JsonArray();
            synchronized (this) {
                List<JsonObject> all = new ArrayList<>(comments.values());
                Collections.reverse(all);
                for (JsonObject c : all) {
                    int cid = c.get("comment_id").getAsInt();
                    if (c.get("weibo_id").getAsInt() == id && (max <= 0 || cid < max)) list.add(c);
                }
            }
            return list;
        });
        stub.api("StatusesApi", "commentDestroy", req -> {
            int me = session(req).userId;
            synchronized (this) {
                JsonObject c = comments.get(req.intParam("id", 0));
                if (c == null) throw StubError.biz(StubError.CODE_FAILURE, "no such comment");
                if (c.get("uid").getAsInt() != me) throw StubError.biz(StubError.CODE_FAILURE, "not your comment");
                comments.remove(c.get("comment_id").getAsInt());
                JsonObject w = weibos.get(c.get("weibo_id").getAsInt());
                if (w != null) w.addProperty("comment", Math.max(0, w.get("comment").getAsInt() - 1));
            }
            return new JsonPrimitive(1);
        });
        stub.api("StatusesApi", "destroy", req -> {
            int me = session(req).userId;
            synchronized (this) {
                JsonObject w = weibo(req.intParam("id", 0));
                if (w.get("uid").getAsInt() != me && !isAdmin(me)) throw StubError.biz(StubError.CODE_FAILURE, "not your weibo");
                weibos.remove(w.get("weibo_id").getAsInt());
            }
            return new JsonPrimitive(1);
        });
        stub.api("StatusesApi", "weibo_like", req -> {
            int me = session(req).userId;
            synchronized (this) {
                JsonArray likes = weibo(req.intParam("id", 0)).getAsJsonArray("like");
                if (!likes.contains(new JsonPrimitive(me))) likes.add(me);
                return new JsonPrimitive(likes.size());
            }
        });
        stub.api("StatusesApi", "weibo_unlike", req -> {
            int me = session(req).userId;
            synchronized (this) {
                JsonArray likes = weibo(req.intParam("id", 0)).getAsJsonArray("like");
                likes.remove(new JsonPrimitive(me));
                return new JsonPrimitive(likes.size());
            }
        });
        stub.api("StatusesApi", "weibo_like_person", req -> {
            session(req);
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonElement e : weibo(req.intParam("id", 0)).getAsJsonArray("like")) {
                    JsonObject u = store.user(e.getAsInt());
                    JsonObject o = new JsonObject();
                    o.addProperty("id", e.getAsInt());
                    o.addProperty("uid", e.getAsInt());
                    o.addProperty("username", u == null ? "" : StubStore.str(u, "username"));
                    o.addProperty("face", u == null ? "" : StubStore.str(u, "face"));
                    list.add(o);
                }
            }
            return list;
        });
        stub.api("StatusesApi", "weibo_transpond", req -> {
            int me = session(req).userId;
            int id = req.intParam("id", 0);
            return page(me, w -> w.get("transpond_id").getAsInt() == id, req);
        });
        stub.api("StatusesApi", "set_readed", req -> {
            int me = session(req).userId;
            synchronized (this) {
                readCards.computeIfAbsent(me, k -> new HashSet<>()).add(weibo(req.intParam("weibo_id", 0)).get("weibo_id").getAsInt());
            }
            return null;
        });
        stub.api("StatusesApi", "changeWeiboOrg", req -> {
            session(req);
            int company = req.intParam("company_id", 0);
            if (store.organization(company) == null) throw StubError.biz(StubError.CODE_FAILURE, "no such organization");
            synchronized (this) {
                weibo(req.intParam("weibo_id", 0)).addProperty("company_id", company);
            }
            return null;
        });
        // Topics are the #name# of the weibos kept.
        stub.api("StatusesApi", "topics", req -> {
            int me = session(req).userId;
            JsonObject r = new JsonObject();
            r.add("my", topics(w -> w.get("uid").getAsInt() == me));
            r.add("hot", topics(w -> true));
            return r;
        });
        stub.api("StatusesApi", "hot_topics", req -> {
            session(req);
            return topics(w -> true);
        });
        stub.api("StatusesApi", "topics_with_weibo", req -> {
            session(req);
            int company = req.intParam("company_id", 1);
            return topics(w -> w.get("company_id").getAsInt() == company);
        });
        stub.api("StatusesApi", "topic_weibo_list", req -> {
            int me = session(req).userId;
            String key = req.param("key", "");
            String name = key.replace("#", "");
            int pageNo = Math.max(1, req.intParam("page", 1));
            int count = req.intParam("count", 20);
            List<JsonObject> hits = new ArrayList<>();
            synchronized (this) {
                List<JsonObject> all = new ArrayList<>(weibos.values());
                Collections.reverse(all);
                for (JsonObject w : all) if (topicsOf(w.get("content").getAsString()).contains(name)) hits.add(w);
            }
            JsonArray list = new JsonArray();
            for (int i = (pageNo - 1) * count; i < Math.min(hits.size(), pageNo * count); i++) list.add(view(hits.get(i), me));
            return list;
        });
        stub.api("FavoritesApi", "create", req -> {
            int me = session(req).userId;
            synchronized (this) {
                favourites.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(weibo(req.intParam("id", 0)).get("weibo_id").getAsInt());
            }
            return new JsonPrimitive(true);
        });
        stub.api("FavoritesApi", "destroy", req -> {
            int me = session(req).userId;
            synchronized (this) {
                Set<Integer> f = favourites.get(me);
                return new JsonPrimitive(f != null && f.remove(req.intParam("id", 0)));
            }
        });
        stub.api("FavoritesApi", "index", req -> {
            int me = session(req).userId;
            return page(me, w -> {
                Set<Integer> f = favourites.get(me);
                return f != null && f.contains(w.get("weibo_id").getAsInt());
            }, req);
        });
    }

    private interface Filter {
        boolean test(JsonObject weibo);
    }

    /** Newest first; max_id pages below an id, count limits (20 when absent). */
    private JsonArray page(int viewer, Filter filter, StubRequest req) {
        int max = req.intParam("max_id", 0);
        int count = req.intParam("count", 20);
        JsonArray list = new JsonArray();
        synchronized (this) {
            List<JsonObject> all = new ArrayList<>(weibos.values());
            Collections.reverse(all);
            for (JsonObject w : all) {
                if (list.size() >= count) break;
                if ((max <= 0 || w.get("weibo_id").getAsInt() < max) && filter.test(w)) list.add(view(w, viewer));
            }
        }
        return list;
    }

    private synchronized JsonObject weibo(int id) throws StubError {
        JsonObject w = weibos.get(id);
        if (w == null) throw StubError.biz(StubError.CODE_FAILURE, "no such weibo: " + id);
        return w;
    }

    /** The type_data entries of a publish: the pictures, video, voice and cloud files sent. */
    static JsonArray attachments(StubRequest req) throws StubError {
        JsonArray typeData = new JsonArray();
        try {
            for (JsonElement e : array(req.param("pic"))) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.addProperty("type", "image");
                typeData.add(o);
            }
            for (JsonElement e : array(req.param("video"))) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.addProperty("type", "video");
                typeData.add(o);
            }
            for (JsonElement e : array(req.param("cloud_file"))) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "cloud_file");
                o.addProperty("data", e.toString());
                typeData.add(o);
            }
            String voice = req.param("voice");
            if (voice != null && !voice.isEmpty() && !voice.equals("[]")) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "voice");
                o.add("value", JsonParser.parseString(voice));
                typeData.add(o);
            }
        } catch (RuntimeException e) {
            throw StubError.biz(StubError.CODE_FAILURE, "bad attachment JSON: " + e.getMessage());
        }
        return typeData;
    }

    private static JsonArray array(String value) {
        if (value == null || value.trim().isEmpty()) return new JsonArray();
        JsonElement e = JsonParser.parseString(value);
        if (e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        if (e.isJsonObject()) a.add(e);
        return a;
    }

    private synchronized JsonObject newWeibo(int uid, int companyId, String content, JsonArray typeData, int relType) {
        JsonObject user = store.user(uid);
        JsonObject org = store.organization(companyId);
        long now = System.currentTimeMillis();
        JsonObject w = new JsonObject();
        int id = nextId++;
        w.addProperty("weibo_id", id);
        w.addProperty("uid", uid);
        w.addProperty("uname", user == null ? "" : StubStore.str(user, "username"));
        w.addProperty("face", user == null ? "" : StubStore.str(user, "face"));
        w.addProperty("company_id", companyId);
        w.addProperty("org_name", org == null ? "" : StubStore.str(org, "short_name"));
        w.addProperty("content", content);
        w.addProperty("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)));
        w.addProperty("timestamp", now / 1000);
        w.addProperty("from", 2);
        w.addProperty("is_top", 0);
        w.addProperty("reltype", relType);
        w.addProperty("relevancy", 0);
        w.addProperty("comment", 0);
        w.addProperty("transpond", 0);
        w.addProperty("transpond_id", 0);
        w.add("like", new JsonArray());
        w.add("type_data", typeData.deepCopy());
        weibos.put(id, w);
        return w;
    }

    private JsonObject newComment(int uid, JsonObject weibo, String content, int replyCommentId, JsonElement voice) {
        JsonObject user = store.user(uid);
        JsonObject c = new JsonObject();
        int id = nextId++;
        c.addProperty("comment_id", id);
        c.addProperty("weibo_id", weibo.get("weibo_id").getAsInt());
        c.addProperty("uid", uid);
        c.addProperty("uname", user == null ? "" : StubStore.str(user, "username"));
        c.addProperty("face", user == null ? "" : StubStore.str(user, "face"));
        c.addProperty("content", content);
        c.addProperty("timestamp", System.currentTimeMillis() / 1000);
        c.addProperty("reply_comment_id", replyCommentId);
        JsonObject replied = comments.get(replyCommentId);
        c.addProperty("reply_uid", replied == null ? 0 : replied.get("uid").getAsInt());
        JsonArray typeData = new JsonArray();
        if (voice != null) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "voice");
            o.add("value", voice);
            typeData.add(o);
        }
        c.add("type_data", typeData);
        comments.put(id, c);
        weibo.addProperty("comment", weibo.get("comment").getAsInt() + 1);
        return c;
    }

    /** The weibo as the viewer sees it: haslike, favorited, is_readed, the forwarded weibo. */
    private synchronized JsonObject view(JsonObject w, int viewer) {
        JsonObject v = w.deepCopy();
        int id = w.get("weibo_id").getAsInt();
        v.addProperty("haslike", w.getAsJsonArray("like").contains(new JsonPrimitive(viewer)) ? 1 : 0);
        Set<Integer> f = favourites.get(viewer);
        v.addProperty("favorited", f != null && f.contains(id) ? 1 : 0);
        // only a notice card waits to be read (set_readed); an ordinary weibo counts as read
        boolean card = false;
        for (JsonElement t : w.getAsJsonArray("type_data")) {
            if (t.isJsonObject() && "notice".equals(StubStore.str(t.getAsJsonObject(), "type"))) card = true;
        }
        Set<Integer> read = readCards.get(viewer);
        v.addProperty("is_readed", !card || read != null && read.contains(id));
        int transpondId = w.get("transpond_id").getAsInt();
        if (transpondId != 0) {
            JsonObject original = weibos.get(transpondId);
            if (original == null) v.addProperty("transpond_data", "false");
            else v.add("transpond_data", view(original, viewer));
        }
        return v;
    }

    private static Set<String> topicsOf(String content) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = TOPIC.matcher(content);
        while (m.find()) names.add(m.group(1));
        return names;
    }

    /** Topic: name, weibo_content (its newest weibo), maker_name (who used it first). */
    private synchronized JsonArray topics(Filter filter) {
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        for (JsonObject w : weibos.values()) {
            if (!filter.test(w)) continue;
            for (String name : topicsOf(w.get("content").getAsString())) {
                JsonObject t = byName.get(name);
                if (t == null) {
                    t = new JsonObject();
                    t.addProperty("name", name);
                    t.addProperty("maker_name", w.get("uname").getAsString());
                    byName.put(name, t);
                }
                t.addProperty("weibo_content", w.get("content").getAsString());
            }
        }
        JsonArray list = new JsonArray();
        List<JsonObject> all = new ArrayList<>(byName.values());
        Collections.reverse(all);
        for (JsonObject t : all) list.add(t);
        return list;
    }

    // ------------------------------------------------------------------ organizations

    private void registerOrganizations(BackendStub stub) {
        stub.api("OrganizationApi", "readMyOrgList", req -> store.organizationsOf(session(req).userId));
        stub.api("OrganizationApi", "readOrg", req -> {
            session(req);
            JsonObject o = store.organization(req.intParam("company_id", 0));
            if (o == null) throw StubError.biz(StubError.CODE_FAILURE, "no such organization");
            return o;
        });
        BackendStub.Handler search = req -> {
            int me = session(req).userId;
            String key = req.param("key", "").toLowerCase(Locale.ROOT);
            boolean all = req.intParam("all", 0) == 1;
            int max = req.intParam("max_id", 0);
            boolean course = "searchWeeCourse".equals(req.method);
            JsonArray list = new JsonArray();
            for (JsonObject o : allOrganizations()) {
                int id = o.get("id").getAsInt();
                boolean isCourse = WEE_COURSE.equals(StubStore.str(o, "company_type"));
                if (course != isCourse) continue;
                if (!all && !store.memberIds(id).contains(me)) continue;
                if (max > 0 && id >= max) continue;
                if (!key.isEmpty() && !StubStore.str(o, "name").toLowerCase(Locale.ROOT).contains(key)) continue;
                list.add(seenBy(o, me));
            }
            return list;
        };
        stub.api("OrganizationApi", "searchOrg", search);
        stub.api("OrganizationApi", "searchWeeCourse", search);
        stub.api("OrganizationApi", "joinOrg", req -> {
            int me = session(req).userId;
            int id = req.intParam("company_id", 0);
            if (store.organization(id) == null) throw StubError.biz(StubError.CODE_FAILURE, "no such organization");
            // an organization the stand-in marks "join_by_approval" keeps the application for its admins (2: approving)
            if ("true".equals(StubStore.str(store.organization(id), "join_by_approval"))) return new JsonPrimitive(AccountHandlers.of(stub).apply(id, me));
            store.addMember(id, me);
            return new JsonPrimitive(1);
        });
        stub.api("OrganizationApi", "exitOrg", req -> {
            int me = session(req).userId;
            int id = req.intParam("company_id", 0);
            JsonObject o = store.organization(id);
            if (o == null) throw StubError.biz(StubError.CODE_FAILURE, "no such organization");
            store.removeMember(id, me);
            return new JsonPrimitive(1);
        });
        BackendStub.Handler create = req -> {
            int me = session(req).userId;
            JsonObject o = new JsonObject();
            synchronized (this) {
                o.addProperty("id", nextId++);
            }
            o.addProperty("name", req.required("name"));
            o.addProperty("short_name", req.param("short_name", req.param("name")));
            o.addProperty("remark", req.param("remark", req.param("summary", "")));
            o.addProperty("logo", req.param("logo", ""));
            String type = "createWeeCourse".equals(req.method) ? WEE_COURSE : "group";
            o.addProperty("type", type);
            o.addProperty("company_type", type);
            o.addProperty("owner", me);
            JsonObject user = store.user(me);
            o.addProperty("creator", user == null ? "" : StubStore.str(user, "username"));
            o.addProperty("state", 1);
            o.addProperty("is_attestation", 0);
            JsonArray admin = new JsonArray();
            admin.add(me);
            o.add("admin", admin);
            JsonArray members = new JsonArray();
            members.add(me);
            o.add("members", members);
            store.putOrganization(o);
            return store.organization(o.get("id").getAsInt());
        };
        stub.api("OrganizationApi", "createOrg", create);
        stub.api("OrganizationApi", "createWeeCourse", create);
    }

    private List<JsonObject> allOrganizations() {
        List<JsonObject> list = new ArrayList<>();
        for (int id : store.organizationIds()) list.add(store.organization(id));
        return list;
    }

    // ------------------------------------------------------------------ newsfeed

    private void registerNewsfeed(BackendStub stub) {
        BackendStub.Root nf = BackendStub.Root.NEWSFEED;
        stub.route(nf, "index.php/Api/NewsfeedApi/channelList", req -> {
            requireTenant(req);
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonObject c : channels) list.add(c);
            }
            return list;
        });
        stub.route(nf, "index.php/Api/NewsfeedApi/articleList", req -> {
            int channel = req.intParam("channelId", 0);
            int pageNo = Math.max(1, req.intParam("pageNum", 1));
            int size = req.intParam("pageSize", 20);
            JsonArray heads = new JsonArray();
            List<JsonObject> generals = new ArrayList<>();
            synchronized (this) {
                for (JsonObject a : articles) {
                    if (a.get("channel_id").getAsInt() != channel) continue;
                    JsonObject v = a.deepCopy();
                    v.remove("headline");
                    v.remove("channel_id");
                    if (a.get("headline").getAsBoolean()) {
                        if (pageNo == 1) heads.add(v);
                    } else {
                        generals.add(v);
                    }
                }
            }
            JsonArray g = new JsonArray();
            for (int i = (pageNo - 1) * size; i < Math.min(generals.size(), pageNo * size); i++) g.add(generals.get(i));
            JsonObject r = new JsonObject();
            r.add("headlines", heads);
            r.add("generals", g);
            return r;
        });
        stub.route(nf, "index.php/Api/NewsfeedApi/postComment", req -> {
            requireTenant(req);
            String content = req.param("content", "");
            if (content.trim().isEmpty()) throw StubError.biz(StubError.CODE_FAILURE, "empty comment");
            JsonObject c = req.paramsAsJson();
            synchronized (this) {
                JsonObject article = null;
                for (JsonObject a : articles) if (a.get("id").getAsLong() == req.intParam("articleId", 0)) article = a;
                if (article == null) throw StubError.biz(StubError.CODE_FAILURE, "no such article");
                article.addProperty("comment_count", article.get("comment_count").getAsInt() + 1);
                c.addProperty("id", nextId++);
                newsComments.add(c);
            }
            return c;
        });
        // WebNewsfeedActivity loads NEWSFEED_DETAIL_PAGE_URL + id: a plain page of the article.
        stub.route(nf, "index.php/Api/NewsfeedApi/articleDetail/articleId/{id}", req -> {
            synchronized (this) {
                for (JsonObject a : articles) {
                    if (String.valueOf(a.get("id").getAsInt()).equals(req.pathParam("id"))) {
                        a.addProperty("view_count", a.get("view_count").getAsInt() + 1);
                        String html = "<html><body><h1>" + StubStore.str(a, "title") + "</h1><p>"
                                + StubStore.str(a, "summary") + "</p></body></html>";
                        return new StubReply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return StubReply.text(404, "no such article");
        });
    }

    private static void requireTenant(StubRequest req) throws StubError {
        if (req.param("tenant", "").isEmpty()) throw StubError.biz(StubError.CODE_FAILURE, "no tenant");
    }

    // ------------------------------------------------------------------ supply and demand

    private void registerSupplyDemand(BackendStub stub) {
        stub.api("SupplyDemandApi", "publish", req -> {
            int me = session(req).userId;
            JsonObject user = store.user(me);
            JsonObject s = new JsonObject();
            synchronized (this) {
                s.addProperty("id", nextId++);
            }
            String content = req.param("content", "");
            if (content.trim().isEmpty()) throw StubError.biz(StubError.CODE_FAILURE, "empty content");
            s.addProperty("title", content.length() > 20 ? content.substring(0, 20) : content);
            s.addProperty("content", content);
            s.addProperty("type", req.intParam("type", 1));
            s.addProperty("category", req.intParam("category", 0));
            s.addProperty("comment", 0);
            s.addProperty("ctime", System.currentTimeMillis() / 1000);
            s.addProperty("creator", me);
            s.addProperty("creator_name", user == null ? "" : StubStore.str(user, "username"));
            s.addProperty("creator_face", "");
            s.addProperty("orglogo", "");
            JsonObject org = store.organization(req.intParam("company_id", 0));
            if (org != null) s.addProperty("orgname", StubStore.str(org, "short_name"));
            s.add("type_data", attachments(req));
            synchronized (this) {
                supplyDemands.put(s.get("id").getAsInt(), s);
            }
            return s;
        });
        stub.api("SupplyDemandApi", "getSupplyOrDemand", req -> {
            session(req);
            int type = req.intParam("type", 0);
            int category = req.intParam("category", -1);
            int max = req.intParam("max_id", 0);
            JsonArray list = new JsonArray();
            synchronized (this) {
                List<JsonObject> all = new ArrayList<>(supplyDemands.values());
                Collections.reverse(all);
                for (JsonObject s : all) {
                    if (type > 0 && s.get("type").getAsInt() != type) continue;
                    if (category > 0 && s.get("category").getAsInt() != category) continue; // 0: every category
                    if (max > 0 && s.get("id").getAsInt() >= max) continue;
                    list.add(s);
                }
            }
            return list;
        });
        stub.api("SupplyDemandApi", "getSupplyOrDemandInfo", req -> {
            session(req);
            JsonObject r = new JsonObject();
            synchronized (this) {
                JsonObject s = supplyDemands.get(req.intParam("supplyordemand_id", 0));
                if (s == null) throw StubError.biz(StubError.CODE_FAILURE, "no such item");
                r.addProperty("supplyordemand", s.toString());
                JsonArray list = appCommentsOf(s.get("id").getAsInt(), 0);
                r.addProperty("comments", list.toString());
                r.addProperty("comment", list.size());
            }
            return r;
        });
        stub.api("SupplyDemandApi", "doDel", req -> {
            int me = session(req).userId;
            synchronized (this) {
                JsonObject s = supplyDemands.get(req.intParam("id", 0));
                if (s == null || s.get("creator").getAsInt() != me) throw StubError.biz(StubError.CODE_FAILURE, "not yours");
                supplyDemands.remove(s.get("id").getAsInt());
            }
            return null;
        });
        stub.api("SquareApi", "doAddComment", req -> {
            int me = session(req).userId;
            JsonObject user = store.user(me);
            JsonObject c = new JsonObject();
            synchronized (this) {
                c.addProperty("id", nextId++);
                c.addProperty("appid", req.intParam("appid", 0));
                c.addProperty("appuid", req.intParam("appuid", 0));
                c.addProperty("comment", req.required("comment"));
                c.addProperty("status", 1);
                c.addProperty("toId", req.intParam("toid", 0));
                c.addProperty("to_uid", 0);
                c.addProperty("type", req.intParam("type", 0));
                c.addProperty("uid", me);
                c.addProperty("uname", user == null ? "" : StubStore.str(user, "username"));
                c.addProperty("uface", "");
                appComments.add(c);
                JsonObject s = supplyDemands.get(c.get("appid").getAsInt());
                if (s != null) s.addProperty("comment", s.get("comment").getAsInt() + 1);
            }
            return c;
        });
        stub.api("SquareApi", "getAppComment", req -> {
            session(req);
            synchronized (this) {
                // SquareBiz.constructCommentInfo: the page under "comments" (a JSON string, as in
                // getSupplyOrDemandInfo), the item's comment count under "comment".
                JsonObject r = new JsonObject();
                r.addProperty("comments", appCommentsOf(req.intParam("appid", 0), req.intParam("max_id", 0)).toString());
                r.addProperty("comment", appCommentsOf(req.intParam("appid", 0), 0).size());
                return r;
            }
        });
        stub.api("SquareApi", "deleteComment", req -> {
            int me = session(req).userId;
            synchronized (this) {
                int id = req.intParam("comment_id", 0);
                for (JsonObject c : appComments) {
                    if (c.get("id").getAsInt() == id && c.get("uid").getAsInt() == me) {
                        appComments.remove(c);
                        return null;
                    }
                }
            }
            throw StubError.biz(StubError.CODE_FAILURE, "no such comment");
        });
    }

    private JsonArray appCommentsOf(int appId, int max) {
        JsonArray list = new JsonArray();
        for (int i = appComments.size() - 1; i >= 0; i--) {
            JsonObject c = appComments.get(i);
            if (c.get("appid").getAsInt() == appId && (max <= 0 || c.get("id").getAsInt() < max)) list.add(c);
        }
        return list;
    }

    // ------------------------------------------------------------------ roll call

    private void registerRollCall(BackendStub stub) {
        // CourseActivity -> CtrBiz.retrieveCourses: the teacher's courses as a node of structs.
        stub.api("RollCallApi", "select_course", req -> {
            String teacher = StubStore.str(store.user(session(req).userId), "code");
            // Struct: jid (the course id), name ("Name/Day /Period [weeks]" for course_type 0), weeks.
            JsonArray structs = new JsonArray();
            synchronized (this) {
                Map<String, JsonObject> courses = rollCallCourses.get(teacher);
                if (courses != null) {
                    for (JsonObject c : courses.values()) {
                        JsonObject course = c.deepCopy();
                        course.remove("students");
                        structs.add(course);
                    }
                }
            }
            JsonObject node = new JsonObject();
            node.add("struct_list", structs);
            node.add("user_list", new JsonArray());
            return node;
        });
        stub.api("RollCallApi", "select_student", req -> {
            JsonArray students = rollCallCourse(req).getAsJsonArray("students");
            int count = req.intParam("count", 1);
            // StructUser: jid ("code@host"), name, status; the students of the course, up to count.
            JsonArray list = new JsonArray();
            for (JsonElement e : students) {
                int id = e.getAsInt();
                JsonObject u = store.user(id);
                if (u == null || list.size() >= count) continue;
                JsonObject s = new JsonObject();
                s.addProperty("jid", StubStore.str(u, "code") + "@campus");
                s.addProperty("name", StubStore.str(u, "username"));
                s.addProperty("status", 0);
                list.add(s);
            }
            return list;
        });
        stub.api("RollCallApi", "call_roll", req -> {
            session(req);
            JsonObject r = req.paramsAsJson();
            r.remove("access_token");
            r.addProperty("call_time", System.currentTimeMillis() / 1000);
            synchronized (this) {
                r.addProperty("id", nextId++);
                rollCalls.add(r);
            }
            return null;
        });
        stub.api("RollCallApi", "select_roll_call", req -> {
            session(req);
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonObject r : rollCalls) {
                    if (req.param("course_id") != null && !req.param("course_id").equals(StubStore.str(r, "course_id"))) continue;
                    JsonObject h = new JsonObject();
                    h.addProperty("id", r.get("id").getAsInt());
                    h.addProperty("course_id", StubStore.str(r, "course_id"));
                    h.addProperty("call_type", StubStore.str(r, "call_type"));
                    h.addProperty("call_time", r.get("call_time").getAsLong());
                    list.add(h);
                }
            }
            return list;
        });
        stub.api("RollCallApi", "studentSignIn", req -> {
            int me = session(req).userId;
            JsonObject r = new JsonObject();
            r.addProperty("student_id", me);
            r.addProperty("call_type", "sign_in");
            r.addProperty("call_time", System.currentTimeMillis() / 1000);
            synchronized (this) {
                r.addProperty("id", nextId++);
                rollCalls.add(r);
            }
            return null;
        });
    }

    /** The caller's course of the request's course_id (a copy), or a failure when the teacher has no such course. */
    private JsonObject rollCallCourse(StubRequest req) throws StubError {
        String teacher = StubStore.str(store.user(session(req).userId), "code");
        String id = req.required("course_id");
        synchronized (this) {
            Map<String, JsonObject> courses = rollCallCourses.get(teacher);
            JsonObject course = courses == null ? null : courses.get(id);
            if (course == null) throw StubError.biz(StubError.CODE_FAILURE, "no such course: " + id);
            return course.deepCopy();
        }
    }

    // ------------------------------------------------------------------ groups: edit, share

    /** Organization.GROUP_TYPE_WEE_COURSE: the company_type of a micro-course. */
    private static final String WEE_COURSE = "2";

    /** The organization with the caller's state in it (GroupListAdapter: 1 joined, 0 not). */
    private JsonObject seenBy(JsonObject org, int me) {
        JsonObject v = org.deepCopy();
        v.addProperty("state", store.memberIds(org.get("id").getAsInt()).contains(me) ? 1 : 0);
        return v;
    }

    /** User.isAdmin: admin_level 1. */
    private boolean isAdmin(int uid) {
        JsonObject u = store.user(uid);
        return u != null && u.has("admin_level") && u.get("admin_level").getAsInt() == 1;
    }

    private void registerGroupEditAndShare(BackendStub stub) {
        // CreateGroupActivity (editing) -> OrganizationBiz.modifyOrg / modifyWeeCourse: only an admin of it.
        BackendStub.Handler modify = req -> {
            int me = session(req).userId;
            int id = req.intParam("company_id", 0);
            JsonObject o = store.organization(id);
            if (o == null) throw StubError.biz(StubError.CODE_FAILURE, "no such organization");
            if (!o.getAsJsonArray("admin").contains(new JsonPrimitive(me))) {
                throw StubError.biz(StubError.CODE_FAILURE, "not an admin of this organization");
            }
            o.addProperty("name", req.required("name"));
            o.addProperty("short_name", req.param("short_name", req.param("name")));
            o.addProperty("remark", req.param("remark", ""));
            o.addProperty("logo", req.param("logo", StubStore.str(o, "logo")));
            o.remove("member_count");
            JsonArray members = new JsonArray();
            for (int uid : store.memberIds(id)) members.add(uid);
            o.add("members", members);
            store.putOrganization(o);
            return seenBy(store.organization(id), me);
        };
        stub.api("OrganizationApi", "modifyOrg", modify);
        stub.api("OrganizationApi", "modifyWeeCourse", modify);
        // OrganizationSelectActivity (an app item) -> OrganizationBiz.share: one weibo in each organization,
        // pointing at the item (reltype, relevancy).
        stub.api("OrganizationApi", "share", req -> {
            int me = session(req).userId;
            String content = req.param("content", "");
            int reltype = req.intParam("reltype", 0);
            int relevancy = req.intParam("relevancy", 0);
            for (String company : req.required("company_ids").split(",")) {
                int id = Integer.parseInt(company.trim());
                if (store.organization(id) == null) throw StubError.biz(StubError.CODE_FAILURE, "no such organization: " + id);
                JsonObject w = newWeibo(me, id, content, new JsonArray(), reltype);
                w.addProperty("relevancy", relevancy);
            }
            return null;
        });
    }

    /** The supply and demand comments kept (AccountHandlers lists those others left on a user's items). */
    public synchronized List<JsonObject> appComments() {
        return new ArrayList<>(appComments);
    }

    // ------------------------------------------------------------------ app search

    /**
     * SearchAppActivity -> SearchBiz.search(keyword, 2): the apps whose name or alias holds the
     * keyword, under "app_list" (MessageHandlers answers the users and servings of the same call
     * and takes the apps from here).
     */
    private void registerAppSearch(BackendStub stub) {
        stub.api("SearchApi", "globalSearch", req -> {
            session(req);
            String keyword = req.required("keyword").toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            synchronized (this) {
                for (JsonObject a : apps) {
                    if (StubStore.str(a, "client_name").toLowerCase(Locale.ROOT).contains(keyword)
                            || StubStore.str(a, "app_alias").toLowerCase(Locale.ROOT).contains(keyword)) {
                        found.add(a.deepCopy());
                    }
                }
            }
            JsonObject r = new JsonObject();
            r.add("app_list", found);
            return r;
        });
    }

    // ------------------------------------------------------------------ roll call history

    /** The kept roll call of a course at a call time (as select_roll_call listed it). */
    private JsonObject rollCall(StubRequest req) throws StubError {
        String course = req.required("course_id");
        long time = Long.parseLong(req.required("call_time"));
        for (JsonObject r : rollCalls) {
            if (course.equals(StubStore.str(r, "course_id")) && r.get("call_time").getAsLong() == time) return r;
        }
        throw StubError.biz(StubError.CODE_FAILURE, "no roll call of " + course + " at " + time);
    }

    /** CtrHistoryActivity / CtrHistoryDetailActivity: the students of a roll call (as call_roll sent them), a change, a delete. */
    private void registerRollCallHistory(BackendStub stub) {
        stub.api("RollCallApi", "roll_call_detail", req -> {
            session(req);
            synchronized (this) {
                return array(StubStore.str(rollCall(req), "stu"));
            }
        });
        stub.api("RollCallApi", "update_roll_call", req -> {
            session(req);
            synchronized (this) {
                JsonObject r = rollCall(req);
                JsonArray students = array(StubStore.str(r, "stu"));
                for (JsonElement e : students) {
                    JsonObject s = e.getAsJsonObject();
                    if (req.required("stu_id").equals(StubStore.str(s, "stu_id"))) {
                        s.addProperty("call_result", req.intParam("call_result", 0));
                        r.addProperty("stu", students.toString());
                        return null;
                    }
                }
            }
            throw StubError.biz(StubError.CODE_FAILURE, "no such student");
        });
        stub.api("RollCallApi", "delete_roll_call", req -> {
            session(req);
            synchronized (this) {
                rollCalls.remove(rollCall(req));
            }
            return null;
        });
    }

    // ------------------------------------------------------------------ automatic roll call

    /** course_id -> when its sign-in window opened (s). */
    private final Map<String, Long> signInsOpened = new LinkedHashMap<>();

    /**
     * AutoCtrActivity1: startSignIn opens a window for the course's students (answered with its
     * id); getSignInResult gives the students who did not sign in (studentSignIn) since then, not
     * yet marked (call_result -1), for the teacher to mark.
     */
    private void registerAutoRollCall(BackendStub stub) {
        stub.api("RollCallApi", "startSignIn", req -> {
            session(req);
            if (req.intParam("second", 0) <= 0) throw StubError.biz(StubError.CODE_FAILURE, "no sign-in time");
            synchronized (this) {
                signInsOpened.put(req.required("course_id"), System.currentTimeMillis() / 1000);
                return new JsonPrimitive(nextId++);
            }
        });
        stub.api("RollCallApi", "getSignInResult", req -> {
            JsonArray students = rollCallCourse(req).getAsJsonArray("students");
            JsonArray absent = new JsonArray();
            synchronized (this) {
                Long opened = signInsOpened.get(req.required("course_id"));
                if (opened == null) throw StubError.biz(StubError.CODE_FAILURE, "no sign-in started");
                Set<Integer> signed = new HashSet<>();
                for (JsonObject r : rollCalls) {
                    if ("sign_in".equals(StubStore.str(r, "call_type")) && r.get("call_time").getAsLong() >= opened) {
                        signed.add(r.get("student_id").getAsInt());
                    }
                }
                for (JsonElement e : students) {
                    int id = e.getAsInt();
                    JsonObject u = store.user(id);
                    if (u == null || signed.contains(id)) continue;
                    JsonObject st = new JsonObject();
                    st.addProperty("stu_id", StubStore.str(u, "code"));
                    st.addProperty("stu_name", StubStore.str(u, "username"));
                    st.addProperty("call_result", -1);
                    absent.add(st);
                }
            }
            return absent;
        });
    }

    // ------------------------------------------------------------------ roll call statistics

    /**
     * CtrModeActivity's count-up opens this page in a web view: the course's roll calls and each
     * student's absences (call_result 1) in them, for the signed-in teacher of the token in the path.
     */
    private void registerRollCallStatistics(BackendStub stub) {
        stub.route(BackendStub.Root.MAIN, "index.php/api/RollCallApi/statics/course_id/{course_id}/course/{course}"
                + "/access_token/{token}/code/{code}/course_type/{course_type}", req -> {
            store.session(req.pathParam("token"));
            String course = req.pathParam("course_id");
            int calls = 0;
            Map<String, Integer> absences = new LinkedHashMap<>();
            synchronized (this) {
                for (JsonObject r : rollCalls) {
                    if (!course.equals(StubStore.str(r, "course_id"))) continue;
                    calls++;
                    for (JsonElement e : array(StubStore.str(r, "stu"))) {
                        JsonObject st = e.getAsJsonObject();
                        String name = StubStore.str(st, "stu_name");
                        absences.put(name, absences.getOrDefault(name, 0) + (st.get("call_result").getAsInt() == 1 ? 1 : 0));
                    }
                }
            }
            StringBuilder html = new StringBuilder("<html><body><h1>").append(req.pathParam("course"))
                    .append("</h1><p>Roll calls: ").append(calls).append("</p><table>");
            for (Map.Entry<String, Integer> a : absences.entrySet()) {
                html.append("<tr><td>").append(a.getKey()).append("</td><td>absent ").append(a.getValue()).append("</td></tr>");
            }
            html.append("</table></body></html>");
            return new StubReply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    // ------------------------------------------------------------------ web apps

    /**
     * Adds a web (H5, type 2) app to a category of the home tab (one the seed has), like the
     * category's first app but with its own id and name; its page is served at webapp/<id>.
     */
    public synchronized void addWebApp(String id, String name, String category) {
        JsonObject like = null;
        for (JsonObject a : apps) {
            JsonObject c = a.getAsJsonArray("categoryList").get(0).getAsJsonObject();
            if (like == null && category.equals(StubStore.str(c, "id"))) like = a;
        }
        JsonObject a = like.deepCopy();
        a.addProperty("client_id", id);
        a.addProperty("client_name", name);
        a.addProperty("site_uri", "http://127.0.0.1:8080/webapp/" + id);
        a.addProperty("app_type", 2);
        a.addProperty("app_alias", "");
        a.addProperty("relevancy", "");
        a.addProperty("display_order", apps.size());
        a.addProperty("is_first_show", 0);
        apps.add(a);
    }

    /** WebAppActivity loads a web app's site_uri: a plain page naming the app. */
    private void registerWebApps(BackendStub stub) {
        stub.route(BackendStub.Root.MAIN, "webapp/{id}", req -> {
            synchronized (this) {
                for (JsonObject a : apps) {
                    if (req.pathParam("id").equals(StubStore.str(a, "client_id")) && a.get("app_type").getAsInt() == 2) {
                        String html = "<html><body><h1>" + StubStore.str(a, "client_name") + "</h1></body></html>";
                        return new StubReply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return StubReply.text(404, "no such app");
        });
    }
}
