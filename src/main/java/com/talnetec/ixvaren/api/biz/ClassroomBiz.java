/*
 * Wraps the CourseApi module of the server: each static method sends one named call through the
 * inherited request or upload helper and turns the JSON answer into models. Listing and lookup
 * calls decode straight into Classroom objects with Gson. subscribe instead goes through org.json
 * first to pull out one nested field. The three message calls share constructServingMessage, which
 * adds a custom TypeData deserializer. Picture uploads compress the file before posting it as a
 * multipart field named pic, and no state is kept between calls.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.gson.TypeDataDeserializer;
import com.talnetec.ixvaren.ui.model.AddedAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassroomBiz extends BaseBiz {

    /**
     * Module name under which every request in this class is sent.
     */
    public static final String MODULE_SERVING = "CourseApi";

    public static List<BaseModel> retrieveServings(
        int userId, boolean isAll, int maxId, String serviceName, int count, String appId)
        throws BizFailure, ZYException {

        // The app id travels as a request header built by buildeHeader, while the rest go as
        // parameters; isAll is sent as 1 or 0 and is_cloud is always 0.
        JsonElement serivceListJson = request(MODULE_SERVING, "ReadServiceList",
                buildeHeader("app-id", appId),
            "user_id", userId,
            "all", isAll ? 1 : 0,
            "max_id", maxId,
            "service_name", serviceName,
            "count", count,
                "is_cloud", 0);

        GsonBuilder builder = new GsonBuilder().serializeNulls();
        Gson gson = builder.create();
        List<Classroom> serivceList = gson.fromJson(serivceListJson, new TypeToken<List<Classroom>>() {
        }.getType());

        // A List<Classroom> cannot be returned as List<BaseModel> because Java generics are
        // invariant, so the items are copied into a new list of the wider type.
        List<BaseModel> retList = new ArrayList<BaseModel>();
        retList.addAll(serivceList);

        return retList;
    }

    public static Classroom retrieveServingById(int id) throws BizFailure, ZYException {

        // One service is looked up by id and decoded straight from the response into a Classroom.
        JsonElement servingJson = request(MODULE_SERVING, "GetServiceInfo", "service_id", id);

        GsonBuilder builder = new GsonBuilder().serializeNulls();
        Gson gson = builder.create();

        Classroom serving = gson.fromJson(servingJson, Classroom.class);

        return serving;
    }

    public static ClassroomMessage subscribe(int servingId, int userId) throws BizFailure, ZYException {
        // The response is turned back into JSON text so that org.json can read it.
        String json = request(MODULE_SERVING, "DoFollow",
            "service_id", servingId,
            "user_id", userId
        ).toString();

        JSONObject object;
        try {
            object = new JSONObject(json);
            Gson gson = new Gson();
            // service_message is read as a string and then decoded a second time, by Gson, into a
            // ClassroomMessage.
            return gson.fromJson(object.getString("service_message"), ClassroomMessage.class);
        } catch (JSONException e) {
            throw new BizFailure();
        }

    }

    public static boolean unSubscribe(int servingId, int userId) throws BizFailure, ZYException {
        // The whole response is read as one boolean value rather than as an object.
        return request(MODULE_SERVING, "CancelFollow",
            "service_id", servingId,
            "user_id", userId
        ).getAsBoolean();
    }

    public static List<ClassroomMessage> publish(int serviceId, int companyId, String content, String picPath) throws BizFailure, ZYException {
        // content and pic are sent as given, and the answer is decoded as a list of messages by
        // constructServingMessage.
        JsonElement element = request(MODULE_SERVING, "PublishInfo",
            "service_id", serviceId,
            "service_company_id", companyId,
            "content", content,
            "pic", picPath
        );
        return constructServingMessage(element);
    }

    public static List<ClassroomMessage> publishByKeyword(int serviceId, int companyId, String keyword) throws BizFailure, ZYException {
        // Same shape as publish but against PublishKeyword, with the keyword carried in the
        // content field and no picture.
        JsonElement element = request(MODULE_SERVING, "PublishKeyword",
            "service_id", serviceId,
            "service_company_id", companyId,
            "content", keyword
        );

        return constructServingMessage(element);
    }

    public static List<ClassroomMessage> retrieveMessages(int serviceId, int maxId) throws BizFailure, ZYException {
        JsonElement element;
        // -1 means no paging anchor: max_id is left out so the first page is asked for, while any
        // other value, 0 included, is sent as max_id. Both branches ask for DEFAULT_PAGE_COUNT
        // items.
        if (maxId == -1) {
            element = request(MODULE_SERVING, "GetServiceMessage",
                "service_id", serviceId,
                "count", DEFAULT_PAGE_COUNT
            );
        } else {
            element = request(MODULE_SERVING, "GetServiceMessage",
                "service_id", serviceId,
                "max_id", maxId,
                "count", DEFAULT_PAGE_COUNT
            );
        }
        return constructServingMessage(element);
    }

    private static List<ClassroomMessage> constructServingMessage(JsonElement element) throws ZYException {
        // TypeData fields inside each message are decoded by TypeDataDeserializer instead of by
        // Gson's reflection.
        GsonBuilder builder = new GsonBuilder()
            .registerTypeAdapter(TypeData.class, new TypeDataDeserializer())
            .serializeNulls();
        Gson gson = builder.create();
        // The anonymous TypeToken subclass keeps the List<ClassroomMessage> type at runtime, so
        // Gson builds ClassroomMessage items rather than generic maps.
        List<ClassroomMessage> servingMessageList = gson.fromJson(element, new TypeToken<List<ClassroomMessage>>() {

        }.getType());
        return servingMessageList;
    }

    public static AddedAttachment uploadPic(final File picF) throws BizFailure, ZYException {
        // The picture is compressed into bytes first, then posted to CourseApi's upload call under
        // the form field pic with the file's own name.
        JsonElement element = upload(buildRequestUrl(MODULE_SERVING, "upload"), new FormFile(Compress.compressPictureToByteArray(App.getAppContext(), picF), picF.getName(), "pic")
        );


        // The response's JSON text is paired with the local file, so the caller keeps both the
        // server's reply and the chosen picture.
        AddedAttachment pAttachment = new AddedAttachment(element.toString(), picF);

        return pAttachment;
    }

    public static String uploadPicture(File file) throws BizFailure, ZYException {
        // Same upload as uploadPic, but only the response's JSON text is returned, so a string
        // answer keeps its surrounding quotes.
        JsonElement jsonElement = upload(buildRequestUrl(MODULE_SERVING, "upload"), new FormFile(Compress.compressPictureToByteArray(App.getAppContext(), file), file.getName(), "pic"));

        return jsonElement.toString();
    }
}
