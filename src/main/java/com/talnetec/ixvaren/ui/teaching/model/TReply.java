/*
 * Reply to an answer, read from JSON with Gson and read-only: the replying user as a numeric
 * user_id and as a TUser1 in reply_user, then the reply text and its add time.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an answer.
 */
public class TReply extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private String id;
    @SerializedName("user_id")
    private int userId;
    @SerializedName("reply_user")
    private TUser1 replyUser;
    @SerializedName("reply_text")
    private String replyText;
    @SerializedName("add_time")
    private long addTime;

    public String getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public TUser1 getReplyUser() {
        return replyUser;
    }

    public String getReplyText() {
        return replyText;
    }

    public long getAddTime() {
        return addTime;
    }
}
