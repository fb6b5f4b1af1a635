/*
 * Wraps the teaching server's HTTP API as static calls. Each public method builds either a GET URL
 * with query pairs or a POST to an api/module/action path, sends it through the private get or
 * post helpers, and maps the returned JSON to model objects with Gson. The helpers check that a
 * network is available, add the stored session token as the "x-session-token" header, log the
 * exchange, and hand the body to parseResponse only for status 200, 404 or 401. parseResponse
 * unwraps the server envelope, returning "result" on the success code and throwing BizFailure
 * otherwise. Timeouts become OperationTimeOutException and other I/O failures become ZYException.
 */
package com.talnetec.ixvaren.ui.teaching.biz;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.teaching.model.LoginResult;
import com.talnetec.ixvaren.ui.teaching.model.SearchTeachingResult;
import com.talnetec.ixvaren.ui.teaching.model.TAnswer;
import com.talnetec.ixvaren.ui.teaching.model.TColumn1;
import com.talnetec.ixvaren.ui.teaching.model.TComment;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import com.talnetec.ixvaren.ui.teaching.model.TNote;
import com.talnetec.ixvaren.ui.teaching.model.TProblem;
import com.talnetec.ixvaren.ui.teaching.model.TReply;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

public class TeachingBiz1 {
    /**
     * Used as the module path segment for POST calls, and set as the type of every studied-course
     * entry.
     */
    public final static String MODULE_COURSE = "course";
    public final static String MODULE_USER = "user";
    /**
     * Field names of the server's JSON envelope, read only by parseResponse.
     */
    private final static String RESPONSE_CODE = "code";
    private final static String RESPONSE_MESSAGE = "message";
    private final static String RESPONSE_ERROR = "error";
    private final static String RESPONSE_RESULT = "result";

