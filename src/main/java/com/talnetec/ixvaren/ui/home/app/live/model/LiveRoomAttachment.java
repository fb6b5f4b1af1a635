/*
 * Holds one live-room file read by Gson, with upload_time and file_size mapped by SerializedName.
 * The type icon comes from FileUtil, based on the file name.
 */
package com.talnetec.ixvaren.ui.home.app.live.model;

import cn.ixvaren.android.utils.FileUtil;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.model.BaseModel;

/**
 * A file uploaded to a live room; its icon and its local cache name follow the file name's extension.
 */
public class LiveRoomAttachment extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String url;
	/** epoch seconds */
	@SerializedName("upload_time")
	private long uploadTime;
	/** bytes */
	@SerializedName("file_size")
	private long fileSize;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public long getUploadTime() {
		return uploadTime;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getFileTypeImageRes() {
		// The icon is picked by FileUtil.getFileTypeIcon from the file name.
		return FileUtil.getFileTypeIcon(name);
	}

	public String getFileNameForLocalCache() {
		// Returns the name unchanged, so two attachments with the same name get the same cache
		// name.
		return name;
	}
}
