/*
 * Wraps the ServiceApi actions for service accounts: listing, details, follow and unfollow,
 * publishing posts and keywords, reading messages, service types and picture uploads. Each public
 * method sends one request through the inherited request or upload helper and turns the returned
 * JsonElement into models with Gson or org.json. The three calls that return messages share
 * constructServingMessage, so their replies must be arrays of ServingMessage, which may hold
 * TypeData fields. Every method is static and no state is kept between calls.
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
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.model.ServingType;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.gson.TypeDataDeserializer;
import com.talnetec.ixvaren.ui.model.AddedAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServingBiz extends BaseBiz {
    /**
     * Module name sent with every request in this class.
     */
    public static final String MODULE_SERVING = "ServiceApi";

    /**
     * 获取服务列表
     */
    public static List<BaseModel> retrieveServings(int userId, boolean all, int maxId, String serviceName, int count, String companyCode, String for_type) throws BizFailure, ZYException {

        // all becomes 1 or 0, is_cloud is always 0, and a null for_type is sent as an empty
        // string. For example, all=true with for_type=null sends all=1 and for_type="".
        JsonElement jsonElement = request(MODULE_SERVING, "ReadServiceList", buildeHeader("app-id", companyCode), "user_id", userId, "all", all ? 1 : 0, "max_id", maxId, "service_name", serviceName, "count", count, "is_cloud", 0, "for_type", for_type == null ? "" : for_type);
        // Gson first builds a List<Serving>. It is copied into a List<BaseModel> because a
        // List<Serving> cannot be returned as a List<BaseModel> directly.
        List<Serving> servings = new GsonBuilder()
                .serializeNulls()
                .create()
                .fromJson(
                        jsonElement,
                        new TypeToken<List<Serving>>() {
                        }.getType());
        List<BaseModel> list = new ArrayList<>();
        list.addAll(servings);
        return list;
    }

    /**
     * 获取服务详情
     */
    public static Serving retrieveServingById(int serviceId) throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_SERVING, "GetServiceInfo", "service_id", serviceId);
        return new GsonBuilder().serializeNulls().create().fromJson(jsonElement, Serving.class);
    }

    /*
     * 关注服务
     */
    public static ServingMessage subscribe(int serviceId, int userId) throws BizFailure, ZYException {
        // The reply is turned back into text so org.json can pick out service_message, which Gson
        // then parses. A missing key raises JSONException, which is reported as BizFailure.
        String jsonString = request(MODULE_SERVING, "DoFollow", "service_id", serviceId, "user_id", userId)
                .toString();
        try {
            JSONObject obj = new JSONObject(jsonString);
            return new Gson().fromJson(obj.getString("service_message"), ServingMessage.class);
        } catch (JSONException e) {
            throw new BizFailure();
        }
    }

    /*
     * 取消关注
     */
    public static boolean unSubscribe(int serviceId, int userId) throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_SERVING, "CancelFollow", "service_id", serviceId, "user_id", userId);
        // The reply must be a single JSON value; calling getAsBoolean on a JSON object throws.
        return jsonElement.getAsBoolean();
    }

    /**
     * 服务发布消息(图文)
     */
    public static List<ServingMessage> publish(int serviceId, int companyId,
                                               String content, String assistants) throws BizFailure, ZYException {
        // assistants is sent as the pic parameter next to content, and the reply is read as a list
        // of ServingMessage.
        return constructServingMessage(request(MODULE_SERVING, "PublishInfo", "service_id", serviceId,
                "service_company_id", companyId, "content", content, "pic", assistants));
    }

    /*
     * 服务发布关键词
     */
    public static List<ServingMessage> publishByKeyword(int serviceId, int companyId,
                                                        String keywords) throws BizFailure, ZYException {
        // keywords travel in the content parameter; unlike publish, no pic is sent.
        return constructServingMessage(request(MODULE_SERVING, "PublishKeyword", "service_id", serviceId,
                "service_company_id", companyId, "content", keywords));
    }

    /*
     * 获取服务消息列表
     */
    public static List<ServingMessage> retrieveMessages(int serviceId,
                                                        int maxId) throws BizFailure, ZYException {
        JsonElement serviceMessage;
        // A maxId of -1 means the first page, so max_id is left out. Any other value, including 0,
        // is sent as max_id. Both branches ask for DEFAULT_PAGE_COUNT items.
        if (maxId == -1) {
            serviceMessage = request(MODULE_SERVING, "GetServiceMessage", "service_id", serviceId, "count", DEFAULT_PAGE_COUNT);
        } else {
            serviceMessage = request(MODULE_SERVING, "GetServiceMessage", "service_id", serviceId, "max_id", maxId, "count", DEFAULT_PAGE_COUNT);
        }
        return constructServingMessage(serviceMessage);
    }

    /*
     * 获取服务类型
     */
    public static List<ServingType> getAllServingType() throws BizFailure, ZYException {
        // The reply must be a JSON array of service types.
        JsonElement jsonElement = request(MODULE_SERVING, "readServiceTypeList");
        return new GsonBuilder().serializeNulls().create().fromJson(jsonElement, new TypeToken<List<ServingType>>() {
        }.getType());
    }

    /**
     * Parses a message array with TypeDataDeserializer registered, so every TypeData field inside
     * a ServingMessage is built by that deserializer instead of by Gson's reflection.
     */
    private static List<ServingMessage> constructServingMessage(
            JsonElement jElement) throws ZYException {

        return new GsonBuilder().registerTypeAdapter(TypeData.class, new TypeDataDeserializer()).serializeNulls().create().
                fromJson(jElement, new TypeToken<List<ServingMessage>>() {
                }.getType());
    }

    /**
     * The picture is compressed into a byte array before upload and sent as form field pic under
     * the file's own name. The raw reply text and the local file are kept together in
     * AddedAttachment.
     */
    public static AddedAttachment uploadPic(File file) throws BizFailure, ZYException {
        JsonElement jsonElement = upload(buildRequestUrl(MODULE_SERVING, "upload"),
                new FormFile(
                        Compress.compressPictureToByteArray(
                                App.getAppContext(),
                                file),
                        file.getName(), "pic"));

        return new AddedAttachment(jsonElement.toString(), file);
    }

    /**
     * 上传图片
     */
    public static String uploadPicture(File file) throws BizFailure, ZYException{

        // Same upload as uploadPic, but only the reply's JSON text is returned; a JSON string
        // reply keeps its surrounding quotes in that text.
        String string =  upload(buildRequestUrl(MODULE_SERVING, "upload"),
                new FormFile(
                        Compress.compressPictureToByteArray(
                                App.getAppContext(),
                                file),
                        file.getName(), "pic")).toString();

        return string;
    }

}
