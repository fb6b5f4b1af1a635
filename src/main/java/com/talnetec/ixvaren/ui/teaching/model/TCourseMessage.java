/*
 * Models one message posted in a course, carrying both server data and local sending state: send
 * status, cache id and job id. processTypeData turns the raw type data into a typed card.
 * MESSAGE_TYPE_LIST collects the message types the app handles and is filled once, with
 * TYPE_COMMON, in a static block. Equality uses the local cache id, which lets a pending message
 * be matched with the server's copy.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.ui.teaching.model.typedata.TCourseMessageTypeData;

import java.util.ArrayList;
import java.util.List;

public class TCourseMessage extends BaseTModel {
    private long courseId;
    private String messageId;
    private String content;
    private long timestamp;
    private int type;
    private TUser sender;
    /**
     * The publish path sets this to 1 while submitting, 0 after success and 2 after failure.
     */
    private int sendStatus;
    /**
     * Local id made when the message is composed; the publish job copies it onto the server
     * result.
     */
    private long cacheId;
    /**
     * Id of the queued publish job that sends this message.
     */
    private long jobId;

    private int audioReaded; // 针对当前用户，是否读过这条通知的音频

    private List<TCourseMessageTypeData> typeData;
    private TCourseMessageCommonCard commonCard;

    public static final int TYPE_COMMON = 1;

    public static final List<Integer> MESSAGE_TYPE_LIST = new ArrayList<Integer>(); // 全局认可的消息类型列表

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    static {
        MESSAGE_TYPE_LIST.add(TYPE_COMMON);
    }

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        // Stores the value as converted by DatetimeUtil.processTimeToPhpTime, so getTimestamp
        // returns the converted value rather than the argument, such as the
        // System.currentTimeMillis value passed by the publish helper.
        this.timestamp = DatetimeUtil.processTimeToPhpTime(timestamp);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public TUser getSender() {
        return sender;
    }

    public void setSender(TUser sender) {
        this.sender = sender;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public long getCacheId() {
        return cacheId;
    }

    public void setCacheId(long cacheId) {
        this.cacheId = cacheId;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public int getAudioReaded() {
        return audioReaded;
    }

    public void setAudioReaded(int audioReaded) {
        this.audioReaded = audioReaded;
    }

    public TCourseMessageCommonCard getCommonCard() {
        return commonCard;
    }

    public void setCommonCard(TCourseMessageCommonCard commonCard) {
        this.commonCard = commonCard;
    }
    
    /**
     * Scans typeData and sets commonCard from each entry whose type is common_card and whose value
     * is non-null; when there are several, the last one wins. Other types are ignored, and a null
     * or empty list leaves commonCard unchanged. Each entry with a value needs a non-null type,
     * and a common_card value must already be a TCourseMessageCommonCard because it is cast
     * directly.
     */
    public void processTypeData() {
    	if (typeData == null || typeData.size() == 0)
    		return;
    	
    	for (TCourseMessageTypeData data : typeData) {
    		String typeName = data.getType();
    		
    		if (data.getValue() == null)
    			continue;
    		
    		if (typeName.equals("common_card")) {
    			commonCard = (TCourseMessageCommonCard) data.getValue();
    		}
    	}
    }

    /**
     * Equality depends only on cacheId, and messages with cache id 0 are equal only to
     * themselves; hashCode is not overridden.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (o == null)
            return false;

        if (!(o instanceof TCourseMessage)) {
            return false;
        }

        TCourseMessage temp = (TCourseMessage)o;
        if (temp.cacheId == 0 || cacheId != temp.cacheId)
            return false;

        return true;
    }
}
