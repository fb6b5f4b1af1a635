// Stand-in for the app's teaching servers: courses, catalogues, study records, notes, comments, Q&A (teaching_server_host), course messages, members and teachers (teaching_biz_host), live-room spaces (main server's TeachingApi).
package com.talnetec.ixvaren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The calls of TeachingBiz1 ({@code /teaching/api/...}, session header x-session-token) and the
 * course-message calls of TeachingBiz ({@code /teachingbiz/...}, header token or Auth-Token, the
 * same session). The session comes from User/openTokenInfo, which trades the user's
 * open-platform token (checked with the open platform) for one of this stand-in's tokens.
 *
 * <p>The catalogue (columns, courses, lessons) is built in; courses may be added with
 * addCourse. What users write (study records, notes, comments, problems, answers, replies,
 * messages) is kept per stand-in and answered from. A course a user opened a lesson of is a
 * course they study (a "course" space, a message group); a published message is pushed to the
 * other learners on {@code immu/mooc/code/<user code>} (type t_course_message).
 *
 * <p>Also: course members, teachers (info, following, courses, files, talks), teachers by
 * keyword, and the live-room teaching spaces of the main server (TeachingApi/getList,
 * joinCourse, leaveCourse, getMemberList; session access_token).
 */
public final class TeachingHandlers {

    private static final Map<BackendStub, TeachingHandlers> INSTANCES = new WeakHashMap<>();

    private final BackendStub stub;
    private final StubStore store;
    private final Map<String, JsonObject> courses = new LinkedHashMap<>();   // id -> course (TCourse1 fields, "user" = creator id)
    private final Map<String, JsonArray> catalogs = new LinkedHashMap<>();   // id -> lesson tree (TLesson1 fields)
    private final Map<String, JsonObject> columns = new LinkedHashMap<>();   // key -> {key,name,courses:[ids]}
    private final Map<Integer, Map<String, String>> studies = new LinkedHashMap<>(); // user -> course -> last lesson
    private final Map<Integer, Set<String>> studied = new LinkedHashMap<>();         // user -> lessons studied
    private final List<JsonObject> notes = new ArrayList<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> problems = new ArrayList<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<Integer, Set<Integer>> follows = new LinkedHashMap<>();  // user -> the users they follow
    private final List<JsonObject> talks = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> teacherFiles = new LinkedHashMap<>();
    private final Map<String, JsonObject> liveRooms = new LinkedHashMap<>();      // id -> LiveRoom fields, "members" = user ids
    private final Map<String, Set<Integer>> praises = new LinkedHashMap<>();  // "note:id"/"comment:id" -> users
    private int nextId = 5000;

    private TeachingHandlers(BackendStub stub) {
        this.stub = stub;
        this.store = stub.getStore();
        seed();
    }

    /** The teaching state of a stand-in (for tests and tools driving it). */
    public static synchronized TeachingHandlers of(BackendStub stub) {
        return INSTANCES.get(stub);
    }

    static synchronized void register(BackendStub stub) {
        TeachingHandlers t = new TeachingHandlers(stub);
        INSTANCES.put(stub, t);
        t.registerRoutes();
    }

    // ------------------------------------------------------------------ catalogue

    private void seed() {
        addCourse("101", "Data Structures", 2, "Lists, trees and graphs, with exercises.", "hot");
        addLesson("101", null, dir("1011", "Chapter 1 Basics"));
        addLesson("101", "1011", dir("1012", "Unit 1.1 Arrays"));
        addLesson("101", "1012", file("1013", 1, "Arrays explained", "mp4"));
        addLesson("101", "1012", file("1014", 2, "Lecture slides", "pdf"));
        addLesson("101", "1011", file("1015", 3, "Quiz 1", "xlsx"));
        addLesson("101", "1011", file("1016", 2, "Memory diagram", "png"));
        addLesson("101", "1011", file("1017", 2, "Sample code", "zip"));
        addCourse("102", "Operating Systems", 2, "", "hot");
        addLesson("102", null, file("1021", 2, "Processes", "pdf"));
        addCourse("103", "Computer Networks", 2, "Layers, protocols and sockets.", "new");
        addLesson("103", null, file("1031", 1, "The OSI model", "mp4"));
        addLiveRoom("31", "Algorithms live class", 2);
        addLiveRoom("32", "Networks lab", 2);
        columns.get("hot").addProperty("name", "Popular courses");
        columns.get("new").addProperty("name", "New courses");
    }

