/*
 * Holds one classroom chat message as Gson reads and writes it by JSON key, plus fields used only
 * for local caching and sending (cacheId, jobId, sendStatus, audio). getContent supplies the
 * display text and prefers the newest attached ClassroomMessageCard over the plain content field.
 * equals treats two messages as the same when their server ids match or when they share a negative
 * cacheId, so a locally cached copy can match the copy the server returns. toJsonString serializes
 * the whole object back with Gson.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;

public class ClassroomMessage extends BaseTypeDataModel
{
    private static final long serialVersionUID = 1L;
    public static final int TYPE_FROM_USER = 0;
    public static final int TYPE_FROM_PROVIDER = 1;

    @SerializedName("id")
    private int id;
    @SerializedName("serviceid")
    private int servingId;
    @SerializedName("makedate")
    private long makeDate;
    @SerializedName("content")
    private String content;
    @SerializedName("maker")
    private int maker;
    @SerializedName("receiver")
    private int receiver;
    @SerializedName("type")
    private int type;
    @SerializedName("expend")
    private String expend;
    @SerializedName("maker_name")
    private String makerName;
    @SerializedName("maker_face")
    private String makerFace;

    /**
     * Mapped from the JSON key "others". While this list is non-empty, it decides what getContent
     * returns instead of the content field.
     */
    @SerializedName("others")
    private ArrayList<ClassroomMessageCard> cards;

    /** 本地缓存信息中用到的字段 */
    @SerializedName("cacheId")
    private int cacheId;

    private long jobId;

    private int sendStatus;

    private ZYAudio audio;

    /** ==============Getters and Setters area below====================== */
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getServingId()
    {
        return servingId;
    }

    public void setServingId(int servingId)
    {
        this.servingId = servingId;
    }

    public ZYAudio getAudio()
    {
        return audio;
    }

    public void setAudio(ZYAudio audio)
    {
        this.audio = audio;
    }

    /**
     * Reads the last card in the list; with three cards, that is the one at index 2. A text card
     * yields its msgContent, and any other msgType yields the title of the first entry in its
     * materials. The stored content is returned only when cards is null or empty, so setContent
     * has no visible effect while cards are present.
     */
    public String getContent()
    {
        if (cards != null && cards.size() != 0)
        {
            ClassroomMessageCard card = cards.get(cards.size() - 1);
            if (card.getMsgType() == ClassroomMessageCard.MSG_TYPE_TEXT)
            {
                return card.getMsgContent();
            }
            else
            {
                return card.getMaterials().get(0).getTitle();
            }
        }
        else
        {
            return content;
        }
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public long getMakeDate()
    {
        return makeDate;
    }

    public void setMakeDate(long makeDate)
    {
        // Stores what DatetimeUtil.processTimeToPhpTime returns, so getMakeDate gives the
        // converted value rather than the argument. Gson deserialization sets the field directly
        // and skips this conversion.
        this.makeDate = DatetimeUtil.processTimeToPhpTime(makeDate);
    }

    public int getMaker()
    {
        return maker;
    }

    public void setMaker(int maker)
    {
        this.maker = maker;
    }

    public int getReceiver()
    {
        return receiver;
    }

    public void setReceiver(int receiver)
    {
        this.receiver = receiver;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getExpend()
    {
        return expend;
    }

    public void setExpend(String expend)
    {
        this.expend = expend;
    }

    public String getMakerName()
    {
        return makerName;
    }

    public void setMakerName(String makerName)
    {
        this.makerName = makerName;
    }

    public String getMakerFace()
    {
        return makerFace;
    }

    public void setMakerFace(String makerFace)
    {
        this.makerFace = makerFace;
    }

    public ArrayList<ClassroomMessageCard> getCards()
    {
        return cards;
    }

    public void setCards(ArrayList<ClassroomMessageCard> cards)
    {
        this.cards = cards;
    }

    public String toJsonString()
    {
        // Builds a default Gson on each call. Every instance field is written, annotated ones
        // under their JSON keys and the rest under their field names; static constants are left
        // out.
        return new GsonBuilder().create().toJson(this);
    }

    public int getCacheId()
    {
        return cacheId;
    }

    public void setCacheId(int cacheId)
    {
        this.cacheId = cacheId;
    }

    public int getSendStatus()
    {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus)
    {
        this.sendStatus = sendStatus;
    }

    public long getJobId()
    {
        return jobId;
    }

    public void setJobId(long jobId)
    {
        this.jobId = jobId;
    }

    /**
     * Equal when server ids match, or when both share the same negative cacheId. Two unsent
     * messages with id 0 compare equal only when their cacheIds match; hashCode is not overridden, so hash-based
     * collections will not follow this rule.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }

        if (o instanceof ClassroomMessage)
        {
            ClassroomMessage msg = (ClassroomMessage) o;
            // Example: ids 12 and 12 are equal. Ids 0 and 0 are equal only when the cacheIds
            // match. Ids 12 and 0 fall through to the next test and are equal only if both
            // cacheIds are the same negative number, such as -3.
            if (msg.id == id && (id != 0 || msg.cacheId == cacheId))
            {
                return true;
            }
            else if (msg.cacheId < 0 && msg.cacheId == cacheId)
            {
                return true;
            }
        }

        return false;
    }
}
