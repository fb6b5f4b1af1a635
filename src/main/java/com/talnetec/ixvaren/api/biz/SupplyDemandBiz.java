/*
 * Talks to SupplyDemandApi for supply and demand posts: paged lists, one post with its comments,
 * picture upload, publishing and deleting. Lists and posts are parsed with the shared
 * supply-demand Gson from GsonFactory, while the detail reply is split with org.json into the post
 * and its comment block. Upload and publish take the company id from the current user's default
 * organization, so App.getCurrentUser() must return a user. The list calls take the company id as
 * a parameter, and the overloads that omit it use 0.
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
import com.talnetec.ixvaren.model.AppComment;
import com.talnetec.ixvaren.model.AppCommentInfo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.SupplyDemandInfo;
import com.talnetec.ixvaren.ui.model.AddedAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupplyDemandBiz extends BaseBiz {
    private static final String MODULE_SUPPLY_DEMAND = "SupplyDemandApi";

    /**
     * Overload for the first page: maxId defaults to 0.
     */
    public static List<BaseModel> retrieveSupplyDemands(int companyId,
                                                        SupplyDemand.SupplyDemandCategory category, SupplyDemand.SupplyDemandType type, String appId)
            throws BizFailure, ZYException {
        return retrieveSupplyDemands(companyId, category, type, 0, appId);
    }

    /**
     * First page with companyId 0 as well as maxId 0.
     */
    public static List<BaseModel> retrieveSupplyDemands(
            SupplyDemand.SupplyDemandCategory category, SupplyDemand.SupplyDemandType type, String appId)
            throws BizFailure, ZYException {
        return retrieveSupplyDemands(0, category, type, 0, appId);
    }

    /**
     * firstPage is sent as the type parameter and the comment page size is DEFAULT_PAGE_COUNT_10.
     * The reply text goes to constructSupplyDemandInfo, which can return null.
     */
    public static SupplyDemandInfo retrieveSupplyDemandInfo(int supplyOrDemandId, int firstPage) throws BizFailure, ZYException {
        return constructSupplyDemandInfo(request(MODULE_SUPPLY_DEMAND, "getSupplyOrDemandInfo",
                "supplyordemand_id", supplyOrDemandId, "type", firstPage, "count", DEFAULT_PAGE_COUNT_10)
                .toString());
    }

    /**
     * Full list call that the overloads delegate to. type and category must be non-null because
     * their getVal codes are sent. companyId and maxId go out as given; for example, the overload
     * without a company sends company_id=0 and max_id=0.
     */
    public static List<BaseModel> retrieveSupplyDemands(int companyId,
                                                        SupplyDemand.SupplyDemandCategory category, SupplyDemand.SupplyDemandType type, int maxId, String appId)
            throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_SUPPLY_DEMAND, "getSupplyOrDemand",
                buildeHeader("app-id", appId),
                "company_id", companyId, "type", type.getVal(), "category", category.getVal(), "max_id", maxId, "count", DEFAULT_PAGE_COUNT);
        List<SupplyDemand> supplyDemands = GsonFactory.getSupplyDemandGson().fromJson(jsonElement, new TypeToken<List<SupplyDemand>>() {
        }.getType());
        // Copies element by element into a List<BaseModel>, since a List<SupplyDemand> cannot be
        // returned as one.
        List<BaseModel> list = new ArrayList<BaseModel>();
        for (SupplyDemand supplyDemand : supplyDemands) {
            list.add(supplyDemand);
        }
        return list;
    }

    public static List<BaseModel> retrieveSupplyDemands(
            SupplyDemand.SupplyDemandCategory category, SupplyDemand.SupplyDemandType type, int maxId, String appId)
            throws BizFailure, ZYException {
        return retrieveSupplyDemands(0, category, type, maxId, appId);
    }

    public static AddedAttachment uploadPic(File file,
                                            SupplyDemand.SupplyDemandType type) throws ZYException, BizFailure {
        // The compressed picture is sent as field pic, with the current user's default org as
        // company_id and the type code. The reply text and the local file go into AddedAttachment.
        JsonElement jsonElement = upload(
                buildRequestUrl(MODULE_SUPPLY_DEMAND, "upload"),
                new FormFile(
                        Compress.compressPictureToByteArray(App.getAppContext(), file),
                        file.getName(), "pic"),
                "company_id", App.getCurrentUser().getDefaultOrgId(), "type", type.getVal());
        return new AddedAttachment(jsonElement.toString(), file);
    }

    public static SupplyDemand publish(SupplyDemand.SupplyDemandCategory category,
                                       SupplyDemand.SupplyDemandType type, String content, String assistants, String fileHash) throws BizFailure, ZYException {
        // The post is always filed under the current user's default organization.
        int comapny_id = App.getCurrentUser().getDefaultOrgId();
        // assistants is sent as pic and fileHash as file, and the reply is mapped to the created
        // post.
        JsonElement jsonElement = request(MODULE_SUPPLY_DEMAND, "publish",
                "company_id", comapny_id, "content", content, "type",
                type.getVal(), "category", category.getVal(),"pic", assistants,"file", fileHash);
        return GsonFactory.getSupplyDemandGson().fromJson(jsonElement, SupplyDemand.class);
    }

    /**
     * Builds the detail view from one reply that must hold the supplyordemand, comments and
     * comment keys. The same text is parsed twice: here for the post, and in constructCommentInfo
     * for the comments.
     */
    private static SupplyDemandInfo constructSupplyDemandInfo(String jsonString) throws ZYException {
        try {
            SupplyDemandInfo supplyDemandInfo = new SupplyDemandInfo();
            // An exact "{}" reply yields null rather than an empty info. A spaced "{ }" does not
            // match and ends as ZYException once supplyordemand is found missing.
            if(jsonString.equals("{}") ){
                return null;
            }
            JSONObject obj = new JSONObject(jsonString);
            String supply_demand_str = obj.getString("supplyordemand");
            supplyDemandInfo.setSupplyDemand(GsonFactory.getSupplyDemandGson().fromJson(supply_demand_str, SupplyDemand.class));
            supplyDemandInfo.setAppComment(constructCommentInfo(jsonString));
            return supplyDemandInfo;
        } catch (JSONException e) {
            throw new ZYException();
        }
    }

    /**
     * Reads the comments array and the comment count from the same detail reply; any missing key
     * becomes ZYException.
     */
    private static AppCommentInfo constructCommentInfo(String jsonString) throws ZYException {
        try {
            JSONObject obj = new JSONObject(jsonString);
            String comments_str = obj.getString("comments");
            int comment_count = obj.getInt("comment");
            AppCommentInfo commentInfo = new AppCommentInfo();
            // Gson builds an ArrayList for a List type, which this cast relies on.
            commentInfo
                    .setComments(
                            (ArrayList<AppComment>) new GsonBuilder()
                                    .serializeNulls()
                                    .create()
                                    .fromJson(comments_str,
                                            new TypeToken<List<AppComment>>() {
                                            }.getType()));
            commentInfo.setCommentCount(comment_count);
            return commentInfo;
        } catch (JSONException e) {
            throw new ZYException();
        }
    }

    public static void delete(int id) throws BizFailure, ZYException {
        // Deletes by id; the reply is ignored.
        request(MODULE_SUPPLY_DEMAND, "doDel", "id", id);
    }
}
