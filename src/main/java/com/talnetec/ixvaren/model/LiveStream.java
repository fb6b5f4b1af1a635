/*
 * Holds one stream of a live room as deserialized by Gson: its sampling source, publish name,
 * addresses and live status.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 直播流
 */
public class LiveStream extends BaseModel {

	private static final long serialVersionUID = 1L;

	/** 直播状态：已结束 */
	public static final int LIVE_STATUS_FINISHED = 0;
	/** 直播状态：未开始 */
	public static final int LIVE_STATUS_UNSTART = 1;
	/** 直播状态：已暂停 */
	public static final int LIVE_STATUS_PAUSE = 2;
	/** 直播状态：正在直播 */
	public static final int LIVE_STATUS_LIVING = 3;

	/**
	 * LiveRoom compares samplingSource against these when picking its screen and camera streams.
	 * The status constants above rise from 0 to 3 so that LiveRoom can take the largest as the
	 * room status.
	 */
	public static final String SOURCE_SCREEN = "screen";
	public static final String SOURCE_CAMERA = "camera";

	@SerializedName("base_url")
	private String baseUrl;
	/**
	 * The JSON key is publish_nae as written; changing it here would stop Gson from filling
	 * publishName.
	 */
	@SerializedName("publish_nae")
	private String publishName;
	@SerializedName("sampling_source")
	private String samplingSource;
	@SerializedName("live_status")
	private int liveStatus;

	/**
	 * With no SerializedName, Gson maps this field to the JSON key url by its field name.
	 */
	private String url;

	public String getSamplingSource() {
		return samplingSource;
	}

	public void setSamplingSource(String samplingSource) {
		this.samplingSource = samplingSource;
	}

	public String getPublishName() {
		return publishName;
	}

	public void setPublishName(String publishName) {
		this.publishName = publishName;
	}

	public int getLiveStatus() {
		return liveStatus;
	}

	public void setLiveStatus(int liveStatus) {
		this.liveStatus = liveStatus;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/*
	 * sampling_source	string	原始数据流类型 screen电脑屏幕 camera摄像头
	 * publish_nae	string	推流名称 base_url	string	推流地址 url	string	拉流地址
	 */
}
