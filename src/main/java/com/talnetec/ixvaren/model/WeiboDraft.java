/*
 * Holds a post being composed so it can be saved and restored: target organisation, text, chosen
 * images and cloud files, organisations to sync to, an optional video and audio, and a related
 * Weibo. toJson serialises the whole object with Gson. The video and audio getters hide
 * attachments whose local files no longer exist, and drafts are compared by id alone.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WeiboDraft extends BaseModel {
    private static final long serialVersionUID = 1L;

    @Expose
    private long id;

    @Expose
    private int targetOrgId;

    @Expose
    private long mtime;

    @Expose
    private int action;

    @Expose
    private String content;

    @Expose
    private List<IImage> addedImageList;

    @Expose
    private ArrayList<CloudNode> addedCloudFile;

    @Expose
    private List<Organization> syncToOrgList;

    @Expose
    private Weibo weibo;

    @Expose
    private boolean isMarkSelected;

    @Expose
    private AttachVideo video;

    @Expose
    private ZYAudio audio;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTargetOrgId() {
        // A stored 0 is reported as AppConfig.OFFICIAL_ORG_ID; any other value is returned
        // unchanged.
        return targetOrgId == 0 ? AppConfig.OFFICIAL_ORG_ID : targetOrgId;
    }

    public void setTargetOrgId(int targetOrgId) {
        this.targetOrgId = targetOrgId;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        // Stores the result of DatetimeUtil.processTimeToPhpTime rather than the raw argument.
        this.mtime = DatetimeUtil.processTimeToPhpTime(mtime);
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<IImage> getAddedImageList() {
        return addedImageList;
    }

    public void setAddedImageList(List<IImage> addedImageList) {
        this.addedImageList = addedImageList;
    }

    public ArrayList<CloudNode> getAddedCloudFile() {
        return addedCloudFile;
    }

    public void setAddedCloudFile(ArrayList<CloudNode> addedCloudFile) {
        this.addedCloudFile = addedCloudFile;
    }

    public List<Organization> getSyncToOrgList() {
        return syncToOrgList;
    }

    public void setSyncToOrgList(List<Organization> syncToOrgList) {
        this.syncToOrgList = syncToOrgList;
    }

    public Weibo getWeibo() {
        return this.weibo;
    }

    public void setWeibo(Weibo weibo) {
        this.weibo = weibo;
    }

    public boolean isMarkSelected() {
        return this.isMarkSelected;
    }

    public void setMarkSelected(boolean isMarkSelected) {
        this.isMarkSelected = isMarkSelected;
    }

    /**
     * The field itself is kept when the file check fails, so a later call returns the video again
     * once the file exists.
     */
    public AttachVideo getVideo() {
        if (video != null) {
            // 检查本地视频文件是否存在，如果不存在则返回null
            File file = new File(video.getTempLocalPath());
            if (file.exists() && file.isFile()) {
                return video;
            }
        }
        return null;
    }

    public void setVideo(AttachVideo video) {
        this.video = video;
    }

    /**
     * An audio whose URL passes StringUtil.isUrl is returned without touching the file system.
     * Otherwise its local path must name an existing regular file, or the getter returns null
     * while the field stays set.
     */
    public ZYAudio getAudio() {
        if (audio != null) {
            if (StringUtil.isUrl(audio.getAudioUrl())) {
                return audio;
            } else {
                // 检查本地语音文件是否存在，如果不存在则返回null
                File file = new File(audio.getAudioLocalPath());
                if (file.exists() && file.isFile()) {
                    return audio;
                }
            }
        }
        return null;
    }

    public void setAudio(ZYAudio audio) {
        this.audio = audio;
    }

    public String toJson() {
        // A plain GsonBuilder does not filter on @Expose, so every non-static, non-transient field
        // is written, including the nested Weibo.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WeiboDraft) {
            WeiboDraft weiboDraft = (WeiboDraft) o;
            return weiboDraft.id == this.id;
        } else {
            return false;
        }
    }
}
