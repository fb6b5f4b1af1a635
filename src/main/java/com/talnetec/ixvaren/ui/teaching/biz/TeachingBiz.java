/*
 * Wraps the teaching server's HTTP endpoints as static calls that return model objects. Each
 * public method builds a URL (buildGetUrl for query strings, buildPostUrl for controller/action
 * paths), sends it through the shared get or post helpers, and converts the returned JSON element
 * with Gson. The helpers check connectivity first and attach the stored teaching token as a header
 * whose name depends on the target base URL. They parse the bodies of 200, 404 and 401 responses
 * and reject every other status. parseResponse then unwraps the code/result envelope or throws
 * BizFailure, and the token is read from TeachingPreference again on every request.
 */
package com.talnetec.ixvaren.ui.teaching.biz;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.model.LoginResult;
import com.talnetec.ixvaren.ui.teaching.model.SearchTeachingResult;
import com.talnetec.ixvaren.ui.teaching.model.TBanner;
import com.talnetec.ixvaren.ui.teaching.model.TColumn;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMember;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.model.TCourseResult;
import com.talnetec.ixvaren.ui.teaching.model.TFile;
import com.talnetec.ixvaren.ui.teaching.model.TLesson;
import com.talnetec.ixvaren.ui.teaching.model.TLessonsResult;
import com.talnetec.ixvaren.ui.teaching.model.TSpace;
import com.talnetec.ixvaren.ui.teaching.model.TTalk;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.model.gson.TCourseMessageTypeDataDeserializer;
import com.talnetec.ixvaren.ui.teaching.model.typedata.TCourseMessageTypeData;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Exceptions follow one scheme across methods: NetWorkNotAvailableException for no connectivity,
 * OperationTimeOutException for socket or connect timeouts, ZYException for other I/O, parse
 * failures or unexpected HTTP statuses, and BizFailure for a server-reported error code.
 */
public class TeachingBiz {
    /**
     * The API generations differ in more than path: any URL beginning with URL_V1 gets its token
     * in an "Auth-Token" header, while every other URL, including URL_V2 and the push endpoint,
     * gets it in a "token" header.
     */
    public static final String URL_V2 = AppConfig.TEACHING_BIZ_BASE_URL + "/mapi_v2";
    public static final String URL_V1 = AppConfig.TEACHING_BIZ_BASE_URL + "/api";
    public static final String URL_PUBLISH_COURSE_MESSAGE = AppConfig.TEACHING_BIZ_BASE_URL + "/push/index.php?s=/Api";

    /**
     * Field names of the server's JSON envelope read by parseResponse: a success code puts the
     * payload under result, otherwise message describes the failure, and error marks envelopes
     * eligible for the auth-code mapping.
     */
    private static final String RESPONSE_CODE = "code";
    private static final String RESPONSE_ERROR = "error";
    private static final String RESPONSE_MESSAGE = "message";
    private static final String RESPONSE_RESULT = "result";

