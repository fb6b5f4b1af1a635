/*
 * Models one feed post built from a server JSON object: its scalar fields, per-type attachment
 * lists and an optional nested forwarded post. The JSON constructor reads required keys directly
 * and optional keys behind has() checks. It then walks the type_data array to fill the attachment
 * lists and the single-valued payloads, and stores the source object for toJsonString. The
 * no-argument constructor only creates empty attachment lists, so every other field keeps its
 * default until a setter fills it. Two lazily built views merge attachment lists for display, and
 * equals plus update let a list of posts match an entry and refresh its counters.
 */
package com.talnetec.ixvaren.model;

import android.annotation.SuppressLint;

import cn.ixvaren.android.utils.gson.BooleanSerializer;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.util.BuildModelDebugUtil;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers TYPE_STRING_RES_MAP, a HashMap keyed by Integer.
 */
@SuppressLint("UseSparseArrays")
public class Weibo extends BaseModel {
    private static final long serialVersionUID = 1L;
    public static final int REL_TYPE_DEFAULT = 0;
    public static final int REL_TYPE_GROUP = 8;
    public static final int REL_TYPE_RECRUITMENT = 9;
    public static final int REL_TYPE_SUPPLY = 10;
    public static final int REL_TYPE_DEMAND = 11;
    public static final int REL_TYPE_ACTIVITY = 12;
    public static final int REL_TYPE_POLICY = 13;

    /**
     * Maps rel types 9 to 13 to string resources; REL_TYPE_DEFAULT and REL_TYPE_GROUP have no
     * entry, so get returns null for them. The map is public and mutable, filled once by the
     * static block below.
     */
    public static final Map<Integer, Integer> TYPE_STRING_RES_MAP = new HashMap<Integer, Integer>();

    static {
        TYPE_STRING_RES_MAP.put(REL_TYPE_RECRUITMENT, R.string.recruitment);
        TYPE_STRING_RES_MAP.put(REL_TYPE_SUPPLY, R.string.supply);
        TYPE_STRING_RES_MAP.put(REL_TYPE_DEMAND, R.string.demand);
        TYPE_STRING_RES_MAP.put(REL_TYPE_ACTIVITY, R.string.activity);
        TYPE_STRING_RES_MAP.put(REL_TYPE_POLICY, R.string.policy);
    }

    /**
     * setFrom maps numeric codes 0 to WEB, 1 to PHONE, 2 to ANDROID and 3 to IPHONE, which is not
     * the declaration order.
     */
    public enum From {
        WEB, IPHONE, ANDROID, PHONE
    }

    private int comment;
    private String content;
    private String cTime;
    private int companyId;
    private From from;
    private int weiboId;
    private int uid;
    private String username;
    private String type;
    /**
     * Set as the last step of the JSON constructor and returned by toJsonString; it stays null for
     * posts built with the no-argument constructor.
     */
    private String jsonString;
    private int transpondCount;
    private int transpondId;
    private ArrayList<AttachPic> attachPics;
    private ArrayList<AttachFile> attacheFiles;
    private ArrayList<AttachAudio> attachAudios;
    private ArrayList<AttachVideo> attachVideos;
    private ArrayList<CloudNode> attachCloudFiles;
    private ZYAudio audio;
    private boolean isTop;
    private boolean read;

    private boolean favorited;
    private boolean hasLike;
    /**
     * Counts the entries in the post's like array rather than reading a total from the server.
     */
    private int likes;
    private String userface;
    /**
     * Parsed recursively from transpond_data; null when the post forwards nothing or when the
     * forwarded post was deleted.
     */
    private Weibo transpond;

    /**
     * Read by equals: a negative value makes two posts match on cacheId instead of weiboId.
     */
    private int cacheId;
    private long timestamp;
    private String orgName;

    // 标识微博是否问卷
    private boolean isVote;
    // 问卷id
    private int voteId;
    private String voteUrl;

    /**
     * Searched by isBelongToThisCategory with a plain substring match.
     */
    private String allCategoryStr = "";

    /**
     * Compared with the REL_TYPE constants by isCommonWeibo and usable as a key into
     * TYPE_STRING_RES_MAP.
     */
    private int relType;
    private int relevancy;

    // 相关评论
    private ArrayList<Comment> commentList;

