/*
 * Describes a file attachment with an id, a name, an optional picture URL and nested size and
 * extension info. It can be filled by Gson or by the JSONObject constructor, which parses the
 * nested file_info string itself; getSize and getFileUrl read the result.
 */
package com.talnetec.ixvaren.model;

import android.annotation.SuppressLint;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class AttachFile extends TypeData {
	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName(value = "attach_id", alternate = { "mId" })
	private String mId; // 文件的id

	@Expose
	@SerializedName("file_name")
	private String mName; // 文件名

	@Expose
	@SerializedName("picurl")
	private String fileUrl;

	@Expose
	@SerializedName("file_info")
	private FileInfo fileInfo;

	@Expose
	private String type = "file";

	public AttachFile() {
		super();
	}

	public AttachFile(JSONObject json) throws JSONException {
		super();
		mId = json.getString("attach_id");
		mName = json.getString("file_name");
		if (json.has("picurl")) {
			fileUrl = json.getString("picurl");
		}

		// file_info may be absent, leaving fileInfo null and getSize at 0, or the text "null",
		// which gives a placeholder with extension "rar" and size 0.
		if (json.has("file_info")) {
			String f = json.getString("file_info");
			fileInfo = new FileInfo();
			if (f == null || f.equals("null")) {
				fileInfo.extname = "rar";
				fileInfo.mSize = 0;
			} else {
				// The nested object arrives as text from getString, so it is parsed again;
				// curname, extname and filesize are all required and a missing one throws
				// JSONException.
				JSONObject jo = new JSONObject(f);
				fileInfo.mTypeData = jo.getString("curname");
				fileInfo.extname = jo.getString("extname");
				fileInfo.mSize = jo.getLong("filesize");
			}
		}
	}

	/**
	 * Joins id and name with an underscore, e.g. id "12" and name "a.pdf" give "12_a.pdf".
	 */
	public String genCacheName() {
		return mId + "_" + mName;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public long getSize() {
		return fileInfo != null ? fileInfo.mSize : 0;
	}

	public String getFileUrl() {
		if (StringUtil.isUrl(fileUrl)) {
			return fileUrl;
		} else {
			return AppConfig.SERVER_STORAGE_UPLOAD_URL + fileUrl;
		}
	}

	public class FileInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		@Expose
		@SerializedName(value = "extname", alternate = { "mType" })
		private String extname;
		@Expose
		@SerializedName("filesize")
		private long mSize;

		@Expose
		@SerializedName("curname")
		private String mTypeData;

	}

}