    /** Adds a course (creator = a user id of the store) to a recommend column (created on first use). */
    public synchronized JsonObject addCourse(String id, String name, int creatorId, String summary, String columnKey) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("code", "C" + id); // what TeachingBiz's Course/getCourse asks for with the teacher's code
        c.addProperty("student_num", "0");
        c.addProperty("see_num", "0");
        c.addProperty("img_url", "teaching/cover/" + id + ".png"); // under the stand-in's address
        c.addProperty("course_summary", summary);
        c.addProperty("user", creatorId);
        courses.put(id, c);
        catalogs.put(id, new JsonArray());
        JsonObject column = columns.computeIfAbsent(columnKey, k -> {
            JsonObject col = new JsonObject();
            col.addProperty("key", k);
            col.addProperty("name", k);
            col.add("courses", new JsonArray());
            return col;
        });
        column.getAsJsonArray("courses").add(id);
        return c;
    }

    /** Adds a lesson (a dir or a file) under the folder parentId, or at the top with null. */
    public synchronized void addLesson(String courseId, String parentId, JsonObject lesson) {
        JsonArray into = parentId == null ? catalogs.get(courseId) : findLesson(catalogs.get(courseId), parentId).getAsJsonArray("children");
        into.add(lesson);
    }

    public static JsonObject dir(String id, String title) {
        JsonObject l = file(id, 0, title, "");
        l.addProperty("is_dir", true);
        l.add("children", new JsonArray());
        return l;
    }

    /** A file lesson: type 3 with xls/xlsx is a test paper; the title is given without the ext. */
    public static JsonObject file(String id, int type, String title, String ext) {
        JsonObject l = new JsonObject();
        l.addProperty("id", id);
        l.addProperty("type", type);
        l.addProperty("title", title);
        l.addProperty("is_dir", false);
        l.addProperty("ext", ext);
        l.addProperty("key", "lesson" + id);
        return l;
    }

    private static JsonObject findLesson(JsonArray tree, String id) {
        for (JsonElement e : tree) {
            JsonObject l = e.getAsJsonObject();
            if (id.equals(StubStore.str(l, "id"))) return l;
            if (l.has("children")) {
                JsonObject found = findLesson(l.getAsJsonArray("children"), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The courses a user studies (course id -> last lesson id). */
    public synchronized Map<String, String> studiesOf(int userId) {
        return new LinkedHashMap<>(studies.computeIfAbsent(userId, k -> new LinkedHashMap<>()));
    }

    /** Makes a user a learner of a course, as opening one of its lessons does. */
    public synchronized void study(int userId, String courseId, String lessonId) {
        Map<String, String> mine = studies.computeIfAbsent(userId, k -> new LinkedHashMap<>());
        if (!mine.containsKey(courseId)) {
            JsonObject c = courses.get(courseId);
            c.addProperty("student_num", String.valueOf(Integer.parseInt(StubStore.str(c, "student_num")) + 1));
        }
        mine.put(courseId, lessonId);
        if (lessonId != null) studied.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(lessonId);
    }

    public synchronized List<JsonObject> notes() {
        return new ArrayList<>(notes);
    }

    public synchronized List<JsonObject> comments() {
        return new ArrayList<>(comments);
    }

    public synchronized List<JsonObject> problems() {
        return new ArrayList<>(problems);
    }

    public synchronized List<JsonObject> messages() {
        return new ArrayList<>(messages);
    }

    // ------------------------------------------------------------------ views

    private JsonObject tuser1(int userId) {
        JsonObject u = store.user(userId);
        JsonObject v = new JsonObject();
        v.addProperty("id", userId);
        v.addProperty("name", u == null ? "" : StubStore.str(u, "truename"));
        v.addProperty("face", u == null ? "" : StubStore.str(u, "face"));
        v.addProperty("people_note", u == null ? "" : StubStore.str(u, "mood"));
        return v;
    }

    private JsonObject courseView(JsonObject c, int userId) {
        JsonObject v = c.deepCopy();
        v.addProperty("img_url", stub.getBaseUrl() + StubStore.str(c, "img_url"));
        v.add("user", tuser1(c.get("user").getAsInt()));
        Map<String, String> mine = studies.getOrDefault(userId, Collections.emptyMap());
        String id = StubStore.str(c, "id");
        v.addProperty("is_study", mine.containsKey(id) ? 1 : 0);
        String last = mine.get(id);
        v.addProperty("last_study_id", last);
        JsonObject lesson = last == null ? null : findLesson(catalogs.get(id), last);
        v.addProperty("last_study", lesson == null ? null : StubStore.str(lesson, "title"));
        return v;
    }

    private JsonArray catalogView(JsonArray tree, int userId) {
        JsonArray out = new JsonArray();
        Set<String> done = studied.getOrDefault(userId, Collections.emptySet());
        for (JsonElement e : tree) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.remove("key");
            l.addProperty("study_status", done.contains(StubStore.str(l, "id")) ? 1 : 0);
            if (l.has("children")) l.add("children", catalogView(l.getAsJsonArray("children"), userId));
            out.add(l);
        }
        return out;
    }

    private JsonObject course(StubRequest req, String param) throws StubError {
        JsonObject c = courses.get(req.param(param));
        if (c == null) throw StubError.biz(StubError.CODE_FAILURE, "no such course: " + req.param(param));
        return c;
    }

    private static JsonObject byId(List<JsonObject> list, String id) throws StubError {
        for (JsonObject o : list) if (o.get("id").getAsString().equals(id)) return o;
        throw StubError.biz(StubError.CODE_FAILURE, "no such item: " + id);
    }

    private static JsonArray page(List<JsonObject> list, StubRequest req) {
        int limit = req.intParam("limit", req.intParam("pageSize", 10));
        int from = Math.max(0, (req.intParam("page", 1) - 1) * limit);
        JsonArray out = new JsonArray();
        for (int i = from; i < Math.min(list.size(), from + limit); i++) out.add(list.get(i));
        return out;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private JsonObject praised(String kind, JsonObject item, int userId) {
        JsonObject v = item.deepCopy();
        Set<Integer> who = praises.getOrDefault(kind + ":" + StubStore.str(item, "id"), Collections.emptySet());
        v.addProperty("praise", String.valueOf(who.size()));
        v.addProperty("is_praise", who.contains(userId) ? 1 : 0);
        return v;
    }

    private JsonObject togglePraise(String kind, JsonObject item, int userId) {
        Set<Integer> who = praises.computeIfAbsent(kind + ":" + StubStore.str(item, "id"), k -> new LinkedHashSet<>());
        if (!who.remove(userId)) who.add(userId);
        return praised(kind, item, userId);
    }

    // ------------------------------------------------------------------ routes

    private interface UserHandler {
        Object handle(StubRequest req, int userId) throws Exception;
    }

    /** A call on the teaching root (api/PATH) for a signed-in user. */
    private void a(String path, UserHandler h) {
        stub.route(BackendStub.Root.TEACHING, "api/" + path, req -> {
            int userId = store.session(req.header("x-session-token")).userId;
            synchronized (this) {
                return h.handle(req, userId);
            }
        });
    }

    /** A call on the teaching biz root for a signed-in user. */
    private void b(String path, UserHandler h) {
        stub.route(BackendStub.Root.TEACHING_BIZ, path, req -> {
            String token = req.header("Auth-Token") != null ? req.header("Auth-Token") : req.header("token");
            int userId = store.session(token).userId;
            synchronized (this) {
                return h.handle(req, userId);
            }
        });
    }

    /** A course cover: one solid grey pixel. */
    private static final byte[] COVER = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    private void registerRoutes() {
        stub.route(BackendStub.Root.TEACHING, "cover/*", req -> new StubReply(200, "image/png", COVER));
        // TeachingFragment (and the timetable) -> TeachingBiz1.login: the open-platform token for a teaching session.
        stub.route(BackendStub.Root.TEACHING, "api/User/openTokenInfo", req -> {
            JsonObject opInfo = SignInHandlers.checkOpToken(store.getOpServerHost(), req.required("token"));
            JsonObject user = store.userByLogin(StubStore.str(opInfo, "username"));
            if (user == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no account for " + StubStore.str(opInfo, "username"));
            int userId = user.get("id").getAsInt();
            JsonObject r = new JsonObject();
            r.addProperty("token", store.issueToken(userId, "teaching", null).token);
            r.add("user", tuser1(userId));
            return r;
        });

        // The spaces, one a studied course.
        a("user/studydCourse", (req, uid) -> {
            JsonArray list = new JsonArray();
            int sort = 1;
            for (String id : studiesOf(uid).keySet()) {
                JsonObject s = new JsonObject();
                s.addProperty("id", id);
                s.addProperty("name", StubStore.str(courses.get(id), "name"));
                s.addProperty("type", "course");
                s.addProperty("locked", 0);
                s.addProperty("sort", sort++);
                s.addProperty("display", 1);
                list.add(s);
            }
            return list;
        });

        // The recommend columns.
        a("course/indexCourse", (req, uid) -> {
            JsonArray list = new JsonArray();
            for (JsonObject col : columns.values()) {
                JsonObject v = new JsonObject();
                v.addProperty("key", StubStore.str(col, "key"));
                v.addProperty("name", StubStore.str(col, "name"));
                JsonArray cs = new JsonArray();
                for (JsonElement id : col.getAsJsonArray("courses")) cs.add(courseView(courses.get(id.getAsString()), uid));
                v.add("course", cs);
                list.add(v);
            }
            return list;
        });

        // A column's courses (key = the column key) or a search (key = the sort field), newest first.
        a("course/list", (req, uid) -> {
            String search = req.param("search", "");
            JsonObject col = columns.get(req.param("key", ""));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject c : courses.values()) {
                boolean inColumn = col == null || col.getAsJsonArray("courses").contains(c.get("id"));
                if (inColumn && StubStore.str(c, "name").toLowerCase().contains(search.toLowerCase())) found.add(courseView(c, uid));
            }
            if (col == null) {
                String key = req.param("key", "");
                String field = key.replaceAll("([A-Z])", "_$1").toLowerCase();
                found.sort((x, y) -> x.has(field) && y.has(field) ? compare(x.get(field), y.get(field)) : 0);
            }
            if (!"asc".equals(req.param("order"))) Collections.reverse(found);
            JsonObject r = new JsonObject();
            r.add("course_list", page(found, req));
            return r;
        });

        // The course and its catalogue.
        a("course/getCourseInfo", (req, uid) -> {
            JsonObject c = course(req, "courseId");
            c.addProperty("see_num", String.valueOf(Integer.parseInt(StubStore.str(c, "see_num")) + 1));
            return courseView(c, uid);
        });
        a("course/catalog", (req, uid) -> catalogView(catalogs.get(StubStore.str(course(req, "courseId"), "id")), uid));

        // A lesson's file key, and the study time (which makes the user a learner).
        a("course/getFile", (req, uid) -> {
            JsonObject l = findLesson(catalogs.get(StubStore.str(course(req, "courseId"), "id")), req.param("mappingId", ""));
            if (l == null) throw StubError.biz(StubError.CODE_FAILURE, "no such lesson: " + req.param("mappingId"));
            return l.deepCopy();
        });
        a("course/upTime", (req, uid) -> {
            String courseId = StubStore.str(course(req, "courseId"), "id");
            if (findLesson(catalogs.get(courseId), req.param("mappingId", "")) == null) {
                throw StubError.biz(StubError.CODE_FAILURE, "no such lesson: " + req.param("mappingId"));
            }
            study(uid, courseId, req.param("mappingId"));
            return null;
        });

        // Notes (a user's own; of a lesson when mappingId is sent).
        a("course/noteWorkList", (req, uid) -> {
            String courseId = StubStore.str(course(req, "courseId"), "id");
            List<JsonObject> found = new ArrayList<>();
            for (int i = notes.size() - 1; i >= 0; i--) {
                JsonObject n = notes.get(i);
                if (!courseId.equals(StubStore.str(n, "course_id"))) continue;
                if (req.param("mappingId") != null && !req.param("mappingId").equals(StubStore.str(n, "mapping_id"))) continue;
                if ("1".equals(req.param("isMy")) && n.getAsJsonObject("user").get("id").getAsInt() != uid) continue;
                found.add(praised("note", n, uid));
            }
            return page(found, req);
        });
        a("course/getNoteWork", (req, uid) -> {
            JsonObject c = course(req, "courseId");
            JsonObject n = new JsonObject();
            n.addProperty("id", newId());
            n.addProperty("course_id", StubStore.str(c, "id"));
            n.addProperty("mapping_id", req.param("mappingId"));
            JsonObject lesson = req.param("mappingId") == null ? null : findLesson(catalogs.get(StubStore.str(c, "id")), req.param("mappingId"));
            n.addProperty("mapping_name", lesson == null ? null : StubStore.str(lesson, "title"));
            n.addProperty("note_text", req.required("noteText"));
            n.add("user", tuser1(uid));
            n.addProperty("time", now());
            notes.add(n);
            return praised("note", n, uid);
        });
        a("course/upNoteWork", (req, uid) -> {
            JsonObject n = byId(notes, req.required("id"));
            if (n.getAsJsonObject("user").get("id").getAsInt() != uid) throw StubError.biz(StubError.CODE_FAILURE, "not your note");
            n.addProperty("note_text", req.required("noteText"));
            return praised("note", n, uid);
        });
        a("course/noteWorkPraise", (req, uid) -> togglePraise("note", byId(notes, req.required("noteId")), uid));
        a("course/delNoteWork", (req, uid) -> {
            notes.remove(byId(notes, req.required("id")));
            return null;
        });

        // Comments.
        a("course/showComment", (req, uid) -> {
            String courseId = StubStore.str(course(req, "courseId"), "id");
            List<JsonObject> found = new ArrayList<>();
            for (int i = comments.size() - 1; i >= 0; i--) {
                if (courseId.equals(StubStore.str(comments.get(i), "course_id"))) found.add(praised("comment", comments.get(i), uid));
            }
            return page(found, req);
        });
        a("course/addCourseComment", (req, uid) -> {
            JsonObject c = course(req, "courseId");
            JsonObject m = new JsonObject();
            m.addProperty("id", newId());
            m.addProperty("course_id", StubStore.str(c, "id"));
            m.add("user", tuser1(uid));
            m.addProperty("add_time", now());
            m.addProperty("comment", req.required("comment"));
            JsonObject lesson = req.param("mappingId") == null ? null : findLesson(catalogs.get(StubStore.str(c, "id")), req.param("mappingId"));
            m.addProperty("mapping_name", lesson == null ? null : StubStore.str(lesson, "title"));
            comments.add(m);
            return praised("comment", m, uid);
        });
        a("course/commitPraise", (req, uid) -> togglePraise("comment", byId(comments, req.required("comment_id")), uid));
        a("course/delCourseComment", (req, uid) -> {
            comments.remove(byId(comments, req.required("id")));
            return null;
        });

        // Problems, answers, replies.
        a("course/problemList", (req, uid) -> {
            String courseId = StubStore.str(course(req, "courseId"), "id");
            List<JsonObject> found = new ArrayList<>();
            for (int i = problems.size() - 1; i >= 0; i--) {
                JsonObject p = problems.get(i);
                if (!courseId.equals(StubStore.str(p, "course_id"))) continue;
                JsonObject v = p.deepCopy();
                v.remove("answers");
                v.addProperty("answer_count", String.valueOf(p.getAsJsonArray("answers").size()));
                found.add(v);
            }
            return page(found, req);
        });
        a("course/addProblem", (req, uid) -> {
            JsonObject p = new JsonObject();
            p.addProperty("id", newId());
            p.addProperty("course_id", StubStore.str(course(req, "courseId"), "id"));
            p.add("user", tuser1(uid));
            p.addProperty("add_time", now());
            p.addProperty("title", req.required("title"));
            p.addProperty("problem_text", req.param("problemText", ""));
            p.addProperty("answer_count", "0");
            p.add("answers", new JsonArray());
            problems.add(p);
            return p;
        });
        a("course/problemDetailed", (req, uid) -> {
            JsonObject p = byId(problems, req.required("problemId")).deepCopy();
            p.addProperty("answer_count", String.valueOf(p.getAsJsonArray("answers").size()));
            return p;
        });
        a("course/addAnswer", (req, uid) -> {
            JsonObject p = byId(problems, req.required("problemId"));
            JsonObject an = new JsonObject();
            an.addProperty("id", newId());
            an.add("answer_user", tuser1(uid));
            an.addProperty("add_time", now());
            an.addProperty("answer_text", req.required("answerText"));
            an.add("replies", new JsonArray());
            p.getAsJsonArray("answers").add(an);
            return an;
        });
        a("course/addReply", (req, uid) -> {
            JsonObject an = answer(req.required("answerId"));
            JsonObject r = new JsonObject();
            r.addProperty("id", newId());
            r.addProperty("user_id", Integer.parseInt(req.required("toUid")));
            r.add("reply_user", tuser1(uid));
            r.addProperty("reply_text", req.required("replyText"));
            r.addProperty("add_time", now());
            an.getAsJsonArray("replies").add(r);
            return r;
        });
        a("course/delQuestion", (req, uid) -> {
            problems.remove(byId(problems, req.required("id")));
            return null;
        });
        a("course/delAnswer", (req, uid) -> {
            String id = req.required("id");
            for (JsonObject p : problems) {
                JsonArray answers = p.getAsJsonArray("answers");
                for (int i = 0; i < answers.size(); i++) {
                    if (id.equals(StubStore.str(answers.get(i).getAsJsonObject(), "id"))) {
                        answers.remove(i);
                        return null;
                    }
                }
            }
            throw StubError.biz(StubError.CODE_FAILURE, "no such answer: " + id);
        });
        a("course/delAnswerReply", (req, uid) -> {
            String id = req.required("id");
            for (JsonObject p : problems) {
                for (JsonElement an : p.getAsJsonArray("answers")) {
                    JsonArray replies = an.getAsJsonObject().getAsJsonArray("replies");
                    for (int i = 0; i < replies.size(); i++) {
                        if (id.equals(StubStore.str(replies.get(i).getAsJsonObject(), "id"))) {
                            replies.remove(i);
                            return null;
                        }
                    }
                }
            }
            throw StubError.biz(StubError.CODE_FAILURE, "no such reply: " + id);
        });

        // The message groups (the studied courses), publishing, and a course's lessons for the cards.
        b("mapi_v2/User/getCourse", (req, uid) -> {
            JsonArray list = new JsonArray();
            for (String id : studiesOf(uid).keySet()) list.add(tcourse(id));
            return list;
        });
        b("push/index.php", (req, uid) -> {
            if (!"/Api/Message/create".equalsIgnoreCase(req.param("s", ""))) {
                throw StubError.biz(StubError.CODE_FAILURE, "unknown action: " + req.param("s"));
            }
            return publish(uid, req.required("courseId"), req.required("content"));
        });
        registerTeacherRoutes();
        registerLiveRoomRoutes();
        b("mapi_v2/Lesson/getCourseLessons", (req, uid) -> {
            JsonObject c = course(req, "courseId");
            String courseId = StubStore.str(c, "id");
            JsonArray lessons = new JsonArray();
            JsonObject statuses = new JsonObject();
            Set<String> done = studied.getOrDefault(uid, Collections.emptySet());
            int number = 1;
            for (JsonObject l : files(catalogs.get(courseId), new ArrayList<>())) {
                JsonObject v = new JsonObject();
                v.addProperty("id", Long.parseLong(StubStore.str(l, "id")));
                v.addProperty("courseId", Long.parseLong(courseId));
                v.addProperty("itemType", "lesson");
                v.addProperty("number", number++);
                v.addProperty("title", StubStore.str(l, "title"));
                v.addProperty("type", lessonType(l));
                v.addProperty("mediaUri", stub.getBaseUrl() + "clouddisk/download?sk=" + StubStore.str(l, "key"));
                lessons.add(v);
                if (done.contains(StubStore.str(l, "id"))) statuses.addProperty(StubStore.str(l, "id"), "finished");
            }
            JsonObject r = new JsonObject();
            r.add("lessons", lessons);
            r.add("learnStatuses", statuses);
            return r;
        });
        registerLessonFiles();
        registerTalkPages();
        registerDiscoveryRoutes();
        registerCourseDetail();
    }

    private void registerTeacherRoutes() {
        // A course's members (its learners).
        b("api/courses/{id}/members", (req, uid) -> {
            String courseId = req.pathParam("id");
            if (!courses.containsKey(courseId)) throw StubError.biz(StubError.CODE_FAILURE, "no such course: " + courseId);
            List<JsonObject> members = new ArrayList<>();
            for (Map.Entry<Integer, Map<String, String>> e : studies.entrySet()) {
                if (!e.getValue().containsKey(courseId)) continue;
                JsonObject m = new JsonObject();
                m.add("user", tuser(e.getKey()));
                members.add(m);
            }
            return page(members, req);
        });

        // A teacher, whether one follows them, their courses, files and talks; following.
        // Teachers (by keyword; categoryId/sort are not kept here), most followed first.
        b("mapi_v2/User/getTeachers", (req, uid) -> {
            List<JsonObject> found = new ArrayList<>();
            for (int id : store.userIds()) {
                JsonObject u = store.user(id);
                if (!"teacher".equalsIgnoreCase(StubStore.str(u, "type"))) continue;
                if (StubStore.str(u, "truename").toLowerCase().contains(req.param("keyword", "").toLowerCase())) found.add(teacher(id, uid));
            }
            found.sort((x, y) -> y.get("follower").getAsInt() - x.get("follower").getAsInt());
            return page(found, req);
        });
        b("mapi_v2/User/getUserInfo", (req, uid) -> teacher(req.intParam("userId", 0), uid));
        b("mapi_v2/User/getUserInfoByCode", (req, uid) -> {
            JsonObject u = store.userByCode(req.param("userCode", ""));
            if (u == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no such user: " + req.param("userCode"));
            return teacher(u.get("id").getAsInt(), uid);
        });
        b("mapi_v2/User/searchUserIsFollowed", (req, uid) -> new com.google.gson.JsonPrimitive(
                follows.getOrDefault(req.intParam("userId", uid), Collections.emptySet()).contains(req.intParam("toId", 0)) ? 1 : 0));
        b("mapi_v2/User/follow", (req, uid) -> {
            teacher(req.intParam("toId", 0), uid);
            follows.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(req.intParam("toId", 0));
            return null;
        });
        b("mapi_v2/User/unfollow", (req, uid) -> {
            follows.computeIfAbsent(uid, k -> new LinkedHashSet<>()).remove(req.intParam("toId", 0));
            return null;
        });
        b("mapi_v2/Course/getUserTeachCourse", (req, uid) -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : courses.values()) {
                if (c.get("user").getAsInt() == req.intParam("userId", 0)) list.add(tcourse(StubStore.str(c, "id")));
            }
            return list;
        });
        b("mapi_v2/User/getTeacherFiles", (req, uid) -> page(teacherFiles.getOrDefault(req.intParam("userId", 0), Collections.emptyList()), req));
        b("api/teacher/{id}/threads", (req, uid) -> {
            List<JsonObject> found = new ArrayList<>();
            for (int i = talks.size() - 1; i >= 0; i--) {
                if (talks.get(i).get("teacherId").getAsString().equals(req.pathParam("id"))) found.add(talks.get(i));
            }
            return page(found, req);
        });
        b("api/courses/{id}/threads", (req, uid) -> {
            List<JsonObject> found = new ArrayList<>();
            for (int i = talks.size() - 1; i >= 0; i--) {
                if (req.pathParam("id").equals(StubStore.str(talks.get(i), "courseId"))) found.add(talks.get(i));
            }
            return page(found, req);
        });
        // A talk or question to a teacher, or a course discussion.
        b("api/chaos_threads", (req, uid) -> {
            JsonObject t = new JsonObject();
            t.addProperty("id", Long.parseLong(newId()));
            boolean toTeacher = "teacher".equals(req.param("threadType"));
            t.addProperty("teacherId", toTeacher ? Long.parseLong(req.required("teacherId")) : 0);
            if (!toTeacher) t.addProperty("courseId", req.required("courseId"));
            t.addProperty("title", req.required("title"));
            t.addProperty("content", req.required("content"));
            t.addProperty("type", req.param("type"));
            t.addProperty("userId", uid);
            talks.add(t);
            return t;
        });
    }

    /** A live-room teaching space created by a user (TeachingApi on the main server). */
    public synchronized JsonObject addLiveRoom(String id, String name, int creatorId) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("name", name);
        r.addProperty("search_key", name.toLowerCase());
        r.addProperty("is_course", 1);
        r.addProperty("cover", "");
        r.addProperty("video_num", 0);
        r.addProperty("courseware_num", 0);
        r.addProperty("creator", creatorId);
        r.add("members", new JsonArray());
        liveRooms.put(id, r);
        return r;
    }

    /** The ids of a live room's members. */
    public synchronized List<Integer> liveRoomMembers(String id) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : liveRooms.get(id).getAsJsonArray("members")) ids.add(e.getAsInt());
        return ids;
    }

    private JsonObject liveRoomView(JsonObject r, int uid) {
        JsonObject v = r.deepCopy();
        JsonArray members = v.remove("members").getAsJsonArray();
        v.addProperty("member_num", members.size());
        v.addProperty("current_join_state", members.contains(new com.google.gson.JsonPrimitive(uid)) ? 1 : 0);
        v.add("creator", store.userView(r.get("creator").getAsInt()));
        return v;
    }

    /** A live-room call (main root, TeachingApi/METHOD) for the session of access_token. */
    private void live(String method, UserHandler h) {
        stub.api("TeachingApi", method, req -> {
            int userId = store.session(req.param("access_token")).userId;
            synchronized (this) {
                return h.handle(req, userId);
            }
        });
    }

    private JsonObject liveRoom(StubRequest req) throws StubError {
        JsonObject r = liveRooms.get(req.param("id", ""));
        if (r == null) throw StubError.biz(StubError.CODE_FAILURE, "no such live room: " + req.param("id"));
        return r;
    }

    private void registerLiveRoomRoutes() {
        live("getList", (req, uid) -> {
            JsonArray list = new JsonArray();
            for (JsonObject r : liveRooms.values()) {
                if (StubStore.str(r, "search_key").contains(req.param("key", "").toLowerCase())) list.add(liveRoomView(r, uid));
            }
            return list;
        });
        live("joinCourse", (req, uid) -> {
            JsonArray members = liveRoom(req).getAsJsonArray("members");
            if (!members.contains(new com.google.gson.JsonPrimitive(uid))) members.add(uid);
            return new com.google.gson.JsonPrimitive(1);
        });
        live("leaveCourse", (req, uid) -> {
            JsonArray members = liveRoom(req).getAsJsonArray("members");
            boolean was = members.remove(new com.google.gson.JsonPrimitive(uid));
            return new com.google.gson.JsonPrimitive(was ? 1 : 0);
        });
        live("getMemberList", (req, uid) -> {
            List<JsonObject> users = new ArrayList<>();
            for (JsonElement e : liveRoom(req).getAsJsonArray("members")) users.add(store.userView(e.getAsInt()));
            int count = req.intParam("count", 20);
            int from = Math.max(0, (req.intParam("page", 1) - 1) * count);
            JsonArray out = new JsonArray();
            for (int i = from; i < Math.min(users.size(), from + count); i++) out.add(users.get(i));
            return out;
        });
    }

    /** A file a teacher shares (TFile: id, type, filename, mediaUri, ext), listed on their material tab. */
    public synchronized JsonObject addTeacherFile(int teacherId, String filename, String ext) {
        JsonObject f = new JsonObject();
        f.addProperty("id", Long.parseLong(newId()));
        f.addProperty("type", "document");
        f.addProperty("filename", filename);
        f.addProperty("ext", ext);
        f.addProperty("mediaUri", stub.getBaseUrl() + "clouddisk/download?sk=file" + f.get("id").getAsString());
        teacherFiles.computeIfAbsent(teacherId, k -> new ArrayList<>()).add(f);
        return f;
    }

    public synchronized List<JsonObject> talks() {
        return new ArrayList<>(talks);
    }

    private JsonObject teacher(int userId, int viewer) throws StubError {
        JsonObject u = store.user(userId);
        if (u == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no such user: " + userId);
        JsonObject v = tuser(userId);
        v.addProperty("type", StubStore.str(u, "type").toLowerCase());
        v.addProperty("about", StubStore.str(u, "mood"));
        v.addProperty("college", StubStore.str(u, "college"));
        int followers = 0;
        for (Set<Integer> f : follows.values()) if (f.contains(userId)) followers++;
        v.addProperty("follower", followers);
        int n = 0;
        for (JsonObject c : courses.values()) if (c.get("user").getAsInt() == userId) n++;
        v.addProperty("courseNum", n);
        v.addProperty("followed", follows.getOrDefault(viewer, Collections.emptySet()).contains(userId) ? 1 : 0);
        return v;
    }

    /**
     * Keeps a course message from a user and pushes it to the course's other learners (what
     * Message/create does; also for a teacher publishing from elsewhere).
     */
    public synchronized JsonObject publish(int uid, String courseId, String content) throws StubError {
        return publish(uid, courseId, content, null);
    }

    /**
     * A message with a common card (typeData "common_card": position, title, isNative,
     * nativeTarget, relevancy), as a teacher's notice of a lesson or a page.
     */
    public synchronized JsonObject publish(int uid, String courseId, String content, JsonObject card) throws StubError {
        if (!courses.containsKey(courseId)) throw StubError.biz(StubError.CODE_FAILURE, "no such course: " + courseId);
        JsonObject m = new JsonObject();
        m.addProperty("courseId", Long.parseLong(courseId));
        m.addProperty("messageId", newId());
        m.addProperty("content", content);
        m.addProperty("timestamp", System.currentTimeMillis());
        m.addProperty("type", 1);
        m.add("sender", tuser(uid));
        JsonArray typeData = new JsonArray();
        if (card != null) {
            JsonObject t = new JsonObject();
            t.addProperty("type", "common_card");
            t.add("value", card);
            typeData.add(t);
        }
        m.add("typeData", typeData);
        messages.add(m);
        for (Map.Entry<Integer, Map<String, String>> e : studies.entrySet()) {
            JsonObject learner = store.user(e.getKey());
            if (e.getKey() != uid && e.getValue().containsKey(courseId) && learner != null) {
                stub.push("immu/mooc/code/" + StubStore.str(learner, "code"), "t_course_message", m.deepCopy());
            }
        }
        return m;
    }

    private JsonObject answer(String id) throws StubError {
        for (JsonObject p : problems) {
            for (JsonElement an : p.getAsJsonArray("answers")) {
                if (id.equals(StubStore.str(an.getAsJsonObject(), "id"))) return an.getAsJsonObject();
            }
        }
        throw StubError.biz(StubError.CODE_FAILURE, "no such answer: " + id);
    }

    private static List<JsonObject> files(JsonArray tree, List<JsonObject> into) {
        for (JsonElement e : tree) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("is_dir").getAsBoolean()) files(l.getAsJsonArray("children"), into);
            else into.add(l);
        }
        return into;
    }

    private JsonObject tuser(int userId) {
        JsonObject u = store.user(userId);
        JsonObject v = new JsonObject();
        v.addProperty("id", userId);
        v.addProperty("name", u == null ? "" : StubStore.str(u, "truename"));
        v.addProperty("code", u == null ? "" : StubStore.str(u, "code"));
        v.addProperty("mediumAvatar", u == null ? "" : StubStore.str(u, "face"));
        v.addProperty("largeAvatar", u == null ? "" : StubStore.str(u, "face"));
        return v;
    }

    private JsonObject tcourse(String id) {
        JsonObject c = courses.get(id);
        JsonObject v = new JsonObject();
        v.addProperty("id", Long.parseLong(id));
        v.addProperty("title", StubStore.str(c, "name"));
        v.addProperty("smallPicture", stub.getBaseUrl() + StubStore.str(c, "img_url"));
        return v;
    }

    private static int compare(JsonElement x, JsonElement y) {
        try {
            return Double.compare(x.getAsDouble(), y.getAsDouble());
        } catch (RuntimeException e) {
            return x.getAsString().compareTo(y.getAsString());
        }
    }

    /** A lesson's file under the cloud disk's download host (sk = the lesson's key): a png is a picture, any other
     *  file holds its title; other keys go on to the cloud disk's own download handler. */
    private void registerLessonFiles() {
        BackendStub.Handler disk = stub.handler(BackendStub.Root.CLOUD_DISK, "download");
        stub.route(BackendStub.Root.CLOUD_DISK, "download", req -> {
            JsonObject lesson = null;
            synchronized (this) {
                for (JsonArray tree : catalogs.values()) {
                    for (JsonObject l : files(tree, new ArrayList<>())) {
                        if (StubStore.str(l, "key").equals(req.param("sk", ""))) lesson = l;
                    }
                }
            }
            if (lesson == null) return disk.handle(req);
            if ("png".equals(StubStore.str(lesson, "ext"))) return new StubReply(200, "image/png", COVER);
            return new StubReply(200, "application/octet-stream", StubStore.str(lesson, "title").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
    }

    /** The page a talk row opens in the web view ({TBB}/teacher/ID/thread3/TALK/user/UID): the talk's title and text. */
    private void registerTalkPages() {
        stub.route(BackendStub.Root.TEACHING_BIZ, "teacher/{id}/thread3/{talk}/user/{uid}", req -> {
            JsonObject talk;
            synchronized (this) {
                talk = byId(talks, req.pathParam("talk"));
            }
            String html = "<html><body><h3>" + escape(StubStore.str(talk, "title")) + "</h3><p>"
                    + escape(StubStore.str(talk, "content")) + "</p></body></html>";
            return new StubReply(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The older recommend page (TeachingBiz): the banners (the covers of the first column's
     * courses, each opening its course), the columns (TColumn: each course column, categoryId = its
     * place, orderType = its key, then one column of teachers), a course column's courses (TCourse)
     * and the promoted teachers (TUser, most followed first), each up to showCount.
     */
    private void registerDiscoveryRoutes() {
        b("mapi_v2/School/getSchoolBanner", (req, uid) -> {
            JsonArray list = new JsonArray();
            for (JsonElement id : columns.values().iterator().next().getAsJsonArray("courses")) {
                JsonObject banner = new JsonObject();
                banner.addProperty("url", stub.getBaseUrl() + StubStore.str(courses.get(id.getAsString()), "img_url"));
                banner.addProperty("action", "course");
                banner.addProperty("params", id.getAsString());
                list.add(banner);
            }
            return list;
        });
        b("api/discovery_columns", (req, uid) -> {
            JsonArray list = new JsonArray();
            int seq = 1;
            for (JsonObject col : columns.values()) {
                list.add(discoveryColumn(seq, StubStore.str(col, "name"), "course", seq, StubStore.str(col, "key")));
                seq++;
            }
            list.add(discoveryColumn(seq, "Popular teachers", "teacher", 0, "follower"));
            return list;
        });
        b("api/courses/discovery/columns", (req, uid) -> {
            List<JsonObject> cols = new ArrayList<>(columns.values());
            int categoryId = req.intParam("categoryId", 0);
            if (categoryId < 1 || categoryId > cols.size()) throw StubError.biz(StubError.CODE_FAILURE, "no such column: " + categoryId);
            JsonArray list = new JsonArray();
            for (JsonElement id : cols.get(categoryId - 1).getAsJsonArray("courses")) {
                if (list.size() < req.intParam("showCount", 10)) list.add(tcourse(id.getAsString()));
            }
            return list;
        });
        b("mapi_v2/User/getPromotedTeacher", (req, uid) -> {
            List<JsonObject> found = new ArrayList<>();
            for (int id : store.userIds()) {
                if ("teacher".equalsIgnoreCase(StubStore.str(store.user(id), "type"))) found.add(teacher(id, uid));
            }
            found.sort((x, y) -> y.get("follower").getAsInt() - x.get("follower").getAsInt());
            JsonArray list = new JsonArray();
            for (JsonObject t : found.subList(0, Math.min(found.size(), req.intParam("showCount", 10)))) list.add(t);
            return list;
        });
    }

    private static JsonObject discoveryColumn(int id, String title, String type, int categoryId, String orderType) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("title", title);
        c.addProperty("type", type);
        c.addProperty("categoryId", categoryId);
        c.addProperty("orderType", orderType);
        c.addProperty("showCount", 4);
        c.addProperty("seq", id);
        return c;
    }

    /** A lesson's TeachingBiz type (TLesson's LESSON_TYPE_*) from its file; a type 3 xls/xlsx is a test paper, other files keep their extension. */
    private static String lessonType(JsonObject l) {
        String ext = StubStore.str(l, "ext");
        switch (ext) {
            case "mp4": return "video";
            case "mp3": return "audio";
            case "txt": return "text";
            case "doc": case "docx": return "document";
            case "ppt": case "pptx": return "ppt";
            case "xls": case "xlsx": return l.get("type").getAsInt() == 3 ? "testpaper" : ext;
            default: return ext; // pdf is "pdf"
        }
    }

    /**
     * The course detail (TeachingBiz.getCourseDetail, sent without a token): the course of the code courseCode
     * as the user of userCode has it, TCourseResult {member, course, userFavorited}; member only when that user studies
     * the course; favourites are not kept here.
     */
    private void registerCourseDetail() {
        stub.route(BackendStub.Root.TEACHING_BIZ, "mapi_v2/Course/getCourse", req -> {
            JsonObject u = store.userByCode(req.param("userCode", ""));
            if (u == null) throw StubError.biz(StubError.CODE_USER_NOT_EXIST, "no such user: " + req.param("userCode"));
            synchronized (this) {
                for (JsonObject c : courses.values()) {
                    if (!req.param("courseCode", "").equals(StubStore.str(c, "code"))) continue;
                    String id = StubStore.str(c, "id");
                    JsonObject r = new JsonObject();
                    if (studies.getOrDefault(u.get("id").getAsInt(), Collections.emptyMap()).containsKey(id)) {
                        JsonObject member = new JsonObject();
                        member.add("user", tuser(u.get("id").getAsInt()));
                        r.add("member", member);
                    }
                    r.add("course", tcourse(id));
                    r.addProperty("userFavorited", false);
                    return r;
                }
            }
            throw StubError.biz(StubError.CODE_FAILURE, "no such course: " + req.param("courseCode"));
        });
    }
}
