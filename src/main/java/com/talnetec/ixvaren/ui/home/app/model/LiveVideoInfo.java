/*
 * Holds one live broadcast as parsed from JSON, with Gson filling the private fields through their
 * SerializedName keys and the getters only reading them back. Two methods turn the integer
 * liveStatus into a drawable and a string resource for display, so callers never compare status
 * codes themselves.
 */
package com.talnetec.ixvaren.ui.home.app.model;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.User;

/**
 * 直播信息 (LiveApi): the stream address is baseUrl + "/" + publishName.
 * live_status: 0 已结束, 1 未开始, 2 回放, 3 直播中.
 */
public class LiveVideoInfo extends BaseModel {
	private static final long serialVersionUID = 1L;

	public static final int STATUS_FINISHED = 0;
	public static final int STATUS_UNSTART = 1;
	public static final int STATUS_RECAP = 2;
	public static final int STATUS_LIVING = 3;

	private String id;
	private String title;
	/**
	 * JSON key "thumb" is mapped onto this longer field name; the other annotated fields do the
	 * same for their snake_case keys.
	 */
	@SerializedName("thumb")
	private String thumbImageUrl;
	private String intro;
	/** Epoch seconds, as create and update send it; empty when the live has none. */
	@SerializedName("start_time")
	private String startTime;
	@SerializedName("base_url")
	private String baseUrl;
	@SerializedName("publish_name")
	private String publishName;
	@SerializedName("recap_url")
	private String recapUrl;
	@SerializedName("live_status")
	private int liveStatus;
	@SerializedName("watch_count")
	private int watchCount;
	private int uid;
	private User user;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbImageUrl() {
		return thumbImageUrl;
	}

	public String getIntro() {
		return intro;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getPublishName() {
		return publishName;
	}

	public String getRecapUrl() {
		return recapUrl;
	}

	public int getLiveStatus() {
		return liveStatus;
	}

	public int getWatchCount() {
		return watchCount;
	}

	public int getUid() {
		return uid;
	}

	public User getUser() {
		return user;
	}

	/**
	 * Recap shows the pause icon. Any code outside 1 to 3, for example 7, falls to the default and
	 * gets the finished icon, the same as 0.
	 */
	public int getStatusIndicatorIconRes() {
		switch (liveStatus) {
		case STATUS_LIVING:
			return R.drawable.live_status_indicator_living;
		case STATUS_UNSTART:
			return R.drawable.live_status_indicator_unstart;
		case STATUS_RECAP:
			return R.drawable.live_status_indicator_pause;
		default:
			return R.drawable.live_status_indicator_finished;
		}
	}

	/**
	 * Only LIVING and UNSTART have their own names; every other value, including STATUS_RECAP (2),
	 * gets the finished name through the default branch.
	 */
	public int getStatusNameRes() {
		switch (liveStatus) {
		case STATUS_LIVING:
			return R.string.live_status_living;
		case STATUS_UNSTART:
			return R.string.live_status_unstart;
		default:
			return R.string.live_status_finished;
		}
	}
}
