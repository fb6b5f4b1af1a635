/*
 * Calls SquareApi for the discovery square. The first load returns groups and services together in
 * SG, and comments can be added, paged and deleted. Each comment page arrives as an object holding
 * the comment list and a total count, which constructCommentInfo splits with org.json before Gson
 * builds the list.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.model.AppComment;
import com.talnetec.ixvaren.model.AppCommentInfo;
import com.talnetec.ixvaren.model.Group;
import com.talnetec.ixvaren.model.Serving;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareBiz extends BaseBiz {
    public static final String MODULE_SQUARE = "SquareApi";

    /**
     * InitFind takes no parameters; the reply object is mapped onto SG.
     */
    public static SG retrieveSG() throws BizFailure, ZYException {
        JsonElement jsonElement = request(MODULE_SQUARE,
                "InitFind");
        return new GsonBuilder().serializeNulls().create()
                .fromJson(jsonElement, SG.class);
    }

    /**
     * Holder for the InitFind reply: GroupData fills mGroups and ServiceData fills mServings. A
     * key missing from the reply leaves its list null.
     */
    public static class SG {

        @SerializedName("GroupData")
        private List<Group> mGroups;

        @SerializedName("ServiceData")
        private List<Serving> mServings;

        public List<Group> getGroups() {
            return mGroups;
        }

        public void setGroups(List<Group> mGroups) {
            this.mGroups = mGroups;
        }

        public List<Serving> getServings() {
            return mServings;
        }

        public void setServings(List<Serving> mServings) {
            this.mServings = mServings;
        }

    }

    public static AppComment comment(
            int type,
            int keyId,
            int keyUid,
            String comment,
            int unreadId) throws BizFailure, ZYException {
        // keyId goes out as appid, keyUid as appuid and unreadId as toid, while type is sent
        // unchanged. The reply is mapped to the created comment.
        JsonElement jsonElement = request(
                MODULE_SQUARE,
                "doAddComment",
                "type", type,
                "appid", keyId,
                "appuid", keyUid,
                "comment", comment,
                "toid", unreadId
        );

        return new GsonBuilder().serializeNulls().create()
                .fromJson(jsonElement, AppComment.class);
    }

    public static AppCommentInfo retrieveComment(int keyId, int type, int maxId) throws BizFailure, ZYException {
        // max_id is always sent, even when maxId is 0, with DEFAULT_PAGE_COUNT as the page size.
        return constructCommentInfo(request(
                MODULE_SQUARE,
                "getAppComment",
                "type", type,
                "appid", keyId,
                "max_id", maxId,
                "count", DEFAULT_PAGE_COUNT
        ).toString());
    }

    /**
     * Expects an object such as {"comments":[...],"comment":12}. The list is read from comments
     * and the count from comment, so the count is taken as sent rather than from the list size. A
     * missing key or bad JSON becomes ZYException.
     */
    private static AppCommentInfo constructCommentInfo(String jsonString) throws ZYException {
        try {
            JSONObject obj = new JSONObject(jsonString);
            String comments_str = obj.getString("comments");
            int comment_count = obj.getInt("comment");
            AppCommentInfo commentInfo = new AppCommentInfo();
            // The cast to ArrayList holds because Gson builds an ArrayList for a List type.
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

    public static void deleteComment(int commentId)
            throws BizFailure, ZYException {
        // The reply is ignored, so nothing is returned on success.
        request(MODULE_SQUARE, "deleteComment", "comment_id",
                commentId);
    }

}
