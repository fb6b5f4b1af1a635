/*
 * Models one voice clip from a message: its link (a network URL, a file-prefixed local path, or a
 * bare name), its duration, its file name, and a playback status that exists only at runtime.
 * getAudioUrl turns a bare name into a full URL under AppConfig.VOICE_STORAGE_URL.
 * getAudioLocalPath and hasSavedToLocalAudioCache resolve the same local file, so the player
 * downloads to the path it later checks. toJsonString writes only the @Expose fields. equals
 * compares the raw link, which the player uses to tell whether a tapped clip is the current one.
 */
package com.talnetec.ixvaren.util.audio;

import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.model.TypeData;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中的语音实体类
 */
public class ZYAudio extends TypeData {
	private static final long serialVersionUID = 1L;

	private String type = "voice";

	@Expose
	@SerializedName("url")
	private String audioUrl; // 音频链接，可能是网络文件链接或本地file文件的链接

	@Expose
	private int duration; // 音频时长

	@Expose
	@SerializedName("file_name")
	private String fileName; // 文件名

	/**
	 * Not exposed, so it is never written to JSON; ZYAudioPlayer moves it between the three states
	 * and reports each change.
	 */
	private AudioStatus status = AudioStatus.IDLE; // 音频状态

	// 音频状态：正在播放、空闲、加载
	public enum AudioStatus {
		PLAYING, IDLE, LOADING
	}

	public ZYAudio() {
	}


	/**
	 * All three keys must be present, since getString and getInt throw JSONException when a key is
	 * missing; status stays IDLE.
	 */
	public ZYAudio(JSONObject jsonObject) throws JSONException {
		this.audioUrl = jsonObject.getString("url");
		this.duration = jsonObject.getInt("duration");
		this.fileName = jsonObject.getString("file_name");
	}

	public String getAudioUrl() {
		// A value that StringUtil.isUrl accepts, or that starts with PREFIX_FILE, is returned
		// unchanged; anything else is treated as a name, so "abc.amr" becomes VOICE_STORAGE_URL +
		// "abc.amr".
		if (StringUtil.isUrl(audioUrl) ||
				audioUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
			return audioUrl;
		} else {
			return AppConfig.VOICE_STORAGE_URL + audioUrl;
		}
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}


	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public AudioStatus getStatus() {
		return status;
	}

	public void setStatus(AudioStatus status) {
		this.status = status;
	}

	public String getAudioLocalPath() {
		// A file-prefixed link has the prefix removed to give its path on disk; any other link
		// maps to the download target in the voice cache directory.
		if (audioUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
			return audioUrl.replace(LoadImageUtil.PREFIX_FILE, "");
		} else {
			return StorageUtil.getVoiceCacheDir().getAbsolutePath()
					+ File.separator + getCacheFileName();
		}
	}

	private String getCacheFileName() {
		// Keeps only the last path segment, so "voice/2/abc.amr" is cached as "abc.amr".
		return fileName == null ? null : new File(fileName).getName();
	}

	public boolean hasSavedToLocalAudioCache() {
		File voiceFile;

		if (audioUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
			voiceFile = new File(audioUrl.replace(LoadImageUtil.PREFIX_FILE, ""));
		} else {
			// Must name the same file that getAudioLocalPath returns, because the player downloads
			// to that path and then relies on this check.
			voiceFile = new File(StorageUtil.getVoiceCacheDir(), getCacheFileName());
		}

		// A directory with the same name does not count as cached.
		return voiceFile.exists() && voiceFile.isFile();
	}




	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String toJsonString() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Fields without @Expose, inherited ones included, are skipped, so the output holds only
		// url, duration and file_name.
		Gson gson = gsonBuilder.excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}

	@Override
	public boolean equals(Object o) {
		// Compares the stored field, not the resolved getAudioUrl value, so a bare name and its
		// full URL are not equal.
		if (o instanceof ZYAudio) {
			if (((ZYAudio) o).audioUrl.equals(this.audioUrl) ) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
