/*
 * Models a comment on a Weibo post, created either empty and filled through setters, or from a
 * server JSONObject. The JSON constructor requires uid, content, comment_id, uname and timestamp.
 * It also reads the optional face, status, reply and weibo_id keys, and pulls a voice attachment
 * out of type_data into a ZYAudio. getWeiboId prefers the attached Weibo over the stored id.
 * equals treats two comments as one when their comment ids match or when they share a negative
 * cacheId.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.util.audio.ZYAudio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends BaseModel
{
    public static enum CommentType
    {
        // 仅评论
        COMMENT_ONLY,

        // 转发并评论
        TRANSPOND_WEIBO;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to TRANSPOND_WEIBO, and the JSON constructor leaves it unchanged.
     */
    protected CommentType type = CommentType.TRANSPOND_WEIBO;

    protected int commentId;

    protected int replyCommentId;

    protected int weiboId;

    protected int uid;

    protected String uname;

    protected String face;

    protected long ctime;

    protected long timestamp;

    protected int replyUid;

    protected String content;

    protected boolean hasDel;

    protected String replyJson;

    protected int cacheId;

    protected Weibo weibo;

    protected ZYAudio audio;

    public Comment()
    {
    }

    /**
     * getInt, getString and getLong throw JSONException when any of the five required keys is
     * missing or cannot be converted, so the constructor never completes with those fields unset.
     */
    public Comment(JSONObject obj) throws JSONException
    {
        setUid(obj.getInt("uid"));
        setContent(obj.getString("content"));
        setCommentId(obj.getInt("comment_id"));
        setUname(obj.getString("uname"));

        // Assigned directly, so unlike setTimestamp the value is not passed through
        // DatetimeUtil.processTimeToPhpTime.
        timestamp = obj.getLong("timestamp");

        if (obj.has("face"))
        {
            face = obj.getString("face");
        }

        if (obj.has("status"))
        {
            // Read as text first so that a status sent as false or null is skipped instead of
            // being passed to the Weibo constructor.
            String statusJson = obj.getString("status");

            if (statusJson != null && !statusJson.equals("false") && !statusJson.equals("null"))
            {
                setWeibo(new Weibo(obj.getJSONObject("status")));
            }
        }

        if (obj.has("reply_comment_id"))
        {
            setReplyCommentId(obj.getInt("reply_comment_id"));
        }

        if (obj.has("reply_uid"))
        {
            setReplyUid(obj.getInt("reply_uid"));
        }

        if (obj.has("weibo_id"))
        {
            setWeiboId(obj.getInt("weibo_id"));
        }

        // 解析评论中所包含的非文字消息
        if (obj.has("type_data"))
        {
            String typeDataJson = obj.getString("type_data");
            if (typeDataJson != null && !typeDataJson.equals("null")
                    && !typeDataJson.equals("false"))
            {
                // type_data arrives as text and is parsed into an array here. Every item must
                // carry a "type" key, or getString throws.
                JSONArray typedata = new JSONArray(typeDataJson);
                for (int j = 0; j < typedata.length(); j++)
                {
                    JSONObject typeItem = typedata.getJSONObject(j);
                    if (typeItem.getString("type").equals("voice"))
                    {
                        // Each voice item overwrites audio, so with two voice items the second one
                        // is kept.
                        audio = new ZYAudio(typeItem.getJSONObject("value"));
                    }
                }
            }
        }
    }

    public CommentType getType()
    {
        return type;
    }

    public void setType(CommentType type)
    {
        this.type = type;
    }

    public String getReplyJson()
    {
        return replyJson;
    }

    public void setReplyJson(String replyJson)
    {
        this.replyJson = replyJson;
    }

    public String getUname()
    {
        return uname;
    }

    public void setUname(String uname)
    {
        this.uname = uname;
    }

    public int getUid()
    {
        return uid;
    }

    public void setUid(int uid)
    {
        this.uid = uid;
    }

    public Weibo getWeibo()
    {
        return weibo;
    }

    public void setWeibo(Weibo weibo)
    {
        this.weibo = weibo;
    }

    public boolean checkValid()
    {
        return true;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public long getCtime()
    {
        return ctime;
    }

    public void setCtime(long ctime)
    {
        this.ctime = DatetimeUtil.processTimeToPhpTime(ctime);
    }

    public int getReplyUid()
    {
        return replyUid;
    }

    public void setReplyUid(int replyUid)
    {
        this.replyUid = replyUid;
    }

    public int getCommentId()
    {
        return commentId;
    }

    public void setCommentId(int commentId)
    {
        this.commentId = commentId;
    }

    public int getReplyCommentId()
    {
        return replyCommentId;
    }

    public void setReplyCommentId(int replyCommentId)
    {
        this.replyCommentId = replyCommentId;
    }

    public int getWeiboId()
    {
        // When a Weibo is attached, its id takes priority over the weiboId read from weibo_id or
        // set through setWeiboId.
        if (weibo != null)
        {
            return weibo.getWeiboId();
        }

        return weiboId;
    }

    public void setWeiboId(int weiboId)
    {
        this.weiboId = weiboId;
    }

    public String getUserface()
    {
        return face;
    }

    /**
     * Writes the same face field that the JSON constructor fills from the "face" key.
     */
    public void setUserface(String userface)
    {
        face = userface;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = DatetimeUtil.processTimeToPhpTime(timestamp);
    }

    public int getCacheId()
    {
        return cacheId;
    }

    public void setCacheId(int cacheId)
    {
        this.cacheId = cacheId;
    }

    public boolean HasDel()
    {
        return hasDel;
    }

    public void setHasDel(boolean hasDel)
    {
        this.hasDel = hasDel;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Comment)
        {
            Comment comment = (Comment) o;
            // Example: comment ids 7 and 7 match. Ids 0 and 0 match only when the cacheIds are
            // equal. Ids 7 and 0 still match through the next branch when both cacheIds are -2.
            if (comment.commentId == commentId && (commentId != 0 || comment.cacheId == cacheId))
            {
                return true;
            }
            else if (comment.cacheId < 0 && comment.cacheId == cacheId)
            {
                // cacheId < 0 时，cacheId相同也视为同一条评论
                return true;
            }
        }

        return false;
    }

    /* ============================getters and setters====================================== */
    public ZYAudio getAudio()
    {
        return audio;
    }

    public void setAudio(ZYAudio audio)
    {
        this.audio = audio;
    }
}
