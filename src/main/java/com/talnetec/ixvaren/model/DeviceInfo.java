/*
 * Immutable set of three values built through the constructor and turned into JSON by Gson under
 * "width", "height" and "device_id". There are no getters.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 提供给网页(JS)的设备信息:屏幕宽高(dp)及设备id,以Gson序列化后返回
 */
public class DeviceInfo extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("width")
	private int width;
	@SerializedName("height")
	private int height;
	@SerializedName("device_id")
	private String deviceId;

	public DeviceInfo(int width, int height, String deviceId) {
		this.width = width;
		this.height = height;
		this.deviceId = deviceId;
	}
}
