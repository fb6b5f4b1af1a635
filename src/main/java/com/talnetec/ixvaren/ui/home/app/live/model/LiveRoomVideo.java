/*
 * Holds one recorded video read by Gson: name, cover, duration and view count.
 */
package com.talnetec.ixvaren.ui.home.app.live.model;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.model.BaseModel;

/**
 * A recorded video of a live room.
 */
public class LiveRoomVideo extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String cover;
	/** seconds */
	private int duration;
	/**
	 * The JSON key watch_count maps here.
	 */
	@SerializedName("watch_count")
	private int watchCount;

	public String getName() {
		return name;
	}

	public String getCover() {
		return cover;
	}

	public int getDuration() {
		return duration;
	}

	public int getWatchCount() {
		return watchCount;
	}
}
