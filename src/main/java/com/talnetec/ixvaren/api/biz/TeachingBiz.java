/*
 * Wraps TeachingApi for live classrooms: room lists, QR sign-in, posting and reposting into a
 * room's timeline, paged host and public timelines, uploads, courseware, videos, members, and
 * joining or leaving a course. Timeline posts are built by hand as LiveInteractionMessage from
 * org.json objects, so replies are turned back into text before parsing. Lists of plain models go
 * straight through Gson with a TypeToken. Timelines page by max_id, while the courseware, video
 * and member lists page by page number and count.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LiveInteractionMessage;
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.home.app.live.model.LiveRoomCourseware;
import com.talnetec.ixvaren.ui.home.app.live.model.LiveRoomVideo;
import com.talnetec.ixvaren.ui.model.AddedAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeachingBiz extends BaseBiz {

    private static final String MODULE_NAME = "TeachingApi";

    /**
     * The TypeToken names LiveRoom as the element type Gson builds; the return type only exposes
     * the elements as BaseModel.
     */
    public static List<BaseModel> getLiveRoomList(String key) throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_NAME, "getList", "key", key);
        return new GsonBuilder().create()
                .fromJson(jsonElement, new TypeToken<List<LiveRoom>>() {
                }.getType());
    }

    /**
     * Both QR calls send clientId and timestamp unchanged and discard the reply.
     */
    public static void qrLogin(String clientId, String timestamp) throws BizFailure, ZYException {
        request(MODULE_NAME, "qrLogin", "clientId", clientId, "timestamp", timestamp);
    }

    public static void qrLoginConfirm(String clientId, String timestamp) throws BizFailure, ZYException {
        request(MODULE_NAME, "qrLoginConfirm", "clientId", clientId, "timestamp", timestamp);
    }

    /**
     * 发布图文微博
     */
    private static String publishContent(String liveRoomId, String text, String pic, String file, String voice, String audio, String vedio, int reltype) throws BizFailure, ZYException {
        // Private helper behind publishWeibo. Each argument maps to one request key, with vedio
        // sent as video and reltype sent as given. The raw JSON text of the reply is returned.
        JsonElement jsonElement = request(MODULE_NAME, "publish",
                "live_room_id", liveRoomId,
                "content", text,
                "reltype", reltype,
                "pic", pic,
                "file", file,
                "voice", voice,
                "audio", audio,
                "video", vedio);

        try {
            return jsonElement.toString();
        } catch (Exception e) {
            throw new ZYException();
        }

    }

    public static LiveInteractionMessage publishWeibo(int liveRoomId, String text, String pic, String file, String voice, String audio, String vedio) throws BizFailure, ZYException {


        // The room id is sent as text, and reltype is fixed at 0.
        String content = publishContent(String.valueOf(liveRoomId), text, pic, file, voice, audio, vedio, 0);
        // A reply that cannot be read as a JSON object, or that LiveInteractionMessage rejects
        // with JSONException, returns null instead of throwing, so callers must check for null.
        try {
            return new LiveInteractionMessage(new JSONObject(content));
        } catch (JSONException e) {
            return null;

        }
    }

    /**
     * 转发微博内容
     */
    public static LiveInteractionMessage forward(int liveRoomId, Weibo weibo, boolean isAdmin)
            throws BizFailure, ZYException {
        JsonElement jsonElement;
        // Non-admins post through repost, and admins through repost_new with reply_data=1. Both
        // send the weibo's content and its transpond's weibo id, so weibo.getTranspond() must not
        // be null.
        if (!isAdmin) {
            jsonElement = request(MODULE_NAME, "repost",
                    "content", weibo.getContent(),
                    "live_room_id", liveRoomId,
                    "transpond_id",
                    weibo.getTranspond().getWeiboId());
        } else {
            jsonElement = request(MODULE_NAME, "repost_new",
                    "content", weibo.getContent(),
                    "live_room_id", liveRoomId,
                    "transpond_id",
                    weibo.getTranspond().getWeiboId(), "reply_data", 1);
        }
        // Unlike publishWeibo, a parse failure here is rethrown as a ZYException carrying the
        // cause.
        try {
            return new LiveInteractionMessage(new JSONObject(
                    jsonElement.toString()));
        } catch (JSONException e) {
            throw new ZYException(e);
        }
    }

    /**
     * 老师显示列表
     */
    public static List<BaseModel> retrieveHostWeibos(String liveRoomID, int maxId, int pageSize, int includeTop)
            throws BizFailure, ZYException {
        JsonElement jsonElement;
        // A maxId of 0 or less asks for the first page with count=pageSize. A positive maxId sends
        // max_id instead and no count, so pageSize only applies to the first page. For example,
        // maxId 0 with pageSize 20 sends count=20, while maxId 350 sends max_id=350.
        if (maxId <= 0) {
            jsonElement = request(MODULE_NAME, "host_timeline",
                    "live_room_id", liveRoomID, "count", pageSize, "include_top"
                    , includeTop);
        } else {
            jsonElement = request(MODULE_NAME, "host_timeline",
                    "live_room_id", liveRoomID, "max_id", maxId, "include_top"
                    , includeTop);
        }

        return constructWeiboList(jsonElement.toString());
    }

    /**
     * 公开显示列表
     */
    public static List<BaseModel> retrieveWeibos(String liveRoomID, int maxId, int pageSize, int includeTop)
            throws BizFailure, ZYException {
        JsonElement jsonElement;
        // Same paging rule as retrieveHostWeibos, against public_timeline.
        if (maxId <= 0) {

            jsonElement = request(MODULE_NAME, "public_timeline",
                    "live_room_id", liveRoomID, "count", pageSize, "include_top"
                    , includeTop);
        } else {
            jsonElement = request(MODULE_NAME, "public_timeline",
                    "live_room_id", liveRoomID, "max_id", maxId, "include_top"
                    , includeTop);
        }

        return constructWeiboList(jsonElement.toString());

    }

    /**
     * The compressed picture goes as field pic together with live_room_id. The reply text and the
     * local file are kept in AddedAttachment.
     */
    public static AddedAttachment uploadPic(File file, String liveRoomId) throws ZYException, BizFailure {
        JsonElement jsonElement = upload(
                buildRequestUrl(MODULE_NAME, "upload"),
                new FormFile(
                        Compress.compressPictureToByteArray(App.getAppContext(),
                                file), file.getName(), "pic"), "live_room_id", liveRoomId);
        return new AddedAttachment(jsonElement.toString(), file);
    }

    public static AttachVideo uploadVedio(File file, String liveRoomId) throws ZYException, BizFailure {
        // Uses the same upload action as uploadPic but sends the bytes as field video, and maps
        // the reply onto AttachVideo with Gson.
        JsonElement jsonElement = upload(
                buildRequestUrl(MODULE_NAME, "upload"),
                new FormFile(
                        Compress.compressPictureToByteArray(
                                App.getAppContext(),
                                file),
                        file.getName(), "video"), "live_room_id", liveRoomId);
        return new GsonBuilder().create()
                .fromJson(jsonElement, AttachVideo.class);
    }

    /**
     * Expects a JSON array of objects. An element whose LiveInteractionMessage constructor throws
     * JSONException is dropped, so the list can be shorter than the array. A reply that is not an
     * array, or an element that is not an object, ends as ZYException.
     */
    private static List<BaseModel> constructWeiboList(
            String jString) throws ZYException {
        try {
            List<BaseModel> weibos = new ArrayList<BaseModel>();
            JSONArray jsonArray = new JSONArray(jString);
            for (int index = 0; index < jsonArray.length(); index++) {
                JSONObject jsonObject = jsonArray.getJSONObject(index);
                try {
                    LiveInteractionMessage weibo = new LiveInteractionMessage(jsonObject);
                    weibos.add(weibo);
                } catch (JSONException e) {
                }
            }
            return weibos;
        } catch (JSONException e) {
            throw new ZYException();
        }
    }

    public static List<BaseModel> getCoursewareList(String liveRoomID, int page, int count, String seach) throws BizFailure, ZYException {
        // Paged by page and count rather than max_id; seach is sent as search.
        JsonElement jsonElement = request(MODULE_NAME, "getCoursewareList", "id", liveRoomID, "page", page, "count", count, "search", seach);
        return new GsonBuilder().create()
                .fromJson(jsonElement, new TypeToken<List<LiveRoomCourseware>>() {
                }.getType());
    }

    public static List<BaseModel> getVideoLis(String liveRoomID, int page, int count, String seach) throws BizFailure, ZYException {
        // Same paging as getCoursewareList, with results mapped to LiveRoomVideo.
        JsonElement jsonElement = request(MODULE_NAME, "getVideoList", "id", liveRoomID, "page", page, "count", count, "search", seach);
        return new GsonBuilder().create()
                .fromJson(jsonElement, new TypeToken<List<LiveRoomVideo>>() {
                }.getType());
    }

    public static List<BaseModel> getMemberList(String liveRoomID, int page, int count) throws BizFailure, ZYException {
        // Paged by page and count with no search term; members are mapped to User.
        JsonElement jsonElement = request(MODULE_NAME, "getMemberList", "id", liveRoomID, "page", page, "count", count);
        return new GsonBuilder().create()
                .fromJson(jsonElement, new TypeToken<List<User>>() {
                }.getType());
    }

    public static boolean joinCourse(String liveRoomID) throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_NAME, "joinCourse", "id", liveRoomID);
        // Only a reply of exactly 1 counts as joined; 0 or any other number gives false. A reply
        // that cannot be read as a number makes getAsInt throw.
        return jsonElement.getAsInt() == 1;
    }

    public static boolean leaveCourse(String liveRoomID) throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_NAME, "leaveCourse", "id", liveRoomID);
        // Read the same way as joinCourse: true only when the reply is 1.
        return jsonElement.getAsInt() == 1;
    }

}