    public static LoginResult login() throws BizFailure, ZYException {
        // The cached access token is sent as the "token" query value; if it is null, buildGetUrl
        // drops the pair, leaving the bare URL.
        JsonElement bodyJson = get(buildGetUrl("User/openTokenInfo", "token", OPCacheUtil.getAuthInfo().getAccessToken()));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, LoginResult.class);
    }

    /**
     * The list always starts with the fixed "recommend" entry with id "0", followed by the user's
     * courses. Each course is forced to type "course" and display 1. An empty "result" leaves
     * only the "recommend" entry.
     */
    public static List<TSpace1> studydCourse() throws BizFailure, ZYException {
        JsonElement bodyJson = post(true, MODULE_USER, "studydCourse");
        Gson gson = new GsonBuilder().create();
        List<TSpace1> tSpaceList = new ArrayList<>();
        tSpaceList.add(new TSpace1("0", "推荐", "recommend", 1));
        // Gson returns null when "result" is JSON null or absent, which the null check below turns
        // into an empty list.
        List<TSpace1> myList = gson.fromJson(bodyJson, new TypeToken<List<TSpace1>>() {
        }.getType());
        if (myList == null) {
            myList = new ArrayList<>();
        }
        for (TSpace1 tSpace : myList) {
            tSpace.setType(MODULE_COURSE);
            tSpace.setDisplay(1);
        }
        tSpaceList.addAll(myList);
        return tSpaceList;
    }

    public static List<TColumn1> getRecomendCourse() throws BizFailure, ZYException {
        JsonElement bodyJson = post(true, MODULE_COURSE, "indexCourse");
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, new TypeToken<List<TColumn1>>() {
        }.getType());
    }

    public static List<TCourse1> searchCourses(String valueType, int page, int limit) throws BizFailure, ZYException {
        // Uses "studentNum" as the sort key, in descending order as fixed by the other overload.
        return searchCourses(valueType, "studentNum", page, limit);
    }

    public static List<TCourse1> searchCourses(String valueType, String keyType, int page, int limit) throws BizFailure,
            ZYException {
        // Only the search value is URI-encoded; keyType and the numbers are appended as they are.
        // For example, valueType "a b", page 1 and limit 10 give
        // ...api/course/list?search=a%20b&key=studentNum&order=desc&page=1&limit=10.
        JsonElement bodyJson = get(buildGetUrl("course/list", "search", android.net.Uri.encode(valueType),
                "key", keyType, "order", "desc", "page", page, "limit", limit));
        Gson gson = new GsonBuilder().create();
        // The result is a wrapper object, not a bare array, so it is parsed as
        // SearchTeachingResult and the course list is taken from it.
        return gson.fromJson(bodyJson, SearchTeachingResult.class).getCourseList();
    }

    public static List<BaseModel> getProblemList(String courseId, int page, int limit) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/problemList", "courseId", courseId,
                "page", page, "limit", limit));
        Gson gson = new GsonBuilder().create();
        // Elements are deserialized as TProblem and returned as List<BaseModel>; because generics
        // are erased, the list holds TProblem instances.
        return gson.fromJson(bodyJson, new TypeToken<List<TProblem>>() {
        }.getType());
    }


    public static TProblem addProblem(String courseId, String title, String
            problemText) throws BizFailure, ZYException {
        // Sent as a form POST under api/course/; the server's "result" for the new problem is
        // mapped back to TProblem.
        JsonElement bodyJson = post(true, MODULE_COURSE, "addProblem", "courseId", courseId, "title", title,
                "problemText", problemText);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, TProblem.class);

    }

    public static TReply addReply(String uid, String answerId, String replyText) throws BizFailure, ZYException {
        // The target user id goes out under the form name "toUid".
        JsonElement bodyJson = post(true, MODULE_COURSE, "addReply", "toUid", uid,
                "answerId", answerId, "replyText", replyText);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, TReply.class);

    }

    public static TAnswer addAnswer(String problemId, String answerText) throws BizFailure, ZYException {
        JsonElement bodyJson = post(true, MODULE_COURSE, "addAnswer", "problemId", problemId,
                "answerText", answerText);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, TAnswer.class);

    }

    public static TComment addCourseComment(String courseId, String remark, String comment) throws BizFailure, ZYException {
        // The remark argument is sent as "mappingId".
        JsonElement bodyJson = post(true, MODULE_COURSE, "addCourseComment", "courseId", courseId,
                "mappingId", remark, "comment", comment);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, TComment.class);

    }

    public static TNote addNoteWork(String courseId, String remark, String noteText) throws BizFailure, ZYException {
        // The remark argument is sent as "mappingId", and the returned result is mapped to TNote.
        JsonElement bodyJson = post(true, MODULE_COURSE, "getNoteWork", "courseId", courseId,
                "mappingId", remark, "noteText", noteText);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, TNote.class);

    }


    public static TProblem getProblemDetail(String problemId) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/problemDetailed", "problemId", problemId));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, TProblem.class);
    }

    public static TCourse1 getCourseInfo(String courseId) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/getCourseInfo", "courseId", courseId));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, TCourse1.class);
    }

    public static List<TLesson1> getAllLessonsByCourseId(String courseId) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/catalog", "courseId", courseId));
        Gson gson = new GsonBuilder().create();
        // Parses the nested catalog tree; an empty list skips flattening and is returned as it is.
        List<TLesson1> list = gson.fromJson(bodyJson, new TypeToken<List<TLesson1>>() {
        }.getType());
        if (list.size() != 0) {
            // Passing true marks only the top-level directories as first directories.
            return goThroughTLesson(list, true);
        }
        return list;
    }

    /**
     * Flattens a lesson tree depth-first, with each directory placed directly before its
     * descendants. Only directories have setFirstDir called and only their children are visited,
     * so children of a non-directory entry are dropped. For example, [D1{F1, D2{F2}}, F3] becomes
     * [D1(first), F1, D2(not first), F2, F3]. The lesson objects are changed in place and keep
     * their child lists.
     */
    public static List<TLesson1> goThroughTLesson(List<TLesson1> list, boolean isFirst) {
        List<TLesson1> list1 = new ArrayList<>();
        for (TLesson1 lesson : list) {
            if (lesson.isDir()) {
                lesson.setFirstDir(isFirst);
                list1.add(lesson);
                List<TLesson1> childrenList = lesson.getChildrenList();
                if (childrenList != null && childrenList.size() > 0) {
                    list1.addAll(goThroughTLesson(childrenList, false));
                }
            } else {
                list1.add(lesson);
            }
        }
        return list1;
    }

    public static List<TLesson1> getCourseCatalog(String courseId) throws BizFailure, ZYException {
        // Same request as getAllLessonsByCourseId, but the tree is returned nested, with no
        // first-directory marking.
        JsonElement bodyJson = get(buildGetUrl("course/catalog", "courseId", courseId));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, new TypeToken<List<TLesson1>>() {
        }.getType());
    }

    public static List<BaseModel> getCourseComment(String courseId, int page, int limit) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/showComment", "courseId", courseId,
                "page", page, "limit", limit));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, new TypeToken<List<TComment>>() {
        }.getType());
    }

    public static List<BaseModel> getnoteWorkList(String courseId, String remark, int
            page, int limit) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/noteWorkList", "courseId", courseId,
                "mappingId", remark, "isMy", "1", "page", page, "limit", limit));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, new TypeToken<List<TNote>>() {
        }.getType());
    }


    public static TLesson1 getFile(String id, String courseId) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/getFile", "mappingId", id, "courseId", courseId));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, TLesson1.class);
    }

    public static void upTime(String id, String courseId) throws BizFailure, ZYException {
        get(buildGetUrl("course/upTime", "mappingId", id, "courseId", courseId));
    }

    public static TComment commitPraise(String commentId) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/commitPraise", "comment_id", commentId));
        return new GsonBuilder().create().fromJson(bodyJson, TComment.class);
    }

    public static TNote commitNoteWorkPraise(String id) throws BizFailure, ZYException {
        JsonElement bodyJson = get(buildGetUrl("course/noteWorkPraise", "noteId", id));
        return new GsonBuilder().create().fromJson(bodyJson, TNote.class);
    }


    public static List<BaseModel> getCloudNodeList(long nodeId, String type, String search, String
            listType, int page, int teacherId) throws BizFailure, ZYException {
        // teacherId and nodeId are primitives, so they are always sent; a null type, search or
        // listType drops that pair. The sort is fixed to date, descending.
        JsonElement bodyJson = get(buildGetUrl("course/teachingCourseList", "nodeId", nodeId,
                "class", type, "key", "date", "order", "desc", "search", search,
                "listType", listType, "page", page,
                "teacherId", teacherId));
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(bodyJson, new TypeToken<List<CloudNode>>() {
        }.getType());
    }

    public static void deleteComment(String commentId) throws BizFailure, ZYException {
        get(buildGetUrl("course/delCourseComment", "id", commentId));
    }

    public static void deleteQuestion(String commentId) throws BizFailure, ZYException {
        get(buildGetUrl("course/delQuestion", "id", commentId));
    }

    public static void deleteAnswer(String commentId) throws BizFailure, ZYException {
        get(buildGetUrl("course/delAnswer", "id", commentId));
    }

    public static void deleteAnswerReply(String commentId) throws BizFailure, ZYException {
        get(buildGetUrl("course/delAnswerReply", "id", commentId));
    }

    public static void deleteNote(String commentId) throws BizFailure, ZYException {
        get(buildGetUrl("course/delNoteWork", "id", commentId));
    }


    public static void updateNote(String commentId, String note) throws BizFailure, ZYException {
        // The returned result is ignored; only exceptions report failure.
        post(true, MODULE_COURSE, "upNoteWork", "id", commentId, "noteText", note);
    }

    public static String getDownloadKey(String nodeId, int courseTeacherId) throws BizFailure, ZYException {
        // The "result" element must be a JSON object; the key is read as a string from its "key"
        // field.
        JsonObject bodyJson = get(buildGetUrl("course/download", "nodeId", nodeId,
                "teacherId", courseTeacherId)).getAsJsonObject();
        return bodyJson.get("key").getAsString();
    }

    /**
     * A null module gives root + "api/" + action; otherwise, for example, "course" and "addAnswer"
     * give root + "api/course/addAnswer".
     */
    private static String buildPostUrl(String module, String action) {
        if (module == null) {
            return AppConfig.TEACHING_SERVER_ROOT_URL + "api/" + action;
        } else {
            return AppConfig.TEACHING_SERVER_ROOT_URL + "api/" + module + "/" + action;
        }
    }

    /**
     * Arguments alternate between name and value. A pair is skipped when either part is null, and
     * values are joined through string conversion with no encoding, so callers must encode values
     * themselves.
     */
    private static String buildGetUrl(String uri, Object... params) {
        String url = AppConfig.TEACHING_SERVER_ROOT_URL + "api/" + uri;

        // An odd count would leave a name without a value, so it is rejected before any URL is
        // built.
        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid parameters count: " + params.length);
        }

        if (params.length > 0) {
            url += "?";
        }

        for (int i = 0; i < params.length; i += 2) {
            if (params[i] != null && params[i + 1] != null) {
                url += params[i] + "=" + params[i + 1] + "&";
            }
        }

        if (params.length > 0) {
            // Removes the trailing "&". If every pair was skipped, it removes the "?" instead, so
            // ("x", "a", null) gives ...api/x and not ...api/x?.
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    private static JsonElement post(boolean containToken, String module, String action, Object... params) throws
            BizFailure,
            ZYException {
        // The shorter post overloads all reach the full one with a null client and null headers.
        return post(containToken, null, module, action, params);
    }

    private static JsonElement post(String module, String action, Object... params) throws BizFailure, ZYException {
        return post(true, null, module, action, params);
    }

    private static JsonElement post(boolean containToken, OkHttpClient okHttpClient, String module, String
            action, Object... params)
            throws BizFailure, ZYException {
        return post(containToken, okHttpClient, module, action, null, params);
    }

    /**
     * The network check comes first, so with no connection nothing is sent and
     * NetWorkNotAvailableException is thrown. The even-count check runs before "from" is appended.
     */
    private static JsonElement post(boolean containToken, OkHttpClient okHttpClient, String module, String
            action, HashMap<String, Object> headers, Object... params)
            throws ZYException, BizFailure {
        // 判断网络
        if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
            throw new NetWorkNotAvailableException();
        }

        if (params.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid parameters count: " + params.length);
        }

        // URL: http://ip:port/api/moduleName/actionName
        String url = buildPostUrl(module, action);
        String requestTag = "REQUEST_" + action;
        String resultTag = "RESPONSE_" + action;

        App.Logger.e(requestTag, "URL=>" + url);

        // adds the "from" = "2" parameter
        params = HttpUtil.buildFromParams(params, "from", "2");
        if (headers == null) {
            // When the caller supplies a map, the token header is written into that same map.
            headers = new HashMap<>();
        }
        String token = TeachingPreference.getToken();
        // The token is read from preferences on every call and is attached only when it is
        // non-empty and containToken is true.
        if (!StringUtil.isEmpty(token) && containToken) {
            headers.put("x-session-token", token);
        }

        try {
            Response response = HttpUtil.post(url, headers, params);
            int statusCode = response.code();
            App.Logger.e(resultTag, "RESPONSE_" + "CODE" + "=" + statusCode);
            // The body is read and logged before the status check, so error responses are logged
            // too. An OkHttp body can be read only once, so bodyStr is the only copy.
            String bodyStr = response.body().string();
            App.Logger.e(resultTag, "(" + module + "." + action + ")" + "=>" + bodyStr);
            // 404 and 401 still go to parseResponse, so the server's error envelope becomes a
            // BizFailure with its message. Any other status gives a ZYException with no message.
            if (HttpURLConnection.HTTP_OK == statusCode || HttpURLConnection.HTTP_NOT_FOUND == statusCode
                    || HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                return parseResponse(bodyStr);
            } else {
                throw new ZYException();
            }
        } catch (SocketTimeoutException e) {
            App.Logger.e(resultTag, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (ConnectTimeoutException e) {
            App.Logger.e(resultTag, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (IOException e) {
            App.Logger.e(resultTag, "request exception", e);
            throw new ZYException(e);
        }
    }

    private static JsonElement get(String url) throws BizFailure, ZYException {
        // Defaults to attaching the token and to a null client.
        return get(url, true);
    }

    private static JsonElement get(String url, boolean isToken) throws BizFailure, ZYException {
        return get(null, url, isToken);
    }

    private static JsonElement get(OkHttpClient okHttpClient, String url) throws BizFailure, ZYException {
        return get(okHttpClient, url, true);
    }

    private static JsonElement get(OkHttpClient okHttpClient, String url, boolean containToken) throws
            BizFailure, ZYException {
        return get(okHttpClient, url, null, containToken);
    }


    /**
     * Unlike post, no "from" parameter is added and no pair check is made, because the URL already
     * carries its query.
     */
    private static JsonElement get(OkHttpClient okHttpClient, String url, HashMap<String, Object> headers, boolean
            containToken) throws ZYException, BizFailure {
        // 判断网络
        if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
            throw new NetWorkNotAvailableException();
        }

        String requestTag = "REQUET_" + "GET";
        String resultTag = "RESULT_" + "GET";

        App.Logger.e(resultTag, "URL=>" + url);

        if (headers == null) {
            headers = new HashMap<>();
        }
        String token = TeachingPreference.getToken();
        if (containToken && !StringUtil.isEmpty(token)) {
            headers.put("x-session-token", token);
        }

        try {
            Response response = HttpUtil.get(okHttpClient, url, headers);
            int statusCode = response.code();
            // Here the body is read and logged only for the accepted statuses; for any other
            // status only the code is logged.
            if (HttpURLConnection.HTTP_OK == statusCode || HttpURLConnection.HTTP_NOT_FOUND == statusCode
                    || HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                String bodyStr = response.body().string();
                App.Logger.e(resultTag, bodyStr);
                return parseResponse(bodyStr);
            } else {
                App.Logger.e(requestTag, "RESPONSE_" + "CODE" + "=" + statusCode);
                throw new ZYException();
            }
        } catch (SocketTimeoutException e) {
            App.Logger.e(requestTag, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (ConnectTimeoutException e) {
            App.Logger.e(requestTag, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (IOException e) {
            App.Logger.e(requestTag, "request exception", e);
            throw new ZYException(e);
        }
    }

    private static JsonElement parseResponse(String resultStr) throws ZYException, BizFailure {
        try {
            // The body must be a JSON object. A parse error or a non-object body lands in the
            // catch below and becomes a ZYException.
            JsonObject bodyJson = new JsonParser().parse(resultStr).getAsJsonObject();

            // Responses with no "code" field are returned whole, so callers map the raw object.
            if (!bodyJson.has(RESPONSE_CODE)) {
                return bodyJson.getAsJsonObject();
            }
            String code = bodyJson.get(RESPONSE_CODE).getAsString();
            if (code.equals(AppConfig.CodeMsg.CODE_SUCCESS)) {
                // May be JsonNull or null when "result" is absent, in which case the callers' Gson
                // mapping yields null.
                return bodyJson.get(RESPONSE_RESULT);
            } else {
                if (bodyJson.has(RESPONSE_ERROR)) {
                    code = bodyJson.get(RESPONSE_CODE).getAsString();
                    // For the three auth codes, when an "error" field is present, the message
                    // comes from the string resource mapped in codeMsgMap. A code missing from
                    // that map falls through to the generic message below.
                    if (code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE) || code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD)) {
                        Integer id = AppConfig.CodeMsg.codeMsgMap.get(code);
                        if (id != null) {
                            throw new BizFailure(App.getAppContext().getString(id));
                        }
                    }
                }
                // A non-success body with no "message" field uses the code as the BizFailure
                // message.
                String message = bodyJson.has(RESPONSE_MESSAGE)
                        ? bodyJson.get(RESPONSE_MESSAGE).getAsString() : code;
                App.Logger.d("PARSE_RESPONSE", "code: " + code + " " + "" +
                        "message: " + message);
                throw new BizFailure(message);
            }
        } catch (Exception e) {
            App.Logger.e("PARSE_RESPONSE", "", e);
            if (e instanceof NullPointerException) {
                throw new RuntimeException(e);
            } else if (e instanceof BizFailure) {
                throw (BizFailure) e;
            } else {
                throw new ZYException(e);
            }
        }
    }
}