    /**
     * Exchanges the unified token from AppLocalCache for a LoginResult, using a dedicated client
     * with a 60 second read timeout instead of the null client the other calls pass down; write
     * and connect use the 10 second constants at the bottom of the class.
     */
    public static LoginResult login() throws BizFailure, ZYException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient okHttpClient = builder
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .build();
        String unifiedToken = AppLocalCache.getToken();
        // The unified token travels as a query value, which get masks before logging; get still
        // adds any stored TeachingPreference token as a "token" header, since this path is not
        // under URL_V1.
        JsonElement result = get(okHttpClient, AppConfig.TEACHING_BIZ_BASE_URL + "/sync_client.php?to=getToken&token=" + unifiedToken);
        return new GsonBuilder().create().fromJson(result, LoginResult.class);
    }

    public static List<TBanner> getBannerList() throws BizFailure, ZYException {
        // Banners come from a POST with no fields of its own, and the result array is mapped
        // straight to TBanner items.
        JsonElement result = post(URL_V2, "School", "getSchoolBanner");
        return new GsonBuilder().create().fromJson(result, new TypeToken<List<TBanner>>() {
        }.getType());
    }

    public static List<TColumn> getColumnList() throws BizFailure, ZYException {
        // With no parameter pairs buildGetUrl returns just URL_V1 + "/discovery_columns", with no
        // trailing "?".
        String url = buildGetUrl(URL_V1, "discovery_columns");
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, new TypeToken<List<TColumn>>() {
        }.getType());
    }

    public static List<TCourse> getRecommendCourseList(int columnId, String orderType, int showCount) throws BizFailure, ZYException {
        // Values are inserted into the query unencoded, so orderType must already be URL-safe;
        // type is fixed to "course".
        String url = buildGetUrl(URL_V1, "courses/discovery/columns",
                "categoryId", columnId,
                "orderType", orderType,
                "showCount", showCount,
                "type", "course");
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, new TypeToken<List<TCourse>>() {
        }.getType());
    }

    public static List<BaseModel> searchCourses(int page, int pageSize, String keyword) throws BizFailure, ZYException {
        // Searching reuses the course listing with categoryId 0 and a null sort; the null sort
        // pair is dropped from the query, while categoryId=0 is still sent.
        return getCourseList(0, null, page, pageSize, keyword);
    }

    public static SearchTeachingResult searchCourseAndTeacher(String keyword) throws BizFailure, ZYException {
        // The keyword is percent-encoded here because buildGetUrl concatenates values as-is; a
        // keyword of "a b" becomes keyword=a%20b.
        String url = buildGetUrl(URL_V2, "Course/searchCourseAndTeacher", "keyword", android.net.Uri.encode(keyword));
        JsonElement jsonElement = get(url);
        return new GsonBuilder().create().fromJson(jsonElement, SearchTeachingResult.class);
    }

    public static List<BaseModel> getCourseListByColumn(int categoryId, String sort, int page, int pageSize) throws BizFailure, ZYException {
        // Uri.encode(null) returns null, so a column listing carries no keyword pair at all.
        return getCourseList(categoryId, sort, page, pageSize, null);
    }

    /**
     * Shared by search and column listing: each null argument (sort, or keyword after encoding) is
     * skipped by buildGetUrl, and the items are deserialized as TCourse and returned under the
     * List<BaseModel> signature.
     */
    private static List<BaseModel> getCourseList(int categoryId, String sort, int page, int pageSize, String keyword) throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V2, "Course/getCourses",
                "categoryId", categoryId,
                "sort", sort,
                "page", page,
                "pageSize", pageSize,
                "keyword", android.net.Uri.encode(keyword));
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, new TypeToken<List<TCourse>>() {
        }.getType());
    }

    /**
     * The course id is part of the path rather than a query pair, giving
     * URL_V1/courses/{id}/members?page=..&pageSize=..; being under URL_V1, the token goes in
     * Auth-Token.
     */
    public static List<TCourseMember> getCourseMembers(long courseId, int page, int pageSize) throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V1, "courses/" + courseId + "/members",
                "page", page,
                "pageSize", pageSize);
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, new TypeToken<List<TCourseMember>>() {
        }.getType());
    }

    public static List<BaseModel> getMoreTeachersByColumn(int categoryId, String sort, int page, int pageSize) throws BizFailure, ZYException {
        return getTeacherList(categoryId, sort, page, pageSize, null);
    }

    public static List<BaseModel> searchTeachers(int page, int pageSize, String keyword) throws BizFailure, ZYException {
        return getTeacherList(0, null, page, pageSize, keyword);
    }

    /**
     * Same parameter handling as getCourseList, aimed at User/getTeachers, with items deserialized
     * as TUser.
     */
    private static List<BaseModel> getTeacherList(int categoryId, String sort, int page, int pageSize, String keyword) throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V2, "User/getTeachers",
                "categoryId", categoryId,
                "sort", sort,
                "page", page,
                "pageSize", pageSize,
                "keyword", android.net.Uri.encode(keyword));
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, new TypeToken<List<TUser>>() {
        }.getType());
    }

    /**
     * Promoted teachers, limited by showCount and parsed as TUser items.
     */
    public static List<TUser> getRecommendTeacherList(int showCount) throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V2, "User/getPromotedTeacher",
                "showCount", showCount);
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, new TypeToken<List<TUser>>() {
        }.getType());
    }

    public static TCourseResult getCourseDetail(String userCode, String code) throws BizFailure, ZYException {
        // needToken is false, so this request carries no token header even for a signed-in user;
        // identity is passed explicitly as userCode.
        String url = buildGetUrl(URL_V2, "Course/getCourse", "userCode", userCode, "courseCode", code);
        JsonElement result = get(url, false);
        return new GsonBuilder().create().fromJson(result, TCourseResult.class);
    }

    public static TLessonsResult getLessonsByCourseId(long courseId) throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V2, "Lesson/getCourseLessons", "courseId", courseId);
        JsonElement jsonElement = get(url);
        return new GsonBuilder().create().fromJson(jsonElement, TLessonsResult.class);
    }

    public static List<TFile> getTeacherFiles(long teacherId, int page, int pageSize) throws BizFailure, ZYException {
        // Only null values are skipped, so the empty-string filters are still sent as empty pairs,
        // e.g. ...&keyword=&source=&type=&...; userId, page and pageSize are the pairs that carry
        // values.
        String url = buildGetUrl(URL_V2, "User/getTeacherFiles", "sourceFrom", "my", "keyword", "",
                "source", "", "type", "", "tagId", "", "startDate", "", "endDate", "", "processStatus", "",
                "useStatus", "", "userId", teacherId, "page", page, "pageSize", pageSize);
        JsonElement jsonElement = get(url);
        return new GsonBuilder().create().fromJson(jsonElement, new TypeToken<List<TFile>>() {
        }.getType());
    }

    public static List<TSpace> getAllTSpaces() throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V2, "User/getCourseAndTeacher");
        JsonElement jsonElement = get(url);
        // Server spaces are all marked display=1 before the fixed spaces from
        // TSpace.genRegularSpaceList are inserted at index 0, so the fixed entries keep their own
        // display value and appear first.
        List<TSpace> spaceList = new GsonBuilder().create().fromJson(jsonElement, new TypeToken<List<TSpace>>() {
        }.getType());

        for (TSpace space : spaceList)
            space.setDisplay(1);

        spaceList.addAll(0, TSpace.genRegularSpaceList());
        return spaceList;
    }

    public static TLesson getLessonDetail(long lessonId) throws BizFailure, ZYException {
        // Built by hand instead of via buildGetUrl because there are no query pairs:
        // URL_V1/lessons/{id}.
        String url = URL_V1 + "/lessons/" + lessonId;
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, TLesson.class);
    }

    /**
     * Lookup by numeric id; the String overload below queries by user code against a different
     * action.
     */
    public static TUser getUserDetail(long userId) throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V2, "User/getUserInfo", "userId", userId);
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, TUser.class);
    }

    public static TUser getUserDetail(String userCode) throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V2, "User/getUserInfoByCode", "userCode", userCode);
        JsonElement result = get(url);
        return new GsonBuilder().create().fromJson(result, TUser.class);
    }

    /**
     * Unlike most methods, a server-reported BizFailure is logged and yields an empty list;
     * network, timeout and parse errors still propagate as ZYException.
     */
    public static List<TCourse> getCourseListByTeacherId(long teacherUserId) throws ZYException {
        try {
            String url = buildGetUrl(URL_V2, "Course/getUserTeachCourse", "userId", teacherUserId);
            JsonElement result = get(url);
            return new GsonBuilder().create().fromJson(result, new TypeToken<List<TCourse>>() {
            }.getType());
        } catch (BizFailure bizFailure) {
            bizFailure.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static boolean joinCourse(long courseId) throws BizFailure, ZYException {
        // Joining is sent as an order for target type "course" with a zero total and empty coupon
        // and pay password; the result is read with getAsBoolean, so the server must answer with a
        // JSON boolean under result.
        JsonElement result = post(URL_V2, "Order", "createOrder",
                "couponCode", "",
                "payPassword", "",
                "payment", "alipay",
                "targetId", courseId,
                "targetType", "course",
                "totalPrice", "0.00");
        return result.getAsBoolean();
    }

    public static boolean exitCourse(long courseId) throws BizFailure, ZYException {
        // Leaves a course via Course/unLearnCourse; same boolean result contract as joinCourse.
        JsonElement result = post(URL_V2, "Course", "unLearnCourse",
                "courseId", courseId);
        return result.getAsBoolean();
    }

    /**
     * Returns the follow flag as an int; every BizFailure or ZYException, including no network or
     * a timeout, is logged and collapses to 0, so a failure looks the same as a 0 answer.
     */
    public static int getFollowStatus(long teacherId, long studentId) {
        try {
            String url = buildGetUrl(URL_V2, "User/searchUserIsFollowed", "toId", teacherId, "userId", studentId);
            return get(url).getAsInt();
        } catch (BizFailure bizFailure) {
            bizFailure.printStackTrace();
        } catch (ZYException zyException) {
            zyException.printStackTrace();
        }
        return 0;
    }

    public static void followUser(long userId) throws BizFailure, ZYException {
        // The response payload is discarded; failure is signalled solely by the thrown exceptions.
        post(URL_V2, "User", "follow", "toId", userId);
    }

    public static void unfollowUser(long userId) throws BizFailure, ZYException {
        post(URL_V2, "User", "unfollow", "toId", userId);
    }

    /**
     * No user id is sent; the server identifies the user from the token header.
     */
    public static List<TCourse> getJoinedCourseList() throws BizFailure, ZYException {
        String url = buildGetUrl(URL_V2, "User/getCourse");
        JsonElement jsonElement = get(url);
        return new GsonBuilder().create().fromJson(jsonElement, new TypeToken<List<TCourse>>() {
        }.getType());
    }

    public static List<BaseModel> getTalks(long courseId, int page, int pageSize) throws BizFailure, ZYException {
        // Threads are listed sorted by "posted" with simplify=1, e.g.
        // URL_V1/courses/12/threads?page=1&pageSize=20&sort=posted&simplify=1.
        String url = buildGetUrl(URL_V1, "courses/" + courseId + "/threads",
                "page", page,
                "pageSize", pageSize,
                "sort", "posted",
                "simplify", 1);
        JsonElement jsonElement = get(url);
        return new GsonBuilder().create().fromJson(jsonElement, new TypeToken<List<TTalk>>() {
        }.getType());
    }

    public static List<BaseModel> getTeacherTalks(long userId, int page, int pageSize) throws BizFailure, ZYException {
        // Same thread listing keyed by teacher instead of course.
        String url = buildGetUrl(URL_V1, "teacher/" + userId + "/threads",
                "page", page,
                "pageSize", pageSize,
                "sort", "posted",
                "simplify", 1);
        JsonElement jsonElement = get(url);
        return new GsonBuilder().create().fromJson(jsonElement, new TypeToken<List<TTalk>>() {
        }.getType());
    }

    public static TTalk initiateDiscussion(String postContent, long targetId, String title, String postImage) throws BizFailure, ZYException {
        // A null controller makes buildPostUrl produce URL_V1/chaos_threads; threadType "course"
        // with courseId ties the thread to a course, and the postImage argument is sent in the
        // type field.
        JsonElement result = post(URL_V1, null, "chaos_threads",
                "content", postContent,
                "courseId", targetId,
                "threadType", "course",
                "title", title,
                "type", postImage);
        return new GsonBuilder().create().fromJson(result, TTalk.class);
    }

    public static TTalk initiateTeacherDiscussion(String postContent, long userId, String title, String postImage) throws BizFailure, ZYException {
        // Same endpoint as initiateDiscussion, switched to threadType "teacher" with teacherId in
        // place of courseId.
        JsonElement result = post(URL_V1, null, "chaos_threads",
                "content", postContent,
                "teacherId", userId,
                "threadType", "teacher",
                "title", title,
                "type", postImage);
        return new GsonBuilder().create().fromJson(result, TTalk.class);
    }

    /**
     * 发布课程通知
     */
    public static TCourseMessage publishCourseMessage(long courseId, String msgText) throws BizFailure, ZYException {
        // The push endpoint is outside URL_V1, so post sends the token as a "token" header, and it
        // is also repeated here as a form field.
        JsonElement jsonElement = post(URL_PUBLISH_COURSE_MESSAGE, "Message", "create",
                "token", TeachingPreference.getToken(),
                "courseId", courseId,
                "content", msgText);
        // TCourseMessageTypeData needs the registered deserializer, and processTypeData must run
        // on the parsed message before it is returned.
        TCourseMessage message = new GsonBuilder().registerTypeAdapter(TCourseMessageTypeData.class,
                new TCourseMessageTypeDataDeserializer()).create().fromJson(jsonElement, TCourseMessage.class);
        message.processTypeData();
        return message;
    }

    /**
     * Example: ("base", "User", "follow") gives base/User/follow, while a null controller with
     * action "chaos_threads" gives base/chaos_threads.
     */
    private static String buildPostUrl(String baseUrl, String controller, String action) {
        if (controller == null) {
            return baseUrl + "/" + action;
        } else {
            return baseUrl + "/" + controller + "/" + action;
        }
    }

    /**
     * Turns alternating key/value arguments into a query string: pairs with a null key or value
     * are dropped, values are appended with their toString and no encoding, and the trailing
     * separator is cut. Example: ("x", "User/getUserInfo", "userId", 7, "sort", null) builds
     * x/User/getUserInfo?userId=7& and returns x/User/getUserInfo?userId=7.
     */
    private static String buildGetUrl(String baseUrl, String controllerIndex, Object... parameters) {
        String url = baseUrl + "/" + controllerIndex;
        if (parameters.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid parameters count: " + parameters.length);
        }

        if (parameters.length > 0) {
            url += "?";
        }

        for (int i = 0; i < parameters.length; i += 2) {
            if (parameters[i] == null || parameters[i + 1] == null) {
                continue;
            }

            url += parameters[i] + "=" + parameters[i + 1] + "&";
        }

        // When every pair was null the URL ends in a bare "?", and cutting the last character
        // removes it, leaving the plain path.
        return parameters.length > 0 ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Shorter overloads fill in a null client and then null extra headers.
     */
    private static JsonElement post(String baseUrl, String controller, String action, Object... parameters) throws BizFailure, ZYException {
        return post(null, baseUrl, controller, action, parameters);
    }

    private static JsonElement post(OkHttpClient client, String baseUrl, String controller, String action, Object... parameters) throws BizFailure, ZYException {
        return post(client, baseUrl, controller, action, null, parameters);
    }

    /**
     * Every POST runs in the same order: connectivity check, pair-count check, URL and header
     * assembly, then the call and status check, with body handling delegated to parseResponse.
     */
    private static JsonElement post(OkHttpClient client, String baseUrl, String controller, String action, HashMap<String, Object> headers, Object... parameters) throws ZYException, BizFailure {
        if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
            throw new NetWorkNotAvailableException();
        }

        if (parameters.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid parameters count: " + parameters.length);
        }

        String url = buildPostUrl(baseUrl, controller, action);
        // Log tags are derived from the action name, so each endpoint's request and response lines
        // can be filtered separately.
        String REQUEST_TAG = "REQ_" + action;
        String RESPONSE_TAG = "RES_" + action;

        App.Logger.e(REQUEST_TAG, "URL=>" + url);
        // HttpUtil.buildFromParams receives the caller's pairs plus "from" and "2", and the array
        // it returns is what is posted.
        parameters = HttpUtil.buildFromParams(parameters, "from", "2");
        // A map is created when none is supplied, so callers may pass null; a supplied map is
        // modified in place by adding the token header.
        if (headers == null) headers = new HashMap<>();
        String token = TeachingPreference.getToken();
        if (!StringUtil.isEmpty(token)) {
            // The header name depends on the URL prefix rather than on the caller:
            // URL_V1/chaos_threads gets Auth-Token while URL_V2/User/follow gets token.
            if (url.startsWith(URL_V1)) {
                headers.put("Auth-Token", token);
            } else {
                headers.put("token", token);
            }
        }

        try {
            Response response = HttpUtil.post(url, headers, parameters);

            int responseCode = response.code();

            // 401 and 404 bodies are not treated as transport failures; they go through
            // parseResponse, where an error envelope becomes a BizFailure. Any other non-200
            // status throws a ZYException without a cause.
            if (HttpURLConnection.HTTP_OK != responseCode
                    && HttpURLConnection.HTTP_NOT_FOUND != responseCode
                    && HttpURLConnection.HTTP_UNAUTHORIZED != responseCode) {
                App.Logger.e(RESPONSE_TAG, "RESPONSE_CODE=" + responseCode);
                throw new ZYException();
            }

            String revResult = response.body().string();
            App.Logger.e(RESPONSE_TAG, "(" + controller + "." + action + ")=>" + revResult);
            return parseResponse(revResult);
        } catch (SocketTimeoutException e) {
            App.Logger.e(RESPONSE_TAG, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (ConnectTimeoutException e) {
            App.Logger.e(RESPONSE_TAG, "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (IOException e) {
            App.Logger.e(RESPONSE_TAG, "request exception", e);
            throw new ZYException(e);
        }
    }

    private static JsonElement get(String baseUrl) throws BizFailure, ZYException {
        return get(baseUrl, true);
    }

    /**
     * needToken defaults to true in the shorter overloads; getCourseDetail is the one caller
     * passing false.
     */
    private static JsonElement get(String baseUrl, boolean needToken) throws BizFailure, ZYException {
        return get(null, baseUrl, needToken);
    }

    private static JsonElement get(OkHttpClient client, String baseUrl) throws BizFailure, ZYException {
        return get(client, baseUrl, true);
    }

    private static JsonElement get(OkHttpClient client, String baseUrl, boolean needToken) throws BizFailure, ZYException {
        return get(client, baseUrl, null, needToken);
    }

    /**
     * GET counterpart of the full post helper with the same status and exception mapping; it
     * differs in the needToken switch, fixed log tags, and sending no added "from" field.
     */
    private static JsonElement get(OkHttpClient client, String baseUrl, HashMap<String, Object> headers, boolean needToken) throws ZYException, BizFailure {
        if (!NetworkDetector.isNetworkAvailable(App.getAppContext())) {
            throw new NetWorkNotAvailableException();
        }

        // Mask token query values so they never reach the log
        App.Logger.e("RESULT_GET", "URL=>" + baseUrl.replaceAll("token=[^&]*", "token=***"));
        if (headers == null) headers = new HashMap<>();
        String token = TeachingPreference.getToken();
        // A missing or empty token sends the request without a token header rather than failing.
        if (needToken && !StringUtil.isEmpty(token)) {
            if (baseUrl.startsWith(URL_V1)) {
                headers.put("Auth-Token", token);
            } else {
                headers.put("token", token);
            }
        }

        try {
            // client may be null, as it is for every caller except login, and is handed to
            // HttpUtil.get unchanged.
            Response response = HttpUtil.get(client, baseUrl, headers);

            int responseCode = response.code();

            if (HttpURLConnection.HTTP_OK != responseCode
                    && HttpURLConnection.HTTP_NOT_FOUND != responseCode
                    && HttpURLConnection.HTTP_UNAUTHORIZED != responseCode) {
                App.Logger.e("REQUET_GET", "RESPONSE_CODE=" + responseCode);
                throw new ZYException();
            }

            String content = response.body().string();
            App.Logger.e("RESULT_GET", content);
            return parseResponse(content);
        } catch (SocketTimeoutException e) {
            App.Logger.e("REQUET_GET", "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (ConnectTimeoutException e) {
            App.Logger.e("REQUET_GET", "request exception", e);
            throw new OperationTimeOutException(e);
        } catch (IOException e) {
            App.Logger.e("REQUET_GET", "request exception", e);
            throw new ZYException(e);
        }
    }

    /**
     * Unwraps the server envelope: a JSON object without code is returned whole, a code equal to
     * CODE_SUCCESS returns the result member, and any other code throws BizFailure. Example:
     * {"code":"x","message":"Bad"} with x not the success code throws BizFailure("Bad").
     */
    private static JsonElement parseResponse(String revResult) throws ZYException, BizFailure {
        try {
            JsonObject root = new JsonParser().parse(revResult).getAsJsonObject();
            if (!root.has(RESPONSE_CODE)) {
                // root.getAsJsonObject() is root itself, so callers receive the entire object
                // rather than a result member.
                return root.getAsJsonObject();
            }

            String responseCode = root.get(RESPONSE_CODE).getAsString();
            if (responseCode.equals(AppConfig.CodeMsg.CODE_SUCCESS)) {
                // A success envelope without result yields null, which Gson's fromJson turns into
                // a null model or list.
                return root.get(RESPONSE_RESULT);
            }

            if (root.has(RESPONSE_ERROR)) {
                String code = root.get(RESPONSE_CODE).getAsString();
                // Three auth codes are mapped to a localized string resource through codeMsgMap,
                // but only when the body also has an error member and the map holds the code;
                // otherwise they fall through to the generic message path.
                if (code.equals(AppConfig.CodeMsg.CODE_AUTH_ERROR) || code.equals(AppConfig.CodeMsg.CODE_AUTH_EXPIRE) || code.equals(AppConfig.CodeMsg.CODE_AUTH_INVALID_PHONE_PASSWORD)) {
                    Integer resId = AppConfig.CodeMsg.codeMsgMap.get(code);
                    if (resId != null) {
                        throw new BizFailure(App.getAppContext().getString(resId));
                    }
                }

            }

            // A failure body without "message" uses the response code as the BizFailure message.
            String responseMessage = root.has(RESPONSE_MESSAGE)
                    ? root.get(RESPONSE_MESSAGE).getAsString() : responseCode;
            App.Logger.d("PARSE_RESPONSE", "code: " + responseCode + " message: " + responseMessage);
            throw new BizFailure(responseMessage);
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

    /**
     * Timeouts in seconds for login's dedicated client, which applies the write and connect values
     * and sets its read timeout to the literal 60.
     */
    public final static int DEFAULT_CONNECT_TIMEOUT = 10;
    public final static int DEFAULT_READ_TIMEOUT = 15;
    public final static int DEFAULT_WRITE_TIMEOUT = 10;

}