    // 是否转发微博已被删除
    private boolean transWbHasDel;

    private SharedSource sharedSource;

    private CardWeibo cardWeibo;

    private String sinaWeiboUrl;
    private String sinaWeiboJsonStr;

    // 是否被删除
    private boolean isDel;

    /**
     * Set only when the post forwards another one, that is when transpond_id is nonzero and
     * transpond_data is present.
     */
    private String tempJsonString;

    /**
     * Creates an empty post for setters to fill; the five attachment lists start empty so the
     * display views can addAll them without a null check.
     */
    public Weibo() {
        attachPics = new ArrayList<AttachPic>();
        attacheFiles = new ArrayList<AttachFile>();
        attachAudios = new ArrayList<AttachAudio>();
        attachVideos = new ArrayList<AttachVideo>();
        attachCloudFiles = new ArrayList<CloudNode>();
    }

    /**
     * Keys read with getInt or getString without a has() check are required, and a missing or
     * mistyped one raises JSONException. The catch logs the error with the source object through
     * BuildModelDebugUtil and rethrows it, so a partly built Weibo never reaches the caller.
     */
    public Weibo(JSONObject jsonObject) throws JSONException {
        super();

        try {
            // The lists must exist before parsing because the type_data loop appends to them.
            this.attachPics = new ArrayList<AttachPic>();
            this.attacheFiles = new ArrayList<AttachFile>();
            this.attachAudios = new ArrayList<AttachAudio>();
            this.attachVideos = new ArrayList<AttachVideo>();
            this.attachCloudFiles = new ArrayList<CloudNode>();

            setComment(jsonObject.getInt("comment"));
            setContent(jsonObject.getString("content"));
            setCompanyId(jsonObject.getInt("company_id"));
            setCtime(jsonObject.getString("ctime"));
            setWeiboId(jsonObject.getInt("weibo_id"));
            setUid(jsonObject.getInt("uid"));
            // A code outside 0 to 3 leaves from null.
            setFrom(jsonObject.getInt("from"));

            if (jsonObject.has("is_readed")) {
                setRead(jsonObject.getBoolean("is_readed"));
            }

            // is_top is numeric, and only the value 1 sets isTop.
            setTop(jsonObject.getInt("is_top") == 1);
            setRelType(jsonObject.getInt("reltype"));
            setRelevancy(jsonObject.getInt("relevancy"));

            if (jsonObject.has("type")) {
                setType(jsonObject.getString("type"));
            }

            setTranspondCount(jsonObject.getInt("transpond"));
            setTranspondId(jsonObject.getInt("transpond_id"));

            if (jsonObject.has("haslike")) {
                this.hasLike = jsonObject.getInt("haslike") == 1;
            }


            // like holds a JSON array serialised as a string, and its length becomes likes; for
            // example, two user objects give likes = 2. A literal "null" leaves likes at 0.
            if (jsonObject.has("like") &&
                    jsonObject.getString("like") != null &&
                    !jsonObject.getString("like").equals("null")) {
                JSONArray likeUserJAry = new JSONArray(jsonObject.getString("like"));
                likes = likeUserJAry.length();
            }

            // 判断是boolean值还是数字
            if (jsonObject.has("favorited")) {
                // A string longer than one character, such as "true", is read with getBoolean. A
                // single character such as "1" or "0" is read with getInt, and any nonzero value
                // counts as true. A "null" value leaves favorited false.
                String f = jsonObject.getString("favorited");
                if (!f.equals("null")) {
                    if (f.length() > 1) {
                        setFavorited(jsonObject.getBoolean("favorited"));
                    } else {
                        if (jsonObject.getInt("favorited") != 0) {
                            setFavorited(true);
                        } else {
                            setFavorited(false);
                        }
                    }
                }
            }

            if (jsonObject.has("face")) {
                setUserface(jsonObject.getString("face"));
            }

            if (jsonObject.has("uname")) {
                setUsername(jsonObject.getString("uname"));
            }

            // Optional; without it the timestamp stays 0.
            if (jsonObject.has("timestamp")) {
                setTimestamp(jsonObject.getLong("timestamp"));
            }

            if (jsonObject.has("org_name")) {
                setOrgName(jsonObject.getString("org_name"));
            }
            // The forwarded post is read only when transpond_id is nonzero. A transpond_data of
            // "false" marks the original as deleted, and any other value must be an object, parsed
            // by this same constructor. An error inside that nested parse is therefore logged and
            // rethrown from here as well.
            if (transpondId != 0 && jsonObject.has("transpond_data")) {
                if (jsonObject.getString("transpond_data").equals("false")) {
                    transWbHasDel = true;
                } else {
                    transpond = new Weibo(jsonObject.getJSONObject("transpond_data"));
                }

                // Stored in both branches above, before type_data is read.
                tempJsonString = jsonObject.toString();

            }

            // type_data is required: the strings "null" and "false" mean no entries, and anything
            // else must be a JSON array string. Each element carries a type plus a value or data
            // payload, and elements with an unrecognised type are skipped.
            String typeData = jsonObject.getString("type_data");
            if (typeData != null &&
                    !typeData.equals("null") &&
                    !typeData.equals("false")) {
                JSONArray typeDataJAry = new JSONArray(typeData);
                for (int i = 0; i < typeDataJAry.length(); i++) {
                    JSONObject obj = typeDataJAry.getJSONObject(i);
                    String type = obj.getString("type");
                    // Only the last share entry is kept, as with voice, vote, sina and notice;
                    // image, file, cloud_file, audio and video entries accumulate in their lists.
                    if (type.equals("share")) {
                        obj = obj.getJSONObject("value");
                        sharedSource = new SharedSource(obj.getInt("relevancy"), obj.getInt("reltype"));
                    } else if (type.equals("image")) {
                        attachPics.add(new AttachPic(obj));
                    } else if (type.equals("file")) {
                        attacheFiles.add(new AttachFile(obj));
                    } else if (type.equals("cloud_file")) {
                        // Cloud files are decoded with Gson from the string under data, not with
                        // org.json. BooleanSerializer is registered for both Boolean and boolean,
                        // so CloudNode's boolean fields pass through it. A new Gson is built for
                        // each such entry.
                        BooleanSerializer booleanSerializer = new BooleanSerializer();
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Boolean.class, booleanSerializer)
                                .registerTypeAdapter(boolean.class, booleanSerializer)
                                .create();
                        CloudNode cloudNode = gson.fromJson(obj.getString("data"), CloudNode.class);
                        attachCloudFiles.add(cloudNode);

                    } else if (type.equals("audio")) {
                        attachAudios.add(new AttachAudio(obj));
                    } else if (type.equals("video")) {
                        attachVideos.add(new AttachVideo(obj));
                    } else if (type.equals("voice")) {
                        audio = new ZYAudio(obj.getJSONObject("value"));
                    } else if (type.equals("vote")) {
                        isVote = true;
                        // The vote value is itself a JSON string, so it is parsed again to read
                        // url and id.
                        JSONObject o = new JSONObject(obj.getString("value"));
                        this.voteUrl = o.getString("url");
                        this.voteId = o.getInt("id");
                    } else if (type.equals("praise")) {
                        JSONObject o = new JSONObject(obj.getString("value"));
                        String praiseContent = o.getString("content");
                        // Relies on content having been set earlier in this constructor; for
                        // example, content "Great job" and praise "well done" give "Great job :
                        // well done".
                        this.content += " : " + praiseContent;
                    } else if (type.equals("sina")) {
                        JSONObject value = obj.getJSONObject("value");
                        String sinaWeiboId = value.getString("idstr");
                        // Joins the author's idstr and the post's idstr into a page address. A
                        // non-null sinaWeiboUrl makes isCommonWeibo return false.
                        sinaWeiboUrl = "http://m.weibo.cn/" + value.getJSONObject("user").getString("idstr") + "/" + sinaWeiboId;
                        sinaWeiboJsonStr = obj.toString();
                    } else if (type.equals("notice")) {
                        obj = obj.getJSONObject("value");
                        cardWeibo = new CardWeibo(obj);
                    }
                }
            }

            // Set last, so toJsonString returns the source object only for a post whose parse
            // finished.
            this.jsonString = jsonObject.toString();

        } catch (JSONException e) {
            BuildModelDebugUtil.Debug(getClass(), jsonObject, e);
            throw e;
        }
    }


    public int getCacheId() {
        return cacheId;
    }

    public void setCacheId(int cacheId) {
        this.cacheId = cacheId;
    }

    public String getSinaWeiboJsonStr() {
        return this.sinaWeiboJsonStr;
    }

    public void setSinaWeiboJsonStr(String sinaWeiboJsonStr) {
        this.sinaWeiboJsonStr = sinaWeiboJsonStr;
    }


    public String getSinaWeiboUrl() {
        return this.sinaWeiboUrl;
    }

    public void setSinaWeiboUrl(String sinaWeiboUrl) {
        this.sinaWeiboUrl = sinaWeiboUrl;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Stores whatever DatetimeUtil.processTimeToPhpTime returns for the argument, so getTimestamp
     * does not necessarily return the raw input.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = DatetimeUtil.processTimeToPhpTime(timestamp);
    }

    public long getTimestamp() {
        return timestamp;
    }


    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getRelType() {
        return relType;
    }

    public void setRelType(int relType) {
        this.relType = relType;
    }

    public int getRevelancy() {
        return relevancy;
    }

    public void setRelevancy(int relevancy) {
        this.relevancy = relevancy;
    }

    /**
     * Codes not listed fall through the switch without an assignment, so from keeps its previous
     * value, which is null on a fresh object.
     */
    public void setFrom(int from) {
        switch (from) {
            case 0:
                this.from = From.WEB;
                break;
            case 1:
                this.from = From.PHONE;
                break;
            case 2:
                this.from = From.ANDROID;
                break;
            case 3:
                this.from = From.IPHONE;
                break;
        }
    }

    /**
     * Returns a fixed label per source; PHONE and a null from both reach the final unknown-source
     * label.
     */
    public String getFromString() {
        if (this.from == From.WEB) {
            return "来自网站";
        } else if (this.from == From.ANDROID) {
            return "来自Android";
        } else if (this.from == From.IPHONE) {
            return "来自iPhone";
        }

        return "未知来源";
    }

    /**
     * True only for relType 0 or 8 with no sinaWeiboUrl; for example, relType 9, or any post that
     * had a sina entry, gives false.
     */
    public boolean isCommonWeibo() {
        return (relType == REL_TYPE_DEFAULT || relType == REL_TYPE_GROUP) && sinaWeiboUrl == null;
    }

    public ArrayList<AttachFile> getAttacheFiles() {
        return attacheFiles;
    }

    public void setAttacheFiles(ArrayList<AttachFile> attacheFiles) {
        this.attacheFiles = attacheFiles;
    }

    public ArrayList<AttachAudio> getAttachAudios() {
        return attachAudios;
    }

    public void setAttachAudios(ArrayList<AttachAudio> attachAudios) {
        this.attachAudios = attachAudios;
    }

    public ArrayList<AttachVideo> getAttachVideos() {
        return attachVideos;
    }

    public void setAttachVideos(ArrayList<AttachVideo> attachVideos) {
        this.attachVideos = attachVideos;
    }

    public ArrayList<CloudNode> getAttachCloudFiles() {
        return attachCloudFiles;
    }

    public void setAttachCloudFiles(ArrayList<CloudNode> attachCloudFiles) {
        this.attachCloudFiles = attachCloudFiles;
    }

    public ZYAudio getAudio() {
        return audio;
    }

    public void setAudio(ZYAudio audio) {
        this.audio = audio;
    }

    public SharedSource getSharedSource() {
        return sharedSource;
    }

    public void setSharedSource(SharedSource sharedSource) {
        this.sharedSource = sharedSource;
    }

    public CardWeibo getCardWeibo() {
        return cardWeibo;
    }

    public void setCardWeibo(CardWeibo cardWeibo) {
        this.cardWeibo = cardWeibo;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getTempJsonString() {
        return tempJsonString;
    }

    public void setTempJsonString(String tempJsonString) {
        this.tempJsonString = tempJsonString;
    }

    public int getWeiboId() {
        return weiboId;
    }

    public void setWeiboId(int weiboId) {
        this.weiboId = weiboId;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCtime() {
        return cTime;
    }

    public void setCtime(String ctime) {
        this.cTime = ctime;
    }

    public From getFrom() {
        return from;
    }

    public int getComment() {
        return comment;
    }

    public void setComment(int comment) {
        this.comment = comment;
        if (this.comment < 0) {
            this.comment = 0;
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserface() {
        return userface;
    }

    public void setUserface(String userface) {
        this.userface = userface;
    }

    public Weibo getTranspond() {
        return transpond;
    }

    public void setTranspond(Weibo transpond) {
        this.transpond = transpond;
    }

    public int getTranspondCount() {
        return transpondCount;
    }

    public void setTranspondCount(int transpondCount) {
        this.transpondCount = transpondCount;
    }

    public int getTranspondId() {
        return transpondId;
    }

    public void setTranspondId(int transpondId) {
        this.transpondId = transpondId;
    }

    public boolean isFavorited() {
        return favorited;
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Cache for getVideoAndPicList, built on the first call and never rebuilt. A later setter call
     * or a change to the attachment lists after that call is not reflected.
     */
    private List<Object> videoAndPicList;

    /**
     * Videos come first, then pictures, each in parse order; for example, one video and two images
     * give [video, image, image].
     */
    public List<Object> getVideoAndPicList() {
        if (videoAndPicList == null) {
            videoAndPicList = new ArrayList<Object>();
            videoAndPicList.addAll(this.attachVideos);
            videoAndPicList.addAll(this.attachPics);
        }
        return videoAndPicList;
    }

    /**
     * Cache for getTypeDataListOfDisplayTypeFile, with the same build-once behaviour as
     * videoAndPicList.
     */
    private List<TypeData> typeDataListOfDisplayTypeFile;

    /**
     * Orders the entries as files, then audios, then cloud files; addAll into a TypeData list
     * requires all three element types to be assignable to TypeData.
     */
    public List<TypeData> getTypeDataListOfDisplayTypeFile() {
        if (typeDataListOfDisplayTypeFile == null) {
            typeDataListOfDisplayTypeFile = new ArrayList<TypeData>();
            typeDataListOfDisplayTypeFile.addAll(attacheFiles);
            typeDataListOfDisplayTypeFile.addAll(attachAudios);
            typeDataListOfDisplayTypeFile.addAll(attachCloudFiles);
        }
        return typeDataListOfDisplayTypeFile;
    }

    public ArrayList<AttachPic> getAttachPics() {
        return attachPics;
    }

    public void setAttachPics(ArrayList<AttachPic> attachPics) {
        this.attachPics = attachPics;
    }

    public ArrayList<Comment> getCommentList() {
        return commentList;
    }

    public void setCommentList(ArrayList<Comment> commentList) {
        this.commentList = commentList;
    }

    public boolean isVote() {
        return isVote;
    }

    public void setVote(boolean isVote) {
        this.isVote = isVote;
    }

    public String getVoteUrl() {
        return voteUrl;
    }

    public void setVoteUrl(String voteUrl) {
        this.voteUrl = voteUrl;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean hasLike() {
        return hasLike;
    }

    public void setHasLike(boolean hasLike) {
        this.hasLike = hasLike;
    }

    /**
     * Plain substring test, so orgId "1" also matches a string containing "12"; a null orgId makes
     * indexOf throw NullPointerException.
     */
    public boolean isBelongToThisCategory(String orgId) {
        if (allCategoryStr.indexOf(orgId) != -1) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Weibo) {
            Weibo weibo = (Weibo) o;
            if (this.weiboId == weibo.weiboId && (weibo.weiboId != 0 || weibo.cacheId >= 0)) {
                return true;
            } else {
                if (weibo.cacheId < 0) { // cacheId为负时，比较它们的cacheId
                    if (this.cacheId == weibo.cacheId) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Copies only the counters and the like/favorite flags from another copy of the same post;
     * ids, content and attachments stay unchanged. The comment count goes through setComment, so a
     * negative one becomes 0.
     */
    public void update(Weibo data) {
        this.setComment(data.getComment());
        this.setTranspondCount(data.getTranspondCount());
        this.setFavorited(data.isFavorited());
        this.setLikes(data.getLikes());
        this.setHasLike(data.hasLike());
    }

    public boolean isTransWbHasDel() {
        return transWbHasDel;
    }

    public void setTransWbHasDel(boolean transWbHasDel) {
        this.transWbHasDel = transWbHasDel;
    }

    public String toJsonString() {
        return jsonString;
    }

	public int getVoteId() {
		return voteId;
	}

	public boolean isDel() {
		return isDel;
	}

	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}

	public void setVoteId(int voteId) {
		this.voteId = voteId;
	}
    
}
