/*
 * Holds one card attached to a classroom message: a text body, a list of materials, and message
 * and material type codes, all mapped from JSON keys by Gson. ClassroomMessage.getContent reads
 * msgType to choose between msgContent and the title of the first material.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClassroomMessageCard extends BaseModel
{
    private static final long serialVersionUID = 1L;

    //消息类型：纯文本
    public static final int MSG_TYPE_TEXT = 1;

    //消息类型：混合（包含增级材料）
    public static final int MSG_TYPE_MIX = 5;

    //资源类型：单媒体
    public static final int MATERIAL_TYPE_SINGLE = 1;

    //资源类型：多媒体
    public static final int MATERIAL_TYPE_MUTIPLE = 2;

    //资源类型：无资源，纯文本
    public static final int MATERIAL_TYPE_SINGLE_TEXT_ONLY = 3;

    @SerializedName("id")
    private int id;

    @SerializedName("msg_content")
    private String msgContent;

    /**
     * The JSON key is "MaterialList", with exactly this capitalisation.
     */
    @SerializedName("MaterialList")
    private ArrayList<ClassroomMessageMaterial> materials;

    @SerializedName("makedate")
    private long makeDate;

    @SerializedName("msg_type")
    private int msgType;

    @SerializedName("material_type")
    private int materialType;

    /* ====================================get and set========================== */
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Only MSG_TYPE_TEXT sends ClassroomMessage.getContent to msgContent; every other value makes
     * it read the materials list instead.
     */
    public int getMsgType()
    {
        return msgType;
    }

    public void setMsgType(int msgType)
    {
        this.msgType = msgType;
    }

    public String getMsgContent()
    {
        return msgContent;
    }

    public void setMsgContent(String msgContent)
    {
        this.msgContent = msgContent;
    }

    public int getMaterialType()
    {
        return materialType;
    }

    public void setMaterialType(int materialType)
    {
        this.materialType = materialType;
    }

    public long getMakeDate()
    {
        return makeDate;
    }

    public void setMakeDate(long makeDate)
    {
        // Stores the result of DatetimeUtil.processTimeToPhpTime rather than the argument itself.
        // Values filled in by Gson skip this conversion.
        this.makeDate = DatetimeUtil.processTimeToPhpTime(makeDate);
    }

    public ArrayList<ClassroomMessageMaterial> getMaterials()
    {
        return materials;
    }

    public void setMaterials(ArrayList<ClassroomMessageMaterial> materials)
    {
        this.materials = materials;
    }
}
